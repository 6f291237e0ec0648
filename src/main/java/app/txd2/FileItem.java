package app.txd2;

import java.io.File;

public class FileItem {

	private boolean directory = false;
	private boolean regularFile = true;
	private boolean selected = false;
	private File file;
	private String name;
	private String path;

	/**
	 * Name, path and directory flag are captured once here. A missing file counts as not a
	 * directory.
	 */
	public FileItem(File file){
		this.file = file;

		this.name = file.getName();
		this.path = file.getAbsolutePath();

		if (file.isDirectory()) {
			this.directory = true;
		} else {
			this.regularFile = true;
		}
	}
	
	public void select(){
		selected = true;
	}
	
	public void deselect(){
		selected = false;
	}

	public String getPath() {
		return path;
	}

	public File getFile(){
		return file;
	}

	public String getName(){
		return name;
	}

	public boolean isSelected(){
		return selected;
	}
	
	public boolean isDirectory(){
		return directory;
	}

	public boolean isRegularFile(){
		return regularFile;
	}
}
