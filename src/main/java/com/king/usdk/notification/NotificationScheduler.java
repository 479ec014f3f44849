/*
 * What the engine asks of a notification scheduler.
 */
package com.king.usdk.notification;

public interface NotificationScheduler {
  void scheduleLocalNotification(int id, long timeInMilliseconds, LocalNotification model);

  void cancelAllNotifications(int maxNotificationId);
}
