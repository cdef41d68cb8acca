package com.pelvera.android.framework.controls.picturemap.decoder;

/**
 * Interface for image decoding classes, allowing the default implementations to be overridden.
 */
public interface DecoderFactory<T> {
	
    /**
     * Produce a new instance of a decoder with type T.
     */
    T make() throws IllegalAccessException, InstantiationException;
    
}
