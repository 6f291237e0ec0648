/*
 * Lazily creates one shared PackageChecker under a lock, bound to the application context when one
 * exists; the context passed on later calls is ignored.
 */
package app.packagecheck;

import android.content.Context;

public class PackageCheckerHolder
{
	private static PackageCheckerHolder INSTANCE = new PackageCheckerHolder();
	private PackageChecker helper = null;
	
	public static PackageChecker getInstance(Context context) {
		return INSTANCE.getHelper(context);
	}

	public final synchronized PackageChecker getHelper(Context context) {
		if(helper == null) {
			if(context.getApplicationContext() != null) {
				context = context.getApplicationContext();
			}
			helper = new PackageChecker(context);
		}
		return helper;
	}
}
