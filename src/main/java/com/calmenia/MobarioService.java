package com.calmenia;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.calmenia.common.AppUtils;
import com.calmenia.common.PromptView;
import com.calmenia.constants.ExtraKeys;
import com.calmenia.download.Downloader;
import com.calmenia.tasks.EventLogger;
import com.calmenia.utils.FileUtils;
import com.calmenia.support.Config;
import com.calmenia.support.DownloadState;
import com.calmenia.support.FontLoader;
import com.calmenia.support.RequestType;
import com.calmenia.support.ScreenGrid;
import com.calmenia.support.ThemeDrawables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.UUID;

/**
 * Mobario main class, responsible for initiating the SDK functionality
 * 
 */
public class MobarioService {

	/**
	 * One handler is shared by every download this class starts.
	 */
	private static Handler downloadHandler = new MobarioServiceHandler();

	// Default file names definitions
	static String directory = Config.baseDirectory;
	private static String packageFileName = "mobarioPackage.txt";
	private static String uidFileName = "mobariouid.txt";
	private static String disclaimerFileName = "mobarioDisclaimer.txt";
	private static String infoFileName = "mobarioInfo.txt";
	static String timerFileName = "mobarioTimer.txt";
	private static String activeAppFileName = "active_app.txt";
	private static String subIdFileName = "sub_id.txt";
	private static String lastServiceFileName = "last_service.txt";

	private static File packageFile = null;

	// Package name of host app, deviceId and Mobario appId
	private static String packageName;
	private static String deviceId;
	private static File deviceIdFile;
	private static File subIdFile;
	private static File appIdFile;
	private static int appId;
	private static int subId;
	private static int screenType;
	/**
	 * Set only after the device passes the checks. Methods that use appContext, including
	 * getDeviceUuid, depend on initialize having reached this point.
	 */
	static Context appContext;

	private static boolean packageFileExisted = false;
	private static boolean packageMissing = false;
	// Helper indicators
	private static boolean neverShowAgain;
	private static boolean handled;

	// GAnalytics variables
	private static Tracker tracker;
	static PromptView promptView;
	private static String savedPackageName;

	/**
	 * One flag per task. All are cleared before a download starts.
	 */
	static boolean[] taskFlags = new boolean[5];

	private static long startTime;
	private static boolean toggle = false;
	private static boolean serviceStarting = false;

	/**
	 * Resets all task flags.
	 */
	static void resetTaskFlags() {
		for (int i = 0; i < taskFlags.length; i++) {
			taskFlags[i] = false;
		}
	}

	/**
	 * Returns true when every task flag is set.
	 */
	static boolean allTasksDone() {
		// Returns false at the first unset flag. This is true only after all five flags are set.
		for (int i = 0; i < taskFlags.length; i++) {
			if (taskFlags[i] == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Used when an activity is launched. Marks launches that did not come from
	 * the help screen, then starts the widget flow.
	 * 
	 * @param activity
	 */
	public static void handleActivity(Activity activity) {
		if (!activity.getIntent().getBooleanExtra("from_help", false)) {
			HelpFlags.openedOutsideHelp = true;
		}

		ExtraKeys extras = new ExtraKeys();
		activity.getIntent().getIntExtra(extras.APP_ID, -1);
		activity.getIntent().getIntExtra(extras.SUB_ID, -1);
		checkAndShowWidget(activity);
	}

	/**
	 * Switches to the override configuration, including a fixed sub id for
	 * the in-app service.
	 */
	public static void applyConfig() {
		Config.overrideEnabled = true;
		Config.overridePriority = 4;
		Config.overrideLimit = 3;
		Config.overrideCount = 2;
		Config.overrideStep = 1;
		InAppService.overrideSubId = 5;
	}

	public static void init(Context context, int appId, boolean showMobarioEula) {
		start(context, appId, showMobarioEula);
	}

	public static void start(Context context, int appId,
			boolean showMobarioEula) {
		// START MANAGEMENT OF USER AGREEMENT
		toggle = !toggle;
		if (showMobarioEula == false) {
			boolean isAgreed = AppUtils.getBoolean(context,
					"is_user_agreed_eula");
			if (!toggle || isAgreed) {
				initialize(context, appId, showMobarioEula);
				if (!isAgreed) {
					AppUtils.putBoolean(context, "is_user_agreed_eula", true);
				}
			}
		} else {
			initialize(context, appId, showMobarioEula);
		}
		// END MANAGEMENT OF USER AGREEMENT
	}

	private static void initialize(Context context, int appId,
			boolean showMobarioEula) {
		// For example, appId 512345 gives subId 345. A negative appId gives a negative remainder.
		// The value is replaced below when the override configuration is on.
		int subId = appId % 1000;
		screenType = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		// STOP MOBARIO IF DEVICE NOT MATCHING MINIMUM REQUIREMENTS
		boolean supportedBySDK = true;
		if (Build.VERSION.SDK_INT < 10) {
			supportedBySDK = false;
		}

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Rejected screens are xlarge, small, and normal below density 1.0. Large screens and
		// normal screens at density 1.0 or above pass.
		boolean unsupportedScreen = screenType == Configuration.SCREENLAYOUT_SIZE_XLARGE
				|| (screenType == Configuration.SCREENLAYOUT_SIZE_NORMAL && metrics.density < 1.0F)
				|| screenType == Configuration.SCREENLAYOUT_SIZE_SMALL;

		if (!supportedBySDK || unsupportedScreen) {
			return;
		}

		Config.init(context);
		appContext = context;
		MobarioService.appId = appId;
		MobarioService.subId = subId;
		packageName = appContext.getPackageName();
		// applyConfig must run before start for the fixed sub id to be used here.
		if (Config.overrideEnabled) {
			MobarioService.subId = InAppService.overrideSubId;
		} else {
			MobarioService.subId = subId;
		}

		ensureDirectory();
		FontLoader.ensureFontsDirectory();
		packageFile = new File(directory + packageFileName);

		// The widget flow runs only when the package file exists and the agreement is stored.
		// Otherwise all task flags are cleared and a download is started.
		if (packageFileExists()
				&& AppUtils.getBoolean(appContext, "is_user_agreed_eula")) {
			checkAndShowWidget(context);
		} else {
			Config.downloadRequested = true;
			resetTaskFlags();
			if (AppUtils.isNetworkAvailable(context)) {
				startDownload(context);
			} else {
				AppUtils.showMessage(context,
						"No network availible, connect and mobario will restart");
			}

			// START MANAGEMENT OF USER AGREEMENT
			boolean isAgreed = AppUtils.getBoolean(appContext,
					"is_user_agreed_eula");
			if (isAgreed) {
				return;
			}

			long eulaRefusedTimer = appContext.getSharedPreferences(
					appContext.getPackageName(), Context.MODE_PRIVATE).getLong(
					"eula_refused_timer", 0);
			// one week in milliseconds
			if (System.currentTimeMillis() - eulaRefusedTimer > 604800000L) {
				Intent intent = new Intent(appContext,
						UpdateStatusActivity.class);
				if (UpdateStatusActivity.isShowing) {
					UpdateStatusActivity.closeInstance();
				}

				Bundle bundle = new Bundle();
				ExtraKeys extras = new ExtraKeys();
				bundle.putBoolean(extras.IS_TUTORIAL, true);
				bundle.putInt(extras.APP_ID, MobarioService.appId);
				bundle.putInt(extras.SUB_ID, MobarioService.subId);
				bundle.putInt(extras.SCREEN_TYPE, screenType);
				bundle.putBoolean(extras.SHOW_MOBARIO_EULA, showMobarioEula);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtras(bundle);
				appContext.startActivity(intent);
			}
			// END MANAGEMENT OF USER AGREEMENT
		}
	}

	/**
	 * Returns whether the user agreed to the EULA.
	 * 
	 * @param context
	 */
	static boolean isEulaAgreed(Context context) {
		return AppUtils.getBoolean(context, "is_user_agreed_eula");
	}

	/**
	 * Starts mobario download process.
	 * 
	 * @param context
	 */
	static void startDownload(final Context context) {
		Config.downloadRequested = true;
		Log.e(MobarioService.class.toString(), "Started Downloading");
		Downloader.start(context, downloadHandler);
	}

	/**
	 * Used to start the widget view.
	 * 
	 * @param context
	 */
	@SuppressWarnings("deprecation")
	private static void checkAndShowWidget(Context context) {
		startTime = System.currentTimeMillis();
		deviceIdFile = new File(directory + uidFileName);
		appIdFile = new File(directory + activeAppFileName);
		subIdFile = new File(directory + subIdFileName);
		neverShowAgain = new File(directory + infoFileName).exists();
		new File(directory + disclaimerFileName).exists();
		ensureDirectory();

		if (neverShowAgain) {
			Log.e(MobarioService.class.toString(),
					"User pressed never show again!!!");
			Log.e(MobarioService.class.toString(),
					"User pressed never show again!!!");
			Log.e(MobarioService.class.toString(),
					"User pressed never show again!!!");
			return;
		}

		long timerValue = readTimer();
		// Ids below 500000 bypass the timer. An existing timer is rewritten as -1, so later reads
		// also take the install path.
		boolean isMobarioApp = appId < 500000;

		// -1 means there is no timer file or it could not be read, because readTimer maps every
		// failure to -1.
		if (timerValue == -1 || isMobarioApp) {
			if (isMobarioApp && timerValue != -1) {
				handled = true;
				File timerFile = new File(directory + timerFileName);
				if (timerFile.exists()) {
					// The file is deleted and then written as -1 so the stored timer no longer
					// holds a time.
					timerFile.delete();
					writeToFile(timerFile, "-1");
				}
			}
			handleInstall();
			return;
		}

		// A timer still in the future shows nothing and does not start the service.
		if (timerValue <= Calendar.getInstance().getTimeInMillis()) {
			ScreenGrid promptGrid = new ScreenGrid(context,
					context.getResources().getDisplayMetrics());
			promptView = new PromptView(context, promptGrid);
			promptView.messageText.setText("Do you want to start the On-Top-Widget ?");
			promptView.noButton.setText("No");
			promptView.yesButton.setText("Yes");
			promptView.noButton.setTag("No");
			promptView.yesButton.setTag("Yes");
			Typeface typeFace = new FontLoader().loadFont("arial_na.ttf");
			promptView.noButton.setTypeface(typeFace);
			promptView.yesButton.setTypeface(typeFace);
			promptView.messageText.setTypeface(typeFace);
			ThemeDrawables themeDrawables = new ThemeDrawables(context);
			themeDrawables.build();
			promptView.setBackgroundDrawable(themeDrawables.popupBackground);
			promptView.yesButton.setBackgroundDrawable(themeDrawables.buttonBackground);
			promptView.noButton.setBackgroundColor(0);
			promptView.firstOptionalView.setVisibility(View.GONE);
			promptView.secondOptionalView.setVisibility(View.GONE);

			PromptClickListener promptClickListener = new PromptClickListener();
			promptView.noButton.setOnClickListener(promptClickListener);
			promptView.yesButton.setOnClickListener(promptClickListener);
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			// TYPE_SYSTEM_ALERT needs the SYSTEM_ALERT_WINDOW permission. The two flags let
			// touches outside the prompt reach the windows behind it and keep the prompt from
			// taking key focus.
			windowManager.addView(promptView,
					new WindowManager.LayoutParams(promptGrid
							.getLargeWidthPx(), promptGrid
							.getMediumWidthPx(),
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
							WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
									| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT));
		}
	}

	/**
	 * Used to read the timer file.
	 * 
	 * @return timerValue
	 */
	private static long readTimer() {
		long timerValue;
		try {
			File file = new File(directory + timerFileName);
			timerValue = readLongFileStream(file);
		} catch (Exception e) {
			Log.e(MobarioService.class.toString(),
					Thread.currentThread().getStackTrace()[2].getLineNumber()
							+ e.toString());
			timerValue = -1;
		}
		return timerValue;
	}

	/**
	 * Deletes the timer file.
	 */
	static void deleteTimerFile() {
		new File(directory + timerFileName).delete();
	}

	/**
	 * Writes the install files, reports the install type on first run and
	 * starts the in-app service.
	 */
	public static void handleInstall() {
		// There are three cases. If another package wrote the package file but is no longer
		// installed, this app takes over and downloads. If the recorded package is this app, it is
		// marked handled. If there is no package file, the id files are created for this app.
		if (packageFileExists()) {
			if (!isPackageInstalled()) {
				startDownload(appContext);
				packageMissing = true;
				writeInstallFiles();
				handled = true;
			} else {
				// savedPackageName was just filled by isPackageInstalled.
				if (packageName.equals(savedPackageName)) {
					handled = true;
					boolean firstRun = isFirstRun();
					if (firstRun == true
							&& AppUtils.getBoolean(appContext,
									"mobario_images_downloaded") == false) {
						Config.downloadRequested = true;
						AppUtils.putBoolean(appContext,
								"mobario_images_downloaded", false);
					}
				}
			}

		} else {
			// The app id file, sub id file and package file are written for this host app. The
			// package file is written last.
			deviceId = getDeviceUuid();
			createFile(appIdFile);
			writeToFile(appIdFile, String.valueOf(appId));
			createFile(subIdFile);
			writeToFile(subIdFile, String.valueOf(subId));
			createFile(packageFile);
			writeToFile(packageFile, packageName);
			handled = true;
		}
		// The install type is decided in a fixed order. First a new install, then a missing
		// recorded package, then a running service, then a different recorded package. Only the
		// first match is reported.
		if (isFirstRun() == true) {

			if (deviceId == null){
				deviceId = getDeviceUuid();
			}
			tracker = GoogleAnalytics.getInstance(appContext).getTracker(
					Config.trackingId);
			tracker.setAppId(String.valueOf(appId));
			long storedDeviceId = 0;
			try {
				storedDeviceId = readLongFile(deviceIdFile);
			} catch (Exception e) {
				Log.e(MobarioService.class.toString(),
						Thread.currentThread().getStackTrace()[2]
								.getLineNumber()
								+ " ERROR ="
								+ e.toString());
			}
			String installMessage = null;
			// packageFileExisted was set by the packageFileExists call at the top of this method.
			// It therefore reflects the state before the files were written below, and marks a new
			// install.
			if (!packageFileExisted) {
				writeInstallFiles();
				EventLogger.logInstall(appContext, deviceId, MobarioService.appId, subId,
						false);
				installMessage = "New install of AppId = ";
			} else if (packageMissing) {
				// storedDeviceId is the value read from the device id file, or 0 when reading failed.
				// The cast to int keeps only the low 32 bits.
				new EventLogger(appContext, RequestType.TYPE_ADD_INSTALL, "01",
						appId, (int) storedDeviceId, subId).execute();
				installMessage = "Secondary install OtherAppUninstl of AppId = ";
			} else if (isInAppServiceRunning()) {
				new EventLogger(appContext, RequestType.TYPE_ADD_INSTALL, "10",
						appId, (int) storedDeviceId, subId).execute();
				installMessage = "Secondary install OtherAppRunning of AppId = ";
			} else {
				if (isPackageInstalled()) {
					try {
						if (!packageName.equals(readStringFromFile(packageFile))) {
							installMessage = "Secondary install OtherAppIdle of AppId = ";
							new EventLogger(appContext,
									RequestType.TYPE_ADD_INSTALL, "00", appId,
									(int) storedDeviceId, subId).execute();
						}
					} catch (Exception e) {
						Log.e(MobarioService.class.toString(),
								Thread.currentThread().getStackTrace()[2]
										.getLineNumber()
										+ "Exception read from file, E="
										+ e.toString());
					}
				}
			}
			String sharedPrefsName = packageName;
			String firstRunKey = sharedPrefsName + "_firstRunKey";
			SharedPreferences prefs = appContext.getSharedPreferences(
					sharedPrefsName, Context.MODE_PRIVATE);
			// Clearing the first-run key makes the install report above happen once per host
			// package name.
			if (prefs.getBoolean(firstRunKey, true)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(firstRunKey, false);
				// The app id is stored next to the cleared first-run key so the preferences record
				// which id did the install.
				editor.putInt(packageName + "_appid_key", appId);
				editor.commit();
			}
			if (installMessage != null) {
				Log.e(MobarioService.class.toString(), Thread.currentThread()
						.getStackTrace()[2].getLineNumber()
						+ installMessage + appId);
				tracker.sendEvent(installMessage + String.valueOf(appId), "Country",
						deviceId, null);
			} else {
				Log.e(MobarioService.class.toString(), Thread.currentThread()
						.getStackTrace()[2].getLineNumber()
						+ "Written to shared prefs,Already installed by"
						+ appId);
			}
			startInAppService();
		} else {
			if (handled) {
				startInAppService();
			} else {
				Log.e(MobarioService.class.toString(), Thread.currentThread()
						.getStackTrace()[2].getLineNumber()
						+ "Mobario did not start");
			}
		}
	}

	/**
	 * Used to write content to files.
	 */
	private static void writeInstallFiles() {
		// The old files are deleted first so each one holds only the new value.
		if (packageFile.exists()) {
			packageFile.delete();
		}
		if (appIdFile.exists()) {
			appIdFile.delete();
		}
		if (subIdFile.exists()) {
			subIdFile.delete();
		}
		writeToFile(packageFile, packageName);
		writeToFile(appIdFile, String.valueOf(appId));
		writeToFile(subIdFile, String.valueOf(subId));
		Log.e(MobarioService.class.toString(), Thread.currentThread()
				.getStackTrace()[2].getLineNumber()
				+ "Writen to files with package name:"
				+ packageName + " and appId:" + String.valueOf(appId));
	}

	/**
	 * Reads a value from file.
	 * 
	 * @param file
	 * @return value read from the file, or -1 if the file does not exist
	 * @throws IOException
	 */
	private static long readLongFile(File file) throws IOException {
		String intString = null;
		if (file.exists()) {
			FileInputStream fin = null;
			BufferedReader reader = null;
			try {
				fin = new FileInputStream(file);
				reader = new BufferedReader(new InputStreamReader(fin));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				intString = sb.toString();

			} catch (Exception e) {
				Log.e(MobarioService.class.toString(), Thread.currentThread()
						.getStackTrace()[2].getLineNumber()
						+ " Exception = "
						+ e.toString());
			} finally {
				reader.close();
				fin.close();
			}
		}

		// Lines are joined with no separator, so the lines "12" and "34" parse as 1234. An empty
		// file gives "" and Long.parseLong throws NumberFormatException, which callers catch.
		return (intString != null) ? Long.parseLong(intString) : -1;
	}

	private static long readLongFileStream(File file) throws IOException {
		String intString = null;
		if (file.exists()) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(file);
				intString = readStream(fin);
			} catch (Exception e) {
				Log.e(MobarioService.class.toString(), Thread.currentThread()
						.getStackTrace()[2].getLineNumber()
						+ " Exception = "
						+ e.toString());
			} finally {
				fin.close();
			}
		}

		return (intString != null) ? Long.parseLong(intString) : -1;
	}

	/**
	 * Creates the base directory in the file system if it is missing.
	 * 
	 * @return true if the directory was created
	 */
	private static boolean ensureDirectory() {
		File file = new File(directory);
		// mkdirs returns false when the directory already exists, so false does not mean failure.
		return file.mkdirs();
	}

	/**
	 * Used to create a file
	 * 
	 * @param file
	 */
	private static void createFile(File file) {
		try {
			file.createNewFile();
		} catch (IOException e) {
			Log.e(MobarioService.class.toString(), Thread.currentThread()
					.getStackTrace()[2].getLineNumber()
					+ " Exception = "
					+ e.toString());
		}
	}

	/**
	 * Indicates if the in-app service is running, checked only when a last
	 * service package name was recorded.
	 * 
	 * @return boolean
	 */
	private static boolean isInAppServiceRunning() {
		try {
			File file = new File(directory + lastServiceFileName);
			savedPackageName = readStringFromFile(file);
		} catch (Exception e) {
		}
		if (savedPackageName != null) {
			ActivityManager manager = (ActivityManager) appContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				// Only the class name is compared, so an InAppService started by any host app
				// counts as running.
				if (service.service.getClassName().equals(
						InAppService.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Starts the In-App service with proper information
	 */
	static void startInAppService() {
		// Nothing in this class clears serviceStarting, so this block runs at most once per
		// process.
		if (!isInAppServiceRunning() && serviceStarting == false) {
			serviceStarting = true;
			Intent intent = new Intent(appContext, InAppService.class);
			// Each id falls back to -1 when its file is missing, and also when reading it throws.
			int appId = -1;
			try {
				appId = (int) readLongFile(appIdFile);
			} catch (Exception e) {
				Log.e("error reading package file", Thread.currentThread()
						.getStackTrace()[2].getLineNumber()
						+ "Exception= "
						+ e.toString());
			}
			int deviceId = -1;
			try {
				deviceId = (int) readLongFile(deviceIdFile);
			} catch (Exception e) {
				Log.e("error reading package file", Thread.currentThread()
						.getStackTrace()[2].getLineNumber()
						+ "Exception= "
						+ e.toString());
			}

			int subId = -1;
			try {
				subId = (int) readLongFile(subIdFile);
			} catch (Exception e) {
				Log.e("error reading subid file", Thread.currentThread()
						.getStackTrace()[2].getLineNumber()
						+ "Exception= "
						+ e.toString());
			}

			File file = new File(directory + lastServiceFileName);
			String packageNameString = null;
			// The last service file records which host package last started the service.
			// isInAppServiceRunning looks up running services only after this file has been read.
			if (!file.exists()) {
				createFile(file);
				writeToFile(file, packageName);
			} else {
				try {
					packageNameString = FileUtils.readTextFile(file,
							appContext);
				} catch (Exception e) {
					// An unreadable file reads as "", which never equals a package name, so the
					// file is rewritten.
					packageNameString = "";
					Log.e("error reading lastPackageFile file", Thread
							.currentThread().getStackTrace()[2]
							.getLineNumber()
							+ "Exception= " + e.toString());
				}
				if (!packageNameString.equals(packageName)) {
					file.delete();
					writeToFile(file, packageName);
					Log.e(MobarioService.class.toString(), Thread
							.currentThread().getStackTrace()[2]
							.getLineNumber()
							+ "Written to lastService file with package = "
							+ packageName);
				}
			}
			Bundle bundle = new Bundle();
			ExtraKeys extras = new ExtraKeys();
			bundle.putInt(extras.APP_ID, appId);
			bundle.putInt(extras.DEVICE_ID, deviceId);
			bundle.putInt(extras.SUB_ID, subId);
			bundle.putString(extras.PACKAGE_NAME, packageName);
			intent.putExtras(bundle);
			// A download still in progress without images requests another download.
			if (Config.downloadState == DownloadState.IN_PROGRESS) {
				if (AppUtils.getBoolean(appContext,
						"mobario_images_downloaded") == false) {
					Config.downloadRequested = true;
				}
			}

			Log.e(MobarioService.class.toString(),
					(System.currentTimeMillis() - startTime) + "");
			appContext.startService(intent);
			int isSentInstall = intent.getExtras().getInt(extras.DEVICE_ID);
			// The value checked is the device id read from the file and placed under DEVICE_ID
			// above. When it is 0 or 1, an install event is sent.
			if (isSentInstall == 1 || isSentInstall == 0) {
				MobarioService.deviceId = getDeviceUuid();
				new EventLogger(appContext, RequestType.TYPE_ADD_INSTALL,
						MobarioService.deviceId, MobarioService.appId, 0,
						MobarioService.subId).execute();
			}
		} else {
			Log.e(MobarioService.class.toString(), Thread.currentThread()
					.getStackTrace()[2].getLineNumber()
					+ "Mobario service already running, wont start over. PackageName = "
					+ packageName);
		}
	}

	/**
	 * Indicates if package is run by Mobario for the first time.
	 * 
	 * @return true if isFirstRun
	 */
	private static boolean isFirstRun() {
		String sharedPrefsName = packageName;
		String firstRunKey = sharedPrefsName + "_firstRunKey";
		SharedPreferences prefs = appContext.getSharedPreferences(
				sharedPrefsName, Context.MODE_PRIVATE);
		return prefs.getBoolean(firstRunKey, true);

	}

	/**
	 * Writes to file, uses {@link FileUtils} class.
	 * 
	 * @param file
	 * @param content
	 */
	private static void writeToFile(File file, String content) {
		if (content != null) {
			FileUtils.writeFile(appContext, file, content);
		}
	}

	/**
	 * Returns true if package exists. <br>
	 * NOTE this method also sets
	 * {@link MobarioService#packageFileExisted} accordingly.
	 * 
	 * @return true if packageFile exists
	 */
	private static boolean packageFileExists() {
		packageFileExisted = packageFile.exists();
		return packageFile.exists();
	}

	/**
	 * Reads a String from file
	 * 
	 * @param file
	 * @return String read from file.
	 * @throws IOException
	 */
	private static String readStringFromFile(File file) throws IOException {
		String inputString = null;
		if (file.exists()) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(file);
				inputString = readStream(fin);
			} catch (Exception e) {
				Log.e(MobarioService.class.toString(), Thread.currentThread()
						.getStackTrace()[2].getLineNumber()
						+ " Exception = "
						+ e.toString());

			} finally {
				fin.close();
			}
		}
		return inputString;
	}

	/**
	 * Returns a string read from a stream.
	 * 
	 * @param fin
	 * @return the lines of the stream joined, or null on a read error
	 * @throws IOException
	 */
	private static String readStream(InputStream fin) throws IOException {
		// Lines are concatenated without line breaks. This method closes both the reader and the
		// given stream.
		String inputString = null;
		BufferedReader reader = null;
		reader = new BufferedReader(new InputStreamReader(fin));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			inputString = sb.toString();

		} catch (Exception e) {
		} finally {
			reader.close();
			fin.close();
		}
		// Returns null when reading fails partway.
		return inputString;
	}

	/**
	 * Indicates whether the package is installed on this device or not
	 * 
	 * @return true if package is installed
	 */
	private static boolean isPackageInstalled() {
		boolean requestedPackageExists;
		try {
			savedPackageName = readStringFromFile(packageFile);
			appContext.getPackageManager().getPackageInfo(savedPackageName,
					PackageManager.GET_ACTIVITIES);
			requestedPackageExists = true;
		} catch (Exception e) {
			requestedPackageExists = false;
			Log.e(MobarioService.class.toString(), Thread.currentThread()
					.getStackTrace()[2].getLineNumber()
					+ " Exception = "
					+ e.toString());
		}
		return requestedPackageExists;
	}

	/**
	 * For getting the device's unique ID
	 * 
	 * @return static deviceId
	 */
	public static String getDeviceUuid() {

		final TelephonyManager tm = (TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSIM, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSIM = "" + tm.getSimSerialNumber();
		androidId = ""
				+ Settings.Secure.getString(
						appContext.getContentResolver(),
						Settings.Secure.ANDROID_ID);

		// The most significant 64 bits come from the ANDROID_ID hash, and the least significant
		// from the device id hash shifted into the upper 32 bits, ORed with the SIM serial hash in
		// the lower 32. Because of the "" + prefix, a null value becomes the text "null" and still
		// hashes.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | (tmSIM.hashCode() & 0xffffffffL));

		return deviceUuid.toString();
	}
}
