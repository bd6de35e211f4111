/*
 * Builds one shared Twitter client from values kept in the package's preferences and reads the
 * home and mentions timelines through it. The timeline calls use the timelines resource that a
 * successful authorize sets. On any failure they log the error and return null instead of
 * throwing. That includes a call made before authorize has succeeded, because the null field
 * throws inside the try.
 */
package com.calmenia.Twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.api.TimelinesResources;
import twitter4j.auth.AccessToken;

/**
 * The Twitter client, signed in with the app's keys and the user's saved access token, all read
 * from the package's preferences: twitter_consumer_key, twitter_consumer_secret,
 * twitter_access_token and twitter_access_secret.
 */
public final class TwitterSession {
	private static final TwitterSession instance = new TwitterSession();
	public Twitter twitter;
	public TimelinesResources timeline;
	public boolean authorized;

	public static TwitterSession getInstance() {
		return instance;
	}

	public synchronized void authorize(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		String token = settings.getString("twitter_access_token", null);
		// Without a saved access token nothing is tried, and authorized keeps whatever value it
		// had before.
		if (token == null) {
			return;
		}
		try {
			Twitter client = new TwitterFactory().getInstance();
			client.setOAuthConsumer(settings.getString("twitter_consumer_key", ""),
					settings.getString("twitter_consumer_secret", ""));
			client.setOAuthAccessToken(new AccessToken(token,
					settings.getString("twitter_access_secret", "")));
			// Credentials are verified before any field is assigned, so a rejected token leaves
			// twitter, timeline and authorized as they were.
			client.verifyCredentials();
			twitter = client;
			timeline = client.timelines();
			authorized = true;
		} catch (Exception e) {
			Log.e(TwitterSession.class.toString(), "not authorized: " + e);
		}
	}

	public List<Status> homeTimeline(Context context) {
		try {
			return timeline.getHomeTimeline();
		} catch (Exception e) {
			Log.e(TwitterSession.class.toString(), "home timeline: " + e);
			return null;
		}
	}

	public List<Status> mentions(Context context) {
		try {
			return timeline.getMentionsTimeline();
		} catch (Exception e) {
			Log.e(TwitterSession.class.toString(), "mentions: " + e);
			return null;
		}
	}
}
