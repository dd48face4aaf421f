package com.Mellador.bit.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen size in pixels, as the context's resources report it.
 */
public class GetScreen {
    private final DisplayMetrics metrics;

    public GetScreen(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    public int getScreenWidth() {
        return metrics.widthPixels;
    }

    public int getScreenHeight() {
        return metrics.heightPixels;
    }
}
