/*
 * Replacement for the one member of facebook-core's FacebookSdk that MessengerUtils calls.
 * facebook-core is left out of the build because it clashes with Facebook SDK 3.23.1, which
 * holds the app's application id instead: its Settings, or else the active session's.
 */
package com.facebook;

public final class FacebookSdk {
  private FacebookSdk() {}

  public static String getApplicationId() {
    String applicationId = Settings.getApplicationId();
    Session session = Session.getActiveSession();
    if (applicationId == null && session != null) {
      applicationId = session.getApplicationId();
    }
    return applicationId;
  }
}
