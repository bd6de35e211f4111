/*
 * Opens UpdateStatusActivity in "widget" mode, closing any existing instance first.
 */
package com.calmenia;

import android.content.Context;
import android.content.Intent;
import android.view.View;

final class WidgetOpenClickListener implements View.OnClickListener {
    private ServiceHolder holder;

    WidgetOpenClickListener(ServiceHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // The check is on instance being non-null, not on the isShowing flag that some other
        // listeners test.
        if (UpdateStatusActivity.instance != null) {
            UpdateStatusActivity.closeInstance();
        }
        Intent intent = new Intent((Context) this.holder.serviceRef.get(), UpdateStatusActivity.class);
        // Only the flag is sent, with no ids, image or country code, and it is put directly on the
        // intent.
        intent.putExtra("activity_flag", "widget");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((InAppService) this.holder.serviceRef.get()).startActivity(intent);
    }
}
