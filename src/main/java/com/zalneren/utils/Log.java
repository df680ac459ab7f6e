package com.zalneren.utils;

/**
 * The app's logging switch; messages pass on to android.util.Log.
 */
public class Log {

	public static final boolean IS_LOG = true;

	/**
	 * Forwards every call unchanged to android.util.Log with the same tag.
	 */
	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
