/*
 * Runs once at process start to set up ACRA crash reporting and shared state. It keeps the
 * application context and the device language in statics, so code without a Context can read them.
 * It also creates a media folder under the cache directory and publishes its path in
 * MyGlobals.cheminStockage.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import android.app.Application;
import android.content.Context;

import java.io.File;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class CampDroidApp extends Application {
	private static Context context;
	private static String langage;

	public static String getAppLangage() {
		return langage;
	}

	public static Context getAppContext() {
		return CampDroidApp.context;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The following line triggers the initialization of ACRA
		ACRA.init(this);

		CampDroidApp.context = getApplicationContext();
		CampDroidApp.langage = CampDroidApp.getAppContext().getResources().getConfiguration().locale.getLanguage();
		MyGlobals.cheminStockage = CampDroidApp.getAppContext().getCacheDir() + MyGlobals.MEDIAS_RACINE;
		final File photosDirectory = new File(MyGlobals.cheminStockage);
		if (!photosDirectory.isDirectory()) {
			try {
				photosDirectory.mkdirs();
			} catch (final Exception e) {
			}
		}
		// If mkdirs failed or threw, no folder exists, so the shared path is set to empty rather
		// than pointing at a missing folder.
		if (!photosDirectory.isDirectory()) {
			MyGlobals.cheminStockage = "";
		}
	}
}
