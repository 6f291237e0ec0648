/*
 * Shows the items of a FileSource in a dialog with a single OK button and passes the source's
 * selected index to the adapter's setSelection. O0 calls Q1 after its super call when no data
 * source is set. c2 adds the fragment through a transaction and logs, rather than throws, when
 * that raises IllegalStateException.
 */
package app.ui.dialog;

import app.texture.ui.ListAdapter;
import app.txd2.FileSource;

import texture2.ImageLoaders;

import res.Ids;
import res.Layouts;
import res.StringRes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ListDialog extends DialogFragment {

    private FileSource dataSource;

    private void dismissOnClick(DialogInterface dialog, int which) {
        Q1();
    }

    @Override
    public void O0() {
        super.O0();
        if (dataSource == null) {
            Q1();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = r1().getLayoutInflater().inflate(Layouts.dialogList, null);
        // Without a data source the view is still inflated, but the list gets no adapter or layout
        // manager.
        if (dataSource != null) {
            RecyclerView list = (RecyclerView) view.findViewById(Ids.recyclerList);
            ListAdapter adapter = new ListAdapter(m(), dataSource.getItems());
            list.setLayoutManager(new LinearLayoutManager(m()));
            list.setAdapter(adapter);
            adapter.setSelection(dataSource.getSelectedIndex());
        }

        // The lambda captures this local, so the OK button calls dismissOnClick on this fragment.
        ListDialog dialog = this;

        return ImageLoaders.createDialogBuilder(r1()).setTitle(getString(StringRes.listTitle)).setPositiveButton(getString(StringRes.ok), (DialogInterface.OnClickListener) (dialog2, id) -> dialog.dismissOnClick(dialog2, id)).setView(view).create();
    }

    @Override
    public void c2(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.o();
            ft.add(this, tag);
            ft.j();
        } catch (IllegalStateException ex) {
            Log.i("TXD_Tool", "Can not commit fragment transaction");
        }
    }

    public void setDataSource(FileSource dataSource) {
        this.dataSource = dataSource;
    }
}
