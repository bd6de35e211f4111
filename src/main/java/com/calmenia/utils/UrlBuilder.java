package com.calmenia.utils;

import android.content.Context;
import android.net.Uri;

import com.calmenia.InAppService;
import com.calmenia.support.Config;

/**
 * The addresses of the SDK server's calls, under Config.serverUrl. Kinds: 1 country code, 2
 * products, 3 package settings, 4 events, 5 search pixel, 6 the query suffix of a product's
 * tracking URL, 7 the ad, 8 the search page (a query is appended).
 */
public final class UrlBuilder {
	private static final String[] PATHS = { "", "country.txt", "products.json", "package.json",
			"event", "pixel/search.gif", "", "ad.json", "search.html" };

	public static String buildUrl(Context context, int kind) {
		return buildUrl(context, kind, 0);
	}

	public static String buildUrl(Context context, int kind, int page) {
		String query = "app_id=" + InAppService.appId + "&sub_id=" + InAppService.subId
				+ "&package=" + Uri.encode(context.getPackageName());
		if (InAppService.countryCode != null) {
			query += "&country=" + InAppService.countryCode;
		}
		if (kind == 6) {
			return "&" + query;
		}
		if (kind == 2) {
			query += "&page=" + page;
		}
		return Config.serverUrl + PATHS[kind] + "?" + query;
	}
}
