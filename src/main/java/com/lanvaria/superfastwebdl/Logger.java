/*
 * Writes a debug-level line tagged with the context's simple class name, or with a fixed app tag
 * when context is null.
 */
package com.lanvaria.superfastwebdl;

import android.content.Context;
import android.util.Log;

/** The downloader's trace: each line goes to Android's log under the caller's class name. */
public class Logger {

	public static void log(Context context, String message) {
		Log.d(context == null ? "SuperFastWebDL" : context.getClass().getSimpleName(), message);
	}
}
