package com.calmenia;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.calmenia.utils.Http;
import com.calmenia.utils.UrlBuilder;

import org.json.JSONObject;

/** The ad screen: fetches the ad JSON from the server and hands it to AdLoadHandler. */
public class YBrandtTestActivity extends Activity {
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);
		final AdLoadHandler handler = new AdLoadHandler(this);
		final String url = UrlBuilder.buildUrl(this, 7);
		new Thread(() -> {
			try {
				handler.obtainMessage(1, new JSONObject(Http.getText(url))).sendToTarget();
			} catch (Exception e) {
				Log.e(YBrandtTestActivity.class.toString(), "ad not loaded: " + e);
			}
		}).start();
	}
}
