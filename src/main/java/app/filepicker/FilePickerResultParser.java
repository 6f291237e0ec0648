/*
 * Interprets activity results from the pickers. Each getter accepts only RESULT_OK (-1) with
 * non-null data and extracts the chosen URI, URIs or container; file and folder results also store
 * their location in the default SharedPreferences. The keys written here, "lastTxdUri",
 * "lastImageUri", "lastDffUri" and "lastExportUri", are the ones DocumentFilePicker reads to
 * reopen at the same place. Cancelled or empty results yield null, or an empty list for the list
 * getters.
 */
package app.filepicker;

import texture2.IntentUris;
import texture2.TextureEntry;

import kotlin.collections.CollectionsKt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import java.util.List;
import java.util.Objects;

public final class FilePickerResultParser {
    /**
     * Example: two TXD files picked with RESULT_OK return both URIs and store the first under
     * prefKey, while an empty URI list is returned as is and leaves the preference untouched.
     */
    private final List parseFileList(Activity activity, int resultCode, Intent data, String prefKey) {
        List results;
        if (data != null && resultCode == -1) {
            List uris = IntentUris.getUris(data);
            Objects.requireNonNull(uris);
            Uri firstUri = (Uri) CollectionsKt.firstOrNull(uris);
            String lastValue = null;
            if (firstUri != null) {
                lastValue = firstUri.toString();
            }

            if (lastValue != null) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the next picker launch already sees the value.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(prefKey, lastValue).apply();
            }

            results = uris;
        } else {
            results = CollectionsKt.emptyList();
        }

        return results;
    }

    private final Uri parseSingleUri(Activity activity, int resultCode, Intent data, String prefKey) {
        Uri result = null;
        // Needs the URI in getData(); a result that carries its URIs elsewhere, such as in clip
        // data, returns null here and stores nothing.
        if (data != null && data.getData() != null && resultCode == -1) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(prefKey, String.valueOf(data.getData())).apply();
            result = data.getData();
        }

        return result;
    }

    public final TextureEntry getSelectedContainer(int resultCode, Intent data) {
        TextureEntry container;
        if (data != null && resultCode == -1) {
            // No preference is written for container selections, and a missing extra also gives
            // null.
            container = (TextureEntry) data.getParcelableExtra("SELECTED_CONTAINER");
        } else {
            container = null;
        }

        return container;
    }

    public final Uri getRecentCacheUri(Activity activity, int resultCode, Intent data) {
        Uri result;
        if (data != null && data.getData() != null && resultCode == -1) {
            // The stored "recentCacheUri" value is written on every OK result that has a URI.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("recentCacheUri", String.valueOf(data.getData())).apply();
            result = data.getData();
        } else {
            result = null;
        }

        return result;
    }

    public final Uri getDffUri(Activity activity, int resultCode, Intent data) {
        return this.parseSingleUri(activity, resultCode, data, "lastDffUri");
    }

    public final List getImageUris(Activity activity, int resultCode, Intent data) {
        return this.parseFileList(activity, resultCode, data, "lastImageUri");
    }

    public final List getTxdUris(Activity activity, int resultCode, Intent data) {
        return this.parseFileList(activity, resultCode, data, "lastTxdUri");
    }

    public final Uri getExportUri(Activity activity, int resultCode, Intent data) {
        // Follows the same pattern as parseSingleUri, but with the "lastExportUri" key that
        // DocumentFilePicker.chooseCache reads back.
        Uri result = null;
        if (data != null && data.getData() != null && resultCode == -1) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("lastExportUri", String.valueOf(data.getData())).apply();
            result = data.getData();
        }

        return result;
    }

    public final Uri getTxdUri(Activity activity, int resultCode, Intent data) {
        return this.parseSingleUri(activity, resultCode, data, "lastTxdUri");
    }
}
