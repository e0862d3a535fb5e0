/*
 * Hosts the preference screen from the XML resource, where the anti-aliasing and background-play
 * checkboxes are toggled.
 */
package com.xyz.signal;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preferences that SignalGenerator.AntiAliasSetting and SignalTrack listen to.
 */
public class SettingsActivity extends PreferenceActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}
