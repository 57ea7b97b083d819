package eu.talnorel.android.campdroid.natureetloisirs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static fields hold app-wide state. Several initializers read app resources when the class loads,
 * so this class must not be touched before the application context is available.
 */
public class MyGlobals  {
	public final static String PREFIX_LAST_UPDATE="UP-";
	public final static String PREFIX_ENTITY_KEY="EK-";
	public static final String MEDIAS_RACINE="/twgo/";
	public static final String FIC_PARAMS="cookie.txt";

	
	public static final String DATABASE_DATE="20140225";

	
	public static boolean en_sync=false;
	public static long cookie;
	public static boolean service_ok=false;
	public static boolean affiche_pub=false;
	
	//force le refresh de la database
	public static boolean need_refresh_database=false;
	
	//permet de télécharger une version antérieure de la database
	public static boolean downgrade_database=false;
	
	//utilise un app manager
	public static final boolean multi_appli= CampDroidApp.getAppContext().getResources().getText(R.string.is_multi_app).equals("True");
	
	/**
	 * These are resource defaults. updateUrl replaces them with the values saved in preferences,
	 * when present.
	 */
	public static int default_zoom_map= CampDroidApp.getAppContext().getResources().getInteger(R.integer.zoom_map);

	public static int default_zoom_web= CampDroidApp.getAppContext().getResources().getInteger(R.integer.zoom_web);
	//photo utilisee pour centrer la carte
	public static String default_photoUrl ="";
	
	//chemin du stockage des photos
	public static String cheminStockage = "";

	// The system property "campdroid.backend" points the app at another backend, such as a stand-in
	// on this machine.
	public static String URL_Racine_Json = System.getProperty("campdroid.backend", "http://app-backend.example/");
	
	/**
	 * The code is wrapped in slashes, so a code "abc" becomes "/abc/", ready to sit between two
	 * URL segments. bdd_default keeps the same code without the slashes.
	 */
	public static String code_organisation="/" +CampDroidApp.getAppContext().getResources().getText(R.string.code_organisation)+"/";
	public static String entityKey="/" +CampDroidApp.getAppContext().getResources().getText(R.string.entityKey)+"/";

	public static String URL_Query_Json=URL_Racine_Json+"VsWA3rQmFB"+entityKey;        	//getinformation

	public static  String URL_Json_Cookie=URL_Racine_Json+"ATpjF2fLg4"+entityKey;   	   //get cookie

	public static String URL_Query_Json_Photo=URL_Racine_Json+"MparfroVb2"+entityKey;      //envoi de photo
	public static String URL_Query_Json_Diff=URL_Racine_Json+"SK63Uuwr5E"+entityKey;		//get differences

	public static String URL_Query_Json_Liste=URL_Racine_Json+"uA83ixYTGe"+entityKey; //getinformation des items d'un niveau donne
	public static String URL_Query_Json_Item=URL_Racine_Json+"RC6HTSNgiB"+entityKey; //getinformation d'un item

	public static String URL_Query_Json_Param=URL_Racine_Json+"u5YBvcBhuQ"+entityKey; //getparametres
	public static String URL_Query_Json_Pub=URL_Racine_Json+"fdyRZkUS4s"+entityKey; //getPub

	public static String URL_Query_Json_Compressed=URL_Racine_Json+"q7aHsk2W5y";

	public static String URL_Gallery=URL_Racine_Json+"show_galerie/";
	
	/**
	 * entityKey is set first because every keyed URL below is rebuilt by appending it. With key
	 * "abc", each of them ends in "/abc/". URL_Query_Json_Compressed carries no key and is left
	 * unchanged.
	 */
	public static void updateUrl(String key) 	{
		entityKey="/" +key+"/";
		URL_Query_Json=URL_Racine_Json+"VsWA3rQmFB"+entityKey;        	//getinformation
		URL_Json_Cookie=URL_Racine_Json+"ATpjF2fLg4"+entityKey;   	   //get cookie
		URL_Query_Json_Photo=URL_Racine_Json+"MparfroVb2"+entityKey;      //envoi de photo
		URL_Query_Json_Diff=URL_Racine_Json+"SK63Uuwr5E"+entityKey;		//get differences
		URL_Query_Json_Liste=URL_Racine_Json+"uA83ixYTGe"+entityKey; //getinformation des items d'un niveau donne
		URL_Query_Json_Item=URL_Racine_Json+"RC6HTSNgiB"+entityKey; //getinformation d'un item
		URL_Query_Json_Param=URL_Racine_Json+"u5YBvcBhuQ"+entityKey; //getparametres
		URL_Query_Json_Pub=URL_Racine_Json+"fdyRZkUS4s"+entityKey; //getPub
		URL_Gallery=URL_Racine_Json+"show_galerie/";

	      
	    //met à jour les paramètres selectionnables (zoom_map, zoom_web) 

		SharedPreferences param= PreferenceManager.getDefaultSharedPreferences(CampDroidApp.getAppContext()); 		  
		// 999 marks a missing preference, so the resource default stays. A stored 999 is treated
		// the same way.
		int z=param.getInt("zoom_map",999);
		 if (!(z==999)){ default_zoom_map=z;}
		   
		z=param.getInt("zoom_web",999);
		 if (!(z==999)){ default_zoom_web=z;}
		   
		//recupere les valeurs de reglage dans les preferences
		String st=param.getString("photoUrl","X");
		// "X" plays the same role for photoUrl: when it is absent, the current default is kept.
		if (!st.equals("X")){ default_photoUrl=st;} //photoUrl : centrage de la carte
	}
	
	/**
	 * This is the bare organisation code, without the slashes added to code_organisation.
	 */
	public static final String bdd_default=(String) CampDroidApp.getAppContext().getResources().getText(R.string.code_organisation);

	
}
