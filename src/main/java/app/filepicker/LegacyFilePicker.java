/*
 * Pre-API-30 picker that launches the app's own file, image and cache-selection activities instead
 * of system document intents, passing extension, access type and selection mode as extras.
 * chooseCache works differently: it shows a folder dialog, saves the chosen directory as the save
 * folder and reports it straight to the callback. Apart from selectCaches, the request codes here
 * (0 to 3) differ from DocumentFilePicker's, so result handling sees different codes depending on
 * which picker ran.
 */
package app.filepicker;

import androidx.documentfile.provider.DocumentFile;

import texture2.SaveFolder;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import app.ui.dialog.FolderPickerDialog;

import com.ixrorix.txdw.activities.ChooseImageActivity;
import com.ixrorix.txdw.activities.FilePickerActivity;
import com.ixrorix.txdw.activities.SelectCacheActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.functions.ResultCallback;

public final class LegacyFilePicker implements FilePicker {
    public static final Companion Companion = new Companion();

    /**
     * Records the folder through SaveFolder before wrapping it as a file-backed DocumentFile; a
     * null folder fails at requireNonNull before anything is saved or reported.
     */
    private static final void handleCacheFile(FragmentActivity activity, ResultCallback<DocumentFile> onSelected, File file) {
        SaveFolder.Companion saveFolder = SaveFolder.companion;
        Objects.requireNonNull(file);
        saveFolder.setSaveFolder(file, activity);
        DocumentFile documentFile = DocumentFile.fromFile(file);
        onSelected.onResult(documentFile);
    }

    @Override
    public void selectCaches(Activity activity, List containers) {
        Intent intent = new Intent(activity, SelectCacheActivity.class);
        intent.putParcelableArrayListExtra("CACHE_CONTAINERS", new ArrayList(containers));
        activity.startActivityForResult(intent, 4);
    }

    @Override
    public void chooseCache(FragmentActivity activity, ResultCallback<DocumentFile> onSelected) {
        FolderPickerDialog dialog = new FolderPickerDialog();
        dialog.setInflater(activity.getLayoutInflater());
        // The dialog delivers a File, and the lambda captures the activity and callback, so this
        // path needs no activity result.
        dialog.setListener((v) -> {
            handleCacheFile(activity, onSelected, v);
        });
        // Starts browsing at the folder SaveFolder resolves for this activity; "dlg2" is the
        // fragment tag the dialog is shown under.
        dialog.setCurrentDir(SaveFolder.companion.resolveSaveFolder(activity));
        dialog.show(activity.getSupportFragmentManager(), "dlg2");
    }

    @Override
    public void pickTxdForImport(Activity activity) {
        // Uses the same activity and request code 1 as pickTxdFiles; only SELECTION_KEY set to
        // true tells the import flow apart.
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra("EXTENSION_KEY", "txd");
        intent.putExtra("ACCESSTYPE_KEY", "FILE");
        intent.putExtra("SELECTION_KEY", true);
        activity.startActivityForResult(intent, 1);
    }

    @Override
    public void pickImageFiles(Activity activity) {
        // Image selection uses its own activity with no extras and request code 2.
        Intent intent = new Intent(activity, ChooseImageActivity.class);
        activity.startActivityForResult(intent, 2);
    }

    @Override
    public void pickTxtCacheFolder(Activity activity, Uri recentCacheUri) {
        // Browses for txt files in CACHE access mode with request code 0.
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra("EXTENSION_KEY", "txt");
        intent.putExtra("ACCESSTYPE_KEY", "CACHE");
        intent.putExtra("SELECTION_KEY", false);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    public void pickDffFiles(Activity activity) {
        // DFF selection with SELECTION_KEY false and request code 3.
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra("EXTENSION_KEY", "dff");
        intent.putExtra("ACCESSTYPE_KEY", "FILE");
        intent.putExtra("SELECTION_KEY", false);
        activity.startActivityForResult(intent, 3);
    }

    @Override
    public void pickTxdFiles(Activity activity) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra("EXTENSION_KEY", "txd");
        intent.putExtra("ACCESSTYPE_KEY", "FILE");
        intent.putExtra("SELECTION_KEY", false);
        activity.startActivityForResult(intent, 1);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
