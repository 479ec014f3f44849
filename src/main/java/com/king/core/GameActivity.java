/*
 * The game's main activity. It makes itself the activity that GameLib holds and hands activity
 * results, new intents, resume and destroy on to every registered GameActivityListener.
 */
package com.king.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameActivity extends Activity {
  // Copied on write, so a listener may remove itself while the activity hands something on.
  private final List<GameActivityListener> mListeners = new CopyOnWriteArrayList<GameActivityListener>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GameLib.mContext = this;
  }

  public void addListener(GameActivityListener listener) {
    mListeners.add(listener);
  }

  public void removeListener(GameActivityListener listener) {
    mListeners.remove(listener);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    for (GameActivityListener listener : mListeners) {
      listener.onGameActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    for (GameActivityListener listener : mListeners) {
      listener.onGameActivityIntent(intent);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    for (GameActivityListener listener : mListeners) {
      listener.onGameActivityResume();
    }
  }

  @Override
  protected void onDestroy() {
    for (GameActivityListener listener : mListeners) {
      listener.onGameActivityDestroy();
    }
    super.onDestroy();
  }
}
