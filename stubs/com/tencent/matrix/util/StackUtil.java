// Stands in for Tencent Matrix's com.tencent.matrix.util.StackUtil (not served here).
package com.tencent.matrix.util;

import android.os.Looper;

public class StackUtil {

    public static String getMainThreadJavaStackTrace() {
        return getStack(Looper.getMainLooper().getThread().getStackTrace());
    }

    /** One frame a line. */
    public static String getStack(StackTraceElement[] trace) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : trace) {
            sb.append("at ").append(element).append('\n');
        }
        return sb.toString();
    }
}
