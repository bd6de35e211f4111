/*
 * Runs the SDK as a started service. The first onStartCommand reads the app and sub ids, sets up
 * tracking, Facebook and the network watcher, builds the floating widget, and posts the loaders to
 * the handler. Loaders fetch on their own threads and report back as message codes to
 * ServiceMessageHandler. Page data comes back through refreshView, whose onUpdate fills the
 * flippers on the handler's thread. Static fields such as current, apps and feedContents are
 * shared with other classes; apps is guarded by appsLock and feedContents by feedLock. Offers
 * appear as a second window over the screen and are held back while the panel is open.
 */
package com.calmenia;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calmenia.FB.FbFeedManager;
import com.calmenia.FB.FbLogin;
import com.calmenia.FB.FeedItem;
import com.calmenia.FB.PostItem;
import com.calmenia.Twitter.TimelineLoadTask;
import com.calmenia.Twitter.TweetCache;
import com.calmenia.common.AppUtils;
import com.calmenia.constants.ExtraKeys;
import com.calmenia.products.Product;
import com.calmenia.support.Config;
import com.calmenia.support.NetworkConnector;
import com.calmenia.tasks.EventLogger;
import com.calmenia.tasks.ProductLoadTask;
import com.calmenia.utils.FileUtils;
import com.calmenia.utils.Http;
import com.calmenia.utils.UrlBuilder;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.Status;
import twitter4j.util.TimeSpanConverter;

/**
 * The SDK's service: loads the country code, the offers and the package settings from the
 * server, and draws the floating widget with its Facebook, Twitter and RSS pages over other apps.
 */
public class InAppService extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no service instance is
	 * alive.
	 */
	public static InAppService current;
	public static int appId, subId, overrideSubId;
	public static String countryCode, campaignId, userId, referralCode;
	public static int affiliateId = -1;
	public static ArrayList apps = new ArrayList();
	/**
	 * tryShow walks apps while holding this lock.
	 */
	public static final Object appsLock = new Object();
	public static long appsLoadedTime;
	public static ArrayList offers = new ArrayList();
	public static ArrayList surpriseProducts = new ArrayList();
	public static String clickedPackage, clickedAppName;
	public static double clickPrice;
	public static long clickTime;
	public static Tracker tracker;
	public static long sessionId;
	public static SharedPreferences preferences;
	public static final Object feedLock = new Object();
	/**
	 * Maps a feed id to its FeedContent. registerFeeds adds entries and showFeed reads them, both
	 * while holding feedLock.
	 */
	public static final Map feedContents = new HashMap();

	public ServiceMessageHandler handler;
	public SharedPreferences.Editor preferencesEditor;
	public JSONObject packageJson;
	public String deviceId;
	/**
	 * busy is true while the panel is open. pendingShow records an offer that was asked for while
	 * busy or while another overlay showed; closing the panel replays it.
	 */
	public boolean busy, pendingShow, countryCodePending, firstLoad = true, installTracking = true;
	public View overlay;
	public int viewMode, screenType;
	public long lastIdleCheckTime;
	private PushManager pushManager;
	/**
	 * Store names of the offers already put on screen during this service's life. tryShow(true)
	 * skips them.
	 */
	private final Set<String> shownOffers = new HashSet<>();

	// The floating widget
	public WindowManager windowManager;
	public WindowManager.LayoutParams windowParams;
	public LinearLayout floatingView;
	private LinearLayout panel, menuPopup, categoryFeeds;
	/**
	 * released becomes true once the closed window sits at the left edge. It is set by release or
	 * by the last AnimationRunnable step.
	 */
	public boolean dragMode, popupVisible, released, contentLoaded, contentShown, combinedFeed;
	public boolean autoRefreshEnabled = true, rssAvailable, serviceRunning, longPressEnabled = true;
	public int lastTouchX, lastTouchY, animationType, currentFeedId;
	public float touchStartX, touchStartY;
	/**
	 * mainFlipper holds viewFlipper, an empty page and the RSS page. viewFlipper holds
	 * verticalFlipper and the Facebook login button. verticalFlipper holds the snippet, news,
	 * messages, notifications and status pages, in that order.
	 */
	public ViewFlipper mainFlipper, viewFlipper, verticalFlipper, newsFeedFlipper, messagesFlipper,
			notificationsFlipper, rssFlipper, menuFlipper;
	/**
	 * Each array mirrors its flipper's children in order and is rebuilt by items after every
	 * fillPage, so an index from getDisplayedChild picks the matching item.
	 */
	public PageItem[] newsFeedItems, messageItems, notificationItems, rssItems;
	public PageIndicator pageIndicator, rssIndicator;
	public TextView likeCountView, commentCountView, categoryTitle, menuTab, snippetView, stateView;
	public ImageView likeIcon;
	public View rssHeaderView, rssIconView, backButton;
	public final Animations animations = new Animations();
	public final ThreadStore threadStore = new ThreadStore();
	public final ImageCache imageCache = new ImageCache();
	public CategoryController categoryController;
	/**
	 * The queued step of the docking slide, kept so that stopAnimations can remove it from the
	 * handler.
	 */
	Runnable currentAnimation;
	private final TimeSpanConverter timeConverter = new TimeSpanConverter();
	private final WindowToggler windowToggler = new WindowToggler();

	/** The message rows the messages page shows. */
	public static final class ThreadStore {
		public final List items = new ArrayList();
	}

	/** The images the widget draws from the downloaded files. */
	public final class ImageCache {
		public BitmapDrawable statusImage;

		/**
		 * onImagesDownloaded calls this again, so the status image is replaced once the download
		 * has written its files.
		 */
		void load() {
			statusImage = new BitmapDrawable(getResources(),
					AppUtils.loadBitmap(InAppService.this, "status_image", true, true));
		}
	}

	/** Asks the platform's push service to register this app. */
	public final class PushManager {
		public void register() {
			Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
			intent.setPackage("com.google.android.gsf");
			// The registration carries an immutable PendingIntent as app and Config.trackingId as
			// sender. If starting the push service throws, the error is logged and registration is
			// dropped.
			intent.putExtra("app", PendingIntent.getBroadcast(InAppService.this, 0, new Intent(),
					PendingIntent.FLAG_IMMUTABLE));
			intent.putExtra("sender", Config.trackingId);
			try {
				startService(intent);
			} catch (Exception e) {
				Log.e(InAppService.class.toString(), "push registration: " + e);
			}
		}
	}

	/** Opens and closes the widget's panel. */
	public final class WindowToggler {
		public void toggle() {
			// The new state is the opposite of the panel's current visibility, so the same call
			// both opens and closes.
			boolean open = !isWindowOpen();
			panel.setVisibility(open ? View.VISIBLE : View.GONE);
			// busy mirrors the open panel, which makes showAdsRunnable hold offers back while the
			// panel is up.
			busy = open;
			if (open) {
				// Opening cancels any docking slide in progress and restarts the idle timer, so
				// the panel closes again after 60 seconds without a touch.
				stopAnimations();
				refreshViews();
				resetIdleTimer();
			} else {
				// Closing hides the menu popup, returns mainFlipper to the social pages, and then
				// shows a held-back offer if no overlay is on screen.
				hidePopupRunnable.run();
				mainFlipper.setDisplayedChild(0);
				if (pendingShow && overlay == null) {
					pendingShow = false;
					showAdsRunnable.run();
				}
			}
			// The window is laid out again after the visibility change so its size follows the
			// panel.
			windowManager.updateViewLayout(floatingView, windowParams);
		}
	}

	/** Lists the feeds of a menu category; picking one shows it on the RSS page. */
	public final class CategoryController {
		public void showCategory(String category) {
			// The list is rebuilt on each call. A feed matches when its category equals the
			// argument ignoring case, which fits the upper-cased names on showMenu's buttons.
			categoryFeeds.removeAllViews();
			for (Object entry : FeedRegistry.feeds.entrySet()) {
				final Map.Entry feed = (Map.Entry) entry;
				if (category.equalsIgnoreCase(((FeedConfig) feed.getValue()).category)) {
					categoryFeeds.addView(button(((FeedConfig) feed.getValue()).title, v -> {
						hidePopupRunnable.run();
						// The RSS page is shown through the handler after the popup has been
						// hidden.
						handler.post(new RssShowRunnable(InAppService.this, (Integer) feed.getKey()));
					}));
				}
			}
		}
	}

	/**
	 * viewMode 3 asks for 8 products; any other mode asks for 5.
	 */
	public final Runnable appsLoader = () -> new ProductLoadTask(this, handler,
			UrlBuilder.buildUrl(this, 2, 0), viewMode == 3 ? 8 : 5).execute();

	/**
	 * Country code is kind 1 and answers with message 5001 carrying the text, or 5002 on failure.
	 * The package settings use 3001 and 3002 and are parsed as JSON.
	 */
	public final Runnable countryCodeLoader = () -> load(1, 5001, 5002, false);

	public final Runnable packageJsonLoader = () -> load(3, 3001, 3002, true);

	public final Runnable memoryCheckRunnable = () -> handler.sendEmptyMessage(9000);

	public final Runnable showAdsRunnable = () -> {
		// While the panel is open or an overlay shows, the offer waits in pendingShow. Otherwise
		// an unseen offer is tried first and then any offer, so offers repeat once every one has
		// been shown.
		if (busy || overlay != null) {
			pendingShow = true;
		} else if (!tryShow(true)) {
			tryShow(false);
		}
	};

	public final Runnable hidePopupRunnable = () -> {
		if (menuPopup != null) {
			menuPopup.setVisibility(View.GONE);
		}
		popupVisible = false;
	};

	private final Runnable closeRunnable = () -> {
		// Only an open panel is closed, because toggle on a closed panel would open it.
		if (isWindowOpen()) {
			windowToggler.toggle();
		}
	};

	private final Runnable releaseRunnable = new ReleaseRunnable(this);

	private final Runnable longPressAction = () -> showMenu();

	/**
	 * A long press is this 800 ms delay, posted on ACTION_DOWN. releaseLongPress removes
	 * longPressAction, so releasing earlier cancels the menu.
	 */
	public final Runnable longPressRunnable = () -> handler.postDelayed(longPressAction, 800);

	private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The part of the data URI after "package:" is the added package's name, and it goes
			// to the handler as message 6001.
			handler.obtainMessage(6001, intent.getData().getSchemeSpecificPart()).sendToTarget();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		current = this;
		// The handler and preferences are made here, before onStartCommand, because that method
		// posts to the handler at once.
		handler = new ServiceMessageHandler(this);
		preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		preferencesEditor = preferences.edit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A later start while running only returns START_STICKY. The setup below runs once per
		// service life, and the extras of later starts are ignored.
		if (serviceRunning) {
			return START_STICKY;
		}
		serviceRunning = true;
		ExtraKeys extras = new ExtraKeys();
		// A null intent or an intent without extras gives an empty bundle, so both ids fall back
		// to -1.
		Bundle bundle = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
		appId = bundle.getInt(extras.APP_ID, -1);
		subId = bundle.getInt(extras.SUB_ID, -1);
		sessionId = System.currentTimeMillis();
		// Only the size bits of screenLayout are kept, for example SCREENLAYOUT_SIZE_LARGE.
		screenType = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		tracker = GoogleAnalytics.getInstance(this).getTracker(Config.trackingId);
		tracker.setAppId(String.valueOf(appId));

		// The Facebook objects are made before buildWidget, whose login button starts FbLogin, and
		// FbLogin uses FbFeedManager.facebook.
		FbFeedManager.facebook = new Facebook(Config.facebookAppId);
		FbFeedManager.facebookRunner = new AsyncFacebookRunner(FbFeedManager.facebook);
		FbFeedManager.getInstance().setContext(this);
		new NetworkConnector(this).start();

		IntentFilter added = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		added.addDataScheme("package");
		// onDestroy unregisters this receiver.
		registerReceiver(packageReceiver, added);

		// The widget is built before the loaders are posted, because their replies fill its views.
		buildWidget();
		handler.post(countryCodeLoader);
		handler.post(packageJsonLoader);
		handler.post(new PeriodicRunner(this, 1));
		handler.post(memoryCheckRunnable);
		handler.sendEmptyMessage(1001);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		serviceRunning = false;
		// Drops every queued runnable and message, including the idle timer and animation steps.
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(packageReceiver);
		unregisterReceiver(NetworkConnector.getInstance().connectivityReceiver);
		// The floating window is removed only while it is attached, since WindowManager.removeView
		// throws for a view it does not hold.
		if (floatingView != null && floatingView.getParent() != null) {
			windowManager.removeView(floatingView);
		}
		current = null;
		super.onDestroy();
	}

	/** Fetches a server file in the background and sends ok with it, or failed. */
	private void load(final int kind, final int ok, final int failed, final boolean json) {
		final String url = UrlBuilder.buildUrl(this, kind);
		// The fetch runs on a new thread, and only the handler touches the result on the service's
		// side.
		new Thread(() -> {
			try {
				String text = Http.getText(url);
				if (json) {
					JSONObject settings = new JSONObject(text);
					// registerFeeds runs on this thread, so FeedRegistry is filled before the
					// handler sees message ok.
					registerFeeds(settings, url);
					handler.obtainMessage(ok, settings).sendToTarget();
				} else {
					handler.obtainMessage(ok, text).sendToTarget();
				}
			} catch (Exception e) {
				Log.e(InAppService.class.toString(), url + " failed: " + e);
				handler.sendEmptyMessage(failed);
			}
		}).start();
	}

	/** The package settings' feed list fills the registry and gives each feed its content. */
	private void registerFeeds(JSONObject settings, String base) throws Exception {
		// A settings file without a feeds array leaves the registry and rssAvailable as they were.
		JSONArray feeds = settings.optJSONArray("feeds");
		for (int i = 0; feeds != null && i < feeds.length(); i++) {
			JSONObject feed = feeds.getJSONObject(i);
			FeedConfig config = new FeedConfig();
			config.title = feed.getString("title");
			config.category = feed.getString("category");
			// A relative feed url is resolved against the settings url, so a path such as
			// rss/one.xml lands in the settings file's folder.
			config.url = new java.net.URL(new java.net.URL(base), feed.getString("url")).toString();
			// parseColor throws on a malformed color. That ends the load as failed, while feeds
			// handled before it stay registered.
			config.indicatorColor = android.graphics.Color.parseColor(feed.getString("color"));
			config.headerImage = feed.getString("header");
			config.iconImage = feed.getString("icon");
			// A repeated id replaces the earlier config but keeps its content, because a new
			// FeedContent is made only for an id not yet in feedContents.
			FeedRegistry.feeds.put(feed.getInt("id"), config);
			synchronized (feedLock) {
				if (!feedContents.containsKey(feed.getInt("id"))) {
					feedContents.put(feed.getInt("id"), new FeedContent());
				}
			}
			rssAvailable = true;
		}
	}

	public PushManager getPushManager() {
		// The manager is made on first use and reused afterwards.
		if (pushManager == null) {
			pushManager = new PushManager();
		}
		return pushManager;
	}

	/** Reports the install of this service when it was not posted yet. */
	public static void checkInstall(InAppService service) {
		// The stored preference decides; this method only posts and does not itself set the flag.
		if (!AppUtils.getBoolean(service, "AddInstall_isStarted_PostData")) {
			EventLogger.postInstall(service, service.deviceId, appId, referralCode, false);
		}
	}

	/**
	 * Shows an app offer over the screen: unseenOnly takes an offer not shown yet in this run.
	 * Returns whether one was shown.
	 */
	public boolean tryShow(boolean unseenOnly) {
		Product product = null;
		// Only the choice of product happens under appsLock; the view is built after the lock is
		// released.
		synchronized (appsLock) {
			for (Object app : apps) {
				// With unseenOnly false, the first product in apps wins whether seen or not. For
				// example, with apps [A, B] and A already shown, tryShow(true) picks B and
				// tryShow(false) picks A.
				if (!unseenOnly || !shownOffers.contains(((Product) app).getStoreName())) {
					product = (Product) app;
					break;
				}
			}
		}
		// No product, or no window manager yet, gives false. showAdsRunnable then falls back from
		// the unseen-only try to any offer.
		if (product == null || windowManager == null) {
			return false;
		}
		// The offer is marked as shown before its view is built.
		shownOffers.add(product.getStoreName());
		final Product offer = product;
		LinearLayout view = new LinearLayout(this);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackgroundColor(0xFFFFFFFF);
		com.calmenia.util.OfferViewHolder holder = new com.calmenia.util.OfferViewHolder(this);
		holder.titleView.setText(offer.getCaption());
		holder.textView.setText(offer.getText());
		holder.iconView.setImageBitmap(android.graphics.BitmapFactory.decodeFile(offer.getImagePath()));
		holder.setOnClickListener(v -> {
			removeOverlay();
			openOffer(offer, "Offer over the screen");
		});
		view.addView(holder);
		view.addView(button("Close", v -> removeOverlay()));
		// Setting overlay makes showAdsRunnable and the panel's closing hold further offers back
		// while this one is up; removeOverlay clears it.
		overlay = view;
		windowManager.addView(view, layoutParams(Gravity.CENTER));
		return true;
	}

	void openOffer(Product product, String label) {
		// The UrlBuilder kind-6 url is appended to the offer's tracking url. NEW_TASK is required
		// because a service has no task of its own to start an activity in.
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(product.getTrackingUrl() + UrlBuilder.buildUrl(this, 6)));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		AppUtils.trackClick(product, label);
	}

	private void removeOverlay() {
		// Does nothing when no overlay shows, so the Close button and the offer's click end in the
		// same state.
		if (overlay != null) {
			windowManager.removeView(overlay);
			overlay = null;
		}
	}

	/** Drops the cached profile pictures when memory runs low. */
	public void freeResources() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(info);
		// The cached profile pictures are cleared only when the system reports low memory.
		if (info.lowMemory) {
			FbFeedManager.getInstance().profiles.clear();
		}
	}

	public void onImagesDownloaded() {
		imageCache.load();
		// likeIcon is null until buildWidget has run, so a download that finishes earlier only
		// reloads the status image.
		if (likeIcon != null) {
			likeIcon.setImageBitmap(AppUtils.loadBitmap(this, "star5", true, false));
		}
	}

	public boolean isWindowOpen() {
		// Before buildWidget, panel is null, which counts as closed.
		return panel != null && panel.getVisibility() == View.VISIBLE;
	}

	public WindowToggler getWindowToggler() {
		return windowToggler;
	}

	public Runnable getCloseRunnable() {
		return closeRunnable;
	}

	public void stopAnimations() {
		if (currentAnimation != null) {
			handler.removeCallbacks(currentAnimation);
			currentAnimation = null;
		}
	}

	/** A touch restarts the idle time after which the widget closes and docks. */
	public void resetIdleTimer() {
		// Removing first leaves only one queued release, so the 60 second count restarts from the
		// latest touch. Message 9002 is also sent on each reset.
		handler.removeCallbacks(releaseRunnable);
		handler.postDelayed(releaseRunnable, 60000L);
		handler.sendEmptyMessage(9002);
	}

	/** Closes the idle widget; released tells whether it already sits at the screen's edge. */
	public void release() {
		closeRunnable.run();
		released = windowParams.x == leftEdge();
	}

	/** The x that puts the closed window at the left edge: with no gravity, x counts from the middle. */
	int leftEdge() {
		// The view is measured now, so the width reflects whether the panel is currently visible.
		floatingView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// For example, a 200 px wide window on a 1080 px screen gives (200 - 1080) / 2 = -440.
		// Integer division truncates toward zero, so a width of 201 gives -439.
		return (floatingView.getMeasuredWidth() - getResources().getDisplayMetrics().widthPixels) / 2;
	}

	public void setTouchActive(boolean active) {
		// Only an active touch restarts the idle timer; false does nothing.
		if (active) {
			resetIdleTimer();
		}
	}

	public void onVerticalSwipe() {
		resetIdleTimer();
		refreshViews();
	}

	public void releaseLongPress(boolean touched) {
		// Removing longPressAction cancels a menu that has not opened yet.
		handler.removeCallbacks(longPressAction);
		if (touched) {
			resetIdleTimer();
		}
	}

	public void resetRssView() {
		// An empty list gives the single placeholder item, so rssItems has length 1 and the click
		// handler's index stays in range.
		fillPage(rssFlipper, new ArrayList<PageItem>());
		rssItems = items(rssFlipper);
	}

	public void loadRssFeed(int feedId) {
		// currentFeedId is set before loading, so onUpdate shows a loaded feed only if it is still
		// the last one requested.
		currentFeedId = feedId;
		new SingleFeedLoadTask(this, feedId).execute();
	}

	/** Hands a page update to the main thread: see onUpdate for the codes. */
	public void refreshView(final int code, final int arg) {
		// Background callers use this; the views are touched only inside the posted runnable on
		// the handler's thread.
		handler.post(() -> onUpdate(code, arg));
	}

	/** Updates the time label of the item each page shows, and the news page's dots. */
	public void refreshViews() {
		// After buildWidget, every items array has at least one entry because fillPage adds a
		// placeholder, so the index reads below stay in range.
		if (newsFeedItems == null) {
			return;
		}
		// The dots are redrawn from the news flipper's current index and count.
		pageIndicator.init(0xFF61D2E2, newsFeedFlipper.getDisplayedChild(), newsFeedFlipper.getChildCount());
		showTime(newsFeedItems[newsFeedFlipper.getDisplayedChild()]);
		showTime(messageItems[messagesFlipper.getDisplayedChild()]);
		showTime(notificationItems[notificationsFlipper.getDisplayedChild()]);
	}

	private void showTime(PageItem item) {
		// A Facebook time string wins. A Date, as Twitter items carry, is used only when time is
		// null. Placeholders carry both, so they show the Facebook style.
		if (item.time != null) {
			item.timeView.setText(Html.fromHtml("<font color='#5A6DAA'>"
					+ FbFeedManager.formatTimeAgo(item.time) + "</font>"));
		} else if (item.date != null) {
			item.timeView.setText(Html.fromHtml("<font color='#61D2E2'>"
					+ timeConverter.toTimeSpanString(item.date) + "</font>"));
		}
	}

	/**
	 * 0 the three Facebook pages, 1 news feed, 3 messages, 4 notifications, 7 the RSS feed arg
	 * loaded, 8 and 9 connection back, 10 Twitter timeline, 11 mentions, 12 connection lost, 13
	 * Twitter authorized, 14 Facebook logged in.
	 */
	void onUpdate(int code, int arg) {
		FbFeedManager fb = FbFeedManager.getInstance();
		// Code 0 runs cases 0, 3 and 4 in turn by falling through. Codes 1 and 3 stop after their
		// own page, and 4 runs alone.
		switch (code) {
		case 0:
		case 1:
			List<PageItem> posts = new ArrayList<>();
			// Posts are turned into new PageItems while holding the manager's lock for that data;
			// the views are filled after the lock is released.
			synchronized (fb.getLock(10)) {
				for (Object vector : fb.feedItemsByTime.values()) {
					for (Object post : (Vector) vector) {
						posts.add(postItem((PostItem) post));
					}
				}
			}
			fillPage(newsFeedFlipper, posts);
			newsFeedItems = items(newsFeedFlipper);
			showFacebookPages();
			// fillPage shows the first child, so the counts are taken from item 0.
			showCounts(newsFeedItems[0]);
			if (code == 1) {
				break;
			}
		case 3:
			List<PageItem> threads = new ArrayList<>();
			List rows;
			synchronized (fb.getLock(12)) {
				// The rows are copied inside the lock and threadStore receives the same rows, so
				// the loop below works on a snapshot.
				rows = new ArrayList(fb.threadsByTime.values());
				threadStore.items.clear();
				threadStore.items.addAll(rows);
			}
			for (Object row : rows) {
				com.calmenia.messages.AppUtils thread = (com.calmenia.messages.AppUtils) row;
				PageItem item = new PageItem(this, thread.userName + ": " + thread.snippet);
				item.timeView.setText(thread.date);
				item.imageView.setImageDrawable(thread.picture.getDrawable());
				threads.add(item);
			}
			fillPage(messagesFlipper, threads);
			messageItems = items(messagesFlipper);
			showFacebookPages();
			if (code == 3) {
				break;
			}
		case 4:
			List<PageItem> notes = new ArrayList<>();
			synchronized (fb.getLock(11)) {
				for (Object note : fb.notifications) {
					FeedItem feedItem = (FeedItem) note;
					PageItem item = new PageItem(this, feedItem.title);
					item.time = feedItem.updatedTime;
					item.link = feedItem.link;
					item.imageView.setImageDrawable(feedItem.image.getDrawable());
					notes.add(item);
				}
			}
			fillPage(notificationsFlipper, notes);
			notificationItems = items(notificationsFlipper);
			showFacebookPages();
			break;
		case 7:
			if (arg == currentFeedId) {
				showFeed(arg);
			}
			break;
		case 8:
			handler.sendEmptyMessage(8001);
			break;
		case 9:
			new TimelineLoadTask(this).execute();
			break;
		case 10:
		case 11:
			// Twitter pages are filled only while no Facebook session is valid. Otherwise the
			// Twitter codes change no page but still reach refreshViews below.
			if (FbFeedManager.facebook.isSessionValid()) {
				break;
			}
			List<PageItem> tweets = new ArrayList<>();
			TweetCache cache = TweetCache.getInstance();
			for (Status status : code == 10 ? cache.home : cache.mentions) {
				PageItem item = new PageItem(this, "@" + status.getUser().getScreenName() + ": "
						+ status.getText());
				item.date = status.getCreatedAt();
				tweets.add(item);
			}
			// Timeline tweets go to the news page and mentions to the messages page. Both item
			// arrays are rebuilt, one of them from an unchanged page.
			fillPage(code == 10 ? newsFeedFlipper : messagesFlipper, tweets);
			newsFeedItems = items(newsFeedFlipper);
			messageItems = items(messagesFlipper);
			// The Twitter touch listeners replace the Facebook ones on every page except
			// notifications.
			newsFeedFlipper.setOnTouchListener(new NewsFeedTouchListener(this));
			messagesFlipper.setOnTouchListener(new MessagesTouchListener(this));
			snippetView.setOnTouchListener(new SnippetsTouchListener(this));
			viewFlipper.setDisplayedChild(0);
			break;
		case 12:
			handler.sendEmptyMessage(8002);
			break;
		case 13:
			stateView.setText("Twitter: signed in");
			viewFlipper.setDisplayedChild(0);
			break;
		case 14:
			stateView.setText("Facebook: logged in");
			viewFlipper.setDisplayedChild(0);
			break;
		}
		// Every code ends here, so the shown times and news dots are refreshed even when no page
		// changed.
		refreshViews();
	}

	private PageItem postItem(PostItem post) {
		PageItem item = new PageItem(this, post.authorName + ": " + post.message);
		item.time = post.createdTime;
		item.likeCount = post.likeCount;
		item.commentCount = post.commentCount;
		item.postId = post.postId;
		item.link = post.link;
		// A post without an author picture keeps the PageItem's own image.
		if (post.authorImage != null) {
			item.imageView.setImageDrawable(post.authorImage.getDrawable());
		}
		return item;
	}

	private void showFacebookPages() {
		// Child 0 of viewFlipper holds the swipe pages and replaces the login button shown at
		// start.
		viewFlipper.setDisplayedChild(0);
		attachFacebookListeners();
		contentLoaded = true;
	}

	private void attachFacebookListeners() {
		newsFeedFlipper.setOnTouchListener(new FacebookNewsFeedTouchListener(this));
		messagesFlipper.setOnTouchListener(new FacebookMessagesTouchListener(this));
		notificationsFlipper.setOnTouchListener(new NotificationsTouchListener(this));
		snippetView.setOnTouchListener(new SnippetTouchListener(this));
	}

	/** The like and comment counts of the news feed item shown, with its like button. */
	private void showCounts(PageItem item) {
		likeCountView.setText(item.likeCount);
		// A count of "0" is made INVISIBLE rather than GONE, so its space is kept and the row does
		// not shift between posts.
		likeCountView.setVisibility(item.likeCount.equals("0") ? View.INVISIBLE : View.VISIBLE);
		commentCountView.setText(item.commentCount);
		commentCountView.setVisibility(item.commentCount.equals("0") ? View.INVISIBLE : View.VISIBLE);
		likeCountView.setOnClickListener(new PostClickListener(this, item.postId));
		likeIcon.setOnClickListener(new PostClickListener(this, item.postId));
	}

	/** Puts the loaded entries of a feed on the RSS page. */
	private void showFeed(int feedId) {
		List<PageItem> entries = new ArrayList<>();
		synchronized (feedLock) {
			// feedContents has an entry for every id that registerFeeds has seen.
			FeedContent content = (FeedContent) feedContents.get(feedId);
			// titles, descriptions, links and imageUrls are index-aligned, so entry i of each list
			// belongs to one item.
			for (int i = 0; i < content.titles.size(); i++) {
				PageItem item = new PageItem(this, content.titles.get(i) + "\n"
						+ Html.fromHtml(String.valueOf(content.descriptions.get(i))));
				item.link = (String) content.links.get(i);
				entries.add(item);
			}
			// The image urls and items are copied while locked, so the loader thread does not read
			// the shared lists.
			final List images = new ArrayList(content.imageUrls);
			final PageItem[] shown = entries.toArray(new PageItem[0]);
			// Pictures are fetched one at a time on a new thread and each is set on the handler's
			// thread. A failed load gives null, which clears that item's image.
			new Thread(() -> {
				for (int i = 0; i < shown.length; i++) {
					final android.graphics.Bitmap image = FbLogin.loadBitmap((String) images.get(i));
					final PageItem item = shown[i];
					handler.post(() -> item.imageView.setImageBitmap(image));
				}
			}).start();
		}
		// With no entries, fillPage adds the placeholder after shown was taken, so no picture is
		// loaded for the placeholder.
		fillPage(rssFlipper, entries);
		rssItems = items(rssFlipper);
		rssIndicator.init(((FeedConfig) FeedRegistry.feeds.get(feedId)).indicatorColor, 0,
				rssFlipper.getChildCount());
		// Records whether the panel was open when the feed arrived.
		contentShown = isWindowOpen();
	}

	/** Replaces a page's items; a page without items shows one saying so. */
	private void fillPage(ViewFlipper flipper, List<PageItem> items) {
		flipper.removeAllViews();
		// The placeholder goes into the caller's list. It carries both a Date and the current
		// seconds as time, so showTime has a value, and every page gets at least one child.
		if (items.isEmpty()) {
			PageItem empty = new PageItem(this, "Nothing to show yet");
			empty.date = new java.util.Date();
			empty.time = String.valueOf(FbFeedManager.currentTimeSeconds());
			items.add(empty);
		}
		for (PageItem item : items) {
			flipper.addView(item);
		}
		// Each fill starts the page at its first child, so displayed indexes restart at 0.
		flipper.setDisplayedChild(0);
	}

	private static PageItem[] items(ViewFlipper flipper) {
		// The cast holds because fillPage adds only PageItems to these flippers.
		PageItem[] items = new PageItem[flipper.getChildCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = (PageItem) flipper.getChildAt(i);
		}
		return items;
	}

	private Button button(String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}

	private Button tagged(String text, String tag, View.OnClickListener listener) {
		Button button = button(text, listener);
		// The tag carries the menu entry's key: "ad", "Help" or an upper-cased category.
		button.setTag(tag);
		return button;
	}

	private WindowManager.LayoutParams layoutParams(int gravity) {
		// From API 26, overlays need TYPE_APPLICATION_OVERLAY; older releases take TYPE_PHONE.
		// NOT_FOCUSABLE leaves key input to the app underneath, and TRANSLUCENT allows transparent
		// pixels.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = gravity;
		return params;
	}

	/** Opens the menu popup with its ad, help and feed category buttons. */
	void showMenu() {
		ServiceHolder holder = new ServiceHolder(this);
		// Child 0 of menuFlipper is the list. It is rebuilt on every open, so categories from a
		// later settings load appear.
		LinearLayout list = (LinearLayout) menuFlipper.getChildAt(0);
		list.removeAllViews();
		list.addView(tagged("Ad", "ad", new MenuClickListener(holder)));
		list.addView(tagged("Help", "Help", new MenuClickListener(holder)));
		Set<String> categories = new HashSet<>();
		for (Object feed : FeedRegistry.feeds.values()) {
			// Categories are upper-cased into a set, so "News" and "NEWS" make one button. Button
			// order follows the HashSet, not the settings.
			categories.add(((FeedConfig) feed).category.toUpperCase());
		}
		for (String category : categories) {
			list.addView(tagged(category, category, new MenuClickListener(holder)));
		}
		menuFlipper.setDisplayedChild(0);
		menuPopup.setVisibility(View.VISIBLE);
		popupVisible = true;
	}

	/** Builds the widget's views in code and adds the floating window. */
	private void buildWidget() {
		ServiceHolder holder = new ServiceHolder(this);
		imageCache.load();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowParams = layoutParams(Gravity.NO_GRAVITY);

		floatingView = new LinearLayout(this);
		floatingView.setOrientation(LinearLayout.VERTICAL);
		TextView handle = new TextView(this);
		handle.setText("On-Top");
		handle.setTextColor(0xFFFFFFFF);
		handle.setBackgroundColor(0xFF1E88E5);
		handle.setPadding(16, 16, 16, 16);
		// The handle takes touch, click and long click. The long-click lambda returns the assigned
		// true, which turns drag mode on and also reports the long click as handled.
		handle.setOnTouchListener(new TouchDragListener(this));
		handle.setOnClickListener(v -> windowToggler.toggle());
		handle.setOnLongClickListener(v -> dragMode = true);
		floatingView.addView(handle);

		panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(0xFFF5F5F5);
		// The panel starts hidden, so the widget begins as just the handle.
		panel.setVisibility(View.GONE);
		floatingView.addView(panel);

		LinearLayout toolbar = new LinearLayout(this);
		toolbar.addView(button("f", new FacebookShareClickListener(holder)));
		toolbar.addView(button("t", new TwitterShareClickListener(holder)));
		toolbar.addView(button("Search", new SearchClickListener(this)));
		toolbar.addView(button("Surprise", new RandomSurpriseClickListener(this)));
		toolbar.addView(button("Widget", new WidgetOpenClickListener(holder)));
		toolbar.addView(button("Offers", v -> {
			Intent intent = new Intent(this, UpdateStatusActivity.class);
			intent.putExtra("offerwall", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// The panel's close is posted, so it runs after this click has finished.
			handler.post(closeRunnable);
		}));
		toolbar.addView(button("Menu", v -> showMenu()));
		toolbar.addView(button("X", v -> closeWidget()));
		panel.addView(toolbar);
		stateView = new TextView(this);
		panel.addView(stateView);

		menuPopup = new LinearLayout(this);
		menuPopup.setOrientation(LinearLayout.VERTICAL);
		menuPopup.setVisibility(View.GONE);
		menuTab = new TextView(this);
		menuTab.setText("Menu");
		menuPopup.addView(menuTab);
		menuFlipper = new ViewFlipper(this);
		LinearLayout menuList = new LinearLayout(this);
		menuList.setOrientation(LinearLayout.VERTICAL);
		menuFlipper.addView(menuList);
		LinearLayout category = new LinearLayout(this);
		category.setOrientation(LinearLayout.VERTICAL);
		// Back returns to the category list and hides the title and itself, the same state that
		// buildWidget starts in.
		backButton = button("Back", v -> {
			menuFlipper.setDisplayedChild(0);
			categoryTitle.setVisibility(View.GONE);
			backButton.setVisibility(View.GONE);
		});
		backButton.setVisibility(View.GONE);
		categoryTitle = new TextView(this);
		categoryTitle.setVisibility(View.GONE);
		categoryFeeds = new LinearLayout(this);
		categoryFeeds.setOrientation(LinearLayout.VERTICAL);
		category.addView(backButton);
		category.addView(categoryTitle);
		category.addView(categoryFeeds);
		menuFlipper.addView(category);
		menuPopup.addView(menuFlipper);
		panel.addView(menuPopup);
		categoryController = new CategoryController();

		mainFlipper = new ViewFlipper(this);
		panel.addView(mainFlipper);
		viewFlipper = new ViewFlipper(this);
		mainFlipper.addView(viewFlipper);
		// Child 1 of mainFlipper is an empty page; child 2, added below, is the RSS page.
		mainFlipper.addView(new LinearLayout(this));

		verticalFlipper = new ViewFlipper(this);
		viewFlipper.addView(verticalFlipper);
		viewFlipper.addView(button("Log in with Facebook", v -> startActivity(
				new Intent(this, FbLogin.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))));
		// The login button shows until showFacebookPages or a Twitter code switches to child 0.
		viewFlipper.setDisplayedChild(1);

		snippetView = new TextView(this);
		snippetView.setText("Swipe up for the news");
		snippetView.setOnClickListener(v -> resetIdleTimer());
		verticalFlipper.addView(snippetView);

		pageIndicator = new PageIndicator(this);
		newsFeedFlipper = new ViewFlipper(this);
		messagesFlipper = new ViewFlipper(this);
		notificationsFlipper = new ViewFlipper(this);
		LinearLayout newsPage = new LinearLayout(this);
		newsPage.setOrientation(LinearLayout.VERTICAL);
		newsPage.addView(newsFeedFlipper);
		LinearLayout counts = new LinearLayout(this);
		likeIcon = new ImageView(this);
		likeIcon.setImageBitmap(AppUtils.loadBitmap(this, "star5", true, false));
		likeCountView = new TextView(this);
		commentCountView = new TextView(this);
		counts.addView(likeIcon);
		counts.addView(likeCountView);
		counts.addView(commentCountView);
		newsPage.addView(counts);
		newsPage.addView(pageIndicator);
		verticalFlipper.addView(newsPage);
		verticalFlipper.addView(messagesFlipper);
		verticalFlipper.addView(notificationsFlipper);
		LinearLayout statusPage = new LinearLayout(this);
		statusPage.addView(button("Share on Facebook", new FacebookShareTrackingClickListener(holder)));
		statusPage.addView(button("Tweet", new TwitterShareSimpleClickListener(holder)));
		statusPage.setOnTouchListener(new SnippetTouchListener(this));
		statusPage.setClickable(true);
		verticalFlipper.addView(statusPage);
		for (ViewFlipper flipper : new ViewFlipper[] { newsFeedFlipper, messagesFlipper, notificationsFlipper }) {
			// The items are read from the flipper's children at click time, so the index always
			// matches them. openLink ignores null and "0".
			flipper.setOnClickListener(v -> openLink(items(flipper)[flipper.getDisplayedChild()].link));
		}
		// The three pages get placeholders and the Facebook touch listeners before any data
		// arrives, so refreshViews has items to read.
		showFacebookPagesEmpty();

		LinearLayout rssPage = new LinearLayout(this);
		rssPage.setOrientation(LinearLayout.VERTICAL);
		LinearLayout rssHeader = new LinearLayout(this);
		rssIconView = new View(this);
		rssHeaderView = new View(this);
		rssHeader.addView(rssIconView, new LinearLayout.LayoutParams(48, 48));
		rssHeader.addView(rssHeaderView, new LinearLayout.LayoutParams(240, 48));
		rssPage.addView(rssHeader);
		rssFlipper = new ViewFlipper(this);
		rssFlipper.setOnTouchListener(new RssSwipeTouchListener(this));
		// rssItems is read at click time, and resetRssView fills it before the window is added.
		rssFlipper.setOnClickListener(v -> openLink(rssItems[rssFlipper.getDisplayedChild()].link));
		rssPage.addView(rssFlipper);
		rssIndicator = new PageIndicator(this);
		rssPage.addView(rssIndicator);
		mainFlipper.addView(rssPage);
		resetRssView();

		// The window is added last, once every view and listener exists.
		windowManager.addView(floatingView, windowParams);
	}

	private void showFacebookPagesEmpty() {
		fillPage(newsFeedFlipper, new ArrayList<PageItem>());
		fillPage(messagesFlipper, new ArrayList<PageItem>());
		fillPage(notificationsFlipper, new ArrayList<PageItem>());
		newsFeedItems = items(newsFeedFlipper);
		messageItems = items(messagesFlipper);
		notificationItems = items(notificationsFlipper);
		attachFacebookListeners();
	}

	private void openLink(String link) {
		// A null link or "0" means there is no link, and the click does nothing, not even restart
		// the idle timer.
		if (link == null || link.equals("0")) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		resetIdleTimer();
	}

	/**
	 * Takes the widget off the screen and stops the service; the timer file brings
	 * MobarioService's prompt back a day later.
	 */
	void closeWidget() {
		// The file holds now plus 86,400,000 ms, one day, as a decimal string. stopSelf then leads
		// to onDestroy, which removes the window.
		FileUtils.writeFile(this, new File(MobarioService.directory + MobarioService.timerFileName),
				String.valueOf(System.currentTimeMillis() + 86400000L));
		stopSelf();
	}
}
