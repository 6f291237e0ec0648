/*
 * Checks that BaseActivity applies the theme and language preferences when it is created. It also
 * checks that the invalid-file dialog names the file type and runs the given callback when its
 * negative button is pressed.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.ixrorix.txdw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Every screen's base: theme and language from the settings, and the invalid-file dialog. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * An empty subclass, so the test sees BaseActivity's own behaviour.
     */
    public static class Screen extends BaseActivity {}

    @Test
    public void themeLanguageAndInvalidFileDialog() {
        // Written before the activity is built, so the values are already stored when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("theme", "3").putString("language", "ru").commit();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        TypedValue primary = new TypedValue();
        screen.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(screen.getColor(R.color.task_color_theme_3), primary.data);
        assertEquals("ru", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // A one-element array lets the lambda record that it was called.
        boolean[] confirmed = {false};
        screen.showConfirmDialog("txd", false, () -> confirmed[0] = true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("txd"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The looper runs so that anything the button click posts has run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }
}
