/*
 * Holds one distinct name, the byte length given for it, and every file offset where TxdFile found
 * it; renameEntry writes at each offset in this list.
 */
package app.txd2;

import java.util.ArrayList;
import java.util.List;

public class TxdTexture {
	
	private String name = "";
	private List offsets = new ArrayList();
	private int size = 0;
	
	public TxdTexture(String name, int size){
		this.name = name;
		this.size = size;
	}
	
	public List getOffsets(){
		return offsets;
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public int getSize(){
		return size;
	}
	
	public void addOffset(int offset){
		offsets.add(offset);
	}
}
