// Stands in for Tencent Matrix's com.tencent.matrix.util.MatrixHandlerThread (not served here).
package com.tencent.matrix.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class MatrixHandlerThread {
    private static Handler defaultHandler;

    /** A handler on Matrix's one background thread, started at the first call. */
    public static synchronized Handler getDefaultHandler() {
        if (defaultHandler == null) {
            HandlerThread defaultHandlerThread = new HandlerThread("default_matrix_thread");
            defaultHandlerThread.start();
            defaultHandler = new Handler(defaultHandlerThread.getLooper());
        }
        return defaultHandler;
    }

    public static Handler getDefaultMainHandler() {
        // Each call builds a new Handler here; Matrix returns one shared instance.
        return new Handler(Looper.getMainLooper());
    }
}
