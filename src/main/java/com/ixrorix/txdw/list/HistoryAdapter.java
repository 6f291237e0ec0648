/*
 * Shows history rows in a RecyclerView and reports a tap on a row to one listener. setItems swaps
 * the whole list and redraws every row. Each bind maps the row's type and status to fixed strings
 * and attaches a click handler. That handler reads the listener field only when tapped, so a
 * listener set after binding still takes effect.
 */
package com.ixrorix.txdw.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrorix.txdw.R;
import com.ixrorix.txdw.data.HistoryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the operations history: the cache path, the operation (type 0 delete, 1 import) and
 * whether every texture succeeded (status 0).
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    private final Context context;
    /**
     * Starts as an empty list, not null, so getItemCount works before setItems is first called.
     */
    private List<HistoryItem> items = new ArrayList<>();
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(HistoryItem item);
    }

    public HistoryAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<HistoryItem> items) {
        // The list is used as given and must not be null, since getItemCount reads its size.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HistoryItem item = items.get(position);
        holder.path.setText(item.getPath());
        // Only type 1 picks the second string. Type 0 and any other value show the first, so
        // history_types needs at least two entries.
        holder.type.setText(context.getResources().getStringArray(R.array.history_types)[item.getType() == 1 ? 1 : 0]);
        // Status 0 picks the first string and any non-zero status picks the second. For example,
        // status 3 shows the same text as status 1.
        holder.status.setText(context.getResources().getStringArray(R.array.history_status)[item.getStatus() == 0 ? 0 : 1]);
        // The handler captures this position's item. A recycled holder bound again gets a new
        // handler for its new item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps do nothing.
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView path;
        final TextView type;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            path = itemView.findViewById(R.id.historypath);
            type = itemView.findViewById(R.id.historytype);
            status = itemView.findViewById(R.id.historystatus);
        }
    }
}
