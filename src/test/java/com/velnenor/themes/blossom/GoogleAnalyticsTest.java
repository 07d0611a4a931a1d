/*
 * Checks that starting the service twice in one process loads the analytics container only once
 * and pushes the installed event only once. The GoogleAnalytics singleton is cleared first, so the
 * first create loads it and the second reuses it.
 */
package com.velnenor.themes.blossom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsTest {

    @Test
    public void firstStartLoadsContainerAndPushesInstalledOnce() {
        // A fresh process: the singleton has not loaded the container yet.
        ReflectionHelpers.setStaticField(GoogleAnalytics.class, "sInstance", null);

        Robolectric.buildService(MainService.class).create();
        Robolectric.buildService(MainService.class).create();

        // Exactly one GoogleAnalytics line shows that the second create did not load the container
        // again.
        assertEquals(1, ShadowLog.getLogsForTag("GoogleAnalytics").size());
        assertEquals("Container loaded.", ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg);
        assertEquals(1, ShadowLog.getLogsForTag("GoogleTagManager").stream()
                .filter(item -> item.msg.contains("eventCategory=blossom, eventAction=installed"))
                .count());
    }
}
