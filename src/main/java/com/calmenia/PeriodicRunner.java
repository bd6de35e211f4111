/*
 * Repeating task that runs on the service's handler. While the service's content is not both
 * loaded and shown, and auto refresh, RSS and the service itself are all enabled, it posts a
 * screen update. It starts a timeline load when connected, and it then schedules a fresh runner 20
 * minutes later.
 */
package com.calmenia;

import android.util.Log;

import com.calmenia.Twitter.TimelineLoadTask;
import com.calmenia.support.NetworkConnector;

public final class PeriodicRunner implements Runnable {
    private int mode;
    private InAppService service;

    public PeriodicRunner(InAppService inAppService, int mode) {
        this.service = inAppService;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if ((!this.service.contentLoaded || !this.service.contentShown) && this.service.autoRefreshEnabled && this.service.rssAvailable && this.service.serviceRunning) {
            this.service.handler.post(new ScreenUpdateRunnable(this.service, 4, 0));
        }
        // Only a runner built with mode 1 loads the timeline. Every rescheduled runner gets mode
        // 0, so a chain loads it at most once, on its first run.
        if (NetworkConnector.getInstance().connected && this.mode == 1) {
            new TimelineLoadTask(this.service).execute(new String[0]);
        }
        Log.v("RUNNER", "WE ARE RUNNING -- ");
        // Runs again in 20 minutes
        this.service.handler.postDelayed(new PeriodicRunner(this.service, 0), 1200000L);
    }
}
