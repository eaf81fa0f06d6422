package com.GarviVex.FastestSms.sbTelephony;

/**
 * Interface used to adapt slide view implementations to various sizes to fit
 * different screens.
 * 
 */
public interface AdaptableSlideViewInterface extends SlideViewInterface {
    /**
     * Implementations report size changes through this listener, set by setOnSizeChangedListener.
     */
    interface OnSizeChangedListener {
        void onSizeChanged(int w, int h);
    }

    void setOnSizeChangedListener(OnSizeChangedListener l);
    void setTextRegion(int l, int t, int r, int b);
    void setImageRegion(int l, int t, int r, int b);
    void setVideoRegion(int l, int t, int r, int b);
}
