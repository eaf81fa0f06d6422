package com.GarviVex.FastestSms.sbTelephony;

/**
 * A view that shows one slide of an MMS slideshow; AdaptableSlideViewInterface extends it.
 */
public interface SlideViewInterface {
}
