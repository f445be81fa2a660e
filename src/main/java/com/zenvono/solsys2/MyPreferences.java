/*
 * Builds the Options screen from R.xml.preferences; each preference persists what is chosen, for
 * the launching activity to read afterwards.
 */
package com.zenvono.solsys2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// The Options screen: the preferences that SolarSystemActivity2.update_prefs reads on return.
public class MyPreferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
