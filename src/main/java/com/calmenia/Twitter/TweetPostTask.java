/*
 * Posts a status update through the shared Twitter client off the main thread. postStatus sends
 * the first parameter as the tweet text. On a TwitterException it returns an error string, which
 * onPostExecute shows as a message. After a successful post the result is null and nothing is
 * shown.
 */
package com.calmenia.Twitter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calmenia.FB.FbFeedManager;
import com.calmenia.common.AppUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class TweetPostTask extends AsyncTask<Object, Void, Object> {

    /**
     * The client is read from TwitterSession when the task is constructed. The session must
     * already hold an authorized client at that point.
     */
    private Twitter mTwitterRef = TwitterSession.getInstance().twitter;

    @Override
    protected final Object doInBackground(Object...params ) {
	
	return postStatus((String[])params);
    }

    @Override
    protected final void onPostExecute(Object result) {
	// Only the error string from postStatus reaches this point as non-null.
	if (result != null)
	    AppUtils.showMessage((Context) FbFeedManager.getInstance().context.get(), (String) result);
    }

    @Override
    protected final void onPreExecute() {
	super.onPreExecute();

    }

    private String postStatus(String... tweetParams) {

	Log.d("Tweet Text", "> " + tweetParams[0]);
	String postSt = tweetParams[0];
	try {
	    
	    mTwitterRef.updateStatus(postSt);
	} catch (TwitterException e) {

	    // A failure is logged and the user told; the result is null once posted.
	    Log.d("Twitter Update Error", e.getMessage());
	    return "Your tweet was not sent.";
	}

	return null;
    }
}
