/*
 * Downloads every feed keyed in InAppService.feedContents in the background and stores the first
 * five entries of each back into that feed's FeedContent. The keys are copied while holding
 * feedLock, so the network work runs without the lock. Each key is looked up in FeedRegistry for
 * its URL, the entries are written back under the lock, and then the service's refreshView is
 * called for that feed. A failure on one feed is logged, and the loop moves on to the next.
 */
package com.calmenia;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.calmenia.common.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

final class RssFeedLoadTask extends AsyncTask {

	/**
	 * A weak reference keeps this task from holding the service alive; get() returns null once the
	 * service has been collected.
	 */
	private WeakReference serviceRef;
	private String currentUrl;
	private List items;
	/**
	 * Stays "NotExecuted" until one feed passes the whole try block, including a feed with fewer
	 * than five entries, and is "Executed" from then on.
	 */
	private String status;

	@Override
	protected final void onPostExecute(Object result) {
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return loadFeeds();
	}

	public RssFeedLoadTask(InAppService service) {
		new Handler();
		this.items = new ArrayList();
		this.serviceRef = new WeakReference(service);
	}

	private String loadFeeds() {
		this.status = "NotExecuted";
		Log.e(this.getClass().toString(), "doInbackground started");


		List feedIds = new CopyOnWriteArrayList();
		// Only the keys are copied under the lock; feeds added to the map after this point are not
		// loaded in this run.
		synchronized (InAppService.feedLock) {		//ENTER - SYNCRONIZED BLOCK----------------------------------------------
			for (Map.Entry entry : (Set<Map.Entry>) InAppService.feedContents.entrySet()) 
			{
				Integer key = (Integer) entry.getKey();
				feedIds.add(key);
			}						
		}										//EXIT - SYNCRONIZED BLOCK----------------------------------------------

		for (int index = 0; index < feedIds.size(); index++) {
			try {

				int id1 = (Integer) feedIds.get(index);
				FeedConfig config = (FeedConfig) FeedRegistry.feeds.get(id1);
				this.currentUrl = config.url;

				this.items = AppUtils.loadFeedEntries(this.currentUrl);
				// A feed with fewer than five entries leaves its stored content and its loaded
				// flag untouched and triggers no refresh. Example: a feed returning 3 entries
				// changes nothing.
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

					// Trimming from the end keeps the first five in feed order. Example: with 8
					// entries, indices 0 to 4 remain. All four lists are trimmed the same way, so
					// index i in each list refers to the same entry.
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

					// Each list is cleared and refilled inside one lock, so readers that also take
					// feedLock see either the old or the new content. The view refresh is called
					// afterwards, from the background thread, with the lock already released.
					synchronized (InAppService.feedLock) {						//ENTER - SYNCRONIZED BLOCK----------------------------------------------
						((FeedContent) InAppService.feedContents.get(id1)).loaded = true;
						((FeedContent) InAppService.feedContents.get(id1)).titles.clear();
						((FeedContent) InAppService.feedContents.get(id1)).titles.addAll(v_titleList);
						((FeedContent) InAppService.feedContents.get(id1)).links.clear();
						((FeedContent) InAppService.feedContents.get(id1)).links.addAll(v_linkList);
						((FeedContent) InAppService.feedContents.get(id1)).imageUrls.clear();
						((FeedContent) InAppService.feedContents.get(id1)).imageUrls.addAll(v_image_list);
						((FeedContent) InAppService.feedContents.get(id1)).descriptions.clear();
						((FeedContent) InAppService.feedContents.get(id1)).descriptions.addAll(v_descr_list);						
					}																//EXIT - SYNCRONIZED BLOCK----------------------------------------------
					
				((InAppService)serviceRef.get()).refreshView(7,id1);
				}// if

				this.status = "Executed";

			}//end try
			catch (Exception ex) {
				// currentUrl names the feed that failed, unless the failure came before it was
				// set, in which case it still holds the previous feed's URL.
				Log.e(this.getClass().toString(), "Error loading RSS Feed Stream >> " + ex.getMessage() + " //" + ex.toString() + "   " + this.currentUrl);
			}
		}//end for		
		return this.status;

	}

}
