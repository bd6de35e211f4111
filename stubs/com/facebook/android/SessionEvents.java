package com.facebook.android;

import java.util.concurrent.CopyOnWriteArrayList;

/** Stands for SessionEvents, a helper of Facebook's samples the served jar lacks: tells the auth listeners how a sign-in ended. */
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
