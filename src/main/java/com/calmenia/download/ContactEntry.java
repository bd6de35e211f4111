package com.calmenia.download;

import android.widget.ImageView;

/** A Facebook profile: its name and picture. */
public final class ContactEntry {
	public final String name;
	public final ImageView image;

	public ContactEntry(String name, ImageView image) {
		this.name = name;
		this.image = image;
	}
}
