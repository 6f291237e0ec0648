/*
 * Storage Access Framework picker: each method builds a system document or tree intent and starts
 * it for a result, and the request code tells the caller which picker answered. The file pickers
 * translate extensions into MIME types and reopen at the location last remembered under a
 * preference key, which FilePickerResultParser writes when a result arrives. Results come back
 * through the activity's onActivityResult rather than through this class.
 */
package app.filepicker;

import texture2.UriUtils;

import kotlin.collections.CollectionsKt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.ixrorix.txdw.activities.SelectCacheActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import app.functions.ResultCallback;

public final class DocumentFilePicker implements FilePicker {
    public static final Companion Companion = new Companion();

    /**
     * prefKey names both the preference read here for the start location and the key the parser
     * updates, so the two sides must use the same string, for example "lastTxdUri".
     */
    private final void launchDocumentPicker(Activity activity, int requestCode, String prefKey, String[] extensions, boolean allowMultiple) {
        MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
        Collection mimeTypes = new ArrayList(extensions.length);
        int index = 0;

        for(int length = extensions.length; index < length; ++index) {
            String ext = extensions[index];
            String mimeType = mimeMap.getMimeTypeFromExtension(ext);
            // An extension the platform MIME table does not know falls back to
            // application/octet-stream, so the list always holds one entry per extension.
            mimeTypes.add(mimeType != null ? mimeType : "application/octet-stream");
        }

        String[] mimesArray = (String[]) CollectionsKt.toList(mimeTypes).toArray(new String[0]);
        Uri lastUri = null;

        // Any failure while reading or parsing the stored value is ignored, and the picker then
        // opens without a start location.
        try {
            String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString(prefKey, null);
            if (stored != null) {
                lastUri = Uri.parse(stored);
            }
        } catch (Exception ignored) {
        }

        Intent intent = (new Intent("android.intent.action.OPEN_DOCUMENT")).putExtra("android.intent.extra.ALLOW_MULTIPLE", allowMultiple).putExtra("android.intent.extra.MIME_TYPES", mimesArray).setType("*/*");
        // The initial location is set only on API 29 and later. There the remembered URI wins;
        // otherwise UriUtils supplies a fallback tree URI if it has one.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            if (lastUri != null) {
                Objects.requireNonNull(intent.putExtra("android.provider.extra.INITIAL_URI", lastUri));
            } else {
                UriUtils helper = UriUtils.INSTANCE;
                Uri fallback = helper.getInitialTreeUri(activity);
                if (fallback != null) {
                    intent.putExtra("android.provider.extra.INITIAL_URI", fallback);
                }
            }
        }

        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void selectCaches(Activity activity, List containers) {
        Intent intent = new Intent(activity, SelectCacheActivity.class);
        intent.putParcelableArrayListExtra("CACHE_CONTAINERS", new ArrayList(containers));
        activity.startActivityForResult(intent, 4);
    }

    @Override
    public void chooseCache(FragmentActivity activity, ResultCallback<DocumentFile> onSelected) {
        Uri lastUri = null;

        try {
            String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString("lastExportUri", null);
            if (stored != null) {
                lastUri = Uri.parse(stored);
            }
        } catch (Exception ignored) {
        }

        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            if (lastUri != null) {
                Objects.requireNonNull(intent.putExtra("android.provider.extra.INITIAL_URI", lastUri));
            } else {
                UriUtils helper = UriUtils.INSTANCE;
                Uri fallback = helper.getInitialTreeUri(activity);
                if (fallback != null) {
                    intent.putExtra("android.provider.extra.INITIAL_URI", fallback);
                }
            }
        }

        activity.startActivityForResult(intent, 20);
    }

    @Override
    public void pickTxdForImport(Activity activity) {
        // This import variant allows multiple selection. It shares request code 11 and the
        // "lastTxdUri" key with pickTxdFiles, which allows only one file.
        this.launchDocumentPicker(activity, 11, "lastTxdUri", new String[]{"txd"}, true);
    }

    @Override
    public void pickImageFiles(Activity activity) {
        this.launchDocumentPicker(activity, 12, "lastImageUri", new String[]{"png", "jpeg", "bmp"}, true);
    }

    @Override
    public void pickTxtCacheFolder(Activity activity, Uri recentCacheUri) {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        // Unlike the other pickers, this one starts at the caller's URI and checks API 26 instead
        // of 29; its request code is 10.
        if (android.os.Build.VERSION.SDK_INT >= 26 && recentCacheUri != null) {
            intent.putExtra("android.provider.extra.INITIAL_URI", recentCacheUri);
        }

        activity.startActivityForResult(intent, 10);
    }

    @Override
    public void pickDffFiles(Activity activity) {
        this.launchDocumentPicker(activity, 13, "lastDffUri", new String[]{"dff"}, false);
    }

    @Override
    public void pickTxdFiles(Activity activity) {
        this.launchDocumentPicker(activity, 11, "lastTxdUri", new String[]{"txd"}, false);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
