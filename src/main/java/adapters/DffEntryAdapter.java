/*
 * Binds a raw List of TxdTexture objects to single-line platform rows that show each texture's
 * name. A row tap goes to an optional OnRenameListener with the row's current adapter position.
 * The list is held by reference, so the caller must call the notify methods after changing it.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.txd2.TxdTexture;

import java.util.List;

/**
 * Lists the texture names of a DFF model; tapping a row asks the listener to rename that entry.
 */
public class DffEntryAdapter extends RecyclerView.Adapter<DffEntryAdapter.EntryHolder> {

    public interface OnRenameListener {
        void showRenameDialog(int pos);
    }

    private final LayoutInflater inflater;
    /**
     * This is a raw type, and each element is cast to TxdTexture when bound, so any other element
     * type fails with ClassCastException.
     */
    private final List entries;
    private OnRenameListener renameListener;

    public DffEntryAdapter(Context context, List entries) {
        this.inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    public void setOnRenameListener(OnRenameListener listener) {
        this.renameListener = listener;
    }

    @Override
    public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // simple_list_item_1 supplies the single TextView with id text1 that EntryHolder looks up.
        return new EntryHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(EntryHolder holder, int position) {
        holder.name.setText(((TxdTexture) entries.get(position)).getName());
        holder.itemView.setOnClickListener(v -> {
            if (renameListener != null) {
                // getAdapterPosition is read when the tap happens rather than at bind time, so a
                // row shifted by later inserts or removals reports its current index.
                renameListener.showRenameDialog(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    static class EntryHolder extends RecyclerView.ViewHolder {
        final TextView name;

        EntryHolder(View view) {
            super(view);
            name = view.findViewById(android.R.id.text1);
        }
    }
}
