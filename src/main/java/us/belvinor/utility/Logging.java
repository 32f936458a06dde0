/*
 * Sends verbose or debug messages to the Android log under the given tag as "componentName:msg",
 * but only when that tag is loggable at that level.
 */
package us.belvinor.utility;

import android.util.Log;

/**
 * Wrapper for android Log
 * 
 */
public class Logging {
	public static void verbose(String tag, String componentName, String msg){
		// The message string is concatenated only after this check passes.
		if (Log.isLoggable(tag, Log.VERBOSE)) {
			Log.v(tag, componentName + ":" + msg);
		}
	}	
	public static void debug(String tag, String componentName, String msg){
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, componentName + ":" + msg);
		}
	}
}
