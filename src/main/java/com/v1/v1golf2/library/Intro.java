package com.v1.v1golf2.library;

import java.io.Serializable;

/**
 * One page of the intro pager: the pager title, the page's headline, its picture and the text
 * under it.
 */
public class Intro implements Serializable {
	private final String pagerTitle;
	private final String title;
	private final int drawableId;
	private final String description;

	public Intro(String pagerTitle, String title, int drawableId, String description) {
		this.pagerTitle = pagerTitle;
		this.title = title;
		this.drawableId = drawableId;
		this.description = description;
	}

	public String getPagerTitle() {
		return pagerTitle;
	}

	public String getTitle() {
		return title;
	}

	public int getImageID() {
		return drawableId;
	}

	public String getDescription() {
		return description;
	}
}
