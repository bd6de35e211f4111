/*
 * Handles messages posted for an activity's web view: on message code 1 it reads the "ad" string
 * from the message's JSON "result" object, loads that URL in the web view and attaches an
 * AdWebViewClient built around this handler.
 */
package com.calmenia;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

final class AdLoadHandler extends Handler {

	YBrandtTestActivity activity;
	
	AdLoadHandler(YBrandtTestActivity ctx) {
		this.activity = ctx;
	}

	@Override
	public final void handleMessage(Message msg) {
		// JavaScript is switched on for every message, before the message code is checked.
		this.activity.webView.getSettings().setJavaScriptEnabled(true);
		try {
			switch (msg.what) {

			case 1: {

				// The message object must be a JSONObject holding a "result" object; a missing key
				// is caught below and only logged.
				JSONObject jObjectResult = (JSONObject) ((JSONObject) msg.obj)
						.get("result");
				String adUrl = jObjectResult.getString("ad");

				this.activity.webView.loadUrl(adUrl);

				this.activity.webView.setWebViewClient(new AdWebViewClient(this));
				break;

			}

			}
		} catch (JSONException ex) {
			Log.e("ERROR", ex.toString());
		}

	}
}
