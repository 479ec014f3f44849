/*
 * Gives the running game activity, the one that GameLib holds.
 */
package com.king.core.activityhelper;

import android.app.Activity;

import com.king.core.GameLib;

public class ActivityHelper {
  private static final ActivityHelper sInstance = new ActivityHelper();

  public static ActivityHelper getInstance() {
    return sInstance;
  }

  public Activity getActivity() {
    return GameLib.mContext;
  }
}
