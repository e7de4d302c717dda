/*
 * Value describing a page size, never changed after construction and Serializable so it can travel
 * in intents and bundles.
 */
package com.ralderia.home.photo2pdf.format;

import java.io.Serializable;

/**
 * A named page size in millimetres; 0 x 0 keeps the original size of the image.
 */
public class PageFormat implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private int width;
	private int height;

	public PageFormat(String name, int width, int height) {
		this.name = name;
		this.width = width;
		this.height = height;
	}

	public String getName() {
		return name;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
