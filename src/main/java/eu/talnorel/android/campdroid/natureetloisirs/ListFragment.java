/*
 * Shows one tab of a paged list, and the integer given to newInstance picks its content: 1 shows
 * the children of a parent node or text search results under a header row, 2 planning nodes, 3
 * alarm nodes with a long-press delete menu, 4 favourites, and any other value an empty list.
 * onCreate reads that integer from the arguments, and onCreateView then opens a NodesBDD for the
 * database chosen by the "id_appli_encours" preference, fills an ItemListAdapter and closes the
 * database again. onResume rebuilds the list for positions 1 and 4 through refresh and
 * getDataFavoris, and reloads the banner for position 1. A row tap reopens the database to decide
 * whether to go back, drill into the node's children or show the node's content.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.util.ArrayList;

public class ListFragment extends SherlockFragment{

	/**
	 * These four contact values are filled only by synchro_buttons, which every contact button
	 * listener and onConfigurationChanged call before the values are read. They are null until the
	 * first call.
	 */
	private String gps_button;
    private String email_button;
    private String website_button;
    private String phone_uri_button;
    
	/**
	 * Item ids for the menu built in onCreateContextMenu. Only MENU_SUPPRIMER triggers an action;
	 * MENU_RETOUR just reaches the final return true.
	 */
	private static final int MENU_SUPPRIMER 	= 1;
	private static final int MENU_RETOUR 		= 2;
	
	/**
	 * Tab kind read from the arguments in onCreate. It selects which query fills the list in
	 * onCreateView and getDataFavoris.
	 */
	int position;
	
	/**
	 * A new adapter replaces this one every time the list is rebuilt. nodeBdd is created in
	 * onCreateView and reused by the click listener, getDataFavoris and the context menu, and each
	 * of them opens and closes it around its own use.
	 */
	ItemListAdapter adapter;
	NodesBDD nodeBdd;
	ListView list;
	TextView emptyList;
	
	/**
	 * A factory is needed because onCreate reads "position" from the arguments bundle. An instance
	 * built with new and no arguments has no bundle there.
	 */
	public static ListFragment newInstance(int position) {
		ListFragment f = new ListFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		f.setArguments(args);

		return f;
	}
	
	//Methode pour mettre a jour les coordonnees (email, website, coord GPS ...
	private void synchro_buttons() {
		// Defaults come from string resources. When "synchro" is true, each stored preference
		// overrides its default. When a key is missing, getString returns the "echec" fallback and
		// the resource value is restored.
		SharedPreferences params = PreferenceManager
				.getDefaultSharedPreferences(CampDroidApp.getAppContext());
		// "synchro" defaults to false, so when nothing is stored all four values stay the resource
		// values.
		boolean synchro = params.getBoolean("synchro", false);
		String mail="";
		String url="";
		String phone="";
		String address="";
		//On recupere les parametres soit du pref soit en dur (R.string
		mail = getResources().getString(R.string.mail);
		url = getResources().getString(R.string.url);
		phone = getResources().getString(R.string.phone_api);
		address = getResources().getString(R.string.address);
	
		//On met a jour si la synchro est active
		if(synchro){
			// Example: synchro is true, "mail" is stored and "url" is not. email_button then gets
			// the stored mail and website_button gets R.string.url.
			mail = params.getString("mail", "echec");
			if (mail.equals("echec")) mail = getResources().getString(R.string.mail);
			url = params.getString("url", "echec");
			if (url.equals("echec")) url = getResources().getString(R.string.url);
			phone = params.getString("phone", "echec");
			if (phone.equals("echec")) phone = getResources().getString(R.string.phone_api);
			address = params.getString("positionGPS", "echec");
			if (address.equals("echec")) address = getResources().getString(R.string.address);
		}
		// All four fields are overwritten on every call, so a preference changed since the last
		// press is picked up on the next button press.
		email_button = mail;
		website_button = url;
		phone_uri_button = phone;
		gps_button = address;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout starts as the variant without a header. Only the list tab switches to the
		// header layout with the back and contact buttons, and only in multi_appli mode while
		// parent_searched still holds its initial "0" object.
		int resource = R.layout.itemlist_without_header;
		// "0" stands for the root level. The parent and search text come from the hosting
		// activity's intent, so they apply to the whole activity and not to this fragment alone.
		String parent_searched ="0";
		String recherche = null;
		//On verifie si on affiche le header
		if (position==1){
			//Fragment liste
			Bundle extra = getActivity().getIntent().getExtras();
			if (extra != null) {
				if( extra.getString("id_parent")!=null) parent_searched = extra.getString("id_parent");
				if( extra.getString("recherche")!=null) recherche = extra.getString("recherche");
				}
			if ((parent_searched == "0")&(MyGlobals.multi_appli)) resource = R.layout.itemlist_with_header;
		}
		
		// The view is inflated without a parent. Views that the chosen layout lacks come back null
		// from findViewById, which is why the header buttons are checked below.
		View v = 		inflater.inflate(resource, null);
		list = (ListView) v.findViewById(R.id.list);
		emptyList = (TextView) v.findViewById(R.id.empty_list);
		//Acces base de donnees
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(CampDroidApp.getAppContext());
		// The database to open is keyed by the current application id, which is 0 when none is
		// stored.
		long id_encours = pref.getLong("id_appli_encours", 0);
		nodeBdd = new NodesBDD(getActivity(),String.valueOf(id_encours));
		// The database is opened here and closed after every branch has filled the adapter. The
		// item click listener reopens it for each click.
		nodeBdd.open();
		//La liste est en position 1 donc soit recherche, soit enfants
		if (position==1){
			if (recherche==null){
				// Browse mode never shows the empty-text view, even when the parent has no
				// children.
				emptyList.setVisibility(View.GONE);
				// For a non-root parent, a synthetic row with id -1 carrying the parent's titles
				// is put first. Clicking that row finishes the activity. Example: parent 12 with 3
				// children gives 4 rows, and row 0 shows node 12's titles.
				Node retour = null;
				//Fragment liste
				Long parent = Long.parseLong(parent_searched);
				if (parent_searched != "0" ){
					Node nodeParent=	nodeBdd.getNodeWithID(parent);
					retour = new Node();
					retour.setId(-1L);
					retour.setTitre1(nodeParent.getTitre1());
					retour.setTitre2(nodeParent.getTitre2());
				}
				ArrayList<Node> nodes = nodeBdd.getNodesWithParent(parent);
				if (retour != null) nodes.add(0,retour);
				adapter = new ItemListAdapter(getActivity(), nodes);
				list.setAdapter(adapter);
			}
			else{
				// Search results also get a first row with id -1. Its second title is either the
				// empty-search text or the match count between two strings; for 5 matches it reads
				// good_search + " 5 " + good_search_2.
				ArrayList<Node> nodes = nodeBdd.getNodesWithText(recherche);
				Node ret_search = new Node();
				ret_search.setTitre1("Rech : ".concat(recherche));
				if (nodes.isEmpty()){
					ret_search.setTitre2(getResources().getString(R.string.empty_search));
				}
				else{
					ret_search.setTitre2(getResources().getString(R.string.good_search)+" "+nodes.size()+" "+getResources().getString(R.string.good_search_2));
				}
				ret_search.setId(-1L);
				nodes.add(0, ret_search);
				adapter = new ItemListAdapter(getActivity(), nodes);
				list.setAdapter(adapter);
			}

			// The back button exists only in the header layout. While MyGlobals.en_sync is set it
			// shows a toast and does nothing else. Otherwise it opens AccueilActivity with
			// "fromPref" set to true and finishes the hosting activity.
			ImageButton buttonBack = (ImageButton) v
					.findViewById(R.id.mainButtonBack);
			if (buttonBack != null) {
				buttonBack.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (MyGlobals.en_sync){
							Toast.makeText(CampDroidApp.getAppContext(), String.format(
									"Impossible de changer d'établissement, synchro en cours..."),
									Toast.LENGTH_SHORT)
									.show();
						}
						else {
							Intent intent = new Intent(CampDroidApp.getAppContext(), AccueilActivity.class);
							intent.putExtra("fromPref", true);
							startActivity(intent);
							getActivity().finish();
						}
					}
				});
			}

			ImageButton b2 = (ImageButton) v
					.findViewById(R.id.mainButtonCall);
			// Only mainButtonCall is checked for null. The email, website and directions buttons
			// are looked up inside this block, so a layout holding the call button is expected to
			// hold all three.
			if (b2 != null) {
				b2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						//MAJ contenu donnees vue
						synchro_buttons();
						//Composition directe numero
				        String uri = "tel:"+phone_uri_button ;
				        // ACTION_DIAL opens the dialer with the number already filled in but does
				        // not place the call. phone_uri_button was refreshed by synchro_buttons
				        // just above.
				        Intent intent = new Intent(Intent.ACTION_DIAL);
				        intent.setData(Uri.parse(uri));
				        startActivity(intent);
					}
				});
				ImageButton b3 = (ImageButton) v
						.findViewById(R.id.mainButtonEmail);
				b3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						//MAJ contenu donnees vue
						synchro_buttons();
						//Envoyer mail
						Intent i = new Intent(Intent.ACTION_SEND);
						String nom_appli = (String) getResources().getText(
								R.string.app_name);
						// The "message/rfc822" type limits the chooser to apps that handle mail.
						// The address is wrapped in a one-element array because EXTRA_EMAIL takes
						// a String array.
						i.setType("message/rfc822");
						i.putExtra(Intent.EXTRA_EMAIL,
								new String[] { email_button });
						i.putExtra(
								android.content.Intent.EXTRA_SUBJECT,
								"Demande d'information "
										+ nom_appli);
						i.putExtra(android.content.Intent.EXTRA_TEXT,"Envoyé depuis application "+ nom_appli);
						startActivity(Intent.createChooser(i, "Choisissez votre application mail"));
					}
				});
				ImageButton b4 = (ImageButton) v
						.findViewById(R.id.mainButtonWebsite);
				b4.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						//MAJ contenu donnees vue
						synchro_buttons();
						//Lancer navigateur directement sur site web
						Intent viewIntent =	  new Intent( "android.intent.action.VIEW",  
						         Uri.parse(  website_button)  );  
						startActivity(viewIntent);  
					}
				});
				ImageButton b5 = (ImageButton) v
						.findViewById(R.id.mainButtonDirections);
				b5.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						//MAJ contenu donnees vue
						synchro_buttons();
						//Lancer directement GPS sur position
						Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(
								"google.navigation:q="+gps_button));
						// The stored address or coordinates become the q parameter of a navigation
						// URI, taken as-is from gps_button.
						startActivity(i);
					}
				});
			}
		}else if(position==2){
			//Fragment planning
			ArrayList<Node> nodes = nodeBdd.getNodesPlanning();
			// Tabs 2, 3 and 4 follow the same pattern. An empty result hides the list and shows
			// emptyList with a message for that tab; otherwise the list is shown and the text is
			// hidden.
			if (nodes.isEmpty()){
				list.setVisibility(View.GONE);
				emptyList.setVisibility(View.VISIBLE);
				emptyList.setText(R.string.planning_empty);
			}else{
				list.setVisibility(View.VISIBLE);
				emptyList.setVisibility(View.GONE);
			}
			adapter = new ItemListAdapter(getActivity(), nodes);
			list.setAdapter(adapter);
		}else if(position==3){
			//Fragment notification
			ArrayList<Node> nodes = nodeBdd.getNodesAlarmes();
			if (nodes.isEmpty()){
				list.setVisibility(View.GONE);
				emptyList.setVisibility(View.VISIBLE);
				emptyList.setText(R.string.notify_empty);
			}else{
				list.setVisibility(View.VISIBLE);
				emptyList.setVisibility(View.GONE);
			}
			adapter = new ItemListAdapter(getActivity(), nodes);
			list.setAdapter(adapter);
			// Only the alarm tab registers its list for the long-press menu built in
			// onCreateContextMenu.
			registerForContextMenu(list);
		}
		else if(position==4){
			ArrayList<Node> nodes = nodeBdd.getNodesFavoris();
			if (nodes.isEmpty()){
				list.setVisibility(View.GONE);
				emptyList.setVisibility(View.VISIBLE);
				emptyList.setText(R.string.favorite_empty);
			}else{
				list.setVisibility(View.VISIBLE);
				emptyList.setVisibility(View.GONE);
			}
			adapter = new ItemListAdapter(getActivity(), nodes);
			list.setAdapter(adapter);
		}
		else{
			// Any other position gets an empty adapter, so the adapter calls below still have an
			// object to work on.
			ArrayList<Node> nodes = new ArrayList<Node>(0);
			adapter = new ItemListAdapter(getActivity(), nodes);
			list.setAdapter(adapter);
		}
		//Fermeture base de donnees
		nodeBdd.close();
		//Mise a jour adapter
		adapter.notifyDataSetChanged();
		// The position parameter here shadows the field and is the row index. The tapped node's
		// children are counted first. A row with id -1 finishes the activity, a node with children
		// starts a new MainActivity with "id_parent", and a leaf opens WebContentActivity with
		// "id_node".
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				nodeBdd.open();
				Node item = (Node) list.getAdapter().getItem(
						position);
				ArrayList<Node> nodesEnfants = nodeBdd
						.getNodesWithParent(item.getId());
				nodeBdd.close();
				if (item.getId() == -1L) {
					getActivity().finish();
				}
				else if (nodesEnfants.size() > 0) {
					//Si pere cree nouvelle activite avec id pere (MainActivity recherchera les enfants)
					Intent intent = new Intent(getActivity(),
							MainActivity.class);
					String id_parent = Long.toString(item.getId());
					intent.putExtra("id_parent",id_parent);
					startActivity(intent);
				} else {
					//Si pas pere
					Intent intent = new Intent(getActivity(),
							WebContentActivity.class);
					intent.putExtra("id_node", item.getId());
					startActivity(intent);
				}
			}
		});
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before onCreateView, so position is set when the view is built. getArguments
		// is null for an instance not made through newInstance.
		position = getArguments().getInt("position");
	}

	@Override
	public void onResume() {
		super.onResume();

		// refresh rebuilds the list data and refreshView then reloads the banner. Both use the
		// list, emptyList and nodeBdd set up in onCreateView.
		refresh();
		refreshView();
	}
	
	/**
	 * Repeats the list building of onCreateView, but only for positions 1 and 4, so that coming
	 * back to the tab shows current children, search hits or favourites. Other tabs keep the
	 * adapter built in onCreateView.
	 */
	public void getDataFavoris() {
		
		//Mise a jour de la BDD et construction liste
		nodeBdd.open();
		if(position==1){
			String parent_searched = "0";
			String recherche = null;
			//Passage parametre
			Bundle extra = getActivity().getIntent().getExtras();
			if (extra != null) {
				if( extra.getString("id_parent")!=null) parent_searched = extra.getString("id_parent");
				if( extra.getString("recherche")!=null) recherche = extra.getString("recherche");
			}
			//Si pas recherche
			if (recherche==null){
				emptyList.setVisibility(View.GONE);
				Node retour = null;
				//Fragment liste
				Long parent = Long.parseLong(parent_searched);
				if (parent_searched != "0" ){
					Node nodeParent=	nodeBdd.getNodeWithID(parent);
					retour = new Node();
					retour.setTitre1(nodeParent.getTitre1());
					retour.setId(-1L);
					retour.setTitre2(nodeParent.getTitre2());
				}
				ArrayList<Node> nodes = nodeBdd.getNodesWithParent(parent);
				if (retour != null) nodes.add(0,retour);
				adapter = new ItemListAdapter(getActivity(), nodes);
				list.setAdapter(adapter);
				}
				else{
					//Et recherche
					ArrayList<Node> nodes = nodeBdd.getNodesWithText(recherche);
					Node ret_search = new Node();
					ret_search.setTitre1("Rech : ".concat(recherche));
					if (nodes.isEmpty()){
						ret_search.setTitre2(getResources().getString(R.string.empty_search));
						// Logged only when the search finds nothing.
						Log.d("titre2", ret_search.getTitre2());
					}
					else{
						ret_search.setTitre2(getResources().getString(R.string.good_search)+" "+nodes.size()+" "+getResources().getString(R.string.good_search_2));
					}
					ret_search.setId(-1L);
					nodes.add(0, ret_search);
					adapter = new ItemListAdapter(getActivity(), nodes);
					list.setAdapter(adapter);
				}
		}else if(position==4){
			ArrayList<Node> nodes = nodeBdd.getNodesFavoris();
			if (nodes.isEmpty()){
				list.setVisibility(View.GONE);
				emptyList.setVisibility(View.VISIBLE);
				emptyList.setText(R.string.favorite_empty);
			}else{
				list.setVisibility(View.VISIBLE);
				emptyList.setVisibility(View.GONE);
			}
			adapter = new ItemListAdapter(getActivity(), nodes);
			list.setAdapter(adapter);
		}
		//Fermeture base de donnees
		nodeBdd.close();
		}

	/**
	 * Loads logoNavBarX.png from MyGlobals.cheminStockage when that file exists, and the bundled
	 * drawable otherwise. A layout without imageViewLogoNavbarX is left untouched.
	 */
	public void paramBackground(Configuration config) {
		ImageView banniere = (ImageView) getView()
				.findViewById(R.id.imageViewLogoNavbarX);
		if (banniere != null) {
			File file = new File(MyGlobals.cheminStockage, "logoNavBarX.png");
			if (file.exists()) {
				// decodeFile returns null for a file that is not a decodable image, and that
				// leaves the banner empty.
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				banniere.setImageBitmap(bitmap);
			} else {
				banniere.setImageResource(R.drawable.pub813058);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change, the banner is reloaded and the contact values are read
		// again.
		paramBackground(newConfig);
		synchro_buttons();
		}

	public void refreshView() {
		// Only the list tab can hold the banner view, so the other positions skip the file check.
		if (position == 1){
			Configuration config = getResources().getConfiguration();
			paramBackground(config);
		}
	}

	public void refresh() {
		// Called from onResume. It only delegates to getDataFavoris.
		getDataFavoris();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View vue,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, vue, menuInfo);

		// Both entries are added for every view registered for a context menu, and here only the
		// alarm list is registered.
		menu.add(0, MENU_SUPPRIMER, 0, "Supprimer la notification");
		menu.add(0, MENU_RETOUR, 0, "Retour");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (item.getItemId() == MENU_SUPPRIMER) {
			//Suppression notification
			nodeBdd.open();
			// The row index is used directly as an index into getAllAlarm(), so that list must
			// have the same order as getNodesAlarmes(). Example: a long press on the third row
			// unsets alarmes.get(2).
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int position = info.position;
			ArrayList<Alarme> alarmes=nodeBdd.getAllAlarm();
			nodeBdd.unsetAlarm(alarmes.get(position));
			// Once the alarm is removed, the notify flag is set if any alarm remains
			// (getFirstAlarm is non-null) and cleared otherwise.
			Alarme alarme =nodeBdd.getFirstAlarm();
			if (alarme!= null){
				nodeBdd.setNotify();
			}
			else{
				nodeBdd.unsetNotify();
			}
			nodeBdd.close();
			// The adapter is not updated here. Instead MainActivity is restarted with
			// "refresh_alarm" so it opens on the notification tab, and this activity finishes.
			Intent refresh = new Intent(getActivity(), MainActivity.class);
            refresh.putExtra("refresh_alarm", true);
			startActivity(refresh);
			getActivity().finish();
		}
		// Returns true for every item, so the selection is treated as handled.
		return true;
	} 
}
