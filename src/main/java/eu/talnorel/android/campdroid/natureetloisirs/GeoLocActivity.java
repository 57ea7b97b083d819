/*
 * Shows places from a local NodesBDD database on a Google map and, in compass mode, guides the
 * user toward one place. Intent extras choose the mode ("cap") and the database, and the map is
 * set up once through setUpMapIfNeeded, which fills the Marker-to-id table that the info window
 * adapter and click handler read back. In compass mode onResume calls createCap, which loads the
 * destination and registers GPS updates before setting up the map, because marker placement and
 * camera fitting read the destination. onPause removes those updates, and each GPS fix refreshes
 * the distance, the camera and the arrow.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class GeoLocActivity extends SherlockFragmentActivity implements GoogleMap.OnInfoWindowClickListener, AdapterView.OnItemSelectedListener
{
	private GoogleMap mMap;
	private Location myLocation = null;
	private Location destination = null;
	/**
	 * Compass mode flag from the "cap" extra: guide toward the node named by the "id" extra
	 * instead of showing every place.
	 */
	boolean cap = false;
	/**
	 * True when the intent asks for the bundled default database; it also changes what a click on
	 * an info window does.
	 */
	boolean bdd_default = false;
	private ImageView arrow;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private RelativeLayout cap_layout;
	private ImageView marche;
    /**
     * Maps each shown marker to its node id; id 0 tags the application's own position marker so
     * the click handler and info window can tell it apart.
     */
    private HashMap<Marker, Long> markers;
    private NodesBDD nodeBdd;
    /**
     * Menu item id of the exit action.
     */
    private final static int QUIT = 1;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// Id of the selected application, 0 when none is stored; its decimal form names the
		// database unless the default database is requested.
		long id_encours = PreferenceManager.getDefaultSharedPreferences (CampDroidApp.getAppContext ()).getLong ("id_appli_encours", 0);
        final Bundle extra = this.getIntent ().getExtras ();
        if (extra != null)
        {
        	cap = extra.getBoolean ("cap", false);
        	bdd_default = extra.getBoolean (MyGlobals.bdd_default, false);
        }
        if (bdd_default)
        	nodeBdd = new NodesBDD (this.getApplicationContext (), MyGlobals.bdd_default);
        else
        	nodeBdd = new NodesBDD (this.getApplicationContext (), String.valueOf (id_encours));		
		this.setContentView (R.layout.map_layout);
        // The screen stays on while this activity is shown, so the guidance stays visible.
        this.getWindow ().getDecorView ().setKeepScreenOn (true);
		arrow = (ImageView) this.findViewById (R.id.direction_arrow);
		cap_layout = (RelativeLayout) this.findViewById (R.id.cap_layout);
		marche = (ImageView) this.findViewById (R.id.marche);
		final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager ().findFragmentById (R.id.map);
		// On first creation the fragment is retained so the map survives rotation. On recreation
		// setUpMapIfNeeded takes the map from that retained fragment and sets it up for this
		// activity.
		if (savedInstanceState == null)
			mapFragment.setRetainInstance (true);
		
		// Map type selector; each selection reaches setLayer through onItemSelected.
		final Spinner spinner = (Spinner) this.findViewById (R.id.layers_spinner);
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource (this, R.array.layers_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter (adapter);
		spinner.setOnItemSelectedListener (this);

        // In compass mode the map is not set up here, because createCap, run from onResume once
        // GPS is enabled, must first set destination, which setAllMarkers and setUpMap read.
        if (cap)
        {
			locationManager = (LocationManager) getSystemService (Context.LOCATION_SERVICE);
			if (!locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER))
				buildAlertMessageNoGps ();
        }
        else
        {
        	cap_layout.setVisibility (View.GONE);
            setUpMapIfNeeded ();
        }
	}
	
	/**
	 * Starts compass guidance. It registers for GPS fixes at most every 1000 ms or 2 m, takes an
	 * initial position, loads the node named by the "id" extra, and shows either the distance and
	 * arrow or a blinking walk prompt before setting up the map. It requires locationManager to be
	 * set and the "id" extra to be present.
	 */
	public void createCap ()
	{
		// Define a listener that responds to location updates
		locationListener =  new MyLocationListener ();

    	// Use to position the map
		locationManager.requestLocationUpdates (LocationManager.GPS_PROVIDER, 1000, 2, locationListener);
        try
        {
        	myLocation = locationManager.getLastKnownLocation (LocationManager.GPS_PROVIDER);
        }
        catch (final Exception e)
        {
        	// If reading the last GPS fix throws, the position comes from the map's own location
        	// layer instead.
        	myLocation = mMap.getMyLocation ();
        }

		// Only the latitude and longitude of this Location are used, for distanceTo, bearingTo and
		// map positions.
		destination = new Location ("test");
        long id = this.getIntent ().getExtras ().getLong ("id");
        nodeBdd.open ();
        Node node = nodeBdd.getNodeWithID (id);
        nodeBdd.close ();
    	destination.setLatitude (node.getLat ());
    	destination.setLongitude (node.getLongi ());
        
		// Manage cap
        arrow.setVisibility (View.VISIBLE);
		cap_layout.setVisibility (View.VISIBLE);
		if (myLocation != null)
		{
			final TextView distance = (TextView) this.findViewById (R.id.distance);
			double distance_m = myLocation.distanceTo (destination);
			// Above 1 km the distance is shown in km with one decimal: 2345 m gives 2.345, then
			// 23.45 rounds to 23, shown as 2.3km. Below that, the meter value is appended without
			// rounding.
			if (distance_m > 1000)
			{
				double distance_km = distance_m / 1000;
				final long temp = Math.round (distance_km * 10);
				distance_km = (double)temp / 10;
				distance.setText (getResources ().getString (R.string.distance) + String.valueOf (distance_km) + "km");
			}
			else
				distance.setText (getResources ().getString (R.string.distance) + String.valueOf (distance_m) + "m");
			
			final TextView titre = (TextView) this.findViewById (R.id.titre_destination);
			titre.setText (node.getTitre1 ());
			
			// Draws the arrow unrotated until a fix with a bearing arrives.
			rotateImageView (arrow, R.drawable.direction_arrow, 0);
			// Without a bearing no direction can be computed, so a blinking walking icon replaces
			// the arrow and a tap on it tells the user to move.
			if (!myLocation.hasBearing ())
			{
				marche.setVisibility (View.VISIBLE);
				arrow.setVisibility (View.GONE);
				marche.setAnimation (setBlink ());
				marche.setOnClickListener (new View.OnClickListener ()
					{
				        @Override public void onClick (View v)
				        {
				            Toast.makeText (getApplicationContext (), R.string.move, Toast.LENGTH_SHORT).show ();
				        }
				    });
			}
			else
			{
				marche.setVisibility (View.GONE);
				marche.clearAnimation ();
			}
		}
		else
		{
			// No position yet: the same walking prompt is shown, and the distance text is first
			// filled when MyLocationListener gets a fix.
			marche.setVisibility (View.VISIBLE);
			arrow.setVisibility (View.GONE);
			marche.setAnimation (setBlink ());
			marche.setOnClickListener (new View.OnClickListener ()
				{
			        @Override public void onClick (View v)
			        {
			            Toast.makeText (getApplicationContext (), R.string.move, Toast.LENGTH_SHORT).show ();
			        }
			    });
		}
		setUpMapIfNeeded ();

	}
	
	@Override protected void onResume ()
	{
		super.onResume ();
		// A stored home page title replaces the action bar title; "?" is the default that means
		// none is stored.
		final String title = PreferenceManager.getDefaultSharedPreferences (this.getApplicationContext ()).getString ("home_page_title_first", "?");
		if (!title.equals ("?"))
			this.getSupportActionBar ().setTitle (title);
        // Guidance starts only when GPS is enabled; otherwise no listener is registered and the
        // map is not set up from here.
        if (cap)
        {
			locationManager = (LocationManager) getSystemService (Context.LOCATION_SERVICE);
			if (locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER))
				createCap ();
        }
        else
            setUpMapIfNeeded ();
	}
	
	@Override protected void onStop ()
	{
		super.onStop ();
		if (cap && locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER))
		{
		}
	}
	
	@Override protected void onPause ()
	{
		super.onPause ();
		// This pairs with the registration in createCap so that GPS stops while the activity is
		// hidden, even when GPS was turned off meanwhile.
		if (cap && locationListener != null)
			locationManager.removeUpdates (locationListener);
	}
	
	/**
	 * getMap returns null while the map is unavailable; mMap then stays null, so the next call
	 * tries again.
	 */
	private void setUpMapIfNeeded ()
	{
	    if (mMap == null)
	    {
	        mMap = ((SupportMapFragment) getSupportFragmentManager ().findFragmentById (R.id.map)).getMap ();
	        if (mMap != null)
	            this.setUpMap ();
	    }
	}
	
	/**
	 * Turns on the my-location layer, routes info-window clicks and contents to this activity, and
	 * places the markers. In compass mode it then fits the camera around the user and the
	 * destination.
	 */
	private void setUpMap ()
	{
		mMap.setMyLocationEnabled (true);
	    mMap.setOnInfoWindowClickListener (this);
	    mMap.setInfoWindowAdapter (new CustomInfoWindowAdapter ());
	    setAllMarkers ();

	    if (cap)
	    {
			final View mapView = getSupportFragmentManager ().findFragmentById(R.id.map).getView ();
            final ViewTreeObserver observer = mapView.getViewTreeObserver ();

            // newLatLngBounds needs the map view's size, so the fit waits for the first layout
            // pass.
            if (observer.isAlive ())
            {
                //view tree listeners are one time use; the listener unregisters itself
                //upon being called
                observer.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener ()
                	{
						@Override public void onGlobalLayout ()
						{
							final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
							if (myLocation != null)
								boundsBuilder.include (new LatLng (myLocation.getLatitude (), myLocation.getLongitude ()));
							// The bounds always include the destination and, when it is known, the
							// current position; 50 is the padding in pixels at the edges.
							final LatLngBounds bounds = boundsBuilder
								.include (new LatLng (destination.getLatitude (), destination.getLongitude ()))
								.build ();
							mapView.getViewTreeObserver ().removeGlobalOnLayoutListener (this);
							mMap.moveCamera (CameraUpdateFactory.newLatLngBounds (bounds, 50));
						}
                	}
                );
            }
	    }
	}    
    
    /**
     * Clears the map and rebuilds the marker table from scratch, so running setup again leaves no
     * stale markers or ids. The database stays open for the whole method and is closed at its end.
     */
    private void setAllMarkers ()
    {
		nodeBdd.open ();
		final ArrayList <Node> nodes_position = nodeBdd.getNodesWithLatLong ();
        markers = new HashMap<Marker, Long> (nodes_position.size ());
        markers.clear ();
        mMap.clear ();
		
		// Compass mode shows only the destination marker and centres on the user if located,
		// otherwise on the destination, at zoom 15.
		if (cap)
		{
			final Bundle extra = this.getIntent ().getExtras ();
	        long id = extra.getLong ("id");
	        Node node = nodeBdd.getNodeWithID (id);
			Marker camping = mMap.addMarker (new MarkerOptions ()
					.position (new LatLng (destination.getLatitude (), destination.getLongitude ()))
					.title (node.getTitre1 ())
					.snippet (node.getTitre2 ()));
			markers.put (camping, node.getId ());
				
    		CameraUpdate center;
    		if (myLocation != null)
    			center = CameraUpdateFactory.newLatLng (new LatLng (myLocation.getLatitude (), myLocation.getLongitude ()));
    		else
    			center = CameraUpdateFactory.newLatLng (new LatLng (destination.getLatitude (), destination.getLongitude ()));
    		final CameraUpdate zoom = CameraUpdateFactory.zoomTo (15);
    		mMap.moveCamera (center);
    		mMap.animateCamera (zoom);
		}
        else
        {
        	// Si la BDD de l'application est affichée
    		final ArrayList <Double> coordonne = getLatLong (this.getResources ().getString (R.string.positionGPS));
    		
    		// The application's own position comes from the positionGPS string; without a comma no
    		// marker is placed and the camera is not moved here.
    		if (coordonne != null)
    		{
            	final double latitude = coordonne.get (0);
            	final double longitude = coordonne.get (1);
            	// The marker takes the hue of the title bar colour (HSV component 0, in degrees),
            	// so it differs from node markers, which use the default colour.
            	final int color_int = getResources ().getColor (R.color.BarTitleColor);
            	final float[] hsv = new float[3];
            	Color.colorToHSV (color_int, hsv);
            	final float hue = hsv[0];
    			Marker camping = mMap.addMarker (new MarkerOptions ()
    					.position (new LatLng (latitude, longitude))
    					.title (getResources ().getString(R.string.app_name))
    					.icon (BitmapDescriptorFactory.defaultMarker (hue)));
    			// Id 0 tags this marker as the application itself rather than a node.
    			long id = 0;
    			markers.put (camping, id);
        		final CameraUpdate center = CameraUpdateFactory.newLatLng (new LatLng (latitude, longitude));
        		final CameraUpdate zoom = CameraUpdateFactory.zoomTo (10);
        		mMap.moveCamera (center);
        		mMap.animateCamera (zoom);
    		}
    		// Each node that has coordinates gets a default marker keyed by its node id.
    		if (nodes_position != null && !nodes_position.isEmpty ())
    		{
    			for (Node node : nodes_position)
    			{
    				Marker open = mMap.addMarker (new MarkerOptions ()
    	        			.position (new LatLng (node.getLat (), node.getLongi ()))
    	        			.title (node.getTitre1 ())
    	        			.snippet (node.getTitre2 ()));
    	        	markers.put (open, node.getId ());
    			}        			
    		}
        }
        nodeBdd.close ();
    }
    
    /**
     * Splits "lat,long" at the last comma, so "45.1,3.2" gives [45.1, 3.2]. It returns null when
     * there is no comma, and a non-numeric part makes Double.valueOf throw NumberFormatException.
     */
    private ArrayList <Double> getLatLong (String position)
    {
    	final int end = position.lastIndexOf (",");
    	ArrayList <Double> coordonne;
    	if (end == -1)
    		coordonne = null;
    	else
    	{
        	final String latitude = position.substring (0, end);
        	final String longitude = position.substring (end + 1);
        	coordonne = new ArrayList <Double> ();
        	coordonne.add (Double.valueOf (latitude));
        	coordonne.add (Double.valueOf (longitude));
    	}
        return coordonne;
    }

	@Override public void onInfoWindowClick (Marker marker)
	{
        final Long id = markers.get (marker);

		if (id != null & !bdd_default)
		{
			// Outside the default database, id 0 returns to MainActivity and closes the map; any
			// other id opens that node's page in WebContentActivity.
			if (id == 0)
			{
				final Intent home = new Intent (CampDroidApp.getAppContext (), MainActivity.class);
				startActivity (home);
				finish ();
			}
			else
			{
				final Intent content = new Intent (CampDroidApp.getAppContext (), WebContentActivity.class);				
				content.putExtra ("id_node", id);
				startActivity (content);
			}
		}
		else
		{
			// With the default database, a node marker starts navigation to the node's
			// coordinates, and this branch closes the map in every case.
			if (id != 0)
			{
				nodeBdd.open ();
				final Node node = nodeBdd.getNodeWithID (id);
				nodeBdd.close ();

				if (node != null)
				{
					// The English locale makes the decimal separator a dot, which cannot be
					// confused with the comma between the coordinates. The number format keeps at
					// most three decimals, so 45.123456 becomes 45.123.
					final NumberFormat nf = NumberFormat.getNumberInstance (Locale.ENGLISH);
					final DecimalFormat df = (DecimalFormat) nf;
					final String gps = df.format (node.getLat ()) + " , " + df.format (node.getLongi ());
					final Intent i = new Intent (android.content.Intent.ACTION_VIEW, Uri.parse ("google.navigation:q=" + gps));
					startActivity (i);
				}
			}
			finish ();
		}
	}

    @Override public boolean onCreateOptionsMenu (Menu menu)
    {
    	// SHOW_AS_ACTION_IF_ROOM puts the exit item in the action bar when there is space.
    	menu.add (0, QUIT, 0, getResources ().getString (R.string.exit)).setIcon (R.drawable.quit).setShowAsAction (MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	return true;
    }
    
    @Override public boolean onOptionsItemSelected (MenuItem item)
    {
        // Returns true for every item, including ones it does not handle.
        switch (item.getItemId ())
        {
	        case QUIT:
				finish ();
				break;
        }
		return true;
    }
    
	/**
	 * Reports whether the map exists, and shows a short toast when it does not.
	 */
	private boolean checkReady ()
	{
		boolean ok = true;
		if (mMap == null)
		{
			Toast.makeText (this, R.string.map_not_ready, Toast.LENGTH_SHORT).show ();
			ok = false;
		}
		return ok;
	}

	/**
	 * Matches the spinner label against the localized strings: plan gives the normal map,
	 * satellite gives hybrid imagery with labels, and any other label is only logged.
	 */
	private void setLayer (String layerName)
	{
		if (this.checkReady ()) {
			if (layerName.equals (this.getString (R.string.plan)))
			{
				this.mMap.setMapType (GoogleMap.MAP_TYPE_NORMAL);
			}
			else if (layerName.equals (this.getString (R.string.satellite)))
			{
				this.mMap.setMapType (GoogleMap.MAP_TYPE_HYBRID);
			}
			else
			{
				Log.i ("LDA", "Error setting layer with name " + layerName);
			}
		}
	}

	@Override public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
	{
		this.setLayer ((String) parent.getItemAtPosition (position));
	}
    
	@Override public void onNothingSelected (AdapterView<?> arg0)
	{
	}
    
    /**
     * Decodes the drawable again on each call and shows a copy rotated by the given degrees,
     * centred without scaling. Java's remainder keeps the sign, so 400 becomes 40 and -190 stays
     * -190.
     */
    private void rotateImageView (ImageView imageView, int drawable, float rotate)
    {
    	// Decode the drawable into a bitmap
    	Bitmap bitmapOrg = BitmapFactory.decodeResource (getResources (), drawable);
    
    	// Get the width/height of the drawable
    	
    	DisplayMetrics dm = new DisplayMetrics ();
    	this.getWindowManager ().getDefaultDisplay ().getMetrics (dm);
    	final int width = bitmapOrg.getWidth ();
    	final int height = bitmapOrg.getHeight ();
    
    	// Initialize a new Matrix
    	Matrix matrix = new Matrix ();
    
    	// Decide on how much to rotate
    	rotate = rotate % 360;
    
    	// Actually rotate the image
    	matrix.postRotate (rotate, width, height);
    
    	// Create the rotated Bitmap
    	Bitmap rotatedBitmap = Bitmap.createBitmap (bitmapOrg, 0, 0, width, height, matrix, true);
    
    	imageView.setImageDrawable (new BitmapDrawable (rotatedBitmap));
    	imageView.setScaleType (ImageView.ScaleType.CENTER);
    }
    
    /**
     * Each call builds a new animation, so every view it is set on gets its own instance.
     */
    public static Animation setBlink ()
    {
    	final Animation animation = new AlphaAnimation (1, 0); // Change alpha from fully visible to invisible
        animation.setDuration (1000); // One second per fade
        animation.setInterpolator (new LinearInterpolator ()); // Do not alter animation rate
        animation.setRepeatCount (Animation.INFINITE); // Repeat animation infinitely
        animation.setRepeatMode (Animation.REVERSE); // Reverse animation at the end so the button will fade back in
        return animation;
    }
    
    /**
     * Supplies the contents of marker info windows from the node database, reusing one inflated
     * view for every marker.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
    {
        private final View mContents;

        CustomInfoWindowAdapter ()
        {
            mContents = getLayoutInflater ().inflate (R.layout.custom_info_contents, null);
        }

        /**
         * Returning null keeps the default window frame, and the map then asks getInfoContents for
         * the inner view.
         */
        @Override public View getInfoWindow (Marker marker)
        {
            return null;
        }

        @Override public View getInfoContents (Marker marker)
        {
            render (marker, mContents);
			return mContents;
        }

        /**
         * Replaces the shared nodeBdd with one for the current database choice, then fills the
         * title, snippet, thumbnail and arrow from the node behind the marker. A marker missing
         * from the table leaves the view as it was last rendered.
         */
        private void render (Marker marker, View view)
        {
        	long id_encours = PreferenceManager.getDefaultSharedPreferences (CampDroidApp.getAppContext ()).getLong ("id_appli_encours", 0);
            if (bdd_default)
            	nodeBdd = new NodesBDD (getApplicationContext (), MyGlobals.bdd_default);
            else
            	nodeBdd = new NodesBDD (getApplicationContext (), String.valueOf (id_encours));
            final Long id = markers.get (marker);
            if (id != null)
            {
                nodeBdd.open ();            	
            	TextView titleUi = ((TextView) view.findViewById (R.id.title_info));
            	final TextView snippet = ((TextView) view.findViewById (R.id.snippet));

                // A node marker shows the node's two titles and the thumbnail stored under its
                // getVignette_sha1 key, or the launcher icon when it has none.
                if (id != 0)
                {
                	final Node node = nodeBdd.getNodeWithID (id);
                	titleUi.setText (node.getTitre1 ());
    
                	snippet.setText (node.getTitre2 ());
                	((ImageView) view.findViewById (R.id.arrow_image_info)).setVisibility (View.VISIBLE);

	            	if (node.getvignette ())
	            	{
	        			final byte[] img = nodeBdd.getDatavignette (node.getVignette_sha1 ());
	        
	        			final Bitmap vignette = BitmapFactory.decodeByteArray (img, 0, img.length);
		            	((ImageView) view.findViewById (R.id.badge)).setImageBitmap (vignette);
	            	}
	            	else
		                ((ImageView) view.findViewById (R.id.badge)).setImageResource (R.drawable.ic_launcher);
            	}
            	else
            	{
            		// Id 0, the application marker, shows the app name with an empty snippet.
            		titleUi.setText (R.string.app_name);
            		snippet.setText ("");	
            		((ImageView) view.findViewById (R.id.badge)).setImageResource (R.drawable.ic_launcher);
                	((ImageView) view.findViewById (R.id.arrow_image_info)).setVisibility (View.VISIBLE);
            	}
                nodeBdd.close ();
            }
        }
    }
    
    private class MyLocationListener implements LocationListener
    {
    	/**
    	 * Stores the fix in myLocation, refreshes the distance text, recentres the camera on the
    	 * user, and turns the arrow toward the destination when the fix has a bearing.
    	 */
    	@Override public void onLocationChanged (Location loc)
    	{
    		final TextView distance = (TextView) GeoLocActivity.this.findViewById (R.id.distance);
    		myLocation = loc;
        	double distance_m = myLocation.distanceTo (destination);
    		// Uses the same km rule as createCap (2345 m shows 2.3km), but short distances are
    		// first rounded to whole meters; the value stays a double, so 734.6 shows as 735.0m.
    		if (distance_m > 1000)
    		{
    			double distance_km = distance_m / 1000;
    			distance_km = Math.round (distance_km * 10);
    			distance_km = distance_km / 10;
        		distance.setText (getResources ().getString (R.string.distance) + String.valueOf (distance_km) + "km");
    		}
        	else
        	{
        		distance_m = Math.round (distance_m);
        		distance.setText (getResources ().getString (R.string.distance) + String.valueOf (distance_m) + "m");
        	}
    		final CameraUpdate center = CameraUpdateFactory.newLatLng (new LatLng (myLocation.getLatitude (), myLocation.getLongitude ()));
    		mMap.moveCamera (center);
        	if (myLocation.hasBearing ())
        	{
        		marche.clearAnimation ();
        		marche.setVisibility (View.GONE);
				arrow.setVisibility (View.VISIBLE);
            	double bearTo = myLocation.bearingTo (destination);
            	double bearing = myLocation.getBearing ();
            	Log.d ("bearing", String.valueOf (bearing));
            	// The arrow angle is the bearing to the destination minus the current heading,
            	// folded into -180..180: a bearing to the destination of -170 and a heading of 20
            	// give -190, which becomes 170.
            	long direction = Math.round (bearTo - bearing);
            	if (Math.abs (direction) > 180)
            		direction = direction - ((long)Math.signum (direction) * 360);
            	rotateImageView (arrow, R.drawable.direction_arrow, direction);
        	}
    		else
    		{
        		arrow.setVisibility (View.GONE);
				marche.setVisibility (View.VISIBLE);
				marche.setAnimation (setBlink ());
			}
    	}
    
    	@Override public void onStatusChanged (String provider, int status, Bundle extras)
    	{
    	}
    
    	@Override public void onProviderEnabled (String provider)
    	{
    	}
    
    	@Override public void onProviderDisabled (String provider)
    	{
    	}
    }
    
    /**
     * Shown when GPS is off in compass mode, as a dialog that the back key cannot dismiss. Yes
     * opens the location settings; No replaces this activity with a plain map started without
     * extras, so it shows every place from the current application's database.
     */
    private void buildAlertMessageNoGps ()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setMessage (R.string.alert_gps)
               .setCancelable (false)
               .setPositiveButton (getResources ().getString (R.string.yes), new DialogInterface.OnClickListener () {
                   public void onClick (final DialogInterface dialog, final int id)
                   {
                        dialog.cancel ();
                        startActivity (new Intent (android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                   }
               })
               .setNegativeButton (getResources ().getString (R.string.no), new DialogInterface.OnClickListener () {
                   public void onClick (final DialogInterface dialog, final int id)
                   {
                        dialog.cancel ();
    					final Intent map = new Intent (CampDroidApp.getAppContext (), GeoLocActivity.class);
    					startActivity (map);
                        finish ();
                   }
               });
        final AlertDialog alert = builder.create ();
        alert.show ();
    }    
}
