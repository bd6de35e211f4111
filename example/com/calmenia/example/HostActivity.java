package com.calmenia.example;

import android.app.Activity;
import android.os.Bundle;

import com.calmenia.MobarioService;

/** A host app's activity: it starts the SDK as a host does, with the agreement shown. */
public class HostActivity extends Activity {
	static final int APP_ID = 512345;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobarioService.init(this, APP_ID, true);
	}
}
