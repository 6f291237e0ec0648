/*
 * Binds a fixed list of texture-match results to RecyclerView rows, one row per result in list
 * order. Each row shows the model's texture name, then either the matched cache entry's name or
 * the notfound string.
 */
package com.ixrorix.txdw.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.txd2.MatchResult;

import com.ixrorix.txdw.R;

import java.util.List;

/**
 * Rows of the DFF check: each texture name of the model, and the cache entry it matched or "not
 * found".
 */
public class DffCheckAdapter extends RecyclerView.Adapter<DffCheckAdapter.ViewHolder> {
    private final Context context;
    /**
     * Kept by reference and never replaced, and there is no setter that notifies the adapter. A
     * caller that changes this list must call the notify methods itself.
     */
    private final List<MatchResult> results;

    public DffCheckAdapter(Context context, List<MatchResult> results) {
        this.context = context;
        this.results = results;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.dffcheck_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MatchResult result = results.get(position);
        holder.name.setText(result.getTxdName());
        // Type 0 means no match, so getMatchedName is not shown for it. Every other type value
        // shows the matched name.
        holder.result.setText(result.getType() == 0 ? context.getString(R.string.notfound) : result.getMatchedName());
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    /**
     * Holds the two text views found once per row view, so binding only sets text and does not
     * search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView result;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.dffcheckname);
            result = view.findViewById(R.id.dffcheckresult);
        }
    }
}
