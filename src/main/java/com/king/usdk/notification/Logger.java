/*
 * Log lines of the engine's logger, whose handle each call names, written to Android's log.
 */
package com.king.usdk.notification;

import android.util.Log;

public class Logger {
  private static final String TAG = "Logger";

  public static void d(long loggerInstance, String msg) {
    Log.d(TAG, msg);
  }

  public static void w(long loggerInstance, String msg) {
    Log.w(TAG, msg);
  }
}
