/*
 * Shows the progress of a long task with a status line, percent and count labels, a keep-screen-on
 * checkbox, and two buttons that report to an ImportActionListener. The views are bound in
 * onCreateDialog, so setMax, setProgress, setTextureName, setIndeterminate and setCancelEnabled
 * work only after it has run, while setTitle must be called before. The dialog starts
 * indeterminate, with the cancel button hidden until setCancelEnabled(true).
 */
package app.ui.dialog;

import texture2.ImageLoaders;

import com.ixrorix.txdw.R;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog2 extends DialogFragment {

    private CheckBox keepScreenOn;
    private Button cancelButton;
    private TextView statusView;
    private TextView percentView;
    private TextView countView;
    private ProgressBar progressBar;
    private Button retryButton;

    private String title = "";
    private boolean showRetry = true;

    private ImportActionListener callback;

    private void updateProgressText() {
        // The percent is computed in float and truncated; for example, progress 1 of max 3 gives
        // 33. With a max of 0 the division gives NaN or infinity, and the int cast turns these
        // into 0 or Integer.MAX_VALUE.
        int percent = (int) ((((float) this.progressBar.getProgress()) * 100.0f) / ((float) this.progressBar.getMax()));
        this.percentView.setText(String.valueOf(percent) + "%");
        // The count label reads progress/max, for example 1/3.
        this.countView.setText(String.valueOf(this.progressBar.getProgress()) + "/" + String.valueOf(this.progressBar.getMax()));
    }

    public void setCancelEnabled(boolean state) {
        if (state) {
            this.cancelButton.setVisibility(View.VISIBLE);
        } else {
            this.cancelButton.setVisibility(View.GONE);
        }
    }

    public void setIndeterminate(boolean state) {
        this.progressBar.setIndeterminate(state);
    }

    public void setListener(ImportActionListener callback) {
        this.callback = callback;
    }

    public void setMax(int max) {
        this.progressBar.setMax(max);
        // Both setMax and setProgress refresh the labels so they stay in step with the bar.
        updateProgressText();
    }

    public void setProgress(int pos) {
        this.progressBar.setProgress(pos);
        updateProgressText();
    }

    public void setTextureName(String status) {
        this.statusView.setText(status);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 128 is the keep-screen-on window flag.
        getActivity().getWindow().addFlags(128);
        // The view is inflated with a null parent because the builder's setView attaches it later.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null);

        this.statusView = (TextView) view.findViewById(R.id.statusText);
        this.percentView = (TextView) view.findViewById(R.id.percentText);
        this.countView = (TextView) view.findViewById(R.id.countText);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        this.keepScreenOn = (CheckBox) view.findViewById(R.id.keepScreenOnCheck);
        this.cancelButton = (Button) view.findViewById(R.id.cancelButton);
        this.retryButton = (Button) view.findViewById(R.id.retryButton);

        if (this.showRetry) {
            this.retryButton.setVisibility(View.VISIBLE);
        } else {
            this.retryButton.setVisibility(View.GONE);
        }

        // The checkbox adds or clears the same flag on the activity's window, not on the dialog's
        // window.
        this.keepScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    ProgressDialog2.this.getActivity().getWindow().addFlags(128);
                } else {
                    ProgressDialog2.this.getActivity().getWindow().clearFlags(128);
                }
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled on its first press so that onCancel is sent once; this
                // class never enables it again.
                ProgressDialog2.this.cancelButton.setEnabled(false);
                if (ProgressDialog2.this.callback != null) {
                    ProgressDialog2.this.callback.onCancel();
                }
            }
        });
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is optional, so without one the button click does nothing.
                if (ProgressDialog2.this.callback != null) {
                    ProgressDialog2.this.callback.onHide();
                }
            }
        });
        // This is the starting state until the setters run: cancel hidden, bar indeterminate, and
        // labels showing 0% and -/-.
        this.cancelButton.setVisibility(View.GONE);
        this.progressBar.setIndeterminate(true);
        this.percentView.setText("0%");
        this.countView.setText("-/-");
        return ImageLoaders.createDialogBuilder(getActivity()).setTitle(this.title).setView(view).create();
    }

    public interface ImportActionListener {
        void onCancel();

        void onHide();
    }
}
