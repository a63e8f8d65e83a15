package com.v1.v1golf2.library;

/**
 * One video of a lesson wrap-up: its title, its formatted date, its path or URL and its
 * thumbnail. Gson writes a list of these to the "savedWrapup" preference and reads it back.
 */
public class SearchResults {
	/**
	 * Fields start as empty strings, so a getter never returns null for a field that was never
	 * set.
	 */
	private String name = "";
	private String date = "";
	private String url = "";
	private String thumb = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}
}
