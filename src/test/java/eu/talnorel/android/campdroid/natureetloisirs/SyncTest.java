package eu.talnorel.android.campdroid.natureetloisirs;

import static eu.talnorel.android.campdroid.natureetloisirs.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** First launch, establishment choice, manual update and background sync, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @BeforeClass
    public static void backend() throws Exception {
        serve(STORE);
    }

    @Before
    public void setUp() {
        runTasksInline();
    }

    @Test
    public void appStartsOnTheSplashWithItsOwnLayout() {
        PubActivity pub = start(PubActivity.class, new Intent());
        assertTrue(MyGlobals.cheminStockage.endsWith("/twgo/"));
        assertNotNull(pub.findViewById(R.id.fond_pub));
        assertEquals(View.GONE, pub.findViewById(R.id.gotoApp).getVisibility());
    }

    @Test
    public void firstLaunchDownloadsTheOrganisationBaseAndOpensTheHomeScreen() throws Exception {
        start(PubActivity.class, new Intent());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertTrue(pref.getLong("cookie_v2", 0) > 1000);
        assertEquals(813058, pref.getLong("id_appli_encours", 0));
        assertEquals("natureetloisirs", pref.getString("EK-813058", null));
        assertEquals("20261210", pref.getString("UP-813058", null));
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("813058.db").length() > 0);
        assertEquals(AccueilActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
