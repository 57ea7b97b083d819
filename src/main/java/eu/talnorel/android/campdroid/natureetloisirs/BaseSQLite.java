package eu.talnorel.android.campdroid.natureetloisirs;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

/**
 * Opens a base by file path under the package databases folder rather than through the helper
 * getters.
 */
public class BaseSQLite extends SQLiteOpenHelper {
		
		// Liste des champs à garder
	   private static final String COL_ID = "ID";
       private static final String COL_ID_PARENT = "id_parent";
       private static final String COL_SEQUENCE = "sequence";
       private static final String COL_TITRE1 = "titre1";
       private static final String COL_TITRE2 = "titre2";
       private static final String COL_RESUME = "resume";
       private static final String COL_HTML = "cle_html";
       private static final String COL_VIGNETTE = "cle_vignette";
       private static final String COL_DEBUT_PUB = "debut_pub";
       private static final String COL_FIN_PUB = "fin_pub";
       private static final String COL_DATE_ACTIVITE = "date_activite";
       private static final String COL_VIGNETTE_SHA1 = "vignette_sha1";
       private static final String COL_HTML_CONTENT = "html_content";
         
        private static final String TABLE_NODES = "NODES";
       
       private static final String CREATE_BDD = "CREATE TABLE " + TABLE_NODES
               + " (" + COL_ID + " INTEGER PRIMARY KEY, "+
               
               COL_ID_PARENT + " INTEGER NOT NULL, "+
               COL_SEQUENCE + " INTEGER, "+
               COL_TITRE1 + " TEXT NOT NULL, "+
               COL_TITRE2 + " TEXT, "+
               COL_RESUME + " TEXT, "+
               COL_HTML + " TEXT, "+
               COL_VIGNETTE + " BOOLEAN, "+
               COL_DEBUT_PUB + " BOOLEAN, "+
               COL_FIN_PUB + " TEXT, "+
               COL_DATE_ACTIVITE + " TEXT, "+
               COL_VIGNETTE_SHA1 + " TEXT, "+
               COL_HTML_CONTENT + " TEXT"+ ");";
       
       private static String TAG = "DataBaseHelper"; // Tag just for the LogCat window
       //destination path (location) of our database on device
       private String DB_PATH = ""; 
       /**
        * Both path fields belong to the instance, so each helper keeps the base it was made for.
        */
       private String DB_NAME ="";// Database name
       private SQLiteDatabase mDataBase; 
       private final Context mContext;

       /**
        * Constructor
        * Takes and keeps a reference of the passed context.
        */
       public BaseSQLite(Context context, String name,SQLiteDatabase.CursorFactory factory, int version) {
           super(context, name, factory, version);
				DB_PATH = "/data/data/" + context.getPackageName() + "/"
						+ "databases/";
				// si 0, on le remplace par le nom de base de la base par défaut
				if (name.equals("0.db") == true) {
					DB_NAME = MyGlobals.bdd_default + ".db";
				} else {
					DB_NAME = name;
				}
           this.mContext = context;
       }    

   
       /**
       * Simple open base function
       * @throws SQLException
       */
       public boolean openDataBase() throws SQLException{
           String myPath = DB_PATH + DB_NAME;
           // Opening by path creates the file if needed. This path skips onCreate and onUpgrade,
           // which only run through the helper own database getters.
           mDataBase = SQLiteDatabase.openDatabase(myPath, null,
        		   SQLiteDatabase.CREATE_IF_NECESSARY);
           return mDataBase != null;
       }
      
       public void deleteDataBaseFile() throws SQLException{
           String fullBaseName = DB_PATH + DB_NAME;           
           File file = new File(fullBaseName);
    	   // The result of delete is ignored. A missing file raises nothing.
    	   file.delete();
       }
      

       @Override
       public synchronized void close() {
        // Closes the base opened by openDataBase as well as the helper own connection.
        if(mDataBase != null)
            mDataBase.close();
        super.close();
       }


		/**
		 * Creates no table. The content of a base comes from synchronisation.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
		}


		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//La base doit re-etre remplacée
			 Log.d(TAG, "UPGRADE database de "+oldVersion+" à "+newVersion);
			 // The schema is not changed here. The flag asks the rest of the app to replace the
			 // base.
			 MyGlobals.need_refresh_database=true;
		}
		
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//La base doit re-etre remplacée
			 Log.d(TAG, "DOWNGRADE database de "+oldVersion+" à "+newVersion);
			MyGlobals.need_refresh_database=true;
			MyGlobals.downgrade_database=true;
		}

}
