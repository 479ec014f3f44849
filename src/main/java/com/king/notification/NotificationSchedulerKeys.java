/*
 * The names of the extras that the schedulers put on an alarm's intent and AlarmService reads.
 */
package com.king.notification;

public enum NotificationSchedulerKeys {
  KEY_MESSAGE,
  KEY_TITLE,
  KEY_ACTIVITY_CLASS_NAME,
  KEY_MESSAGE_ID,
  KEY_TRACKING_TYPE,
  KEY_TITLE_KEY,
  KEY_ID,
  KEY_MEDIA_PATH,
  KEY_BACKGROUND_PATH,
  KEY_TEXT_COLOR,
}
