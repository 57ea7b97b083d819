/*
 * Hosts a tabbed ViewPager. In multi_appli mode it holds four ListFragment tabs for positions 1 to
 * 4; otherwise a Home tab comes first, followed by the same four. Intent extras choose the
 * starting tab, and search submissions and list drill-downs come back into this activity with new
 * extras. onCreate also tries the current application's database for its root nodes. If that
 * throws, it hands over to PubActivity; an empty or default database leads only to a connectivity
 * check, and otherwise BackgroundService is started or restarted. The action bar offers camera,
 * map, search, settings and, in multi_appli mode, home.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class MainActivity extends SherlockFragmentActivity implements
		SearchView.OnQueryTextListener {

	TestFragmentAdapter mAdapter;
	ViewPager mPager;
	PageIndicator mIndicator;
	/**
	 * CONTENT and mFragments go together: CONTENT[i] is the title of mFragments.get(i).
	 * TestFragmentAdapter reads both, so their lengths must match.
	 */
	private String[] CONTENT;
	private ArrayList<Fragment> mFragments;
	String tab0;
	String tab1;
	String tab2;
	String tab3;
	String tab4;
	
	/**
	 * Set when opening the database throws in onCreate. onResume checks it and finishes rather
	 * than touching the action bar and the database.
	 */
	private Boolean init_error = false;

	/**
	 * Action bar item ids matched in onOptionsItemSelected.
	 */
	private static final int CAMERA = 1;
	private static final int SEARCH = 2;
	private static final int PARAM = 3;
	private static final int LOCATION = 5;
	private static final int HOME = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Creation des tabs et des donnees associes
		if (MyGlobals.multi_appli){
			// In multi_appli mode tab_0 and Home are left out and tab_1 titles the first page.
			// Every ListFragment index is therefore one lower than in the single-application
			// layout.
			tab0 = getResources().getString(R.string.tab_1);
			tab2 = getResources().getString(R.string.tab_2);
			tab3 = getResources().getString(R.string.tab_3);
			tab4 = getResources().getString(R.string.tab_4);
			CONTENT = new String[] { tab0, tab2, tab3, tab4};
			setContentView(R.layout.simple_tabs);
	        mFragments = new ArrayList<Fragment>();
	    	mFragments.add(ListFragment.newInstance(1));
	    	mFragments.add(ListFragment.newInstance(2));
	    	mFragments.add(ListFragment.newInstance(3));
	    	mFragments.add(ListFragment.newInstance(4));
		}else{
			tab0 = getResources().getString(R.string.tab_0);
			tab1 = getResources().getString(R.string.tab_1);
			tab2 = getResources().getString(R.string.tab_2);
			tab3 = getResources().getString(R.string.tab_3);
			tab4 = getResources().getString(R.string.tab_4);
			CONTENT = new String[] { tab0, tab1, tab2, tab3, tab4};
			setContentView(R.layout.simple_tabs);
	        mFragments = new ArrayList<Fragment>();
	        // Home comes before the lists, which puts ListFragment positions 1 to 4 at pager
	        // indices 1 to 4.
	        mFragments.add(Home.newInstance());
	    	mFragments.add(ListFragment.newInstance(1));
	    	mFragments.add(ListFragment.newInstance(2));
	    	mFragments.add(ListFragment.newInstance(3));
	    	mFragments.add(ListFragment.newInstance(4));
	    	
			}
		
		// Association des tabs aux pages chargees dans ViewPager
		mAdapter = new TestFragmentAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		
		//Verification si parametres transmis
		boolean bdd_default = false;
		Bundle extra = getIntent().getExtras();
		// The indicator is bound to the pager first. It then passes page changes on to mAdapter,
		// whose onPageSelected calls refreshPage.
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(mAdapter);
		// Example: a single-application intent carrying "recherche" opens index 1, the first
		// ListFragment. "refresh_alarm" selects the notification tab, which is index 2 in
		// multi_appli mode and 3 otherwise. When both are present, the later check wins.
		if (extra != null) {
			if( (extra.getString("id_parent")!=null) || (extra.getString("recherche")!=null)) {
				//Affiche liste
				if (MyGlobals.multi_appli) mIndicator.setCurrentItem(0);
				else mIndicator.setCurrentItem(1);
				}
			if (extra.getBoolean("refresh_alarm", false)==true){
				//Affiche liste notify
				if (MyGlobals.multi_appli) mIndicator.setCurrentItem(2);
				else mIndicator.setCurrentItem(3);
			}
			bdd_default = extra.getBoolean(MyGlobals.bdd_default, false);
		}
		
		//Tester cle encours et listes etablissements
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Reads the same preference as ListFragment, so this check and the lists use the same
		// database.
		long id_encours =  pref.getLong("id_appli_encours",0);
		NodesBDD nodeBdd = new NodesBDD(this, String.valueOf(id_encours));
		nodeBdd.open();
		ArrayList<Node> nodes;
		// Any exception while opening the database or reading the root nodes (parent 0) ends
		// setup. The database is closed, PubActivity starts, and onCreate returns before the
		// service logic runs.
		try{
		nodeBdd.open();
		nodes = nodeBdd.getNodesWithParent(0L);
		}
		catch(Exception e1){
			nodeBdd.close();
			Intent intent = new Intent(this, PubActivity.class);
			startActivity(intent);
			init_error = true;
			finish();
			return;
		}
		nodeBdd.close();
	    //Mise a jour cle acces DB et Url encours
		String key = pref.getString(MyGlobals.PREFIX_ENTITY_KEY+String.valueOf(id_encours),"");
		// The key is stored under MyGlobals.PREFIX_ENTITY_KEY followed by the current id; for id 7
		// that is the prefix plus "7". It defaults to "" when absent.
		MyGlobals.updateUrl(key);

		//Verification si premier lancement ou bdd par defaut
		if ((nodes.size() == 0) || (nodes==null)||(bdd_default)) {
			// Test de la connexion internet, sans autre action
			if (Tools.isInternetOn()){
			}
		}else {
			// Si deja lance on le relance pas
			if (!MyGlobals.service_ok){
				//Lancement premiere fois service de synchro
				startService(new Intent(this, BackgroundService.class));
			}else if (extra == null){
					//Arret puis redemarrage du service
					stopService(new Intent(this, BackgroundService.class));
					// With data present, BackgroundService is started when MyGlobals.service_ok is
					// false. When service_ok is already true and the activity was started without
					// extras, the service is stopped, the flag is cleared and the service is
					// started again. Intents that carry extras leave it as it is.
					MyGlobals.service_ok = false;
					startService(new Intent(this, BackgroundService.class));
			}
		}
	}

	@Override
	public void onResume() {
	super.onResume();
		
		if (init_error){
			finish();
		}else{
		
		//Utilisation du titre du fragment first
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		final String defaultTitle = (String) CampDroidApp.getAppContext()
				.getResources().getText(R.string.app_name);
		// The title falls back to app_name when "home_page_title_first" is not stored.
		String title = pref.getString("home_page_title_first", defaultTitle);
		getSupportActionBar().setTitle(title);
		long id_encours =  pref.getLong("id_appli_encours",0);
		NodesBDD nodeBdd = new NodesBDD(this, String.valueOf(id_encours));
		nodeBdd.open();
		// Each resume opens the current database just to call setNotify.
		nodeBdd.setNotify();
		nodeBdd.close();
		}
	}

    private void refreshPage(int position) {
        // Only page 0 is handled. It is cast to ListFragment and refreshView reloads its banner,
        // which acts only for position 1.
        switch (position) {
            case 0: {
                Fragment f = mFragments.get(position);
                
                ((ListFragment) f).refreshView();
                break;
            }
        }
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Constructeurs
		SearchView searchView = new SearchView(getSupportActionBar()
				.getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search_query));
		searchView.setOnQueryTextListener(this);
		// Items action bar
		if ((MyGlobals.default_photoUrl != null)&& (!(MyGlobals.default_photoUrl.equals("")))){
			menu.add(0, CAMERA, 0,
					getResources().getString(R.string.camera_bar))
					.setIcon(R.drawable.device_access_camera).setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		menu.add(0, LOCATION, 0, getResources().getString(R.string.map_bar))
				.setIcon(R.drawable.map)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, SEARCH, 0, getResources().getString(R.string.search_bar))
				.setIcon(R.drawable.action_search).setActionView(searchView)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		// The home item is added only in multi_appli mode, matching the AccueilActivity switch in
		// onOptionsItemSelected.
		if (MyGlobals.multi_appli){
			menu.add(0, HOME, 0, getResources().getString(R.string.home_bar))
			.setIcon(R.drawable.home)
			.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		menu.add(0, PARAM, 0, getResources().getString(R.string.settings_bar))
				.setIcon(R.drawable.action_settings).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		//Fonction recherche
		Intent search = new Intent(this, MainActivity.class);
		// Submitting starts a new MainActivity with the query as "recherche", and its list tab
		// then shows the getNodesWithText hits. Returning true marks the submission as handled.
		search.putExtra("recherche", query);
		startActivity(search);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves text changes to the SearchView; nothing filters as the user
		// types.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CAMERA:
			Intent camera = new Intent(this, SendPhotoActivity.class);
			startActivity(camera);
			break;

		case LOCATION:
			Intent geoloc = new Intent(this, GeoLocActivity.class);
			startActivity(geoloc);
			break;
		case PARAM:
			Intent param = new Intent(this, Prefs.class);
			startActivity(param);
			break;
		case HOME:
			// Like the list tab's back button, this refuses to switch while MyGlobals.en_sync is
			// set. After either branch, control reaches default and breaks.
			if (MyGlobals.en_sync){
				Toast.makeText(CampDroidApp.getAppContext(), String.format(
						"Impossible de changer d'établissement, synchro en cours..."),
						Toast.LENGTH_SHORT)
						.show();
			}
			else {
				Intent page_accueil = new Intent(CampDroidApp.getAppContext(), AccueilActivity.class);
				page_accueil.putExtra("fromPref", true);
				startActivity(page_accueil);
				finish();
			}
		default:
			break;

		}
		return true;
	}

	class TestFragmentAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {

		public TestFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter asks getItem only when a page's fragment is first needed.
			// Returning the prebuilt list entry ties page i to mFragments.get(i).
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position];
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			 // Only page selection triggers any work; the two scroll callbacks are empty.
			 refreshPage(position);
		}


	}

}
