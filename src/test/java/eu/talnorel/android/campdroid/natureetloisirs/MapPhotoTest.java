/*
 * Drives the map, guidance, photo upload, gallery, settings and background sync screens from an
 * opened establishment. It checks markers, location listeners, files the backend keeps, preference
 * values and the sync's results. mapOf and marker read the GoogleMap held by GeoLocActivity's
 * fragment. image and share build a photo and wait for the upload's toast, while the nested Media
 * provider answers the media store calls that SendPhotoActivity makes. The upload and sync tests
 * poll with sleeps until a toast or a preference appears.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Map, photo upload, gallery, settings and the background sync service. */
public class MapPhotoTest extends AppDriver {
    /**
     * Reaches the map through the fragment with id map. The cast fails for any activity that is
     * not a GeoLocActivity.
     */
    private static GoogleMap mapOf(Activity geoloc) {
        return ((SupportMapFragment) ((GeoLocActivity) geoloc).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Finds a marker by exact title and fails the test, naming the title, when none matches.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            if (m.getTitle().equals(title)) return m;
        }
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void theMapShowsTheOrganisationAndEveryPlacedNodeAndOpensThemOnTap() throws Exception {
        // Menu item 5 opens the map with 3 markers: the organisation and two placed nodes. The
        // organisation marker's hue must equal BarTitleColor's hue from colorToHSV, within 0.01.
        shadowOf(openEstablishment()).clickMenuItem(5);
        Activity geoloc = follow();
        GoogleMap map = mapOf(geoloc);
        assertEquals(3, map.getMarkers().size());
        float[] hsv = new float[3];
        Color.colorToHSV(geoloc.getResources().getColor(R.color.BarTitleColor), hsv);
        assertEquals(hsv[0], marker(map, "Nature et Loisirs").getIcon().hue, 0.01);
        assertEquals(45.9051, marker(map, "Randonnée nocturne").getPosition().latitude, 1e-6);

        ((Spinner) geoloc.findViewById(R.id.layers_spinner)).setSelection(1);
        // Idling lets the spinner's selection callback run, and position 1 sets the hybrid map
        // type.
        idle();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

        // The info window shows the node's snippet. Tapping it opens node 22's page, while tapping
        // the organisation's marker returns to MainActivity and finishes the map.
        View contents = map.getInfoWindowAdapter().getInfoContents(marker(map, "Piscine"));
        assertEquals("Chauffée", ((TextView) contents.findViewById(R.id.snippet)).getText().toString());
        map.getOnInfoWindowClickListener().onInfoWindowClick(marker(map, "Piscine"));
        assertEquals(22L, nextStarted().getLongExtra("id_node", 0));
        map.getOnInfoWindowClickListener().onInfoWindowClick(marker(map, "Nature et Loisirs"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(geoloc.isFinishing());

        // Turned, the screen sets the retained map up for itself.
        GeoLocActivity turned = Robolectric.buildActivity(GeoLocActivity.class, new Intent()).setup().recreate().get();
        // After recreate, the new activity registers itself as the click listener on the retained
        // map. The marker count stays 3, so markers are not added twice.
        assertSame(turned, mapOf(turned).getOnInfoWindowClickListener());
        assertEquals(3, mapOf(turned).getMarkers().size());
    }

    @Test
    public void onTheOrganisationBaseATapStartsNavigationToTheEstablishment() throws Exception {
        // From the organisation screen, menu item 1 opens the map of establishments. A marker tap
        // starts navigation to that establishment's coordinates, written as "lat , lng", and
        // finishes the map.
        shadowOf(firstLaunch()).clickMenuItem(1);
        Activity geoloc = follow();
        GoogleMap map = mapOf(geoloc);
        map.getOnInfoWindowClickListener().onInfoWindowClick(marker(map, "Domaine du Lac"));
        assertEquals("google.navigation:q=45.812 , 6.221", nextStarted().getData().toString());
        assertTrue(geoloc.isFinishing());
    }

    @Test
    public void guidanceFollowsTheGpsWithDistanceAndArrow() throws Exception {
        openEstablishment();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled and cap set, the screen guides to node 11, and the marche view shows
        // until a location arrives.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent cap = new Intent().putExtra("cap", true).putExtra("id", 11L);
        ActivityController<GeoLocActivity> guide = Robolectric.buildActivity(GeoLocActivity.class, cap).setup();
        idle();
        Activity geoloc = guide.get();
        assertEquals(View.VISIBLE, geoloc.findViewById(R.id.marche).getVisibility());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.9012);
        here.setLongitude(6.1234);
        here.setBearing(90f);
        // A location that has a bearing shows the distance in metres with one decimal, shows the
        // arrow and hides marche.
        shadowOf(lm).simulateLocation(here);
        idle();
        String distance = ((TextView) geoloc.findViewById(R.id.distance)).getText().toString();
        assertEquals("Distance : 683.0m", distance);
        assertEquals(View.VISIBLE, geoloc.findViewById(R.id.direction_arrow).getVisibility());
        assertEquals(View.GONE, geoloc.findViewById(R.id.marche).getVisibility());

        Location later = new Location(LocationManager.GPS_PROVIDER);
        later.setLatitude(45.8);
        later.setLongitude(6.1234);
        // The clock moves 5 s and the location is stamped with the new wall and elapsed times, so
        // it is dated after the first. It lies further south and has no bearing: the distance
        // switches to km with one decimal, and marche shows again.
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        later.setTime(System.currentTimeMillis());
        later.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(later);
        idle();
        assertEquals("Distance : 11.7km", ((TextView) geoloc.findViewById(R.id.distance)).getText().toString());
        assertEquals(View.VISIBLE, geoloc.findViewById(R.id.marche).getVisibility());

        // GPS turned off, then the screen left: it listens no more.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Pausing after GPS is turned off leaves no location listener registered.
        guide.pause();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withTheGpsOffGuidanceOffersTheSettingsOrThePlainMap() throws Exception {
        openEstablishment();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS disabled, the screen opens an alert. Its positive button opens the location
        // settings. Its negative button starts GeoLocActivity without cap (the plain map) and
        // finishes this one.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity geoloc = start(GeoLocActivity.class, new Intent().putExtra("cap", true).putExtra("id", 11L));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent plain = nextStarted();
        assertEquals(GeoLocActivity.class.getName(), plain.getComponent().getClassName());
        assertFalse(plain.hasExtra("cap"));
        assertTrue(geoloc.isFinishing());
    }

    private static File image(String name, int w, int h) throws Exception {
        // Noise from a fixed seed makes the PNG barely compressible and the same on every run. At
        // 1600 x 1000 pixels it stays above the 2 500 500 bytes checked below.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(1);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) im.setRGB(x, y, r.nextInt());
        }
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(im, "png", f);
        return f;
    }

    /** Shares the photo with a comment and waits for the upload's toast. */
    private static String share(SendPhotoActivity send, String comment) throws Exception {
        ((EditText) send.findViewById(R.id.editCommentPhoto)).setText(comment);
        // Reset first, so only this upload's toast ends the wait. The loop gives up after 200
        // rounds of 50 ms (10 s) and idles the main looper each round; it returns null if no toast
        // appeared.
        ShadowToast.reset();
        send.findViewById(R.id.btn_galleryShare).performClick();
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aPickedPhotoIsPostedWithItsCommentAndALargeOneDownscaled() throws Exception {
        shadowOf(openEstablishment()).clickMenuItem(1);
        SendPhotoActivity send = (SendPhotoActivity) follow();
        assertFalse(send.findViewById(R.id.btn_galleryShare).isEnabled());

        final File big = image("big.png", 1600, 1000);
        assertTrue(big.length() > 2500500L);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registers Media under the media store authority, so the picked Uri is resolved through
        // it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // With picked null the query yields a null path, and the share button stays disabled.
        Media.picked = null;
        // An image that the media store knows no file of cannot be shared.
        send.findViewById(R.id.btn_galleryPicture).performClick();
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        assertFalse(send.findViewById(R.id.btn_galleryShare).isEnabled());

        // With a real file path, the share button turns on and the comment field shows.
        Media.picked = big.getPath();
        send.findViewById(R.id.btn_galleryPicture).performClick();
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        assertTrue(send.findViewById(R.id.btn_galleryShare).isEnabled());
        assertEquals(View.VISIBLE, send.findViewById(R.id.editCommentPhoto).getVisibility());

        assertEquals("Photo envoyée, merci !", share(send, "Coucher de soleil à l'été"));
        // The backend keeps uploads per cookie, and the highest sorted name, without .txt or .jpg,
        // is the latest upload. Its .txt holds the comment and its .jpg the image: 1600 x 1000
        // scaled by 0.6 gives 960 x 600, keeping the ratio.
        File kept = backend.uploadsOf(MyGlobals.cookie);
        String[] names = kept.list();
        java.util.Arrays.sort(names);
        String last = names[names.length - 1].replace(".txt", "").replace(".jpg", "");
        assertEquals("Coucher de soleil à l'été", new String(java.nio.file.Files.readAllBytes(new File(kept, last + ".txt").toPath()), "UTF-8"));
        BufferedImage sent = ImageIO.read(new File(kept, last + ".jpg"));
        assertEquals(960, sent.getWidth());
        assertEquals(600, sent.getHeight());

        // A URL on port 9 of the local host makes the post fail, so the error toast shows.
        MyGlobals.URL_Query_Json_Photo = "http://127.0.0.1:9/";
        assertEquals("Erreur lors de l'envoi de la photo", share(send, "encore"));

        // The slideshow button opens GalleryActivity.
        send.findViewById(R.id.btn_gallerySlideshow).performClick();
        assertEquals(GalleryActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The device's media store: it knows the file of the picked image and of the camera's. */
    public static class Media extends ContentProvider {
        /**
         * The path that query returns for any image; each test sets it before the picker result is
         * delivered.
         */
        static String picked;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Every query gets exactly one row, whose single value is picked, null included.
            MatrixCursor images = new MatrixCursor(p);
            images.addRow(new Object[] {picked});
            return images;
        }

        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aPhotoFromTheCameraIsPreviewedAndReadyToShare() throws Exception {
        openEstablishment();
        ActivityController<SendPhotoActivity> screen = Robolectric.buildActivity(SendPhotoActivity.class, new Intent()).setup();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // The camera button starts a capture for a result, with the target file's Uri in
        // EXTRA_OUTPUT.
        screen.get().findViewById(R.id.btn_galleryCamera).performClick();
        Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // Turned while the camera is open.
        SendPhotoActivity send = screen.recreate().get();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File small = image("small.png", 40, 30);
        java.nio.file.Files.copy(small.toPath(), new File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(send).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertNotNull(((android.widget.ImageView) send.findViewById(R.id.imageViewGallery)).getDrawable());
        assertTrue(send.findViewById(R.id.btn_galleryShare).isEnabled());
        assertEquals("Photo envoyée, merci !", share(send, "Petit"));

        // The backend refuses it.
        MyGlobals.URL_Query_Json_Photo = backend.root() + "unknown/";
        // The backend refuses an unknown path, which gives the same error toast as a failed
        // connection.
        assertEquals("Erreur lors de l'envoi de la photo", share(send, "Petit"));
    }

    @Test
    public void theGalleryShowsTheDevicePhotoPageOrTheOfflineLayout() throws Exception {
        openEstablishment();
        Activity gallery = start(GalleryActivity.class, new Intent());
        WebView web = (WebView) gallery.findViewById(R.id.webViewGallery);
        // The gallery loads the backend's photos page for this device's cookie. With the network
        // off, the offline layout without webViewGallery is used.
        assertEquals(backend.root() + "photos/" + MyGlobals.cookie, shadowOf(web).getLastLoadedUrl());

        network(false);
        assertNull(start(GalleryActivity.class, new Intent()).findViewById(R.id.webViewGallery));
    }

    @Test
    public void settingsStoreFrequencyAndZoomStartTheManualUpdateAndShowTheSyncDates() throws Exception {
        shadowOf(openEstablishment()).clickMenuItem(3);
        Prefs prefs = (Prefs) follow();
        ((ListPreference) prefs.findPreference("frequency")).setValue("0");
        ((EditTextPreference) prefs.findPreference("web_zoom")).setText("150");
        // The zoom is stored as the string "150", and frequency "0" makes AjourPrefs write JAMAIS
        // as the next update.
        assertEquals("150", prefs().getString("web_zoom", null));
        Tools.AjourPrefs();
        assertEquals("JAMAIS", prefs().getString("NextUpdate", null));

        // The third preference on the screen starts InitialisationActivity, the manual update.
        android.preference.Preference update = prefs.getPreferenceScreen().getPreference(2);
        update.performClick(prefs.getPreferenceScreen());
        assertEquals(InitialisationActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A new Prefs screen shows both dates from the preferences as summaries, read in onResume.
        Prefs shown = start(Prefs.class, new Intent());
        assertEquals("JAMAIS", shown.findPreference("NextUpdate").getSummary());
        assertEquals(prefs().getString("LastUpdate", "?"), shown.findPreference("LastUpdate").getSummary());
    }

    @Test
    public void mainActivityStartsTheServiceWhoseTimerSyncsAndRecordsTheDates() throws Exception {
        openEstablishment();
        // Opening the lists starts BackgroundService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());

        prefs().edit().putString("frequency", "60").commit();
        // Renames node 12 to "Grand tournoi" and raises the modified value just before the id 2
        // entry from 20261201 to 20261215. The backend then serves the changed copy.
        serveChanged("\"Tournoi de pétanque\"", "\"Grand tournoi\"",
                "\"modified\": \"20261201\"},\n        {\"id\": 2,", "\"modified\": \"20261215\"},\n        {\"id\": 2,");
        // The service is created by hand and started with startId 1. The loop waits up to 400
        // rounds of 50 ms (20 s) for LastUpdate to appear.
        BackgroundService running = Robolectric.buildService(BackgroundService.class, service).create().get();
        running.onStartCommand(service, 0, 1);
        // The timer's first run comes 15 s after the start.
        for (int i = 0; i < 400 && prefs().getString("LastUpdate", null) == null; i++) {
            Thread.sleep(50);
        }
        running.onDestroy();
        // The sync replaced node 12's title in base 2001. NextUpdate is the date of now plus the
        // 60 minute frequency, so a sync at 23:30 records the next day.
        assertEquals("Grand tournoi", base(2001).getNodeWithID(12L).getTitre1());
        assertEquals(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date(System.currentTimeMillis() + 3600_000L)),
                prefs().getString("NextUpdate", null));
    }
}
