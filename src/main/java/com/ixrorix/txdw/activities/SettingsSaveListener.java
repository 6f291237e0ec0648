package com.ixrorix.txdw.activities;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Switch;

import app.txd2.TextureDefinition;

/**
 * Button listener for the texture settings dialog. It holds the dialog's fields, switches,
 * settings and mode, and on click passes them all to MainContentActivity.applySingleProperties.
 */
public final class SettingsSaveListener implements DialogInterface.OnClickListener
{
    public final MainContentActivity activity;
    public final EditText nameField;
    public final EditText widthField;
    public final EditText heightField;
    public final EditText offsetField;
    public final EditText sizeField;
    public final EditText pathField;
    public final EditText formatField;
    public final EditText extraField;
    public final TextureDefinition settings;
    public final Switch mobileSwitch;
    public final Switch compressSwitch;
    public final Switch flagSwitch;
    public final Switch mipmapSwitch;
    public final Switch alphaSwitch;
    public final Switch swizzleSwitch;
    public final int mode;

    public SettingsSaveListener(MainContentActivity activity, EditText nameField, EditText widthField, EditText heightField, EditText offsetField, EditText sizeField, EditText pathField, EditText formatField, EditText extraField, TextureDefinition settings, Switch mobileSwitch, Switch compressSwitch, Switch flagSwitch, Switch mipmapSwitch, Switch alphaSwitch, Switch swizzleSwitch, int mode)
    {
        this.activity = activity;
        this.nameField = nameField;
        this.widthField = widthField;
        this.heightField = heightField;
        this.offsetField = offsetField;
        this.sizeField = sizeField;
        this.pathField = pathField;
        this.formatField = formatField;
        this.extraField = extraField;
        this.settings = settings;
        this.mobileSwitch = mobileSwitch;
        this.compressSwitch = compressSwitch;
        this.flagSwitch = flagSwitch;
        this.mipmapSwitch = mipmapSwitch;
        this.alphaSwitch = alphaSwitch;
        this.swizzleSwitch = swizzleSwitch;

        this.mode = mode;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        // Passes the views themselves rather than their text or state, together with the dialog
        // and the pressed button.
        activity.applySingleProperties(nameField, widthField, heightField,
                offsetField, sizeField, pathField, formatField, extraField, settings,
                mobileSwitch, compressSwitch, flagSwitch, mipmapSwitch, alphaSwitch,
                swizzleSwitch, mode, dialog, which);
    }
}
