package com.calmenia;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The feeds of the package settings, by id. */
public final class FeedRegistry {
	public static final Map feeds = new ConcurrentHashMap();
}
