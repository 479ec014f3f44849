/*
 * What GameActivity hands on to the objects that registered with addListener: activity results
 * (the Facebook login and permission screens return through them), new intents, and the
 * activity's resume and destroy, which only some listeners take.
 */
package com.king.core;

import android.content.Intent;

public interface GameActivityListener {
  void onGameActivityResult(int requestCode, int resultCode, Intent data);

  void onGameActivityIntent(Intent intent);

  default void onGameActivityResume() {}

  default void onGameActivityDestroy() {}
}
