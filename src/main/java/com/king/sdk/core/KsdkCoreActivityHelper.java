/*
 * The name another version of the program gives ActivityHelper: the same running game activity.
 */
package com.king.sdk.core;

import com.king.core.activityhelper.ActivityHelper;

public class KsdkCoreActivityHelper extends ActivityHelper {
  private static final KsdkCoreActivityHelper sInstance = new KsdkCoreActivityHelper();

  public static KsdkCoreActivityHelper getInstance() {
    return sInstance;
  }
}
