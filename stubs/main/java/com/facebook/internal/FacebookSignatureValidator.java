/*
 * Replacement for the one member of facebook-core's FacebookSignatureValidator that MessengerUtils
 * calls: whether the named package is installed and signed, as the PackageManager tells.
 */
package com.facebook.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class FacebookSignatureValidator {
  private FacebookSignatureValidator() {}

  public static boolean validateSignature(Context context, String packageName) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      return info.signatures != null && info.signatures.length > 0;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
