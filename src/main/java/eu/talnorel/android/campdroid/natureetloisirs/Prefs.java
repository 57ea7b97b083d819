package eu.talnorel.android.campdroid.natureetloisirs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Settings screen opened from MainActivity: sync frequency and page zoom, stored as strings for
 * BackgroundService, Tools.AjourPrefs and WebContentActivity; an entry that starts
 * InitialisationActivity; the last and next sync dates written by Tools.AjourPrefs.
 */
public class Prefs extends SherlockPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, so a manual update run from this screen shows its dates.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CampDroidApp.getAppContext());
		findPreference("LastUpdate").setSummary(prefs.getString("LastUpdate", ""));
		findPreference("NextUpdate").setSummary(prefs.getString("NextUpdate", ""));
	}
}
