package com.calmenia;

/** Set by MobarioService.handleActivity when the host opened the SDK outside its help screen. */
public final class HelpFlags {
	public static boolean openedOutsideHelp;
}
