/*
 * Robolectric tests of com.king.notification.AlarmScheduler. Scheduling sets an RTC_WAKEUP alarm
 * whose PendingIntent carries the message data, under the notification id as its request code.
 * Running AlarmService with that intent posts the notification under the same id, and its tap
 * intent opens GameActivity with tracking extras. The scheduler takes no context, and each test
 * sets up GameActivity before building it. The cancel test checks that an unknown id leaves alarms
 * as they are and is logged, while a known id removes its alarm.
 */
package com.king.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.king.core.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
  private GameActivity activity;
  private AlarmManager alarms;

  @Before
  public void startGame() {
    activity = Robolectric.setupActivity(GameActivity.class);
    alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
  }

  @Test
  public void firedAlarmPostsNotificationThatOpensGame() {
    AlarmScheduler scheduler = new AlarmScheduler();
    // Id 3 becomes the alarm's request code and the posted notification's id, and 5000 is the
    // trigger time in ms. The trailing null, null, 0 are not checked by any assertion.
    scheduler.showNotificationAt(3, "Lives", "Full again", 5000, "m3", "daily", "lives_title", null, null, 0);
    scheduler.showNotificationAt(4, "Bonus", "Spin", 9000, "m4", "weekly", "bonus_title", null, null, 0);

    assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    // This is expected to be id 3's alarm, due at 5000 ms, ahead of id 4's at 9000 ms.
    ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    assertEquals(5000, alarm.getTriggerAtMs());
    Intent fired = shadowOf(alarm.operation).getSavedIntent();
    assertEquals(3, shadowOf(alarm.operation).getRequestCode());
    assertEquals("m3", fired.getStringExtra(NotificationSchedulerKeys.KEY_MESSAGE_ID.toString()));

    // Starts the service with the alarm's saved intent, as the system would when the alarm fires,
    // with start id 1.
    Robolectric.buildService(AlarmService.class, fired).create().startCommand(0, 1);
    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification posted = shadowOf(manager).getNotification(3);
    assertEquals("Lives", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Full again", posted.extras.getString(Notification.EXTRA_TEXT));
    // Only the fired alarm posts. Id 4's alarm was scheduled but never run through the service.
    assertNull(shadowOf(manager).getNotification(4));

    // The tap intent's extras come from the "daily" tracking type and "lives_title" title key
    // given when scheduling.
    Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
    assertEquals(GameActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("daily", tap.getStringExtra(NotificationSchedulerKeys.KEY_TRACKING_TYPE.toString()));
    assertEquals("lives_title", tap.getStringExtra(NotificationSchedulerKeys.KEY_TITLE_KEY.toString()));
  }

  @Test
  public void cancelNotificationCancelsOnlyExistingAlarm() {
    AlarmScheduler scheduler = new AlarmScheduler();
    scheduler.showNotificationAt(3, "Lives", "Full again", 5000, "m3", "daily", "lives_title", null, null, 0);
    scheduler.cancelNotification(7);
    assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    // The miss for id 7 is expected as the tag's second log entry, after one earlier message.
    assertEquals("Could not find alarm ID 7", ShadowLog.getLogsForTag("AlarmScheduler").get(1).msg);
    scheduler.cancelNotification(3);
    assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
  }
}
