package com.calmenia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.calmenia.FeedEntry;
import com.calmenia.InAppService;
import com.calmenia.products.Product;
import com.calmenia.support.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Helpers shared by the SDK. The preferences are the file named by the package name, the one
 * MobarioService keeps its own keys in.
 */
public final class AppUtils {

	private static android.content.SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static String getPreference(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isInteractive(Context context) {
		return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
	}

	/**
	 * The downloaded image name.png of the shared folder, or null. scaled: sized for the screen
	 * density (the images are drawn for mdpi); opaque: without an alpha channel.
	 */
	public static Bitmap loadBitmap(Context context, String name, boolean scaled, boolean opaque) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (opaque) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		if (scaled) {
			options.inDensity = 160;
			options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(Config.baseDirectory + name + ".png", options);
		if (bitmap == null) {
			Log.e(AppUtils.class.toString(), "missing image " + name);
		}
		return bitmap;
	}

	/** Records the click that ServiceMessageHandler's 6001 reports as a conversion. */
	public static void trackClick(Product product, String label) {
		InAppService.clickedPackage = product.getStoreName();
		InAppService.clickedAppName = product.getCaption();
		InAppService.clickPrice = product.getPrice();
		InAppService.clickTime = System.currentTimeMillis();
		InAppService.tracker.sendEvent("Click", label + " : " + product.getCaption(),
				String.valueOf(InAppService.appId), null);
	}

	/** Reads the items of an RSS document. */
	public static List loadFeedEntries(String url) throws Exception {
		List entries = new ArrayList();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			FeedEntry entry = null;
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				if (tag.equals("item")) {
					entry = new FeedEntry();
					entries.add(entry);
				} else if (entry != null && tag.equals("enclosure")) {
					entry.imageUrl = parser.getAttributeValue(null, "url");
				} else if (entry != null && tag.equals("title")) {
					entry.title = parser.nextText();
				} else if (entry != null && tag.equals("link")) {
					entry.link = parser.nextText();
				} else if (entry != null && tag.equals("description")) {
					entry.description = parser.nextText();
				}
			}
		} finally {
			connection.disconnect();
		}
		return entries;
	}
}
