/*
 * Exercises ReminderService through Robolectric: run() creates the service and delivers one start
 * command, either a plain intent, which reconciles alarms with the saved switches, or an
 * ALARM_EVENT carrying a slot index, as a fired alarm would. Preferences and note files are seeded
 * with MainActivityTest's helpers, and results are read from the shadow alarm and notification
 * managers and from the alert_ flags the service writes.
 */
package com.sg.obvavik;

import static com.sg.obvavik.MainActivityTest.DAY;
import static com.sg.obvavik.MainActivityTest.note;
import static com.sg.obvavik.MainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {

	private static void run(Intent intent) {
		// create() then startCommand runs onCreate and a single onStartCommand with flags 0 and
		// start id 1.
		Robolectric.buildService(ReminderService.class, intent).create().startCommand(0, 1);
	}

	private static Intent fired(int slot) {
		// Slot 0 is morning and 1 is noon, as the FILTER values of the notifications below show.
		return new Intent("ALARM_EVENT").putExtra("ACTION", slot);
	}

	private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private static List<Notification> notifications() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void aPlainStartArmsASwitchedOnSlotAndCancelsASwitchedOffOne() {
		prefs().edit().putBoolean("check_morning_time", true).commit();
		Calendar next = Calendar.getInstance();
		long now = next.getTimeInMillis();
		next.set(Calendar.HOUR_OF_DAY, 8);
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// Expected trigger is the next 08:00, from morningtime 480 minutes; at 09:15 today's 08:00
		// has passed, so it moves to tomorrow.
		if(next.getTimeInMillis() <= now) next.add(Calendar.DATE, 1);

		run(new Intent());

		assertEquals(1, alarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// Milliseconds are dropped from the trigger before comparing, since the expected time has
		// none.
		assertEquals(next.getTimeInMillis(), alarm.getTriggerAtMs() / 1000 * 1000);
		// The alarm may fire anywhere within a one-minute window.
		assertEquals(60000, alarm.getWindowLengthMs());
		assertTrue(prefs().getBoolean("alert_morning_time", false));

		prefs().edit().putBoolean("check_morning_time", false).commit();
		run(new Intent());
		assertTrue(alarms().isEmpty());
		// Switching off cancels the alarm and clears the armed flag.
		assertFalse(prefs().getBoolean("alert_morning_time", true));
	}

	@Test
	public void aFiredSlotNotifiesAndRearmsWhenANoteAsksForIt() throws Exception {
		prefs().edit().putBoolean("check_morning_time", true).commit();
		// A daily reminder does not lapse with age.
		note("2026_12_16 08-30-00.3gp", "General:Never:null:true:true:true:false:0:0:false:false:"
				+ (System.currentTimeMillis() - 2 * DAY), 0);

		// Fields: daily, morning and afternoon true, change time two days back; firing morning
		// notifies and rearms.
		run(fired(0));

		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals("Click to check 'Morning' alerts...", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Morning", open.getStringExtra("FILTER"));
		assertEquals(5, prefs().getInt("ALARM_FILTER", 0));
		assertEquals(1, alarms().size());

		// The note's afternoon flag is also true, so firing noon leaves a single notification, now
		// for Noon.
		run(fired(1));
		assertEquals(1, notifications().size());
		assertEquals("Noon", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("FILTER"));
	}

	@Test
	public void aLapsedOrExpiredNoteDoesNotFireAndTheSlotIsCancelled() throws Exception {
		prefs().edit().putBoolean("check_morning_time", true).commit();
		run(new Intent());
		assertEquals(1, alarms().size());
		long now = System.currentTimeMillis();
		// Not daily and 31 hours old, this morning note is expected not to fire.
		note("2026_12_16 08-30-00.3gp", "General:Never:null:false:true:false:false:0:0:false:false:" + (now - 31 * AlarmManager.INTERVAL_HOUR), 0);
		// Life 1 day on a file two days old, so it is removed as expired.
		note("2026_12_16 09-00-00.3gp", "General:1 day:null:true:true:false:false:0:0:false:false:" + now, 2 * DAY);
		// split drops the empty tail, leaving six fields.
		note("2026_12_16 10-00-00.3gp", "General:Never:null:true:true:false:::", 0);

		run(fired(0));

		assertTrue(notifications().isEmpty());
		// With no note asking for the slot, its alarm is cancelled instead of rearmed.
		assertTrue(alarms().isEmpty());
		assertFalse(prefs().getBoolean("alert_morning_time", true));
	}

	@Test
	public void isExpiredRemovesANoteWhoseLifeHasRunOut() throws Exception {
		SharedPreferences sp = prefs();
		File image = note("old.jpg", null, 0);
		File old = note("2026_12_16 08-30-00.3gp", "meta", 2 * DAY);
		File never = note("2026_12_16 09-00-00.3gp", "meta", 2 * DAY);
		File young = note("2026_12_16 10-00-00.3gp", "meta", 2 * DAY);

		// "1 day" parses to 1, and an age of 2 days exceeds it, so the file, its image and its
		// metadata are removed.
		assertTrue(MainActivity.isExpired("1 day", old.getName(), image.getPath(), sp));
		assertFalse(old.exists() || image.exists() || sp.contains(old.getName()));

		// Neither "Never" nor "null" begins with a number, so parsing fails and nothing expires.
		assertFalse(MainActivity.isExpired("Never", never.getName(), "null", sp));
		assertFalse(MainActivity.isExpired("null", never.getName(), "null", sp));
		// Two days is within seven, so the note stays.
		assertFalse(MainActivity.isExpired("7 days", young.getName(), "null", sp));
		assertTrue(never.exists() && young.exists() && sp.contains(young.getName()));
	}
}
