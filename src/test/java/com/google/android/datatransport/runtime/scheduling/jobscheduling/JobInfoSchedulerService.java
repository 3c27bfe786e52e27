/*
 * Lets tests see, through lastParams, whether its private lambda was called and with which params.
 */
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

/** Test-only class under the hooked service's name: records what its start lambda is called with. */
public class JobInfoSchedulerService {
    public static Object lastParams;

    private void lambda$onStartJob$0(Object params) {
        lastParams = params;
    }
}
