/*
 * Tells whether the app runs as an instant app, caching the answer per application context under a
 * class-wide lock.
 */
package app.packagecheck;

import platform.SdkVersion;

import android.content.Context;

//An instant app is identifiable by checking for the existence of a class named
//com.google.android.instantapps.supervisor.InstantAppsRuntime. 
public abstract class InstantAppDetector
{
	private static Boolean cachedResult = null;
	private static Context cachedContext = null;
	public static synchronized boolean isInstantApp2(Context context) {
		Context applicationContext = context.getApplicationContext();

		// The cache is checked by identity, so only the same application context object reuses the
		// stored answer.
		if(cachedResult != null && cachedContext != null && cachedContext == applicationContext) {
			return cachedResult;
		}

		cachedResult = null;

		// From API O the package manager answers directly; below that the class lookup goes
		// through the given context's class loader.
		if(SdkVersion.isAtLeastO()) {
			cachedResult = applicationContext.getPackageManager().isInstantApp();
		} else {
			try {
				context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
				cachedResult = Boolean.TRUE;
			} catch(ClassNotFoundException e) {
				cachedResult = Boolean.FALSE;
			}
		}

		cachedContext = applicationContext;

		return cachedResult.booleanValue();
	}
}
