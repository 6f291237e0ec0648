/*
 * Orders directories before all other items, then orders by name ignoring case.
 */
package app.txd2;

import java.util.Comparator;

public class FileItemComparator implements Comparator<FileItem> {

	@Override
	public int compare(FileItem obj1,FileItem obj2) {
		// Boolean.compare puts false first, so a directory, whose flag here is false, sorts
		// earlier.
		int result = Boolean.compare(obj1.isDirectory() == false, obj2.isDirectory() == false);
		if (result != 0) {
			return result;
		}

		return obj1.getName().compareToIgnoreCase(obj2.getName());
	}
}
