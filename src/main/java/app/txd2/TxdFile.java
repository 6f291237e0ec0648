/*
 * Reads a binary file through a content Uri, collecting distinct name strings and, for each one,
 * every byte offset where it is stored; renameEntry can then overwrite a name in place. The
 * constructor checks fixed header values and walks nested sections. DictionarySection,
 * TextureSection and NameEntry each read little-endian ints at fixed distances from their start
 * and report a size used to step to the next sibling. They are inner classes, so they add straight
 * into the outer names and entries lists, merging repeated names into one TxdTexture. An exception
 * inside a section reader ends only that reader.
 */
package app.txd2;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TxdFile {
	
	/**
	 * Distinct names in first-seen order, sorted once when the constructor finishes and not kept
	 * in step with entries.
	 */
	private List names =  new ArrayList();
	/**
	 * One TxdTexture per distinct name, in discovery order; the index passed to renameEntry refers
	 * to this list.
	 */
	private List entries =  new ArrayList();
	private Uri uri;
	private Context context;
	private int count = 0;
	
	public TxdFile(Uri uri, Context context){
		
		this.uri = uri;
		this.context = context;
		try {
	        ParcelFileDescriptor parcelFd = context.getContentResolver().openFileDescriptor(uri, "rw");
	        FileInputStream fileInputStream = new FileInputStream(parcelFd.getFileDescriptor());
			FileChannel channel = fileInputStream.getChannel();
			ByteBuffer buffIdentifier = ByteBuffer.allocate(4);
			channel.position(0);
			channel.read(buffIdentifier);

			// Header values are little-endian ints. A mismatch at offset 0 or 12 throws, and the
			// catch below leaves both lists empty.
			int identifier = ByteBuffer.wrap(buffIdentifier.array())
	     		.order(ByteOrder.LITTLE_ENDIAN).getInt();
			
			if(identifier!=0x0010){
				throw new RuntimeException();
			}
			
			ByteBuffer buffVersion = ByteBuffer.allocate(4);
			channel.position(12);
			channel.read(buffVersion);
			int version = ByteBuffer.wrap(buffVersion.array())
	     		.order(ByteOrder.LITTLE_ENDIAN).getInt();
			
			if(version!=0x0001){
				throw new RuntimeException();
			}
			
			ByteBuffer buffSize = ByteBuffer.allocate(4);
			channel.position(16);
			channel.read(buffSize);
			int txdSize = ByteBuffer.wrap(buffSize.array())
	     		.order(ByteOrder.LITTLE_ENDIAN).getInt();
			
			ByteBuffer buffStartId = ByteBuffer.allocate(4);
			// txdSize, read at 16, places the next section: with txdSize 4, its id is read at 28
			// and its size at 32.
			channel.position(24+txdSize);
			channel.read(buffStartId);
			int startId = ByteBuffer.wrap(buffStartId.array())
	     		.order(ByteOrder.LITTLE_ENDIAN).getInt();
			
			if(startId != 0x000E){
        		throw new RuntimeException();
			}
			
			ByteBuffer buffDictionarySize = ByteBuffer.allocate(4);
			channel.position(28+txdSize);
			channel.read(buffDictionarySize);
			int dictionarySize = ByteBuffer.wrap(buffDictionarySize.array())
	     		.order(ByteOrder.LITTLE_ENDIAN).getInt();
			
			// Example: txdSize 4 and dictionarySize 8 give 36+4+8 = 48, so the struct count is
			// read at 72 and the first struct starts at 76.
			int dictionaryPosition = 24+12+txdSize+dictionarySize;
			
			ByteBuffer buffDictionaryId = ByteBuffer.allocate(4);
			channel.position(dictionaryPosition);
			channel.read(buffDictionaryId);
			int dictionaryId = ByteBuffer.wrap(buffDictionaryId.array())
				.order(ByteOrder.LITTLE_ENDIAN).getInt();
			
			ByteBuffer buffStructCount = ByteBuffer.allocate(4);
			channel.position(dictionaryPosition+24);
			channel.read(buffStructCount);
			int structCount = ByteBuffer.wrap(buffStructCount.array())
				.order(ByteOrder.LITTLE_ENDIAN).getInt();
			
			int structsPosition = dictionaryPosition+28;
			
			List structs = new ArrayList();
			
			// Each DictionarySection's size moves structsPosition to the next one. The loop stops
			// at structCount, at the end of the file, or on a non-positive size, which keeps a
			// zero length from looping in place.
			for(int i = 0; i < structCount && structsPosition >= 0 && structsPosition < channel.size(); i++){
				DictionarySection struct = new DictionarySection(channel, structsPosition);
				if(struct.getSize() <= 0){
					break;
				}
				structsPosition += struct.getSize();
				structs.add(struct);
			}
			
			// Only names are sorted here; entries keep discovery order until sortEntries is
			// called.
			Collections.sort(names);
			
			channel.close();
			fileInputStream.close();
	        parcelFd.close();
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Cuts a decoded name at its first NUL char, so "abc\0\0" becomes "abc"; without a NUL the
	 * string is returned unchanged.
	 */
	private static String trimAtNul(String s){
		int pos = s.indexOf( (char)0 );
		if ( pos != -1 ) return s.substring(0, pos);
		return s;
	}

	public List getEntries() {
		return entries;
	}

	public List getNames() {
		return names;
	}
	
	/**
	 * Changes the in-memory name first, then writes the new name's Windows-1251 bytes at every
	 * offset recorded for that entry; names is left as it was. Only the encoded length is written
	 * at each offset, so a new name replaces the old one fully only when both have the same byte
	 * length. Returns false if any step of the write throws.
	 */
	public boolean renameEntry(int index, String name) {
		((TxdTexture)entries.get(index)).setName(name);
		boolean renamed = false;
		try {
			byte[] b = name.getBytes("Windows-1251");
	        ParcelFileDescriptor parcelFd = context.getContentResolver().openFileDescriptor(uri, "rw");
	        FileOutputStream outputStream = new FileOutputStream(parcelFd.getFileDescriptor());
			FileChannel channel = outputStream.getChannel();
			for(Integer o:(List<Integer>)((TxdTexture)entries.get(index)).getOffsets()){
				Log.i("TXD_Tool", "renaiming");
				// A fresh buffer is wrapped for each offset because each write consumes the
				// previous one.
				ByteBuffer byteBuffer = ByteBuffer.wrap(b);
				channel.position(o);
				channel.write(byteBuffer);
		    }
			
			channel.close();
			outputStream.close();
	        parcelFd.close();
			renamed = true;
		} catch (Exception e) {
		
		}
		
		return renamed;
	}
	
	/**
	 * Orders entries by lowercased name; names is not touched, so the two lists can differ in
	 * order.
	 */
	public void sortEntries() {
		Collections.sort(entries, new Comparator<TxdTexture>() {
				@Override
				public int compare(TxdTexture o1, TxdTexture o2) {
					return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
				}
			});
	}
	
	class DictionarySection {
		
		private int size;
		
		public DictionarySection(FileChannel channel, int dictionaryPosition){
			try {
				ByteBuffer buffSize = ByteBuffer.allocate(4);
				channel.position(dictionaryPosition+4);
				channel.read(buffSize);
				int size = ByteBuffer.wrap(buffSize.array())
					.order(ByteOrder.LITTLE_ENDIAN).getInt();
				// Twelve is added to the int read at +4, so a stored 100 gives 112, the distance
				// to the next sibling.
				this.size = size+12;

				
				ByteBuffer buffStructSize = ByteBuffer.allocate(4);
				channel.position(dictionaryPosition+16);
				channel.read(buffStructSize);
				int strucSize = ByteBuffer.wrap(buffStructSize.array())
					.order(ByteOrder.LITTLE_ENDIAN).getInt();
				
				// Example: a section at 76 with strucSize 4 gives texlistStruct 96, so texCount is
				// read at 120 and texhSection is 128.
				int texlistStruct = dictionaryPosition+strucSize+16;
				
				ByteBuffer buffTexCount = ByteBuffer.allocate(4);
				channel.position(texlistStruct+24);
				channel.read(buffTexCount);
				int texCount = ByteBuffer.wrap(buffTexCount.array())
					.order(ByteOrder.LITTLE_ENDIAN).getInt();

				int texhSection = texlistStruct+24+8;
				
				ByteBuffer buffTextureCount = ByteBuffer.allocate(4);
				channel.position(texhSection);
				channel.read(buffTextureCount);
				int textureCount = ByteBuffer.wrap(buffTextureCount.array())
					.order(ByteOrder.LITTLE_ENDIAN).getInt();
				
				// The value read at texlistStruct+24 is added as a byte distance: with texCount
				// 20, the first texture section in the example above starts at 148.
				int textureStructsPosition = texhSection+texCount;
				
				List textureStructs = new ArrayList();
				
				for(int i = 0; i < textureCount && textureStructsPosition >= 0 && textureStructsPosition < channel.size(); i++){
					TextureSection textureStruct = new TextureSection(channel, textureStructsPosition);
					if(textureStruct.getSize() <= 0){
						break;
					}
					textureStructsPosition += textureStruct.getSize();
					textureStructs.add(textureStruct);
				}
			}catch(Exception e){
				
			}
			
		}

		public int getSize(){
			return size;
		}
	}
	
	class TextureSection {
		
		private int size;
		
		public TextureSection(FileChannel channel, int textureStructPosition){
			try {
				
				ByteBuffer buffSize = ByteBuffer.allocate(4);
				channel.position(textureStructPosition+4);
				channel.read(buffSize);
				int size = ByteBuffer.wrap(buffSize.array())
					.order(ByteOrder.LITTLE_ENDIAN).getInt();
				this.size = size+12;

				
				ByteBuffer buffTextureDataSize = ByteBuffer.allocate(4);
				channel.position(textureStructPosition+12+4);
				channel.read(buffTextureDataSize);
				int textureDataSize = ByteBuffer.wrap(buffTextureDataSize.array())
					.order(ByteOrder.LITTLE_ENDIAN).getInt();
				
				int textureDataSection = textureStructPosition+36;
				
				ByteBuffer buffNameCount = ByteBuffer.allocate(4);
				channel.position(textureDataSection);
				channel.read(buffNameCount);
				int nameCount = ByteBuffer.wrap(buffNameCount.array())
					.order(ByteOrder.LITTLE_ENDIAN).getInt();

				// Example: a section at 148 with textureDataSize 40 has its data part at 184 and
				// its first name entry at 184+40-12 = 212.
				int namePosition = textureDataSection+textureDataSize-12;
				
				List nameStructs = new ArrayList();
				
				for(int i = 0; i < nameCount && namePosition >= 0 && namePosition < channel.size(); i++){
					NameEntry textureStruct = new NameEntry(channel, namePosition);
					if(textureStruct.getSize() <= 0){
						break;
					}
					namePosition += textureStruct.getSize();
					nameStructs.add(textureStruct);
				}
				
				ByteBuffer buffType = ByteBuffer.allocate(4);
				channel.position(namePosition);
				channel.read(buffType);
				int type = ByteBuffer.wrap(buffType.array())
					.order(ByteOrder.LITTLE_ENDIAN).getInt();
				// Only a value of 3 at the position after the last accepted name entry leads to
				// TextureNameReader. Its results go straight into names and entries, so the reader
				// object is not kept.
				if(type == 3){
					new TextureNameReader(channel, namePosition);
				}
				
				
			}catch(Exception e){
				
			}
			
		}

		public int getSize(){
			return size;
		}
	}
	
	class TextureNameReader {
		
		public TextureNameReader(FileChannel channel, int position){
			try {
				
				ByteBuffer buffType = ByteBuffer.allocate(4);
				channel.position(position+12);
				channel.read(buffType);
				int type = ByteBuffer.wrap(buffType.array())
					.order(ByteOrder.LITTLE_ENDIAN).getInt();
				
				// Nothing is recorded unless the int at +12 is 288 and the one at +72 is 2.
				if(type == 288){
					ByteBuffer buffNameHint = ByteBuffer.allocate(4);
					channel.position(position+60+12);
					channel.read(buffNameHint);
					int nameHint = ByteBuffer.wrap(buffNameHint.array())
						.order(ByteOrder.LITTLE_ENDIAN).getInt();

					if(nameHint == 2){

						ByteBuffer buffNameLength = ByteBuffer.allocate(4);
						channel.position(position+64+12);
						channel.read(buffNameLength);
						// The stored length is reduced by one, so a stored 5 reads 4 bytes
						// starting at position+84.
						int nameLength = ByteBuffer.wrap(buffNameLength.array())
							.order(ByteOrder.LITTLE_ENDIAN).getInt() - 1;
						// Rejects negative lengths and names running past the end of the file
						// before a buffer of that size is allocated.
						if(nameLength < 0 || nameLength > channel.size() - (position+64+12+8)){
							throw new RuntimeException();
						}
							
						byte[] b = new byte[nameLength];

						int nameSection = position+64+12+8;
						ByteBuffer buffName = ByteBuffer.allocate(nameLength);
						channel.position(nameSection);
						channel.read(buffName);
						b = buffName.array();
						String name = new String(b, "Windows-1251");
						boolean already = false;

						for(Object o:names){
							if(((String)o).equals(name)){
								already = true;
							}
						}

						// A new name adds both a names item and a TxdTexture holding this offset.
						// A repeat only adds the offset to each entry with that exact name,
						// keeping one TxdTexture per name.
						if(!already){
							names.add(name);
							TxdTexture texture = new TxdTexture(name, nameLength);
							texture.addOffset(nameSection);
							entries.add(texture);
						} else {
							for(Object o:entries){
								if(((TxdTexture)o).getName().equals(name)){
									((TxdTexture)o).addOffset(nameSection);
								}
							}
						}
					}
				}
			}catch(Exception e){
				
			}
			
		}
	}
	
	class NameEntry {
		
		private int size;
		
		public NameEntry(FileChannel channel, int position){
			try {
				ByteBuffer buffSize = ByteBuffer.allocate(4);
				channel.position(position+4);
				channel.read(buffSize);
				int sizeReal = ByteBuffer.wrap(buffSize.array())
					.order(ByteOrder.LITTLE_ENDIAN).getInt();
				this.size = sizeReal+12;
				
				ByteBuffer buffNameLength = ByteBuffer.allocate(4);
				channel.position(position+32);
				channel.read(buffNameLength);
				// The length is stored at +32 and reduced by one; the name bytes start at +40 and,
				// unlike in TextureNameReader, are cut at the first NUL.
				int nameLength = ByteBuffer.wrap(buffNameLength.array())
					.order(ByteOrder.LITTLE_ENDIAN).getInt() - 1;
				if(nameLength < 0 || nameLength > channel.size() - (position+40)){
					throw new RuntimeException();
				}
					
				byte[] b = new byte[nameLength];

				int nameSection = position+40;
				ByteBuffer buffName = ByteBuffer.allocate(nameLength);
				channel.position(nameSection);
				channel.read(buffName);
				b = buffName.array();
				String name = trimAtNul(new String(b, "Windows-1251"));
				boolean already = false;

				for(Object o:names){
					if(((String)o).equals(name)){
						already = true;
					}
				}

				// Uses the same merging as TextureNameReader, so a name found in both kinds of
				// record shares a single TxdTexture.
				if(!already){
					names.add(name);
					TxdTexture texture = new TxdTexture(name, nameLength);
					texture.addOffset(nameSection);
					entries.add(texture);
				} else {
					for(Object o:entries){
						if(((TxdTexture)o).getName().equals(name)){
							((TxdTexture)o).addOffset(nameSection);
						}
					}
				}
			}catch (Exception e){
				
			}
			
		}

		public int getSize(){
			return size;
		}
	}
}
