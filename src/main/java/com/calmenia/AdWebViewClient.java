package com.calmenia;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Opens the links of the ad page in the browser. */
final class AdWebViewClient extends WebViewClient {
	private final AdLoadHandler handler;

	AdWebViewClient(AdLoadHandler handler) {
		this.handler = handler;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		handler.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}
}
