/*
 * Checks the discount popup: its text, its accent-tinted Order now button, and that each of its
 * two buttons pushes its own analytics event and closes the activity, with only Order now opening
 * the store page. Pushed events are read back from Robolectric's log, where the data layer writes
 * each event under the tag GoogleTagManager while verbose logging is on.
 */
package com.velnenor.themes.blossom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CaseablePopupActivityTest {

    private CaseablePopupActivity mActivity;

    @Before
    public void setUp() {
        // GoogleAnalytics is initialised by the service, as on a device.
        Robolectric.buildService(MainService.class).create();
        mActivity = Robolectric.buildActivity(CaseablePopupActivity.class).setup().get();
    }

    /**
     * The event map keeps insertion order, so its printed form puts category, action and label
     * next to each other, and a label such as went_to_store matches only that event's line.
     */
    private static boolean pushed(String event) {
        return ShadowLog.getLogsForTag("GoogleTagManager").stream().anyMatch(item -> item.msg
                .contains("eventCategory=blossom, eventAction=caseable, eventLabel=" + event));
    }

    @Test
    public void showsDiscountLineAndTintsOrderNowWithAccent() {
        TextView title = mActivity.findViewById(R.id.design_title);
        assertEquals("Use code BLOSSOM for 15% off a phone case with this theme's design.",
                title.getText().toString());

        TypedArray accent = mActivity.getTheme()
                .obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        // A zero accent would leave the tint comparison below with no colour to tell apart, so the
        // theme must supply one.
        assertTrue(accent.getColor(0, 0) != 0);
        Button orderNow = mActivity.findViewById(R.id.dialog_order_now);
        // The tint sits on the background's first layer, with the accent multiplied in; the
        // filters are compared by colour and mode.
        assertEquals(new PorterDuffColorFilter(accent.getColor(0, 0), PorterDuff.Mode.MULTIPLY),
                ((LayerDrawable) orderNow.getBackground()).getDrawable(0).getColorFilter());
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void orderNowOpensStoreReportsAndCloses() {
        mActivity.findViewById(R.id.dialog_order_now).performClick();

        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The fr-rCA qualifier makes the locale part of the address fr_CA, and the model part is
        // the device's Build.PRODUCT.
        assertEquals(Uri.parse("https://caseable.com/en/frontend/partner/sonymobile/locale/fr_CA"
                + "/model/" + Build.PRODUCT + "/design/blossom"), intent.getData());
        assertTrue(pushed("went_to_store"));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void noThanksReportsAndCloses() {
        mActivity.findViewById(R.id.dialog_no_thanks).performClick();

        // This button opens nothing, so no activity may be queued.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertTrue(pushed("not_interested"));
        assertTrue(mActivity.isFinishing());
    }
}
