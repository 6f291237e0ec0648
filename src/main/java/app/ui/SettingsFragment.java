/*
 * Shows the preferences from XmlRes.preferences and reacts to changes in them while registered,
 * which is between M0 and H0. A nightMode change reapplies night mode. A change to theme,
 * language, nightMode or texturesPreview starts the package's launch intent again.
 */
package app.ui;

import texture2.NightMode;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.h_2;

import res.XmlRes;

public class SettingsFragment extends h_2 implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void U1(Bundle savedInstanceState, String rootKey) {
        M1(XmlRes.preferences);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("nightMode"))
            NightMode.Companion.applyNightMode();


        // nightMode matches both checks, so it first reapplies night mode and then relaunches.
        // When the package has no launch intent, nothing is started.
        if (key.equals("theme") || key.equals("language") || key.equals("nightMode") ||
            key.equals("texturesPreview")) {
            Intent mStartActivity = t1().getPackageManager().getLaunchIntentForPackage(t1().getPackageName());
            if (mStartActivity != null) {
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                J1(mStartActivity);
            }
        }
    }

    @Override
    public void H0() {
        super.H0();
        Q1().y().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void M0() {
        super.M0();
        Q1().y().registerOnSharedPreferenceChangeListener(this);
    }

}
