/*
 * Lets the ANR watchdog checks schedule delayed actions and find them again by key. Callers
 * register a DelayAction with add and post it on a handler. Later they look it up or remove it and
 * call finish, which cancels the pending run. The worker thread is made once by initWorkManager,
 * and until then every action runs on the Matrix default handler, whatever its way.
 */
package com.cd.anr.hooker.checker;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.cd.anr.hooker.util.CommonUtils;
import com.tencent.matrix.util.MatrixHandlerThread;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the pending watchdog actions by key, and the background worker that actions with a
 * non-zero back task way are posted on.
 */
public class TaskManager {
    /**
     * Synchronized so actions can be added and removed from any thread; adding under a key already
     * present replaces the earlier action.
     */
    private static final Map<String, DelayAction> actions = Collections.synchronizedMap(new HashMap<>());

    private static Handler workHandler;

    public static void add(String key, DelayAction action) {
        actions.put(key, action);
    }

    public static DelayAction get(String key) {
        return actions.get(key);
    }

    public static DelayAction remove(String key) {
        // Returns the removed action, or null when none was held under key; the action itself is
        // not cancelled here.
        return actions.remove(key);
    }

    public static synchronized void initWorkManager(Context context) {
        // The method is synchronized, so concurrent callers make only one worker thread.
        if (workHandler == null) {
            HandlerThread thread = new HandlerThread("anr_hooker_worker");
            thread.start();
            workHandler = new Handler(thread.getLooper());
        }
    }

    /**
     * Takes the hooked object as it comes (a service); only a Context starts the worker.
     */
    public static void initWorkManagerEx(Object context) {
        if (context instanceof Context) {
            initWorkManager((Context) context);
        }
    }

    public abstract static class DelayAction implements Runnable {
        protected String key;
        /**
         * Volatile so that run, on the handler thread, sees a finish made on another thread.
         */
        protected volatile boolean isCancel = false;
        protected long beginTime = 0L;
        protected String log;
        private final int backTaskWay;
        private final long delayTime;
        private Handler handler;

        public DelayAction(String key, int backTaskWay, long delayTime) {
            this.key = key;
            this.backTaskWay = backTaskWay;
            this.delayTime = delayTime;
        }

        public String getKey() {
            return key;
        }

        public void setLog(String log) {
            this.log = log;
        }

        public void checkTime() {
            beginTime = CommonUtils.INSTANCE.getStartTime();
        }

        public long getCostTime() {
            return CommonUtils.INSTANCE.getStartTime() - beginTime;
        }

        /**
         * Way 0 posts on the Matrix handler thread; other ways on the worker, once
         * initWorkManager has made it.
         */
        public void post() {
            // The chosen handler is kept so finish removes the run from the same queue. Example:
            // way 1 before initWorkManager posts on the Matrix handler.
            handler = backTaskWay == 0 || workHandler == null ? MatrixHandlerThread.getDefaultHandler() : workHandler;
            handler.postDelayed(this, delayTime);
        }

        public void finish() {
            isCancel = true;
            // Before post, handler is null and finish only marks the action cancelled.
            if (handler != null) {
                handler.removeCallbacks(this);
            }
        }

        @Override
        public abstract void run();
    }
}
