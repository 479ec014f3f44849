/*
 * Stand-in for the native game engine, which can't run here. The Robolectric shadows beside it
 * take the calls of the project's native methods and record them here with their arguments, so
 * the example and the tests read what the engine would have received. It holds no logic of the
 * project's own.
 */
package com.king.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeEngine {
  /** One native call: the class that made it, the method and its arguments. */
  public static final class Call {
    public final String caller;
    public final String method;
    public final Object[] args;

    Call(Class<?> caller, String method, Object[] args) {
      this.caller = caller.getName();
      this.method = method;
      this.args = args;
    }

    @Override
    public String toString() {
      StringBuilder text = new StringBuilder(method).append('(');
      for (int i = 0; i < args.length; i++) {
        text.append(i == 0 ? "" : ", ")
            .append(args[i] instanceof Object[] ? Arrays.toString((Object[]) args[i]) : String.valueOf(args[i]));
      }
      return text.append(')').toString();
    }
  }

  private static final List<Call> calls = new ArrayList<Call>();

  private NativeEngine() {}

  static synchronized void record(Class<?> caller, String method, Object... args) {
    calls.add(new Call(caller, method, args));
  }

  /**
   * Does what the engine does each frame, running the main looper and then poll, until the given
   * number of calls has been recorded or ten seconds have passed; then takes them.
   */
  public static List<Call> pollUntil(Runnable poll, int count) throws InterruptedException {
    for (int i = 0; i < 1000 && size() < count; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      poll.run();
      Thread.sleep(10);
    }
    return take();
  }

  private static synchronized int size() {
    return calls.size();
  }

  /** Returns the calls recorded since the last take and forgets them. */
  public static synchronized List<Call> take() {
    List<Call> taken = new ArrayList<Call>(calls);
    calls.clear();
    return taken;
  }
}
