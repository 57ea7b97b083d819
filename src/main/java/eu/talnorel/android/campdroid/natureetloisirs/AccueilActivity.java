/*
 * Shows a home screen whose background image is a clickable map of applications, with buttons for
 * mail, phone, website and navigation. onCreate first decides whether to stay. If no application
 * or the default one is saved, or the launch came from preferences, it resets the saved
 * current-application id to 0 and points MyGlobals back at this build's entity key. Otherwise it
 * forwards at once to MainActivity. It then loads the root nodes of the default base, whose resume
 * fields hold JSON rectangles in bitmap pixels. The touch listener maps a tap onto those
 * rectangles, stores the chosen node in the default SharedPreferences, and hands over to
 * PubActivity or MainActivity.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AccueilActivity extends SherlockActivity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accueil);

		// Touches on this image are resolved against the rectangles in nodes_accueil_1 by
		// imgSourceOnTouchListener.
		imgSource1 = (ImageView) findViewById(R.id.fond_pub);
		imgSource1.setOnTouchListener(imgSourceOnTouchListener);
		// A bitmapX of 0 marks the background bitmap size as not yet read; the touch listener
		// decodes it on the first tap.
		bitmapX = 0;
		bitmapY = 0;

		boolean fromPref = false;
		Bundle extra = getIntent().getExtras();
		// getExtras returns null when the launching intent carried no extras, so fromPref stays
		// false.
		if (extra!=null)
			fromPref=extra.getBoolean("fromPref",false);

		// A t on une clé de base de données sauvegardée ???
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(CampDroidApp.getAppContext());
		long id_encours = pref.getLong("id_appli_encours", 0);
		// Long.decode also accepts hex (0x) and leading-zero octal forms, so bdd_default must be a
		// numeric string or this throws NumberFormatException.
		long default_id = Long.decode(MyGlobals.bdd_default);
		if ((id_encours == 0) || (id_encours == default_id) || fromPref)
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("id_appli_encours", 0);
			MyGlobals.updateUrl(CampDroidApp.getAppContext().getResources().getString(R.string.entityKey));
			editor.commit();
		}
		else
		{
			// finish() does not end onCreate, so the return is what keeps the rest of the setup
			// from running for an activity that is leaving.
			Intent main = new Intent(this, MainActivity.class);
			startActivity(main);
			finish();
			return;
		}

		// Récupérer l'entité principale
		NodesBDD nodesBdd = new NodesBDD(this, MyGlobals.bdd_default);
		nodesBdd.open();
		// Only nodes with parent 0 are the tappable zones of the home image.
		nodes_accueil_1 = nodesBdd.getNodesWithParent(0);
		nodesBdd.close();

		// When the device is offline and the list is empty, the screen stays up with no zone that
		// can match a tap.
		if ((Tools.isInternetOn() == true) && (nodes_accueil_1.size() == 0)) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("id_appli_encours", 0);
			MyGlobals.updateUrl(CampDroidApp.getAppContext().getResources().getString(R.string.entityKey));
			editor.commit();
			Intent intent = new Intent(this, PubActivity.class);
			startActivity(intent);
			finish();
		}

		// On récupère les réglages utilises pour le menu si il y en a
		final SharedPreferences params = PreferenceManager.getDefaultSharedPreferences(CampDroidApp.getAppContext());
		boolean modif_params = params.getBoolean("synchro", false);
		String mail = getResources().getString(R.string.mail);
		String url = getResources().getString(R.string.url);
		String phone_uri = getResources().getString(R.string.phone_api);
		String gps = getResources().getString(R.string.address);

		// Synced values override the resource defaults field by field: each missing key yields the
		// sentinel "echec", which falls back to the resource string, so a partial sync still gives
		// four usable values.
		if (modif_params) {
			mail = params.getString("mail", "echec");
			if (mail.equals("echec"))
				mail = getResources().getString(R.string.mail);
			url = params.getString("url", "echec");
			if (url.equals("echec"))
				url = getResources().getString(R.string.url);
			phone_uri = params.getString("phone", "echec");
			if (phone_uri.equals("echec"))
				phone_uri = getResources().getString(R.string.phone_api);
			gps = params.getString("positionGPS", "echec");
			if (gps.equals("echec")) {
				gps = getResources().getString(R.string.address);
			}
		}

		// The anonymous listeners below can only capture final locals, hence these copies.
		final String email = mail;
		final String website = url;
		final String phone = phone_uri;
		final String position = gps;

		// Initializing Buttons
		ImageButton b3 = (ImageButton) findViewById(R.id.mainButtonEmail);
		b3.setOnClickListener(new Button.OnClickListener() {
			// @Override
			public void onClick(View v) {
				// Sending Email
				Intent i = new Intent(Intent.ACTION_SEND);
				String nom_appli = (String) getResources().getText(R.string.app_name);
				// This MIME type narrows the chooser to apps that handle email.
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
				i.putExtra(Intent.EXTRA_SUBJECT, "Demande d'information "
						+ nom_appli);
				i.putExtra(Intent.EXTRA_TEXT, "Envoyé depuis application "
						+ nom_appli);
				AccueilActivity.this.startActivity(Intent.createChooser(i,
						"Choisissez votre application mail"));
			}
		});

		ImageButton b2 = (ImageButton) findViewById(R.id.mainButtonCall);
		b2.setOnClickListener(new Button.OnClickListener() {
			// @Override
			public void onClick(View v) {
				// Sending Phone call
				String uri = "tel:" + phone;
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
		});

		ImageButton b4 = (ImageButton) findViewById(R.id.mainButtonWebsite);
		b4.setOnClickListener(new Button.OnClickListener() {
			// @Override
			public void onClick(View v) {
				// Displaying URL
				Intent viewIntent = new Intent("android.intent.action.VIEW",
						Uri.parse(website));
				startActivity(viewIntent);
			}
		});

		ImageButton b5 = (ImageButton) findViewById(R.id.mainButtonDirections);
		b5.setOnClickListener(new Button.OnClickListener() {
			// @Override
			public void onClick(View v) {
				// launch google navigation with GPS location
				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse("google.navigation:q=" + position));
				startActivity(i);
			}
		});
	}

	private ImageView imgSource1;
	private ArrayList<Node> nodes_accueil_1;
	private int bitmapX;
	private int bitmapY;
	/**
	 * Menu item id created in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private final int LOCATION = 1;
	private final int SYNCHRO = 2;

	View.OnTouchListener imgSourceOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			// Only the initial press is handled; every event, including moves and releases, is
			// consumed by returning true.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int x = (int) event.getX();
				int y = (int) event.getY();

				ImageView iv = (ImageView) view;
				if (x < 0 || y < 0 || x > iv.getWidth() || y > iv.getHeight()) {
					// out of bounds
					return true;
				}

				// inScaled false keeps the decoded size equal to the drawable's own pixel size
				// rather than a density-scaled one, which is the space the JSON rectangles use;
				// only the width and height are kept.
				if (bitmapX == 0) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inDither = true;
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
					opts.inScaled = false;
					Bitmap bitmapMaster;
					bitmapMaster = BitmapFactory.decodeResource(
							view.getResources(), R.drawable.page_principale,
							opts);
					bitmapX = bitmapMaster.getWidth();
					bitmapY = bitmapMaster.getHeight();
				}
				// Traiter les données json et vérifier si la zone appuyée est dans une des zones
				int projectedX = (int) ((double) x * ((double) (bitmapX) / (double) iv
						.getWidth()));
				int projectedY = (int) ((double) y * ((double) (bitmapY) / (double) iv
						.getHeight()));

				Rect rect;
				Node node_appli;
				String keynode;
				String node;
				JSONObject json;
				int nodeX,nodeY,nodeW,nodeH;
				for (Iterator<Node> iterator = nodes_accueil_1.iterator(); iterator
						.hasNext();) {
					node_appli = iterator.next();

					node = node_appli.getResume();
					try {
						// A node whose resume is not valid JSON or lacks any of the five keys
						// throws JSONException, is skipped, and the loop goes on with the next
						// node.
						json = new JSONObject(node);
						keynode = json.getString("entityKey");
						nodeX = json.getInt("x");
						nodeY = json.getInt("y");
						nodeW = json.getInt("w");
						nodeH = json.getInt("h");
						// Rect.contains treats right and bottom as exclusive: with x=10 and w=50
						// the zone covers columns 10 to 59.
						rect = new Rect(nodeX, nodeY, nodeX + nodeW, nodeY + nodeH);
						if (rect.contains(projectedX, projectedY)) {
							// on a appuyé sur la bonne zone
							imgSourceOnTouchListener = null;
							// The image sits in this activity's layout, so its context is this
							// activity.
							final AccueilActivity accueilActivity = (AccueilActivity) view.getContext();
							
							SharedPreferences pref = PreferenceManager
									.getDefaultSharedPreferences(CampDroidApp.getAppContext());
							Long new_id_encours;
							Long ex_id_encours = pref.getLong(
									"id_appli_encours", 0);
							new_id_encours = node_appli.getId();
							// Both sides are Long objects, so equals compares their values and not
							// their identity.
							if (ex_id_encours.equals(new_id_encours)) { // appli
								// déjà
								// connue,
								// on la
								// charge
								Intent main = new Intent(accueilActivity,
										MainActivity.class);
								accueilActivity.startActivity(main);
								accueilActivity.finish();
								return true;
							}
							
								// PREFIX_ENTITY_KEY plus the node id holds the entity key stored for that
								// application. A null value means the application has never been
								// loaded.
								String entity_key = pref.getString(MyGlobals.PREFIX_ENTITY_KEY+new_id_encours,null);
								// Offline, only a toast is shown and nothing is saved, so the user
								// can tap again once connected.
								if (Tools.isInternetOn() == true)
								{
									// A first visit saves both the node id and its entity key,
									// then PubActivity takes over.
									if (entity_key==null)
									{
									
										Log.d("tag_campdroid", "internet ok "+node_appli.getTitre1());
										SharedPreferences.Editor editor = pref.edit();
										editor.putLong("id_appli_encours",
												node_appli.getId());
										// on enregistre la correspondance avec la clé (string) de l'application
										
										editor.putString(MyGlobals.PREFIX_ENTITY_KEY+node_appli.getId(),keynode);
										editor.commit();
	
	
										Intent main = new Intent(accueilActivity, PubActivity.class);
										accueilActivity.startActivity(main);
										accueilActivity.finish();
									} else {
										
									   // For an application seen before, the URL is switched to
									   // its stored key and its own base, named by the node id, is
									   // refreshed. The id is saved and MainActivity opened only
									   // if every step of the update succeeds; any exception sends
									   // the user to PubActivity instead.
									   MyGlobals.updateUrl(entity_key);										   
										
									   NodesBDD nodeBdd = new NodesBDD(getApplicationContext(), String.valueOf(node_appli.getId()));									   
									   try {											   
									      nodeBdd.open();
									      Tools.UpdateJson(nodeBdd, "", true);
									      nodeBdd.close();
	
									       SharedPreferences.Editor editor = pref.edit();
											editor.putLong("id_appli_encours", node_appli.getId());
											editor.commit();
											Intent main = new Intent(accueilActivity,
													MainActivity.class);
											accueilActivity.startActivity(main);
											accueilActivity.finish();
									   } catch (Exception e) {
										   // Closes the base, unless open itself failed.
										   if (nodeBdd.getBDD() != null) nodeBdd.close();
										   // on va essayer de synchroniser
										   Intent main = new Intent(accueilActivity, PubActivity.class);
											accueilActivity.startActivity(main);
											accueilActivity.finish();
									   }
									  
									}
								} else {
									Toast.makeText(accueilActivity, "Une connexion internet est requise", Toast.LENGTH_SHORT).show();
								}
							
						}
					} catch (JSONException e) {
						// Pas censé arriver si fichier json correct
					}
				}
			}
			return true;
		}
	};

	// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id LOCATION is the one matched in onOptionsItemSelected.
		menu.add(
				Menu.NONE,
				LOCATION,
				Menu.NONE,
				getResources().getString(R.string.map_bar))
				.setIcon(R.drawable.map)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item id other than LOCATION falls through, and the method still reports the item
		// as handled.
		switch (item.getItemId()) {
		case LOCATION:

			Intent geoloc = new Intent(AccueilActivity.this,
					GeoLocActivity.class);
			// The extra is keyed by the default base name with the value true.
			geoloc.putExtra(MyGlobals.bdd_default, true);
			startActivity(geoloc);
			break;
		}
		return true;
	}

}
