/*
 * Shows a start screen with a progress bar and a play button while a background thread copies the
 * "tex" asset folder into the app's files directory. Once the copy has finished, pressing play
 * swaps that screen for a GL2JNIView built from the scene size, shadow, FBO and language settings.
 * Accelerometer readings are remapped to the display rotation, scaled and sent to the view. A
 * chapter picked from the menu is written to config.txt in the files directory and read back when
 * the view is created. Settings changed on the preferences screen are re-read and pushed to a
 * running view.
 */
package com.zenvono.solsys2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Acts as its own SensorEventListener: it registers in onResume and set_view and unregisters in
 * onPause.
 */
public class SolarSystemActivity2 extends AppCompatActivity implements SensorEventListener {
	private final String TAG = "moons";
	private GL2JNIView m_view = null;
	private ProgressBar mProgress;
    private Button play_button;
    protected RelativeLayout relativeLayout;
    private TextView textv;
    static final int EDIT_PREFS_REQUEST = 0;
    protected ArrayAdapter<CharSequence> m_adapter;
	String fpath;

	private SensorManager sensor_manager = null;
	private Sensor accelerometer;
	/**
	 * Kept between 10 and 100 by update_prefs and turned into a period in microseconds, e.g. 60 Hz
	 * gives (1000/60)*1000 = 16 * 1000 = 16000 because of integer division.
	 */
	private int accelerometer_freq = 60; // in hz
	/**
	 * While this stays false, offset stays 0; when true, offset becomes 50 dp in pixels.
	 */
	private boolean make_offset = false;
	private int offset = 0; // in px
	private int chapter_id = 1;
	/**
	 * Always clamped to 16..80, whether it comes from the display size or from the manual
	 * preference.
	 */
	private int m_scene_size = 16;
	private boolean reload_scene = false;
	private int shadows = 1;
	private int render_fbo = 1;
	private float fbo_scale = 1.0f;
	public static int language_id; // 0 - en (default), 1 - de, 2 - ru
	private static String system_language = "en";
	/**
	 * Equals 15 times the preference factor, which is clamped to -10..10, so its range is
	 * -150..150.
	 */
	private float gravity_scale = 15.0f;
	/**
	 * Read once in onCreate; onSensorChanged uses it to choose the axis mapping.
	 */
	private int rotation = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		double screen_res_x = metrics.widthPixels;
		double screen_res_y = metrics.heightPixels;
		double screen_dpi = metrics.densityDpi;

		// Twice the screen diagonal in inches. For example, 1080x1920 at 480 dpi gives 2 *
		// sqrt(2.25² + 4²) ≈ 9.18, which is raised to 16; 2560x1600 at 160 dpi gives 2 * sqrt(16²
		// + 10²) ≈ 37.7, which the cast turns into 37.
		double screen_dim = 2 * Math.sqrt(Math.pow(screen_res_x/screen_dpi, 2) + Math.pow(screen_res_y/screen_dpi, 2));

		if (screen_dim < 16) screen_dim = 16;
		m_scene_size = (int)(screen_dim > 80 ? 80 : screen_dim);

        // Uses the same mapping as onConfigurationChanged.
        system_language = Locale.getDefault().getLanguage();
		language_id = 0;
		if (system_language.equals("de")) {
			language_id = 1;
		} else if (system_language.equals("ru")) {
			language_id = 2;
		}

		setContentView(R.layout.activity_main);

		relativeLayout = findViewById(R.id.m_relative_layout);
		mProgress = findViewById(R.id.m_progress);
		play_button = findViewById(R.id.play_button);
        textv = findViewById(R.id.textv);
        
        // Textures and config.txt are both kept under this private files directory.
        fpath = getFilesDir().getPath();

        View.OnClickListener click_listener = new View.OnClickListener() {

            @Override
            public void onClick(View view_) {
                switch (view_.getId()) {
                    case R.id.play_button:
                        set_view();
                        break;
                    default:
                        break;
                }
            }
        };

        play_button.setOnClickListener(click_listener);
        
        if (make_offset) {
        	offset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, metrics);
        }
        
        // Runs after the display-based default is set, so a manual size that fails to parse falls
        // back to that default.
        update_prefs();

		sensor_manager = (SensorManager)getSystemService(android.content.Context.SENSOR_SERVICE);
		accelerometer = sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		rotation = getWindowManager().getDefaultDisplay().getRotation();

		// The loop body runs once, because it ends by setting mProgressStatus to 100. Progress
		// updates are posted through mHandler so that the ProgressBar is touched only on the UI
		// thread. set_view does nothing until the status reaches 100.
		new Thread(new Runnable() {
		    public void run() {
		        while (mProgressStatus < 100) {
		        	mProgressStatus = 20;

		            // Update the progress bar
		            mHandler.post(new Runnable() {
		                public void run() {
		                    mProgress.setProgress(mProgressStatus);
		                }
		            });
		            // Only files that do not already exist are copied, so later launches skip
		            // files copied earlier.
		            copy_from_asset("tex", fpath + "/tex");
		            mProgressStatus = 100;
		            mHandler.post(new Runnable() {
		                public void run() {
		                    mProgress.setProgress(mProgressStatus);
		                }
		            });
		        }
		    }
		}).start();
	}



	@Override
	protected void onPause() {
		// Stops sensor events while the activity is paused; the view is paused as well, but only
		// after it has been created.
		if (sensor_manager != null) {
			sensor_manager.unregisterListener(this, accelerometer);
		}
		super.onPause();
		if (m_view != null) {
			m_view.onPause();
		}
	}



	@Override
	protected void onResume() { // sampling period in microseconds from the frequency in hz
		if (sensor_manager != null) {
			sensor_manager.registerListener(this, accelerometer, (1000/accelerometer_freq)*1000);
		}
		super.onResume();
		// m_view stays null until play has been pressed after the copy finished, so before that
		// only the sensor is re-registered.
		if (m_view != null) {
			m_view.onResume();
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        system_language = newConfig.locale.getLanguage();
		// de and ru give their own language_id; any other language gives 0 (en). An existing
		// view is told at once.
		language_id = 0;
		if (system_language.equals("de")) {
			language_id = 1;
		} else if (system_language.equals("ru")) {
			language_id = 2;
		}
        
        if (m_view != null) {
        	m_view.set_language(language_id);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.mymenu, menu);
		return true;
	}



	/**
	 * Each scene item writes the chapter to config.txt and also tells a running view. Returning
	 * false for any other item leaves it to the framework.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.reset:
			rollback();
			break;
		case R.id.options:
			settings();
			break;
		case R.id.solve:
			solve();
			break;
		case R.id.scene1:
			// The chapter is saved even when no view exists yet, so get_chapter picks it up in
			// set_view.
			set_chapter(1);
			if (m_view != null) {
				m_view.set_chapter_id(1);
			}
			break;
		case R.id.scene2:
			set_chapter(2);
			if (m_view != null) {
				m_view.set_chapter_id(2);
			}
			break;
		case R.id.scene3:
			set_chapter(3);
			if (m_view != null) {
				m_view.set_chapter_id(3);
			}
			break;
		case R.id.scene4:
			set_chapter(4);
			if (m_view != null) {
				m_view.set_chapter_id(4);
			}
			break;
		case R.id.scene5:
			set_chapter(5);
			if (m_view != null) {
				m_view.set_chapter_id(5);
			}
			break;
		case R.id.scene6:
			set_chapter(6);
			if (m_view != null) {
				m_view.set_chapter_id(6);
			}
			break;
		case R.id.scene7:
			set_chapter(7);
			if (m_view != null) {
				m_view.set_chapter_id(7);
			}
			break;
		default:
			return false;
		}
		return true;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Settings are reloaded for any result code, including a cancel. The new scene size,
        // shadow and FBO values reach the view through set_options, and a new gravity scale
        // applies from the next sensor event. A new accelerometer rate applies at the next
        // registerListener call.
        switch (requestCode) {
        case EDIT_PREFS_REQUEST:
        	update_prefs();

        	if (m_view != null) {
        		m_view.set_options(m_scene_size, shadows, render_fbo, fbo_scale);
        	}

        	break;
        
	        default:
	        	break;
        }
    }
	
    private Handler mHandler = new Handler();
    private int mProgressStatus = 0;
    
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float x = 0, y = 0, z = 0;

		if (m_view == null) return;

		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

		switch (rotation) {
			case Surface.ROTATION_0:
				x = -event.values[0];
				y = -event.values[2];
				z = event.values[1];
				break;
			case Surface.ROTATION_90:
				x = event.values[1];
				y = -event.values[2];
				z = event.values[0];
				break;
			case Surface.ROTATION_180:
				x = event.values[0];
				y = event.values[2];
				z = -event.values[1];
				break;
			case Surface.ROTATION_270:
				x = -event.values[1];
				y = event.values[2];
				z = -event.values[0];
				break;
			default:

		}

		m_view.set_sensors_data(x*gravity_scale, y*gravity_scale, z*gravity_scale);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {
	}
	
	
	
	/**
	 * Clamps the chapter to 1..7, so 9 becomes 7. It reads up to 26 integer lines from config.txt:
	 * a line that fails to parse becomes 0 and missing lines stay 0. It then rewrites the whole
	 * file with 26 lines.
	 */
	void set_chapter(int chapter) {
		if (chapter < 1) chapter = 1;
		if (chapter > 7) chapter = 7;
		
		int[] config = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		File file = new File(fpath + "/config.txt");

		if (file.exists() && file.isFile())
		try {
			FileInputStream fin = new FileInputStream(fpath + "/config.txt");
			DataInputStream fdis = new DataInputStream(fin);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fdis));
			
			String line = "";
			
			int line_n = 0;
			while ((line = reader.readLine()) != null) {
				if (line_n >= config.length) break;
				int val;
				try {
					val = Integer.parseInt(line.trim());
				} catch (NumberFormatException x) {
					Log.w(TAG, x.getMessage());
					val = 0;
				}
				config[line_n++] = val;
			}
			
			fdis.close();
			
			// The warning appears only for a file shorter than 26 lines, because reading stops
			// once 26 values have been read.
			if (line_n != config.length) {
				Log.w(TAG, "Error reading config");
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		// Only slots 0 and 1 are overwritten; every other slot keeps the value read from the file.
		config[0] = 1;
		config[1] = chapter;

		String config_str = "";
		for (int i = 0; i < config.length; i++) {
			config_str += config[i] + "\n";
		}

		try {

			// Append is false, so the file is truncated and fully replaced.
			BufferedWriter writer = new BufferedWriter(new FileWriter(fpath + "/config.txt", false));
			writer.write(config_str);
			writer.close();

		} catch (IOException e) {

			Log.e(TAG, e.getMessage());

		}
	}
	
	/**
	 * Reads only the first two lines. The {0, 1} defaults mean a missing or one-line file yields
	 * chapter 1, while a second line that fails to parse yields 0, which is not clamped here.
	 */
	protected int get_chapter() {
		int[] config = {0, 1};
		File file = new File(fpath + "/config.txt");

		if (file.exists() && file.isFile())
		try {
			FileInputStream fin = new FileInputStream(fpath + "/config.txt");
			DataInputStream fdis = new DataInputStream(fin);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fdis));
			
			String line = "";
			
			int line_n = 0;
			while ((line = reader.readLine()) != null) {
				if (line_n >= config.length) break;
				int val;
				try {
					val = Integer.parseInt(line.trim());
				} catch (NumberFormatException x) {
					Log.w(TAG, x.getMessage());
					val = 0;
				}
				config[line_n++] = val;
			}
			
			fdis.close();
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		return config[1];
	}

	public void set_view()
    {
		// A press before the copy finishes does nothing. Afterwards the start views, including the
		// play button, are removed, so this body runs at most once per screen.
		if (mProgressStatus >= 100) {
			relativeLayout.setBackgroundResource(0);
			relativeLayout.removeView(mProgress);
	        relativeLayout.removeView(play_button);
	        relativeLayout.removeView(textv);
			
			if (sensor_manager != null) {
				sensor_manager.registerListener(this, accelerometer, (1000/accelerometer_freq)*1000);
			}
			
			// Settings are fixed at construction; later changes reach the view through
			// set_options, set_language and set_chapter_id.
			m_view = new GL2JNIView(getApplicationContext(), fpath, m_scene_size, 8, 8, 8, 8, 16, 0, offset, shadows, render_fbo, fbo_scale, language_id);
			m_view.set_chapter_id(get_chapter());
	        m_view.setId(1);
	        
	        relativeLayout.addView(m_view);
		}
    }






	/**
	 * Delegates to the view and does nothing before the view exists.
	 */
	public void solve()
    {
    	if (m_view != null) {
    		m_view.solve();
    	}
    }






	/**
	 * Delegates to the view and does nothing before the view exists.
	 */
	public void rollback()
    {
    	if (m_view != null) {
    		m_view.rollback();
    	}
    }






	/**
	 * Uses EDIT_PREFS_REQUEST so that onActivityResult reloads the settings once the preferences
	 * screen returns.
	 */
	public void settings()
    {
		Intent prefsIntent = new Intent()
        .setClass(this, MyPreferences.class);
    startActivityForResult(prefsIntent, SolarSystemActivity2.EDIT_PREFS_REQUEST);
    }






	/**
	 * Copies a single level of the asset folder: the target directory is created if it is missing,
	 * and each listed entry is copied only if its target file is absent.
	 */
	private void copy_from_asset(String asset_dir, String out_dir) {
		AssetManager assetManager = this.getAssets();

		String[] dir_list = null;
		try {
			dir_list = assetManager.list(asset_dir);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}

		File outFile = new File(out_dir);
		if (!outFile.exists()) {
			if (!outFile.mkdir()) {
				Log.e(TAG, "could not create directory " + outFile.getPath());
			}
		}
				
		for (String filepath : dir_list) {
		    outFile = new File(out_dir + "/" + filepath);
		    if (!outFile.exists()) {
			    // try-with-resources closes both streams even when the copy throws.
			    try (BufferedInputStream in = new BufferedInputStream(assetManager.open(asset_dir + "/" + filepath));
				    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(out_dir + "/" + filepath))) {
				    copyFile(in, out);
				    out.flush();
		    	} catch (Exception e) {
		    		Log.e(TAG, e.getMessage());
		    		// A part-written file would be kept as present by every later copy.
		    		outFile.delete();
		    	}
		    }
		}
	}
	
	/**
	 * Copies in 8 KiB chunks until read returns -1; flushing and closing are left to the caller.
	 */
	private void copyFile(BufferedInputStream in, BufferedOutputStream out) throws IOException {
		byte[] buffer = new byte[8 * 1024];
		int count = 0;

		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
	
	/**
	 * Re-reads every setting from the default SharedPreferences and clamps each one.
	 */
	private void update_prefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    	// With manual_size on, the stored text is parsed and clamped, e.g. "100" becomes 80; with
    	// it off, the size is recomputed from the display as in onCreate.
    	if (prefs.getBoolean("manual_size", false)) {
    		String size_str = prefs.getString("scene_size", Integer.toString(m_scene_size));
			int size_val = 0;

			try {
				size_val = Integer.parseInt(size_str.trim());
			} catch (NumberFormatException nfe) {
				size_val = m_scene_size;
			}

			if (size_val < 16) size_val = 16;
			m_scene_size = (size_val > 80 ? 80 : size_val);

    	} else {
    		DisplayMetrics metrics = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(metrics);

    		double screen_res_x = metrics.widthPixels;
    		double screen_res_y = metrics.heightPixels;
    		double screen_dpi = metrics.densityDpi;

    		double screen_dim = 2 * Math.sqrt(Math.pow(screen_res_x/screen_dpi, 2) + Math.pow(screen_res_y/screen_dpi, 2));

    		if (screen_dim < 16) screen_dim = 16;
    		m_scene_size = (int)(screen_dim > 80 ? 80 : screen_dim);
    	}

    	String freq_str = prefs.getString("accelerometer_freq", "60");
		int freq_val = 60;

		try {
			freq_val = Integer.parseInt(freq_str.trim());
		} catch (NumberFormatException nfe) {
			freq_val = 60;
		}

		// For example, "5" becomes 10, "150" becomes 100, and text that fails to parse becomes 60.
		if (freq_val < 10) freq_val = 10;
		accelerometer_freq = (freq_val > 100 ? 100 : freq_val);

    	boolean fbo_checkbox = prefs.getBoolean("fbo_checkbox", true);
    	if (fbo_checkbox == true) {
    		render_fbo = 1;
    	} else {
    		render_fbo = 0;
    	}

    	String gravity_scale_str = prefs.getString("gravity_scale", "1.0");
		float gravity_scale_val = 1.0f;

		try {
			gravity_scale_val = Float.parseFloat(gravity_scale_str.trim());
		} catch (NumberFormatException nfe) {
			gravity_scale_val = 1.0f;
		}

		if (gravity_scale_val < -10.0f) gravity_scale_val = -10.0f;
		if (gravity_scale_val > 10.0f) gravity_scale_val = 10.0f;
		// For example, "2.5" gives 37.5 and "-20" gives -10 * 15 = -150. A negative factor
		// reverses the direction of the forces sent to the view.
		gravity_scale = 15.0f * gravity_scale_val;


    	// Both checkboxes default to true and are stored as 1 or 0, the integer form GL2JNIView
    	// takes.
    	boolean shadows_checkbox = prefs.getBoolean("shadows_checkbox", true);
    	if (shadows_checkbox == true) {
    		shadows = 1;
    	} else {
    		shadows = 0;
    	}
	}
	
}
