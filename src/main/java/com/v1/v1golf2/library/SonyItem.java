package com.v1.v1golf2.library;

/**
 * One movie on the Sony camera, as SonyContentActivity_New lists it: the title is the file name,
 * the album the thumbnail URL, res the URL of the original file and duration the resolution tag.
 */
public class SonyItem {

	private String id;
	private String title;
	private String artist;
	private String album;
	private String version;
	private String res;
	private String duration;

	/**
	 * res and duration are null until their setters run. id, artist and version have no getters
	 * here.
	 */
	public SonyItem(String id, String title, String artist, String album, String version) {
		this.id = id;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.version = version;
	}

	public String getTitle() {
		return title;
	}

	public String getAlbum() {
		return album;
	}

	public String getRes() {
		return res;
	}

	public void setRes(String res) {
		this.res = res;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
}
