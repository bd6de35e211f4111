package com.calmenia;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/** The prompt's answers take away their own prompt; Yes also drops the timer and starts the widget. */
final class PromptClickListener implements View.OnClickListener {

	@Override
	public void onClick(View view) {
		((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE))
				.removeView(view.getRootView());
		MobarioService.promptView = null;
		if ("Yes".equals(view.getTag())) {
			MobarioService.deleteTimerFile();
			MobarioService.handleInstall();
		}
	}
}
