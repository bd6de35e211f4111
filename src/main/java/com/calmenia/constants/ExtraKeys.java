package com.calmenia.constants;

/** Keys of the extras the SDK's intents carry. */
public final class ExtraKeys {
	public final String APP_ID = "app_id";
	public final String SUB_ID = "sub_id";
	public final String DEVICE_ID = "device_id";
	public final String PACKAGE_NAME = "package_name";
	public final String SCREEN_TYPE = "screen_type";
	public final String IS_TUTORIAL = "is_tutorial";
	public final String SHOW_MOBARIO_EULA = "show_mobario_eula";
}
