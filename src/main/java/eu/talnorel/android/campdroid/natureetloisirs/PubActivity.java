/*
 * Shows a startup screen that first secures a device cookie, then makes sure a local database
 * exists before showing one randomly chosen ad or moving on. onCreate reads the cookie from
 * preferences or, if none is stored, requests one from a JSON service whose URL is built from
 * device and screen details. onResume works out the current database name and entity key, and
 * starts DownloadFile when that database file is missing or empty. DownloadFile's onPostExecute
 * calls onResume again, so the same checks then run against the fresh file. The process_ok flag is
 * shared between the background download and onResume.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class PubActivity extends Activity {

    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * Shown in onPreExecute, moved forward by onProgressUpdate, hidden once progress passes 99 and
     * dismissed in operationOK.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Stays hidden unless startDownload runs.
     */
    private ProgressBar dl_bar;
    // varaible permettant de gérer le résultat du processus ( ko si non accès réseai)
    private Boolean process_ok;
    // button
    private Button App;
    // databaase
    public NodesBDD nodeBdd;
    // La pub
    public Pub pub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // resultat du processus ok
        process_ok = true;

        // Fond
        setContentView(R.layout.pub);

        mProgressDialog = new ProgressDialog(PubActivity.this);
        mProgressDialog.setMessage("Downloading...");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        dl_bar = (ProgressBar) findViewById(R.id.progressBar1);
        dl_bar.setVisibility(View.GONE);

        // Hidden until an ad is actually displayed.
        App = (Button) findViewById(R.id.gotoApp);
        App.setVisibility(View.GONE);

        // appel du cookie
        SharedPreferences pref = null;
        // Set when no cookie is stored (the getLong default of 0 comes back) or when reading
        // preferences threw; either case asks the server for a new cookie.
        boolean Erreur = false;

        try {
            pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            long cookie = pref.getLong("cookie_v2", 0);
            if (cookie != 0) {
                MyGlobals.cookie = cookie;
            } else {
                Erreur = true;
            }
        } catch (Exception e) {
            Erreur = true;
        }
        if (Erreur) {
            long pcookie;

            // A database path is resolved only to get its parent folder, so the databases
            // directory exists before any database is written; failures are ignored.
            String databasesRacine = getDatabasePath("x").getParent();
            try {
                File f = new File(databasesRacine);
                f.mkdir();
            } catch (Exception e) {
            }

            // Informations d'écran
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // appel
            String model = "M_" + Build.MODEL;
            String name = "N_" + Build.MANUFACTURER;
            String version = String.valueOf(Build.VERSION.SDK_INT);
            String language = Locale.getDefault().getLanguage();

            // Spaces are replaced so each value stays one path segment, e.g. manufacturer "Ab Cd",
            // model "X 1", 1080x1920, SDK 19, language "fr" gives
            // ...N_Ab_Cd/M_X_1/1080/1920/19/fr.
            String jsonURL = MyGlobals.URL_Json_Cookie + name.replace(' ', '_') + '/' + model.replace(' ', '_') + '/' +
                    metrics.widthPixels + '/' + metrics.heightPixels + '/' + version + '/' +
                    language;
            // récupération du JSON
            JSONObject json = JSONfunctions.getJSONfromURL(jsonURL);

            // A null response, a missing "id" or a null pref all throw here and fall back to a
            // fixed default cookie that is not saved, so the request is tried again on the next
            // start.
            try {
                pcookie = json.getLong("id");
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("cookie_v2", pcookie);
                editor.commit();
            } catch (Exception e) {
                // cookie par défaut
                pcookie = 828023;
            }
            // Global cookie used later by other screens, e.g. appended to the photo upload URL.
            MyGlobals.cookie = pcookie;
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // False after a failed download, since onPostExecute re-enters onResume.
        if (!process_ok) {
            Toast.makeText(PubActivity.this, "Impossible d'exécuter sans réseau.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            // id de la database
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // 0 means no downloaded application is selected, so the bundled entityKey and default
            // base name are used. Otherwise the base is named after the id and its key was stored
            // under PREFIX_ENTITY_KEY + id.
            long id_encours = pref.getLong("id_appli_encours", 0);
            String entityKey = "";
            String nomBase = "";
            if (id_encours == 0) {
                entityKey = (String) CampDroidApp.getAppContext().getResources().getText(R.string.entityKey);
                nomBase = MyGlobals.bdd_default;
            } else {
                entityKey =pref.getString(MyGlobals.PREFIX_ENTITY_KEY+String.valueOf(id_encours),"");
                nomBase = String.valueOf(id_encours);
            }
            // File.length() is 0 both for a missing file and for an empty one, so both cases
            // trigger a download.
            String fullBaseName=getDatabasePath(nomBase + ".db").getPath();
            File file=new File(fullBaseName);
            if (file.length()==0) {
                // The download is asynchronous: this call returns at once and onResume runs again
                // from onPostExecute.
                if (Tools.isInternetOn()) {
                    // chargement de la database/JSON
                    startDownload(entityKey, nomBase);
                } else {
                    Toast.makeText(PubActivity.this, "Impossible d'exécuter sans réseau.", Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                // If open fails, the file is deleted so the next start downloads a new copy.
                nodeBdd = new NodesBDD(PubActivity.this, nomBase);
                try {
                    // open database
                    nodeBdd.open();
                } catch (Exception ex) {
                    Toast.makeText(PubActivity.this, "Une mise à jour doit être effectuée (1)...", Toast.LENGTH_LONG).show();
                    file.delete();
                    finish();
                    return;
                }
                // Both global flags are read right after open; either one closes the base and
                // deletes its file, so the next start fetches a fresh database.
                if (MyGlobals.downgrade_database) {
                    Toast.makeText(PubActivity.this, "Veuillez mettre à jour ou réinstaller votre application SVP", Toast.LENGTH_LONG).show();
                    // close database
                    nodeBdd.close();
                    file.delete();
                    finish();
                } else if (MyGlobals.need_refresh_database) {
                    Toast.makeText(PubActivity.this, "Une mise à jour doit être effectuée (2)...", Toast.LENGTH_LONG).show();
                    // close database
                    nodeBdd.close();
                    file.delete();
                    finish();
                } else {
                    ArrayList<Pub> pubs = new ArrayList<Pub>(0);
                    // récupération des pubs à afficher
                    try {
                        pubs = nodeBdd.getAllPubtoDate();
                    } catch (SQLiteException e) {
                        Toast.makeText(PubActivity.this, "Une mise à jour doit être effectuée (3)...", Toast.LENGTH_LONG).show();
                        file.delete();
                        finish();
                        return;
                    }
                    // close database
                    nodeBdd.close();
                    // recherche de la publicité à afficher
                    // With no pub to show, launch_activity() picks the next screen directly.
                    if (!pubs.isEmpty()) {
                        // nextInt(size) returns 0 to size-1, so with 3 ads each of index 0, 1 and
                        // 2 is equally likely.
                        int size = pubs.size();
                        Random r = new Random();
                        int index = r.nextInt(size);
                        pub = pubs.get(index);
                        // bouton
                        if (null != pub.getColor_button()) {
                            // The ad stores its button color as a string that Color.parseColor
                            // accepts, such as "#RRGGBB".
                            App.setBackgroundColor(Color.parseColor(pub.getColor_button()));
                        }
                        ImageView fond = (ImageView) findViewById(R.id.fond_pub);
                        byte[] img = pub.getVignette();
                        // The thumbnail bytes come straight from the database and are decoded as
                        // one image.
                        Bitmap vignette = BitmapFactory.decodeByteArray(img, 0, img.length);
                        fond.setImageBitmap(vignette);
                        fond.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i;
                                // An id of 0 means the ad points to no content node, so a click
                                // opens MainActivity instead.
                                long id_info = pub.getId_information();
                                if (id_info != 0) {
                                    i = new Intent(CampDroidApp.getAppContext(), WebContentActivity.class);
                                    i.putExtra("id_node", id_info);
                                    i.putExtra("pub", true);
                                } else {
                                    i = new Intent(CampDroidApp.getAppContext(), MainActivity.class);
                                }
                                startActivity(i);
                                // finish() takes the ad screen off the back stack, so Back never
                                // returns to it.
                                finish();
                            }
                        });
                        App.setText(R.string.gotoApp);
                        App.setVisibility(View.VISIBLE);
                        App.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // aller à l'app
                                Intent i = new Intent(CampDroidApp.getAppContext(), MainActivity.class);
                                startActivity(i);
                                finish();
                            }
                        });

                    } else {
                        launch_activity();
                    }
                }
            }
        }
    }

    /**
     * lancer l'activité principal
     */
    private void launch_activity() {
        // si mutli appli alors
        if (MyGlobals.multi_appli) {
            // multi_appli routes to the app chooser AccueilActivity; otherwise MainActivity opens
            // directly. Both branches finish this screen.
            Intent i = new Intent(CampDroidApp.getAppContext(), AccueilActivity.class);
            startActivity(i);
            finish();
            // si mono appli alors
        } else {
            Intent i = new Intent(CampDroidApp.getAppContext(), MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * identityKey and id reach doInBackground as aurl[0] and aurl[1]: the entity key and the
     * database name the file is extracted under.
     */
    public void startDownload(String identityKey, String id) {

        dl_bar.setVisibility(View.VISIBLE);
        DownloadFile downloadFile = new DownloadFile();
        downloadFile.execute(identityKey,id);
    }

    /**
     * doInBackground downloads and unzips on a worker thread, while onPreExecute, onProgressUpdate
     * and onPostExecute run on the UI thread.
     */
    class DownloadFile extends AsyncTask<String, Integer, Boolean> {
        /**
         * Filled from Tools.getInfosCompressedDatabase: index 0 is the archive URL, index 1 is
         * kept as the last update value when it is 8 characters long.
         */
        private String[] infosCompressedDatabase;

        /**
         * Runs only after a successful download, still inside doInBackground. It records the id
         * and key as the current app so onResume picks this base, then refreshes the URLs and runs
         * Tools.UpdateJson on the new base. Errors while opening or updating are ignored.
         */
        private void operationOK(String entityKey,Long id){
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            SharedPreferences.Editor editor;
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CampDroidApp.getAppContext());
            editor = pref.edit();
            editor.putLong("id_appli_encours",id);
            editor.putString(MyGlobals.PREFIX_ENTITY_KEY+id,entityKey);
            // s'il ya une date, parce qu'à une date correspond un JSON
            if (infosCompressedDatabase[1].length()==8) editor.putString(MyGlobals.PREFIX_LAST_UPDATE+id, infosCompressedDatabase[1]);
            editor.commit();
            MyGlobals.updateUrl(entityKey);
            nodeBdd = new NodesBDD(PubActivity.this.getApplicationContext(),String.valueOf(id));
            // open bdd
            try {
                nodeBdd.open();
                Tools.UpdateJson(nodeBdd, infosCompressedDatabase[1], true);

                // close database
                nodeBdd.close();
            } catch (Exception ex) {

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts.
            mProgressDialog.show();

        }

        /**
         * The result is not read here; onResume checks process_ok and the file itself.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // quand la base est chargé
            PubActivity.this.onResume();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // on positionne la progressbar
            mProgressDialog.setProgress(progress[0]);
            // out of 100 so hide after 99
            if (progress[0] > 99) {
                mProgressDialog.hide();
            }
        }

        @Override
        protected Boolean doInBackground(String... aurl) {
            int count;
            String finalFile, nomficBase;
            try {
                process_ok = true;
                String[] datas;
                datas=Tools.getInfosCompressedDatabase(aurl[0]);
                URL url = new URL(datas[0]);
                // on notera les infos compressedDatabase
                infosCompressedDatabase=datas;
                URLConnection conexion = url.openConnection();
                conexion.connect();

                // getContentLength returns -1 when the server sends no length; it is widened to
                // long for the comparison and the percent math.
                long lenghtOfFile = conexion.getContentLength();
                // download the file
                InputStream input = new BufferedInputStream(url.openStream());

                // determine the file folder via the folder given
                String path = getApplicationContext().getFilesDir().getAbsolutePath();
                // check it exists, if not create it
                File file = new File(path);
                file.mkdirs();
                // Output stream
                File outputFile = new File(file, "id.zip");
                // download loop
                try {
                    // téléchargement seulement si la taille diffère
                    if (outputFile.length() != lenghtOfFile) {
                        // If id.zip already has the reported length, it is reused and unzipped
                        // without being fetched again.
                        OutputStream output = new FileOutputStream(outputFile);

                        byte data[] = new byte[1024 * 8];
                        long total = 0;
                        while ((count = input.read(data)) != -1) {
                            // Percent sent to the UI, e.g. 4096 bytes read of 8192 gives
                            // 4096*100/8192 = 50; total is a long, so total*100 does not overflow
                            // int.
                            total += count;
                            // share the data with the UI Thread
                            publishProgress((int) ((total * 100) / lenghtOfFile));
                            // write data to the file
                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                    }
                } catch (Exception e) {
                    // A write failure skips the unzip, but 100 is still published so the dialog
                    // hides.
                    process_ok = false;
                    e.printStackTrace();
                } finally {
                    input.close();
                }
                // on signale la fin du téléchargement
                publishProgress(100);
                if (process_ok) {
                    // on simule le nom
                    finalFile = outputFile.getAbsolutePath();
                    // on gère le unzip
                    FileInputStream fis = new FileInputStream(finalFile);
                    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
                    ZipEntry entry;
                    /* Get the name of the file to-be unzipped */
                    while ((entry = zis.getNextEntry()) != null) {
                        /* extraction de la base dans le dossier databases */
                        if (entry.getName().equals("CampDroid.db")){
                            // Only the entry named CampDroid.db is extracted, overwriting
                            // <aurl[1]>.db in the databases folder; every other entry is skipped.
                            nomficBase = getDatabasePath(aurl[1]+".db").getPath();
                            System.out.println("Unzipping: " + entry.getName() + " to " + nomficBase);
                            int size;
                            byte[] buffer = new byte[16 * 1024];
                            FileOutputStream fos = new FileOutputStream(nomficBase);
                            BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
                            while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                                bos.write(buffer, 0, size);
                            }
                            bos.flush();
                            bos.close();
                        }
                    }
                    zis.close();
                    fis.close();
                }
            } catch (Exception e) {
                // Any failure, from the info lookup through the unzip, ends with process_ok false,
                // so onResume shows the no-network message and finishes.
                process_ok = false;
            }
            if (process_ok) {
                // aurl[1] is parsed with Long.decode, e.g. "42" gives 42, and that id names the
                // stored preferences and the base opened in operationOK.
                operationOK(aurl[0],Long.decode(aurl[1]));
            }
            return process_ok;
        }
    }
}
