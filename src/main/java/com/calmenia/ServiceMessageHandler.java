/*
 * Dispatches the service's message codes: loader results for the app list, package JSON and
 * country code, network up and down, a package-added conversion report, and memory and idle
 * checks. Each success stores its data in InAppService fields and reschedules the matching loader
 * runnable. Each failure retries sooner, but only while a network is available. A country code
 * success is what starts app loading, and network-up requests the country code when app data is
 * stale or missing.
 */
package com.calmenia;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calmenia.ads.AdSettings;
import com.calmenia.support.Config;
import com.calmenia.support.DownloadState;
import com.calmenia.tasks.EventLogger;
import com.calmenia.tasks.ProductLoadTask;
import com.calmenia.utils.UrlBuilder;
import com.calmenia.common.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

final class ServiceMessageHandler extends Handler {
	private InAppService service;
	
	ServiceMessageHandler(final InAppService serv) {
		this.service=serv;
	}

	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 1001:
			service.getPushManager().register();
			break;

		case 4001:
			Log.e(InAppService.class.toString(), "Handler_msg_apps_json_success");
			// Only a non-empty ArrayList replaces the shared list, copied under appsLock. A null,
			// wrong-typed or empty result keeps the previous list and load time.
			if (msg.obj!=null && msg.obj.getClass().equals(ArrayList.class)){
				final ArrayList loadedApps = (ArrayList) msg.obj;
				if (loadedApps.size()>0){
					
					synchronized (InAppService.appsLock) {
						InAppService.apps = new ArrayList<>(loadedApps);	
					}
					
					InAppService.appsLoadedTime = System.currentTimeMillis();
				}

			}
			
			// This checks the shared list, which may come from an earlier load, so ads and
			// auto-show can still proceed after an empty result.
			if (InAppService.apps.size() != 0) {
				service.getPushManager();

				// SHOW ADS OPTION
				if (Config.showAds) {
					removeCallbacks(service.showAdsRunnable);
					post(service.showAdsRunnable);
				}

				if (Config.autoShow|| AdSettings.enabled ) {
					// When the service is busy or already has an overlay, the show is deferred
					// through pendingShow. Otherwise it tries only when both flags are set and the
					// download has ended, and calls tryShow(false) if tryShow(true) returns false.
					if  (!service.busy && (service.overlay==null)) {
						if (Config.autoShow && AdSettings.enabled) {
							if ((Config.downloadState== DownloadState.Ended)
									&& (!service.tryShow(true))) {
								service.tryShow(false);
							}
						}
					} else 
						service.pendingShow=true;
				}
			}

			removeCallbacks(service.appsLoader);
			// Reloads the app list after 6 hours, whatever happened above.
			postDelayed(service.appsLoader, 21600000L);

			break;
		case 4002:
			Log.e(InAppService.class.toString(), "Handler_msg_apps_json_failed");
			if (AppUtils.isNetworkAvailable(service)) {
				removeCallbacks(service.appsLoader);
				// A failure retries after 1 hour only while online; otherwise nothing is queued
				// here.
				postDelayed(service.appsLoader, 3600000L);
			}
			break;

		case 3001:

			final JSONObject packageJson = (JSONObject) msg.obj;
			if (packageJson != null) {
				if (service.packageJson == null)
					service.packageJson = new JSONObject();

				// The lock is taken on the current object, which is why a null field is first
				// replaced with an empty JSONObject: synchronizing on null throws
				// NullPointerException.
				synchronized (service.packageJson) {
					service.packageJson = packageJson;
				}

				postDelayed(service.packageJsonLoader, 86400000L);
			}

			break;
		case 3002:
			Log.e(getClass().toString(), "Handler_msg_packagejson_failed");
			if (AppUtils.isNetworkAvailable(service))
				postDelayed(service.packageJsonLoader, 3600000L);

			break;

		case 8001:

			Log.e(MobarioService.class.toString(),
					"Handler_msg_connection_change_on");

			if (Config.downloadRequested) {
				// Restarts a requested download unless it is in progress or ended, for example
				// after the offline case set it to WAITING_TO_BEGIN.
				if ((Config.downloadState != DownloadState.IN_PROGRESS)
						&& (Config.downloadState != DownloadState.Ended)) {
					MobarioService.startDownload(service);
				}
			}

			if (service.installTracking) {

				// Posts the install when it is not marked started and the affiliate id is -1,
				// creating the device id if missing. Otherwise it only checks the install.
				if ((!AppUtils.getBoolean(service,
						"AddInstall_isStarted_PostData") && (InAppService.affiliateId == -1))) {

					if (service.deviceId == null)
						service.deviceId = MobarioService
								.getDeviceUuid();

					// POST TO SERVER AND SEND EVENT
					EventLogger.postInstall(service,
							service.deviceId, InAppService.appId, InAppService.referralCode,
							true);
				} else {
					// CHECK THE INSTALL
					InAppService.checkInstall(service);
				}
			}

			// IF THE APPS DATA IS OLDER THAN 60 MIN, WAS NEVER LOADED, OR A
			// COUNTRY CODE REQUEST IS PENDING - REQUEST THE COUNTRY CODE
			if (((System.currentTimeMillis() - InAppService.appsLoadedTime > 3600000L) && (InAppService.appsLoadedTime != 0))
					|| (InAppService.appsLoadedTime == 0) || service.countryCodePending) {

				Log.e(InAppService.class.toString(), "post country code");

				removeCallbacks(service.countryCodeLoader);
				post(service.countryCodeLoader);

				// Clears the flag that a country code failure sets while offline, since this
				// reconnect has just requested the code.
				if (service.countryCodePending)
					service.countryCodePending = false;

			}

			break;
		case 8002:

			// Going offline cancels all three pending loaders.
			service.handler.removeCallbacks(service.appsLoader);
			service.handler.removeCallbacks(service.countryCodeLoader);
			service.handler.removeCallbacks(service.packageJsonLoader);

			if (Config.downloadRequested) {
				Log.e(MobarioService.class.toString(),
						"Handler_msg_connection_change_off");
				Config.downloadState = DownloadState.WAITING_TO_BEGIN;
			}
			break;
		case 5001:

			// This takes the first two characters after removing newlines and spaces, e.g. " u
			// s\n" becomes "us". An answer with fewer than two is a failed request.
			String code = ((String) msg.obj).replace("\n", "").replace(" ", "");
			if (code.length() < 2) {
				sendEmptyMessage(5002);
				break;
			}
			InAppService.countryCode = code.substring(0, 2);
			InAppService.campaignId = AppUtils.getPreference(service,
					"campaign_id");
			InAppService.userId = AppUtils.getPreference(service,
					"mobilda_user_id");

			// LOAD APPS ONLY IF THE DATA HASN'T BEEN PROCCESED YET. IF THE DATE
			// HAS BEEN LOADED, WAIT
			if (service.firstLoad){
				// The first success starts a product load directly with a limit of 5, or 8 when
				// viewMode is 3, and also schedules the apps loader 3 seconds later. Later
				// successes post the loader at once.
				final String url = UrlBuilder.buildUrl(service, 2, 0);
				int maxnum=5;

				if (service.viewMode == 3)
					maxnum=8;
				new ProductLoadTask(service, service.handler, url, maxnum)
						.execute(new Void[0]);
				service.firstLoad=false;


				removeCallbacks(service.appsLoader);
				postDelayed(service.appsLoader, 3000L);
			}
			else {
				removeCallbacks(service.appsLoader);
				post(service.appsLoader);
			}

			// REFRESH THE COUNTRY CODE ONCE A DAY
			removeCallbacks(service.countryCodeLoader);
			postDelayed(service.countryCodeLoader, 86400000L);
			break;
		case 5002:

			if (AppUtils.isNetworkAvailable(service)) {
				// RETRY IN 10 MIN
				postDelayed(service.countryCodeLoader, 600000L);
				Log.e(InAppService.class.toString(),
						"Handler_msg_countrycode_failure");

			} else
				service.countryCodePending = true;

			break;

		case 6001:

			final String app = (String) msg.obj;

			// The clicked package must begin with the added name. For example, clicked "a.b.c"
			// matches added "a.b".
			if ((app != null) && (InAppService.clickedPackage != null)
					&& (InAppService.clickedPackage.startsWith(app))) {

				// ONLY REPORT WITHIN 15 MIN OF THE CLICK
				if (System.currentTimeMillis() - InAppService.clickTime < 15 * 60 * 1000) {
					// The price is scaled and truncated to a long, for example 0.25 becomes 250.
					final long scaledPrice = (long) (InAppService.clickPrice * 1000);
					InAppService.tracker.sendEvent("Converssion Click on "
							+ InAppService.clickedAppName + "By AppId : ",
							String.valueOf(InAppService.appId), InAppService.clickedPackage,
							scaledPrice);

					InAppService.tracker.sendEvent("Converssion Click on "
							+ InAppService.clickedAppName + "By country : ",
							InAppService.countryCode, String.valueOf(InAppService.appId), scaledPrice);

					InAppService.tracker.sendEvent("Total converssions",
							Config.appName, InAppService.countryCode, scaledPrice);

					// Clearing the click state stops a later package-added message from reporting
					// the same click. Clicks older than 15 minutes are left in place.
					InAppService.clickedPackage = null;
					InAppService.clickedAppName = null;
					InAppService.clickPrice = 0;
					InAppService.clickTime = 0;
				}

				Log.e(InAppService.class.toString(), "Package added : " + app);
			}
			break;

		case 9000:
			// Frees and refreshes only while interactive. The 9001 message sent next removes this
			// pending check and reposts it, leaving a single copy queued.
			if (AppUtils.isInteractive(service)) {

				service.freeResources();
				service.refreshViews();
				postDelayed(service.memoryCheckRunnable, 3 * 1000);
			}

			sendEmptyMessage(9001);

			break;

		case 9001:

			removeCallbacks(service.memoryCheckRunnable);
			if (AppUtils.isInteractive(service)) {
				postDelayed(service.memoryCheckRunnable, 3 * 1000);
			}
			break;
		case 9002:

			final long now= System.currentTimeMillis();

			// RESET THE IDLE TIME AFTER 6 HOURS
			if (Math.abs(service.lastIdleCheckTime-now)>=21600000L){
				service.lastIdleCheckTime=now;
			}

			sendEmptyMessage(9001);
			break;
		}

	}
	
	
}
