/*
 * Handles a tap on the search icon. It stops animations, resets the idle timer and closes any
 * existing UpdateStatusActivity. It then launches that activity in "search" mode with an image
 * loaded by name, sends a pixel request, a tracker event and a logged event, and finally closes
 * the floating window if it is open.
 */
package com.calmenia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calmenia.tasks.PixelSendTask;
import com.calmenia.tasks.EventLogger;
import com.calmenia.common.AppUtils;
import com.calmenia.utils.UrlBuilder;

public final class SearchClickListener implements View.OnClickListener {
    private InAppService service;

    public SearchClickListener(InAppService inAppService) {
        this.service = inAppService;
    }

    @Override
    public final void onClick(View view) {
        this.service.stopAnimations();
        this.service.resetIdleTimer();
        if (UpdateStatusActivity.instance != null) {
            UpdateStatusActivity.closeInstance();
        }
        Intent intent = new Intent(this.service, UpdateStatusActivity.class);
        // Unlike the share listeners, this image is loaded through AppUtils.loadBitmap by name
        // rather than taken from the service's image cache.
        intent.putExtra("BitmapImage", AppUtils.loadBitmap(this.service, "search_nobackground", false, true));
        Bundle bundle = new Bundle();
        bundle.putString("activity_flag", "search");
        bundle.putInt("app_id", InAppService.appId);
        bundle.putInt("sub_id", InAppService.subId);
        // Search also passes screen_type, which the share listeners do not send.
        bundle.putInt("screen_type", this.service.screenType);
        bundle.putString("country_code", InAppService.countryCode);
        bundle.putBoolean("offerwall", false);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK allows the start from a service context, and CLEAR_TOP clears activities above
        // an existing UpdateStatusActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.service.startActivity(intent);
        // The three reports below are issued after startActivity has returned.
        PixelSendTask.send(UrlBuilder.buildUrl(this.service, 5));
        InAppService.tracker.sendEvent("Search", "Click on Search Icon by AppId = " + InAppService.appId, InAppService.countryCode, null);
        EventLogger.logEvent(this.service, 4, 16);
        // The close runnable is posted only when the window is open, and no popup hide is posted
        // here.
        if (this.service.isWindowOpen()) {
            this.service.handler.post(this.service.getCloseRunnable());
        }
    }
}
