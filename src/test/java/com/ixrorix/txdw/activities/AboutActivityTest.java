/*
 * One Robolectric run through the About screen. It seeds the device id, then checks the shown
 * version and id, copying the id by tapping its row, and the text of two licence dialogs. It also
 * checks that tapping a row with an empty link leaves the screen open.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.provider.Settings;
import android.widget.TextView;

import com.ixrorix.txdw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionCopiesDeviceIdOpensLicencesAndSurvivesTheEmptyLink() {
        Context app = RuntimeEnvironment.getApplication();
        // Set before the activity is built, so the screen shows this value as the device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // With this on, Robolectric throws when an intent has no matching activity, so the last
        // tap checks that the screen copes with that.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("2.0", ((TextView) activity.findViewById(R.id.about3)).getText().toString());
        assertEquals("a1b2c3d4", ((TextView) activity.findViewById(R.id.aboutid)).getText().toString());

        activity.findViewById(R.id.aboutidroot).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("a1b2c3d4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.devidcopy), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.about5root).performClick();
        assertEquals("License agreement (placeholder text).", text(R.id.licensetext).trim());
        activity.findViewById(R.id.about6root).performClick();
        assertEquals("Placeholder: Compressonator licence.", text(R.id.osl12).trim());

        // No app takes the empty link of this row: the screen stays.
        activity.findViewById(R.id.about7root).performClick();
        assertFalse(activity.isFinishing());
    }

    private static String text(int id) {
        // Reads from whichever dialog opened last, so each call must follow the tap that opened
        // it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
