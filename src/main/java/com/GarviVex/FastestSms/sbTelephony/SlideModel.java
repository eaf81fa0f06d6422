package com.GarviVex.FastestSms.sbTelephony;

/**
 * One slide of the attachment slideshow: a picture or a video (kept as an ImageModel of the
 * video's Uri and type).
 */
public class SlideModel {

    private final ImageModel mImage;
    private final boolean mVideo;

    public SlideModel(ImageModel media, boolean video) {
        mImage = media;
        mVideo = video;
    }

    public boolean hasImage() {
        return mImage != null && !mVideo;
    }

    public boolean hasVideo() {
        return mImage != null && mVideo;
    }

    public ImageModel getImage() {
        return mImage;
    }
}
