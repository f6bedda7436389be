/*
 * Lets the tab host hand a local image path to a gallery tab for upload.
 */
package com.melvivik;

public interface IGalleryActivity {
	public void Upload(String fileName);
}
