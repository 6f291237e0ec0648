/*
 * Checks the settings screen by changing preferences through its fragment and reading the results.
 * The results are the stored values, the restart intent, and the theme, locale and night mode of
 * screens and services built afterward. Each test gets a new instance, so the fields build a fresh
 * Settings activity and find its preference fragment in pref_container. assertRestarted pops the
 * next started activity, so each check uses up the restart it expects.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import app.texture.TexturePreview;
import app.txd2.TextureDefinition;
import com.ixrorix.txdw.R;
import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.services.DeleteService;
import com.ixrorix.txdw.services.ImportService;
import com.ixrorix.txdw.services.RebuildService;
import com.ixrorix.txdw.services.TXDExportService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Built in the field initializer, so the activity exists before any test method runs.
     */
    private final Settings activity = Robolectric.buildActivity(Settings.class).setup().get();
    private final PreferenceFragmentCompat fragment =
            (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.pref_container);

    /** Choosing theme 3 is stored, restarts the app, and the next screen has the SA colours. */
    @Test
    public void themeIsKeptAndRestartsTheApp() {
        ((ListPreference) fragment.findPreference("theme")).setValue("3");
        // Setting the value goes through the same change handling as a user's choice, which must
        // start the restart.
        assertRestarted();
        assertEquals("3", prefs.getString("theme", null));
        AboutActivity next = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TypedValue primary = new TypedValue();
        next.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // The resolved primary colour of a new screen must equal the colour resource for theme 3.
        assertEquals(next.getColor(R.color.task_color_theme_3), primary.data);
    }

    /** A language choice restarts the app; the next screen's resources, raw texts too, are in it. */
    @Test
    public void languageChangesTheLocaleOfTheNextScreen() throws Exception {
        ((ListPreference) fragment.findPreference("language")).setValue("ru");
        assertRestarted();
        AboutActivity next = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("ru", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The raw eula must come from the Russian resources.
        try (InputStream in = next.getResources().openRawResource(R.raw.eula)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("Заглушка"));
        }
        // Services have their own resources, so the locale is checked on each of the four as well.
        for (Class<? extends Service> service : Arrays.asList(ImportService.class, DeleteService.class, RebuildService.class, TXDExportService.class)) {
            assertEquals("ru", Robolectric.buildService(service).get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        }
    }

    /** Night mode applies at once with a restart, and again when the app starts anew. */
    @Test
    public void nightModeIsAppliedAndKept() {
        ((ListPreference) fragment.findPreference("nightMode")).setValue("Dark");
        assertRestarted();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The mode is reset and the application's onCreate called again, showing that the stored
        // choice is reapplied at start.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        TXD_Tool.getInstance().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is static, so it is reset to keep it from carrying into later
        // tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Previews off restarts the app and a list row shows the plain icon; the export format is kept without a restart. */
    @Test
    public void previewsOffRestartsAndFormatIsKept() {
        SwitchPreferenceCompat previews = fragment.findPreference("texturesPreview");
        previews.setChecked(true);
        // Drops any start from the first toggle, so assertRestarted reads the one caused by
        // turning previews off.
        shadowOf(activity).getNextStartedActivity();
        previews.setChecked(false);
        assertRestarted();
        assertFalse(prefs.getBoolean("texturesPreview", true));
        ImageView thumbnail = new ImageView(activity);
        // With previews off, a texture row gets the plain icon instead of a decoded image.
        new TexturePreview(activity).showTexture(thumbnail, new TextureDefinition("\"grass\" width=8 height=8 img=0"));
        // Constant states are compared because each getDrawable call returns a new drawable
        // object.
        assertEquals(activity.getDrawable(R.drawable.ic_texture).getConstantState(), thumbnail.getDrawable().getConstantState());

        ((ListPreference) fragment.findPreference("format")).setValue("JPEG");
        // The format is stored at once.
        assertEquals("JPEG", prefs.getString("format", "PNG"));
        // A format change starts no activity, so nothing is queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void assertRestarted() {
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // The restart goes to MainContentActivity, named here by its class-name string.
        assertEquals("com.ixrorix.txdw.activities.MainContentActivity", restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be among the flags, tested by masking.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

}
