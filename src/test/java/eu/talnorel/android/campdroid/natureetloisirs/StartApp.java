package eu.talnorel.android.campdroid.natureetloisirs;

import static eu.talnorel.android.campdroid.natureetloisirs.AppDriver.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the backend stand-in with the shipped store, then the app from its
 * launcher activity, following each activity that it starts as a new user would, with a PNG of
 * each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int shot;

    @BeforeClass
    public static void backend() throws Exception {
        serve(STORE);
    }

    @Test
    public void tour() throws Exception {
        reset();
        screen(start(PubActivity.class, new Intent()));
        Activity accueil = follow();
        screen(accueil);

        // The user taps the first establishment's zone on the home image.
        tapZone(accueil, 160, 110);
        screen(follow());
        Activity next = follow();
        while (!(next instanceof MainActivity)) {
            next = follow();
        }
        screen(next);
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
