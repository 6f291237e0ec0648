package com.ixrorix.txdw.activities;

import result.ActionResult;

import android.content.DialogInterface;

/**
 * Save dialog handler: remembers the chosen variant, then asks for a destination; saving happens
 * in the picker callback.
 */
class ItemClickListener implements DialogInterface.OnClickListener {

    final TextureViewActivity activity;

    ItemClickListener(TextureViewActivity activityRef) {
        activity = activityRef;
    }

    private ActionResult saveSelected(D.c_2 destination) {
        activity.showSaveResult(destination);
        return null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.selectedIndex = which;
        activity.dialogHelper.chooseCache(activity, this::saveSelected);
    }
}
