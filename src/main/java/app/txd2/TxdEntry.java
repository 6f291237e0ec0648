/*
 * Plain record of one entry's path, name, size and byte offset, plus a mutable selection flag.
 */
package app.txd2;

public class TxdEntry {

	private String name;
	private int offset;
	private int size;
	private boolean selected;
	private String path;

	/**
	 * Arguments come as path, name, size, offset, an order that differs from the field order.
	 */
	public TxdEntry(String path, String name, int size, int offset){
		this.name = name;
		this.path = path;
		this.offset = offset;
		this.size = size;
	}

	public int getSize() {
		return size;
	}

	public String getPath() {
		return this.path;
	}

	public String getName(){
		return name;
	}

	public int getOffset(){
		return offset;
	}

	public boolean isSelected(){
		return this.selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
