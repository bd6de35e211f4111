package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

/** Stands for SessionStore, a helper of Facebook's samples the served jar lacks: the token and expiry in "facebook-session". */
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
