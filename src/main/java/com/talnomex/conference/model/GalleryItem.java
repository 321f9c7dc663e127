package com.talnomex.conference.model;

import java.io.Serializable;

/**
 * A photo of the event gallery, with its likes.
 */
public class GalleryItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;
	/** The image's path on the gallery image host. */
	public String image;
	public int votes;
	/** Whether the user likes it. */
	public boolean voted;
}
