/*
 * Shows ArchiveEntry rows in the shared file_item layout with its checkbox hidden, and reports a
 * row tap to an ItemClickListener by position. The list is held by reference: the caller maps the
 * position back to an entry and must notify the adapter after changing the list.
 */
package app.texture.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrorix.txdw.R;

import java.util.List;

import app.txd2.ArchiveEntry;

/**
 * Icon and name of each ArchiveEntry; a tap reports the row's position.
 */
public class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private final List<ArchiveEntry> entries;
    private ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public EntryAdapter(Context context, List<ArchiveEntry> entries) {
        this.inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.file_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getIcon is a drawable resource id, set on every bind so a recycled row never keeps the
        // icon of an earlier entry.
        holder.icon.setImageResource(entries.get(position).getIcon());
        holder.name.setText(entries.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView icon;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.itemIcon);
            name = itemView.findViewById(R.id.itemName);
            // FileListAdapter uses the same file_item layout with its checkbox shown; here GONE
            // removes the checkbox from the row entirely.
            itemView.findViewById(R.id.itemCheckBox).setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A tap while a layout is pending reports NO_POSITION, which is dropped rather than
            // passed on as -1.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemClick(getAdapterPosition());
            }
        }
    }
}
