/*
 * Stand-in for the crash-report service (not rebuilt here): a caught exception is only logged.
 */
package com.tencent.bugly.webank.crashreport;

import android.util.Log;

public class CrashReport {
    public static void postCatchedException(Throwable throwable) {
        Log.e("CrashReport", "caught exception", throwable);
    }
}
