package com.facebook.android;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered listeners how a Facebook sign-in ended (not part of the served
 * facebook-android-api jar).
 */
public final class SessionEvents {
	private static final CopyOnWriteArrayList<AuthListener> authListeners = new CopyOnWriteArrayList<>();

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		authListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : authListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : authListeners) {
			listener.onAuthFail(error);
		}
	}
}
