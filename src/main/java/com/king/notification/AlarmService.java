/*
 * Started by a notification alarm: posts the notification that the alarm's extras describe. A tap
 * opens the activity named by KEY_ACTIVITY_CLASS_NAME with the message id, tracking type and title
 * key. A media image becomes the large icon; a background image is drawn behind the title and
 * message, in the text colour when one is given.
 */
package com.king.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.king.game.R;

public class AlarmService extends Service {
  /**
   * Creating a channel again with the same id leaves the existing channel in place, so every start
   * can create it.
   */
  private static final String CHANNEL_ID = "notifications";

  @Override
  public IBinder onBind(Intent intent) {
    // Only started by alarms and never bound.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent posts nothing, but stopSelf still runs.
    if (intent != null) {
      showNotification(intent);
    }
    // stopSelf(startId) stops the service only if no later start has arrived since.
    stopSelf(startId);
    // If the process is killed, the service is not restarted until another alarm starts it.
    return START_NOT_STICKY;
  }

  private void showNotification(Intent intent) {
    // A missing id gives 0; notify replaces any notification already posted under the same id.
    int id = intent.getIntExtra(NotificationSchedulerKeys.KEY_ID.toString(), 0);
    String title = intent.getStringExtra(NotificationSchedulerKeys.KEY_TITLE.toString());
    String message = intent.getStringExtra(NotificationSchedulerKeys.KEY_MESSAGE.toString());
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    Notification.Builder builder;
    // Channels exist from Android O on; older builders take none.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
      builder = new Notification.Builder(this, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(this);
    }
    builder.setSmallIcon(R.drawable.notification_icon)
        .setContentTitle(title)
        .setContentText(message)
        .setAutoCancel(true)
        .setContentIntent(createTapIntent(intent, id));

    // decode gives null for a null or empty path, and BitmapFactory gives null for a file it can't
    // decode, so either way no icon is set.
    Bitmap media = decode(intent.getStringExtra(NotificationSchedulerKeys.KEY_MEDIA_PATH.toString()));
    if (media != null) {
      builder.setLargeIcon(media);
    }
    Bitmap background = decode(intent.getStringExtra(NotificationSchedulerKeys.KEY_BACKGROUND_PATH.toString()));
    if (background != null) {
      RemoteViews view = new RemoteViews(getPackageName(), R.layout.notification);
      view.setImageViewBitmap(R.id.notification_background, background);
      view.setTextViewText(R.id.notification_title, title);
      view.setTextViewText(R.id.notification_message, message);
      // A colour of 0, transparent black, counts as none given and leaves the layout's own
      // colours.
      int textColor = intent.getIntExtra(NotificationSchedulerKeys.KEY_TEXT_COLOR.toString(), 0);
      if (textColor != 0) {
        view.setTextColor(R.id.notification_title, textColor);
        view.setTextColor(R.id.notification_message, textColor);
      }
      builder.setContent(view);
    }
    manager.notify(id, builder.build());
  }

  private PendingIntent createTapIntent(Intent alarmIntent, int id) {
    Intent tap = new Intent();
    tap.setClassName(this, alarmIntent.getStringExtra(NotificationSchedulerKeys.KEY_ACTIVITY_CLASS_NAME.toString()));
    // NEW_TASK is needed to start an activity from a service; CLEAR_TOP brings back a running
    // instance of the activity and drops what lies above it.
    tap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    for (NotificationSchedulerKeys key : new NotificationSchedulerKeys[] {
        NotificationSchedulerKeys.KEY_MESSAGE_ID, NotificationSchedulerKeys.KEY_TRACKING_TYPE, NotificationSchedulerKeys.KEY_TITLE_KEY }) {
      // Extras missing from the alarm come through as null.
      tap.putExtra(key.toString(), alarmIntent.getStringExtra(key.toString()));
    }
    // The id is the request code, so each notification id has its own tap intent, and
    // FLAG_UPDATE_CURRENT gives a reused one the new extras; recent Android versions require a
    // mutability flag.
    return PendingIntent.getActivity(this, id, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static Bitmap decode(String path) {
    return path == null || path.isEmpty() ? null : BitmapFactory.decodeFile(path);
  }
}
