/*
 * Engine stand-in: takes ThreadContainer's native execute and records it in NativeEngine.
 */
package com.king.engine;

import com.king.amp.ThreadContainer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ThreadContainer.class)
public class ShadowThreadContainer {
  @Implementation
  protected static void execute(long containerAddr, String id) {
    NativeEngine.record(ThreadContainer.class, "execute", containerAddr, id);
  }
}
