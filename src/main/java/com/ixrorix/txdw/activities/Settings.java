/*
 * Opens the settings screen. It sets the title, reads the default shared preferences and inflates
 * a layout whose toolbar navigation button finishes the activity. It then swaps a new
 * SettingsFragment into pref_container through a fragment transaction, so the fragment draws the
 * actual preference list.
 */
package com.ixrorix.txdw.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.ixrorix.txdw.R;
import com.ixrorix.txdw.e.SettingsFragment;

public class Settings extends BaseActivity {
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        setTitle(R.string.title_activity_settings);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        preferences.getString("theme", "2");
        preferences.getString("language", "def");

        setContentView(R.layout.activity_settings);
        Toolbar tb = findViewById(R.id.toolbar);

        setSupportActionBar(tb);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        SettingsFragment settingsFragment = new SettingsFragment();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in pref_container before adding the new one.
        trans.replace(R.id.pref_container, settingsFragment);
        trans.commit();
    }
}
