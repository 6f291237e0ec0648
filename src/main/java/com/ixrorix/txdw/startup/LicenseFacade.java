/*
 * Wraps the main activity's start-up steps. The constructor applies the theme and refreshes the
 * shortcuts. register subscribes the receiver, starts the license check, opens at most one dialog
 * and may restore a cache. unregister must later be given the same receiver. Which dialog register
 * opens depends on two stored preferences: the license flag and a changes key per version.
 */
package com.ixrorix.txdw.startup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.ixrorix.txdw.activities.MainContentActivity;

import texture2.ShortcutHelper;

/**
 * Starts the main screen: inflates it, publishes the launcher shortcuts, asks for the license
 * agreement until it is accepted and then shows the list of changes once per version, runs the
 * license check, registers the receiver of the services' progress broadcast, and reopens the
 * cache a service's finished-notification names (its intent carries reload=true and the cache's
 * files under the keys restoreState reads).
 */
public class LicenseFacade {
    private final MainContentActivity activity;

    public LicenseFacade(MainContentActivity activity) {
        this.activity = activity;
        activity.applyTheme();
        new ShortcutHelper().refreshShortcuts(activity);
    }

    public void register(BroadcastReceiver receiver, boolean cacheLoaded) {
        IntentFilter filter = new IntentFilter("com.ixrorix.txdw.progressaction");
        // The flag argument exists from API 33. RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering this action there, and older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
        // The check's dialog is shown first, so the agreement or the list of changes is on top.
        activity.checkLicense();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The agreement comes first. Until license is true the changes list is not shown; it
        // appears on a later call of register, after acceptance.
        if (!preferences.getBoolean("license", false)) {
            activity.showLicenseDialog();
        } else if (!preferences.getBoolean(getChangesKey(), false)) {
            activity.showChangesDialog();
        }
        Intent intent = activity.getIntent();
        // Skipped when a cache is already loaded, so a reload intent never replaces the open
        // cache.
        if (!cacheLoaded && intent.getBooleanExtra("reload", false)) {
            activity.restoreState(intent.getExtras());
        }
    }

    public void unregister(BroadcastReceiver receiver) {
        activity.unregisterReceiver(receiver);
    }

    /**
     * The preference key that marks the list of changes of this version as seen.
     */
    public String getChangesKey() {
        try {
            // The key includes versionCode, so each new version code gets a fresh key and the
            // changes show again. For example, version 42 uses changes42.
            return "changes" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            // Falls back to the bare key, which stays the same for every version. Once set, it
            // keeps the changes hidden.
            return "changes";
        }
    }
}
