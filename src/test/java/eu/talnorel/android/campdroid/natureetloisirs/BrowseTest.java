/*
 * Exercises the browsing screens on the base that AppDriver's backend serves. Each test opens the
 * first establishment through openEstablishment or firstLaunch. It then drives MainActivity pages,
 * WebContentActivity menus, the reminder dialog, TimeNotification and the contact buttons, and
 * checks the intents, toasts, rows and base records they produce. Most tests go through the
 * helpers: page switches the pager and reads the ListFragment's list, and menuOf builds a fresh
 * menu so item presence can be checked without a real action bar. Tests rely on AppDriver.reset
 * having reloaded the shipped store and cleared MyGlobals.en_sync before each run.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Tabs, search, node page, reminders and contact buttons, on a base that the stand-in served. */
public class BrowseTest extends AppDriver {
    /**
     * Idles the main looper after the page change so that work it posts runs before the fragment's
     * list is read.
     */
    private static ListView page(MainActivity main, int position) {
        main.mPager.setCurrentItem(position);
        idle();
        return ((ListFragment) main.mAdapter.getItem(position)).list;
    }

    /**
     * Reads the first title of the Node behind a row, so rows are checked by their data rather
     * than by inflated views.
     */
    private static String title(ListView list, int row) {
        return ((Node) list.getAdapter().getItem(row)).getTitre1();
    }

    /**
     * Builds the same intent that a leaf tap produces in the first test: WebContentActivity with a
     * long id_node extra.
     */
    private static Intent node(long id) {
        return new Intent(RuntimeEnvironment.getApplication(), WebContentActivity.class).putExtra("id_node", id);
    }

    /**
     * Fills a new MenuBuilder through the activity's own onCreateOptionsMenu, so each call
     * reflects current state such as MyGlobals.default_photoUrl. Anything that is not a
     * MainActivity is cast to WebContentActivity.
     */
    private static com.actionbarsherlock.view.Menu menuOf(Object activity) {
        MenuBuilder menu = new MenuBuilder(RuntimeEnvironment.getApplication());
        if (activity instanceof MainActivity) ((MainActivity) activity).onCreateOptionsMenu(menu);
        else ((WebContentActivity) activity).onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void theListOpensParentsAsNewListsAndLeavesAsPagesAndItsBackRowCloses() throws Exception {
        MainActivity main = openEstablishment();
        ListView roots = page(main, 0);
        assertNotNull(main.findViewById(R.id.mainButtonBack));
        // The root page holds 3 rows, with "Activités" first. Tapping it opens another
        // MainActivity whose row 0 has id -1 (the back row) and whose row 1 is the leaf "Randonnée
        // nocturne". That leaf opens its page with id_node 11 instead of a new list.
        assertEquals(3, roots.getAdapter().getCount());
        assertEquals("Activités", title(roots, 0));

        shadowOf(roots).performItemClick(0);
        MainActivity activities = (MainActivity) follow();
        ListView children = page(activities, 0);
        assertEquals(-1L, children.getAdapter().getItemId(0));
        assertEquals("Randonnée nocturne", title(children, 1));

        shadowOf(children).performItemClick(1);
        Intent leaf = nextStarted();
        assertEquals(WebContentActivity.class.getName(), leaf.getComponent().getClassName());
        assertEquals(11L, leaf.getLongExtra("id_node", 0));

        // A row that showed a reminder, reused for the back row, shows none.
        ((Node) children.getAdapter().getItem(1)).setDate_notif("14/07/2027 20:00");
        // Renders row 1 with the reminder set above, then passes that view as convertView for row
        // 0. The adapter must therefore clear the notif text itself when a recycled view reaches
        // the back row.
        View row = children.getAdapter().getView(1, null, children);
        row = children.getAdapter().getView(0, row, children);
        assertEquals("", ((TextView) row.findViewById(R.id.notif)).getText().toString());

        // The back row finishes this list activity rather than starting another.
        shadowOf(children).performItemClick(0);
        assertTrue(activities.isFinishing());
    }

    @Test
    public void planningRemindersAndFavouritesTabsListTheirNodesAndAReminderCanBeDeleted() throws Exception {
        openEstablishment();
        // Writes straight into base 2001, the one the tests read after openEstablishment: node 21
        // becomes a favourite and node 12 gets a reminder one hour ahead. A MainActivity started
        // with refresh_alarm then reads them back.
        NodesBDD bdd = base(2001);
        bdd.setFavoriOn(21);
        bdd.setAlarm(new Alarme(12, new Date(System.currentTimeMillis() + 3600_000L)));
        bdd.close();
        MainActivity main = start(MainActivity.class, new Intent().putExtra("refresh_alarm", true));

        // Tab order as checked here is 0 lists, 1 planning, 2 reminders, 3 favourites. Planning
        // lists the two dated nodes, Randonnée nocturne then Tournoi de pétanque.
        ListView planning = page(main, 1);
        assertEquals(2, planning.getAdapter().getCount());
        assertEquals("Randonnée nocturne", title(planning, 0));
        assertEquals("Tournoi de pétanque", title(planning, 1));
        ListView favourites = page(main, 3);
        assertEquals("Boulangerie", title(favourites, 0));
        // Back on the list tab, its header logo is refreshed: the bundled one once the synced is gone.
        new File(MyGlobals.cheminStockage, "logoNavBarX.png").delete();
        page(main, 0);
        ImageView logo = (ImageView) main.findViewById(R.id.imageViewLogoNavbarX);
        assertEquals(R.drawable.pub813058, shadowOf(logo.getDrawable()).getCreatedFromResId());
        ListView reminders = page(main, 2);
        assertEquals("Tournoi de pétanque", title(reminders, 0));

        // Deletes the reminder through the context menu, using item id 1 with menu info for
        // position 0 and row id 12 (the reminded node). The fragment removes that alarm and starts
        // MainActivity again with refresh_alarm set.
        final View row = reminders.getChildAt(0);
        ((ListFragment) main.mAdapter.getItem(2)).onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 12);
            }
        });
        assertTrue(base(2001).getAllAlarm().isEmpty());
        assertTrue(nextStarted().getBooleanExtra("refresh_alarm", false));
    }

    @Test
    public void searchListsMatchesUnderACountRowOrSaysNothingWasFound() throws Exception {
        MainActivity main = openEstablishment();
        // A submitted search starts a new MainActivity whose page opens with a count row. For
        // example, one match gives 2 rows: "Résultat : 1 élément(s) trouvé(s)", then the match.
        main.onQueryTextSubmit("pétanque");
        ListView found = page((MainActivity) follow(), 0);
        assertEquals(2, found.getAdapter().getCount());
        assertEquals("Résultat : 1 élément(s) trouvé(s)", ((Node) found.getAdapter().getItem(0)).getTitre2());
        assertEquals("Tournoi de pétanque", title(found, 1));

        // The recherche extra alone drives the search, so starting MainActivity with it gives the
        // same page. With no match, the only row says "Aucun résultat".
        ListView none = page(start(MainActivity.class, new Intent().putExtra("recherche", "zzz")), 0);
        assertEquals(1, none.getAdapter().getCount());
        assertEquals("Aucun résultat", ((Node) none.getAdapter().getItem(0)).getTitre2());
    }

    @Test
    public void theActionBarOpensCameraMapSettingsAndHomeButNotHomeWhileASyncRuns() throws Exception {
        MainActivity main = openEstablishment();
        assertNotNull(menuOf(main).findItem(1));
        // Each menu item id is paired with the activity it opens: 1 SendPhotoActivity, 5
        // GeoLocActivity, 3 Prefs, 6 AccueilActivity. en_sync is cleared before every click, so
        // each item is tried with no sync running.
        int[] items = {1, 5, 3, 6};
        Class<?>[] opened = {SendPhotoActivity.class, GeoLocActivity.class, Prefs.class, AccueilActivity.class};
        for (int i = 0; i < items.length; i++) {
            MyGlobals.en_sync = false;
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(opened[i].getName(), nextStarted().getComponent().getClassName());
        }
        // While a sync runs, item 6 (change of establishment) starts nothing and only shows the
        // refusal toast.
        MyGlobals.en_sync = true;
        shadowOf(main).clickMenuItem(6);
        assertNull(nextStarted());
        assertEquals("Impossible de changer d'établissement, synchro en cours...", ShadowToast.getTextOfLatestToast());

        // An empty default photo URL removes the camera item (id 1) from a newly built menu.
        MyGlobals.default_photoUrl = "";
        assertNull(menuOf(main).findItem(1));
    }

    @Test
    public void theNodePageShowsItsDateSummaryAndStoredHtml() throws Exception {
        openEstablishment();
        // On node 11's page, the action bar title comes from titre1, WCtextView2 holds the date
        // and WCtextView3 the summary. The stored HTML is loaded into webView1 as data with a base
        // URL.
        WebContentActivity page = start(WebContentActivity.class, node(11));
        assertEquals("Randonnée nocturne", page.getSupportActionBar().getTitle());
        assertTrue(((TextView) page.findViewById(R.id.WCtextView2)).getText().toString().contains("14/07/2027"));
        assertEquals("Trois heures de marche à la frontale.", ((TextView) page.findViewById(R.id.WCtextView3)).getText().toString());
        assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data.contains("lampe"));

        // A summary that the base holds as NULL is no summary.
        base(2001).getBDD().execSQL("UPDATE NODES SET resume = NULL WHERE ID = 12");
        // A summary stored as SQL NULL hides WCtextView3 rather than showing empty text.
        assertEquals(View.GONE, start(WebContentActivity.class, node(12)).findViewById(R.id.WCtextView3).getVisibility());

        // Turned to landscape, the page shows its gallery, or says it has none.
        RuntimeEnvironment.setQualifiers("land");
        // The qualifiers stay in force for the rest of this test, so both pages below use
        // landscape layouts. Node 11's gallery web view loads the backend root plus
        // show_galerie/11, while node 12's layout has no gallery view at all.
        WebContentActivity gallery = start(WebContentActivity.class, node(11));
        assertEquals(backend.root() + "show_galerie/11",
                shadowOf((android.webkit.WebView) gallery.findViewById(R.id.webViewGallery)).getLastLoadedUrl());
        assertNull(start(WebContentActivity.class, node(12)).findViewById(R.id.webViewGallery));
    }

    @Test
    public void theNodeMenuTogglesTheFavouriteAndOpensDirectionsCallGuidanceAndGallery() throws Exception {
        openEstablishment();
        // Node 12's menu has no guidance item (6). Item 3 toggles the favourite, changing both its
        // title and the favori flag in the base, so two selections bring it back to the start.
        WebContentActivity page = start(WebContentActivity.class, node(12));
        com.actionbarsherlock.view.Menu menu = menuOf(page);
        assertNull(menu.findItem(6));
        MenuItem favourite = menu.findItem(3);
        page.onOptionsItemSelected(favourite);
        assertEquals("Retirer des favoris", favourite.getTitle());
        assertTrue(base(2001).isFavori(12));
        page.onOptionsItemSelected(favourite);
        assertEquals("Ajouter aux favoris", favourite.getTitle());
        assertFalse(base(2001).isFavori(12));

        // Item 4 starts navigation to the node's address text, and item 5 dials its phone number,
        // both as synced for node 12.
        page.onOptionsItemSelected(menu.findItem(4));
        assertEquals("google.navigation:q=Terrain central, Camping des Pins", nextStarted().getData().toString());
        page.onOptionsItemSelected(menu.findItem(5));
        assertEquals("tel:0411111112", nextStarted().getData().toString());

        // Node 11 has no address item (4). Instead it has item 7, which turns the page to
        // landscape, and item 6, which starts guidance with cap true and the node id.
        WebContentActivity walk = start(WebContentActivity.class, node(11));
        menu = menuOf(walk);
        assertNull(menu.findItem(4));
        walk.onOptionsItemSelected(menu.findItem(7));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, walk.getRequestedOrientation());
        walk.onOptionsItemSelected(menu.findItem(6));
        Intent guidance = nextStarted();
        assertTrue(guidance.getBooleanExtra("cap", false));
        assertEquals(11L, guidance.getLongExtra("id", 0));

        // A page opened with the pub extra leads to MainActivity through item 1.
        WebContentActivity fromPromotion = start(WebContentActivity.class, node(11).putExtra("pub", true));
        fromPromotion.onOptionsItemSelected(menuOf(fromPromotion).findItem(1));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aFutureReminderIsStoredAndArmedButAPastOneIsRefused() throws Exception {
        openEstablishment();
        WebContentActivity page = start(WebContentActivity.class, node(11));
        // Item 2 opens the reminder dialog, kept in page.dialog. A date one day in the past is
        // refused with a toast and nothing is stored.
        shadowOf(page).clickMenuItem(2);
        Dialog dialog = page.dialog;
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DATE, -1);
        ((DatePicker) dialog.findViewById(R.id.dateNotif)).updateDate(past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH));
        dialog.findViewById(R.id.buttonNotif).performClick();
        assertEquals("Cette date est déjà passée", ShadowToast.getTextOfLatestToast());
        assertTrue(base(2001).getAllAlarm().isEmpty());

        // The dialog proposes 30 minutes before the activity: 14/07/2027 at 20:30.
        TimePicker time = (TimePicker) dialog.findViewById(R.id.timeNotif);
        ((DatePicker) dialog.findViewById(R.id.dateNotif)).updateDate(2027, Calendar.JULY, 14);
        time.setCurrentHour(20);
        time.setCurrentMinute(30);
        // A future date stores the alarm for node 11 and arms the AlarmManager at exactly the
        // stored time.
        dialog.findViewById(R.id.buttonNotif).performClick();
        assertEquals("Rappel enregistré", ShadowToast.getTextOfLatestToast());
        Alarme alarme = base(2001).getFirstAlarm();
        assertEquals(11, alarme.getId());
        AlarmManager am = (AlarmManager) page.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm armed = shadowOf(am).getNextScheduledAlarm();
        assertEquals(alarme.getDate().getTime(), armed.getTriggerAtMs());
    }

    @Test
    public void theReminderPostsANotificationThatOpensTheNodeAndComesBackADayLater() throws Exception {
        openEstablishment();
        Context app = RuntimeEnvironment.getApplication();
        Intent alarm = new Intent(app, TimeNotification.class).putExtra("id_node", 11L).putExtra("titre", "Randonnée nocturne");
        // Calls the receiver directly, as the armed alarm would, with the node id and title as
        // extras.
        new TimeNotification().onReceive(app, alarm);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries the title and a content intent that opens node 11's page.
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals("Randonnée nocturne", shadowOf(notification).getContentTitle());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebContentActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(11L, opens.getLongExtra("id_node", 0));
        // The receiver arms itself again about a day later. The check allows under 60 s between
        // its clock read and this one, so a trigger at now + 86 400 000 ms ± 59 999 ms passes.
        long inADay = System.currentTimeMillis() + 24 * 3600_000L;
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(Math.abs(shadowOf(am).getNextScheduledAlarm().getTriggerAtMs() - inADay) < 60_000L);
    }

    @Test
    public void contactButtonsUseTheSyncedValuesOrElseTheResourceOnes() throws Exception {
        // On the organisation screen, the call, email and website buttons use the synced values.
        // The email goes out wrapped in a chooser, so the address is read from its EXTRA_INTENT.
        AccueilActivity accueil = (AccueilActivity) firstLaunch();
        accueil.findViewById(R.id.mainButtonCall).performClick();
        assertEquals("tel:0400000000", nextStarted().getData().toString());
        accueil.findViewById(R.id.mainButtonEmail).performClick();
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contact@natureetloisirs.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        accueil.findViewById(R.id.mainButtonWebsite).performClick();
        assertEquals("http://www.natureetloisirs.example/", nextStarted().getData().toString());

        // The tap is given in 320 x 400 image space. On a view of 640 x 800, for example, it lands
        // at 320, 220, inside the first establishment's zone.
        tapZone(accueil, 160, 110);
        MainActivity main = followToLists();
        main.findViewById(R.id.mainButtonDirections).performClick();
        // The establishment's directions use its coordinates. Once synchro is turned off, the call
        // button falls back to the phone_api string resource.
        assertEquals("google.navigation:q=45.9012,6.1234", nextStarted().getData().toString());
        prefs().edit().putBoolean("synchro", false).commit();
        main.findViewById(R.id.mainButtonCall).performClick();
        assertEquals("tel:" + main.getString(R.string.phone_api), nextStarted().getData().toString());
    }

    @Test
    public void theHomeTabShowsTheSyncedDescriptionAndLogoUnlessThereIsNone() throws Exception {
        // The tab as MainActivity holds it when is_multi_app is not True.
        MainActivity host = openEstablishment();
        // Home is attached by hand to the list host's android.R.id.content, so its view is built
        // and can be read on its own.
        Home home = Home.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        TextView description = (TextView) home.getView().findViewById(R.id.presentation);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertTrue(description.getText().toString().startsWith("Camping familial"));
        ImageView logo = (ImageView) home.getView().findViewById(R.id.imageViewLogoNavbar);
        // The synced logo is 240 px wide in portrait and 480 px in landscape, as paramBackground
        // picks by the configuration it is given. Once logoNavBarH.png is deleted, it falls back
        // to the bundled drawable.
        assertEquals(240, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        home.paramBackground(landscape);
        assertEquals(480, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        new File(MyGlobals.cheminStockage, "logoNavBarH.png").delete();
        home.paramBackground(landscape);
        assertEquals(R.drawable.pub813058, shadowOf(logo.getDrawable()).getCreatedFromResId());
        home.getView().findViewById(R.id.mainButtonCall).performClick();
        assertEquals("tel:0411111111", nextStarted().getData().toString());

        // The text "null" in orga_ldescription counts as no description, so a new Home hides the
        // presentation view.
        prefs().edit().putString("orga_ldescription", "null").commit();
        Home other = Home.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, other).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.GONE, other.getView().findViewById(R.id.presentation).getVisibility());
    }
}
