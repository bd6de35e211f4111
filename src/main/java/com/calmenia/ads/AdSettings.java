package com.calmenia.ads;

/** Whether offers may be shown over the screen. */
public final class AdSettings {
	public static boolean enabled;
}
