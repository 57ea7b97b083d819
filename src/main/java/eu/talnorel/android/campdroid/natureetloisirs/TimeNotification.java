package eu.talnorel.android.campdroid.natureetloisirs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receiver d'intent appelé par une alarme pour envoyer une notification
 * 
 */
public class TimeNotification extends BroadcastReceiver {

    private NotificationManager nm;

    @Override
    public void onReceive(Context context, Intent intent) {
    	Bundle extra = intent.getExtras();
    
    	// récupération des informations à afficher sur la notification
    	String titre = extra.getString("titre");
    	// Bundle.getLong yields 0 when id_node is absent, so the activity then receives id 0.
    	Long  id = extra.getLong("id_node");
    	    	
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // création de la notification
        Notification notification = new Notification(R.drawable.icon,
                context.getString(R.string.app_name), System.currentTimeMillis());

        // création de l'intent qui lance l'activity WebContentActivity
        Intent intentTL = new Intent(context, WebContentActivity.class);
        intentTL.putExtra("id_node", id);
        // indique que l'activity est lancée depuis une notification
        intentTL.putExtra("notif", true);
        
        notification.setLatestEventInfo(context, titre,
                context.getString(R.string.notif_info), PendingIntent
                        .getActivity(context, 0, intentTL, Intent.FLAG_ACTIVITY_NEW_TASK));

        // la notification se ferme au clic et son signal se répète jusqu'à sa prise en compte
        notification.flags = Notification.FLAG_INSISTENT
                | Notification.FLAG_AUTO_CANCEL;
        // The id is always 1, so each alarm replaces the previous notification instead of adding
        // another.
        nm.notify(1, notification);

        // recréation de l'alarme
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // The received intent is rescheduled one day later (86,400,000 ms) with the same extras,
        // so the alarm repeats daily.
        am.set(AlarmManager.RTC_WAKEUP, System
                .currentTimeMillis() + android.text.format.DateUtils.DAY_IN_MILLIS,
                pendingIntent);
    }
}
