package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.ixrorix.txdw.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final Settings activity = Robolectric.buildActivity(Settings.class).setup().get();
    private final PreferenceFragmentCompat fragment =
            (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.pref_container);

    /** Choosing theme 3 is stored, restarts the app, and the next screen has the SA colours. */
    @Test
    public void themeIsKeptAndRestartsTheApp() {
        ((ListPreference) fragment.findPreference("theme")).setValue("3");
        assertRestarted();
        assertEquals("3", prefs.getString("theme", null));
        AboutActivity next = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TypedValue primary = new TypedValue();
        next.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(next.getColor(R.color.task_color_theme_3), primary.data);
    }

    /** A language choice restarts the app; the next screen's resources, raw texts too, are in it. */
    @Test
    public void languageChangesTheLocaleOfTheNextScreen() throws Exception {
        ((ListPreference) fragment.findPreference("language")).setValue("ru");
        assertRestarted();
        AboutActivity next = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("ru", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        try (InputStream in = next.getResources().openRawResource(R.raw.eula)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("Заглушка"));
        }
    }

    /** Previews off restarts the app; the export format is kept without a restart. */
    @Test
    public void previewsOffRestartsAndFormatIsKept() {
        SwitchPreferenceCompat previews = fragment.findPreference("texturesPreview");
        previews.setChecked(true);
        shadowOf(activity).getNextStartedActivity();
        previews.setChecked(false);
        assertRestarted();
        assertFalse(prefs.getBoolean("texturesPreview", true));

        ((ListPreference) fragment.findPreference("format")).setValue("JPEG");
        assertEquals("JPEG", prefs.getString("format", "PNG"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void assertRestarted() {
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ixrorix.txdw.activities.MainContentActivity", restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

}
