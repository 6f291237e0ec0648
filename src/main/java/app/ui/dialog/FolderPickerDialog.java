/*
 * Lets the user browse folders, starting from currentDir or from the external storage root if none
 * was set, and hands the folder being shown to FolderSelectListener when OK is pressed.
 * reloadEntries rebuilds the shared entries list in place, which the EntryAdapter also holds, and
 * then notifies the adapter. A click on a type 2 entry opens that folder, and a click on a type 3
 * entry goes to the parent. The title shows the current folder's name, or root at the storage
 * root.
 */
package app.ui.dialog;

import app.texture.ui.EntryAdapter;
import app.txd2.ArchiveEntry;

import texture2.ImageLoaders;

import com.ixrorix.txdw.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderPickerDialog extends DialogFragment implements EntryAdapter.ItemClickListener {

    /**
     * This list is shared with the adapter by reference, so it must be cleared and refilled rather
     * than replaced.
     */
    private List entries = new ArrayList();

    private FolderSelectListener listener;
    private RecyclerView recyclerView;

    private LayoutInflater inflater;
    private EntryAdapter adapter;

    private File currentDir;

    private String title = "";
    private boolean firstOpen = true;




    private void reloadEntries() {
        entries.clear();

        // On the first load the dialog does not exist yet, so requireDialog would throw;
        // onCreateDialog sets the first title instead.
        if (firstOpen) {
            firstOpen = false;
        } else {

            // The storage root is matched by comparing path strings and is labeled root rather
            // than by its own name.
            if (currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString())) {
                requireDialog().setTitle(title + " - root");
            } else {
                requireDialog().setTitle(title + " - " + currentDir.getName());
            }
        }

        try {
            // listFiles returns null for a path that cannot be listed; such a folder lists no
            // folders but still gets its parent entry.
            File[] files = currentDir.listFiles();
            for (File file : files != null ? files : new File[0]) {
                // Only folders are listed and files are skipped. Each folder entry carries its
                // absolute path and type 2, which onItemClick uses to open it.
                if (file.isDirectory()) {
                    entries.add(new ArchiveEntry(file.getName(), file.getAbsolutePath().toString(), R.drawable.folder, 2));
                }
            }

            // Entries are sorted by name with String.compareTo, which is case-sensitive, so for
            // example Zeta sorts before alpha.
            Collections.sort(entries, new Comparator() {
                public int compareEntries(ArchiveEntry left, ArchiveEntry right) {
                    return left.getName().compareTo(right.getName());
                }

                @Override
                public int compare(Object obj, Object obj2) {
                    return compareEntries((ArchiveEntry) obj, (ArchiveEntry) obj2);
                }
            });

            // Reversed twice so the parent entry ends up first, ahead of the sorted folders.
            Collections.reverse(entries);

            // No parent entry is added at the storage root, so the list cannot be used to browse
            // above it.
            if (!currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString())) {
                entries.add(new ArchiveEntry(getString(R.string.parentFolder), currentDir.getAbsolutePath().toString(), R.drawable.folder_up, 3));
            }

            Collections.reverse(entries);
        } catch (Exception e) {}


        // This runs even after an exception, so the list shows whatever entries were added before
        // the failure.
        adapter.notifyDataSetChanged();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (currentDir == null) {
            currentDir = Environment.getExternalStorageDirectory();
        }

        String rootName;

        if (currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString())) {
            rootName = "root";
        } else {
            rootName = currentDir.getName();
        }

        title = getString(R.string.selectFolder);

        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter must exist before reloadEntries runs, because reloadEntries calls
        // notifyDataSetChanged on it.
        adapter = new EntryAdapter(getContext(), entries);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(this);

        reloadEntries();

        return ImageLoaders.createDialogBuilder(getActivity()).setTitle(title + " - " + rootName).setView(recyclerView).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // setListener must have been called before OK is pressed. The folder passed is the
                // one currently being browsed, not a clicked entry.
                listener.onFolderSelected(currentDir);
                dialog.dismiss();
            }
        }).create();
    }

    @Override
    public void onItemClick(int pos) {
        switch (((ArchiveEntry) entries.get(pos)).getType()) {
            case 2:
                currentDir = new File(((ArchiveEntry) entries.get(pos)).getPath());
                reloadEntries();
                break;

            case 3:
                // Parent entries store the current path, so the parent folder is taken from
                // currentDir rather than from the entry.
                currentDir = currentDir.getParentFile();
                reloadEntries();
                break;
        }
    }

    public void setListener(FolderSelectListener listener) {
        this.listener = listener;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setCurrentDir(File currentDir) {
        this.currentDir = currentDir;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public interface FolderSelectListener {
        void onFolderSelected(File folder);
    }
}
