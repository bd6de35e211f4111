package com.calmenia;

/** Reloads the RSS feeds for the widget while it has no content loaded or shown. */
final class ScreenUpdateRunnable implements Runnable {
	private final InAppService service;

	ScreenUpdateRunnable(InAppService service, int code, int arg) {
		this.service = service;
	}

	@Override
	public void run() {
		new RssFeedLoadTask(service).execute();
		service.contentLoaded = true;
	}
}
