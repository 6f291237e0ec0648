package app.texture.ui;

import app.texture2.TXDTexture;

import res.Ids;
import res.Layouts;
import res.Menus;

import texture2.ImageExtensionsKt;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import k3.l_2;

/**
 * Row views are looked up once here; bind() replaces listeners and the image request each time
 * because a holder is reused for other textures.
 */
public final class TextureViewHolder extends RecyclerView.ViewHolder {

	public static final Factory companion = new Factory();
	private final View view;
	private final ImageView txdImage;
	private final ImageView menuButton;
	private final TextView nameText;
	private final TextView sizeText;
	private final TextView compressionText;
	private final TextView formatText;
	private final TextView alphaText;
	private final c0.e_2 loader;
	private final l_2 longClickCallback;

	public TextureViewHolder(View view, c0.e_2 loader, l_2 longClickCallback) {
		super(view);

		this.view = view;
		this.loader = loader;
		this.longClickCallback = longClickCallback;

		this.txdImage = (ImageView) view.findViewById(Ids.texture_image);
		this.menuButton = (ImageView) view.findViewById(Ids.texture_menu_button);
		this.nameText = (TextView) view.findViewById(Ids.texture_name);
		this.sizeText = (TextView) view.findViewById(Ids.texture_size);
		this.compressionText = (TextView) view.findViewById(Ids.texture_compression);
		this.formatText = (TextView) view.findViewById(Ids.texture_format);
		this.alphaText = (TextView) view.findViewById(Ids.texture_alpha);
	}

	public final void bind(TXDTexture texture) {
		this.nameText.setText(texture.resolveName());
		// The size field joins getFlags() and getMipCount() as "a x b", e.g. 4 and 1 give "4 x 1".
		this.sizeText.setText(texture.getFlags() + " x " + texture.getMipCount());
		this.compressionText.setText(!texture.getFormat().isCompressed() ? "Not compressed" : "Compressed");
		this.formatText.setText(texture.getFormat().getDisplayName());
		this.alphaText.setText(!texture.getFormat().hasAlpha() ? "Without alpha" : "With alpha");

		// Set again on each bind, so a recycled row's menu acts on the texture it now shows.
		this.menuButton.setOnClickListener((view) -> {
			showItemMenu(this, texture, view);
		});

		// A new load request into txdImage, with a placeholder, is built and submitted on every
		// bind.
		n0.e_2 request = ((n0.e_2) new n0.e_2(this.txdImage.getContext()).a(texture)).e(this.txdImage);
		request.d(ImageExtensionsKt.createPlaceholder(this.txdImage, 36f, 0f, 2, (Object)null));
		this.loader.b(request.c());
	}

	private static void showItemMenu(TextureViewHolder holder, TXDTexture texture, View v) {
		PopupMenu dropdownMenu = new PopupMenu(holder.view.getContext(), holder.menuButton);
		dropdownMenu.inflate(Menus.texture_card);
		dropdownMenu.setOnMenuItemClickListener((item) -> {
			return onMenuItemSelected(holder, texture, item);
		});
		dropdownMenu.show();
	}

	/**
	 * The item id is not checked: any menu choice sends the texture to longClickCallback.
	 * Returning true marks the click as handled.
	 */
	private static boolean onMenuItemSelected(TextureViewHolder holder, TXDTexture texture, MenuItem item) {
		holder.longClickCallback.h(texture);
		return true;
	}

	public static final class Factory {
		private Factory() {
		}

		/**
		 * attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
		 * layout params.
		 */
		public final TextureViewHolder create(ViewGroup parent, c0.e_2 loader, l_2 longClickCallback) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(Layouts.texture_card, parent, false);
			return new TextureViewHolder(view, loader, longClickCallback);
		}
	}
}
