/*
 * Drives each FacebookLib through sign-in, publish permission, sign-out, dialogs and Graph
 * requests against GraphServer, and checks the results that the lib reports to the engine as
 * NativeEngine records them. Open and reauthorize results read as (error, code, request id), with
 * code 0 on success, 2 for a user cancel and 4 for other failures. Each test gets a fresh
 * GameActivity, a server whose one user holds token T, a lib made with 7 and app id 4242, and an
 * emptied record; login screens are run by answerLoginScreen.
 */
package com.king.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.king.core.GameActivity;
import com.king.engine.NativeEngine;
import com.king.standin.GraphServer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Runs each job on both FacebookLib classes, which behave the same. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FacebookLibTest {
  /**
   * The read permissions asked for at each sign-in; email is the one that hasPermissions checks
   * after a login.
   */
  private static final String[] READ = {"public_profile", "email"};
  /**
   * Carries token T, the server user's token, and a one-hour expiry, so signIn with it opens a
   * session without a login screen.
   */
  private static final String TOKEN_URL = "fbconnect://success?access_token=T&expires_in=3600";

  /**
   * Names each run after the class it drives.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> classes() {
    return Arrays.asList(new Object[][] {{FacebookLib.class}, {com.king.facebook.android.FacebookLib.class}});
  }

  private final Class<?> libClass;
  private GameActivity game;
  private GraphServer graph;
  private Object lib;

  public FacebookLibTest(Class<?> libClass) {
    this.libClass = libClass;
  }

  @Before
  public void start() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    game = Robolectric.setupActivity(GameActivity.class);
    graph = GraphServer.start();
    graph.addUser("1001", "Ann Lee", "Ann", "Lee", "https://example.test/ann", null);
    graph.giveToken("T", "1001");
    lib = libClass.getConstructor(long.class).newInstance(7L);
    call("setAppId", "4242");
    // Empties the record so that each test's assertions see only the calls it causes.
    NativeEngine.take();
  }

  @After
  public void stop() throws Exception {
    // The SDK keeps its first context, and with it the token cache, from one test to the next.
    call("signOutClearCache");
    call("destroy");
    graph.close();
  }

  /**
   * Unlike Example.call, unwraps InvocationTargetException, so a test sees the exception the lib
   * itself threw.
   */
  private Object call(String name, Object... args) throws Exception {
    for (Method method : libClass.getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        try {
          return method.invoke(lib, args);
        } catch (InvocationTargetException e) {
          throw (Exception) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * A Runnable form of poll for pollUntil, since a Runnable can't throw a checked exception.
   */
  private void pollQuietly() {
    try {
      call("poll");
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Waits for count results and returns their list as text, such as
   * [onOpenWithReadPermissions(null, 0, 5)].
   */
  private String poll(int count) throws Exception {
    return NativeEngine.pollUntil(this::pollQuietly, count).toString();
  }

  /** Runs the login screen that GameActivity started and lets its user answer it. */
  private void answerLoginScreen(String... input) throws Exception {
    ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
    // Fails early if the lib started anything other than the SDK's login screen.
    assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
    ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
    shadowOf(login.get()).setCallingPackage(game.getPackageName());
    login.setup();
    GraphServer.answerDialog(input);
    for (int i = 0; i < 1000 && !login.get().isFinishing(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    ShadowActivity result = shadowOf(login.get());
    shadowOf(game).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
  }

  @Test
  public void signInWithTokenUrlOpensSessionWithThatToken() throws Exception {
    call("signIn", READ, TOKEN_URL, 5L);
    // A session opened from the URL: no error, code 0, and the id 5 that was given to signIn.
    assertEquals("[onOpenWithReadPermissions(null, 0, 5)]", poll(1));
    assertTrue((Boolean) call("isSessionValid"));
    assertEquals("T", call("getAccessToken"));
    assertEquals("3.23.1", call("getSdkVersion"));
    call("signIn", READ, TOKEN_URL, 6L);
    // A second signIn while the session is open is answered at once, so take finds the result
    // without polling.
    assertEquals("[onOpenWithReadPermissions(null, 0, 6)]", NativeEngine.take().toString());
  }

  @Test
  public void signInThroughLoginScreen() throws Exception {
    call("signIn", READ, null, 5L);
    answerLoginScreen("user", "1001");
    assertEquals("[onOpenWithReadPermissions(null, 0, 5)]", poll(1));
    assertTrue((Boolean) call("hasPermissions", (Object) new String[] {"email"}));
    // hasPermissions needs every listed permission: email was granted, but publish_actions was
    // not.
    assertFalse((Boolean) call("hasPermissions", (Object) new String[] {"email", "publish_actions"}));
  }

  @Test
  public void cancelledLoginGivesUnexpectedError() throws Exception {
    call("signIn", READ, null, 5L);
    answerLoginScreen("answer", "cancel");
    String result = poll(1);
    // Only the code 4 and the id are fixed; the message isn't checked.
    assertTrue(result, result.startsWith("[onOpenWithReadPermissions(") && result.endsWith(", 4, 5)]"));
  }

  @Test
  public void sessionClosedGivesUnknownErrorOnlyWhileARequestIsPending() throws Exception {
    call("signIn", READ, TOKEN_URL, 5L);
    assertEquals("[onOpenWithReadPermissions(null, 0, 5)]", poll(1));
    call("reauthorizeForPublish", new String[] {"publish_actions"}, 6L);
    // Closing the session while reauthorizeForPublish waits ends that request with an unknown
    // error.
    Session.getActiveSession().close();
    assertEquals("[onReauthorizeWithPublishPermissions(Unknown Facebook error, 4, 6)]", poll(1));
    call("signIn", READ, TOKEN_URL, 7L);
    poll(1);
    Session.getActiveSession().close();
    // Here nothing is pending, so after the close runs on the main looper and a poll follows, no
    // result may appear.
    shadowOf(Looper.getMainLooper()).idle();
    call("poll");
    assertEquals("[]", NativeEngine.take().toString());
  }

  @Test
  public void tokenUrlRules() throws Exception {
    // These URLs lack, in turn, the token, the expiry, the query, a value and the URL form; each
    // fails with the same message and code 4, five results in all.
    call("signIn", READ, "fbconnect://success?expires_in=3600", 5L);
    call("signIn", READ, "fbconnect://success?access_token=T", 5L);
    call("signIn", READ, "fbconnect://success", 5L);
    call("signIn", READ, "fbconnect://success?access_token", 5L);
    call("signIn", READ, "not a url", 5L);
    String failed = "onOpenWithReadPermissions(Failed to create access token from url, 4, 5)";
    assertEquals(Arrays.asList(failed, failed, failed, failed, failed).toString(), poll(5));
    assertFalse((Boolean) call("isSessionValid"));
    // An expiry of 0 gives a token that never expires, shown as the latest possible date.
    call("signIn", READ, "fbconnect://success?access_token=T0&expires_in=0", 6L);
    assertEquals("[onOpenWithReadPermissions(null, 0, 6)]", poll(1));
    assertEquals("T0", call("getAccessToken"));
    assertEquals(new Date(Long.MAX_VALUE), Session.getActiveSession().getExpirationDate());
  }

  @Test
  public void reauthorizeForPublish() throws Exception {
    // Without a session, even an empty list gives false.
    assertFalse((Boolean) call("hasPermissions", (Object) new String[0]));
    call("reauthorizeForPublish", new String[] {"publish_actions"}, 4L);
    String result = poll(1);
    // Asking for publish permission with no session fails with code 4.
    assertTrue(result, result.startsWith("[onReauthorizeWithPublishPermissions(") && result.endsWith(", 4, 4)]"));
    call("signIn", READ, TOKEN_URL, 5L);
    poll(1);
    call("reauthorizeForPublish", new String[] {"publish_actions"}, 8L);
    answerLoginScreen("user", "1001");
    // With a session, the request goes through the login screen and gives two results, both under
    // id 8: the session opened and the permission granted.
    assertEquals("[onOpenWithReadPermissions(null, 0, 8), onReauthorizeWithPublishPermissions(null, 0, 8)]", poll(2));
    assertTrue((Boolean) call("hasPermissions", (Object) new String[] {"publish_actions"}));
    call("reauthorizeForPublish", new String[] {"publish_actions", "manage_pages"}, 9L);
    // The user grants only publish_actions of the two permissions asked for, which counts as a
    // user cancel, code 2.
    answerLoginScreen("user", "1001", "grant", "publish_actions");
    assertEquals("[onReauthorizeWithPublishPermissions(User canceled login, 2, 9)]", poll(1));
    call("reauthorizeForPublish", new String[] {"manage_pages"}, 10L);
    // Cancelling the screen outright gives code 4 instead.
    answerLoginScreen("answer", "cancel");
    result = poll(1);
    assertTrue(result, result.startsWith("[onReauthorizeWithPublishPermissions(") && result.endsWith(", 4, 10)]"));
  }

  @Test
  public void signOutKeepsCachedTokenAndSignOutClearCacheDropsIt() throws Exception {
    call("signIn", READ, TOKEN_URL, 5L);
    poll(1);
    call("signOut");
    call("reauthorizeForPublish", new String[] {"publish_actions"}, 6L);
    answerLoginScreen("user", "1001");
    assertEquals("[onOpenWithReadPermissions(null, 0, 6), onReauthorizeWithPublishPermissions(null, 0, 6)]", poll(2));
    call("signOut");
    assertFalse((Boolean) call("isSessionValid"));
    call("reauthorizeForPublish", new String[] {"publish_actions"}, 7L);
    // After the second signOut, the request gets both results with no login screen, from the token
    // that signOut left cached.
    assertEquals("[onOpenWithReadPermissions(null, 0, 7), onReauthorizeWithPublishPermissions(null, 0, 7)]", poll(2));
    call("signOutClearCache");
    call("signIn", READ, null, 8L);
    // Once the cache is cleared, even a read sign-in needs the login screen.
    answerLoginScreen("user", "1001");
    assertEquals("[onOpenWithReadPermissions(null, 0, 8)]", poll(1));
  }

  @Test
  public void dialogsAnsweredByTheUser() throws Exception {
    // dialog returns 0 without a session; after sign-in, dialogs are numbered from 1.
    assertEquals(0, call("dialog", "apprequests", new String[0], new String[0], 11L));
    call("signIn", READ, TOKEN_URL, 5L);
    poll(1);
    call("enableFrictionlessRequests", true);
    // With frictionless requests enabled, the dialog reports frictionless as 1, although 0 was
    // passed.
    assertEquals(1, call("dialog", "apprequests", new String[] {"message", "frictionless"}, new String[] {"hi", "0"}, 11L));
    GraphServer.answerDialog();
    List<NativeEngine.Call> calls = NativeEngine.pollUntil(this::pollQuietly, 1);
    assertEquals("onDialogComplete", calls.get(0).method);
    // args[1] and args[2] hold the result's keys and values as parallel arrays, so each value is
    // found at its key's position.
    List<Object> keys = Arrays.asList((Object[]) calls.get(0).args[1]);
    List<Object> values = Arrays.asList((Object[]) calls.get(0).args[2]);
    assertEquals("hi", values.get(keys.indexOf("message")));
    assertEquals("1", values.get(keys.indexOf("frictionless")));
    call("enableFrictionlessRequests", false);
    // After disabling, the next dialog gets number 2, and its cancel reports that number with id
    // 12.
    assertEquals(2, call("dialog", "apprequests", new String[] {"frictionless"}, new String[] {"1"}, 12L));
    GraphServer.answerDialog("answer", "cancel");
    assertEquals("[onDialogCancel(2, 12)]", poll(1));
  }

  @Test
  public void graphRequestsAndUser() throws Exception {
    // Graph requests also give 0 without a session and are numbered apart from dialogs: the POST
    // is 1, the GET is 2, and the feed dialog opened next is dialog 1.
    assertEquals(0, call("requestWithGraphPath", "GET", "me", new String[0], new String[0], 3L));
    call("signIn", READ, TOKEN_URL, 5L);
    poll(1);
    assertEquals(1, call("requestWithGraphPath", "POST", "me/scores", new String[] {"score"}, new String[] {"70"}, 3L));
    poll(1);
    assertEquals(2, call("requestWithGraphPath", "GET", "me/scores", new String[0], new String[0], 4L));
    assertEquals(1, call("dialog", "feed", new String[0], new String[0], 4L));
    // Only one result is awaited, since the feed dialog is never answered; the GET's result is the
    // one that comes.
    String result = poll(1);
    // The GET returns the score of 70 posted before, under a numeric id that isn't fixed.
    assertTrue(result, result.matches("\\[onGraphComplete\\(2, \\{\"data\":\\[\\{\"id\":\"\\d+\",\"score\":\"70\"}]}, 4\\)]"));
    call("requestWithGraphPath", "GET", "me/friends", new String[0], new String[0], 5L);
    // A path the server doesn't support gives an error under request number 3.
    assertEquals("[onGraphError(3, Unsupported get request., 5)]", poll(1));
    call("requestUser", 6L);
    // The user's fields in order, with an empty string for the one the server holds as null.
    assertEquals("[onRequestUserComplete(1001, Ann Lee, Ann, Lee, https://example.test/ann, , 6)]", poll(1));
  }

  @Test
  public void unknownTokenGivesErrors() throws Exception {
    String unknownTokenUrl = "fbconnect://success?access_token=U&expires_in=3600";
    // The server doesn't know token U, yet signIn with it still gives a result, which isn't
    // checked.
    call("signIn", READ, unknownTokenUrl, 5L);
    poll(1);
    // Answered at once while open, so the close that the errors below cause owes it nothing.
    call("signIn", READ, unknownTokenUrl, 6L);
    assertEquals("[onOpenWithReadPermissions(null, 0, 6)]", NativeEngine.take().toString());
    call("dialog", "feed", new String[0], new String[0], 6L);
    GraphServer.answerDialog();
    call("requestWithGraphPath", "GET", "me", new String[0], new String[0], 7L);
    call("requestUser", 8L);
    // Each request fails with the server's token error; the results are sorted because they may
    // arrive in any order.
    List<String> results = new java.util.ArrayList<String>();
    for (NativeEngine.Call each : NativeEngine.pollUntil(this::pollQuietly, 3)) {
      results.add(each.toString());
    }
    java.util.Collections.sort(results);
    assertEquals("[onDialogError(1, Invalid OAuth access token., 6), onGraphError(1, Invalid OAuth access token., 7), "
        + "onRequestUserError(Invalid OAuth access token., 8)]", results.toString());
  }
}
