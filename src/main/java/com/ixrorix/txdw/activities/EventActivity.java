/*
 * Shows an event screen with a close button and records in the default preferences, under the
 * "update2" key, that it has been seen. The flag is written in onDestroy, so leaving by the button
 * or any other way that destroys the activity sets it.
 */
package com.ixrorix.txdw.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.ixrorix.txdw.R;

public final class EventActivity extends AppCompatActivity {
    private final String updateFlagKey = "update2";

    private static final void closeActivity(EventActivity activity, View view) {
        activity.finish();
    }

    /**
     * apply() queues the write, so onDestroy does not wait for it to reach storage.
     */
    public final void markUpdateSeen() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(updateFlagKey, true).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event);
        setTitle(R.string.eventTitle);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Button closeButton = findViewById(R.id.closeButton);
        //noinspection Convert2MethodRef
        closeButton.setOnClickListener(view -> closeActivity(this, view));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remember that this screen has been shown
        markUpdateSeen();
    }
}
