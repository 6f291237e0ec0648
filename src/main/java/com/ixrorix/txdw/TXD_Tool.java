/*
 * Application subclass that installs MultiDex while attaching its base context. On creation it
 * publishes itself and its context through static fields, builds the AppInitializer, and applies
 * the night-mode setting. getCacheRepository and getDatabase forward to the AppInitializer, so
 * callers reach the repository and database through the static instance.
 */
package com.ixrorix.txdw;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.txd3.CacheRepository;
import com.ixrorix.txdw.database.TXDToolDatabase;
import com.ixrorix.txdw.startup.AppInitializer;
import texture2.NightMode;

public class TXD_Tool extends MultiDexApplication {

    private AppInitializer appComponent;
    /**
     * Static and public, so any code can read it. It holds the one Application object the system
     * creates.
     */
    public static TXD_Tool instance;
    /** The application context, set in onCreate; getAppContext returns it. */
    public static Context appContext;
    public static Context getAppContext() { return appContext; }
    public static TXD_Tool getInstance() {
        return instance;
    }

    public AppInitializer getAppComponent() {
        return appComponent;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after super.attachBaseContext, before onCreate, so secondary dex classes can
        // load when onCreate and AppInitializer need them.
        MultiDex.install(this);
    }

    public CacheRepository getCacheRepository() {
        return appComponent.getRepository();
    }

    public TXDToolDatabase getDatabase() {
        return appComponent.getDatabase();
    }

    /**
     * Until this runs, instance and appComponent are null, so getCacheRepository and getDatabase
     * would throw NullPointerException.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Both static fields are set before AppInitializer is constructed, so they already hold
        // values while it is being built.
        instance = this;
        appContext = getApplicationContext();
        appComponent = new AppInitializer(this);
        // Runs after appComponent exists, as the last startup step.
        NightMode.companion.applyNightMode();
    }
}
