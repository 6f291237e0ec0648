/*
 * Feeds a RecyclerView with TextureEntry rows. setTextures replaces the whole backing list and
 * triggers a full rebind. onCreateViewHolder builds holders that share one image loader taken from
 * the app component, and forwards each holder's menu action to the listener passed to the
 * constructor.
 */
package com.ixrorix.txdw.list

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixrorix.txdw.TXD_Tool
import com.ixrorix.txdw.engine.texture.TextureEntry

class TextureAdapter2(private val callback: OnTextureClickListener) :
    RecyclerView.Adapter<TextureViewHolder>() {
    private val loader: g.e_2 = TXD_Tool.getInstance().appComponent.imageLoader()
    /**
     * The adapter's own list: addAll copies the elements, so later changes to the list passed in
     * do not reach the adapter until setTextures is called again.
     */
    private val textures = mutableListOf<TextureEntry>()
    interface OnTextureClickListener {
        fun onTextureClick(texture: TextureEntry)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextureViewHolder {
        return TextureViewHolder.create(parent, loader) { selectedTexture ->
            callback.onTextureClick(selectedTexture)
        }
    }
    override fun onBindViewHolder(holder: TextureViewHolder, position: Int) {
        holder.bind(textures[position])
    }
    override fun getItemCount(): Int = textures.size
    fun setTextures(newTextures: List<TextureEntry>) {
        textures.clear()
        textures.addAll(newTextures)
        // No per-item diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }
}
