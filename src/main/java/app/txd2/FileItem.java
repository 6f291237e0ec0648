package app.txd2;

import java.io.File;

public class FileItem {

	private boolean directory = false;
	private boolean regularFile = false;
	private boolean selected = false;
	private File file;
	private String name;
	private String path;

	/**
	 * Name, path and the directory and regular-file flags are captured once here. A missing file
	 * counts as neither.
	 */
	public FileItem(File file){
		this.file = file;

		this.name = file.getName();
		this.path = file.getAbsolutePath();

		if (file.isDirectory()) {
			this.directory = true;
		} else {
			this.regularFile = file.isFile();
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
