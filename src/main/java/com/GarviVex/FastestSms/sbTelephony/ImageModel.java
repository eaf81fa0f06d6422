package com.GarviVex.FastestSms.sbTelephony;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * The media of a slide (a picture, or a video): its content Uri, content type, the bytes that
 * will be sent, and for a picture a preview bitmap.
 */
public class ImageModel {

    private final Uri mUri;
    private final String mContentType;
    private final byte[] mData;
    private final Bitmap mBitmap;

    public ImageModel(Uri uri, String contentType, byte[] data, Bitmap bitmap) {
        mUri = uri;
        mContentType = contentType;
        mData = data;
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getContentType() {
        return mContentType;
    }

    public byte[] getData() {
        return mData;
    }
}
