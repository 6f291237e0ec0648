/*
 * Shows TxdEntry rows with an icon, a label and a checkbox. The checkbox writes its state straight
 * into the entry's selected flag, and a tap on the row body goes to an OnItemClickListener with
 * the row's current position. The caller shares the entries list, reads the selection back from
 * it, and must notify the adapter after changing it.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrorix.txdw.R;

import java.util.List;

import app.txd2.TxdEntry;

/**
 * Rows of ChooseMultipleFilesActivity. Its entries are built as TxdEntry(label, path, icon, kind),
 * so getPath holds the label, getSize the icon and getOffset the kind (1 file, 2 folder, 3
 * parent). File rows carry a checkbox that selects them; a tap on a row reports its position.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private final List<TxdEntry> entries;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public FileListAdapter(Context context, List<TxdEntry> entries) {
        this.inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.file_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TxdEntry entry = entries.get(position);
        // In these entries getSize carries a drawable resource id, not a byte count.
        holder.icon.setImageResource(entry.getSize());
        holder.name.setText(entry.getPath());
        // Only kind 1 (file) shows the checkbox, and INVISIBLE rather than GONE still reserves its
        // space in folder and parent rows.
        holder.check.setVisibility(entry.getOffset() == 1 ? View.VISIBLE : View.INVISIBLE);
        // Holders are recycled, so the checked state is set on every bind; without this a reused
        // row would show the previous entry's tick.
        holder.check.setChecked(entry.isSelected());
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView icon;
        final TextView name;
        final CheckBox check;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.itemIcon);
            name = itemView.findViewById(R.id.itemName);
            check = itemView.findViewById(R.id.itemCheckBox);
            // The listener is attached once per holder and looks up the entry at click time, so it
            // always acts on the entry the holder is currently bound to.
            check.setOnClickListener(v -> entries.get(getAdapterPosition()).setSelected(check.isChecked()));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the data changed and has not been laid out yet, so the tap is
            // dropped.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemClick(getAdapterPosition());
            }
        }
    }
}
