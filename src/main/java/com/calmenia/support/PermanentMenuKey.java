/*
 * Asks ViewConfiguration through reflection whether the device has a permanent menu key;
 * hasPermanentMenuKey is looked up in the static initializer and again whenever
 * lookupMenuKeyMethod is called. setContext must come before isMenuKeyPresent, which answers true
 * when the method is missing or the call throws.
 */
package com.calmenia.support;

import android.content.Context;
import android.util.Log;
import android.view.ViewConfiguration;

import java.lang.reflect.Method;

public final class PermanentMenuKey {
	private static Method hasMenuKeyMethod;
	private static Context appContext;

	static void setContext(Context context) {
		appContext = context;
	}

	static {
		lookupMenuKeyMethod();
	}

	static void lookupMenuKeyMethod() {
		try {
			Log.e("", "");
			hasMenuKeyMethod = ViewConfiguration.class
					.getMethod("hasPermanentMenuKey");
		} catch (NoSuchMethodException e) {
			Log.e("", "");
		}

	}

	public static boolean isMenuKeyPresent() {
		if (hasMenuKeyMethod != null)
			try {
				return ((Boolean) hasMenuKeyMethod.invoke(ViewConfiguration
						.get(appContext))).booleanValue();

			} catch (Exception e) {

				Log.e("", "");
				return true;
			}
		Log.e("", "");
		return true;
	}
}
