/*
 * Watches two kinds of background-job work for stalls and records what it finds. start() and end()
 * bracket one job run: start posts a JobInfoAction and, if configured, a JobDelayCheckAction.
 * end() removes both from TaskManager by key and finishes them. jobMsgBegin() and jobMsgEnd()
 * bracket one job message the same way with a JobMsgAction, keyed by the shared currentLog. An
 * action that runs before its end call reports the timeout and may exit the app, depending on
 * MyConfig values. A separate path saves small report records in SharedPreferences as a
 * ';'/','-separated string and replays them later through CommonUtils.reportData.
 */
package com.cd.anr.hooker;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cd.anr.hooker.checker.TaskManager;
import com.cd.anr.hooker.config.MyConfig;
import com.cd.anr.hooker.util.CommonUtils;
import com.tormelin.shennong.SnNetworHelper;
import com.tormelin.shennong.config.SnServerConfig;
import com.tormelin.shennong.utils.AppInfoUtils;
import com.tencent.matrix.util.MatrixHandlerThread;
import com.tencent.matrix.util.MatrixLog;
import com.tencent.matrix.util.StackUtil;

public class JobInfoSchedulerServiceHooker {
    private static final String TAG = "Matrix.JobInfoSchedulerServiceHooker";

    /**
     * Both the preferences file name and the key inside it are derived from this one value, so
     * changing it orphans any records already saved.
     */
    private static final String ANRHOOKER_REPORT = "anrhooker_reportdata";
    private static final String ANRHOOKER_REPORT_KEY = ANRHOOKER_REPORT + "_key";
    private static final String JobInfoSchedulerServiceClass = "com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService";

    /**
     * Set by jobMsgBegin and read by jobMsgEnd and postNewAction. It is shared by all calls, so a
     * second jobMsgBegin before the matching end replaces the first key.
     */
    private static String currentLog;

    // Reports the saved data synchronously on the calling thread.
    public static void runReportDatasTask() {
        reportSavedDatas();
    }

    /**
     * The action is registered in TaskManager under params.hashCode() before checkTime and post,
     * so a later end() with the same params object can find it by that key. Two params objects
     * with equal hash codes share one key.
     */
    private static void postNewAction(Object context, Object params, long delayTime) {
        JobInfoAction action = JobInfoAction.newAction(context, params, delayTime);
        action.setLog(currentLog);
        TaskManager.add(action.getKey(), action);
        action.checkTime();
        action.post();
    }

    /**
     * Null context or params skips all work, so a start without usable arguments posts nothing for
     * end() to cancel.
     */
    public static void start(Object context, Object params) {
        if (context == null || params == null) {
            return;
        }

        TaskManager.initWorkManagerEx(context);
        // The delay check is posted before the JobInfoAction and has its own prefixed key and
        // threshold. It runs even when the branch below returns early.
        JobDelayCheckAction.postDelayCheck(params);

        if (SnServerConfig.INSTANCE.isConfigLoaded()) {
            long delayTime = MyConfig.INSTANCE.jobInfoSchedulerServiceDelayTime();
            // With server config loaded, a configured delay under 5000 ms turns the JobInfoAction
            // off entirely. For example, 3000 returns here, while 8000 posts an action with an
            // 8000 ms delay.
            if (delayTime < 5000) {
                return;
            }

            postNewAction(context, params, delayTime);
        } else {
            // Before the server config is loaded, a fixed 59000 ms delay is used instead.
            long delayTime = 59 * 1000;
            postNewAction(context, params, delayTime);
        }
    }

    public static void end(Object context, Object params) {
        if (context == null || params == null) {
            return;
        }

        // The key must match the one built in JobInfoAction.newAction, the empty string plus
        // params.hashCode().
        JobInfoAction action = (JobInfoAction) TaskManager.remove("" + params.hashCode());
        if (action != null) {
            action.finish();
        }

        JobDelayCheckAction.finishAction(params);
    }

    /**
     * Returns the saved record string, or an empty string when there is no application, no
     * preferences, no stored value, or any Throwable.
     */
    public static String getReportData() {
        String result = "";
        try {
            Context app = AppInfoUtils.getApplication();
            if (app == null) {
                MatrixLog.i(TAG, "getReportData --> app == null ");
                return result;
            }

            SharedPreferences sp = app.getSharedPreferences(ANRHOOKER_REPORT, Context.MODE_PRIVATE);
            if (sp == null) {
                MatrixLog.i(TAG, "getReportData --> sp == null ");
                return result;
            }

            result = sp.getString(ANRHOOKER_REPORT_KEY, "");
        } catch (Throwable t) {
            MatrixLog.e(TAG, "getReportData --> error : " + t);
        }

        return result;
    }

    /**
     * Each record is sent through CommonUtils.reportData, and then the whole store is cleared. For
     * example, "n,x,1000,250" reports name n, detail x, timestamp 1000 and cost 250.
     */
    private static void reportSavedDatas() {
        String data = getReportData();
        MatrixLog.i(TAG, "reportDatas --> data : " + data);

        if (TextUtils.isEmpty(data)) {
            return;
        }

        String[] array = data.split(";");
        if (array != null && array.length > 0) {
            for (String line : array) {
                try {
                    String[] item = line.split(",");
                    // A record whose split does not give exactly four fields is dropped silently,
                    // for example when a name contains a comma. A non-numeric time field throws
                    // and is caught below, so one bad record never stops the rest.
                    if (item != null && item.length == 4) {
                        String name = item[0];
                        String detail = item[1];
                        long timeStamp = Long.parseLong(item[2]);
                        long costTime = Long.parseLong(item[3]);
                        CommonUtils.INSTANCE.reportData(name, detail, "", 3, 0, 0, costTime, timeStamp);
                    }
                } catch (Throwable t) {
                    MatrixLog.e(TAG, "reportDatas --> " + t);
                }
            }
        }

        // The store is cleared even when some records were skipped or failed to parse, so those
        // records are not retried.
        saveReportData("");
    }

    /**
     * Unlike runReportDatasTask, this method hands the work to the Matrix default handler and
     * returns at once.
     */
    public static void reportDatas() {
        MatrixHandlerThread.getDefaultHandler().post(new Runnable() {
            @Override
            public void run() {
                reportSavedDatas();
            }
        });
    }

    public static void saveReportData(String data) {
        MatrixLog.i(TAG, "saveReportData --> data : " + data);

        Context app = AppInfoUtils.getApplication();
        if (app == null) {
            return;
        }

        // Null is ignored, but an empty string is stored, which is how reportSavedDatas clears the
        // records.
        if (data == null) {
            return;
        }

        SharedPreferences sp = app.getSharedPreferences(ANRHOOKER_REPORT, Context.MODE_PRIVATE);
        if (sp != null) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following getReportData already sees the new value.
            sp.edit().putString(ANRHOOKER_REPORT_KEY, data).apply();
        }
    }

    /**
     * Appends one record of name, action, current time in ms and cost. This is a read-modify-write
     * of the whole string with no locking.
     */
    public static void saveReportData(String name, String action, long costTime) {
        // Entries are separated by ';', fields by ','.
        StringBuilder sb = new StringBuilder(getReportData());
        if (sb.length() > 0) {
            sb.append(";");
        }

        // Null name or action is written as the text "null". Field text that contains ',' or ';'
        // breaks the four-field parse in reportSavedDatas.
        sb.append(name + "").append(",")
                .append(action + "").append(",")
                .append(System.currentTimeMillis()).append(",")
                .append(costTime);
        saveReportData(sb.toString());
    }

    public static void jobMsgBegin(String log) {
        currentLog = log;
        if (SnServerConfig.INSTANCE.isConfigLoaded()) {
            int delayTime = MyConfig.INSTANCE.jobServiceMsgDelayTime();
            // With server config loaded, delays under 4000 ms disable the message watch. Without
            // config, a fixed 5000 ms is used.
            if (delayTime >= 4000) {
                JobMsgAction jobMsgAction = new JobMsgAction(currentLog, delayTime);
                TaskManager.add(jobMsgAction.getKey(), jobMsgAction);
                jobMsgAction.checkTime();
                jobMsgAction.post();
            }
        } else {
            JobMsgAction jobMsgAction = new JobMsgAction(currentLog, 5000);
            TaskManager.add(jobMsgAction.getKey(), jobMsgAction);
            jobMsgAction.checkTime();
            jobMsgAction.post();
        }
    }

    /**
     * The log argument is not used. Removal uses currentLog, so this pairs with the most recent
     * jobMsgBegin.
     */
    public static void jobMsgEnd(String log) {
        if (TextUtils.isEmpty(currentLog)) {
            return;
        }

        JobMsgAction action = (JobMsgAction) TaskManager.remove(currentLog);
        if (action != null) {
            action.finish();
        }
    }

    public static class JobMsgAction extends TaskManager.DelayAction {

        public JobMsgAction(String key, long myDelayTime) {
            super(key, MyConfig.INSTANCE.jobMsgBackTaskWay(), myDelayTime);
        }

        /**
         * A run that was not cancelled first checks the elapsed cost against the current
         * configured threshold. If the threshold is reached, it reports and may exit the app. If
         * the threshold is not reached, or no server config is loaded, it falls through to
         * exitAppWhenBackground.
         */
        @Override
        public void run() {
            long costTime = getCostTime();
            MatrixLog.i(TAG, "JobMsgAction::run --> costTime : " + costTime + ",isCancel:" + isCancel + ", key : " + key);
            if (isCancel) {
                return;
            }

            String stacks = StackUtil.getMainThreadJavaStackTrace();
            if (SnServerConfig.INSTANCE.isConfigLoaded()) {
                int delayTime = MyConfig.INSTANCE.jobServiceMsgDelayTime();
                if (costTime >= delayTime) {
                    int msgFinish = MyConfig.INSTANCE.processJobServiceMsg();
                    boolean isForeground = SnNetworHelper.getInstance().isAppForeground();

                    // Any positive processJobServiceMsg value requests a finish. The value 1 hands
                    // that choice, together with foreground state, to isFinishApp.
                    boolean isFinish = msgFinish > 0;
                    if (msgFinish == 1) {
                        isFinish = MyConfig.INSTANCE.isFinishApp(isFinish, isForeground);
                    }
                    CommonUtils.INSTANCE.reportData("jobServiceMsgTimeout", "processJobServiceMsg:" + msgFinish + ",isFinish:" + isFinish + ",isAppForeground:" + isForeground + ",isCancel:" + isCancel + ",delayTime:" + delayTime + ",costTime:" + costTime + ",jobMsgBackTaskWay:" + MyConfig.INSTANCE.jobMsgBackTaskWay() + ",useCountTimeWay:" + MyConfig.INSTANCE.useCountTimeWay() + ",stacks:" + stacks, key, 3, 0, 0, 5 * 1000);

                    if (isFinish) {
                        CommonUtils.INSTANCE.exitApp();
                        return;
                    }
                }
            } else {
                // Without server config, the report carries fixed setting values, and the method
                // continues to the background-only exit below rather than calling exitApp.
                boolean isForeground = SnNetworHelper.getInstance().isAppForeground();
                CommonUtils.INSTANCE.reportData("jobServiceMsgTimeout", "processJobServiceMsg:3,isFinish:true,isAppForeground:" + isForeground + ",isCancel:" + isCancel + ",delayTime:5000,costTime:" + costTime + ",jobMsgBackTaskWay:" + MyConfig.INSTANCE.jobMsgBackTaskWay() + ",useCountTimeWay:" + MyConfig.INSTANCE.useCountTimeWay() + ",stacks:" + stacks, key, 3, 0, 0, 5 * 1000);
            }
            CommonUtils.INSTANCE.exitAppWhenBackground();
        }
    }

    public static class JobDelayCheckAction extends TaskManager.DelayAction {

        public JobDelayCheckAction(String key, long myDelayTime) {
            super(key, MyConfig.INSTANCE.jobMsgBackTaskWay(), myDelayTime);
            MatrixLog.i(TAG, "JobDelayCheckAction --> key : " + key + ", delayTime : " + myDelayTime);
        }

        public static void finishAction(Object params) {
            if (params == null) {
                return;
            }

            // The prefix keeps this key separate from the bare hash-code key of JobInfoAction for
            // the same params in TaskManager.
            String key = "JobDelayCheckAction_" + params.hashCode();
            MatrixLog.i(TAG, "finishAction --> key : " + key);
            JobDelayCheckAction action = (JobDelayCheckAction) TaskManager.remove(key);
            if (action != null) {
                action.finish();
            }
        }

        private static void postAction(Object params, long delayTime) {
            String key = "JobDelayCheckAction_" + params.hashCode();
            JobDelayCheckAction action = new JobDelayCheckAction(key, delayTime);
            TaskManager.add(key, action);
            action.checkTime();
            action.post();
        }

        /**
         * This check is only posted when server config is loaded and the configured delay is at
         * least 4000 ms.
         */
        public static void postDelayCheck(Object params) {
            if (params == null) {
                return;
            }
            if (SnServerConfig.INSTANCE.isConfigLoaded()) {
                long delayTime = MyConfig.INSTANCE.jobServiceDelayCheckTime();
                if (delayTime < 4000) {
                    return;
                }

                postAction(params, delayTime);
            }
        }

        @Override
        public void run() {
            long costTime = getCostTime();
            MatrixLog.i(TAG, "JobDelayCheckAction::run --> costTime : " + costTime + ",isCancel:" + isCancel + ", key : " + key);
            if (isCancel) {
                return;
            }

            if (SnServerConfig.INSTANCE.isConfigLoaded()) {
                int delayTime = MyConfig.INSTANCE.jobServiceDelayCheckTime();
                if (costTime >= delayTime) {
                    int msgFinish = MyConfig.INSTANCE.processJobServiceMsg();
                    boolean isForeground = SnNetworHelper.getInstance().isAppForeground();

                    // The stack check below can only clear this flag. When msgFinish is 1, the
                    // result is still passed to isFinishApp as its first argument.
                    boolean isFinish = msgFinish > 0;
                    String stacks = StackUtil.getMainThreadJavaStackTrace();
                    // Only finish when the main thread is stuck in the job handler.
                    if (!stacks.contains("JobHandler.handleMessage")) {
                        isFinish = false;
                    }

                    if (msgFinish == 1) {
                        isFinish = MyConfig.INSTANCE.isFinishApp(isFinish, isForeground);
                    }

                    CommonUtils.INSTANCE.reportData("jobServiceCheckTimeout", "processJobServiceMsg:" + msgFinish + ",isFinish:" + isFinish + ",isAppForeground:" + isForeground + ",isCancel:" + isCancel + ",delayTime:" + delayTime + ",costTime:" + costTime + ",jobMsgBackTaskWay:" + MyConfig.INSTANCE.jobMsgBackTaskWay() + ",useCountTimeWay:" + MyConfig.INSTANCE.useCountTimeWay() + ",stacks:" + stacks, key, 3, 0, 0, 5000);

                    if (isFinish) {
                        CommonUtils.INSTANCE.exitApp();
                        return;
                    }
                }
            }
            CommonUtils.INSTANCE.exitAppWhenBackground();
        }
    }

    /**
     * Holds the job's context object and parameters so that run can invoke the scheduler method on
     * them again. finish drops both references.
     */
    public static class JobInfoAction extends TaskManager.DelayAction {
        public Object jobObject;
        public Object jobParameters;

        public JobInfoAction(String key, long myDelayTime) {
            super(key, MyConfig.INSTANCE.jobInfoBackTaskWay(), myDelayTime);
        }

        /**
         * Builds the key from params.hashCode(), which end() must recompute exactly.
         */
        public static JobInfoAction newAction(Object context, Object params, long delayTime) {
            String key = "" + params.hashCode();
            JobInfoAction action = new JobInfoAction(key, delayTime);
            action.jobParameters = params;
            action.jobObject = context;
            return action;
        }

        @Override
        public void run() {
            long costTime = getCostTime();
            MatrixLog.i(TAG, "JobInfoAction::run --> beginTime : " + beginTime + ", costTime : " + costTime + ", key : " + key + ", isCancel : " + isCancel);
            if (isCancel) {
                return;
            }

            // A non-positive beginTime makes run return without reporting or exiting.
            if (beginTime <= 0) {
                return;
            }

            long delayTime = MyConfig.INSTANCE.jobInfoSchedulerServiceDelayTime();
            int processJobInfoSchedulerService = MyConfig.INSTANCE.processJobInfoSchedulerService();
            String stacks = StackUtil.getMainThreadJavaStackTrace();

            // Values 2 and above mark a finish; only 2 lets isFinishApp weigh foreground state.
            // The report is sent whatever the value, before the branch below acts.
            boolean isFinish = processJobInfoSchedulerService >= 2;
            if (processJobInfoSchedulerService == 2) {
                boolean isForeground = SnNetworHelper.getInstance().isAppForeground();

                isFinish = MyConfig.INSTANCE.isFinishApp(isFinish, isForeground);
            }

            CommonUtils.INSTANCE.reportData("jobInfoSchedulerServiceTimeout", "isStopJobService:" + processJobInfoSchedulerService + ",isFinish:" + isFinish + ",isCancel:" + isCancel + ",delayTime:" + delayTime + ",costTime:" + costTime + ",jobInfoBackTaskWay:" + MyConfig.INSTANCE.jobInfoBackTaskWay() + ",useCountTimeWay:" + MyConfig.INSTANCE.useCountTimeWay() + ",log:" + log + ",stacks:" + stacks, "", 3, 0, 0, costTime);

            MatrixLog.i(TAG, "JobInfoAction::run --> delayTime : " + delayTime + ", isFinish : " + isFinish + ", processJobInfoSchedulerService : " + processJobInfoSchedulerService);

            // 1 re-invokes the service's lambda$onStartJob$0 by reflection with the saved objects.
            // 2 exits only if isFinish holds, and 3 always exits. Any other value, including those
            // above 3, goes to exitAppWhenBackground.
            if (processJobInfoSchedulerService == 1) {
                if (jobObject != null && jobParameters != null) {
                    CommonUtils.INSTANCE.invokeMethodByName(JobInfoSchedulerServiceClass, "lambda$onStartJob$0", jobObject, jobParameters);
                }
            } else if (processJobInfoSchedulerService == 2) {
                if (isFinish) {
                    CommonUtils.INSTANCE.exitApp();
                }
            } else if (processJobInfoSchedulerService == 3) {
                CommonUtils.INSTANCE.exitApp();
            } else {
                CommonUtils.INSTANCE.exitAppWhenBackground();
            }
        }

        @Override
        public void finish() {
            // The base class finish runs first, and the cost is read after it.
            super.finish();

            long costTime = getCostTime();

            long reportTime = SnServerConfig.INSTANCE.getInt("jobServiceReportTime");
            MatrixLog.i(TAG, "JobInfoAction::finish --> costTime : " + costTime + ", jobServiceReportTime : " + reportTime + ", key : " + key);

            // A report is sent only when jobServiceReportTime is positive and the job took longer
            // than it. For example, with 10000 configured, a cost of 12000 reports and 9000 does
            // not.
            if (reportTime > 0 && costTime > reportTime) {
                int processJobInfoSchedulerService = SnServerConfig.INSTANCE.getInt("processJobInfoSchedulerService");
                String stacks = StackUtil.getMainThreadJavaStackTrace();

                CommonUtils.INSTANCE.reportData("jobInfoSchedulerServiceTimeout", "end  --> stopJobInfoSchedulerService:" + processJobInfoSchedulerService + ",jobInfoBackTaskWay:" + MyConfig.INSTANCE.jobInfoBackTaskWay() + ",useCountTimeWay:" + MyConfig.INSTANCE.useCountTimeWay() + ",costTime:" + costTime + ",log:" + log + ",stacks : " + stacks, "", 3, 0, 0, 5000);
            }

            // The references are cleared so that a finished action no longer holds the job's
            // objects.
            jobObject = null;
            jobParameters = null;
        }
    }
}
