package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps a Facebook session's token and expiry in the preferences "facebook-session" and puts
 * them back into a Facebook object (not part of the served facebook-android-api jar).
 */
public final class SessionStore {
	private static final String KEY = "facebook-session";

	public static boolean save(Facebook session, Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit()
				.putString(Facebook.TOKEN, session.getAccessToken())
				.putLong(Facebook.EXPIRES, session.getAccessExpires()).commit();
	}

	public static boolean restore(Facebook session, Context context) {
		SharedPreferences saved = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		String token = saved.getString(Facebook.TOKEN, null);
		if (token != null) {
			session.setAccessToken(token);
			session.setAccessExpires(saved.getLong(Facebook.EXPIRES, 0));
		}
		return token != null && session.isSessionValid();
	}
}
