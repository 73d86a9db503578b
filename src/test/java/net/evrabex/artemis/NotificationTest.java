/*
 * Schedules local notifications through MobiActivity and checks both what the SharedPreferences
 * file "alarms" stores and what the AlarmManager shadow holds. Firing an alarm's PendingIntent
 * should post notification 1, and a boot broadcast should rebuild alarms from the stored entries
 * alone.
 */
package net.evrabex.artemis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;

import net.evrabex.Edge.EdgeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationTest extends GameTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * Read through the application, so the boot test sees entries without starting the game.
	 */
	private final SharedPreferences stored = app.getSharedPreferences("alarms", Context.MODE_PRIVATE);

	@Test
	public void scheduledNotificationIsStoredAndShownWhenItsAlarmFires() throws Exception {
		start();
		MobiActivity.scheduleLocalNotification("Lives", "Your lives are full", 60);
		MobiActivity.scheduleLocalNotification("Gift", "A gift waits", 120);
		// Each call adds one stored entry and one alarm.
		assertEquals(2, stored.getAll().size());
		assertEquals(2, alarms.getScheduledAlarms().size());

		// Sending the first alarm's operation runs the alarm as if it fired; idling lets the
		// resulting notification be posted.
		alarms.getScheduledAlarms().get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		String title = shown.extras.getString(Notification.EXTRA_TITLE);
		// Either title is accepted because which alarm comes first is not pinned, but the text
		// must belong to whichever title was shown.
		assertTrue(Arrays.asList("Lives", "Gift").contains(title));
		assertEquals(title.equals("Lives") ? "Your lives are full" : "A gift waits", shown.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull("a notification needs a small icon", shown.getSmallIcon());
		// Tapping the notification opens EdgeActivity.
		assertEquals(EdgeActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void clearingCancelsEveryAlarmAndEmptiesTheStore() {
		start();
		MobiActivity.scheduleLocalNotification("Lives", "Your lives are full", 60);
		MobiActivity.scheduleLocalNotification("Gift", "A gift waits", 120);
		MobiActivity.clearLocalNotifications();
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertTrue(stored.getAll().isEmpty());
	}

	@Test
	public void bootSetsTheStoredAlarmsAgain() {
		// An entry an hour ahead under key "7", stored in stringSetToString's form with title,
		// message and fireDate lines.
		long fireDate = System.currentTimeMillis() + 3_600_000;
		stored.edit().putString("7", MobiActivity.stringSetToString(new HashSet<String>(Arrays.asList(
				"title: Lives", "message: Your lives are full", "fireDate: " + fireDate)))).commit();

		// No start() here: the boot broadcast alone must set the alarm again.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		// The alarm must fire within 2000 ms of the stored fireDate.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - fireDate) < 2000);
		assertEquals("Lives", shadowOf(alarm.operation).getSavedIntent().getStringExtra("title"));
	}
}
