/*
 * Checks that GameActivity puts itself where both activity helpers find it, and that it hands
 * results, new intents, resume and destroy on to each FacebookLib that registered, while a
 * destroyed one hears nothing more. The libs' log lines under their tag are the evidence:
 * facebookLog reads and then clears them, so each assertion sees only the step before it.
 */
package com.king.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.king.core.activityhelper.ActivityHelper;
import com.king.facebook.FacebookLib;
import com.king.sdk.core.KsdkCoreActivityHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
  private static List<String> facebookLog() {
    List<String> messages = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookLib")) {
      messages.add(item.msg);
    }
    ShadowLog.clear();
    return messages;
  }

  @Test
  public void handsResultIntentResumeAndDestroyToRegisteredFacebookLibs() {
    ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
    GameActivity activity = controller.get();
    assertSame(activity, ActivityHelper.getInstance().getActivity());
    assertSame(activity, KsdkCoreActivityHelper.getInstance().getActivity());
    new FacebookLib(1);
    new com.king.facebook.android.FacebookLib(2);
    // Clears whatever creating the two libs logged.
    facebookLog();

    activity.startActivityForResult(new Intent("login"), 7);
    // Goes through onActivityResult, so both libs log it.
    shadowOf(activity).receiveResult(new Intent("login"), 0, new Intent());
    assertEquals("[onActivityResult(), onActivityResult()]", facebookLog().toString());
    controller.newIntent(new Intent("push"));
    assertEquals("[onGameActivityIntent(), onGameActivityIntent()]", facebookLog().toString());
    // Both libs log results and intents, but only one of them logs a resume and a destroy; these
    // assertions fix that difference.
    controller.pause().resume();
    assertEquals("[onGameActivityResume()]", facebookLog().toString());
    controller.pause().stop().destroy();
    assertEquals("[onGameActivityDestroy()]", facebookLog().toString());
  }

  @Test
  public void destroyedFacebookLibHearsNothingMore() {
    GameActivity activity = Robolectric.setupActivity(GameActivity.class);
    // Created after the activity is set up, so it registers with this activity before it is
    // destroyed.
    new FacebookLib(1).destroy();
    facebookLog();
    activity.startActivityForResult(new Intent("login"), 7);
    shadowOf(activity).receiveResult(new Intent("login"), 0, new Intent());
    assertEquals("[]", facebookLog().toString());
  }
}
