/*
 * Keeps the views of one texture settings dialog, plus the texture and its list position, from the
 * moment the dialog is built until a button is pressed. The views themselves are handed on, not
 * their text or checked state, so applySingleProperties sees the dialog as the user left it at
 * click time. The class has no other state and does no work itself.
 */
package com.ixrorix.txdw.activities;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Switch;

import app.txd2.TextureDefinition;

/**
 * Button listener for the texture settings dialog. It holds the dialog's fields, switches,
 * texture and list position, and on click passes them all to
 * MainContentActivity.applySingleProperties.
 */
public final class SettingsSaveListener implements DialogInterface.OnClickListener
{
    public final MainContentActivity activity;
    public final EditText alphaModeField;
    public final EditText categoryField;
    public final EditText detailTileField;
    public final EditText formatField;
    public final EditText biasField;
    public final EditText detailCountField;
    public final EditText detailLevelField;
    public final EditText streamModeField;
    public final TextureDefinition texture;
    public final Switch cameraNormalSwitch;
    public final Switch decalSwitch;
    public final Switch forceZSwitch;
    public final Switch siblingSwitch;
    public final Switch mipSwitch;
    public final Switch noAlphaTestSwitch;
    /**
     * Passed through unchanged; this class never reads or checks it.
     */
    public final int position;

    /**
     * Stores each argument exactly as given, with no null or range checks, so whatever the dialog
     * builder supplies is what applySingleProperties later receives.
     */
    public SettingsSaveListener(MainContentActivity activity, EditText alphaModeField, EditText categoryField, EditText detailTileField, EditText formatField, EditText biasField, EditText detailCountField, EditText detailLevelField, EditText streamModeField, TextureDefinition texture, Switch cameraNormalSwitch, Switch decalSwitch, Switch forceZSwitch, Switch siblingSwitch, Switch mipSwitch, Switch noAlphaTestSwitch, int position)
    {
        this.activity = activity;
        this.alphaModeField = alphaModeField;
        this.categoryField = categoryField;
        this.detailTileField = detailTileField;
        this.formatField = formatField;
        this.biasField = biasField;
        this.detailCountField = detailCountField;
        this.detailLevelField = detailLevelField;
        this.streamModeField = streamModeField;
        this.texture = texture;
        this.cameraNormalSwitch = cameraNormalSwitch;
        this.decalSwitch = decalSwitch;
        this.forceZSwitch = forceZSwitch;
        this.siblingSwitch = siblingSwitch;
        this.mipSwitch = mipSwitch;
        this.noAlphaTestSwitch = noAlphaTestSwitch;

        this.position = position;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        // The dialog and the button index are forwarded untouched along with the captured views.
        // One listener instance can therefore be attached to any button, and applySingleProperties
        // decides what each value of which means.
        activity.applySingleProperties(alphaModeField, categoryField, detailTileField,
                formatField, biasField, detailCountField, detailLevelField, streamModeField, texture,
                cameraNormalSwitch, decalSwitch, forceZSwitch, siblingSwitch, mipSwitch,
                noAlphaTestSwitch, position, dialog, which);
    }
}
