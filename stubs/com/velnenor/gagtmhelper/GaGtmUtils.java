/*
 * Stand-in for the GA/GTM helper library, which no registry serves. Written from its caller,
 * GoogleAnalytics: init() reads the default Tag Manager container that the app ships as a raw
 * resource and reports whether it loaded; pushEvent() puts one event on Tag Manager's data layer.
 * With no network here, no fresher container is ever fetched.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.tagmanager.TagManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class GaGtmUtils {

    public interface OnContainerLoadedListener {
        void onContainerLoaded(boolean success);
    }

    private static GaGtmUtils sInstance;

    private Context mContext;

    private GaGtmUtils() {
    }

    public static synchronized GaGtmUtils getInstance() {
        if (sInstance == null) {
            sInstance = new GaGtmUtils();
        }
        return sInstance;
    }

    /**
     * Loads the default container, a JSON object, from defaultContainerResId. preferFresh and
     * timeoutSeconds only matter for a network fetch, which this stand-in never makes.
     */
    public void init(Context context, String containerId, int defaultContainerResId,
            boolean preferFresh, int timeoutSeconds, OnContainerLoadedListener listener) {
        mContext = context;
        boolean success;
        try (InputStream in = context.getResources().openRawResource(defaultContainerResId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            new JSONObject(out.toString("UTF-8"));
            GaGtmLog.d("Default container loaded for " + containerId);
            success = true;
        } catch (Resources.NotFoundException | IOException | JSONException e) {
            GaGtmLog.e("Default container failed to load for " + containerId, e);
            success = false;
        }
        listener.onContainerLoaded(success);
    }

    public void pushEvent(String category, String action, String label, long value) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("event", "gaEvent");
        event.put("eventCategory", category);
        event.put("eventAction", action);
        event.put("eventLabel", label);
        event.put("eventValue", value);
        TagManager.getInstance(mContext).getDataLayer().push(event);
    }
}
