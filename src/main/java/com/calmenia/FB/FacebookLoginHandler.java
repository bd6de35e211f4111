package com.calmenia.FB;

import android.graphics.Bitmap;

/** The signed-in Facebook user's details. */
public final class FacebookLoginHandler {
	public String birthday;
	public Bitmap picture;

	public void setProfileImage(Bitmap image) {
		this.picture = image;
	}
}
