/*
 * Shows the app preferences from XML and reacts to changes while resumed. A night mode change is
 * applied at once, and any change to theme, language, night mode or texture preview restarts the
 * app from its launch intent so the new setting takes effect.
 */
package com.ixrorix.txdw.e;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.ixrorix.txdw.R;
import texture2.NightMode;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onPause() {
        super.onPause();
        // Removes the listener registered in onResume, so changes are handled only between onResume and onPause.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.app_preferences);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // nightMode is handled twice: it is applied here and then also matched by the restart
        // check below.
        if (key.equals("nightMode")) {
            NightMode.companion.applyNightMode();
        }

        if (key.equals("theme") || key.equals("language") || key.equals("nightMode") || key.equals("texturesPreview")) {
            Intent i = requireContext().getPackageManager()
                    .getLaunchIntentForPackage(requireContext().getPackageName());
            // The launch intent can be null when the package has no launcher entry; in that case
            // no restart happens.
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        }
    }
}
