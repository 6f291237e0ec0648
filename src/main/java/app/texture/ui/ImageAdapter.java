/*
 * Shows FileItem entries as grid cells whose height is ImageConfig's cell size. A folder cell
 * shows a fixed icon and reports its path to a FolderListener. A file cell is loaded by Coil and
 * toggles its own selected flag when tapped. Selection is stored in the FileItem objects, so
 * getItems returns the same list the caller reads it from.
 */
package app.texture.ui;

import app.txd2.FileItem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import coil.Coil;
import coil.request.ImageRequest;

import com.ixrorix.txdw.R;

import config.ImageConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of folders and images for ChooseImageActivity. A folder tap is handed to the FolderListener;
 * an image tap toggles its selection.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ItemHolder> {

	public interface FolderListener {
		void setFolder(String folder);
	}

	/**
	 * Starts empty so getItemCount works before setItems; setItems stores the caller's own list
	 * and redraws every cell.
	 */
	private List<FileItem> items = new ArrayList<>();
	private final ImageConfig config;
	private FolderListener folderListener;

	public ImageAdapter(ImageConfig config) {
		this.config = config;
	}

	public void setFolderListener(FolderListener folderListener) {
		this.folderListener = folderListener;
	}

	public void setItems(List<FileItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public List<FileItem> getItems() {
		return items;
	}

	public void unselectAll() {
		for (FileItem item : items) {
			item.deselect();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item, parent, false);
		// The height is set once when the cell is created, since holders are reused for other
		// items.
		view.getLayoutParams().height = config.getCellSize();
		return new ItemHolder(view);
	}

	@Override
	public void onBindViewHolder(ItemHolder holder, int position) {
		final FileItem item = items.get(position);
		holder.name.setText(item.getName());
		holder.check.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
		if (item.isDirectory()) {
			holder.image.setImageResource(R.drawable.ic_folder_white);
		} else {
			// size(cellSize) has Coil decode the picture at about the cell's size rather than at
			// full resolution.
			Coil.imageLoader(holder.image.getContext()).enqueue(new ImageRequest.Builder(holder.image.getContext())
					.data(item.getFile()).size(config.getCellSize()).target(holder.image).build());
		}
		// A new listener is built on each bind and captures this item; the position is read only
		// at tap time, to redraw that one cell.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.isDirectory()) {
					if (folderListener != null) folderListener.setFolder(item.getPath());
				} else {
					if (item.isSelected()) item.deselect(); else item.select();
					notifyItemChanged(holder.getAdapterPosition());
				}
			}
		});
	}

	static class ItemHolder extends RecyclerView.ViewHolder {
		final ImageView image;
		final TextView name;
		final View check;

		ItemHolder(View view) {
			super(view);
			image = view.findViewById(R.id.image_thumbnail);
			name = view.findViewById(R.id.image_name);
			check = view.findViewById(R.id.image_check);
		}
	}
}
