/*
 * Publishes the hardware canvas's largest bitmap width and height to the static TextureLimits
 * fields during its first draw, where other code can read them.
 */
package com.bribera.topringtonenokiajadul;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Records the maximum bitmap size of a hardware-accelerated canvas on the first draw, then stops drawing.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout otherwise skips onDraw when it has no background, and the limits are only
        // read there.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // On older API levels or software canvases, TextureLimits keeps whatever it already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // This runs after the first draw in every case, so the limits are sampled only once.
        setWillNotDraw(true);
    }
}
