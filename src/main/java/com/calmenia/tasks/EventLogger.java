package com.calmenia.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calmenia.InAppService;
import com.calmenia.common.AppUtils;
import com.calmenia.support.RequestType;
import com.calmenia.utils.Http;
import com.calmenia.utils.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends one event record to the SDK's server as JSON; a failure is only logged. */
public final class EventLogger extends AsyncTask<Void, Void, Void> {
	private final String url;
	private final JSONObject record = new JSONObject();

	public EventLogger(Context context, RequestType type, String label, int appId, int value,
			int subId) {
		this(context, type);
		put("label", label);
		put("app_id", appId);
		put("value", value);
		put("sub_id", subId);
	}

	public EventLogger(InAppService service, JSONObject user) {
		this(service, RequestType.TYPE_USER);
		put("user", user);
	}

	private EventLogger(Context context, RequestType type) {
		this.url = UrlBuilder.buildUrl(context, 4);
		put("type", type.name());
	}

	private void put(String key, Object value) {
		try {
			record.put(key, value);
		} catch (JSONException e) {
			Log.e(EventLogger.class.toString(), e.toString());
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Http.post(url, record.toString());
		} catch (Exception e) {
			Log.e(EventLogger.class.toString(), "event not sent: " + e);
		}
		return null;
	}

	/** Reports a new install to the server. */
	public static void logInstall(Context context, String deviceId, int appId, int subId,
			boolean trackIt) {
		new EventLogger(context, RequestType.TYPE_ADD_INSTALL, deviceId, appId, 0, subId).execute();
	}

	/** Reports the install of a running service once, with its referral code. */
	public static void postInstall(InAppService service, String deviceId, int appId,
			String referralCode, boolean trackIt) {
		AppUtils.putBoolean(service, "AddInstall_isStarted_PostData", true);
		EventLogger logger = new EventLogger(service, RequestType.TYPE_ADD_INSTALL, deviceId,
				appId, 0, InAppService.subId);
		logger.put("referral", referralCode);
		logger.execute();
		if (trackIt) {
			InAppService.tracker.sendEvent("Install", "Install posted by AppId = " + appId,
					referralCode, null);
		}
	}

	public static void logEvent(Context context, int category, int action) {
		EventLogger logger = new EventLogger(context, RequestType.TYPE_EVENT);
		logger.put("category", category);
		logger.put("action", action);
		logger.execute();
	}

	public static void logWithLabel(Context context, int action, String label) {
		EventLogger logger = new EventLogger(context, RequestType.TYPE_EVENT);
		logger.put("action", action);
		logger.put("label", label);
		logger.execute();
	}
}
