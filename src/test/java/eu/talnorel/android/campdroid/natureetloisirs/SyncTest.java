/*
 * Drives the app's launch, home screen, manual update and background sync, then checks what each
 * step leaves behind: shared preferences, the local node base of an entity, toasts and dialogs,
 * and the next activity started. State is shared through MyGlobals static fields (storage path,
 * param query URL, sync flag) and through preferences such as id_appli_encours, which selects the
 * current establishment. Tests that need a saved establishment first call firstLaunch or
 * openEstablishment, and then change the served content, the local base or the network before the
 * step they check.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** First launch, establishment choice, manual update and background sync, against the stand-in. */
public class SyncTest extends AppDriver {
    @Test
    public void appStartsOnTheSplashWithItsOwnLayout() {
        // The splash starts from an empty Intent, and its continue button stays hidden while no
        // pub is shown.
        PubActivity pub = start(PubActivity.class, new Intent());
        assertTrue(MyGlobals.cheminStockage.endsWith("/twgo/"));
        assertNotNull(pub.findViewById(R.id.fond_pub));
        assertEquals(View.GONE, pub.findViewById(R.id.gotoApp).getVisibility());
    }

    @Test
    public void firstLaunchDownloadsTheOrganisationBaseAndOpensTheHomeScreen() throws Exception {
        // As after any change of establishment: the cookie is still asked for on its own path.
        MyGlobals.updateUrl("natureetloisirs");
        start(PubActivity.class, new Intent());
        SharedPreferences pref = prefs();
        // The backend's cookie counter starts at 1000 and increments before it answers, so the
        // first cookie issued is 1001; the default of 0 fails this check.
        assertTrue(pref.getLong("cookie_v2", 0) > 1000);
        assertEquals(813058, pref.getLong("id_appli_encours", 0));
        // EK-<id> keeps the entity key for an application id, and UP-<id> keeps the last_update
        // value that the backend reported for that base.
        assertEquals("natureetloisirs", pref.getString("EK-813058", null));
        assertEquals("20261210", pref.getString("UP-813058", null));
        assertEquals("Nature et Loisirs", pref.getString("home_page_title_first", null));
        // The downloaded organisation base holds two top-level nodes (parent 0).
        assertEquals(2, base(813058).getNodesWithParent(0).size());
        assertEquals(AccueilActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aCurrentPubOfTheBaseIsShownOnTheSplashWhereItOrItsButtonOpensTheApp() throws Exception {
        firstLaunch();
        // A pub written into the organisation's base is what the splash shows on the next launch.
        base(813058).setPub(new Pub(5, 0, null, null, Files.readAllBytes(new java.io.File("stubs/backend/store/lac.png").toPath()), "#336699"));
        // Clears the starts that firstLaunch recorded, so the nextStarted checks below concern
        // only this launch.
        forgetStarted();
        PubActivity pub = start(PubActivity.class, new Intent());
        // With a pub to show, the splash stays on screen instead of moving on by itself.
        assertNull(nextStarted());
        pub.findViewById(R.id.fond_pub).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A second launch shows the pub again, and this time the continue button is visible,
        // unlike the GONE state on a launch without a pub.
        View gotoApp = start(PubActivity.class, new Intent()).findViewById(R.id.gotoApp);
        assertEquals(View.VISIBLE, gotoApp.getVisibility());
        gotoApp.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkTheFirstLaunchSaysSoAndCloses() {
        network(false);
        PubActivity pub = start(PubActivity.class, new Intent());
        // Without a network on the first launch there is no base to fall back on, so a toast is
        // shown and the splash finishes.
        assertEquals("Impossible d'exécuter sans réseau.", ShadowToast.getTextOfLatestToast());
        assertTrue(pub.isFinishing());
    }

    @Test
    public void aNewEstablishmentIsDownloadedThenAKnownOneOpensAtOnce() throws Exception {
        openEstablishment();
        assertEquals(2001, prefs().getLong("id_appli_encours", 0));
        assertEquals("camping-des-pins", prefs().getString("EK-2001", null));
        // Node 11's title comes from the freshly downloaded base of entity 2001.
        assertEquals("Randonnée nocturne", base(2001).getNodeWithID(11L).getTitre1());

        // Back on the home screen from the list header, the same zone opens the lists at once.
        Intent home = new Intent(RuntimeEnvironment.getApplication(), AccueilActivity.class).putExtra("fromPref", true);
        // The point (160, 110) falls in the first establishment's zone. Because 2001 is already
        // stored, the tap goes straight to the lists with no download.
        tapZone(start(AccueilActivity.class, home), 160, 110);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(2001, prefs().getLong("id_appli_encours", 0));
    }

    @Test
    public void aSavedEstablishmentOpensOnlyItsListsFromTheHomeScreen() throws Exception {
        openEstablishment();
        // Even when the organisation's base has no zones left.
        base(813058).removeAllNodes();
        forgetStarted();
        start(AccueilActivity.class, new Intent());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Exactly one activity is started: MainActivity.
        assertNull(nextStarted());
        assertEquals(2001, prefs().getLong("id_appli_encours", 0));
    }

    @Test
    public void aTapOnTheZoneOfTheSavedEstablishmentOpensItsListsOnceAsTheyAre() throws Exception {
        openEstablishment();
        AccueilActivity home = start(AccueilActivity.class, new Intent().putExtra("fromPref", true));
        // The establishment is saved again while the home screen shows.
        prefs().edit().putLong("id_appli_encours", 2001).commit();
        // The served title changes here. The stored title checked below stays the old one, which
        // shows the tap opened the lists without fetching params again.
        serveChanged("\"home_page_title_first\": \"Camping des Pins\"", "\"home_page_title_first\": \"Les Pins\"");
        forgetStarted();
        tapZone(home, 160, 110);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());
        assertEquals("Camping des Pins", prefs().getString("home_page_title_first", null));
    }

    @Test
    public void aTapOutsideEveryZoneDoesNothing() throws Exception {
        // The point (5, 5) lies outside every zone on the home image.
        tapZone(firstLaunch(), 5, 5);
        assertNull(nextStarted());
    }

    @Test
    public void manualUpdateWalksTheWholeTreeIntoAnEmptyBaseThenRefreshesOnlyParams() throws Exception {
        openEstablishment();
        // An empty base makes the manual update walk the whole tree: three roots, two children of
        // node 1, node 11's page and its thumbnail stored under its SHA-1.
        base(2001).removeAllNodes();
        start(InitialisationActivity.class, new Intent());
        NodesBDD bdd = base(2001);
        assertEquals(3, bdd.getNodesWithParent(0).size());
        assertEquals(2, bdd.getNodesWithParent(1).size());
        assertTrue(bdd.getNodeHtml(11L).contains("lampe"));
        assertNotNull(bdd.getDatavignette(bdd.getNodeWithID(11L).getVignette_sha1()));
        assertFalse(prefs().getString("NextUpdate", "").isEmpty());

        serveChanged("\"Randonnée nocturne\"", "\"Rando de nuit\"", "\"home_page_title_first\": \"Camping des Pins\"",
                "\"home_page_title_first\": \"Les Pins\"");
        // On a base that already has nodes, the update refreshes only the params: the new home
        // title arrives but node 11 keeps its old title.
        start(InitialisationActivity.class, new Intent());
        assertEquals("Les Pins", prefs().getString("home_page_title_first", null));
        assertEquals("Randonnée nocturne", base(2001).getNodeWithID(11L).getTitre1());

        // A backend that does not answer: the update says so and keeps its dates.
        prefs().edit().remove("LastUpdate").commit();
        // Points the param query at a local address that the test expects to fail, so the toast
        // and the untouched LastUpdate below follow.
        MyGlobals.URL_Query_Json_Param = "http://127.0.0.1:9/";
        start(InitialisationActivity.class, new Intent());
        // The failure toast ends with the device's language code in parentheses.
        assertEquals("Mise à jour impossible (" + Locale.getDefault().getLanguage() + ")", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("LastUpdate", null));
    }

    @Test
    public void aManualUpdateTurnedWhileItSyncsStillClosesWhenDone() throws Exception {
        openEstablishment();
        List<Runnable> sync = new ArrayList<Runnable>();
        // Queues AsyncTask work instead of running it, so the sync is still pending when the
        // rotation below recreates the activity.
        ShadowPausedAsyncTask.overrideExecutor(sync::add);
        ActivityController<InitialisationActivity> update = Robolectric.buildActivity(InitialisationActivity.class, new Intent()).setup();
        Configuration land = new Configuration(update.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        update.configurationChange(land);
        // Runs the queued sync only after the recreation. The activity that exists now must still
        // finish when the sync is done.
        sync.get(0).run();
        idle();
        assertTrue(update.get().isFinishing());
    }

    @Test
    public void withoutNetworkTheManualUpdateShowsItsDialog() {
        network(false);
        start(InitialisationActivity.class, new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The no-network dialog appears without marking a sync as running.
        assertFalse(MyGlobals.en_sync);
    }

    @Test
    public void incrementalSyncBringsChangedAndMissingNodesAndDeletesRemovedOnes() throws Exception {
        openEstablishment();
        // Node 12 changed after the last update; 21 is now listed as 23, changed before it.
        serveChanged("\"Tournoi de pétanque\"", "\"Grand tournoi\"",
                "\"modified\": \"20261201\"},\n        {\"id\": 2,", "\"modified\": \"20261215\"},\n        {\"id\": 2,",
                "{\"id\": 21,", "{\"id\": 23,");
        NodesBDD bdd = base(2001);
        // The backend lists nodes modified on or after the given value, so node 12 comes back with
        // its new title. The id list no longer holds 21, so that node is deleted, and 23, which is
        // listed but missing locally, is fetched.
        Tools.UpdateJson(bdd, "20261210", false);
        assertEquals("Grand tournoi", bdd.getNodeWithID(12L).getTitre1());
        assertEquals("Boulangerie", bdd.getNodeWithID(23L).getTitre1());
        assertNull(bdd.getNodeWithID(21L));

        // A page that cannot be downloaded leaves the node stored and the sync going on.
        JSONObject unserved = new JSONObject("{\"id\": 99, \"id_parent\": 1, \"sequence\": 9, \"titre1\": \"Sans page\","
                + " \"titre2\": \"\", \"resume\": \"\", \"is_html\": \"true\", \"vignette\": \"false\"}");
        // Node 99 is not in the served store, so its page request fails. TraiteItemJson still
        // returns the item's id, and the node stays stored.
        assertEquals(99, Tools.TraiteItemJson(bdd, 0, unserved, true));
        assertEquals("Sans page", bdd.getNodeWithID(99L).getTitre1());
    }
}
