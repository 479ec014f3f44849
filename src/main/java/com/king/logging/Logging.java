/*
 * The game's log, written to Android's log.
 */
package com.king.logging;

import android.util.Log;

public class Logging {
  public static void logInfo(String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void logWarning(String tag, String msg) {
    Log.w(tag, msg);
  }
}
