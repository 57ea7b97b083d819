package eu.talnorel.android.campdroid.natureetloisirs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The start command (README): the backend stand-in with the shipped store, then the app from its
 * launcher activity, following each activity that it starts as a new user would, with a PNG of
 * each screen under target/screens/.
 */
public class StartApp extends AppDriver {
    private int shot;

    @Test
    public void tour() throws Exception {
        screen(start(PubActivity.class, new Intent()));
        Activity accueil = follow();
        screen(accueil);

        // The user taps the first establishment's zone on the home image.
        tapZone(accueil, 160, 110);
        screen(follow());
        MainActivity main = followToLists();
        screen(main);

        // A parent opens its list, a leaf its page.
        shadowOf(((ListFragment) main.mAdapter.getItem(0)).list).performItemClick(0);
        MainActivity activities = (MainActivity) follow();
        screen(activities);
        shadowOf(((ListFragment) activities.mAdapter.getItem(0)).list).performItemClick(1);
        screen(follow());

        // The other tabs, then the action bar: map, photo (and its gallery), settings.
        main.mPager.setCurrentItem(1, false);
        idle();
        screen(main);
        int[] items = {5, 1, 3};
        for (int item : items) {
            shadowOf(main).clickMenuItem(item);
            Activity opened = follow();
            screen(opened);
            if (opened instanceof SendPhotoActivity) {
                opened.findViewById(R.id.btn_gallerySlideshow).performClick();
                screen(follow());
            }
        }
    }

    private void screen(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        String name = String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Écran : target/screens/" + name);
    }
}
