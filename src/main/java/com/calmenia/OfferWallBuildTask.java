/*
 * Builds the offer-list adapter from InAppService.offers off the main thread, then posts it to the
 * given Handler as message code 0, the code OfferWallHandler acts on.
 */
package com.calmenia;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class OfferWallBuildTask extends AsyncTask {

	private Handler handler;
	private UpdateStatusActivity activity;
	private OfferWallAdapter adapter;

	@Override
	protected final void onPostExecute(Object nothing) {

		Message msg = Message.obtain();

		msg.what = 0;
		// The adapter is built in doInBackground and read here; AsyncTask runs onPostExecute on
		// the main thread only after doInBackground has returned.
		msg.obj = adapter;

		handler.sendMessage(msg);
		

		super.onPostExecute(nothing);

	}

	@Override
	protected final Object doInBackground(Object... params) {

		Log.e("CreateOfferWall", (new StringBuilder())
				.append(Thread.currentThread().getStackTrace()[2]
						.getLineNumber()).toString());
		this.adapter = new OfferWallAdapter(this.activity, this.activity,
				InAppService.offers);
		Log.e("CreateOfferWall", (new StringBuilder())
				.append(Thread.currentThread().getStackTrace()[2]
						.getLineNumber()).toString());

		return null;

	}

	public OfferWallBuildTask(UpdateStatusActivity act, Handler h) {
		this.activity = act;
		this.handler = h;
	}
}
