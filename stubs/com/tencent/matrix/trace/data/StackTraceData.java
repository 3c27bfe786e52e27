// Stands in for Tencent Matrix's com.tencent.matrix.trace.data.StackTraceData (not served here).
package com.tencent.matrix.trace.data;

/** One sampled stack of a thread, with the time it was taken. */
public class StackTraceData {
    public final String stack;
    public final long time;

    public StackTraceData(String stack, long time) {
        this.stack = stack;
        this.time = time;
    }

    @Override
    public String toString() {
        return "[" + time + "] " + stack;
    }
}
