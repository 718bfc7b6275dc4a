/*
 * Drives MainActivity under Robolectric against real files in the notes folder and the shared
 * preferences it reads. Each test seeds notes with note(), whose meta string follows the
 * colon-separated field order storingOne writes, then builds the activity with start(), so
 * onCreate lists the notes from that state before any row is touched. row() makes the ListView lay
 * out its children, and the text, box and background helpers read one row's widgets.
 */
package com.sg.obvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * One day in milliseconds, the unit isExpired multiplies a note's life by; ReminderServiceTest
	 * imports it too.
	 */
	static final long DAY = AlarmManager.INTERVAL_DAY;

	/** Makes VIDEO_NOTES/name, changed age ms ago, with its metadata when meta is not null. */
	static File note(String name, String meta, long age) throws Exception {
		File file = new File(MainActivity.notesFolder(), name);
		file.getParentFile().mkdirs();
		file.createNewFile();
		// Backdating the file sets the age isExpired compares with the life, so an age of 2 * DAY
		// outlives a "1 day" note.
		file.setLastModified(System.currentTimeMillis() - age);
		if(meta != null) prefs().edit().putString(name, meta).commit();
		return file;
	}

	static SharedPreferences prefs() {
		// Same preferences file and mode as onCreate opens, so seeded values are what the activity
		// and the service read.
		return RuntimeEnvironment.getApplication().getSharedPreferences("VOICE_NOTES", Context.MODE_PRIVATE);
	}

	static MainActivity start(String filter) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if(filter != null) intent.putExtra("FILTER", filter);
		// setup() runs the create, start and resume steps, so the notes are listed and the shake
		// detector resumed before a test looks at rows.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static View row(MainActivity activity, int i) {
		ListView list = activity.getListView();
		// Populating first gives getChildAt laid-out row views to return.
		shadowOf(list).populateItems();
		return list.getChildAt(i);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static boolean box(View row, int id) {
		return ((CheckBox) row.findViewById(id)).isChecked();
	}

	static int background(View row) {
		return ((ColorDrawable) row.findViewById(R.id.list_item).getBackground()).getColor();
	}

	@After
	public void stopPlayer() {
		// Only the reference is cleared; because the field is static, a player left by one test
		// would otherwise appear as the current one in the next.
		MainActivity.mediaPlayer = null;
	}

	@Test
	public void listsNotesAndHighlightsTheNotificationSlot() throws Exception {
		long now = System.currentTimeMillis();
		note("2026_12_16 08-30-00.3gp", null, 0);
		// Fields in storingOne order: category Work, life 7 days, image null, daily true, morning
		// true, afternoon false, evening false, data 12, type 0, marked true, selected false, then
		// the change time.
		note("2026_12_16 09-00-00.3gp", "Work:7 days:null:true:true:false:false:12:0:true:false:" + now, 0);
		note("2026_12_16 10-00-00.jpg", null, 0);
		note("2026_12_16 11-00-00.mp4.thumb", null, 0);
		// Life "1 day" against an age of 2 * DAY, so this note is expected to be deleted while the
		// list is built.
		File expired = note("2026_12_16 12-00-00.3gp", "Home:1 day:null:true:true:false:false:0:0:false:false:" + now, 2 * DAY);

		MainActivity activity = start("Morning");

		// Two rows: the note without metadata and the Work note; the picture, the .thumb file and
		// the expired note are expected to be left out.
		assertEquals(2, activity.getListAdapter().getCount());
		View plain = row(activity, 0);
		assertEquals("2026/12/16", text(plain, R.id.TextView01));
		assertEquals("08:30:00", text(plain, R.id.TextView011));
		assertEquals("   0", text(plain, R.id.TextView02));
		assertEquals("Ct:null", text(plain, R.id.param1));
		assertFalse(box(plain, R.id.a));
		assertEquals(Color.parseColor("#6530a0"), background(plain));

		View work = row(activity, 1);
		assertEquals("09:00:00", text(work, R.id.TextView011));
		assertEquals("  12", text(work, R.id.TextView02));
		assertEquals("Ct:Work", text(work, R.id.param1));
		assertEquals("Ex:7 days", text(work, R.id.param2));
		assertTrue(box(work, R.id.a) && box(work, R.id.d) && box(work, R.id.e));
		assertFalse(box(work, R.id.b) || box(work, R.id.c));
		// Highlighted because the filter is Morning and this note's morning field is true.
		assertEquals(Color.GREEN, background(work));
		assertFalse(expired.exists());

		// Under the Noon filter the same Work note, whose afternoon field is false, falls back to
		// the plain background.
		assertEquals(Color.parseColor("#6530a0"), background(row(start("Noon"), 1)));
	}

	@Test
	public void tapOnAnImagePlaysAVoiceNoteAndReleasesTheLastOne() throws Exception {
		String first = note("2026_12_16 08-30-00.3gp", null, 0).getPath();
		String second = note("2026_12_16 09-00-00.3gp", null, 0).getPath();
		// Each file gets a 1000 ms length so the shadow player can prepare and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MainActivity activity = start(null);

		row(activity, 0).findViewById(R.id.img1).performClick();
		MediaPlayer player = MainActivity.mediaPlayer;
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(first), shadowOf(player).getDataSource());

		// Starting the second note is expected to release the first player, leaving it in state
		// END, and replace the static reference.
		row(activity, 1).findViewById(R.id.play_image).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(DataSource.toDataSource(second), shadowOf(MainActivity.mediaPlayer).getDataSource());
	}

	@Test
	public void aFileThatCannotBePlayedLeavesNoPlayer() throws Exception {
		note("2026_12_16 08-30-00.3gp", null, 0);
		// No media info is registered for this file, so playing it fails, playSong logs the
		// exception and mediaPlayer stays null.
		row(start(null), 0).findViewById(R.id.img1).performClick();
		assertNull(MainActivity.mediaPlayer);
	}

	@Test
	public void tapOnAVideoOrPictureOpensAViewer() throws Exception {
		String video = note("clip.mp4", null, 0).getPath();
		String picture = note("pic.jpg", null, 0).getPath();
		// A type 2 note is expected to open its picture path with .ori appended, so that sibling
		// file must exist.
		note("pic.jpg.ori", null, 0);
		// Type 1 with the video's path in the image field; the type 2 note below holds the
		// picture's path.
		note("2026_12_16 08-30-00.3gp", "General:Never:" + video + ":false:false:false:false:0:1:false:false:0", 0);
		note("2026_12_16 09-00-00.jpg", "General:Never:" + picture + ":false:false:false:false:0:2:false:false:0", 0);
		MainActivity activity = start(null);

		row(activity, 0).findViewById(R.id.img1).performClick();
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("video/mp4", viewer.getType());
		assertEquals(video, viewer.getData().toString());

		row(activity, 1).findViewById(R.id.img1).performClick();
		viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals("image/*", viewer.getType());
		assertEquals("file://" + picture + ".ori", viewer.getData().toString());
	}

	@Test
	public void aShakeStopsThePlayingNote() throws Exception {
		String path = note("2026_12_16 08-30-00.3gp", null, 0).getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		// The accelerometer is added before start, so the detector built in onCreate has a sensor
		// to listen to once resumed.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(accelerometer);
		MainActivity activity = start(null);
		row(activity, 0).findViewById(R.id.img1).performClick();
		MediaPlayer player = MainActivity.mediaPlayer;

		// Weak readings: the axis sum changes by 1 every 150 ms.
		for(int i = 0; i < 4; i++) {
			shake(shadowSensors, accelerometer, i % 2);
		}
		assertTrue(player.isPlaying());

		// Strong readings: a change of 40 in 150 ms is well above the threshold of 1000.
		for(int i = 0; i < 3; i++) {
			shake(shadowSensors, accelerometer, i % 2 * 40);
		}
		assertNull(MainActivity.mediaPlayer);
		// The shake reached stopSong, which released the player and cleared the field.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	private static void shake(ShadowSensorManager sensors, Sensor sensor, float x) throws Exception {
		// A real sleep, so the detector measures 150 ms between successive readings.
		Thread.sleep(150);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[] {x, 0, 0}).build());
	}

	@Test
	public void applyInTheBoxDialogStoresTheFlagsAndStartsTheReminders() throws Exception {
		// Morning switched on but not yet armed, the case in which apply is expected to start the
		// service.
		prefs().edit().putBoolean("check_morning_time", true).commit();
		// Stored flags: daily, morning and afternoon false, evening true, data 9, selected true.
		File file = note("2026_12_16 08-30-00.3gp", "Work:7 days:null:false:false:false:true:9:0:false:true:0", 0);
		MainActivity activity = start(null);
		View row = row(activity, 0);
		assertTrue(box(row, R.id.f));

		row.findViewById(R.id.boxes).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2026_12_16 08-30-00.3gp", ((TextView) dialog.findViewById(R.id.record_name)).getText().toString());
		((CheckBox) dialog.findViewById(R.id.ba)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.bd)).setChecked(true);
		assertTrue(((CheckBox) dialog.findViewById(R.id.a)).isChecked());
		dialog.findViewById(R.id.apply).performClick();

		assertFalse(dialog.isShowing());
		assertTrue(box(row, R.id.a) && box(row, R.id.d));
		assertFalse(box(row, R.id.b));
		assertTrue(box(row, R.id.f));
		String before = prefs().getString(file.getName(), null);
		// The two checked boxes turned daily and morning true; the prefix stops before the change
		// time, which is not compared.
		assertTrue(before.startsWith("Work:7 days:null:true:true:false:true:9:0:false:true:"));
		Option stored = ReminderService.readNote(file, prefs(), System.currentTimeMillis());
		assertTrue(stored.morning && stored.daily && stored.evening && stored.selected);
		assertFalse(stored.afternoon || stored.marked);
		assertEquals("9", stored.data);
		// Apply with the morning switch on and not armed is expected to start ReminderService.
		assertEquals(ReminderService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		row.findViewById(R.id.boxes).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.bb)).setChecked(true);
		// Cancel discards the change to bb: the row and the stored string stay as they were after
		// apply.
		dialog.findViewById(R.id.cancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(box(row, R.id.b));
		assertEquals(before, prefs().getString(file.getName(), null));
	}

	@Test
	public void applyStartsNothingWhenTheSlotIsSwitchedOffOrAlreadyArmed() throws Exception {
		note("2026_12_16 08-30-00.3gp", null, 0);
		checkMorningAndApply();
		// Second round: switched on, but alert_morning_time marks the slot as already armed.
		prefs().edit().putBoolean("check_morning_time", true).putBoolean("alert_morning_time", true).commit();
		checkMorningAndApply();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	private static void checkMorningAndApply() {
		row(start(null), 0).findViewById(R.id.boxes).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.ba)).setChecked(false);
		((CheckBox) dialog.findViewById(R.id.ba)).setChecked(true);
		dialog.findViewById(R.id.apply).performClick();
	}

	@Test
	public void theMenuFlipsAReminderSwitch() {
		MainActivity activity = start(null);
		// Item 0 selects SWITCHES[0], check_morning_time; the click stores it flipped from false
		// to true, rereads the settings into the statics and starts the service.
		shadowOf(activity).clickMenuItem(0);
		assertTrue(prefs().getBoolean("check_morning_time", false));
		assertTrue(MainActivity.check_morning_time);
		assertEquals(ReminderService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(0);
		assertFalse(prefs().getBoolean("check_morning_time", true));
		assertFalse(MainActivity.check_morning_time);
	}
}
