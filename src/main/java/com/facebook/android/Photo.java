package com.facebook.android;

/** A Graph photo object: its link, its thumbnail and its full picture ("" when absent). */
public class Photo {
	private String picture;
	private String source;
	private String link;

	public Photo(String picture, String source, String link) {
		this.picture = picture;
		this.source = source;
		this.link = link;
	}

	public String getPicture() {
		return picture;
	}

	public String getSource() {
		return source;
	}

	public String getLink() {
		return link;
	}
}
