package com.calmenia;

import java.lang.ref.WeakReference;

/** Hands the running service to the widget's click listeners without keeping it alive. */
final class ServiceHolder {
	final WeakReference serviceRef;

	ServiceHolder(InAppService service) {
		this.serviceRef = new WeakReference(service);
	}
}
