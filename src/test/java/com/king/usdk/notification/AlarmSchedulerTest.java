/*
 * Robolectric tests of com.king.usdk.notification.AlarmScheduler, built from the activity and the
 * number 77, which schedules LocalNotification models. The schedule helper puts notification id at
 * 1000 ms per id, titled as given and with text "text <id>". The first test follows an alarm
 * through AlarmService to the posted notification and its GameActivity tap intent. The second
 * checks that cancelAllNotifications cancels the ids from 0 up to its argument.
 */
package com.king.usdk.notification;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
  private GameActivity activity;
  private AlarmManager alarms;
  private AlarmScheduler scheduler;

  @Before
  public void startGame() {
    activity = Robolectric.setupActivity(GameActivity.class);
    alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    scheduler = new AlarmScheduler(activity, 77);
  }

  private void schedule(int id, String title) {
    LocalNotification model = new LocalNotification();
    model.title = title;
    model.text = "text " + id;
    // The trigger time grows with the id: id 2 fires at 2000 ms and id 3 at 3000 ms.
    scheduler.scheduleLocalNotification(id, 1000L * id, model);
  }

  @Test
  public void firedAlarmPostsNotificationThatOpensGame() {
    schedule(2, "Lives");
    ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    assertEquals(2000, alarm.getTriggerAtMs());
    Intent fired = shadowOf(alarm.operation).getSavedIntent();
    assertEquals(AlarmService.class.getName(), fired.getComponent().getClassName());

    Robolectric.buildService(AlarmService.class, fired).create().startCommand(0, 1);
    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification posted = shadowOf(manager).getNotification(2);
    assertEquals("Lives", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("text 2", posted.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(GameActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void cancelAllNotificationsCancelsIdsUpToMaxInclusive() {
    schedule(0, "a");
    schedule(2, "b");
    schedule(3, "c");
    // No id lies in 0 to -1, so all three alarms stay.
    scheduler.cancelAllNotifications(-1);
    assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
    // Max 2 cancels ids 0 and 2, since no id 1 was scheduled, and leaves only id 3 due at 3000 ms.
    scheduler.cancelAllNotifications(2);
    assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    assertEquals(3000, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
  }
}
