/*
 * Engine stand-in: takes the native calls of com.king.facebook.android.FacebookLib and records them in NativeEngine.
 */
package com.king.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(com.king.facebook.android.FacebookLib.class)
public class ShadowAndroidFacebookLib {
  /**
   * Both FacebookLib shadows record the same method names, so only this caller name tells their
   * Calls apart. The keys and values arrays are recorded as given, not copied.
   */
  private static final Class<?> CALLER = com.king.facebook.android.FacebookLib.class;

  @Implementation
  protected void onDialogComplete(int dialogId, Object[] keys, Object[] values, long userData) {
    NativeEngine.record(CALLER, "onDialogComplete", dialogId, keys, values, userData);
  }

  @Implementation
  protected void onDialogError(int dialogId, String error, long userData) {
    NativeEngine.record(CALLER, "onDialogError", dialogId, error, userData);
  }

  @Implementation
  protected void onDialogCancel(int dialogId, long userData) {
    NativeEngine.record(CALLER, "onDialogCancel", dialogId, userData);
  }

  @Implementation
  protected void onGraphComplete(int requestId, String result, long userData) {
    NativeEngine.record(CALLER, "onGraphComplete", requestId, result, userData);
  }

  @Implementation
  protected void onGraphError(int requestId, String error, long userData) {
    NativeEngine.record(CALLER, "onGraphError", requestId, error, userData);
  }

  @Implementation
  protected void onReauthorizeWithPublishPermissions(String error, int result, long userData) {
    NativeEngine.record(CALLER, "onReauthorizeWithPublishPermissions", error, result, userData);
  }

  @Implementation
  protected void onOpenWithReadPermissions(String error, int result, long userData) {
    NativeEngine.record(CALLER, "onOpenWithReadPermissions", error, result, userData);
  }

  @Implementation
  protected void onRequestUserComplete(String id, String name, String firstName, String lastName, String link, String username, long userData) {
    NativeEngine.record(CALLER, "onRequestUserComplete", id, name, firstName, lastName, link, username, userData);
  }

  @Implementation
  protected void onRequestUserError(String error, long userData) {
    NativeEngine.record(CALLER, "onRequestUserError", error, userData);
  }
}
