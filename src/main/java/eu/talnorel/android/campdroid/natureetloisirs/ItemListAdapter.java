/*
 * Adapts a list of Node objects to list rows. Each getView call opens the thumbnail database for
 * the application id stored in preferences, reads that row's thumbnail if it has one, and closes
 * the database before returning. A node whose id is -1 is drawn as a back row, with coloured
 * titles, the back image, its own selector, empty date texts and no arrow.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemListAdapter extends BaseAdapter {

    private final ArrayList<Node> data;
    /**
     * Static, so each new adapter replaces the inflater shared by all instances with one from its
     * own activity.
     */
    private static LayoutInflater inflater = null;
    private final Activity activity;

    public ItemListAdapter(Activity a, ArrayList<Node> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity
                   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public int getCount() {
        return data.size();
    }

    public Node getItem(int position) {
        return data.get(position);
    }

    /**
     * Returns the node's own id rather than the position, so the back row reports -1.
     */
    public long getItemId(int position) {
        Node node = getItem(position);
        return node.getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Reuses the recycled row when the list supplies one, and otherwise inflates a new one
        // with no parent.
        if (convertView == null)
            vi = inflater.inflate(R.layout.list_row, null);

        // Set on every call because a recycled view may come from a back row that still carries
        // list_selector_back.
        vi.setBackgroundDrawable(CampDroidApp
                                 .getAppContext().getResources()
                                 .getDrawable(R.drawable.list_selector));

        TextView titre1 = (TextView) vi.findViewById(R.id.title1);
        TextView titre2 = (TextView) vi.findViewById(R.id.title2);
        TextView date = (TextView) vi.findViewById(R.id.date); // date seule

        TextView notif = (TextView) vi.findViewById(R.id.notif); // notification

        ImageView image = (ImageView) vi.findViewById(R.id.list_image);

        SharedPreferences pref = PreferenceManager
                                 .getDefaultSharedPreferences(CampDroidApp.getAppContext());
        // 0 when no id is stored, which selects the database named "0"; unlike the sync task, this
        // never opens the default database name.
        long id_encours = pref.getLong("id_appli_encours", 0);

        // base de l'application en cours (miniatures)
        NodesBDD nodeBdd = new NodesBDD(activity, String.valueOf(id_encours));

        // Opened and closed once per getView call, so once for every row the list binds.
        nodeBdd.open();
        Node node = data.get(position);

        if (node.getId() != -1) {
            // gestion de l'image (seulement si id != -1)
            if (node.getvignette()) {
                // The bytes are looked up by the node's getVignette_sha1 value and decoded whole
                // with BitmapFactory below.
                byte[] img = nodeBdd.getDatavignette(node.getVignette_sha1());
                
                
                // On n'a pas de miniature, on affiche l'icône par défaut
                if (img == null) {
                    image.setImageResource(R.drawable.default_icon);
                } else {
                    // decodeByteArray returns null for bytes it cannot decode, which leaves the
                    // ImageView without an image.
                    Bitmap vignette = BitmapFactory.decodeByteArray(img, 0, img.length);
                    image.setImageBitmap(vignette);
                }
            } else {
                // On n'a pas de miniature, on affiche l'icône par défaut
                image.setImageResource(R.drawable.default_icon);
            }

            // On affiche les titres et dates
            titre1.setText(node.getTitre1());
            titre2.setText(node.getTitre2());
            // Both date texts are written for every normal row, which overwrites the empty strings
            // a recycled back row would carry.
            date.setText(node.getDate_activiteFR());
            notif.setText(node.getDate_notif());

            // On affiche la petite flêche à droite.
            ImageView arrow = (ImageView) vi.findViewById(R.id.arrow_image);
            arrow.setVisibility(View.VISIBLE);
        } else {
            // On affiche les titres et dates
            titre1.setText(node.getTitre1());
            titre1.setTextColor(CampDroidApp.getAppContext()
                                .getResources()
                                .getColor(R.color.homeTitleColor));

            titre2.setText(node.getTitre2());
            titre2.setTextColor(CampDroidApp.getAppContext()
                                .getResources()
                                .getColor(R.color.homeTitleColor));
            date.setText("");
            notif.setText("");

            // On masque la petite flêche à droite.
            ImageView arrow = (ImageView) vi.findViewById(R.id.arrow_image);
            arrow.setVisibility(View.GONE);

            // On affiche une une photo de retour
            image.setImageResource(R.drawable.back);
            // Replaces the selector set at the top of the method, so back rows get their own
            // pressed look.
            vi.setBackgroundDrawable(CampDroidApp
                                     .getAppContext().getResources()
                                     .getDrawable(R.drawable.list_selector_back));
        }

        nodeBdd.close();

        return vi;
    }
}
