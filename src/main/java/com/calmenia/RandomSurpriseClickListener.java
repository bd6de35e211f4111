/*
 * Handles a tap on the surprise icon. It picks a random product from the static surprise list,
 * opens its tracking URL plus a suffix from UrlBuilder through an ACTION_VIEW intent, records the
 * click and resets the service's idle timer.
 */
package com.calmenia;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.calmenia.products.Product;
import com.calmenia.common.AppUtils;
import com.calmenia.utils.UrlBuilder;

import java.util.Random;

public final class RandomSurpriseClickListener implements View.OnClickListener {
    private InAppService service;

    public RandomSurpriseClickListener(InAppService inAppService) {
        this.service = inAppService;
    }

    @Override
    public final void onClick(View view) {
        // With an empty product list the tap does nothing, and nothing is tracked.
        if (InAppService.surpriseProducts.size() > 0) {
            // nextInt(size) returns 0 to size-1, so three products give index 0, 1 or 2 with equal
            // chance.
            Product product = (Product) InAppService.surpriseProducts.get(new Random().nextInt(InAppService.surpriseProducts.size()));
            String trackingUrl = product.getTrackingUrl();
            if (UpdateStatusActivity.instance != null) {
                UpdateStatusActivity.closeInstance();
            }
            // The suffix from buildUrl(service, 6) is appended as plain text to the tracking URL,
            // with no separator added here.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(new StringBuilder(String.valueOf(trackingUrl)).append(UrlBuilder.buildUrl(this.service, 6)).toString()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.service.startActivity(intent);
            AppUtils.trackClick(product, "Surprise icon");
            this.service.resetIdleTimer();
        }
    }
}
