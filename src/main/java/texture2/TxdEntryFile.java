/*
 * Loads and rewrites an index file reached through a content Uri: a 4-byte little-endian total,
 * then 4-byte offsets wrapped in LittleEndianInt. Offsets whose fourth byte is 0xFF, like those
 * addTerminator appends, get size 0. The constructor reads the whole file and derives each other
 * entry's size from its gap to the next such offset, using the total for the last one. The edit
 * methods change the parallel entries and entrySizes lists plus the total, and save writes them
 * all back.
 */
package texture2;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.txd2.LittleEndianInt;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class TxdEntryFile {
	private Uri uri;
	private byte[] data;
	/**
	 * entries and entrySizes are parallel, with index i of one matching index i of the other.
	 * Every add or remove here changes both.
	 */
	private ArrayList entries = new ArrayList();
	private ArrayList entrySizes = new ArrayList();
	/**
	 * Holds the current total as 4 little-endian bytes; addEntry uses it as the new entry's offset
	 * before advancing it.
	 */
	private byte[] header = new byte[4];
	private int totalSize;
	private Context context;
	
	/**
	 * Adds an offset of four 0xFF bytes with size 0, leaving totalSize and header unchanged.
	 */
	public void addTerminator() {
		byte[] x = new byte[4];
		for (int i = 0; i < 4; i++)
			x[i] = (byte)255;
			
		entries.add(new LittleEndianInt(x));
		entrySizes.add(0);
	}
	
	/**
	 * The new offset is the old total. For example, with a total of 100, addEntry(40) stores
	 * offset 100 and the total becomes 140. header gets a new array instead of being written in
	 * place, so the bytes given to the new entry are not changed here.
	 */
	public void addEntry(int size) {
	    entries.add(new LittleEndianInt(header));
	    entrySizes.add(size);
	    totalSize += size;
	    header = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(totalSize).array();
	}
	
	/**
	 * Writes header then each entry's 4 bytes from the start of the file, and truncates to that
	 * length so no older tail remains. data is set before the write, and failures are only logged.
	 */
	public void save() {
		List<Byte> ls = new ArrayList<Byte>();
		
		for (int i = 0; i < 4; i++)
			ls.add(header[i]);
		
		for (Object o : entries) {
			byte[] l = ((LittleEndianInt) o). getData();
			for (int i = 0; i < 4; i++)
				ls.add(l[i]);
		}
		
		byte[] x = new byte[ls.size()];
		for (int i = 0; i < ls.size(); i++)
			x[i] = ls.get(i);
		
		try {
			data = x;
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
	        FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
	        fos.write(x);
        	FileChannel outChan = fos.getChannel();
        	outChan.truncate(ls.size());
        	outChan.close();
        	fos.close();
        	pfd.close();
		} catch (Exception e) {
			Log.i("TXD_Tool", e.getMessage());
		}
	}
	
	/**
	 * Unlike removeEntryAt, leaves later offsets, totalSize and header untouched.
	 */
	public void discardEntry(int ind) {
		entries.remove(ind);
		entrySizes.remove(ind);
	}

	
	/**
	 * Each later entry is adjusted by the removed size through LittleEndianInt.adjust, and the
	 * total drops by that size: a total of 140 minus a 40-byte entry leaves 100.
	 */
	public void removeEntryAt(int index){
		int entrySize = (int) entrySizes.get(index);

		// shift offsets of following entries
		for(int i=index + 1; i<entries.size(); i++){
			((LittleEndianInt)entries.get(i)).adjust(entrySize);
		}

		totalSize -= entrySize;
		header = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(totalSize).array();

		entries.remove(index);
		entrySizes.remove(index);
	}
	
	/**
	 * If reading fails, data stays null, so the parse below throws at once and leaves both lists
	 * empty and totalSize 0.
	 */
	public TxdEntryFile(Uri u, Context c) {
		uri = u;
		context = c;
		ArrayList realEntries = new ArrayList();
		ArrayList realSizes = new ArrayList();
		try {
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
            FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
            FileChannel channel = fis.getChannel();
            byte[] buf = new byte[(int) channel.size()];
            data = buf;
            fis.read(buf);
            channel.close();
            fis.close();
            pfd.close();
		} catch (Exception e) {}
		
		try {
			byte[] h = new byte[4];
			for (int i = 0; i < 4; i++) {
				h[i] = data[i];
			}
			ByteBuffer w = ByteBuffer.wrap(h);
			totalSize = w.order(ByteOrder.LITTLE_ENDIAN).getInt();
			header = h;
			
			// The first pass puts the offsets not ending in 0xFF into entries for sizing, while
			// realEntries keeps every 4-byte group in file order.
			for (int i = 4; i < data.length; i += 4) {
				byte[] b = new byte[4];
				for (int j = 0; j < 4; j++) {
					b[j] = data[i + j];
				}
				int ii = 0xff & (int) b[3];
			    if (ii != 0xff) {
					entries.add(new LittleEndianInt(b));
				}
				realEntries.add(new LittleEndianInt(b));
			}
			
			// populate current sizes
			for (int i = 0; i < entries.size(); i++) {
				  // Sizes assume the offsets ascend. For example, a total of 300 with offsets 0,
				  // 100 and 250 gives sizes 100, 150 and 50.
				  if (i == entries.size() - 1) {
					  int j = ((LittleEndianInt) entries.get(i)).readInt();
					  realSizes.add(totalSize - j);
				  }
				  else {
				    int j1 = ((LittleEndianInt) entries.get(i)).readInt();
				    int j2 = ((LittleEndianInt) entries.get(i + 1)).readInt();
				    realSizes.add(j2 - j1);
				  }
			}	
			
			// entries is rebuilt with all groups, including 0xFF ones, so its indexes follow the
			// file layout.
			entries.clear();
			entries.addAll(realEntries);
			
			// realInc advances only on entries not ending in 0xFF, matching realSizes, which was
			// built from those entries alone.
			int realInc = 0;
			for (int i = 0; i < entries.size(); i++) {
				byte[] b = ((LittleEndianInt) entries.get(i)).getData();
				int ii = 0xff & (int) b[3];
			    if (ii == 0xff) {
					entrySizes.add(0);
			    }
				else {
					int realSize = (int) realSizes.get(realInc);
					realInc++;
					entrySizes.add(realSize);
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Reads the final entry, which may be a 0xFF one; an empty list throws
	 * IndexOutOfBoundsException, as does getLastSize.
	 */
	public int getLastOffset() {
		int last = entries.size() - 1;
		return ((LittleEndianInt) entries.get(last)).readInt();
	}
	
	public int getLastSize() {
		int last = entrySizes.size() - 1;
		return (int) entrySizes.get(last);
	}
	
	/**
	 * Returns the lists themselves, so changes made by callers alter this object and what save
	 * writes.
	 */
	public ArrayList getEntries() {
		return entries;
	}
	
	public ArrayList getEntrySizes() {
		return entrySizes;
	}
}
