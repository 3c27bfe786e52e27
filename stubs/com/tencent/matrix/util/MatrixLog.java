// Stands in for Tencent Matrix's com.tencent.matrix.util.MatrixLog (not served here): writes to android.util.Log.
package com.tencent.matrix.util;

import android.util.Log;

public class MatrixLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
