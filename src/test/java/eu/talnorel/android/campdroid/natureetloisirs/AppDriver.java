package eu.talnorel.android.campdroid.natureetloisirs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.Backend;

/**
 * Drives the app as its user would: starts the backend stand-in, starts an activity, runs its
 * background tasks, and follows the activity that it starts next.
 */
public final class AppDriver {
    public static final File STORE = new File("stubs/backend/store/store.json");
    public static Backend backend;

    /** Serves the given store; call before the app's MyGlobals is loaded (in @BeforeClass). */
    public static Backend serve(File store) throws Exception {
        backend = Backend.serve(store, new File("target/backend-uploads"));
        return backend;
    }

    /** Serves the shipped store with some text of it replaced. */
    public static void serveChanged(String from, String to) throws Exception {
        String s = new String(Files.readAllBytes(STORE.toPath()), StandardCharsets.UTF_8);
        File changed = new File("target/changed-store/store.json");
        changed.getParentFile().mkdirs();
        for (File f : STORE.getParentFile().listFiles()) {
            Files.copy(f.toPath(), new File(changed.getParentFile(), f.getName()).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        Files.write(changed.toPath(), s.replace(from, to).getBytes(StandardCharsets.UTF_8));
        backend.load(changed);
    }

    /** Background tasks run at once on the main thread, so a test sees their result. */
    public static void runTasksInline() {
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

    public static long currentApp() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("id_appli_encours", 0);
    }
}
