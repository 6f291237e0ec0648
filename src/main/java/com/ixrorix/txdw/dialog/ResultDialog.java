/*
 * Shows one history row in a dialog. The row is handed in through setHistoryItem before the dialog
 * is shown. onCreateDialog turns each texture result into a "name: text" line, and onStart closes
 * the dialog when no row was set.
 */
package com.ixrorix.txdw.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.ixrorix.txdw.R;
import com.ixrorix.txdw.data.HistoryItem;

import java.util.List;

import app.txd2.ImportResult;
import texture2.ImageLoaders;

/**
 * Details of one history row: its path as the title and one line per texture with its result.
 */
public class ResultDialog extends DialogFragment {
    private HistoryItem result;

    public void setHistoryItem(HistoryItem item) {
        this.result = item;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A dialog restored without its row has nothing to show.
        if (result == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] codes = getResources().getStringArray(R.array.result_codes);
        List<ImportResult> textures = result != null ? result.getTextureList() : null;
        // With no row or no list the dialog is still built, with zero lines and an empty title, so
        // onStart can dismiss it.
        String[] rows = new String[textures != null ? textures.size() : 0];
        for (int i = 0; i < rows.length; i++) {
            int code = textures.get(i).getCode();
            // A code inside the result_codes array shows that entry's text. Any other code, such
            // as -1 or 7 when the array has five entries, shows as the number itself, e.g. "grass:
            // 7".
            rows[i] = textures.get(i).getName() + ": " + (code >= 0 && code < codes.length ? codes[code] : String.valueOf(code));
        }
        return ImageLoaders.createDialogBuilder(requireContext())
                .setTitle(result != null ? result.getPath() : "")
                .setItems(rows, null)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
