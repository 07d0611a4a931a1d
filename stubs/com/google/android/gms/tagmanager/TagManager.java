/*
 * Stand-in for Google Tag Manager, an analytics service that no registry here serves. It makes
 * no network calls: events pushed on its data layer go nowhere but the log, when verbose.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

public class TagManager {

    private static TagManager sInstance;

    private final DataLayer mDataLayer = new DataLayer();

    private TagManager() {
    }

    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager();
        }
        return sInstance;
    }

    public void setVerboseLoggingEnabled(boolean enable) {
        mDataLayer.mVerbose = enable;
    }

    public DataLayer getDataLayer() {
        return mDataLayer;
    }
}
