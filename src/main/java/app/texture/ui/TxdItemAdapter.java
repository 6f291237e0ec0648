/*
 * Lists the texture and alias entries of a texture dictionary. Each row shows a thumbnail or
 * placeholder, a size or the word Alias, a name and a menu button. setCategoryFilter and refresh
 * rebuild filteredItems from items, and filter builds searchResults from whichever of the two is
 * active; the chosen list decides both getItemCount and which entry bindItem shows. Each entry's
 * list index is stored on the entry itself, so clicks and menu choices report positions in items
 * to the ItemActionListener, which has to be set before rows are tapped.
 */
package app.texture.ui;

import app.texture.TexturePreview;
import app.txd2.TextureDefinition;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.ixrorix.txdw.R;

/**
 * Three display modes. With no category (-1) and no query, rows are items. With a category and no
 * query, rows are filteredItems. With a query, rows are searchResults, and the query wins. Rows
 * from the shorter lists map back to their index in items through getListIndex().
 */
public class TxdItemAdapter extends RecyclerView.Adapter {
	/**
	 * The constructor replaces this with the caller's list by reference, so the caller's later
	 * edits are seen by the next rebuild.
	 */
	private List<TextureDefinition> items = new ArrayList();
	/**
	 * When false, bindItem hides the menu buttons; toggled by enterActionMode and exitActionMode.
	 */
	private boolean selectable = true;
	private TexturePreview thumbnailLoader;
	Context context;
	ItemActionListener listener;
	int selectedId = -1;
	List filteredItems = new ArrayList();
	private List searchResults = new ArrayList();
	private int highlightColor = -1;
	private int normalColor = 0;
	private String query = "";
	private LayoutInflater inflater;

	public TxdItemAdapter( Context context, List items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.thumbnailLoader = new TexturePreview(context);
	}

	/**
	 * Accepts any entry, texture or alias, whose name equals name and whose category equals
	 * selectedId, so an alias is kept when its target sits in the selected category.
	 */
	private boolean hasMatchingAlias(String name) {
		Iterator iterator = this.items.iterator();

		TextureDefinition item;
		do {
			if (!iterator.hasNext()) {
				return false;
			}

			item = (TextureDefinition)iterator.next();
		} while(!item.getName().equals(name) || item.getCategory() != this.selectedId);

		return true;
	}

	public int getItemCount() {
		// Example: with 10 items, a category keeping 4 of them and a query matching 1 of those 4,
		// this gives 1; clearing the query gives 4, and clearing the category too gives 10.
		if (this.selectedId == -1 && this.query.equals("")) {
			return this.items.size();
		} else {
			return !this.query.equals("") ? this.searchResults.size() : this.filteredItems.size();
		}
	}

	public void bindItem( ItemViewHolder holder, int position) {
		// The lookup in items runs in every mode; the two checks below then swap in the entry from
		// the active shorter list.
		TextureDefinition item = this.items.get(position);
		if (this.selectedId != -1 && this.query.equals("")) {
			item = (TextureDefinition)this.filteredItems.get(position);
		}

		if (!this.query.equals("")) {
			item = (TextureDefinition)this.searchResults.get(position);
		}

		String w;
		// Only entries of type Texture get a thumbnail and a size such as 64x32; any other type is
		// treated as an alias.
		if (item.getType().equals("Texture")) {
			this.thumbnailLoader.showTexture(holder.thumbnail, item);
			w = String.valueOf(item.getWidth());
			String h = String.valueOf(item.getHeight());
			holder.sizeText.setText(w + "x" + h);
		} else {
			this.thumbnailLoader.showPlaceholder(holder.thumbnail);
			holder.sizeText.setText("Alias");
		}

		holder.nameText.setText(item.getName());
		if (this.selectable) {
			holder.selectButton.setVisibility(View.VISIBLE);
		} else {
			holder.selectButton.setVisibility(View.GONE);
		}

		// Both colors are set explicitly because a recycled row may still carry the other
		// background.
		if (item.isSelected()) {
			holder.row.setBackgroundColor(this.highlightColor);
		} else {
			holder.row.setBackgroundColor(this.normalColor);
		}

			// clicked and position are captured at bind time for the menu listener below.
			final TextureDefinition clicked = item;
			holder.selectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PopupMenu popupMenu = new PopupMenu(TxdItemAdapter.this.context, holder.selectButton);
					if (clicked.getType().equals("Texture")) {
						popupMenu.inflate(R.menu.texture_item);
					} else {
						popupMenu.inflate(R.menu.alias_item);
					}

					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							// Map the shown position back to the index in the full list
							int i = position;
							// In plain mode the row position already is the items index; otherwise
							// the index stored on the entry by rebuildFilteredList or filter is
							// used.
							if (TxdItemAdapter.this.selectedId != -1 || !TxdItemAdapter.this.query.equals("")) {
								i = clicked.getListIndex();
							}

							// Each menu id maps to one listener call with the items index. The
							// texture and alias menus share this chain, so rename and remove reach
							// the same callbacks for both. Texture states pass 1 or 0 and the
							// alias state passes 2.
							int ID = item.getItemId();
							if (ID == R.id.action_texture_rename) {
								TxdItemAdapter.this.listener.onRename(i);
							} else if (ID == R.id.action_texture_set_state_1) {
								TxdItemAdapter.this.listener.onSetState(i, 1);
							} else if (ID == R.id.action_texture_set_state_0) {
								TxdItemAdapter.this.listener.onSetState(i, 0);
							} else if (ID == R.id.action_texture_copy) {
								TxdItemAdapter.this.listener.onCopy(i);
							} else if (ID == R.id.action_texture_remove) {
								TxdItemAdapter.this.listener.onRemove(i);
							} else if (ID == R.id.action_texture_export) {
								TxdItemAdapter.this.listener.onExport(i);
							} else if (ID == R.id.action_texture_replace) {
								TxdItemAdapter.this.listener.onReplace(i);
							} else if (ID == R.id.action_alias_rename) {
								TxdItemAdapter.this.listener.onRename(i);
							} else if (ID == R.id.action_alias_set_state_2) {
								TxdItemAdapter.this.listener.onSetState(i, 2);
							} else if (ID == R.id.action_alias_move) {
								TxdItemAdapter.this.listener.onMove(i);
							} else if (ID == R.id.action_alias_remove) {
								TxdItemAdapter.this.listener.onRemove(i);
							} else if (ID == R.id.action_alias_delete) {
								TxdItemAdapter.this.listener.onDelete(i);
							} else if (ID == R.id.action_alias_properties) {
								TxdItemAdapter.this.listener.onProperties(i);
							}

						   return false;
					   }
           });
					// A PopupMenu closes after an item is chosen as well, so this runs after each
					// menu action and also on plain dismissal.
					popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
						   public void onDismiss(PopupMenu menu) {
							   TxdItemAdapter.this.listener.onMenuDismissed();
						   }
					});
					popupMenu.show();
				}
			});
	}

	public ItemViewHolder onCreateViewHolder( ViewGroup parent, int position) {
		View v = this.inflater.inflate(R.layout.txd_item, parent, false);
		return new ItemViewHolder(v);
	}

	public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {
		this.bindItem((ItemViewHolder)holder, position);
	}

	/**
	 * Rebuilds filteredItems but does not notify the RecyclerView, so rows change only after
	 * refresh or another notify.
	 */
	public void setCategoryFilter(int item) {
		this.selectedId = item;
		this.rebuildFilteredList();
	}

	/**
	 * Stores each kept item's index in items as its list index. Example: items [A cat 2, B cat 1,
	 * C cat 2] with selectedId 2 give [A, C] with groups 0 and 2. When selectedId is -1 the list
	 * stays empty.
	 */
	private void rebuildFilteredList() {
		this.filteredItems.clear();
		int i = 0;
		// The counter advances for every item, kept or not, so it stays equal to the item's index
		// in items.
		if (this.selectedId != -1) {
			for(Iterator iterator = this.items.iterator(); iterator.hasNext(); ++i) {
				TextureDefinition item = (TextureDefinition)iterator.next();
				if (item.getType().equals("Texture")) {
					if (item.getCategory() == this.selectedId) {
						item.setListIndex(i);
						this.filteredItems.add(item);
					}
				// Aliases are kept when their target belongs to the selected category
				} else if (this.hasMatchingAlias(item.getAliasTarget())) {
					item.setListIndex(i);
					this.filteredItems.add(item);
				}
			}
		}

	}

	/**
	 * Searches filteredItems when a category is set and items otherwise, ignoring any query. An
	 * absent name gives 0, the same as the first row.
	 */
	public int getPositionOf(String name) {
		int i = 0;
		if (this.selectedId != -1) {
			Iterator iterator = this.filteredItems.iterator();

			do {
				if (!iterator.hasNext()) {
					return 0;
				}
				TextureDefinition item = (TextureDefinition)iterator.next();
				if (item.getName().equals(name)) {
					return i;
				}

				++i;
			} while(true);
		} else {
			Iterator iterator = this.items.iterator();

			do {
				if (!iterator.hasNext()) {
					return 0;
				}

				TextureDefinition item = (TextureDefinition)iterator.next();
				if (item.getName().equals(name)) {
					return i;
				}

				++i;
			} while(true);
		}
	}

	/**
	 * Rebuilds the category list from the current items before redrawing, so edits to items show
	 * in category mode.
	 */
	public void refresh() {
		this.rebuildFilteredList();
		this.notifyDataSetChanged();
	}

	/**
	 * Case-insensitive substring match using the default locale. With a category, results come
	 * from filteredItems, whose list indexes are already set. Otherwise they are set here. An
	 * empty text turns search mode off.
	 */
	public void filter(String text) {
		// For example, typing "Wall" stores "wall", which matches an entry named brickWALL_01 but
		// not one named Floor.
		this.query = text.toLowerCase();
		this.searchResults.clear();
		int i;
		// Category mode searches only the filtered entries, so a search never leaves the selected
		// category.
		if (this.selectedId != -1) {
			for(Iterator iterator = this.filteredItems.iterator(); iterator.hasNext(); ) {
				TextureDefinition item = (TextureDefinition)iterator.next();
				if (item.getName().toLowerCase().contains(this.query)) {
					this.searchResults.add(item);
				}
			}
		} else {
			i = 0;

			for(Iterator iterator = this.items.iterator(); iterator.hasNext(); ++i) {
				TextureDefinition item = (TextureDefinition)iterator.next();
				if (item.getName().toLowerCase().contains(this.query)) {
					item.setListIndex(i);
					this.searchResults.add(item);
				}
			}
		}

		this.notifyDataSetChanged();
	}

	public void setSelectedColor(int color) {
		this.highlightColor = color;
	}

	public int getCategoryFilter() {
		return this.selectedId;
	}

	public void setActionListener(ItemActionListener l) {
		this.listener = l;
	}

	/**
	 * Neither action-mode method notifies the adapter, so the menu buttons appear or vanish only
	 * as rows are next bound.
	 */
	public void exitActionMode() {
		this.selectable = true;
	}

	public void enterActionMode() {
		this.selectable = false;
	}

	/**
	 * Tapping or long-pressing the row sends the entry's index in items to the listener; the menu
	 * button is wired in bindItem instead.
	 */
	public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		final ImageView thumbnail;
		final ImageView selectButton;
		final TextView nameText;
		final TextView sizeText;
		final View row;

		ItemViewHolder(View view) {
			super(view);
			this.thumbnail = view.findViewById(R.id.item_thumbnail);
			this.selectButton = view.findViewById(R.id.item_menu_button);
			this.nameText = view.findViewById(R.id.item_name);
			this.sizeText = view.findViewById(R.id.item_size);
			this.row = itemView.findViewById(R.id.item_row);
			this.row.setOnClickListener(this);
			this.row.setOnLongClickListener(this);
		}

		/**
		 * Same precedence as bindItem, so the listeners receive an index into items.
		 */
		private int listIndex() {
			int i = this.getAdapterPosition();
			if (TxdItemAdapter.this.selectedId != -1 && TxdItemAdapter.this.query.equals("")) {
				i = ((TextureDefinition)TxdItemAdapter.this.filteredItems.get(this.getAdapterPosition())).getListIndex();
			}

			if (!TxdItemAdapter.this.query.equals("")) {
				i = ((TextureDefinition)TxdItemAdapter.this.searchResults.get(this.getAdapterPosition())).getListIndex();
			}

			return i;
		}

		public boolean onLongClick(View v) {
			TxdItemAdapter.this.listener.onItemLongClick(listIndex());
			// Returning true consumes the long press, so no click follows it.
			return true;
		}

		public void onClick(View v) {
			TxdItemAdapter.this.listener.onItemClick(listIndex());
		}
	}

	/**
	 * Every index passed to these callbacks is a position in the adapter's full items list, never
	 * a row in the filtered or search list.
	 */
	public interface ItemActionListener {
		void onSetState(int index, int state);

		void onItemClick(int index);

		void onItemLongClick(int index);

		void onMenuDismissed();

		void onReplace(int index);

		void onRename(int index);

		void onMove(int index);

		void onCopy(int index);

		void onDelete(int index);

		void onRemove(int index);

		void onExport(int index);

		void onProperties(int index);
	}
}
