/*
 * Handles the reply to requestNewsFeed by passing the body to parseFeed, then setting the feed
 * flags and calling updateView(10) according to the service's combinedFeed mode. After any parse
 * that returns true, it moves feedSince to the newest stored created_time and notifSince to the
 * current time. That way the next non-combined feed query asks only for later posts.
 */
package com.calmenia.FB;

import android.util.Log;

import com.facebook.android.BaseRequestListener;
import com.calmenia.InAppService;

final class NewsFeedListener extends BaseRequestListener {

    private FbFeedManager owner;
  

   NewsFeedListener(FbFeedManager feedManager) {
    owner = feedManager;
	}
    
    @Override
    public final void onComplete(final String response, final Object state) {
    	boolean hasData = false;
    	FbFeedManager feedManager = FbFeedManager.getInstance();
    	Log.v("NewsFeed", "ready");
    	
    	hasData=owner.parseFeed(response);
    	if(hasData)
    	{
    		InAppService iaps = (InAppService) feedManager.context.get();   
    		if (iaps.combinedFeed)
    		{
	        	feedManager.feedUpdated = true;
	        	feedManager.updateView(10);
	    	} else {

    			// feedItemsByTime is reverse ordered, so firstKey is the newest created_time. It
    			// must be compared before feedSince is moved to it below.
    			if(((Long) owner.feedItemsByTime.firstKey() > owner.feedSince) || owner.hasNewFeedItems){
    	        	//NEW DATA LOAD
    	        	feedManager.feedUpdated = true;  
    	        	owner.hasNewFeedItems = false;
    	        	feedManager.updateView(10);
    
    	        }
    		}
		   
				   owner.feedSince = (Long)owner.feedItemsByTime.firstKey();
				   owner.notifSince= FbFeedManager.currentTimeSeconds();


    	}else{
    		Log.v("NewsFeed", "No new Data");

    		InAppService iaps = (InAppService) feedManager.context.get();    	
        	if (iaps.combinedFeed)
        	{
            	// Mark the feed as pending

            		feedManager.feedPending = true;
                 	
            		// In combined mode updateView refreshes only when all three flags are set.
            		// Since this path does not set feedUpdated, the call refreshes only if that
            		// flag was already set earlier.
            		feedManager.updateView(10);
        	   }	
        
    	}		   	
    	
        
    }
}
