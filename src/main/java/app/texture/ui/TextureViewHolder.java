/*
 * Holds one texture card row. The constructor looks up the image, the menu button and four text
 * views once, and bind fills them from a TXDTexture and queues a Coil load of the texture into the
 * image. The menu button opens a popup, and picking any of its items passes the bound texture to
 * the Function1 given at creation. The Factory inflates the card layout and builds holders for the
 * adapter.
 */
package app.texture.ui;

import app.texture2.TXDTexture;

import com.ixrorix.txdw.R;

import texture2.ImageExtensionsKt;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.functions.Function1;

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
	private final coil.ImageLoader loader;
	private final Function1 longClickCallback;

	public TextureViewHolder(View view, coil.ImageLoader loader, Function1 longClickCallback) {
		super(view);

		this.view = view;
		this.loader = loader;
		this.longClickCallback = longClickCallback;

		this.txdImage = (ImageView) view.findViewById(R.id.texture_image);
		this.menuButton = (ImageView) view.findViewById(R.id.texture_menu_button);
		this.nameText = (TextView) view.findViewById(R.id.texture_name);
		this.sizeText = (TextView) view.findViewById(R.id.texture_size);
		this.compressionText = (TextView) view.findViewById(R.id.texture_compression);
		this.formatText = (TextView) view.findViewById(R.id.texture_format);
		this.alphaText = (TextView) view.findViewById(R.id.texture_alpha);
	}

	public final void bind(TXDTexture texture) {
		this.nameText.setText(texture.resolveName());
		// The size field reads "width x height", e.g. 256 and 128 give "256 x 128".
		this.sizeText.setText(texture.getWidth() + " x " + texture.getHeight());
		this.compressionText.setText(!texture.getFormat().isCompressed() ? "Not compressed" : "Compressed");
		this.formatText.setText(texture.getFormat().getLabel());
		this.alphaText.setText(!texture.getFormat().hasAlpha() ? "Without alpha" : "With alpha");

		// Set again on each bind so that a recycled row opens its menu for the texture it now
		// shows, not the one it showed before.
		this.menuButton.setOnClickListener((view) -> {
			showItemMenu(this, texture, view);
		});

		coil.request.ImageRequest.Builder request = new coil.request.ImageRequest.Builder(this.txdImage.getContext()).data(texture).target(this.txdImage);
		// While the request runs, the image shows a progress indicator drawable instead of the
		// previous row's picture.
		request.placeholder(ImageExtensionsKt.startProgressIndicator$default(this.txdImage, 36f, 0f, 2, (Object)null));
		this.loader.enqueue(request.build());
	}

	private static void showItemMenu(TextureViewHolder holder, TXDTexture texture, View v) {
		PopupMenu dropdownMenu = new PopupMenu(holder.view.getContext(), holder.menuButton);
		dropdownMenu.inflate(R.menu.texture_card);
		dropdownMenu.setOnMenuItemClickListener((item) -> {
			return onMenuItemSelected(holder, texture, item);
		});
		dropdownMenu.show();
	}

	private static boolean onMenuItemSelected(TextureViewHolder holder, TXDTexture texture, MenuItem item) {
		// Every menu item triggers the same callback without the item being inspected, and
		// returning true marks the click as handled.
		holder.longClickCallback.invoke(texture);
		return true;
	}

	public static final class Factory {
		private Factory() {
		}

		public final TextureViewHolder create(ViewGroup parent, coil.ImageLoader loader, Function1 longClickCallback) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// attachToRoot is false because the RecyclerView adds the view itself; parent only
			// supplies the layout parameters.
			View view = inflater.inflate(R.layout.texture_card, parent, false);
			return new TextureViewHolder(view, loader, longClickCallback);
		}
	}
}
