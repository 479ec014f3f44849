/*
 * A local notification as the engine describes it.
 */
package com.king.usdk.notification;

public class LocalNotification {
  public String text;
  public String title;
  public String trackingType;
  public String titleKey;
  public String mediaPath;
  public String backgroundPath;
  public int textColor;
}
