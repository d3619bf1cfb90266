package com.dalrino.livewallpaperearth;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen: the season (seasons) and the minutes between weather fetches
 * (intervals), kept in the engine's shared preferences.
 */
@SuppressWarnings("deprecation")
public class TrueLifeEarthSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		getPreferenceManager().setSharedPreferencesName(TrueLifeEarth.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
