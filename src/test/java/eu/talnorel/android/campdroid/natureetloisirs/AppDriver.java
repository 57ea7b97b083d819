package eu.talnorel.android.campdroid.natureetloisirs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.Backend;

/**
 * Drives the app as its user would (every test class extends it, with native graphics, so that all
 * share one sandbox and the backend stand-in's SQLite library is loaded once): starts the backend stand-in, starts an activity, runs its
 * background tasks, and follows the activity that it starts next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppDriver {
    public static final File STORE = new File("stubs/backend/store/store.json");
    public static Backend backend;

    /** Serves the given store; call before the app's MyGlobals is loaded (in @BeforeClass). */
    public static Backend serve(File store) throws Exception {
        backend = Backend.serve(store, new File("target/backend-uploads"));
        return backend;
    }

    /** Serves the shipped store with some texts of it replaced: from, to, from, to... */
    public static void serveChanged(String... fromTo) throws Exception {
        String s = new String(Files.readAllBytes(STORE.toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < fromTo.length; i += 2) {
            s = s.replace(fromTo[i], fromTo[i + 1]);
        }
        File changed = new File("target/changed-store/store.json");
        changed.getParentFile().mkdirs();
        for (File f : STORE.getParentFile().listFiles()) {
            Files.copy(f.toPath(), new File(changed.getParentFile(), f.getName()).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        Files.write(changed.toPath(), s.getBytes(StandardCharsets.UTF_8));
        backend.load(changed);
    }

    @BeforeClass
    public static void serveStore() throws Exception {
        serve(STORE);
    }

    /**
     * Before each test: the shipped store again, no sync running, and background tasks run at once
     * on the main thread, so that a test sees their result.
     */
    @Before
    public void reset() throws Exception {
        backend.load(STORE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MyGlobals.en_sync = false;
        MyGlobals.service_ok = false;
    }

    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        T a = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return a;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Forgets the activities that the app asked for so far. */
    public static void forgetStarted() {
        while (nextStarted() != null) { }
    }

    /** Starts the activity that the app asked for last, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity follow() throws Exception {
        Intent next = nextStarted();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return start(cls, next);
    }

    /** The first launch, as PubActivity makes it, then the screen it opens. */
    public static Activity firstLaunch() throws Exception {
        start(PubActivity.class, new Intent());
        return follow();
    }

    /** The first launch, then a tap in the first establishment's zone: its lists open. */
    public static MainActivity openEstablishment() throws Exception {
        tapZone(firstLaunch(), 160, 110);
        return followToLists();
    }

    /** Follows the app from an establishment's choice until its lists open. */
    public static MainActivity followToLists() throws Exception {
        Activity next = follow();
        while (!(next instanceof MainActivity)) {
            next = follow();
        }
        return (MainActivity) next;
    }

    /** A tap on the home image at a point given in the image's own pixels (320 x 400). */
    public static void tapZone(Activity accueil, int x, int y) {
        View image = accueil.findViewById(R.id.fond_pub);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                x * image.getWidth() / 320f, y * image.getHeight() / 400f, 0));
    }

    public static NodesBDD base(long id) {
        return new NodesBDD(RuntimeEnvironment.getApplication(), String.valueOf(id)).open();
    }

    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
