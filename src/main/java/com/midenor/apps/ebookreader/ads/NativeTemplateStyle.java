/*
 * Carries the style a TemplateView reads in setStyles. The Builder fills one instance, and build
 * hands back that same instance each time.
 */
package com.midenor.apps.ebookreader.ads;

import android.graphics.drawable.ColorDrawable;

/**
 * Colours a TemplateView applies to a native ad.
 */
public class NativeTemplateStyle {
    /**
     * Stays null unless set, and TemplateView then keeps its own background.
     */
    private ColorDrawable mainBackgroundColor;

    public ColorDrawable getMainBackgroundColor() {
        return mainBackgroundColor;
    }

    public static class Builder {
        private final NativeTemplateStyle styles = new NativeTemplateStyle();

        public Builder withMainBackgroundColor(ColorDrawable mainBackgroundColor) {
            styles.mainBackgroundColor = mainBackgroundColor;
            return this;
        }

        public NativeTemplateStyle build() {
            return styles;
        }
    }
}
