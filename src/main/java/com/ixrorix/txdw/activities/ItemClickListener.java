/*
 * Handles a tap in the save-as list: it stores the tapped row as the activity's selectedIndex,
 * then asks the file picker for a folder and passes that folder to showSaveResult.
 */
package com.ixrorix.txdw.activities;

import androidx.documentfile.provider.DocumentFile;

import kotlin.Unit;

import android.content.DialogInterface;

class ItemClickListener implements DialogInterface.OnClickListener {

    final TextureViewActivity activity;

    ItemClickListener(TextureViewActivity activityRef) {
        activity = activityRef;
    }

    private Unit saveSelected(DocumentFile destination) {
        activity.showSaveResult(destination);
        return null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.selectedIndex = which;
        activity.filePicker.chooseCache(activity, this::saveSelected);
    }
}
