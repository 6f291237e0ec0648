/*
 * Answers questions about the calling app or a named package through the Context's PackageManager,
 * AppOpsManager and permission checks, choosing a code path by API level. isCallerInstantApp and
 * checkPermission look at the current Binder caller, while isPackageOwnedByCaller takes the
 * caller's uid explicitly.
 */
package app.packagecheck;

import platform.SdkVersion;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

public class PackageChecker
{
	protected final Context context;

	public PackageChecker(Context context) {
		this.context = context;
	}

	public boolean isCallerInstantApp() {
		// A call from this app's own uid, which includes a call made outside any Binder
		// transaction, is answered by InstantAppDetector and its cache.
		if(Binder.getCallingUid() == android.os.Process.myUid()) {
			return InstantAppDetector.isInstantApp2(context);
		}

		// Other callers can only be checked from API O on; before that, or for a uid with no name,
		// the answer is false.
		if(SdkVersion.isAtLeastO()) {
			String packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
			if(packageName != null) {
				return context.getPackageManager().isInstantApp(packageName);
			}
		}

		return false;
	}

	public final boolean isPackageOwnedByCaller(int callingUid, String packageName) {
		if(SdkVersion.isAtLeastKitKat()) {
			try {
				AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
				if(appOpsManager == null) {
					throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
				}
				// checkPackage throws SecurityException when the package does not belong to the
				// uid, and that becomes false.
				appOpsManager.checkPackage(callingUid, packageName);
				return true;
			} catch(SecurityException e) {
				return false;
			}
		} else {
			// Before KitKat, ownership is a plain scan of the uid's package list; a null name or
			// list gives false.
			String packages[] = context.getPackageManager().getPackagesForUid(callingUid);
			if(packageName != null && packages != null) {
				for(int i = 0; i < packages.length; i++) {
					if(packageName.equals(packages[i])) {
						return true;
					}
				}
			}
			return false;
		}
	}

	public int checkPermission(String name) {
		return context.checkCallingOrSelfPermission(name);
	}

	public PackageInfo getPackageInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(packageName, flags);
	}

	public ApplicationInfo getApplicationInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getApplicationInfo(packageName, flags);
	}
}
