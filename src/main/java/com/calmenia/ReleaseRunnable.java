/*
 * Runs the service's release and, when its released flag stays false afterwards, posts an
 * AnimationRunnable to the service handler.
 */
package com.calmenia;

import android.util.Log;

final class ReleaseRunnable implements Runnable {
	private InAppService service;

	ReleaseRunnable(final InAppService serv) {
		this.service=serv;
	}

	@Override
	public final void run() {
		service.release();
		Log.v("MY", "GOT TO REALEASE  " + service.released);
		if (!service.released) {
			service.animationType = 51;
			service.handler.post(new AnimationRunnable(service, 4, 0));
		}

	}
}
