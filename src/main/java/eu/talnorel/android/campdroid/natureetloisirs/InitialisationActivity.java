/*
 * Shows a progress screen while a background task refreshes the local node database and settings
 * from a JSON service. The static MyGlobals.en_sync flag is raised before the task starts and
 * cleared in onPostExecute, so a launch during a running sync starts nothing new. Without internet
 * access a blocking dialog appears, and its OK button closes the activity. The task either
 * rebuilds everything (deleting stored media, downloading flagged logos and walking the node tree)
 * or, when a last update is recorded and the database has nodes, reloads only the parameters. It
 * then closes the activity and shows a toast reporting success or failure.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitialisationActivity extends SherlockActivity {

    protected ProgressBar myProgressBar;
    protected TextView myTextView;
    private TextView enCoursTextView;
    /**
     * Read from the launching intent's extra; true makes the task write into the database named
     * MyGlobals.bdd_default instead of the one named after the current application id.
     */
    private boolean bdd_default = false;

    /**
     * Fetches the items whose parent is cle_parent, in the current language, and passes each to
     * Tools.TraiteItemJson. With analyseFils true it recurses on the key that call returns, so the
     * tree below cle_parent is walked depth-first with one HTTP request per node; with false only
     * the direct children are handled. A JSONException ends the current level silently, and items
     * already handled stay in the database.
     */
    private void ScanJson(NodesBDD nodeBdd, long cle_parent, boolean analyseFils) {

        // The query base is followed by three slash-separated segments: cookie, parent key and
        // language; parent key 12 puts "12" between the cookie and the language code.
        String s_url = String.format(MyGlobals.URL_Query_Json
                                     + "%s/%s/%s",
                                     MyGlobals.cookie, String.valueOf(cle_parent)
                                     , CampDroidApp.getAppLangage());

        // Récupérer le contenu en JSON :
        JSONObject json = JSONfunctions.getJSONfromURL(s_url);
        // Décortiquer les informations JSON :
        try {
            // Si on a bien des résultats
            if (json.optBoolean("result")) {
                // On récupère le tableau "items"
                JSONArray items = json.getJSONArray("items");
                // On parcourt tous les items
                for (int i = 0; i < items.length(); i++) {
                    JSONObject e = items.getJSONObject(i);

                    if (analyseFils) {
                        long result = Tools.TraiteItemJson(nodeBdd, cle_parent, e, true);

                        ScanJson(nodeBdd, result, true);
                    } else {
                        Tools.TraiteItemJson(nodeBdd, cle_parent, e, false);

                    }

                }
            }
        } catch (JSONException e) {
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.app_name);

        setContentView(R.layout.initialisation);

        // Stays null unless the offline branch builds the dialog, which is what the check further
        // down relies on.
        AlertDialog alert = null;

        myTextView = (TextView) findViewById(R.id.textViewInitOk);
        enCoursTextView = (TextView) findViewById(R.id.textViewInitEnCours);
        enCoursTextView.setVisibility(View.INVISIBLE);
        myProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
        myTextView.setVisibility(View.INVISIBLE);

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            bdd_default = extra.getBoolean(MyGlobals.bdd_default, false);
        }

        // When a sync is already running, neither a dialog nor a new task is created, and this
        // screen only shows its progress bar.
        if (!MyGlobals.en_sync) {
            if (!Tools.isInternetOn()) {

                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);

                builder.setMessage(
                    "Pas d'accès internet.\r\nMise à jour impossible.\r\nMerci de ré-essayer plus tard").setCancelable(
                        false).setPositiveButton("OK",
                                                 new DialogInterface.OnClickListener() {
                                                 public void onClick(DialogInterface dialog,
                                                                     int id) {
                                                     // The dialog cannot be cancelled, so this button is
                                                     // the only way out, and it closes the activity
                                                     // without syncing.
                                                     InitialisationActivity.this.finish();
                                                 }
                                             });

                alert = builder.create();
            } else {
                // Raised before execute so that any launch arriving before onPostExecute sees it;
                // execute("") passes the empty string that doInBackground returns on success.
                MyGlobals.en_sync = true;
                UpdateJsonTask task = new UpdateJsonTask();
                task.execute("");
            }
        }

        // alert is non-null only in the offline case, where the flag was never raised, so clearing
        // it marks no sync as running.
        if (alert != null) {
            alert.show();
            MyGlobals.en_sync = false;
        }

    }

    /**
     * Downloads link and writes it to cheminStockage + name, replacing any existing file. Returns
     * whether the file was written; a failed download keeps the existing file. Errors are printed.
     */
    public boolean saveFile(String link, String name) {
        URL url = null;
        try {
            url = new URL(link);
            byte[] image = Tools.DownloadResourceFromUrl(url);
            // Built by plain concatenation, so cheminStockage must end with a separator for the
            // file to land inside that folder, as in "/x/logos/" + "logoNavBarV.png".
            String s = MyGlobals.cheminStockage + name;
            File mypath = new File(s);
            FileOutputStream fos = null;
            try {
                // Returning here, before the stream is opened, means no empty file replaces the
                // existing one.
                if (image == null) return false;
                fos = new FileOutputStream(mypath);
                try {
                    fos.write(image);
                    return true;
                } finally {
                    // close also runs after a successful write, before true reaches the caller; if
                    // close throws, the IOException is caught below and the method returns false.
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return false;
    }


    // Tâche de synchronisation (AsyncTask<Param, Progress, Result>)
    private class UpdateJsonTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // 0 is the fallback when no application id is stored, which selects the database named
            // "0".
            long id_encours = preferences.getLong("id_appli_encours", 0);

            String LastUpdate = preferences.getString(MyGlobals.PREFIX_LAST_UPDATE + String.valueOf(id_encours), "");
            // Any stored value that is not exactly 8 characters long, including the empty default,
            // is discarded, which forces the full rebuild below.
            if (LastUpdate.length() != 8) {
                LastUpdate = "";
            }

            NodesBDD nodeBdd;

            if (bdd_default) {
                nodeBdd = new NodesBDD(getApplicationContext(), MyGlobals.bdd_default);
            } else {
                nodeBdd = new NodesBDD(getApplicationContext(), String.valueOf(id_encours));
            }
            nodeBdd.open();

            try {

                // The single | evaluates both sides, so isNodesEmpty is always queried; a missing
                // last update or an empty database triggers the full rebuild, and otherwise only
                // parameters are refreshed.
                if ((LastUpdate.equals("")) | (nodeBdd.isNodesEmpty())) {

                    // purge des données
                    nodeBdd.removeAllNodes();

                    // Nettoyage des tumb obsolètes
                    // Récupére dans le stockage externe les fichiers de sauvegarde de l'appli.
                    String state = Environment.getExternalStorageState();

                    // The external media folder is cleared only when storage is mounted, with its
                    // files deleted first and then the folder; the internal folder below keeps its
                    // directory, into which saveFile writes the logos next.
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        String cheminStockageOriginal = Environment.getExternalStorageDirectory().getAbsolutePath()
                                                        + MyGlobals.MEDIAS_RACINE;
                        File photosDirectory = new File(cheminStockageOriginal);
                        if (photosDirectory.isDirectory()) {
                            String[] children = photosDirectory.list();
                            for (int i = 0; i < children.length; i++) {
                                new File(photosDirectory, children[i]).delete();
                            }
                            photosDirectory.delete();
                        }
                    }

                    // Nettoyage dans le stockage interne
                    File photosDirectory = new File(MyGlobals.cheminStockage);
                    if (photosDirectory.isDirectory()) {
                        String[] children = photosDirectory.list();
                        for (int i = 0; i < children.length; i++) {
                            new File(photosDirectory, children[i]).delete();
                        }
                    }

                    SharedPreferences param = PreferenceManager
                                              .getDefaultSharedPreferences(CampDroidApp
                                                                           .getAppContext());

                    // A logo is downloaded only when its flag is set and its URL exists. The flag
                    // is cleared only once saveFile has written the file, so a failed download is
                    // tried again.
                    if (param.getBoolean("flag_navbarV", false)) {// vertical logo
                        // download
                        String link = param.getString("logoNavBarUrl_V", null);
                        if (link != null && saveFile(link, "logoNavBarV.png")) {
                            SharedPreferences.Editor editor = param.edit();
                            editor.putBoolean("flag_navbarV", false);
                            editor.commit();
                        }
                    }

                    if (param.getBoolean("flag_navbarH", false)) {// paysage logo
                        // download
                        String link = param.getString("logoNavBarUrl_H",
                                                      null);
                        if (link != null && saveFile(link, "logoNavBarH.png")) {
                            SharedPreferences.Editor editor = param.edit();
                            editor.putBoolean("flag_navbarH", false);
                            editor.commit();
                        }
                    }

                    if (param.getBoolean("flag_navbarX", false)) {// logo X
                        // download
                        String link = param.getString("logoNavBarUrl_X", null);
                        if (link != null && saveFile(link, "logoNavBarX.png")) {
                            SharedPreferences.Editor editor = param.edit();
                            editor.putBoolean("flag_navbarX", false);
                            editor.commit();
                        }
                    }

                    // Parcours et insertion des nodes json en BDD
                    ScanJson(nodeBdd, 0, false);

                    // Runs between the two scans: the call above handed the root items to
                    // TraiteItemJson with false, and the call below handles the root again with
                    // true and descends through every child key; onProgressUpdate makes
                    // enCoursTextView visible between them.
                    publishProgress("");

                    // Parcours et insertion des nodes json en BDD
                    ScanJson(nodeBdd, 0, true);

                    // nettoyage des références effacées des alarmes
                    nodeBdd.clean_AlarmWithId();

                    // Mise à jour des préférences
                    Tools.AjourPrefs();

                } else {
                    // Récupérer le contenu en JSON :
                    JSONObject json = JSONfunctions.getJSONfromURL(String.format(MyGlobals
                                                                   .URL_Query_Json_Param
                                                                   + "%s",
                                                                   CampDroidApp.getAppLangage()));
                    // Décortiquer les informations JSON :
                    try {
                        // Si on a bien des résultats
                        if (json.optBoolean("result")) {
                            // On récupère le tableau "items"
                            JSONArray items = json.getJSONArray("items");
                            // On parcourt tous les items
                            for (int i = 0; i < items.length(); i++) {
                                // Each parameter item goes to Tools.TraiteParamJson; a JSON error
                                // ends the loop, and the parameters already applied are kept.
                                JSONObject json2 = items.getJSONObject(i);
                                Tools.TraiteParamJson(json2, true);
                            }
                        }
                    } catch (JSONException e) {
                    }

                }

            } catch (Exception e) {
                // Any failure in either branch lands here: the database is closed, the update
                // dates stay as they were and the null result reports the failure.
                e.printStackTrace();
                nodeBdd.close();
                return null;
            }

            // Reached only when the chosen branch completes; AjourPrefs then runs after the
            // database is closed, which in the full branch is its second call.
            nodeBdd.close();

            Tools.AjourPrefs();

            // params[0] is the "" passed to execute, and onPostExecute reads any non-null result
            // as success.
            return params[0];
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread for each publishProgress call, and doInBackground makes only
            // one.
            enCoursTextView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared on both success and failure, so the next launch can start a sync.
            MyGlobals.en_sync = false;
            super.onPostExecute(result);
            Context context = getApplicationContext();
            myTextView.setVisibility(View.VISIBLE);
            myProgressBar.setVisibility(View.INVISIBLE);
            // The activity finishes before the toast appears; the toast uses the application
            // context, which outlives the activity. A null result with a French default locale
            // shows "Mise à jour impossible (fr)".
            InitialisationActivity.this.finish();

            String languesDef = Locale.getDefault().getLanguage();
            Toast toast = Toast.makeText(context,
                                         String.format(result == null ? "Mise à jour impossible (%s)" : "Mise à jour terminée (%s)", languesDef),
                                         Toast.LENGTH_SHORT);
            toast.show();
        }
    }


}
