/*
 * Holds one RSS item's title, link, image URL and description behind plain getters.
 */
package com.calmenia;

/** One item of an RSS feed. */
public final class FeedEntry {
	public String title, link, imageUrl, description;

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getDescription() {
		return description;
	}
}
