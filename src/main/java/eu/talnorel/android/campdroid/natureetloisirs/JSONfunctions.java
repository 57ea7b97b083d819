package eu.talnorel.android.campdroid.natureetloisirs;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Lecture d'une réponse JSON de l'API.
 */
public class JSONfunctions {

	/**
	 * GET on the url, body read as UTF-8. Returns null on a network or JSON error; callers then
	 * fall into their own catch.
	 */
	public static JSONObject getJSONfromURL(String url) {
		try {
			InputStream is = new URL(url).openStream();
			try {
				return new JSONObject(IOUtils.toString(is, "UTF-8"));
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.e("log_tag", "Erreur JSON " + url + " : " + e);
			return null;
		}
	}
}
