/*
 * Turns an alarm broadcast into a status-bar notification. The "title" and "message" extras are
 * posted under notification id 1, with a tap action that opens the app's activity class. Because
 * the id is fixed, a new notification replaces any earlier one that is still shown.
 */
package net.evrabex.artemis;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LocalNotifAlarmReceiver extends BroadcastReceiver
{	
	@Override
	public void onReceive(Context context, Intent receivedIntent)
	{
		if (MobiBuildConfig.DEBUG) Log.e("","LocalNotifAlarmReceiver.onReceive()");
		
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);	
		Intent intent = new Intent(context, getActivityClass()); 
		// NEW_TASK lets the activity start from a receiver context. CLEAR_TOP reuses a running
		// instance instead of stacking another one on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The intent must carry extras, or getExtras returns null.
		Bundle extras = receivedIntent.getExtras();
		String title = extras.getString("title");
		String message = extras.getString("message");
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		Notification notif = builder.setContentIntent(pi)
				.setSmallIcon(getNotificationIcon())
				.setTicker(message)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(message)
				.build();
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		manager.notify(1, notif);
		
	}
	
	/**
	 * Subclasses can override this to open a different activity or to use their own icon below.
	 */
	protected Class<? extends Activity> getActivityClass() {
		return MobiApplication.getActivityClass();
	}
	
	protected int getNotificationIcon()	{
		return android.R.drawable.sym_def_app_icon;
	}	
}
