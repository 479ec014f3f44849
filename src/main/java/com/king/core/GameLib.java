/*
 * Holds the running game activity for the classes that the engine creates over JNI.
 */
package com.king.core;

public class GameLib {
  public static GameActivity mContext;
}
