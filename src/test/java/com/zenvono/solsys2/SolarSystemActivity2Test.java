/*
 * Robolectric tests that go through the activity's lifecycle, views and menus. Each test starts
 * with launch(); most then call play(), which waits for the texture copy thread and presses Play.
 * Results are checked against the static fields of the GL2JNILib stub and against files in the
 * app's files directory. Those statics, like SolarSystemActivity2.language_id, outlive a single
 * test, so setUp clears them first.
 */
package com.zenvono.solsys2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

// Each job of the app, driven through SolarSystemActivity2's screen and menu as a user does;
// GL2JNILib, the scene engine's stand-in, shows what reached the engine.
@RunWith(RobolectricTestRunner.class)
public class SolarSystemActivity2Test {
	private final Context app = RuntimeEnvironment.getApplication();
	private SensorManager sensor_manager;
	private Sensor accelerometer;
	private ActivityController<SolarSystemActivity2> controller;
	private SolarSystemActivity2 activity;

	@Before
	public void setUp() {
		// Cleared before each test because the tests assert exact values, and a count or array
		// left by an earlier test would pass or fail them wrongly.
		SolarSystemActivity2.language_id = 0;
		GL2JNILib.files_path = null;
		GL2JNILib.chapter_id = 0;
		GL2JNILib.sensors = null;
		GL2JNILib.solve_count = 0;
		GL2JNILib.rollback_count = 0;
		sensor_manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Registers an accelerometer with the shadow sensor manager, so the activity has a sensor
		// to register its listener on.
		shadowOf(sensor_manager).addSensor(accelerometer);
	}

	@After
	public void tearDown() {
		// Every test calls launch(), so controller is set; this runs the activity through pause,
		// stop and destroy.
		controller.pause().stop().destroy();
	}

	private void launch() {
		// setup() runs create, start, resume and makes the activity visible.
		controller = Robolectric.buildActivity(SolarSystemActivity2.class).setup();
		activity = controller.get();
	}

	private RelativeLayout layout() {
		return activity.findViewById(R.id.m_relative_layout);
	}

	private ProgressBar awaitCopy() throws InterruptedException {
		ProgressBar progress = activity.findViewById(R.id.m_progress);
		// Waits up to 1000 × 5 ms, about 5 s, idling the main looper so that progress updates
		// posted by the copy thread run. If the copy is slower, the bar is returned below 100, and
		// only the first test asserts 100.
		for (int i = 0; i < 1000 && progress.getProgress() < 100; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return progress;
	}

	private GL2JNIView play() throws InterruptedException {
		awaitCopy();
		activity.findViewById(R.id.play_button).performClick();
		// The GL view is looked up by id 1, the id the activity gives it when Play adds it.
		return activity.findViewById(1);
	}

	private void tilt(Sensor sensor, float... values) {
		shadowOf(sensor_manager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
	}

	@Test
	public void launchShowsTheSplashAndCopiesTheTexturesKeepingFilesAlreadyThere() throws Exception {
		String[] names = app.getAssets().list("tex");
		assertTrue(names.length > 1);
		File tex = new File(app.getFilesDir(), "tex");
		tex.mkdirs();
		// Overwrites the first texture before launch, so the test shows that the copier leaves an
		// existing file alone.
		Files.write(new File(tex, names[0]).toPath(), "kept".getBytes());

		launch();
		// The splash layout's three children and its background are in place before the copy ends.
		assertEquals(3, layout().getChildCount());
		assertTrue(layout().getBackground() != null);

		assertEquals(100, awaitCopy().getProgress());
		assertEquals("kept", new String(Files.readAllBytes(new File(tex, names[0]).toPath())));
		// Starts at 1 because names[0] must still hold "kept".
		for (int i = 1; i < names.length; i++) {
			try (InputStream asset = app.getAssets().open("tex/" + names[i])) {
				assertArrayEquals(names[i], asset.readAllBytes(), Files.readAllBytes(new File(tex, names[i]).toPath()));
			}
		}
	}

	@Test
	public void playWaitsForTheCopyThenStartsTheEngineInTheSavedScene() throws Exception {
		AssetManager assets = app.getAssets();
		// The copy thread waits for this lock at its first asset look-up, so Play comes before the copy ends.
		synchronized (assets) {
			launch();
			assertSame(assets, activity.getAssets());
			// Pressed while the copy is held up, Play changes nothing: the splash's three children
			// stay.
			activity.findViewById(R.id.play_button).performClick();
			assertEquals(3, layout().getChildCount());
			// The scene chosen before Play is what later reaches the engine as chapter 5.
			shadowOf(activity).clickMenuItem(R.id.scene5);
		}

		GL2JNIView view = play();
		assertEquals(1, layout().getChildCount());
		assertSame(view, layout().getChildAt(0));
		assertNull(layout().getBackground());

		// The renderer is read from GLSurfaceView's private mRenderer field, and its callbacks are
		// called directly in the order the GL thread would call them.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 640, 480);
		renderer.onDrawFrame(null);
		assertEquals(activity.getFilesDir().getPath(), GL2JNILib.files_path);
		assertEquals(640, GL2JNILib.width);
		assertEquals(480, GL2JNILib.height);
		// Defaults when no preference is set: size 16, shadows and FBO on, scale 1.0, English.
		assertEquals(16, GL2JNILib.scene_size);
		assertEquals(0, GL2JNILib.offset);
		assertEquals(1, GL2JNILib.shadows);
		assertEquals(1, GL2JNILib.render_fbo);
		assertEquals(1.0f, GL2JNILib.fbo_scale, 0);
		assertEquals(0, GL2JNILib.language_id);
		assertEquals(5, GL2JNILib.chapter_id);
	}

	@Test
	public void sceneRewritesTheConfigAndTellsTheRunningEngine() throws Exception {
		launch();
		play();
		File config = new File(activity.getFilesDir(), "config.txt");
		// A config that is short and holds a non-number line.
		Files.write(config.toPath(), "0\n6\nx\n9\n".getBytes());

		shadowOf(activity).clickMenuItem(R.id.scene3);
		List<String> lines = Files.readAllLines(config.toPath());
		assertEquals(26, lines.size());
		// Traced from the asserts: "0" becomes "1", "6" becomes the chosen 3, "x" becomes 0, "9"
		// is kept, and the missing fifth line is written as 0. The file is then filled out to 26
		// lines.
		assertEquals(Arrays.asList("1", "3", "0", "9", "0"), lines.subList(0, 5));
		assertEquals(3, GL2JNILib.chapter_id);
	}

	@Test
	public void solveAndResetReachTheEngine() throws Exception {
		launch();
		play();
		shadowOf(activity).clickMenuItem(R.id.solve);
		assertEquals(1, GL2JNILib.solve_count);
		shadowOf(activity).clickMenuItem(R.id.reset);
		assertEquals(1, GL2JNILib.rollback_count);
	}

	@Test
	public void optionsShowsThePreferencesAndHandsTheClampedValuesToTheEngine() throws Exception {
		launch();
		play();
		shadowOf(activity).clickMenuItem(R.id.options);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Options starts MyPreferences for a result; the screen is built from the captured intent
		// to edit its preferences.
		assertEquals(MyPreferences.class.getName(), intent.getComponent().getClassName());
		MyPreferences screen = Robolectric.buildActivity(MyPreferences.class, intent).setup().get();
		CheckBoxPreference manual_size = (CheckBoxPreference) screen.findPreference("manual_size");
		EditTextPreference scene_size = (EditTextPreference) screen.findPreference("scene_size");
		EditTextPreference gravity_scale = (EditTextPreference) screen.findPreference("gravity_scale");
		CheckBoxPreference fbo = (CheckBoxPreference) screen.findPreference("fbo_checkbox");
		CheckBoxPreference shadows = (CheckBoxPreference) screen.findPreference("shadows_checkbox");
		// Defaults from the preference XML: manual size off, accelerometer 60, gravity 1.0, FBO
		// and shadows on.
		assertFalse(manual_size.isChecked());
		assertEquals("60", ((EditTextPreference) screen.findPreference("accelerometer_freq")).getText());
		assertEquals("1.0", gravity_scale.getText());
		assertTrue(fbo.isChecked());
		assertTrue(shadows.isChecked());

		manual_size.setChecked(true);
		scene_size.setText("40");
		// Each receiveResult makes the activity reread the preferences. With manual size on, 40 is
		// passed through unchanged.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(40, GL2JNILib.scene_size);
		scene_size.setText("200");
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		// 200 reaches the engine as 80.
		assertEquals(80, GL2JNILib.scene_size);
		scene_size.setText("abc");
		shadows.setChecked(false);
		fbo.setChecked(false);
		gravity_scale.setText("-2");
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		// An unparsable size leaves the engine's size at 80, while the two checkboxes turning off
		// reach it as 0.
		assertEquals(80, GL2JNILib.scene_size);
		assertEquals(0, GL2JNILib.shadows);
		assertEquals(0, GL2JNILib.render_fbo);

		tilt(accelerometer, 1, 2, 3);
		// Gravity scale -2 makes each value -2 times the result at scale 1.0. The next test gives
		// (-15, -45, 30) at scale 1.0, which becomes (30, 90, -60) here.
		assertArrayEquals(new float[] {30, 90, -60}, GL2JNILib.sensors, 0);
	}

	@Test
	public void tiltIsMappedToTheSceneAxesAndScaled() throws Exception {
		launch();
		tilt(accelerometer, 1, 2, 3);
		// Before Play there is no GL view, and nothing reaches the engine.
		assertNull(GL2JNILib.sensors);

		play();
		tilt(accelerometer, 1, 2, 3);
		assertArrayEquals(new float[] {-15, -45, 30}, GL2JNILib.sensors, 0);
		tilt(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE), 4, 5, 6);
		// A gyroscope event leaves the last accelerometer values in place.
		assertArrayEquals(new float[] {-15, -45, 30}, GL2JNILib.sensors, 0);
	}

	@Test
	public void languageChangeReachesTheRunningEngineAndOtherLanguagesGiveEnglish() throws Exception {
		SolarSystemActivity2.language_id = 1; // left by an earlier run in German
		launch();
		play();
		// The locale here is English, so launching resets the leftover 1 to 0.
		assertEquals(0, SolarSystemActivity2.language_id);
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.setLocale(Locale.GERMAN);
		controller.configurationChange(config);
		// The same instance shows the activity handles the locale change itself instead of being
		// recreated, and passes the new language to the running engine.
		assertSame(activity, controller.get());
		assertEquals(1, GL2JNILib.language_id);
		config.setLocale(Locale.ENGLISH);
		controller.configurationChange(config);
		assertEquals(0, GL2JNILib.language_id);
	}

	@Test
	public void pauseDropsTheAccelerometerAndResumeTakesItAgain() throws Exception {
		launch();
		play();
		assertTrue(shadowOf(sensor_manager).hasListener(activity, accelerometer));
		controller.pause();
		// Pausing unregisters the activity's accelerometer listener, and the resume after a
		// restart registers it again.
		assertFalse(shadowOf(sensor_manager).hasListener(activity, accelerometer));
		controller.stop().saveInstanceState(new Bundle()).restart().resume();
		assertTrue(shadowOf(sensor_manager).hasListener(activity, accelerometer));
	}
}
