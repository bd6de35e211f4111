/*
 * Dispatches a menu tap by the tapped view's String tag. "ad" opens YBrandtTestActivity, and
 * "Help" closes the window and popup and opens UpdateStatusActivity as a tutorial. Any other tag
 * switches the service's menu flipper to its second page, shows a capitalized title, restyles the
 * menu tab, reveals the back button and loads that category. All of the UI that this changes
 * belongs to the InAppService held by the holder.
 */
package com.calmenia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;

final class MenuClickListener implements View.OnClickListener {
    private ServiceHolder holder;

    MenuClickListener(ServiceHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // The tag must be a non-null String. A non-String tag fails at the cast, and a null tag
        // fails at equals.
        String tag = (String) view.getTag();
        if (tag.equals("ad")) {
            Intent intent = new Intent((Context) this.holder.serviceRef.get(), YBrandtTestActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((InAppService) this.holder.serviceRef.get()).startActivity(intent);
        } else if (tag.equals("Help")) {
            ((InAppService) this.holder.serviceRef.get()).handler.post(((InAppService) this.holder.serviceRef.get()).getCloseRunnable());
            ((InAppService) this.holder.serviceRef.get()).handler.post(((InAppService) this.holder.serviceRef.get()).hidePopupRunnable);
            // The close and hide runnables posted above only run when the handler gets to them, so
            // this activity start is issued first.
            Intent intent = new Intent((Context) this.holder.serviceRef.get(), UpdateStatusActivity.class);
            if (UpdateStatusActivity.isShowing) {
                UpdateStatusActivity.closeInstance();
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_tutorial", true);
            bundle.putInt("app_id", InAppService.appId);
            bundle.putInt("sub_id", InAppService.subId);
            bundle.putInt("screen_type", ((InAppService) this.holder.serviceRef.get()).screenType);
            // from_help is set directly on the intent while the rest goes in the bundle; putExtras
            // merges both into the same extras.
            intent.putExtra("from_help", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            ((InAppService) this.holder.serviceRef.get()).startActivity(intent);
        } else {
            // Any other tag names a category: show it with a capitalized title
            ((InAppService) this.holder.serviceRef.get()).menuFlipper.setDisplayedChild(1);
            // The tag needs at least one character or substring(0, 1) throws. For example,
            // "SPORTS" becomes "S" + "ports", which gives "Sports". Only the rest is lowercased,
            // with the default locale, so "sPORTS" gives "sports".
            String firstLetter = tag.substring(0, 1);
            String rest = tag.substring(1).toLowerCase(Locale.getDefault());
            // The title is only for display; showCategory below receives the raw, unchanged tag.
            String title = new StringBuilder(String.valueOf(firstLetter)).append(rest).toString();
            ((InAppService) this.holder.serviceRef.get()).categoryTitle.setText(title);
            ((InAppService) this.holder.serviceRef.get()).categoryTitle.setVisibility(View.VISIBLE);
            ((InAppService) this.holder.serviceRef.get()).menuTab.setBackgroundColor(Color.TRANSPARENT);
            ((InAppService) this.holder.serviceRef.get()).menuTab.setTextColor(Color.WHITE);
            ((InAppService) this.holder.serviceRef.get()).backButton.setVisibility(View.VISIBLE);
            ((InAppService) this.holder.serviceRef.get()).categoryController.showCategory((String) view.getTag());
        }
    }
}
