/*
 * Switches the floating window to the RSS page for one feed. If the window is open on another page
 * it toggles it first. It then sets up the page indicator, resets and loads the feed, sets header
 * and icon backgrounds, shows page 2 of mainFlipper and toggles the window if it is not open. Feed
 * settings come from FeedRegistry.feeds, keyed by Integer feed id.
 */
package com.calmenia;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.calmenia.common.AppUtils;

public final class RssShowRunnable implements Runnable {
    private InAppService service;
    private int index;

    public RssShowRunnable(InAppService inAppService, int index) {
        this.service = inAppService;
        this.index = index;
    }

    @Override
    public final void run() {
        // When the window is already showing page 2 it is left open and not toggled here.
        if (this.service.isWindowOpen() && this.service.mainFlipper.getDisplayedChild() != 2) {
            this.service.getWindowToggler().toggle();
        }
        Log.v("MY", "GOT TO SHOW RSS");
        // The indicator color comes from the requested index, while the header and icon images
        // below read currentFeedId after loadRssFeed has run.
        this.service.rssIndicator.init(((FeedConfig) FeedRegistry.feeds.get(Integer.valueOf(this.index))).indicatorColor, 0, this.service.rssFlipper.getChildCount());
        this.service.resetRssView();
        this.service.loadRssFeed(this.index);
        this.service.rssHeaderView.setBackgroundDrawable(new BitmapDrawable(this.service.getResources(), AppUtils.loadBitmap(this.service, ((FeedConfig) FeedRegistry.feeds.get(Integer.valueOf(this.service.currentFeedId))).headerImage, true, true)));
        this.service.rssIconView.setBackgroundDrawable(new BitmapDrawable(this.service.getResources(), AppUtils.loadBitmap(this.service, ((FeedConfig) FeedRegistry.feeds.get(Integer.valueOf(this.service.currentFeedId))).iconImage, true, true)));
        this.service.mainFlipper.setDisplayedChild(2);
        // The page is set before this toggle, so the window is on the RSS page when this toggle
        // runs.
        if (!this.service.isWindowOpen()) {
            this.service.getWindowToggler().toggle();
        }
    }
}
