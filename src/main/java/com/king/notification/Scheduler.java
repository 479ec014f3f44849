/*
 * What the engine asks of a notification scheduler.
 */
package com.king.notification;

public interface Scheduler {
  void showNotificationAt(int id, String title, String message, long time, String messageId, String trackingType, String titleKey, String mediaPath, String background, int textColor);

  void cancelNotification(int id);

  void cancelAllNotifications();
}
