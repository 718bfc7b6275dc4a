package com.sg.obvavik;

/**
 * One note: its file name, data and the flags stored in its metadata. The path and the folder and
 * parent flags of the constructor are not kept; nothing reads them.
 */
public class Option {
	private String name;
	String category;
	String expiry;
	String image;
	String data;
	boolean daily;
	boolean morning;
	boolean afternoon;
	boolean evening;
	boolean marked;
	boolean selected;
	boolean highlight;
	int type;
	long lastModified;

	public Option(String name, String data, String path, boolean folder, boolean parent) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}
}
