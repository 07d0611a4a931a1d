/*
 * Stand-in for the log switch of the GA/GTM helper library, which no registry serves. Written
 * from its caller, GoogleAnalytics: enable() turns the helper's own log lines on.
 */
package com.velnenor.gagtmhelper;

import android.util.Log;

public final class GaGtmLog {

    private static final String LOG_TAG = "GaGtmHelper";

    private static boolean sEnabled = false;

    private GaGtmLog() {
    }

    public static void enable(boolean enable) {
        sEnabled = enable;
    }

    static void d(String msg) {
        if (sEnabled) Log.d(LOG_TAG, msg);
    }

    static void e(String msg, Throwable tr) {
        if (sEnabled) Log.e(LOG_TAG, msg, tr);
    }
}
