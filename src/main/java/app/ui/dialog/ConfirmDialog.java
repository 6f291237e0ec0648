/*
 * Shows a non-cancelable confirmation dialog whose accept button calls onConfirm and whose cancel
 * button calls close on a ConfirmListener. The listener is the host context itself, taken in
 * onAttach, so the hosting activity must implement ConfirmListener or the cast throws
 * ClassCastException.
 */
package app.ui.dialog;

import listener.ConfirmListener;

import texture2.ImageLoaders;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ixrorix.txdw.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ConfirmDialog extends DialogFragment {

    private ConfirmListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(getActivity());
        // setCancelable(false) stops back presses and outside taps from dismissing the dialog, so
        // the user closes it through one of the two buttons.
        builder.setMessage(R.string.confirmMessage).setTitle(R.string.confirmTitle).setCancelable(false).setPositiveButton(R.string.confirmAccept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.close();
            }
        });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (ConfirmListener) context;
    }
}
