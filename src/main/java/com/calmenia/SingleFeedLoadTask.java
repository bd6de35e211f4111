/*
 * Loads one feed in the background, chosen by an index into FeedRegistry.feeds, and stores its
 * first five entries into the matching FeedContent in InAppService.feedContents. It then asks the
 * service to refresh that feed's view. The steps match the all-feeds loader but cover only a
 * single index, and the context passed in must be the InAppService.
 */
package com.calmenia;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calmenia.common.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class SingleFeedLoadTask extends AsyncTask {

	private InAppService service;
	private List items=new ArrayList();
	private String feedUrl;
	private int feedIndex;


	@Override
	protected final void onPostExecute(Object param) {
		
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return loadFeed();
	}

	/**
	 * The same index is the key in both FeedRegistry.feeds and InAppService.feedContents, so both
	 * maps need an entry for it.
	 */
	public SingleFeedLoadTask(Context ctx, final int index) {
		this.service = (InAppService) ctx;
		this.feedIndex = index;
	}

	private String loadFeed() {
		Log.v("RUNNER", "WE ARE RUNNING");
		try {

			FeedConfig config = (FeedConfig) FeedRegistry.feeds.get(this.feedIndex);
			feedUrl = config.url;

			items = AppUtils.loadFeedEntries(feedUrl);

			// With fewer than five entries nothing is stored and no refresh happens; the loaded
			// flag keeps whatever value it had.
			if (this.items.size() >= 5) {

				List v_titleList = new ArrayList();
				List v_linkList = new ArrayList();
				List v_image_list = new ArrayList();
				List v_descr_list = new ArrayList();			
				FeedEntry entry2 = null;
				for (Iterator iter = this.items.iterator(); iter.hasNext();) {

					entry2 = (FeedEntry) iter.next();

					String title = entry2.getTitle();
					v_titleList.add(title);

					String hrefLink = entry2.getLink();
					v_linkList.add(hrefLink);

					String image_url = entry2.getImageUrl();
					v_image_list.add(image_url);

					String descr = entry2.getDescription();
					v_descr_list.add(descr);
				}// for each

				// Dropping from the end keeps the first five entries in feed order, and all four
				// lists stay aligned by index. Example: 7 entries become entries 0 to 4.
				while (v_titleList.size() > 5) {
					v_titleList.remove(v_titleList.size() - 1);
				}
				while (v_linkList.size() > 5) {
					v_linkList.remove(v_linkList.size() - 1);
				}
				while (v_image_list.size() > 5) {
					v_image_list.remove(v_image_list.size() - 1);
				}
				while (v_descr_list.size() > 5) {
					v_descr_list.remove(v_descr_list.size() - 1);
				}

				// The four lists and the loaded flag are replaced inside a single feedLock
				// section, so readers that take the same lock never see a partly updated feed.
				synchronized (InAppService.feedLock) {								//ENTER - SYNCRONIZED BLOCK----------------------------------------------
					((FeedContent) InAppService.feedContents.get(this.feedIndex)).loaded = true;
					((FeedContent) InAppService.feedContents.get(this.feedIndex)).titles.clear();
					((FeedContent) InAppService.feedContents.get(this.feedIndex)).titles.addAll(v_titleList);
					((FeedContent) InAppService.feedContents.get(this.feedIndex)).links.clear();
					((FeedContent) InAppService.feedContents.get(this.feedIndex)).links.addAll(v_linkList);					
					((FeedContent) InAppService.feedContents.get(this.feedIndex)).imageUrls.clear();
					((FeedContent) InAppService.feedContents.get(this.feedIndex)).imageUrls.addAll(v_image_list);					
					((FeedContent) InAppService.feedContents.get(this.feedIndex)).descriptions.clear();
					((FeedContent) InAppService.feedContents.get(this.feedIndex)).descriptions.addAll(v_descr_list);	
					}											//EXIT - SYNCRONIZED BLOCK----------------------------------------------

				// Called from the background thread after the lock has been released.
				service.refreshView(7,this.feedIndex);
			}// if

		}catch (Exception ex) {
			Log.v("RSS ERROR", "Error loading RSS Feed Stream >> "+ ex.getMessage() + " //" + ex.toString());
		}
		// The same string is returned on every path, including when an exception was caught.
		return "Executed";

	}

}
