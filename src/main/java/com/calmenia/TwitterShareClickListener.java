/*
 * Handles a tap on the Twitter share control. It opens UpdateStatusActivity in "twitter" mode with
 * the cached status image and the app id, sub id and country code extras, then posts runnables
 * that hide the popup and close the floating window. Finally it sends an analytics event labelled
 * with the sub id. The service is read again through the holder's serviceRef on each use.
 */
package com.calmenia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

final class TwitterShareClickListener implements View.OnClickListener {
    private ServiceHolder holder;

    TwitterShareClickListener(ServiceHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent((Context) this.holder.serviceRef.get(), UpdateStatusActivity.class);
        // A visible UpdateStatusActivity is closed before the new launch.
        if (UpdateStatusActivity.isShowing) {
            UpdateStatusActivity.closeInstance();
        }
        intent.putExtra("BitmapImage", ((InAppService) this.holder.serviceRef.get()).imageCache.statusImage.getBitmap());
        Bundle bundle = new Bundle();
        // The "twitter" flag is the only extra that differs from the Facebook listeners.
        bundle.putString("activity_flag", "twitter");
        bundle.putInt("app_id", InAppService.appId);
        bundle.putInt("sub_id", InAppService.subId);
        bundle.putBoolean("offerwall", false);
        bundle.putString("country_code", InAppService.countryCode);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is needed from a service context, and CLEAR_TOP drops activities above an
        // existing UpdateStatusActivity in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((InAppService) this.holder.serviceRef.get()).startActivity(intent);
        // The popup hide is posted only when the popup is visible, but the close is posted on
        // every tap.
        if (((InAppService) this.holder.serviceRef.get()).popupVisible) {
            ((InAppService) this.holder.serviceRef.get()).handler.post(((InAppService) this.holder.serviceRef.get()).hidePopupRunnable);
        }
        ((InAppService) this.holder.serviceRef.get()).handler.post(((InAppService) this.holder.serviceRef.get()).getCloseRunnable());
        // The label is the sub id as text, for example 7 becomes "7".
        InAppService.tracker.sendEvent("Twitter", "Click and open Twitter update status", String.valueOf(InAppService.subId), null);
    }
}
