/*
 * The alarm service that this package's AlarmScheduler names; com.king.notification.AlarmService
 * does the work.
 */
package com.king.usdk.notification;

public class AlarmService extends com.king.notification.AlarmService {
}
