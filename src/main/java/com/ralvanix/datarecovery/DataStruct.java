package com.ralvanix.datarecovery;

import java.io.File;

public class DataStruct {
	public String path;
	public String name;
	public File file;
	public boolean select = false;

	// size, width and height are measured by Searcher, but nothing reads them.
	public DataStruct(String path, String name, File file, long size, int width, int height) {
		this.path = path;
		this.name = name;
		this.file = file;
	}
}
