/*
 * Works out the app's night-mode setting from stored preferences and reports whether the current
 * UI is dark. One stateless helper reads the "nightMode" string preference and maps it to one of
 * four theme modes by label. When that string is absent, it derives a mode from the "darktheme"
 * boolean and stores that mode's label, so later reads take the direct path. applyNightMode passes
 * the chosen mode's AppCompat code to AppCompatDelegate, while isNightMode only inspects the
 * context's current configuration and reads no preference.
 */
package texture2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ixrorix.txdw.TXD_Tool;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class NightMode {
    /**
     * The helper keeps no state, so this one shared instance serves every caller.
     */
    public static final NightModeHelper companion = new NightModeHelper();

    public static final boolean isNightMode(Context context) {return companion.isDarkUi(context);}

    public static final class NightModeHelper {
        /**
         * Each constant pairs the label stored in preferences with the AppCompatDelegate
         * night-mode constant returned by getCode.
         */
        public enum ThemeMode {
            LIGHT("Light") {
                @Override
                public int getCode() {
                    return AppCompatDelegate.MODE_NIGHT_NO;
                }
            },
            DARK("Dark") {
                @Override
                public int getCode() {
                    return AppCompatDelegate.MODE_NIGHT_YES;
                }
            },
            SYSTEM("System") {
                @Override
                public int getCode() {
                    return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                }
            },
            BATTERY("Battery") {
                @Override
                public int getCode() {
                    return AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
                }
            };

            private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

            public static final ThemeModeLookup lookup = new ThemeModeLookup();

            private final String label;

            private ThemeMode(String label) {
                this.label = label;
            }

            public abstract int getCode();

            public final String getLabel() {
                return this.label;
            }

            public static final class ThemeModeLookup {
                private ThemeModeLookup() {
                }

                /**
                 * Compares prefValue with each label exactly, case included. A null value or an
                 * unknown label such as "dark" falls back to SYSTEM.
                 */
                public final ThemeMode fromPref(String prefValue) {
                    ThemeMode[] modes = ThemeMode.values();
                    int length = modes.length;

                    ThemeMode mode;
                    for(int i = 0; i < length; ++i) {
                        mode = modes[i];
                        if (Intrinsics.areEqual(mode.getLabel(), prefValue)) {
                            return mode;
                        }
                    }
                    mode = null;
                    return mode == null ? ThemeMode.SYSTEM : mode;
                }

                public ThemeModeLookup(DefaultConstructorMarker marker) {
                    this();
                }
            }
        }

        /**
         * Gives DARK only when "darktheme" is true. A false value, a missing value or a failed
         * read all give SYSTEM.
         */
        private final ThemeMode readPrefMode() {
            boolean darkTheme;
            try {
                darkTheme = PreferenceManager.getDefaultSharedPreferences(TXD_Tool.getAppContext()).getBoolean("darktheme", false);
            } catch (Exception e) {
                darkTheme = false;
            }

            return darkTheme ? ThemeMode.DARK : ThemeMode.SYSTEM;
        }

        private final ThemeMode loadMode() {
            try {
                // A stored "nightMode" label takes priority. Any exception in this method yields
                // SYSTEM without writing anything.
                String  pref = PreferenceManager.getDefaultSharedPreferences(TXD_Tool.getAppContext()).getString("nightMode", null);
                if (pref != null) {
                    return NightModeHelper.ThemeMode.lookup.fromPref(pref);
                } else {
                    NightModeHelper.ThemeMode mode = this.readPrefMode();
                    // Storing the derived label means the next call reads "nightMode" directly and
                    // no longer looks at "darktheme". apply writes the change asynchronously.
                    PreferenceManager.getDefaultSharedPreferences(TXD_Tool.getAppContext()).edit().putString("nightMode", mode.getLabel()).apply();
                    return mode;
                }


            } catch (Exception e) {
                return ThemeMode.SYSTEM;
            }

        }

        /**
         * Sets the process-wide default night mode. Example: a stored label "Battery" gives
         * MODE_NIGHT_AUTO_BATTERY.
         */
        public final void applyNightMode() {
            AppCompatDelegate.setDefaultNightMode(this.loadMode().getCode());
        }

        /**
         * The result follows the context's current configuration, which can differ from the stored
         * preference: SYSTEM mode on a device in dark mode gives true. Masking uiMode keeps only
         * the night bits, so any value other than UI_MODE_NIGHT_YES, undefined included, gives
         * false.
         */
        public final boolean isDarkUi(Context context) {
            Integer uiMode;
            if (context != null) {
                Resources resources = context.getResources();
                if (resources != null) {
                    Configuration configuration = resources.getConfiguration();
                    if (configuration != null) {
                        // A null context, resources or configuration gives false.
                        uiMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
                        return uiMode != null && uiMode == Configuration.UI_MODE_NIGHT_YES;
                    }
                }
            }

            uiMode = null;
            return uiMode != null && uiMode == Configuration.UI_MODE_NIGHT_YES;
        }

        private NightModeHelper() {
        }

        public NightModeHelper(DefaultConstructorMarker marker) {
            this();
        }
    }
}
