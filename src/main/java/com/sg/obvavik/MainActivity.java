package com.sg.obvavik;

import android.app.AlarmManager;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the notes of the VIDEO_NOTES folder. Opened from a reminder notification, its intent
 * carries "FILTER" = "Morning", "Noon" or "Evening", and the notes of that slot are highlighted.
 */
public class MainActivity extends ListActivity {

	static boolean check_morning_time = false;
	static boolean check_noon_time = false;
	static boolean check_evening_time = false;
	static boolean alarm_morning_time = false;
	static boolean alarm_noon_time = false;
	static boolean alarm_evening_time = false;
	/* Minutes since midnight; a time of 0 is never scheduled. */
	static int morningtime = 480;
	static int noontime = 720;
	static int eveningtime = 1080;
	static String[] sCategory = {"General", "Work", "Home", "Personal"};
	static String[] sLife = {"Never", "1 day", "7 days", "30 days", "365 days"};
	static MediaPlayer mediaPlayer = null;
	/* The options menu items 0, 1 and 2 flip these switches. */
	private static final String[] SWITCHES = {"check_morning_time", "check_noon_time", "check_evening_time"};

	SharedPreferences sp;
	shakeHandling shake;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("VOICE_NOTES", Context.MODE_PRIVATE);
		ReminderService.readSettings(sp);
		String filter = getIntent().getStringExtra("FILTER");

		List<Option> options = new ArrayList<Option>();
		File[] files = notesFolder().listFiles();
		if(files != null) {
			Arrays.sort(files);
			long now = System.currentTimeMillis();
			for(File file : files) {
				Option option = ReminderService.readNote(file, sp, now);
				if(option == null) continue;
				option.highlight = ("Morning".equals(filter) && option.morning)
						|| ("Noon".equals(filter) && option.afternoon)
						|| ("Evening".equals(filter) && option.evening);
				options.add(option);
			}
		}
		setListAdapter(new FileArrayAdapter(this, R.layout.list_row, options, this));

		// A shake stops the note that is playing.
		shake = new shakeHandling(this, new shakeHandling.OnShakeListener() {
			@Override
			public void onShake(int type) {
				stopSong();
			}
		}, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		shake.resume();
	}

	@Override
	protected void onPause() {
		shake.pause();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.morning).setCheckable(true);
		menu.add(0, 1, 0, R.string.noon).setCheckable(true);
		menu.add(0, 2, 0, R.string.evening).setCheckable(true);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(0).setChecked(check_morning_time);
		menu.findItem(1).setChecked(check_noon_time);
		menu.findItem(2).setChecked(check_evening_time);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String key = SWITCHES[item.getItemId()];
		sp.edit().putBoolean(key, !sp.getBoolean(key, false)).commit();
		ReminderService.readSettings(sp);
		startReminderService(this);
		return true;
	}

	static File notesFolder() {
		return new File(Environment.getExternalStorageDirectory().getPath(), "VIDEO_NOTES");
	}

	/**
	 * Plays VIDEO_NOTES/file and keeps the player in mediaPlayer. A file that cannot be played is
	 * logged and leaves mediaPlayer null.
	 */
	static void playSong(String file, MediaPlayer.OnCompletionListener listener, int type) {
		try
		{
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(new File(notesFolder(), file).getPath());
			if(listener != null) player.setOnCompletionListener(listener);
			player.prepare();
			player.start();
			mediaPlayer = player;
		}
		catch(Exception e)
		{
			Log.e("playSong", "Exc="+e);
		}
	}

	/* Stops the note that is playing, before a new one plays or on a shake. */
	static void stopSong() {
		// Any previous player is released before a new one starts, so only one recording plays
		// at a time. Release errors are ignored.
		if(MainActivity.mediaPlayer!=null)   
		{
			try
			{
				MainActivity.mediaPlayer.release();
			}
			catch(Exception e)
			{
				// release failures are ignored
			}
			MainActivity.mediaPlayer=null;
		}
	}

	/**
	 * Stores the note under its file name as the colon-separated string that
	 * ReminderService.readNote reads back; a null field is written as "null".
	 */
	static void storingOne(SharedPreferences sp, Option option) {
		sp.edit().putString(option.getName(), option.category + ":" + option.expiry + ":" + option.image
				+ ":" + option.daily + ":" + option.morning + ":" + option.afternoon + ":" + option.evening
				+ ":" + option.data + ":" + option.type + ":" + option.marked + ":" + option.selected
				+ ":" + option.lastModified).commit();
	}

	/** A plain start, which makes the service reconcile the alarms with the saved settings. */
	static void startReminderService(Context context) {
		context.startService(new Intent(context, ReminderService.class));
	}

	/**
	 * expiry is one of sLife's labels, whose leading number is the note's life in days, counted
	 * from the last change of its file; any other value never expires. An expired note is removed
	 * with its image and its metadata.
	 */
	static boolean isExpired(String expiry, String name, String image, SharedPreferences sp) {
		long days;
		try { days = Long.parseLong(expiry.split(" ")[0]); } catch(Exception e) { return false; }
		File file = new File(notesFolder(), name);
		if(System.currentTimeMillis() - file.lastModified() <= days * AlarmManager.INTERVAL_DAY) return false;
		file.delete();
		if(image != null && !image.equals("null")) new File(image).delete();
		sp.edit().remove(name).commit();
		return true;
	}
}
