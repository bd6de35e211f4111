/*
 * Builds a single screen in code and picks its content from the launch intent's extras in a fixed
 * order: is_tutorial comes before offerwall, which comes before activity_flag. The static instance
 * and isShowing let other code see and close the current screen. onCreate sets them, and onDestroy
 * clears them only for the same activity. After saving a choice, starting work or opening a link,
 * each action finishes the activity, except a send with empty text, which does nothing.
 */
package com.calmenia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calmenia.FB.FbFeedManager;
import com.calmenia.Twitter.TweetPostTask;
import com.calmenia.Twitter.TwitterSession;
import com.calmenia.common.AppUtils;
import com.calmenia.products.Product;
import com.calmenia.support.Config;
import com.calmenia.support.FontLoader;
import com.calmenia.utils.FileUtils;
import com.calmenia.utils.UrlBuilder;

import java.io.File;

/**
 * The SDK's one screen, by its extras: the agreement (is_tutorial), the offer wall (offerwall),
 * or by activity_flag a Facebook status, a tweet, a search, or the widget's switch.
 */
public class UpdateStatusActivity extends Activity {
	/**
	 * True from onCreate until closeInstance runs or the current instance is destroyed.
	 */
	public static boolean isShowing;
	public static UpdateStatusActivity instance;

	ListView offerList;
	LinearLayout container;
	View loadingView, emptyView, headerView, footerView;
	Typeface typeface;
	EditText input;

	/** Closes the screen that is showing, if any. */
	public static void closeInstance() {
		if (instance != null) {
			instance.finish();
		}
		// Cleared even when no instance was set, so both statics are reset on every call.
		instance = null;
		isShowing = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		isShowing = true;
		// Loaded once per screen and applied to every view made by text and to the input, but not
		// to buttons.
		typeface = new FontLoader().loadFont("arial_na.ttf");
		container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		setContentView(container);
		Intent intent = getIntent();
		String flag = intent.getStringExtra("activity_flag");
		// The extras are checked in order, so an intent with is_tutorial set ignores offerwall and
		// activity_flag.
		if (intent.getBooleanExtra("is_tutorial", false)) {
			showAgreement();
		} else if (intent.getBooleanExtra("offerwall", false)) {
			showOfferWall();
		} else if ("widget".equals(flag)) {
			text("The On-Top-Widget shows your news over other apps.");
			container.addView(button("Never show the widget again", v -> {
				// Writes "1" to this file in the config base directory before the service is
				// stopped.
				FileUtils.writeFile(this, new File(Config.baseDirectory + "mobarioInfo.txt"), "1");
				stopService(new Intent(this, InAppService.class));
				finish();
			}));
		} else if (flag != null) {
			Bitmap image = intent.getParcelableExtra("BitmapImage");
			if (image != null) {
				ImageView imageView = new ImageView(this);
				imageView.setImageBitmap(image);
				container.addView(imageView);
			}
			input = new EditText(this);
			input.setTypeface(typeface);
			container.addView(input);
			container.addView(button(flag.equals("search") ? "Search" : "Post", v -> send(flag)));
		}
	}

	/** Posts, tweets (Twitter authorized) or searches the text typed; an empty text does nothing. */
	private void send(String flag) {
		String text = input.getText().toString().trim();
		if (text.isEmpty()) {
			return;
		}
		if (flag.equals("facebook")) {
			FbFeedManager.postStatus(text, this);
		} else if (flag.equals("twitter") && TwitterSession.getInstance().authorized) {
			new TweetPostTask().execute(new String[] { text });
		} else if (flag.equals("search")) {
			// The text is URL-encoded and appended as the q parameter to the URL that UrlBuilder
			// builds for argument 8.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UrlBuilder.buildUrl(this, 8)
					+ "&q=" + Uri.encode(text))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		finish();
	}

	private void showAgreement() {
		text("By agreeing you allow the On-Top-Widget to show news, offers and apps over your"
				+ " screen, and to send usage events to its server.");
		container.addView(button("I agree", v -> {
			AppUtils.putBoolean(this, "is_user_agreed_eula", true);
			MobarioService.handleActivity(this);
			finish();
		}));
		container.addView(button("No thanks", v -> {
			// commit writes synchronously, so the refusal time is stored before the screen
			// finishes.
			getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit()
					.putLong("eula_refused_timer", System.currentTimeMillis()).commit();
			finish();
		}));
	}

	private void showOfferWall() {
		headerView = text("Apps for you");
		headerView.setVisibility(View.GONE);
		loadingView = text("Loading...");
		emptyView = new View(this);
		container.addView(emptyView);
		footerView = text("Tap an app to get it");
		footerView.setVisibility(View.GONE);
		offerList = new ListView(this);
		// Opens the product's tracking URL with the UrlBuilder URL for argument 6 appended, logs
		// the click under "Offer wall", and closes the screen.
		offerList.setOnItemClickListener((parent, view, position, id) -> {
			Product product = (Product) ((OfferWallAdapter) offerList.getAdapter()).items.get(position);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(product.getTrackingUrl()
					+ UrlBuilder.buildUrl(this, 6))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			AppUtils.trackClick(product, "Offer wall");
			finish();
		});
		new OfferWallBuildTask(this, new OfferWallHandler(this)).execute();
	}

	private TextView text(String text) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTypeface(typeface);
		container.addView(view);
		return view;
	}

	/**
	 * Unlike text, this doesn't add the view to the container, so each caller adds it.
	 */
	private Button button(String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}

	@Override
	protected void onDestroy() {
		// Only the activity still registered clears the statics, so an older screen's destroy
		// can't undo a newer screen's onCreate.
		if (instance == this) {
			instance = null;
			isShowing = false;
		}
		super.onDestroy();
	}
}
