package com.pelvera.android.framework.controls.picturemap.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

/**
 * Interface for image decoding classes, allowing the default implementation to be overridden.
 */
public interface ImageRegionDecoder {

    /**
     * Initialise the decoder and return the image dimensions.
     *
     * @param context Your current context.
     * @param uri Image URI.
     */
    Point init(Context context, Uri uri) throws Exception;

    /**
     * Decode a region of the image with the given sample size.
     */
    Bitmap decodeRegion(Rect sRect, int sampleSize);

    /**
     * Recycle any resources used by the decoder.
     */
    void recycle();

    /**
     * Whether the decoder is ready to decode regions.
     */
    boolean isReady();
    
}
