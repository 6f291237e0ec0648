/*
 * Shows a list of TXDTexture items in a RecyclerView. setTextures copies a new list in and redraws
 * every row. onCreateViewHolder builds a TextureViewHolder with the shared Coil image loader and a
 * click hook, and onBindViewHolder hands each row its texture. A choice made in a row's popup menu
 * reaches the Callback through notifyClick.
 */
package app.texture.ui;

import kotlin.Unit;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.texture2.TXDTexture;

import com.ixrorix.txdw.TXD_Tool;

import java.util.ArrayList;
import java.util.List;

public final class TextureAdapter extends RecyclerView.Adapter {

    public interface Callback {
        void onTextureSelected(TXDTexture texture);
    }

    private final Callback callback;
    private List<TXDTexture> textures;
    private final coil.ImageLoader loader;

    public TextureAdapter(Callback callback) {
        this.callback = callback;
        this.loader = TXD_Tool.getInstance().getAppComponent().getImageLoader();
        this.textures = new ArrayList();
    }

    public void bindItem(TextureViewHolder holder, int position) {
        TXDTexture texture = this.textures.get(position);
       holder.bind(texture);
    }

    /**
     * Copies the entries into the adapter's own list instead of keeping the caller's, so later
     * changes to that list show only after another call.
     */
    public void setTextures(List<TXDTexture> newTextures) {
        this.textures.clear();
        this.textures.addAll(newTextures);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.textures.size();
    }

    @Override
    public TextureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return TextureViewHolder.companion.create(parent, this.loader, value -> notifyClick(TextureAdapter.this, (TXDTexture) value));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TextureViewHolder) holder, position);
    }

    private static final Unit notifyClick(TextureAdapter adapter, TXDTexture texture) {
        adapter.callback.onTextureSelected(texture);
        return Unit.INSTANCE;
    }
}
