/*
 * Handles the outcome of a Facebook authorization started by a FbLogin activity. On success it
 * refreshes the activity's login state, sends a message with what 1 to the NetworkConnector
 * handler, shows the first child of the InAppService view flipper, refreshes its views, logs and
 * tracks the event, and then closes the activity. On failure it only logs and tracks the event.
 */
package com.calmenia.FB;

import android.os.Message;
import android.util.Log;

import com.facebook.android.SessionEvents;
import com.calmenia.InAppService;
import com.calmenia.tasks.EventLogger;
import com.calmenia.support.NetworkConnector;

public final class FbLoginListener implements SessionEvents.AuthListener {

    /**
     * The login activity whose state is refreshed and which is finished once login succeeds.
     */
    private FbLogin loginActivity;

    public FbLoginListener(FbLogin activity) {

	loginActivity = activity;
    }

    @Override
    public final void onAuthSucceed() {

	Log.v("FBLogin", "You have logged in!");
	Message fbLoginMessage = Message.obtain();
	fbLoginMessage.what = 1;

	// Notify Login State by refreshing LoginState

	loginActivity.loginState.refresh();
	NetworkConnector.getInstance().handler.sendMessage(fbLoginMessage);

	Log.v("FBLogin", "Finish");

	((InAppService) FbFeedManager.getInstance().context.get()).viewFlipper
	    .setDisplayedChild(0);
	((InAppService) FbFeedManager.getInstance().context.get()).refreshViews();
	((InAppService) FbFeedManager.getInstance().context.get())
	    .refreshView(14, 0);
	// Event code 5 is paired with 42 here and with 43 on failure, so the two outcomes are logged
	// apart.
	EventLogger.logEvent(loginActivity.getApplicationContext(), 5, 42);
	InAppService.tracker.sendEvent( "Facebook", "Login success facebook", String.valueOf(InAppService.sessionId), null);
	loginActivity.finish();

    }

    @Override
    public final void onAuthFail(String error) {
	EventLogger.logEvent(loginActivity.getApplicationContext(), 5, 43);
	InAppService.tracker.sendEvent( "Facebook", "Login failed facebook", String.valueOf(InAppService.sessionId), null);
	Log.v("Login Failed: ", error);

    }

}
