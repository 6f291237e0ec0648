/*
 * Binds one TextureEntry to a list row. bind fills the name, size, compression, format and alpha
 * labels, wires the overflow icon to a popup menu, and sends a preview request through the shared
 * loader. Views are looked up once, when the holder is constructed, and reused for every later
 * bind as the row is recycled.
 */
package com.ixrorix.txdw.list

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.ixrorix.txdw.R
import com.ixrorix.txdw.engine.texture.TextureEntry
import com.ixrorix.txdw.texture.createSpinner

class TextureViewHolder(
    private val rootView: View,
    private val loader: g.e_2,
    private val longClickCallback: (TextureEntry) -> Unit
) :
    RecyclerView.ViewHolder(rootView) {
    private val txdImage: ImageView = itemView.findViewById(R.id.txdimage)
    private val moreIcon: ImageView = itemView.findViewById(R.id.moretxdicon)
    private val txdName: TextView = itemView.findViewById(R.id.txdname)
    private val txdSize: TextView = itemView.findViewById(R.id.txdsize)
    private val txdCompression: TextView = itemView.findViewById(R.id.txdcompression)
    private val txdFormat: TextView = itemView.findViewById(R.id.txdformat)
    private val txdAlpha: TextView = itemView.findViewById(R.id.txdalpha)
    @SuppressLint("SetTextI18n")
    fun bind(texture: TextureEntry) {
        txdName.text = texture.name
        // For example, a texture 256 wide and 128 high shows "256 x 128".
        txdSize.text = "${texture.width} x ${texture.height}"
        txdCompression.text = if (texture.textureFormat.isCompressed) "Compressed" else "Not compressed"
        txdFormat.text = texture.textureFormat.name
        txdAlpha.text = if (texture.textureFormat.hasAlpha) "With alpha" else "Without alpha"

        // The listener is replaced on each bind, so the menu always acts on the texture bound now,
        // not on one from an earlier use of this recycled row.
        moreIcon.setOnClickListener {
            val popupMenu = PopupMenu(rootView.context, moreIcon)
            popupMenu.inflate(R.menu.txd_item_menu)
            // Every item in txd_item_menu calls the callback with this texture, because the
            // clicked item is not inspected. Returning true marks the click as handled.
            popupMenu.setOnMenuItemClickListener { _ ->
                longClickCallback(texture)
                true
            }
            popupMenu.show()
        }

        // Loads the texture preview into txdImage, showing a spinner until it is ready
        val requestBuilder = g.q.e_2(txdImage.context)
        requestBuilder.a(texture)
        requestBuilder.e(txdImage)
        requestBuilder.d(createSpinner(txdImage, 36f))
        // A new request is sent on every bind, including each rebind of a recycled row.
        loader.b(requestBuilder.c())
    }

    companion object {
        fun create(
            parent: ViewGroup,
            loader: g.e_2,
            longClickCallback: (TextureEntry) -> Unit
        ): TextureViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.txdtexture_list, parent, false)
            return TextureViewHolder(view, loader, longClickCallback)
        }
    }
}
