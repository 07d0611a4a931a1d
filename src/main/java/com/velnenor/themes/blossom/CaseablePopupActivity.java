/*
 * Shows a discount popup whose order button takes the theme's accent color, and handles its button
 * clicks in onButtonClick. The order button opens a web page for this theme's design in the
 * browser, and any other button declines the offer. Either way the choice is reported to the
 * analytics singleton and the activity finishes.
 */
package com.velnenor.themes.blossom;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class CaseablePopupActivity extends Activity {

    private static final String URI_BASE = "https://caseable.com/en/frontend/partner/sonymobile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caseable_popup);

        // Use default accent color
        TypedValue typedValue = new TypedValue();
        // Reads the accent color from the current theme. getColor falls back to 0 when the
        // attribute does not resolve, and the array is recycled right away because TypedArray
        // instances are pooled.
        TypedArray array = obtainStyledAttributes(typedValue.data,
                new int[] {android.R.attr.colorAccent});
        int color = array.getColor(0, 0);
        array.recycle();

        // Tint the "Order now" button with the accent color
        Button orderNowButton = findViewById(R.id.dialog_order_now);
        // MULTIPLY keeps the drawable's shading and scales each channel by the accent color, so
        // white areas of the background take exactly the accent color.
        orderNowButton.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        // Show discount label
        TextView titleTextView = findViewById(R.id.design_title);
        // The discount format string gets two arguments, the code first and then the discount, in
        // that order.
        titleTextView.setText(
                getString(R.string.caseable_popup_discount,
                getString(R.string.caseable_code),
                getString(R.string.caseable_discount)));
    }

    /**
     * Only the order-now button leads to the web page. Every other clicked view counts as
     * declining.
     */
    public void onButtonClick(View v) {
        switch(v.getId()) {
        case R.id.dialog_order_now:
            // Uri will be shown in browser where the pre-selected design is the theme
            String[] splitPkg = getPackageName().split("\\.");
            String skinName = splitPkg[splitPkg.length - 1];

            // Path segments, in order: the default locale in Locale.toString() form (for example
            // en_US), the device's Build.PRODUCT, then the design name.
            String uri = URI_BASE +
                    "/locale/" +
                    Locale.getDefault().toString() +
                    "/model/" +
                    Build.PRODUCT +
                    "/design/" +
                    skinName;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);

            GoogleAnalytics.getInstance().pushCaseableEvent(true);

            finish();
            break;
        default:
            GoogleAnalytics.getInstance().pushCaseableEvent(false);

            finish();
            break;
        }
    }

}
