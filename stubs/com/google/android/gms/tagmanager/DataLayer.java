/*
 * Stand-in for Google Tag Manager's data layer (see TagManager): with verbose logging on, each
 * pushed event is logged; nothing is sent.
 */
package com.google.android.gms.tagmanager;

import android.util.Log;

import java.util.Map;

public class DataLayer {

    private static final String LOG_TAG = "GoogleTagManager";

    boolean mVerbose = false;

    DataLayer() {
    }

    public void push(Map<String, Object> update) {
        if (mVerbose) Log.v(LOG_TAG, "Pushed to the data layer: " + update);
    }
}
