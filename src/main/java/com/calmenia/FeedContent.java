package com.calmenia;

import java.util.ArrayList;
import java.util.List;

/** The loaded entries of one feed, index-aligned; guarded by InAppService.feedLock. */
public final class FeedContent {
	public boolean loaded;
	public final List titles = new ArrayList();
	public final List links = new ArrayList();
	public final List imageUrls = new ArrayList();
	public final List descriptions = new ArrayList();
}
