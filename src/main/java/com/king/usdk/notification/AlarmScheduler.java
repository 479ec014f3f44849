/*
 * Schedules one-shot wakeup alarms that start AlarmService with a notification's text, title,
 * tracking and media details as intent extras, and cancels them again. Each alarm's PendingIntent
 * uses the notification id as its request code, so cancelAllNotifications rebuilds an equal intent
 * for each id from 0 up to maxNotificationId to find and cancel it. Log messages go through Logger
 * with the handle given at construction.
 */
package com.king.usdk.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Keep;

import com.king.notification.NotificationSchedulerKeys;

@Keep
public class AlarmScheduler implements NotificationScheduler {

	private static final String TAG = "AlarmScheduler";
	private static final String ALARM_ACTION = "com.king.usdk.notification.ALARM";
	private static final String ALARM_CATEGORY = "com.king.usdk.notification.ALARM";

	private final long loggerInstance;
	private Context context;

	AlarmScheduler(Context context, long loggerInstance) {
		this.context = context;
		this.loggerInstance = loggerInstance;
	}

	@Override
	public void scheduleLocalNotification(int id, long timeInMilliseconds, LocalNotification model) {
		Intent intent = createIntent();
		intent.putExtra(NotificationSchedulerKeys.KEY_MESSAGE.toString(), model.text);
		intent.putExtra(NotificationSchedulerKeys.KEY_TITLE.toString(), model.title);
		intent.putExtra(NotificationSchedulerKeys.KEY_ACTIVITY_CLASS_NAME.toString(),
				context.getClass().getName());
		intent.putExtra(NotificationSchedulerKeys.KEY_TRACKING_TYPE.toString(), model.trackingType);
		intent.putExtra(NotificationSchedulerKeys.KEY_TITLE_KEY.toString(), model.titleKey);
		// The id is also the PendingIntent request code in createAlarm.
		intent.putExtra(NotificationSchedulerKeys.KEY_ID.toString(), id);
		intent.putExtra(NotificationSchedulerKeys.KEY_MEDIA_PATH.toString(), model.mediaPath);
		intent.putExtra(NotificationSchedulerKeys.KEY_BACKGROUND_PATH.toString(),
				model.backgroundPath);
		intent.putExtra(NotificationSchedulerKeys.KEY_TEXT_COLOR.toString(), model.textColor);

		createAlarm(context, id, timeInMilliseconds, intent);
	}

	@Override
	public void cancelAllNotifications(int maxNotificationId) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// The bound is inclusive, so maxNotificationId 3 checks ids 0, 1, 2 and 3, and a negative
		// value cancels nothing.
		for (int i = 0; i <= maxNotificationId; i++) {
			cancelNotification(i, alarmManager);
		}
	}

	private Intent createIntent() {
		// PendingIntent matching ignores extras, so this component, action and category must stay
		// identical between scheduling and cancelling.
		final Intent intent = new Intent(context, AlarmService.class);
		intent.setAction(ALARM_ACTION);
		intent.addCategory(ALARM_CATEGORY);
		return intent;
	}

	private void createAlarm(Context context, int id, long timeInMilliseconds, Intent notificationIntent) {
		Logger.d(loggerInstance, String.format("Scheduling Alarm: In: %d millis, At: %d, for: %d , ", 
				timeInMilliseconds, System.currentTimeMillis(), System.currentTimeMillis() + timeInMilliseconds
		));
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		int flag = 0;

		// FLAG_IMMUTABLE exists only from API 23, so older devices pass no flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flag = PendingIntent.FLAG_IMMUTABLE;
		}

		// RTC_WAKEUP reads the time as wall-clock milliseconds since the epoch. Setting an alarm
		// with an equal PendingIntent, meaning the same id here, replaces the earlier alarm.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMilliseconds, PendingIntent.getService(context, id,
				notificationIntent, flag));
	}

	private void cancelNotification(int id, final AlarmManager alarmManager) {
		final Intent intent = createIntent();

		// Only look up an existing pending intent; never create one just to cancel it
		int flag = PendingIntent.FLAG_NO_CREATE;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flag = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
		}

		final PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, flag);
		// getService returns null under FLAG_NO_CREATE when no alarm with this id exists.
		if (pendingIntent != null) {
			Logger.d(loggerInstance, String.format("Cancelling alarm ID %d", id));
			alarmManager.cancel(pendingIntent);
		} else {
			Logger.w(loggerInstance, String.format("Could not find alarm ID %d", id));
		}
	}

}
