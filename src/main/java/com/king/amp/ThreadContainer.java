/*
 * Keeps a native container address and, after a delay, passes it to native execute on the Android
 * main thread with a task id. Every access to the address locks this instance, so once
 * resetContainer zeroes it, tasks still queued skip the native call.
 */
package com.king.amp;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

@Keep
public class ThreadContainer {
    private long mContainerAddr;

    public ThreadContainer(long containerAddr) {
        synchronized (this) {
            mContainerAddr = containerAddr;
        }
    }

    public void resetContainer() {
        synchronized (this) {
            mContainerAddr = 0;
        }
    }

    @SuppressWarnings("unused")
    public void invokeOnMainThread(long delayMillis, final String id) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (ThreadContainer.this) {
                    // Zero means reset, and the check and the call share one lock, so a reset
                    // cannot land between them.
                    if (mContainerAddr != 0) {
                        execute(mContainerAddr, id);
                    }
                }
            }
        }, delayMillis);
    }

    /**
     * @param containerAddr address of the container on the native side
     * @param id            the task's identifier
     */
    public static native void execute(long containerAddr, String id);
}
