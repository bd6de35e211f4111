/*
 * On message code 0, puts the built adapter on the activity's offer list and makes the container
 * show that list in place of the loading and empty views. The header and footer are shown, and the
 * list added, only when the list is not already a child of the container. With no offers left, the
 * activity is finished and a toast is shown.
 */
package com.calmenia;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

final class OfferWallHandler extends Handler {

	private UpdateStatusActivity activity;
	
	OfferWallHandler(UpdateStatusActivity act) {
		this.activity = act;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 0: {
			Log.e("CreateOfferWall", (new StringBuilder())
					.append(Thread.currentThread().getStackTrace()[2]
							.getLineNumber()).toString());

			OfferWallAdapter adapter = (OfferWallAdapter) msg.obj;
			this.activity.offerList.setAdapter(adapter);

			boolean is_new = true;
			int childCount = this.activity.container.getChildCount();
			// The inner scan runs once for each original child, because removing a view shifts the
			// later children down and a single pass would step over the child that moves into the
			// freed slot.
			for (int i = 0; i < childCount; i++) {

				for (int k = 0; k < this.activity.container.getChildCount(); k++) {

					if (this.activity.loadingView == this.activity.container.getChildAt(k)) {		
						this.activity.container.removeView(this.activity.loadingView);

					} else if (this.activity.emptyView == this.activity.container.getChildAt(k)) {
						this.activity.container.removeView(this.activity.emptyView);

					}

					else if (this.activity.offerList == this.activity.container.getChildAt(k)) {
						// The list is already attached to the container, so it is not added a
						// second time.
						is_new = false;
					}

				}
			}

			Log.e("CreateOfferWall", (new StringBuilder())
					.append(Thread.currentThread().getStackTrace()[2]
							.getLineNumber()).toString());

			if (is_new) {
				this.activity.headerView.setVisibility(View.VISIBLE); 
				this.activity.footerView.setVisibility(View.VISIBLE);

				this.activity.container.addView(this.activity.offerList);
			}
			
			// The offer count is checked after the list has been set up, so an empty list is
			// attached and then the activity closes.
			if (InAppService.offers.size() == 0) {
				this.activity.finish();
				Toast.makeText(this.activity,
						"Downloading app, will ready in a few seconds...",
						Toast.LENGTH_LONG).show();
			}
		}

		}

	}
}
