/*
 * Shows one stored node, found by the "id_node" intent extra in the NodesBDD store named by the
 * "id_appli_encours" preference. Created in portrait, it shows the node's HTML page with its date
 * and summary; created in any other orientation, it shows a remote gallery page when the node has
 * one and the network is up. The options menu is built from the node's data and offers going back,
 * the gallery, a reminder dialog, a favorite toggle, navigation or map, and dialing. Each method
 * that reads the database opens nodeBdd itself and closes it before returning.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WebContentActivity extends SherlockActivity {
	private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
	/**
	 * Item ids for the options menu; NOTIFY is also the dialog id passed to showDialog and matched
	 * in onCreateDialog.
	 */
	private static final int NOTIFY = 2;
	private static final int PREVIOUS = 1;
	private static final int FAVORITE = 3;
	private static final int GALLERY = 7;
	private static final int NAVIGATION = 4;
	private static final int TELEPHONE = 5;
	private static final int LOC = 6;
	private Node node;
	private NodesBDD nodeBdd;
	private DatePicker dpDateNotif;
	private TimePicker dpTimeNotif;
	ActionBarSherlock mSherlock;
	Button btn_dialog_notifs_OK;
	/**
	 * Written by onCreateDialog; the OK listener reads the pickers into its own locals and does
	 * not use these.
	 */
	private int year,month,day;
	/**
	 * Decides whether onCreateOptionsMenu adds the GALLERY item; it is refreshed from the node in
	 * both onCreate and onResume.
	 */
	private boolean has_gallery = false;
	/**
	 * The single reminder dialog; the OK listener dismisses it through this field.
	 */
	Dialog dialog = null;

	
	@Override
	protected void onResume() {
	    super.onResume();
	    long id_encours; 
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CampDroidApp.getAppContext());
	    // A missing preference gives 0; the value is passed to NodesBDD as a string.
	    id_encours = pref.getLong("id_appli_encours", 0);
	    
	    nodeBdd = new NodesBDD(this,String.valueOf(id_encours));
		nodeBdd.open();
		
		Bundle extra = getIntent().getExtras();
		long id = extra.getLong("id_node");
		node = nodeBdd.getNodeWithID(id);
		
		// Node and title are reloaded on every resume, so changes saved while paused show up here.
		ActionBarSherlock.wrap(this).setTitle(node.getTitre1());
		has_gallery = node.getGallery();
		nodeBdd.close();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	
	/**
	 * Method called when Activity is created
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		long id_encours; 
		boolean orientation_portrait=false;

	    // Only portrait sets the webcontent layout here; landscape and any other value take the
	    // gallery branch below, which sets its own layout.
	    int cur = this.getResources().getConfiguration().orientation;
		switch (cur)
		{
			case Configuration.ORIENTATION_LANDSCAPE:
				orientation_portrait=false;
				
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				orientation_portrait=true;
				setContentView(R.layout.webcontent);
				break;
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CampDroidApp.getAppContext());
	    id_encours = pref.getLong("id_appli_encours", 0);
	    nodeBdd = new NodesBDD(this,String.valueOf(id_encours));
		nodeBdd.open();
		Bundle extra = getIntent().getExtras();
		long id = extra.getLong("id_node");
		node = nodeBdd.getNodeWithID(id);
		has_gallery = node.getGallery();
		
		if (orientation_portrait)
		{
			WebView myWebView = (WebView) findViewById(R.id.webView1);
			TextView date = (TextView) findViewById(R.id.WCtextView2);
			String text_date = node.getDate_activiteFR();
			// The date view is hidden when the node has no formatted date.
			if (text_date != null){
				date.setText(text_date);
			} else {
				date.setVisibility(View.GONE);
			}
			
			
			TextView resume = (TextView) findViewById(R.id.WCtextView3);
			String text_resum = node.getResume();
			// An empty summary hides its view instead of showing a blank line.
			if (!text_resum.equals("")){
				resume.setText(text_resum);
			} else {
				resume.setVisibility(View.GONE);
			}
			
			// The placeholder page is shown unless the node is flagged as having HTML, in which
			// case the body is read from the database.
			String page_node = this.getResources().getString(R.string.empty_webcontent);
			if (node.gethtml()) {
				Long node_id = node.getId();
				page_node = nodeBdd.getNodeHtml(node_id);
			}
			// The database is closed here because the rest of this branch only configures the
			// WebView.
			nodeBdd.close();

			FrameLayout layout = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);

			WebSettings settings = myWebView.getSettings();
			settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			settings.setDefaultTextEncodingName("utf-8");
			// With a null base URL, the page is loaded as inline data with nothing to resolve
			// relative links against.
			myWebView.loadDataWithBaseURL(null, page_node, "text/html", "utf-8", null);
			settings.setBuiltInZoomControls(true);
			settings.setJavaScriptEnabled(true);
			
			Integer web_zoom;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CampDroidApp.getAppContext());
			web_zoom = MyGlobals.default_zoom_web;
			try {
				// The preference is stored as a string, and the default "?" fails to decode and
				// falls back. Integer.decode also accepts "0x64", which is 100, and reads a
				// leading zero as octal, so "010" gives 8.
				web_zoom = Integer.decode(prefs.getString("web_zoom", "?"));
			}
			catch(NumberFormatException e) {
				web_zoom = MyGlobals.default_zoom_web;
			}
			// Scales outside 1–200 percent are replaced; for example, "250" decodes to 250 and is
			// replaced by the default.
			if ((web_zoom < 1) | (web_zoom >200)){
				web_zoom = MyGlobals.default_zoom_web;
			}
			myWebView.setInitialScale(web_zoom);
			
		}
		else
		{
			// The action bar is hidden in this branch, so the options menu is not reachable while
			// the gallery is shown.
			getSupportActionBar().hide();
			if (node.getGallery()){
				// The gallery page is fetched from MyGlobals.URL_Gallery with the node id
				// appended, so it needs a network connection.
				if (Tools.isInternetOn()){
					Long node_id = node.getId();
			  		setContentView(R.layout.webcontent_gallery);
					WebView myWebView = (WebView) findViewById(R.id.webViewGallery);
					myWebView.setWebChromeClient( new WebChromeClient());
					
					WebSettings settings = myWebView.getSettings();
					settings.setJavaScriptEnabled(true);
			    	myWebView.loadUrl(MyGlobals.URL_Gallery+node_id);
				}
				else {
			  		setContentView(R.layout.webcontent_without_network);
				}
			}
			else {
		  		setContentView(R.layout.webcontent_without_gallery);
			}
			nodeBdd.close();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);

	    // Both branches request portrait, so a rotation reported here is turned back to portrait;
	    // the toast names the orientation that was reported.
	    if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	      Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();

	    }
	    else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	      Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
	    }
	}

	/**
	 * Create menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Bundle extra = getIntent().getExtras();
		long id = extra.getLong("id_node");
	    menu.add(0,PREVIOUS,0,this.getResources().getString(R.string.previous))
    		    .setIcon(R.drawable.previous_item)
          	    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    if (has_gallery){
	    	menu.add(0,GALLERY,0,this.getResources().getString(R.string.gallery))
    		    .setIcon(R.drawable.ic_action_screen_rotation)
          	    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    }
	    menu.add(0,NOTIFY,0,this.getResources().getString(R.string.notify))
    		    .setIcon(R.drawable.add_alarm)
          	    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The icon and title default to "not favorite" and are swapped when the database marks the
		// node as favorite.
		int favoris = R.drawable.rating_not_important;
		int text_favoris = R.string.set_on_favorite;
		nodeBdd.open();
		if (nodeBdd.isFavori(id)){
			favoris = R.drawable.rating_important;
			text_favoris = R.string.set_off_favorite;
		}
		// NAVIGATION and LOC are exclusive: an address wins, and the map item appears only when
		// there is no address but the node has coordinates.
		if (nodeBdd.getNodeWithID(id).getAdresse() != null){
		    menu.add(0,NAVIGATION,0, this.getResources().getString(R.string.nav_bar))
		    	.setIcon(R.drawable.directions)
		    	.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		else {
			if (nodeBdd.nodeHaslatlong(id)){
			    menu.add(0,LOC,0, this.getResources().getString(R.string.cap_bar))
			    .setIcon(R.drawable.map)
			    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		if (nodeBdd.getNodeWithID(id).getTelephone() != null){
		    menu.add(0,TELEPHONE,0, this.getResources().getString(R.string.tel_bar))
		    .setIcon(R.drawable.telephone)
		    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	    menu.add(0,FAVORITE,0,this.getResources().getString(text_favoris))
    		    .setIcon(favoris)
          	    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    // The database was opened above for the favorite, address, phone and coordinate lookups.
	    nodeBdd.close();
	    return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Bundle extra = getIntent().getExtras();
		long id = extra.getLong("id_node");
		// When "pub" is true, going back first starts MainActivity; otherwise the activity just
		// finishes.
		boolean pub = extra.getBoolean("pub",false);
		// The database is opened once for whichever case runs and closed after the switch.
		nodeBdd.open();
	    switch (item.getItemId()) {
	    case PREVIOUS:
	    	if (pub){
	    		Intent retour;
	    		retour = new Intent(CampDroidApp.getAppContext(), MainActivity.class);
	    		this.startActivity(retour);
				finish();
	    	} else {
	    		finish();
	    	}
	        break;
	    case NOTIFY:
	    	// Activity keeps a dialog once created, so onCreateDialog
	    	// runs and the pickers are preset only the first time.
	    	showDialog(NOTIFY);
	        break;
	    case FAVORITE:
	    	// The favorite state is flipped in the database and the item's icon and title are
	    	// updated in place, without rebuilding the menu.
	    	if(nodeBdd.isFavori(id)){
	    		nodeBdd.setFavoriOff(id);
	    		item.setIcon(R.drawable.rating_not_important);
	    		item.setTitle(R.string.set_on_favorite);
	    	}
	    	else{
	    		nodeBdd.setFavoriOn(id);
	    		item.setIcon(R.drawable.rating_important);
	    		item.setTitle(R.string.set_off_favorite);
	    	}
	        break;
	    case NAVIGATION:
			String address = nodeBdd.getNodeWithID(id).getAdresse();
			Intent nav = new Intent(android.content.Intent.ACTION_VIEW, 
    			    Uri.parse("google.navigation:q="+ address));
			this.startActivity(nav);
	    	break;
	    case TELEPHONE:
	    	String tel = "tel:"+nodeBdd.getNodeWithID(id).getTelephone();
			Uri uri = Uri.parse(tel); 
			// ACTION_DIAL opens the dialer with the number filled in; the user still places the
			// call.
			Intent telephone = new Intent(android.content.Intent.ACTION_DIAL, uri); 
			this.startActivity(telephone);
	    	break;
	    case LOC:
	    	// The map screen gets cap=true and the node id, and this activity finishes.
	    	Intent loc = new Intent(this, GeoLocActivity.class);
			loc.putExtra("cap",true);
	    	loc.putExtra("id",id);
	    	this.startActivity(loc);
			this.finish();
	    	break;
	    case GALLERY:
	    	// Only landscape is requested here; the gallery itself is shown by onCreate's
	    	// landscape branch.
	    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    	break;
	    }
	    nodeBdd.close();
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) {
		case NOTIFY:
			dialog = new Dialog(this);

			dialog.setTitle(R.string.title_dialog);
			dialog.setContentView(R.layout.custom_dialog);
			dialog.setCancelable(true);
			
			// Bouton Validation
			View.OnClickListener customDialog_UpdateOKClickListener = new View.OnClickListener(){
				@Override
				public void onClick(View arg0)
				{				
					// DatePicker months are 0-based, as Calendar.set expects, so they are passed
					// through unchanged.
					int day = dpDateNotif.getDayOfMonth();
					int month = dpDateNotif.getMonth();
					int year = dpDateNotif.getYear();
					int hour = dpTimeNotif.getCurrentHour();
					int minute = dpTimeNotif.getCurrentMinute();
					int second = 0;
					Calendar cal = Calendar.getInstance();
					// Seconds are set to zero, but milliseconds keep whatever value the current
					// instant had.
					cal.set(year, month, day, hour, minute, second);

					Alarme alarme = new Alarme();
					alarme.setId(node.getId());
					alarme.setDate(cal.getTime());
					Calendar cal2 = Calendar.getInstance();
					Date date_jour = cal2.getTime();
					// Only a time after now is saved. A past or equal time shows an error toast
					// and leaves the dialog open.
					if (date_jour.before(alarme.getDate())){
						nodeBdd.open();
						nodeBdd.setAlarm(alarme);
						nodeBdd.setNotify();
						nodeBdd.close();
						dialog.dismiss();
						Toast.makeText(WebContentActivity.this.getApplicationContext(), 
								WebContentActivity.this.getResources().getString(R.string.valid_notify), 
								Toast.LENGTH_SHORT ).show();
					}
					else {
						Toast.makeText(WebContentActivity.this.getApplicationContext(), 
								WebContentActivity.this.getResources().getString(R.string.error_notify),
								Toast.LENGTH_SHORT ).show();
					}
				}
			};

			btn_dialog_notifs_OK = (Button)dialog.findViewById(R.id.buttonNotif);
			dpDateNotif = (DatePicker) dialog.findViewById(R.id.dateNotif);

			btn_dialog_notifs_OK.setOnClickListener(customDialog_UpdateOKClickListener);

			// c starts at the current instant and is then moved to the preset time.
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
			
			dpTimeNotif = (TimePicker) dialog.findViewById(R.id.timeNotif);
			dpTimeNotif.setIs24HourView(true);
			// date_activite is parsed as yyyyMMddHHmmss, and the pickers are preset 30 minutes
			// earlier; a value ending in 093000 presets 09:00 on that day. If parsing fails, c
			// stays at now.
			if (node.getDate_activite() != null){
				String stDateActivite = node.getDate_activite();
		        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		        try {
		        	Date date = sdf.parse(stDateActivite);
					c.setTime(date);
					c.add(Calendar.MINUTE, -30);  						
		        } 
		        catch (ParseException e) {
		            e.printStackTrace();
		        }
		        dpDateNotif.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
		        dpTimeNotif.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		        dpTimeNotif.setCurrentMinute(c.get(Calendar.MINUTE));
    		}
			else 
			{ 
				// Without an activity date, the pickers default to the same time tomorrow.
				c.add(Calendar.DATE, 1);
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);
				dpDateNotif.init(year, month, day, null);	
				dpTimeNotif.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
				dpTimeNotif.setCurrentMinute(c.get(Calendar.MINUTE));
			}
			break;
		default:
			break;
		}
		return dialog;
	}
}
