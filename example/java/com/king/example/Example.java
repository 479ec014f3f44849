/*
 * The example that starts the program: under Robolectric it starts GameActivity as Android does,
 * then does the engine's part and no more. It creates the project's classes as the engine would
 * over JNI, calls each job once on input of its own and prints what came back: the native calls
 * the engine stand-in recorded, the alarms set, the notifications posted and the intents started.
 * Run it as the README says.
 */
package com.king.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.LoginActivity;
import com.facebook.Settings;
import com.king.amp.ThreadContainer;
import com.king.core.GameActivity;
import com.king.engine.NativeEngine;
import com.king.facebookmessenger.Share;
import com.king.standin.GraphServer;
import com.king.standin.MessengerApp;
import com.king.usdk.notification.LocalNotification;
import com.king.usdk.notification.NotificationScheduler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs as one Robolectric test, so that Android's services, the main looper and the started
 * activities are simulated and can be read back after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /**
   * Kept so that the Facebook part can hand the running activity a new intent after setup.
   */
  private ActivityController<GameActivity> gameController;
  private GameActivity game;

  @Test
  public void run() throws Exception {
    // Granted before anything else, so that code that checks for the INTERNET permission finds it.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    // setup() runs create, start and resume, and GameActivity.onCreate stores the activity in
    // GameLib, where ActivityHelper finds it; this must therefore come before any class that reads
    // it.
    gameController = Robolectric.buildActivity(GameActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    game = gameController.get();
    threadContainer();
    notifications();
    share();
    // The server lives through both Facebook runs and is closed once they end; its one user holds
    // token T, the token that the sign-in URL in facebook() carries.
    try (GraphServer graph = GraphServer.start()) {
      graph.addUser("1001", "Ann Lee", "Ann", "Lee", "https://example.test/ann", null);
      graph.giveToken("T", "1001");
      // Both FacebookLib classes go through the same steps one after the other; each run ends by
      // destroying its lib, so the first no longer hears GameActivity while the second runs.
      facebook(com.king.facebook.FacebookLib.class);
      facebook(com.king.facebook.android.FacebookLib.class);
    }
  }

  private void threadContainer() {
    System.out.println("== ThreadContainer");
    // The 42 comes back as the first argument of the execute call that the container records, as
    // in execute(42, task) in ThreadContainerTest.
    ThreadContainer container = new ThreadContainer(42);
    container.invokeOnMainThread(300, "late");
    container.invokeOnMainThread(100, "early");
    // Idling 300 ms of main-looper time reaches both delays, and the 100 ms task comes due before
    // the 300 ms one, although it was posted second.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    System.out.println("after 300 ms: " + NativeEngine.take());
    container.invokeOnMainThread(0, "queued before reset");
    // Reset before the looper runs, so the task queued with no delay is dropped and the next print
    // shows an empty list, as ThreadContainerTest expects.
    container.resetContainer();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("after resetContainer: " + NativeEngine.take());
  }

  private void notifications() throws Exception {
    System.out.println("== Notifications");
    // getDeclaredConstructor also finds a constructor that isn't public, and setAccessible lets
    // newInstance call it from this package.
    Constructor<?> plain = Class.forName("com.king.notification.AlarmScheduler").getDeclaredConstructor();
    plain.setAccessible(true);
    com.king.notification.Scheduler scheduler = (com.king.notification.Scheduler) plain.newInstance();
    // No media or background path and a text colour of 0, so AlarmService posts a plain
    // notification with no large icon and no custom view.
    scheduler.showNotificationAt(1, "Lives", "Your lives are full", 60000, "m1", "daily", "lives_title", null, null, 0);
    scheduler.showNotificationAt(2, "Bonus", "Spin the wheel", 120000, "m2", "weekly", "bonus_title", null, null, 0);
    printAlarmsAndFireFirst(com.king.notification.AlarmService.class);
    // Cancels one scheduled id and one, 9, that was never scheduled; the count printed next shows
    // what is left.
    scheduler.cancelNotification(2);
    scheduler.cancelNotification(9);
    System.out.println("after cancelNotification(2) and (9): " + alarms().getScheduledAlarms().size() + " alarm(s)");
    // Cancelling id 1 as well leaves the second scheduler's alarms to be listed on their own.
    scheduler.cancelNotification(1);

    Constructor<?> usdk = Class.forName("com.king.usdk.notification.AlarmScheduler").getDeclaredConstructor(Context.class, long.class);
    usdk.setAccessible(true);
    NotificationScheduler other = (NotificationScheduler) usdk.newInstance(game, 77L);
    for (int id = 0; id < 3; id++) {
      LocalNotification model = new LocalNotification();
      model.title = "Event " + id;
      model.text = "Starts in " + (id + 1) + " h";
      model.trackingType = "event";
      // The delay is 3600000 ms times id + 1: 3600000 for id 0, 7200000 for id 1 and 10800000 for
      // id 2, matching the hours in each text.
      other.scheduleLocalNotification(id, 3600000L * (id + 1), model);
    }
    printAlarmsAndFireFirst(com.king.usdk.notification.AlarmService.class);
    // The printed count shows how many of the three alarms are left after cancelling with a
    // maximum id of 1.
    other.cancelAllNotifications(1);
    System.out.println("after cancelAllNotifications(1): " + alarms().getScheduledAlarms().size() + " alarm(s)");
  }

  /**
   * Robolectric's record of the activity's AlarmManager, read fresh on each call.
   */
  private org.robolectric.shadows.ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
  }

  /**
   * Prints each scheduled alarm, starts the given service with the earliest alarm's intent as the
   * alarm would, prints what that posts and then clears it; at least one alarm must be scheduled,
   * or first stays null.
   */
  private void printAlarmsAndFireFirst(Class<? extends android.app.Service> service) {
    ScheduledAlarm first = null;
    for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
      // Robolectric keeps the intent and the request code that each alarm's PendingIntent was made
      // from.
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      System.out.println("alarm type " + alarm.getType() + " at " + alarm.getTriggerAtMs() + " ms, request code "
          + shadowOf(alarm.operation).getRequestCode() + ", " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
      // Keeps the alarm with the smallest trigger time: of alarms at 5000 and 3000 ms, the 3000
      // one wins, and on a tie the one listed earlier stays.
      first = first == null || alarm.getTriggerAtMs() < first.getTriggerAtMs() ? alarm : first;
    }
    Intent fired = shadowOf(first.operation).getSavedIntent();
    // Creates the service and calls onStartCommand with flags 0 and start id 1; for AlarmService
    // that posts the notification and then calls stopSelf(1).
    Robolectric.buildService(service, fired).create().startCommand(0, 1);
    NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification posted : shadowOf(manager).getAllNotifications()) {
      // The tap intent is the one that AlarmService.createTapIntent built, so its component and
      // its three extras show where a tap would lead.
      Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
      System.out.println("notification posted: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / "
          + posted.extras.getString(Notification.EXTRA_TEXT) + ", tap opens " + tap.getComponent().getClassName() + " " + tap.getExtras());
    }
    // Clears the posted notifications so that the next call prints only its own.
    manager.cancelAll();
  }

  private void share() {
    System.out.println("== Messenger share");
    Settings.setApplicationId("4242");
    new Share().shareImage("/sdcard/Pictures/level1.png", "{\"level\":1}");
    // Robolectric gives null here when the first shareImage started no activity.
    System.out.println("Messenger not installed: " + shadowOf(game).getNextStartedActivity());
    MessengerApp.install(game.getApplicationContext(), 20150314);
    new Share().shareImage("/sdcard/Pictures/level1.png", "{\"level\":1}");
    printShare();
    new Share().shareImage("/sdcard/Pictures/level2.png", "{\"level\":2}");
    printShare();
  }

  /**
   * Takes the next activity started for result, so each call must follow exactly one shareImage
   * that started one; otherwise started is null.
   */
  private void printShare() {
    ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
    System.out.println("request code " + started.requestCode + ": " + started.intent + " " + started.intent.getExtras());
  }

  private void facebook(Class<?> libClass) throws Exception {
    System.out.println("== " + libClass.getName());
    Object lib = libClass.getConstructor(long.class).newInstance(7L);
    // The count passed to each pollUntil below is the number of engine results that the steps
    // since the previous wait produce, as FacebookLibTest asserts.
    Runnable poll = () -> call(lib, "poll");
    call(lib, "setAppId", "4242");
    System.out.println("getSdkVersion: " + call(lib, "getSdkVersion"));
    // Cleared first, so only the log lines caused by this new intent are printed.
    ShadowLog.clear();
    gameController.newIntent(new Intent("com.king.game.PUSH"));
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookLib")) {
      System.out.println("new intent handed on: " + item.msg);
    }
    // With no session open, dialog returns 0, as FacebookLibTest expects.
    System.out.println("dialog before sign-in: " + call(lib, "dialog", "feed", new String[0], new String[0], 1L));
    // The URL carries token T, which the server gave its user, so the session opens without a
    // login screen and one result follows.
    call(lib, "signIn", new String[] {"public_profile"}, "fbconnect://success?access_token=T&expires_in=3600", 2L);
    System.out.println("signIn with token url: " + NativeEngine.pollUntil(poll, 1) + ", token " + call(lib, "getAccessToken"));
    call(lib, "reauthorizeForPublish", new String[] {"publish_actions"}, 3L);
    // Answering the login screen gives two results: one for the session opened and one for the
    // publish permission.
    login("user", "1001");
    System.out.println("reauthorizeForPublish: " + NativeEngine.pollUntil(poll, 2)
        + ", hasPermissions(publish_actions) " + call(lib, "hasPermissions", (Object) new String[] {"publish_actions"}));
    call(lib, "enableFrictionlessRequests", true);
    call(lib, "dialog", "apprequests", new String[] {"message"}, new String[] {"Help me!"}, 4L);
    // Each dialog is answered just after it opens: the first with no input, which completes it,
    // and the second with a cancel, hence two results.
    GraphServer.answerDialog();
    call(lib, "dialog", "feed", new String[0], new String[0], 5L);
    GraphServer.answerDialog("answer", "cancel");
    System.out.println("dialogs: " + NativeEngine.pollUntil(poll, 2));
    call(lib, "requestWithGraphPath", "POST", "me/scores", new String[] {"score"}, new String[] {"7000"}, 6L);
    // Waits for the POST's result before sending the GET, so the GET finds the score just posted.
    NativeEngine.pollUntil(poll, 1);
    call(lib, "requestWithGraphPath", "GET", "me/scores", new String[0], new String[0], 7L);
    call(lib, "requestUser", 8L);
    System.out.println("graph and user: " + NativeEngine.pollUntil(poll, 2));
    // Clearing the cache drops token T, so the next signIn without a URL has to go through the
    // login screen.
    call(lib, "signOutClearCache");
    call(lib, "signIn", new String[] {"public_profile"}, null, 9L);
    // Cancelling in the login screen gives one result, with code 4.
    login("answer", "cancel");
    System.out.println("signIn cancelled in the login screen: " + NativeEngine.pollUntil(poll, 1));
    call(lib, "signIn", new String[] {"public_profile"}, null, 10L);
    login("user", "1001");
    System.out.println("signIn through the login screen (its result handed on by GameActivity): "
        + NativeEngine.pollUntil(poll, 1));
    call(lib, "signOutClearCache");
    call(lib, "destroy");
  }

  /** Runs the login screen that GameActivity started and answers it as its user. */
  private void login(String... input) throws Exception {
    ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
    ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
    // Makes the game the login screen's caller, as starting the screen for result from the game
    // would.
    shadowOf(login.get()).setCallingPackage(game.getPackageName());
    login.setup();
    GraphServer.answerDialog(input);
    // Waits for the screen to finish after the answer: idle() runs whatever has been posted to the
    // main looper, and the sleep gives other threads time; after 1000 rounds, about 10 s of sleep,
    // it goes on with whatever result the screen holds.
    for (int i = 0; i < 1000 && !login.get().isFinishing(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // Delivers the screen's result to GameActivity.onActivityResult, which hands it to each
    // registered listener, the lib among them.
    shadowOf(game).receiveResult(started.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
  }

  /**
   * Calls the first public method with this name and argument count; getMethods gives no fixed
   * order, so overloads of the same length are not told apart. An array meant as one argument must
   * be cast to Object at the call, or it is spread over the varargs, and any failure, including
   * one the method throws, comes out wrapped in IllegalStateException.
   */
  private static Object call(Object lib, String name, Object... args) {
    try {
      for (Method method : lib.getClass().getMethods()) {
        if (method.getName().equals(name) && method.getParameterCount() == args.length) {
          return method.invoke(lib, args);
        }
      }
      throw new NoSuchMethodException(name);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
