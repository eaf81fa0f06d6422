package com.GarviVex.FastestSms.sbTelephony;

import android.content.Context;

/**
 * Screen size the MMS slide layout is fitted to; set up once before a message is composed.
 */
public class LayoutManager {

    private static int sWidth;
    private static int sHeight;

    public static void init(Context context) {
        sWidth = context.getResources().getDisplayMetrics().widthPixels;
        sHeight = context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getWidth() {
        return sWidth;
    }

    public static int getHeight() {
        return sHeight;
    }
}
