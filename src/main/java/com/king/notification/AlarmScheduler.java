/*
 * Schedules and cancels one-shot notification alarms through AlarmManager, each firing a
 * PendingIntent that starts AlarmService with the notification data as extras. showNotificationAt
 * fills an Intent from createIntent and hands it to createAlarm, using the notification id as the
 * PendingIntent request code. cancelNotification rebuilds an Intent with the same action and
 * category so the existing PendingIntent can be found. Both use the activity context taken when
 * the object is constructed.
 */
package com.king.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Keep;

import com.king.logging.Logging;
import com.king.sdk.core.KsdkCoreActivityHelper;

@Keep
public class AlarmScheduler
  implements Scheduler
{
  private static final String ALARM_ACTION = "com.king.notification.ALARM";
  private static final String ALARM_CATEGORY = "com.king.notification.ALARM";
  private static final String TAG = "AlarmScheduler";
  /**
   * Taken once at construction; its class name is also stored under KEY_ACTIVITY_CLASS_NAME.
   */
  private Context context = KsdkCoreActivityHelper.getInstance().getActivity();
  
  AlarmScheduler() {}
  
  /**
   * Scheduling and cancelling must build matching Intents, because PendingIntent lookup compares
   * target, action and category but ignores extras.
   */
  private Intent createIntent()
  {
    Intent intent = new Intent(context, AlarmService.class);
    intent.setAction(ALARM_ACTION);
    intent.addCategory(ALARM_CATEGORY);
    return intent;
  }
  
  /**
   * RTC_WAKEUP reads time as wall-clock milliseconds; the log shows seconds,
   * e.g. 5000 is logged as 5.
   */
  private void createAlarm(Context context, int id, long time, Intent intent)
  {
    Logging.logInfo(TAG, String.format("Creating alarm %d at timestamp %d", id, time / 1000L));
    // FLAG_IMMUTABLE exists only from API 23, so older devices pass no flags.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE: 0;
    ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(
      AlarmManager.RTC_WAKEUP,
      time,
      PendingIntent.getService(context, id, intent, flags));
  }
  
  @Override
  public void showNotificationAt(int id, String title, String message, long time, String messageId, String trackingType, String titleKey, String mediaPath, String background, int textColor)
  {
    Intent intent = createIntent();
    intent.putExtra(NotificationSchedulerKeys.KEY_MESSAGE.toString(), message);
    intent.putExtra(NotificationSchedulerKeys.KEY_TITLE.toString(), title);
    intent.putExtra(NotificationSchedulerKeys.KEY_ACTIVITY_CLASS_NAME.toString(), context.getClass().getName());
    intent.putExtra(NotificationSchedulerKeys.KEY_MESSAGE_ID.toString(), messageId);
    intent.putExtra(NotificationSchedulerKeys.KEY_TRACKING_TYPE.toString(), trackingType);
    intent.putExtra(NotificationSchedulerKeys.KEY_TITLE_KEY.toString(), titleKey);
    intent.putExtra(NotificationSchedulerKeys.KEY_ID.toString(), id);
    intent.putExtra(NotificationSchedulerKeys.KEY_MEDIA_PATH.toString(), mediaPath);
    intent.putExtra(NotificationSchedulerKeys.KEY_BACKGROUND_PATH.toString(), background);
    intent.putExtra(NotificationSchedulerKeys.KEY_TEXT_COLOR.toString(), textColor);
    createAlarm(context, id, time, intent);
  }
  
  @Override
  public void cancelNotification(int id)
  {
    Intent intent = createIntent();
    // Only look up an existing pending intent, never create one
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_NO_CREATE;
    // The id must equal the request code given in createAlarm; with FLAG_NO_CREATE this returns
    // null when no such alarm exists.
    PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, flags);
    if (pendingIntent != null)
    {
      Logging.logInfo(TAG, String.format("Cancelling alarm ID %d", id));
      ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
    }
    else
    {
      Logging.logWarning(TAG, String.format("Could not find alarm ID %d", id));
    }
  }
  
  /**
   * Does nothing; alarms are cancelled only one id at a time.
   */
  @Override
  public void cancelAllNotifications() {}
}
