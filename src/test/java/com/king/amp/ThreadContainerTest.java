/*
 * Checks, under Robolectric's paused main looper, that a task given to invokeOnMainThread reaches
 * the engine as an execute call only once its delay has passed, and that resetContainer drops a
 * task still queued. Each test first takes whatever calls were already recorded.
 */
package com.king.amp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.king.engine.NativeEngine;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadContainerTest {
  @Test
  public void executesOnMainThreadAfterDelay() {
    NativeEngine.take();
    ThreadContainer container = new ThreadContainer(42);
    container.invokeOnMainThread(100, "task");
    // 99 ms is one short of the delay, so nothing may have run yet; the next 1 ms reaches it
    // exactly.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
    assertTrue(NativeEngine.take().isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals("[execute(42, task)]", NativeEngine.take().toString());
  }

  @Test
  public void resetContainerDropsQueuedTasks() {
    NativeEngine.take();
    ThreadContainer container = new ThreadContainer(42);
    container.invokeOnMainThread(0, "task");
    container.resetContainer();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList(), NativeEngine.take());
  }
}
