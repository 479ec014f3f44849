/*
 * Robolectric tests of how Share.shareImage reacts to the Messenger install. With no Messenger, or
 * one whose version is below the protocol version, it starts the store page. Otherwise it starts a
 * send intent for result that carries the image, its metadata, the protocol version and the
 * application id. Each test sets up a fresh GameActivity and sets the application id first. The
 * started intents are read back from that activity's shadow in the order they were started.
 */
package com.king.facebookmessenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.facebook.Settings;
import com.king.core.GameActivity;
import com.king.standin.MessengerApp;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  /**
   * Share is built with no arguments, yet its intents are asserted on this shadow, so they are
   * expected to land in the GameActivity set up here.
   */
  private ShadowActivity activity;

  @Before
  public void startGame() {
    activity = shadowOf(Robolectric.setupActivity(GameActivity.class));
    // assertShared expects this id back as the APPLICATION_ID extra.
    Settings.setApplicationId("4242");
  }

  @Test
  public void withoutMessengerOpensItsStorePage() {
    new Share().shareImage("/sdcard/a.png", "{}");
    assertEquals("market://details?id=com.facebook.orca", activity.getNextStartedActivity().getDataString());
  }

  @Test
  public void withMessengerOlderThanItsProtocolOpensItsStorePage() {
    // 20140101 is below 20150314, the PROTOCOL_VERSION the sharing test expects, so an installed
    // but older Messenger gets the same store page as no Messenger at all.
    MessengerApp.install(RuntimeEnvironment.getApplication(), 20140101);
    new Share().shareImage("/sdcard/a.png", "{}");
    assertEquals("market://details?id=com.facebook.orca", activity.getNextStartedActivity().getDataString());
  }

  @Test
  public void eachImageIsSharedForResultWithItsOwnMetadata() {
    MessengerApp.install(RuntimeEnvironment.getApplication(), 20150314);
    new Share().shareImage("/sdcard/a.png", "{\"level\":1}");
    assertShared("/sdcard/a.png", "{\"level\":1}");
    // Each getNextStartedActivityForResult call takes the next intent, so this second check sees
    // b.png and level 2, which shows no metadata is carried over from the first share.
    new Share().shareImage("/sdcard/b.png", "{\"level\":2}");
    assertShared("/sdcard/b.png", "{\"level\":2}");
  }

  private void assertShared(String path, String metaData) {
    ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
    Intent intent = started.intent;
    assertEquals(1, started.requestCode);
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    assertEquals(MessengerApp.PACKAGE, intent.getPackage());
    assertEquals("image/*", intent.getType());
    // The stream extra is the file Uri built from the plain path.
    assertEquals(Uri.fromFile(new File(path)), intent.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals(metaData, intent.getStringExtra("com.facebook.orca.extra.METADATA"));
    assertEquals(20150314, intent.getIntExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 0));
    assertEquals("4242", intent.getStringExtra("com.facebook.orca.extra.APPLICATION_ID"));
  }
}
