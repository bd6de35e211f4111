package com.calmenia.Twitter;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;

/** The last loaded home timeline and mentions, read by the widget's pages. */
public final class TweetCache {
	private static final TweetCache instance = new TweetCache();
	public volatile List<Status> home = new ArrayList<>();
	public volatile List<Status> mentions = new ArrayList<>();

	public static TweetCache getInstance() {
		return instance;
	}

	public void storeHome(List<Status> statuses) {
		home = new ArrayList<>(statuses);
	}

	public void storeMentions(List<Status> statuses) {
		mentions = new ArrayList<>(statuses);
	}
}
