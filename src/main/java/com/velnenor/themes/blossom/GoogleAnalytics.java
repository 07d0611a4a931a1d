/*
 * Wraps the tag-manager helper as a process-wide singleton that sends analytics events, all under
 * one category. init stores the context and, on its first call only, enables helper logging and
 * starts loading the tag container from the bundled raw resource. pushFirstLaunchEvent reads
 * preferences through that stored context, so init must run before it. Every event goes through
 * pushEvent to the helper with a value of 0. The install event is sent once per install, guarded
 * by a preference flag, and the popup event records whether the user went on to the store.
 */
package com.velnenor.themes.blossom;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tagmanager.TagManager;
import com.velnenor.gagtmhelper.GaGtmLog;
import com.velnenor.gagtmhelper.GaGtmUtils;

public class GoogleAnalytics {

    private static final boolean DEBUG_LOGGING = true;
    private static final String LOG_TAG = GoogleAnalytics.class.getSimpleName();

    public static final String GA_CATEGORY_APPLICATION = "blossom";
    public static final String GA_ACTION_INSTALLED = "installed";
    public static final String GA_ACTION_CASEABLE = "caseable";

    private static final String GA_EVENT_NOT_INTERESTED = "not_interested";
    private static final String GA_EVENT_CONTINUED_TO_STORE = "went_to_store";

    private static final String XPERA_THEME_CONTAINER_ID = "GTM-XXXXXXX";

    private static final String PREF_FIRST_LAUNCH = "first_launch";

    /**
     * Created eagerly and never reassigned to null here, so the null check in getInstance only
     * guards a case this class does not produce.
     */
    private static GoogleAnalytics sInstance = new GoogleAnalytics();

    private boolean mIsInitialized = false;
    private Context mContext;

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * Each call replaces the stored context, but logging setup and the container load run only on
     * the first call. It returns this so calls can be chained, as in
     * init(...).pushFirstLaunchEvent().
     */
    public GoogleAnalytics init(Context context) {
        mContext = context;
        if (!mIsInitialized) {
            if (DEBUG_LOGGING) {
                GaGtmLog.enable(true);
            }
            mIsInitialized = true;
            loadGtmContainer();
        }
        return this;
    }

    public void pushFirstLaunchEvent() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing key reads as true, so the first call on a fresh install sends the installed
        // event and clears the flag. commit writes synchronously before the event is pushed, so
        // later calls read false and send nothing.
        if (prefs.getBoolean(PREF_FIRST_LAUNCH, true)) {
            prefs.edit().putBoolean(PREF_FIRST_LAUNCH, false).commit();
            pushEvent(GA_CATEGORY_APPLICATION, GA_ACTION_INSTALLED, "");
        }
    }

    public void pushCaseableEvent(boolean isContinuedToStore) {
        // true is sent with the went-to-store label and false with the not-interested label.
        pushEvent(GA_CATEGORY_APPLICATION, GA_ACTION_CASEABLE, isContinuedToStore ? GA_EVENT_CONTINUED_TO_STORE : GA_EVENT_NOT_INTERESTED);
    }

    private void pushEvent(String category, String action, String label) {
        GaGtmUtils.getInstance().pushEvent(category, action, label, 0L);
    }

    private void loadGtmContainer() {
        if (DEBUG_LOGGING) {
            TagManager tagManager = TagManager.getInstance(mContext);
            tagManager.setVerboseLoggingEnabled(true);
        }
        // The listener only logs whether the container loaded; no other code here waits on it.
        GaGtmUtils.getInstance().init(
                mContext,
                XPERA_THEME_CONTAINER_ID,
                R.raw.gtm_container,
                true,
                2,
                new GaGtmUtils.OnContainerLoadedListener() {
                    @Override
                    public void onContainerLoaded(boolean success) {
                        if (success) {
                            Log.d(LOG_TAG, "Container loaded.");
                        } else {
                            Log.e(LOG_TAG, "Container failed to load.");
                        }
                    }
                });
    }
}
