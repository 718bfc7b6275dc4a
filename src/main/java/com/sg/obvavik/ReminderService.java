/*
 * Schedules up to three daily reminder alarms (morning, noon, evening) and posts a notification
 * when a stored note is flagged for the slot whose alarm fired. Every start first copies the
 * VOICE_NOTES preferences into MainActivity's static fields. A start carrying ALARM_EVENT then
 * scans the notes folder through readNote and either re-arms that slot for the next day or cancels
 * it. Any other start reconciles each slot's switch with its alert_* flag. The alert_* flags
 * record which slots have an alarm registered; slots 0, 1 and 2 use request codes 10, 20 and 30
 * and map to codes 5, 6 and 7 for removal.
 */
package com.sg.obvavik;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.util.Calendar;

public class ReminderService extends Service{
	NotificationManager notificationManager;
    /**
     * Fixed id, so each new alert notification replaces the previous one instead of stacking.
     */
    private int NOTIFICATION_ID = 19099;
    int deviceVersionNumber = Build.VERSION.SDK_INT;
    /**
     * Fetched and cached by registerAlarm on first use; removeAlart looks up its own instance.
     */
    AlarmManager am = null;
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before either branch, so setAlertsAlarm and resetAlarms both read the saved
		// switches and times from MainActivity's statics.
		readSettings(getSharedPreferences("VOICE_NOTES", Context.MODE_PRIVATE));
		if(intent != null && intent.getAction() != null && intent.getAction().equals("ALARM_EVENT")) {
			// Alarm intents carry the slot 0, 1 or 2 put there by setAlertsAlarm; isAlarmData
			// shifts it to 5 to 7.
			int filter = (Integer) intent.getExtras().get("ACTION");
			isAlarmData(filter);
		} else {
			resetAlarms();
		}
	    // If the process is killed, the system does not restart the service on its own; the
	    // registered alarms start it again.
	    return START_NOT_STICKY;
	}
	
	/**
	 * Copies the saved switches, and the alert_* flags of the armed slots, into MainActivity's
	 * static fields. Times are minutes since midnight and keep their current static value when
	 * unsaved.
	 */
	static void readSettings(SharedPreferences sp) {
		MainActivity.check_morning_time = sp.getBoolean("check_morning_time", false);
		MainActivity.check_noon_time = sp.getBoolean("check_noon_time", false);
		MainActivity.check_evening_time = sp.getBoolean("check_evening_time", false);
		MainActivity.alarm_morning_time = sp.getBoolean("alert_morning_time", false);
		MainActivity.alarm_noon_time = sp.getBoolean("alert_noon_time", false);
		MainActivity.alarm_evening_time = sp.getBoolean("alert_evening_time", false);
		MainActivity.morningtime = sp.getInt("morningtime", MainActivity.morningtime);
		MainActivity.noontime = sp.getInt("noontime", MainActivity.noontime);
		MainActivity.eveningtime = sp.getInt("eveningtime", MainActivity.eveningtime);
	}
	
	/**
	 * Posts the alert for the slot named by type and then plays the default notification sound,
	 * since the builder sets no sound. The tap intent opens MainActivity with the slot name in
	 * FILTER; request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent whose extra is
	 * replaced by the latest slot.
	 */
	private void notif(final String type) {
        // Create the intent that will fire if the user taps the notification
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("FILTER", type);
        PendingIntent contentIntent0 = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title_message = "Click to check '" + type + "' alerts...";
			final Notification notification =
	        		new Notification.Builder(getApplicationContext())
		        		.setContentTitle("Audio/Video Notes - Alerts")
		                .setContentText(title_message)
		                .setSmallIcon(R.drawable.stop72)
		                .setAutoCancel(true)
		                .setContentIntent(contentIntent0)
		                .build();

	        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        notificationManager.notify(NOTIFICATION_ID, notification);
	        playNotifSound(getApplicationContext());
    }
	
	/**
	 * Plays the default notification ringtone; any exception from lookup or playback is printed
	 * rather than thrown, so the notification already posted stands.
	 */
	static void playNotifSound(Context cnt) {
		try {
		    Uri notifi = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    Ringtone ringtone = RingtoneManager.getRingtone(cnt, notifi);
		    ringtone.play();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Arms slot type (0 morning, 1 noon, 2 evening) for its next occurrence and sets its alert_*
	 * flag. It does this only when the slot's switch is on and its time is above 0 minutes. Any
	 * other type, or a slot that is off or unset, does nothing and leaves the flag as it is.
	 */
	private void setAlertsAlarm (int type) {
		Intent broadcastIntent = new Intent(getApplicationContext(), ReminderService.class);
		broadcastIntent.setAction("ALARM_EVENT");
		broadcastIntent.putExtra("ACTION", type);
		// The calendar starts at the current moment with seconds zeroed, then its hour and minute
		// are replaced by the slot time.
		Calendar calendar = Calendar.getInstance();
		long currentTime = calendar.getTimeInMillis();
		calendar.set(Calendar.SECOND, 0);
		if(type == 0 && MainActivity.check_morning_time && MainActivity.morningtime > 0) {
			PendingIntent sender1 = PendingIntent.getService(getApplicationContext(), 10, broadcastIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			// Minutes since midnight split into hour and minute: 450 gives 7:30.
			calendar.set(Calendar.HOUR_OF_DAY, MainActivity.morningtime / 60);
	        calendar.set(Calendar.MINUTE, MainActivity.morningtime % 60);
    		long getScheduleTime = calendar.getTimeInMillis();
    		// Example: at 08:00 a 07:30 slot has already passed, so 24 hours are added and it
    		// fires tomorrow at 07:30; a time equal to now also rolls over.
    		if(getScheduleTime <= currentTime) getScheduleTime += AlarmManager.INTERVAL_DAY; 	//next day
    		registerAlarm(getScheduleTime, sender1);
    		getSharedPreferences("VOICE_NOTES", Context.MODE_PRIVATE).edit().putBoolean("alert_morning_time", true).commit();
		}
		if(type == 1 && MainActivity.check_noon_time && MainActivity.noontime > 0) {
			PendingIntent sender1 = PendingIntent.getService(getApplicationContext(), 20, broadcastIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			calendar.set(Calendar.HOUR_OF_DAY, MainActivity.noontime / 60);
	        calendar.set(Calendar.MINUTE, MainActivity.noontime % 60);
    		long getScheduleTime = calendar.getTimeInMillis();
    		if(getScheduleTime <= currentTime) getScheduleTime += AlarmManager.INTERVAL_DAY; 	//next day
    		registerAlarm(getScheduleTime, sender1);
    		getSharedPreferences("VOICE_NOTES", Context.MODE_PRIVATE).edit().putBoolean("alert_noon_time", true).commit();
		}
		if(type == 2 && MainActivity.check_evening_time && MainActivity.eveningtime > 0) {
			PendingIntent sender1 = PendingIntent.getService(getApplicationContext(), 30, broadcastIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			calendar.set(Calendar.HOUR_OF_DAY, MainActivity.eveningtime / 60);
	        calendar.set(Calendar.MINUTE, MainActivity.eveningtime % 60);
    		long getScheduleTime = calendar.getTimeInMillis();
    		if(getScheduleTime <= currentTime) getScheduleTime += AlarmManager.INTERVAL_DAY; 	//next day
    		registerAlarm(getScheduleTime, sender1);
    		getSharedPreferences("VOICE_NOTES", Context.MODE_PRIVATE).edit().putBoolean("alert_evening_time", true).commit();
		}
	}
	
	/**
	 * Cancelling first replaces any alarm held by the same pending intent. Before KitKat set() is
	 * exact. From KitKat on set() may be deferred, so setWindow limits delivery to the minute
	 * after the requested time.
	 */
	private void registerAlarm(long timeInMillis, PendingIntent sender) {
		if(am == null) am = (AlarmManager)(getSystemService(Context.ALARM_SERVICE));
	    if(sender != null) try { am.cancel(sender);} catch(Exception e) {}
	    if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
	        am.set(AlarmManager.RTC_WAKEUP,timeInMillis, sender);
	    } else {
	        am.setWindow(AlarmManager.RTC_WAKEUP,timeInMillis, 60000, sender);
	    }
	}
	
	/**
	 * Cancels the alarm for slot code 5, 6 or 7 and clears its alert_* flag; other values do
	 * nothing. The rebuilt pending intent matches the armed one because request code, target class
	 * and action agree, and extras are ignored when intents are compared, so the different ACTION
	 * value does not matter.
	 */
	private void removeAlart(int type) {
		Intent broadcastIntent = new Intent(this, ReminderService.class);
		broadcastIntent.setAction("ALARM_EVENT");
		AlarmManager am =
		        (AlarmManager)(this.getSystemService( Context.ALARM_SERVICE ));
		if(type == 5) {
			broadcastIntent.putExtra("ACTION", 5);
			PendingIntent sender1 = PendingIntent.getService(this, 10, broadcastIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(sender1);
			getSharedPreferences("VOICE_NOTES", Context.MODE_PRIVATE).edit().putBoolean("alert_morning_time", false).commit();
		}
		if(type == 6) {
			broadcastIntent.putExtra("ACTION", 6);
			PendingIntent sender1 = PendingIntent.getService(this, 20, broadcastIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(sender1);
			getSharedPreferences("VOICE_NOTES", Context.MODE_PRIVATE).edit().putBoolean("alert_noon_time", false).commit();
		}
		if(type == 7) {
			broadcastIntent.putExtra("ACTION", 7);
			PendingIntent sender1 = PendingIntent.getService(this, 30, broadcastIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(sender1);
			getSharedPreferences("VOICE_NOTES", Context.MODE_PRIVATE).edit().putBoolean("alert_evening_time", false).commit();
		}
	}

	/**
	 * Handles a fired alarm for slot 0 to 2 by looking for a note that wants that slot. If one
	 * does, it notifies, stores the slot code as ALARM_FILTER and re-arms the slot for the next
	 * day. If none does, the slot is cancelled, and resetAlarms arms it again on a later start
	 * that is not an alarm.
	 */
	private void isAlarmData(int filter) {
		// Shifts 0, 1 and 2 to the codes 5, 6 and 7 used by the switch below and by removeAlart.
		filter += 5;
		SharedPreferences sp = getSharedPreferences("VOICE_NOTES", Context.MODE_PRIVATE);
	    File folder = MainActivity.notesFolder();
	    File[] files = null;
	    try { files = folder.listFiles(); } catch(Exception e) {}
	    // An empty or unreadable folder returns here, leaving the slot's alert_* flag unchanged
	    // and registering no next alarm.
	    if(files == null || files.length <= 0) return;
		long CURRENT_TIME = System.currentTimeMillis();
		boolean found = false;
		for (File file : files) {
			// A null result means the file is not a note or has expired, so it is skipped.
			Option option = readNote(file, sp, CURRENT_TIME);
			if(option == null) continue;
	            // Time of day check
	            switch(filter) {
	            case 5: if(option.morning) found = true; break;
	            case 6: if(option.afternoon) found = true; break;
	            case 7: if(option.evening) found = true; break;
	            default:
	            	break;
	            }
	            // Stops at the first note flagged for the slot, since one match is enough to
	            // notify.
	            if(found) break;
	    }
		if(found) {
		    String mes = "Morning";
		    if(filter == 6) mes = "Noon";
		    else if(filter == 7) mes = "Evening";
		    notif(mes);
		    getSharedPreferences("VOICE_NOTES", Context.MODE_PRIVATE).edit().putInt("ALARM_FILTER", filter).commit();
		    setAlertsAlarm(filter - 5);
		} else {
		    removeAlart(filter);
		}
	}

	/**
	 * Builds a note's Option from the metadata stored under its file name, or returns null for a
	 * file that is not a note and for an expired note, which isExpired removes.
	 */
	static Option readNote(File file, SharedPreferences sp, long CURRENT_TIME) {
	    	// Skips hidden files, folders, and names ending in ori, thumb or icon.
	    	if(!file.isHidden() && !file.isDirectory() && !(file.getName().endsWith("ori")) && 
	    			!(file.getName().endsWith("thumb")) && !(file.getName().endsWith("icon"))) {
	    		String value = sp.getString(file.getName(), null);
	    		// A jpg with no metadata yields no Option; other files without metadata still
	    		// yield an Option with default flags.
	    		if(file.getName().endsWith("jpg") && value == null) return null;
	    		
	    		Option option = new Option(file.getName(), "0", file.getAbsolutePath(), false, false);
	    		if(value != null) {
	    			// Metadata is colon-separated: category, expiry, image, daily, morning,
	    			// afternoon, evening, then optional data, type, marked, selected and
	    			// lastModified; each later field is read whenever the string is long enough.
	    			String[] toks = value.split(":");
	    			if(toks.length > 6) {
	    				option.category = toks[0];
	    				option.expiry = toks[1];
	    				option.image = toks[2];
	    				// Any text other than exactly false counts as true here, while marked and
	    				// selected need exactly true. Example: cat:0:img:false:true:false:false
	    				// flags the morning slot only.
	    				option.daily = !toks[3].equals("false");
	    				option.morning = !toks[4].equals("false");
	    				option.afternoon = !toks[5].equals("false");
	    				option.evening = !toks[6].equals("false");
	    			}
	    			if(toks.length > 7) option.data = toks[7];
	    			if(toks.length > 8) {
	    				// An unparsable type or lastModified keeps the Option's default value.
	    				try { option.type = Integer.parseInt(toks[8]); } catch(Exception e) {}
	    			}
	    			if(toks.length > 9) option.marked = toks[9].equals("true");
	    			if(toks.length > 10) option.selected = toks[10].equals("true");
	    			if(toks.length > 11) {
	    				try { option.lastModified = Long.parseLong(toks[11]); } catch(Exception e) {}
	    				// One-time reminders lapse 30 hours after the last change
	    				if(option.lastModified > 0 && !option.daily && CURRENT_TIME - option.lastModified > 108000000L) {
	    					option.morning = false;
	    					option.afternoon = false;
	    					option.evening = false;
	    				}
	    			}
	    		}
	    		//Check if expired
	            if(MainActivity.isExpired(option.expiry, file.getName(), 
	            		option.image, sp)) return null;
	            return option;
	    	}
	    	return null;
	}

	/**
	 * For each slot, compares its switch with its alert_* flag: a slot that is on with no flag is
	 * armed, a slot that is off with a flag is cancelled, and matching states are left alone.
	 * Because setAlertsAlarm sets the flag only when it registers an alarm, a slot that is on with
	 * time 0 is tried again on each such start.
	 */
	private void resetAlarms() {
		boolean alertSet = getSharedPreferences("VOICE_NOTES", Context.MODE_PRIVATE).getBoolean("alert_morning_time", false);
		if(MainActivity.check_morning_time) {
			if(!alertSet) setAlertsAlarm(0);
		} else {
			if(alertSet) removeAlart(5);
		}
		alertSet = getSharedPreferences("VOICE_NOTES", Context.MODE_PRIVATE).getBoolean("alert_noon_time", false);
		if(MainActivity.check_noon_time) {
			if(!alertSet) setAlertsAlarm(1);
		} else {
			if(alertSet) removeAlart(6);
		}
		alertSet = getSharedPreferences("VOICE_NOTES", Context.MODE_PRIVATE).getBoolean("alert_evening_time", false);
		if(MainActivity.check_evening_time) {
			if(!alertSet) setAlertsAlarm(2);
		} else {
			if(alertSet) removeAlart(7);
		}
	}
}
