/*
 * Builds a vertical card of four text views in code. setStyles may replace its background, and
 * setNativeAd fills in the headline, body and call to action from the ad.
 */
package com.midenor.apps.ebookreader.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Shows a native ad: an "Ad" mark, its headline, its body and its call to action.
 */
public class TemplateView extends LinearLayout {
    private final TextView headline;
    private final TextView body;
    private final TextView callToAction;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 8 dp converted to pixels, e.g. density 2 gives 16 px.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        TextView mark = new TextView(context);
        mark.setText("Ad");
        mark.setTextColor(Color.WHITE);
        mark.setBackgroundColor(Color.rgb(0xF2, 0x8C, 0x28));
        // The mark gets half that padding, on its sides only.
        mark.setPadding(pad / 2, 0, pad / 2, 0);
        headline = new TextView(context);
        headline.setTypeface(null, Typeface.BOLD);
        headline.setTextColor(Color.BLACK);
        body = new TextView(context);
        body.setTextColor(Color.DKGRAY);
        callToAction = new TextView(context);
        callToAction.setTextColor(Color.rgb(0x1E, 0x5A, 0xA8));
        // Wrap-content width keeps the mark's orange background around its text. The other views
        // use the vertical layout's default params, which fill the width.
        addView(mark, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(headline);
        addView(body);
        addView(callToAction);
    }

    public void setStyles(NativeTemplateStyle styles) {
        // A style without a background colour leaves the current background in place.
        if (styles.getMainBackgroundColor() != null) {
            setBackground(styles.getMainBackgroundColor());
        }
    }

    public void setNativeAd(NativeAd nativeAd) {
        // Only the text changes, so one view can be refilled with another ad.
        headline.setText(nativeAd.getHeadline());
        body.setText(nativeAd.getBody());
        callToAction.setText(nativeAd.getCallToAction());
    }
}
