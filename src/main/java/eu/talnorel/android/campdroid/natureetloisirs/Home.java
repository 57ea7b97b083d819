/*
 * Builds the home screen, whose four buttons dial a number, compose an email, open a website and
 * start navigation to an address. Each target starts as a string resource and, when the "synchro"
 * preference is true, is replaced by the matching synced preference if that key is present. The
 * same preferences may supply a description that is shown above the buttons. A logo image is
 * applied again on every resume and orientation change, read from the sync storage folder when a
 * file is there.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;

public class Home extends SherlockFragment {
    public static int DPI;

    public static Home newInstance() {
        Home fragment = new Home();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so the root's XML layout parameters are not applied; the
        // fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.home, null);
        TextView text_description = (TextView) view
                .findViewById(R.id.presentation);
        // Hidden up front so the description appears only when the synced branch below finds a
        // usable value.
        text_description.setVisibility(View.GONE);

        SharedPreferences params = PreferenceManager
                .getDefaultSharedPreferences(CampDroidApp.getAppContext());
        // Defaults to false, so until a sync has stored this flag the screen uses only the
        // resource values.
        boolean synchro = params.getBoolean("synchro", false);

        // Valeurs par défaut issues des ressources
        String mail = getResources().getString(R.string.mail);
        String url = getResources().getString(R.string.url);
        String phone = getResources().getString(R.string.phone_api);
        String address = getResources().getString(R.string.address);

        // Récupération des paramètres synchronisés
        if (synchro) {
            // "echec" is the default passed to getString, so it comes back only when the key is
            // missing, and the resource value is then kept; url, phone and positionGPS follow the
            // same pattern.
            mail = params.getString("mail", "echec");
            if (mail.equals("echec"))
                mail = getResources().getString(R.string.mail);

            url = params.getString("url", "echec");
            if (url.equals("echec"))
                url = getResources().getString(R.string.url);

            phone = params.getString("phone", "echec");
            if (phone.equals("echec"))
                phone = getResources().getString(R.string.phone_api);

            address = params.getString("positionGPS", "echec");
            if (address.equals("echec"))
                address = getResources().getString(R.string.address);

            // Gestion description
            String description = params.getString("orga_ldescription", "  ");
            // A missing key yields the two-space default; that value and the literal text "null"
            // both keep the view hidden, and any other string is shown as is.
            if ((description.equals("  ")) || (description.equals("null"))) {
                text_description.setVisibility(View.GONE);
            } else {
                text_description.setVisibility(View.VISIBLE);
                text_description.setText(description);
            }

        }

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Overwritten each time the view is built, so the static field holds the density of the
        // display seen by the most recent view creation.
        DPI = metrics.densityDpi;

        // The anonymous listeners below can only capture final locals, so the values that may have
        // been reassigned are copied here.
        final String email = mail;
        final String website = url;
        final String phone_uri = phone;
        final String gps = address;

        ImageButton b2 = (ImageButton) view.findViewById(R.id.mainButtonCall);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in and leaves placing the
                // call to the user; a phone value of "0123" gives the URI "tel:0123".
                String uri = "tel:" + phone_uri;
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
            }
        });

        ImageButton b3 = (ImageButton) view.findViewById(R.id.mainButtonEmail);
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(Intent.ACTION_SEND);
                String nom_appli = (String) getResources().getText(R.string.app_name);

                // The message/rfc822 type limits the chooser to apps that handle email, and
                // EXTRA_EMAIL takes a String array even for a single address.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                i.putExtra(Intent.EXTRA_SUBJECT, "Demande d'information " + nom_appli);
                i.putExtra(Intent.EXTRA_TEXT, "Envoyé depuis application " + nom_appli);

                startActivity(Intent
                        .createChooser(i, "Choisissez votre application mail"));

            }
        });

        ImageButton b4 = (ImageButton) view.findViewById(R.id.mainButtonWebsite);
        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The URL is parsed exactly as stored, so its scheme decides which app is matched
                // to open it.
                Intent viewIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse(website));
                startActivity(viewIntent);
            }
        });

        ImageButton b5 = (ImageButton) view
                .findViewById(R.id.mainButtonDirections);
        b5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is appended unencoded after the google.navigation scheme; "Lyon"
                // becomes "google.navigation:q=Lyon".
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + gps));
                startActivity(i);

            }
        });

        return view;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows the logo that the sync stored under cheminStockage, the vertical one in portrait and
     * the horizontal one in landscape, or the bundled drawable when there is none.
     */
    public void paramBackground(Configuration config) {
        ImageView banniere = (ImageView) getView().findViewById(R.id.imageViewLogoNavbar);
        // findViewById returns null when the current layout has no view with this id, and the logo
        // is then left untouched.
        if (banniere != null) {
            String name = (config.orientation == Configuration.ORIENTATION_LANDSCAPE) ? "logoNavBarH.png" : "logoNavBarV.png";
            File file = new File(MyGlobals.cheminStockage, name);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                banniere.setImageBitmap(bitmap);
            } else {
                banniere.setImageResource(R.drawable.pub813058);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only when the hosting activity handles configuration changes itself;
        // otherwise the fragment is recreated and onResume applies the logo.
        paramBackground(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs each time the fragment returns to the foreground, so a logo saved by a
        // sync in the meantime is picked up here.
        Configuration config = getResources().getConfiguration();
        paramBackground(config);

    }

}
