/*
 * Times how long a broadcast (Firebase push) handler takes and reacts when it runs too long. start
 * registers a FirebaseAction in TaskManager under the intent's hashCode and posts it to fire after
 * a configured delay. If endAsync removes and finishes the action first, a report is sent only
 * when the cost passed a server threshold. If the delay elapses first, run reports a stack and,
 * depending on processFirebasePush, finishes the receiver's pending result or exits the app.
 * startAsync and endAsync find the action only when the object passed has the same hashCode as the
 * intent given to start.
 */
package com.cd.anr.hooker.checker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cd.anr.hooker.config.MyConfig;
import com.cd.anr.hooker.util.CommonUtils;
import com.tormelin.shennong.SnNetworHelper;
import com.tormelin.shennong.config.SnServerConfig;
import com.tencent.matrix.util.MatrixLog;
import com.tencent.matrix.util.ReflectUtils;
import com.tencent.matrix.util.StackUtil;

import java.lang.reflect.Field;

public class FirebasePushHooker {
    private static final String TAG = "Matrix.FirebasePushHooker";

    /**
     * Per-broadcast watch state. addDelayWorker fills the flags, intent and pendingResult,
     * startAsync adds threadRef and realTime, and finish clears the references.
     */
    public static class FirebaseAction extends TaskManager.DelayAction {

        public boolean isForeground = false;
        public boolean isOrderedBroadcast = false;
        public Thread threadRef;
        public Object pendingResult;
        public Intent intent;
        /**
         * Zero until updateRealTime runs, so getRealTime stays meaningless for handlers that never
         * call startAsync.
         */
        private long realTime = 0L;

        public FirebaseAction(String key, long millis) {
            super(key, MyConfig.INSTANCE.firebaseBackTaskWay(), millis);
        }

        @Override
        public void finish() {
            super.finish();
            //上报
            long costTime = getCostTime();
            // A threshold of zero or less turns off the end report. For example, a threshold of
            // 3000 with a cost of 4500 reports, and a cost of 2500 does not.
            long firebasePushReportTime = SnServerConfig.INSTANCE.getInt("firebasePushReportTime");
            MatrixLog.i(TAG, "FirebasePush finish --> costTime : " + costTime + ", firebasePushReportTime : " + firebasePushReportTime + ", key : " + key);
            if (firebasePushReportTime > 0 && costTime > firebasePushReportTime) {
                long delayTime = MyConfig.INSTANCE.firebasePushDelayTime();
                String stack = StackUtil.getMainThreadJavaStackTrace();
                CommonUtils.INSTANCE.reportData("firebasePushTimeout",
                        "end -> delayTime:" + delayTime + ",costTime:" + costTime
                                + ",reportTime:" + firebasePushReportTime
                                + ",isOrdered:" + isOrderedBroadcast
                                + ",isFg:" + isForeground
                                + ",brTime:" + getRealTime()
                                + ",firebaseBackTaskWay:" + MyConfig.INSTANCE.firebaseBackTaskWay()
                                + ",useCountTimeWay:" + MyConfig.INSTANCE.useCountTimeWay()
                                + ",stacks:" + stack, "", 3, 0, 0, costTime);
            }
            // Drops the intent, thread and pending result so the finished action no longer holds
            // them.
            pendingResult = null;
            threadRef = null;
            intent = null;
            key = null;
        }

        public long getRealTime() {
            // Time from beginTime to the startAsync call. If updateRealTime never ran, this is
            // -beginTime.
            return realTime - beginTime;
        }

        public void updateRealTime() {
            realTime = CommonUtils.INSTANCE.getStartTime();
        }

        @Override
        public void run() {
            long costTime = getCostTime();
            MatrixLog.i(TAG, "FirebaseWorker::run --> beginTime : " + beginTime + ", costTime : " + costTime
                    + ", isCancel : " + isCancel + ", key : " + key);

            // A cancelled action neither reports nor finishes or exits anything.
            if (isCancel) {
                return;
            }
            Thread threadRef = this.threadRef;
            long delayTime = MyConfig.INSTANCE.firebasePushDelayTime();
            int processFirebasePush = MyConfig.INSTANCE.processFirebasePush();
            // Only mode 2 starts with isFinish true, and isFinishApp may then change it based on
            // whether the app is in the foreground.
            boolean isFinish = processFirebasePush == 2;
            isFinish = MyConfig.INSTANCE.isFinishApp(isFinish, SnNetworHelper.getInstance().isAppForeground());
            // threadRef is set only by startAsync. When present, its stack shows where the async
            // work is stuck; otherwise the main thread's stack is sent under the "processDelay1"
            // prefix.
            if (threadRef != null) {
                String fstacks = StackUtil.getStack(threadRef.getStackTrace());
                CommonUtils.INSTANCE.reportData("firebasePushTimeout",
                        "processDelay:" + processFirebasePush
                                + ",isFinish:" + isFinish
                                + ",isCancel:" + isCancel
                                + ",delayTime:" + delayTime + ",costTime:" + costTime
                                + ",isOrdered:" + isOrderedBroadcast
                                + ",isFg:" + isForeground
                                + ",brTime:" + getRealTime()
                                + ",firebaseBackTaskWay:" + MyConfig.INSTANCE.firebaseBackTaskWay()
                                + ",useCountTimeWay:" + MyConfig.INSTANCE.useCountTimeWay()
                                + ",fstacks : " + fstacks, "", 3, 0, 0, costTime);
            } else {
                String mstacks = StackUtil.getMainThreadJavaStackTrace();
                CommonUtils.INSTANCE.reportData("firebasePushTimeout",
                        "processDelay1:" + processFirebasePush
                                + ",isFinish:" + isFinish
                                + ",isCancel:" + isCancel
                                + ",delayTime:" + delayTime + ",costTime:" + costTime
                                + ",isOrdered:" + isOrderedBroadcast
                                + ",isFg:" + isForeground
                                + ",brTime:" + getRealTime()
                                + ",firebaseBackTaskWay:" + MyConfig.INSTANCE.firebaseBackTaskWay()
                                + ",useCountTimeWay:" + MyConfig.INSTANCE.useCountTimeWay()
                                + ",mstacks : " + mstacks, "", 3, 0, 0, costTime);
            }
            // Mode 1 finishes the held pending result and mode 2 exits only if isFinish holds. Any
            // other value goes to exitAppWhenBackground.
            if (processFirebasePush == 1) {
                finishPendingResult(pendingResult);
            } else if (processFirebasePush == 2) {

                if (isFinish) {
                    CommonUtils.INSTANCE.exitApp();
                }
            } else {
                CommonUtils.INSTANCE.exitAppWhenBackground();
            }

        }
    }

    /**
     * Does nothing for null or for objects that are not a BroadcastReceiver.PendingResult. Any
     * reflection failure is printed and swallowed.
     */
    public static void finishPendingResult(Object pendingResult) {
        if (pendingResult == null) {
            return;
        }
        if (pendingResult instanceof BroadcastReceiver.PendingResult) {
            try {
                ReflectUtils.invoke(BroadcastReceiver.PendingResult.class, "finish", pendingResult);
                // The mFinished Field is looked up once and cached in a static. A failed lookup is
                // retried on the next call.
                if (mFinishedField == null) {
                    mFinishedField = ReflectUtils.getField(BroadcastReceiver.PendingResult.class, "mFinished");
                }
                if (mFinishedField != null) {
                    // After finish runs, mFinished is written back to false, so the object reads
                    // as unfinished afterwards.
                    mFinishedField.set(pendingResult, false);
                }
                MatrixLog.i(TAG, "finishPendingResult -->  ");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private static FirebaseAction addDelayWorker(Intent intent, Object that, long millis) {
        // Foreground broadcasts carry FLAG_RECEIVER_FOREGROUND. The flag is only reported, not
        // used for timing.
        boolean isForeground = (intent.getFlags() & Intent.FLAG_RECEIVER_FOREGROUND) != 0;
        boolean isOrderedBroadcast = false;
        if (that instanceof BroadcastReceiver) {
            isOrderedBroadcast = ((BroadcastReceiver) that).isOrderedBroadcast();
        }
        // The key is the intent's hashCode as a string, which startAsync and endAsync must
        // reproduce from the object they receive.
        String key = "" + intent.hashCode();
        MatrixLog.i(TAG, "FirebasePush addDelayWorker --> isForeground : " + isForeground
                + ", isOrderedBroadcast : " + isOrderedBroadcast
                + ", key : " + key);
        FirebaseAction delayWork = new FirebaseAction(key, millis);
        delayWork.isForeground = isForeground;
        delayWork.isOrderedBroadcast = isOrderedBroadcast;
        delayWork.intent = intent;
        // Read reflectively from the receiver's mPendingResult field. This stays null when the
        // field cannot be read.
        delayWork.pendingResult = getValueByReflect(that, "mPendingResult", null);
        TaskManager.add(key, delayWork);
        return delayWork;
    }

    /**
     * 某些可能异步调用的写在onStart方法里，这种情况下就无法处理的，后续可能需要手动在方法执行完成后调用endAsync
     */
    public static void start(Object that, Context ctx, Intent intent) {

        if (intent == null) {
            return;
        }
        // TaskManager gets the application context before any action is posted.
        if (ctx != null && ctx.getApplicationContext() != null) {
            TaskManager.initWorkManager(ctx.getApplicationContext());
        }
        if (SnServerConfig.INSTANCE.isConfigLoaded()) {
            long delayTime = MyConfig.INSTANCE.firebasePushDelayTime();
            MatrixLog.i(TAG, "FirebasePush start --> delayTime : " + delayTime);
            // With config loaded, delays under 5000 ms disable the watch. For example, 3000
            // returns with nothing registered.
            if (delayTime < 5000) {
                return;
            }
            FirebaseAction delayWork = addDelayWorker(intent, that, delayTime);
            delayWork.checkTime();
            delayWork.post();
        } else {
            // Until server config has loaded, a fixed 50000 ms delay is used.
            FirebaseAction delayWork = addDelayWorker(intent, that, 50000L);
            delayWork.checkTime();
            delayWork.post();
        }
    }

    /*
    如果是异步处理，在开始之后和结束之前加上下面调用
     */
    public static void startAsync(Object that) {
        if (that == null) {
            return;
        }
        String key = "" + that.hashCode();
        MatrixLog.i(TAG, "FirebasePush startAsync --> key : " + key);
        // The entry under this key is expected to be a FirebaseAction. A missing entry is ignored.
        FirebaseAction action = (FirebaseAction) TaskManager.get(key);
        if (action != null) {
            // Records the start moment and the worker thread, so a timeout report shows this
            // thread's stack instead of the main thread's.
            action.updateRealTime();
            action.threadRef = Thread.currentThread();
        }
    }

    /*
    如果是异步处理，在开始之后和结束之前加上下面调用
    */
    public static void endAsync(Object that) {
        if (that == null) {
            return;
        }
        String key = "" + that.hashCode();
        MatrixLog.i(TAG, "FirebasePush endAsync --> key : " + key);
        // Removing before finish means later lookups with this key find nothing. finish then
        // reports only if the cost exceeded the threshold.
        FirebaseAction action = (FirebaseAction) TaskManager.remove(key);
        if (action != null) {
            action.finish();
        }
    }

    /**
     * Reflection caches shared by every call. They are filled lazily and never reset.
     */
    private static Field mPendingResultField;
    private static Field mFinishedField;

    public static <T> T getValueByReflect(Object that, String name, T defaultValue) {
        if (that == null || name == null) {
            return defaultValue;
        }
        // The Field is resolved once from the first object's class and the given name, then reused
        // for every later call regardless of name or class.
        if (mPendingResultField == null) {
            mPendingResultField = ReflectUtils.getField(that.getClass(), name);
        }
        if (mPendingResultField != null) {
            try {
                // An unchecked cast. A get on an object whose class lacks the cached field throws,
                // is logged, and yields defaultValue.
                return (T) mPendingResultField.get(that);
            } catch (Throwable e) {
                MatrixLog.e(TAG, "getValueByReflect --> " + e);
            }
        }
        return defaultValue;
    }

}
