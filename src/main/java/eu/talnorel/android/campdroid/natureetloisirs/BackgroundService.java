package eu.talnorel.android.campdroid.natureetloisirs;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundService extends Service {
	private Timer timer;

	@Override
	public void onCreate() {
		super.onCreate();
		timer = new Timer();
		Log.w("WEB", "Prog timer");
	}

	// Save the default preferences to file
	private boolean saveSharedPreferencesToFile(File dst) {
		boolean res = false;
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(new FileOutputStream(dst));
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			output.writeObject(pref.getAll().toString());
			res = true;
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if (output != null) {
					output.flush();
					output.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return (res);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The flag is static, so the timer is scheduled only once per running service, however
		// often the service is started; onDestroy clears it.
		if (!MyGlobals.service_ok) {
			MyGlobals.service_ok = true;
			final SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			Integer frequence;
			frequence = Integer
					.decode(pref.getString("frequency", "1440"));
			if (frequence > 0) {
				// For example, 1440 min × 60 × 1000 gives a period of 86,400,000 ms. A value of 0
				// or less schedules nothing.
				long period = (long) frequence * 60L * 1000L;
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						// en_sync keeps a tick from starting while another synchronisation is
						// running.
						if (!MyGlobals.en_sync) {
							Log.w("WEB", "Synchro en cours");
							// On récupère la dernière date de mise à jour de
							// l'appli en cours
							SharedPreferences preferences = PreferenceManager
									.getDefaultSharedPreferences(getBaseContext());
							long id_encours = preferences.getLong("id_appli_encours", 0);
							String LastUpdate = preferences.getString(
									MyGlobals.PREFIX_LAST_UPDATE + String.valueOf(id_encours), "");
							// The sync only runs once an 8-character last-update value is stored
							// for the current application. The empty default blocks it.
							if ((LastUpdate.length() == 8) & (Tools.isInternetOn() == true)) {
								// on autorise le timer à faire la synchro
								MyGlobals.en_sync = true;
								String nomBase;
								Boolean withoutError;
								nomBase = String.valueOf(id_encours);

								withoutError = true;
								// Id 0 stands for the default base.
								if (id_encours == 0) { // base par défaut
									nomBase = MyGlobals.bdd_default; // MyGlobals.bdd_default nom de base par défaut
								}
								try {
									NodesBDD nodeBdd = new NodesBDD(
											getApplicationContext(), nomBase);
									nodeBdd.open();

									try {
										// on passe la date de dernière mise à jour
										Tools.UpdateJson(nodeBdd, LastUpdate,
												false);
									} catch (Exception e) {
										withoutError = false;
										 e.printStackTrace();
									}

									nodeBdd.close();
								} catch (Exception e) {
									// problème rencontré lors de la syncho... on verifiera le timer
									// suivant
									withoutError = false;
									e.printStackTrace();
								}
								// Cleared on both success and failure, so the next tick can try
								// again.
								MyGlobals.en_sync = false;
								if (withoutError) {
									// Preferences are updated only after an error-free sync.
									Tools.AjourPrefs();
									Log.w("WEB", "Synchro effectuée");
								}
							}
						}
					}
				}, 15 * 1000L, period);
			}
		}
		// START_NOT_STICKY: the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		MyGlobals.service_ok = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
