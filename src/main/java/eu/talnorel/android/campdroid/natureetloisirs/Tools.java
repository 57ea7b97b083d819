/*
 * Static helpers that keep the local content in step with the JSON server. The download helpers
 * (DownloadResourceWithoutUrl, DownloadDBWithoutUrl, DownloadResourceFromUrl, saveFile) read whole
 * responses into memory and report failure with null or false, so callers can keep their old data.
 * UpdateJson drives a sync in up to three passes: parameter items go through TraiteParamJson into
 * the default SharedPreferences; then, unless onlyOrga is set, items changed since LastUpdate go
 * through TraiteItemJson into NodesBDD; last, ids the server lists but the local base lacks are
 * fetched one by one. Shared state is the default SharedPreferences, the MyGlobals fields and the
 * files under MyGlobals.cheminStockage and the app's databases directory.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * regroupe des methodes utilitaires de l'application.
 *
 */
public class Tools {
	
	/*
	 * test la presence d'une connexion internet sur le device
	 * 
	 */
	public static boolean isInternetOn() {	
		// Uses the application context, so this static check needs no Context argument and works
		// outside any activity.
		ConnectivityManager connec = (ConnectivityManager) CampDroidApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);		
		
		NetworkInfo netInfo = connec.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when no network is active, so the null test must come
		// first; a network that exists but is still connecting also yields false.
		return netInfo != null && netInfo.isConnected();
	}
	
	/*
	 * appel de l'API JSON pour lire les infos de la base compressee
	 * 
	 */
	public static String[] getInfosCompressedDatabase(String key) {
		// The request path is the base URL followed by /key/cookie/language, all three filled in
		// by String.format.
		String urlJson = String.format(MyGlobals.URL_Query_Json_Compressed + "/%s/%s/%s", key, MyGlobals.cookie, CampDroidApp.getAppLangage());
    	JSONObject json = JSONfunctions.getJSONfromURL(urlJson);
    	String urlDatabase = "";
    	// These defaults are returned unchanged when result is false. If "url" is read but
    	// "last_update" is missing, the URL is kept and the date falls back to this default.
    	String lastUpdate = MyGlobals.DATABASE_DATE;
    	try {
			if (json.optBoolean("result")) {
				urlDatabase = json.getString("url");
				lastUpdate = json.getString("last_update");
			}
		} catch (JSONException e) {}	
    	// Index 0 holds the database URL (empty if none) and index 1 holds the last update date.
    	return new String[] {urlDatabase,lastUpdate};
	}
	
	/**
	 * idURL is a path relative to MyGlobals.URL_Racine_Json, such as "vignette/" plus a node id as
	 * built in TraiteItemJson.
	 */
	public static byte[] DownloadResourceWithoutUrl(String idURL) {
		URL url = null;
		try {
			url = new URL(MyGlobals.URL_Racine_Json+idURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return DownloadResourceFromUrl(url);
	}
	
	/**
	 * Unlike DownloadResourceWithoutUrl, idURL must already be a complete URL; nothing is
	 * prefixed.
	 */
	public static byte[] DownloadDBWithoutUrl(String idURL) {
		URL url = null;
		try {
			url = new URL(idURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return DownloadResourceFromUrl(url);
	}
	
	/*
	 *  methode de telechargement d'une ressource, renvoie null en cas d'erreur
	 * 
	 */
	public static byte[] DownloadResourceFromUrl(URL url) {
		byte[] result = null;
		try{			
			URLConnection ucon = url.openConnection();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			try {
				// The whole response is held in memory. It is read one byte at a time through the
				// buffered stream, so each read does not hit the network, into a buffer that
				// starts at 4096 bytes and grows as needed.
				ByteArrayBuffer baf = new ByteArrayBuffer(4096);
				int current = 0;	
				while ((current = bis.read()) != -1) baf.append((byte)current);
				return baf.toByteArray(); 							
			} finally {
				// Runs before the value from the try block is handed back, so the stream is closed
				// whether reading succeeds or fails.
				bis.close();
			}
		 } 
		catch (IOException e){
			// Any IOException, whether from opening, reading or closing, is logged and turns into
			// a null result.
			Log.e("DownloadResourceFromUrl","Error: "+e);
		}
		return result;	
	}
	
	
	/*
	 * methode de telechargement de la base de donnees zippee
	 * le contenu decompresse est ecrit dans le fichier <id>.db du repertoire databases
	 * 
	 */
	public static boolean DownloadDatabase(String url,long id, File db) {
		// A failed or empty download returns false before any file is opened, so an existing
		// database file is left as it was.
		byte[] db_array = null;
    	try {
    		db_array = DownloadDBWithoutUrl(url);
    		}
    	catch(Exception e){return false;}
    	if (db_array == null) return false;
    	
		BufferedOutputStream bs=null;
		
		ByteArrayInputStream is = new ByteArrayInputStream(db_array);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
		boolean ok = false;
		try {
			// Only the first entry of the archive is read; its name is not used and any further
			// entries are ignored.
			@SuppressWarnings("unused")
			ZipEntry ze = zis.getNextEntry();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// read returns -1 at the end of the current entry, so the loop collects exactly that
			// entry's uncompressed bytes.
			while ((count = zis.read(buffer)) != -1) {	
			    baos.write(buffer, 0, count);
			}
			final String filename = id+".db";
			byte[] bytes = baos.toByteArray();
			
			// The file is named after the id, so id 12 gives "12.db" in the app's databases
			// directory, next to SQLite databases opened by name.
			File dbFile = new File ("/data/data/" + CampDroidApp.getAppContext().getPackageName() + "/databases/", filename);
							
			// Opening the stream truncates any existing file of that name, so the old database is
			// replaced only once the archive has been fully read into memory.
			FileOutputStream fs = new FileOutputStream(dbFile);

			bs = new BufferedOutputStream(fs);
            bs.write(bytes);
            bs.close();
            // Set only after the write and the close both succeed, so a partial write leaves the
            // result false.
            ok = true;
		} catch (Exception e) {
			e.printStackTrace();
			// Releases the file handle when writing failed part way; an error while closing it is
			// ignored.
			if (bs != null) {
				try {
					bs.close();
				} catch (Exception e2) {}
			}
		}
		finally {
		    try {
				// Closing the zip stream also closes the byte streams beneath it. A failure here
				// returns false from the finally block, even after a successful write.
				zis.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return ok;		
	}
	
	/**
	 * Returns the Content-Length header value. URLConnection gives -1 when the server does not
	 * send one, and 0 is returned when the connection fails.
	 */
	public static int getFileSizeToDownload(String url_link){
		URL url = null;
		int file_size=0;
		try {
			url = new URL(url_link);
		}
		catch (MalformedURLException e){
			e.printStackTrace();
			}	
		try {
			URLConnection urlConnection = url.openConnection();
			// Only the connection and its headers are needed; the response body is never read.
			urlConnection.connect();
			file_size = urlConnection.getContentLength();
		}
		catch (IOException e){
			e.printStackTrace();
			}
		return file_size;
	}
	
	private static String getStringSansNull(String valeur) {
		// Turns the literal text "null", which getString yields for a JSON null, into an empty
		// string; every other value passes through unchanged.
		return ("null".equals(valeur) ? "" : valeur);
	}
	
	/**
	 * Returns whether the file was written; a failed download keeps the existing file.
	 */
	public static boolean  saveFile(String link, String name){
		// name is relative to MyGlobals.cheminStockage; for example "logoNavBarV.png" is written
		// directly under that storage path.
		try {
			URL url = new URL(link);
			byte [] image = DownloadResourceFromUrl(url);
			name = MyGlobals.cheminStockage + name;
			File file = new File(name);
			FileOutputStream outputStream;
			try {
				// Checking before the FileOutputStream is created is what keeps the old file:
				// opening it would truncate the file even if nothing were written.
				if (image == null) return false;
				outputStream = new FileOutputStream(file);
				try {
					outputStream.write(image);
					return true;
				} 
				finally {
					// The finally block runs before the true result leaves the method, so the file
					// is always closed; a close failure falls to the catch and yields false.
					outputStream.close();
				}
			} 
			catch (IOException e1) {
					e1.printStackTrace();
				}			
		} catch (MalformedURLException e) {
				Log.e("params","No URL for "+name);
			}
		// Reached after an IOException or a malformed link.
		return false;
	}
		
	public static void TraiteParamJson(JSONObject param,boolean update) {
		SharedPreferences params = PreferenceManager.getDefaultSharedPreferences(CampDroidApp.getAppContext());
		SharedPreferences.Editor editor = params.edit();
		String st;
		int zoom;
		// A missing or non-integer "zoom_map" falls back to the value in MyGlobals; "zoom_web"
		// below follows the same rule.
		int default_zoom_map = MyGlobals.default_zoom_map;
		try {
			zoom = param.getInt("zoom_map");
		} 
		catch(Exception e) {zoom = default_zoom_map;}
		editor.putInt("zoom_map", zoom);		
		int default_zoom_web = MyGlobals.default_zoom_web;
		try {
			zoom = param.getInt("zoom_web");
		} 
		catch(Exception e) {zoom = default_zoom_web;}
		editor.putInt("zoom_web", zoom);
		
		String default_photoUrl =  MyGlobals.default_photoUrl;
		try {
			st = param.getString("photoUrl");
		} 
		catch(Exception e) {st = default_photoUrl;}
		// A JSON null arrives as the text "null" and is stored as an empty string.
		editor.putString("photoUrl", st.equals("null") ? "" : st);
		
		// For these optional keys, a missing key throws before putString runs, so the value stored
		// by an earlier sync stays in the preferences.
		try {editor.putString("navbarColor", param.getString("navbarColor"));
		} catch(Exception e){}
		try {editor.putString("orga_ldescription", param.getString("orga_ldescription"));
		} catch(Exception e){}
		// The stored key "phone" is filled from the server key "phone_api".
		try {editor.putString("phone", param.getString("phone_api"));
		} catch(Exception e){}
		try {editor.putString("nom", param.getString("nom"));
		} catch(Exception e){}
		try {editor.putString("mail", param.getString("mail"));
		} catch(Exception e){}
		try {editor.putString("home_page_title_first", param.getString("home_page_title_first"));
		} catch(Exception e){}
		try {editor.putString("homeTitleBackgroundColor", param.getString("homeTitleBackgroundColor"));
		} catch(Exception e){}
		try {editor.putString("positionGPS", param.getString("positionGPS"));
		} catch(Exception e){}
		try {editor.putString("titre1_color", param.getString("titre1_color"));
		} catch(Exception e){}
		try {editor.putString("resume_color", param.getString("resume_color"));
		} catch(Exception e){}
		try {editor.putString("titre2_color", param.getString("titre2_color"));
		} catch(Exception e){}
		try {editor.putString("url", param.getString("url"));
		} catch(Exception e){}
		try {editor.putString("homeTitleColor", param.getString("homeTitleColor"));
		} catch(Exception e){}
		
		try {
			// The stored default "null" makes the first run always download the logo. The URL and
			// the file are refreshed only when the server URL changes; the flag stays set until
			// the file is written.
			final boolean changed = !params.getString("logoNavBarUrl_V", "null").equals(param.getString("logoNavbarAndroidV"));			
			if (changed) {
				editor.putString("logoNavBarUrl_V", param.getString("logoNavbarAndroidV"));
				editor.putBoolean("flag_navbarV", true);
				// If the download fails, the flag stays true in this editor. It is then committed
				// and picked up by the retry after commit below, and again on later syncs until
				// the file is written.
				if (saveFile(param.getString("logoNavbarAndroidV"), "logoNavBarV.png"))
					editor.putBoolean("flag_navbarV", false);
				}
			}
		catch(Exception e){}
		
		try {
			// Same rule as the vertical logo, using the horizontal URL, its own stored key, flag
			// and file.
			final boolean changed = !params.getString("logoNavBarUrl_H", "null").equals(param.getString("logoNavbarAndroidH"));		
			if (changed) {
				editor.putString("logoNavBarUrl_H", param.getString("logoNavbarAndroidH"));
				editor.putBoolean("flag_navbarH", true);
				if (saveFile(param.getString("logoNavbarAndroidH"), "logoNavBarH.png"))
					editor.putBoolean("flag_navbarH", false);
				}
			}
		catch(Exception e){}
		
		try {
			// logo X recopie si l'url a change ou si le fichier est absent
			final boolean changed = ( !(new File(MyGlobals.cheminStockage, "logoNavBarX.png").exists()) | !params.getString("logoNavBarUrl_X", "null").equals(param.getString("logoNavbarAndroidV")) );
			if (changed) {
				editor.putString("logoNavBarUrl_X", param.getString("logoNavbarAndroidV"));
				editor.putBoolean("flag_navbarX", true);
				if (saveFile(param.getString("logoNavbarAndroidV"), "logoNavBarX.png"))
					editor.putBoolean("flag_navbarX", false);
				}
			}
		catch(Exception e){Log.e("tag_dev_error","erreur copie http "+e.getMessage());}
		
		try {editor.putString("navbarColor", param.getString("navbarColor"));
		} catch(Exception e){}

		try {editor.putString("cellBackground_color", param.getString("cellBackground_color"));
		} catch(Exception e){}
		
		// The commit must come before the retries below, since they read flags and URLs back
		// through params rather than from the editor.
		editor.putBoolean("synchro",true);	
		editor.commit();		
		
		// Downloads again any logo whose flag is stored true, and stores the flag as false once
		// the file is written.
		if (params.getBoolean("flag_navbarV", false))
			{
			// Example: the vertical logo fails in the first attempt above, so flag_navbarV is
			// committed as true and one more download is tried here in the same call.
			String link = params.getString("logoNavBarUrl_V",null);
			if (link!=null && saveFile(link,"logoNavBarV.png")) {
				// A fresh editor is needed because the earlier one has already been committed.
				editor = params.edit();
				editor.putBoolean("flag_navbarV", false);
				editor.commit();
				}
			}
		// Same retry for the horizontal logo.
		if (params.getBoolean("flag_navbarH", false))
			{
			String link = params.getString("logoNavBarUrl_H",null);
			if (link!=null && saveFile(link,"logoNavBarH.png")) {
				editor = params.edit();
				editor.putBoolean("flag_navbarH", false);
				editor.commit();
				}
			}
		// Same retry for the X logo, using the URL stored under logoNavBarUrl_X.
		if (params.getBoolean("flag_navbarX", false))
			{
			String link = params.getString("logoNavBarUrl_X",null);
			if (link!=null && saveFile(link,"logoNavBarX.png")) {
				editor = params.edit();
				editor.putBoolean("flag_navbarX", false);
				editor.commit();
				}
			}
		
	}
	
	/**
	 * Returns the item's server id, or 0 when "id" is missing. A JSONException from a required key
	 * after the id is read ends processing early but still returns the id, and the node may then
	 * not be stored.
	 */
	public static long TraiteItemJson(NodesBDD nodeBdd, long cle_parent, JSONObject item,boolean update) {
		long cle_cloud = 0;
		
		try {	          
        	boolean html;
        	cle_cloud = item.getLong("id");
        	// Only the exact text "true" counts; any other value means the node has no HTML page.
        	html = item.getString("is_html").equals("true");
        	String vignette_sha1 = item.getString("vignette");
        	// The "vignette" key holds either the thumbnail's SHA1 or the text "false".
        	boolean vignette = !vignette_sha1.equals("false");       
    
        	// parsing de la date de l'evenement      	        	
        	Date dateObj = null;
        	Double lattitude = null;
        	Double longitude = null;
        	try {
	    		String date_event_st = item.getString("date_event");
	    		// An absent or unparsable event date leaves dateObj null, and the node is still
	    		// built.
	    		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    		dateObj = formater.parse(date_event_st);
            } catch(Exception e){}
	    	
        	// remplacement du parent si update
	    	final long id_parent = (update ? item.getLong("id_parent") : cle_parent);

        	// Titles and resume pass through getStringSansNull, so JSON nulls become empty
        	// strings; the two null arguments are filled by the setters below.
        	Node node = new Node(
        			id_parent,
        			item.getInt("sequence"), 
        			getStringSansNull(item.getString("titre1")),
        			getStringSansNull(item.getString("titre2")), 
        			getStringSansNull(item.getString("resume")),
        			html, 
        			vignette,
        			null,
        			null,
        			dateObj,
        			cle_cloud,
        			vignette_sha1);
        	
    		// gestion de la date de début de publication            
            try {
            	// A missing key makes getString throw, so the outer catch skips this step; a date
            	// that cannot be parsed is only logged and leaves the start date unset.
            	if (item.getString("debut_publication")!=null) {
            			SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date debut_pub = formater.parse(item.getString("debut_publication"));
                        node.setDate_debut_pub(debut_pub);
                    } 
                    catch (ParseException e1) {
                        e1.printStackTrace();
                    }
            	}
            	else {
            			node.setDate_debut_pub(null);
                }
            } 
            catch(Exception e){}
      
            // gestion de la date de fin de publication
            try {
        		// Same handling as the start date, applied to the end of publication.
        		if(item.getString("fin_publication")!=null) {
        			SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date fin_pub = formater.parse(item.getString("fin_publication"));
                        node.setDate_fin_pub(fin_pub);
                    } 
                    catch (ParseException e1) {
                        e1.printStackTrace();
                    }
        		}
            	else {node.setDate_fin_pub(null);}
            } 
            catch(Exception e){}
            
            // gestion du telephone
            try {
            	// A missing "phone" key throws and the telephone is simply not set.
            	if(item.getString("phone")!=null) {
            		node.setTelephone(item.getString("phone"));
            	}
            	else {
            		node.setTelephone(null);
            	}
            } 
            catch(Exception e){}
            
            // gestion de l'adresse
            try {
            	if(item.getString("address")!=null) {
            		node.setAdresse(item.getString("address"));
            	}
            	else {
            		node.setAdresse(null);
            	}
            } 
            catch(Exception e){}
            
            // gestion de la lattitude
            try {
            	// If "posLat" is missing or not a number, the catch sets lattitude, which is still
            	// null, so the node gets no latitude.
            	if(item.getString("posLat")!=null) {
            		lattitude = Double.parseDouble(item.getString("posLat"));
            		node.setLat(lattitude);
            	}
            	else {
            		node.setLat(null);
            	}
            } 
            catch(Exception e){
            	node.setLat(lattitude);
            }
            
            // gestion de la longi
            try {
            	if(item.getString("posLon")!=null) {
            		// Same as latitude: for example "abc" fails to parse and the longitude is set
            		// to null.
            		longitude = Double.parseDouble(item.getString("posLon"));
            		node.setLongi(longitude);
            	}
            	else {
            		node.setLongi(null);
            	}
            } 
            catch(Exception e){
            	node.setLongi(longitude);
            }
            
            // gestion de la gallery
            try {
            		// A missing or non-boolean "has_gallery" is treated as no gallery.
            		node.setGallery(item.getBoolean("has_gallery"));
                } 
            catch(Exception e){
            	node.setGallery(false);
            }
     
        	// sans appli en cours, le resume est un JSON dont on garde l'entityKey
	    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CampDroidApp.getAppContext());	    		
	    	// Applies only when id_appli_encours is 0 or absent and the resume is not empty. A
	    	// resume that is not valid JSON, or lacks entityKey, throws to the outer catch, and
	    	// the node is then not stored.
	    	if (pref.getLong("id_appli_encours", 0) == 0 && item.getString("resume")!=null && !getStringSansNull(item.getString("resume")).equals("")) {
	        	JSONObject resume = new JSONObject(item.getString("resume")); 
	        	node.setResume(resume.getString("entityKey"));	        		        	
	    	}
	    	
	    	// insertion ou mise a jour du noeud
	    	if (update) {
	        	// Acts as an upsert by server id: when no row is updated, the node is inserted
	        	// instead.
	        	if (nodeBdd.updateNode(cle_cloud,node)==0) {
	        		nodeBdd.insertNode(node);
	        		}
	        	}
	        
	    	else {nodeBdd.insertNode(node);}
        	
        	// recuperation de l'alarme eventuelle	    	
        	try {
        		// No "date_notification", or one that cannot be parsed, means no alarm is set for
        		// this node.
        		String date_notif = item.getString("date_notification");
        		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        		Date date_alarme = formater.parse(date_notif);
				Alarme alarme = new Alarme(cle_cloud, date_alarme);
				nodeBdd.setAlarm(alarme);
				// setNotify is called only after the alarm has been stored.
				nodeBdd.setNotify();
        	} 
        	  catch(Exception e){}
        	
        	
        	// recuperation de la vignette eventuelle
        	if (vignette && nodeBdd.notFound_SHA1(vignette_sha1)) {
	        	// The thumbnail is fetched only when its SHA1 is not stored yet, so nodes sharing
	        	// an image download it once; a failed download stores nothing.
	        	byte[] byteArray = DownloadResourceWithoutUrl("vignette/"+item.getString("id"));
	        	if (byteArray!=null) {
	        		nodeBdd.insertSHA1(vignette_sha1, byteArray);       		
	        		}
        		}
        	
        	// recuperation du texte du noeud au format HTML
        	if (html) {
        		// The page is requested by node id and current app language.
        		byte[] byteArray = DownloadResourceWithoutUrl("PYbpdQZv2E/"+item.getString("id")+"/"+CampDroidApp.getAppLangage());
        		// A failed download keeps the stored page.
        		if (byteArray!=null) {
        			// This text is stored only if the platform rejects the UTF8 charset name.
        			String html_st = "Impossible d'afficher cette page (encodage incorrect)";
        			try {
						html_st = new String(byteArray,"UTF8");
					} catch (UnsupportedEncodingException e2) {}
        			nodeBdd.updateNodeHtml(cle_cloud,html_st);
        			}
        		}	        	
            
     // fermeture du try correspondant au insert/update de noeud
		} catch (JSONException e) {}
        
		// The caller gets the server id even when later optional steps failed.
		return cle_cloud;
	}
	
	
	// maj de la date de prochaine synchro des prefs en fonction de la frequence saisie dans les prefs
    public static void AjourPrefs() {
			// Reads the sync frequency and writes the LastUpdate and NextUpdate display values.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CampDroidApp.getAppContext());
			
	    	// lecture de la frequence de maj en minutes dans les prefs
	    	Integer frequency = Integer.decode(prefs.getString("frequency", "0"));
	    	if (frequency == null) frequency = 0;
			
	        // mise à jour des dates de synchro LastUpdate et NextUpdate
	    	Calendar todayC = Calendar.getInstance();
	        Date today = todayC.getTime();
	        // LastUpdate is stored as a locale-formatted date and time, while NextUpdate keeps
	        // only the day.
	        String lastSyncDate = today.toLocaleString();
	        Format formatter = new SimpleDateFormat("yyyyMMdd");
	        String nextSyncDate;

	        if (frequency > 0) {
	        	long todayLong = today.getTime();
	        	// 60000 ms per minute. For example, a frequency of 90 adds 5,400,000 ms, and only
	        	// the resulting day, as yyyyMMdd, is kept.
	        	long afterLotOftime = todayLong + (60000L * frequency);
	        	Date afterLotOftimeDate = new Date(afterLotOftime);
	        	nextSyncDate =  formatter.format(afterLotOftimeDate);
	        } else {
	        	// A frequency of 0 or less stores "JAMAIS" instead of a date.
	        	nextSyncDate = "JAMAIS";
	        }
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("LastUpdate", lastSyncDate);
	        editor.putString("NextUpdate", nextSyncDate);
	        editor.commit();
	}
    
    // synchro des preferences et des noeuds
    public static void UpdateJson(NodesBDD nodeBdd, String LastUpdate, Boolean onlyOrga){
    	// lecture des parametres du service JSON
    	String urlJson = String.format(MyGlobals.URL_Query_Json_Param + "%s", CampDroidApp.getAppLangage());                                                           
    	// First pass: every parameter item is stored through TraiteParamJson, even when onlyOrga
    	// is true.
    	JSONObject json = JSONfunctions.getJSONfromURL(urlJson);
    	JSONArray items;
    	try {
			if(json.optBoolean("result")){
				items = json.getJSONArray("items");
				for(int i = 0; i < items.length(); i++) {
	        	JSONObject param = items.getJSONObject(i);
	        	TraiteParamJson(param,true);
		        }						    					
			}
		} catch (JSONException e) {
		}
    	
    	if (!onlyOrga) {
	    	// Ads are cleaned before nodes are synced; this and all later steps run only when
	    	// onlyOrga is false.
	    	nodeBdd.clean_Pub();
	    	
	    	// Update incrémental (ajout des enregistres crees ou modifes depuis le 'LastUpdate')
		    urlJson = String.format(MyGlobals.URL_Query_Json_Diff + "%s/%s/%s", MyGlobals.cookie, LastUpdate, CampDroidApp.getAppLangage());                                                                
		   	// Second pass: items created or changed since LastUpdate are upserted. With update set
		   	// to true, each item's own id_parent replaces the parent key.
		   	json = JSONfunctions.getJSONfromURL(urlJson);
	    	try {
				if(json.optBoolean("result")){
					items = json.getJSONArray("items");
					for(int i = 0; i < items.length(); i++) {
						final JSONObject item = items.getJSONObject(i);
						TraiteItemJson(nodeBdd,0, item,true);
					}						    					
				}
			} 
	    	catch (JSONException e) {
			}
	    	
	// Controle que la base locale ne manque pas d'enregistrement par rapport a la base distante 
    	urlJson = String.format(MyGlobals.URL_Query_Json_Liste + "%s", MyGlobals.cookie);                                                           
    	// Third pass: the server returns every current id as one string separated by ";".
    	json = JSONfunctions.getJSONfromURL(urlJson);
    	
    	try {
			if(json.optBoolean("result")){
					HashSet<Long> setDistant = new HashSet<Long>();
						String sItems = json.getString("items");
						// For example "3;7;12" becomes the set {3, 7, 12}.
						String[] stItems = sItems.split(";");
						for(int i = 0; i < stItems.length; i++) {
							setDistant.add(Long.parseLong(stItems[i]));
						}
						// on supprime les ID de la bd distante qui sont deja dans la base locale
						HashSet<Long> setLocal = nodeBdd.getAllIDs(sItems);
						// For example, with server ids {3, 7, 12} and local ids {3, 12}, only 7 is
						// left to fetch.
						if(setLocal!=null) setDistant.removeAll(setLocal);
						// reste les eventuels items manquants en local, à aller chercher via JSON
						Iterator<Long> iter = setDistant.iterator();
						while (iter.hasNext()) {
							String stId = String.valueOf(iter.next());
							// One request per missing id; each returned item is upserted the same
							// way as in the second pass.
							json = JSONfunctions.getJSONfromURL(String.format(MyGlobals.URL_Query_Json_Item + "%s/%s/%s", MyGlobals.cookie, stId, CampDroidApp.getAppLangage()));                                                           
					    	try {
								if(json.optBoolean("result")){
									items = json.getJSONArray("items");
									for(int i = 0; i < items.length(); i++) {
										final JSONObject item = items.getJSONObject(i);
										TraiteItemJson(nodeBdd,0, item,true);
										Log.i("log_tag", "item manquant en local récupéré par json :  " + item.getString("titre1"));
									}						    					
								}
							} catch (JSONException e) {}
					    	}
			}
		} catch (JSONException e){}
	
    	}
    }
    
    
    /**
     * Stores an ad only if its id is new, it has a thumbnail, its end date is absent or still
     * ahead, its linked node exists locally or its id_information is 0, and the image downloads.
     * Any missing key or parse error skips the ad without a trace.
     */
    public static void TraitePubJson(NodesBDD nodeBdd,JSONObject pub, boolean update) {    	
    		String id_string;
    		try {
            	id_string = pub.getString("id");
            	long id = Long.parseLong(id_string);            	
            	boolean pub_exist = nodeBdd.isPubExist(id);
        		
        		String info_string;
        		long id_info;
        		String color_button;
        		// Defaults to now, which is replaced only when an end date is present.
        		Date date_fin = Calendar.getInstance().getTime();

            	if(!pub_exist) {    
            		boolean vignette = !pub.getString("vignette").equals("false");
            		
            		if (vignette) {
            			String debut_publication;
                		String fin_publication;          			
            			SimpleDateFormat formatter = 
            					  new SimpleDateFormat("yyyy-MM-dd");
            			// Dates arrive as yyyy-MM-dd and are stored as yyyyMMddHHmmss, with the
            			// time part at midnight.
            			Format formater = new SimpleDateFormat("yyyyMMddHHmmss");
                		if (pub.getString("debut_publication")!=null) {
                			String debut_pub = pub.getString("debut_publication");
                			Date date_debut = formatter.parse(debut_pub);
                			debut_publication = formater.format(date_debut);
                		}
            			else {
                			debut_publication = null;
                		}
                		if (pub.getString("fin_publication")!=null) {
                			String fin_pub = pub.getString("fin_publication");
                			date_fin = formatter.parse(fin_pub);
                			fin_publication = formater.format(date_fin);
                		}
            			else
                		{fin_publication = null;}
            			Date today = Calendar.getInstance().getTime();            			
            			// The end date is parsed as midnight, so an ad whose end day is today
            			// fails the after test once the day has begun.
            			if ( date_fin.after(today) || fin_publication==null ) 
            			{
	            			if (pub.getString("button_color")!=null) {
	                			color_button = pub.getString("button_color");
	                		}
	            			else
	                			color_button = null;
	            			
	                		info_string = pub.getString("id_information");
	                		id_info = Long.parseLong(info_string);  
	            			// An id_information of 0 is accepted without a node check; any other
	            			// id must match a node already stored.
	            			if(nodeBdd.getNodeWithID(id_info)!=null || id_info==0)	{                  		
					        	byte[] byteArray = DownloadResourceWithoutUrl("vignette_pub/"+id_string);
					        	if (byteArray!=null) {
					        		Pub publicite = new Pub(id,id_info,debut_publication,fin_publication, byteArray, color_button);
			            			nodeBdd.setPub(publicite);
					        		}
	        				}
		            	} 
            		}
            	}	    
             }catch(Exception e){}
		}
    
}
