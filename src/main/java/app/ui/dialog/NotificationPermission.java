/*
 * Asks for the notification posting permission on API 33 and above when it is not yet granted,
 * first showing a non-cancelable explanation dialog. Accepting either opens the app's notification
 * settings or requests the permission with request code 1002, whose result goes to the activity's
 * permission callback. Cancel only dismisses the dialog.
 */
package app.ui.dialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.ixrorix.txdw.R;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationPermission {

    public static final NotificationPermission INSTANCE = new NotificationPermission();

    private NotificationPermission() {}

    private final void showRationale(Activity activity) {
        new MaterialAlertDialogBuilder(activity).setCancelable(false).setTitle(R.string.notificationTitle).setMessage(R.string.notificationMessage).setPositiveButton(R.string.notificationAllow, (dialog, which) -> {
            openNotificationSettings(activity, dialog, which);
        }).setNegativeButton(R.string.cancel, (dialog, which) -> {
            dismissDialog(dialog, which);
        }).create().show();
    }

    private static final void openNotificationSettings(Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        // When the system reports that a rationale should be shown, the app's notification
        // settings screen is opened instead of asking again. Otherwise the runtime permission
        // prompt is requested.
        if (activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
            Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
            activity.startActivity(intent);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1002);
        }
    }

    private static final void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public final void requestPermission(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // checkSelfPermission returns 0 when the permission is granted, so any other value leads
        // to the rationale. Below API 33 nothing happens.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != 0) {
            showRationale(activity);
        }
    }
}
