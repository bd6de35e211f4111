/*
 * Loads the Twitter home timeline and mentions on a background thread and stores them in
 * TweetCache. It first checks that TwitterSession has a client, a timeline and authorization, and
 * calls authorize once if not. View 13 is refreshed when the session is ready. Both lists are then
 * fetched whether or not authorization succeeded. Each list that comes back non-null is stored,
 * and view 10 or 11 is refreshed for it.
 */
package com.calmenia.Twitter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calmenia.FB.FbFeedManager;
import com.calmenia.InAppService;

import java.util.List;

public final class TimelineLoadTask extends AsyncTask<Object, Void, Object> {

    // The service that is notified when timeline data becomes available
    private InAppService appService;
    private TweetCache tweetCache;

    @Override
    protected final Object doInBackground(Object... obj) {

	if (TwitterSession.getInstance().twitter != null
	    && TwitterSession.getInstance().timeline != null
	    && TwitterSession.getInstance().authorized) {

	    ((InAppService) FbFeedManager.getInstance().context.get())
		.refreshView(13, 0);
	} else {

	    // The readiness check is repeated after authorize, because authorize may leave any of the
	    // three conditions unmet.
	    TwitterSession.getInstance().authorize(appService);
	    if (TwitterSession.getInstance().twitter != null
		&& TwitterSession.getInstance().timeline != null
		&& TwitterSession.getInstance().authorized) {

		((InAppService) FbFeedManager.getInstance().context.get())
		    .refreshView(13, 0);
	    } else {
		Log.v("MISHEL", "WE HAVE TO AUTHORIZE");
	    }

	}

	List<twitter4j.Status> statuses = null;
	List<twitter4j.Status> statusesMentions = null;

	statuses = TwitterSession.getInstance().homeTimeline(appService);
	statusesMentions = TwitterSession.getInstance().mentions(appService);

	if (statuses != null) {
	    // Fill cache

	    // Set that home timeline is available
	    tweetCache.storeHome(statuses);
	    appService.refreshView(10, 0);

	}

	if (statusesMentions != null) {
	    // Fill cache

	    // Set that mentions are available
	    tweetCache.storeMentions(statusesMentions);
	    appService.refreshView(11, 0);
	}

	return "MISHEL";
    }

    @Override
    protected final void onPostExecute(Object result) {

    }

    public TimelineLoadTask(Context context) {

	super();
	// The context must be an InAppService, or this cast throws ClassCastException.
	this.appService = (InAppService) context;


	// The cache is taken from its singleton once and shared with every other user of
	// TweetCache.getInstance.
	tweetCache = TweetCache.getInstance();

    }

}
