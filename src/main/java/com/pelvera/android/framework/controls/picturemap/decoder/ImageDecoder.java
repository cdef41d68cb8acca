package com.pelvera.android.framework.controls.picturemap.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * An interface for image decoding classes, allowing the default implementation to be overridden.
 */
public interface ImageDecoder {

    /**
     * Decode an image.
     */
    Bitmap decode(Context context, Uri uri) throws Exception;
    
}
