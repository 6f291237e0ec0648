/*
 * Contract for choosing TXD, DFF, image and cache files, with two implementations chosen by
 * Android version. Callers obtain one through PickerHolder, which builds a new DocumentFilePicker
 * on API 30 and later and a LegacyFilePicker below that. Most methods start an activity and
 * deliver the choice later as an activity result.
 */
package app.filepicker;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import app.functions.ResultCallback;

public interface FilePicker {
    FilePicker.PickerHolder holder = FilePicker.PickerHolder.instance;

    void selectCaches(Activity activity, List containers);

    void chooseCache(FragmentActivity activity, ResultCallback<DocumentFile> onSelected);

    void pickTxdForImport(Activity activity);

    void pickImageFiles(Activity activity);

    void pickTxtCacheFolder(Activity activity, Uri recentCacheUri);

    void pickDffFiles(Activity activity);

    void pickTxdFiles(Activity activity);

    public final class PickerHolder {
        static final PickerHolder instance = new PickerHolder();

        private PickerHolder() {
        }

        /**
         * Creates a fresh picker on every call, with SDK 30 as the cutover point.
         */
        public final FilePicker getImplementation() {
            return (Build.VERSION.SDK_INT >= 30) ? new DocumentFilePicker() : new LegacyFilePicker();
        }
    }
}
