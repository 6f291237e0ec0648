/*
 * Base class for the app's activities. It passes the framework's base context through
 * LanguageContextHelper.wrapContext, and in onCreate it applies one of six themes chosen by the
 * "theme" preference. It also offers a confirmation dialog that cannot be dismissed and whose
 * single button runs a caller's action. Subclasses get the theme only if they call super.onCreate
 * before inflating their layout, as both activities here do.
 */
package com.ixrorix.txdw.activities;

import callback.ConfirmAction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import texture2.ImageLoaders;
import texture2.LanguageContextHelper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.ixrorix.txdw.R;

/**
 * Abstract, so it is never launched itself; TXDViewActivity and TextureViewActivity extend it to
 * share theming, context wrapping and the confirm dialog.
 */
public abstract class BaseActivity extends AppCompatActivity {
    // Methods

    private static void dismissAndRun(ConfirmAction action, DialogInterface dialog, int which) {
        dialog.dismiss();
        action.onConfirm();
    }

    protected void showConfirmDialog(String extension, boolean directoryMode, ConfirmAction action) {
        // directoryMode picks the plural message or the singular one, and the extension fills the
        // format argument in both, e.g. "txd" for an archive that failed to load.
        String body = directoryMode
                ? getString(R.string.invalid_file_multiple, extension)
                : getString(R.string.invalid_file_single, extension);
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);
        // With cancelable false and only a negative button, back presses and taps outside do
        // nothing, so the only way to close the dialog also runs the action.
        builder.setTitle(R.string.ui_invalid_file_title)
                .setCancelable(false)
                .setMessage(body)
                .setNegativeButton(R.string.ui_invalid_file_confirm, (dialog, which) -> dismissAndRun(action, dialog, which));
        builder.create().show();
    }

    // Callbacks

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource and string lookup in subclasses goes through the wrapped context returned
        // here rather than through newBase directly.
        super.attachBaseContext(LanguageContextHelper.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference holds a string "1" to "6" and defaults to "2"; any other value matches no
        // case, so setTheme is not called and the activity keeps its current theme.
        String color = prefs.getString("theme","2");
        switch (color) {
            case "1":
                setTheme(R.style.theme_1);
                // TaskDescription with a color needs API 21, hence the check; only the color is
                // given, and the label and icon arguments are null.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    setTaskDescription(new ActivityManager.TaskDescription(
                            null,
                            null,
                            getResources().getColor(R.color.task_color_theme_1)
                    ));
                }
                break;
            case "2":
                setTheme(R.style.theme_2);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    setTaskDescription(new ActivityManager.TaskDescription(
                            null,
                            null,
                            getResources().getColor(R.color.task_color_theme_2)
                    ));
                }
                break;
            case "3":
                setTheme(R.style.theme_3);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    setTaskDescription(new ActivityManager.TaskDescription(
                            null,
                            null,
                            getResources().getColor(R.color.task_color_theme_3)
                    ));
                }
                break;
            case "4":
                setTheme(R.style.theme_4);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    setTaskDescription(new ActivityManager.TaskDescription(
                            null,
                            null,
                            getResources().getColor(R.color.task_color_theme_4)
                    ));
                }
                break;
            case "5":
                setTheme(R.style.theme_5);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    setTaskDescription(new ActivityManager.TaskDescription(
                            null,
                            null,
                            getResources().getColor(R.color.task_color_theme_5)
                    ));
                }
                break;
            case "6":
                setTheme(R.style.theme_6);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    setTaskDescription(new ActivityManager.TaskDescription(
                            null,
                            null,
                            getResources().getColor(R.color.task_color_theme_2)
                    ));
                }
                break;
        }
    }

}
