package com.calmenia;

/** One RSS feed of the package settings. */
public final class FeedConfig {
	public String title, category, url, headerImage, iconImage;
	public int indicatorColor;
}
