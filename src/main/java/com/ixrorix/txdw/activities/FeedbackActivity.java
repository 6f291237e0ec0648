/*
 * Static screen: it sets its title and layout, installs the toolbar as the action bar and lets the
 * toolbar's navigation button close it.
 */
package com.ixrorix.txdw.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.ixrorix.txdw.R;

/**
 * Tells how to report a problem; the drawer's Feedback item opens it.
 */
public class FeedbackActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_feedback);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
    }
}
