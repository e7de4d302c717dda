/*
 * Value object for one picture, identified by its file path.
 */
package com.ralderia.home.photo2pdf.uil;

/**
 * A picture of the device's gallery.
 */
public class UilPhoto {
	private String originalPath;

	public UilPhoto(String originalPath) {
		this.originalPath = originalPath;
	}

	/** Path of the picture file. */
	public String getOriginalPath() {
		return originalPath;
	}

	/** The Universal Image Loader address of the picture. */
	public String getUri() {
		return "file://" + originalPath;
	}

	/** The same picture file is the same photo. */
	@Override
	public boolean equals(Object o) {
		// hashCode uses the same path, so equal photos hash alike in lists and maps.
		return o instanceof UilPhoto && originalPath.equals(((UilPhoto) o).originalPath);
	}

	@Override
	public int hashCode() {
		return originalPath.hashCode();
	}
}
