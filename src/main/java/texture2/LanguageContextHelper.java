/*
 * Reads the language preference and builds a context whose resources use that locale, leaving the
 * passed context untouched.
 */
package texture2;

import android.content.Context;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Gives activities and services a context in the language kept in the "language" preference.
 */
public abstract class LanguageContextHelper {
    /**
     * "def" (the default) keeps the system language and returns the context as it is; any other
     * value is a language code whose locale the returned context's resources use.
     */
    public static Context wrapContext(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("language", "def");
        if (language == null || language.equals("def")) {
            return context;
        }
        // The current configuration is copied first, so setLocale changes only the copy and every
        // other setting carries over.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // A bare language code such as "ru" gives a locale with no country part.
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }
}
