package com.king.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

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
  private static final String[] READ = {"public_profile", "email"};
  private static final String TOKEN_URL = "fbconnect://success?access_token=T&expires_in=3600";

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
    org.robolectric.shadows.ShadowLog.stream = System.out;
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    game = Robolectric.setupActivity(GameActivity.class);
    graph = GraphServer.start();
    graph.addUser("1001", "Ann Lee", "Ann", "Lee", "https://example.test/ann", null);
    graph.giveToken("T", "1001");
    lib = libClass.getConstructor(long.class).newInstance(7L);
    call("setAppId", "4242");
    NativeEngine.take();
  }

  @After
  public void stop() throws Exception {
    // The SDK keeps its first context, and with it the token cache, from one test to the next.
    call("signOutClearCache");
    call("destroy");
    graph.close();
  }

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

  private String poll(int count) throws Exception {
    return NativeEngine.pollUntil(() -> {
      try {
        call("poll");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }, count).toString();
  }

  /** Runs the login screen that GameActivity started and lets its user answer it. */
  private void answerLoginScreen(String... input) throws Exception {
    ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
    assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
    ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
    shadowOf(login.get()).setCallingPackage(game.getPackageName());
    login.setup();
    GraphServer.answerDialog(input);
    for (int i = 0; i < 1000 && !login.get().isFinishing(); i++) {
      shadowOf(android.os.Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    ShadowActivity result = shadowOf(login.get());
    shadowOf(game).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
  }

  @Test
  public void signInWithTokenUrlOpensSessionWithThatToken() throws Exception {
    call("signIn", READ, TOKEN_URL, 5L);
    assertEquals("[onOpenWithReadPermissions(null, 0, 5)]", poll(1));
    assertTrue((Boolean) call("isSessionValid"));
    assertEquals("T", call("getAccessToken"));
    assertEquals("3.23.1", call("getSdkVersion"));
    call("signIn", READ, TOKEN_URL, 6L);
    assertEquals("[onOpenWithReadPermissions(null, 0, 6)]", NativeEngine.take().toString());
  }

  @Test
  public void signInThroughLoginScreen() throws Exception {
    call("signIn", READ, null, 5L);
    answerLoginScreen("user", "1001");
    assertEquals("[onOpenWithReadPermissions(null, 0, 5)]", poll(1));
    assertTrue((Boolean) call("hasPermissions", (Object) new String[] {"email"}));
    assertFalse((Boolean) call("hasPermissions", (Object) new String[] {"email", "publish_actions"}));
  }
}
