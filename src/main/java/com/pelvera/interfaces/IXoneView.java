package com.pelvera.interfaces;

import android.content.Context;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.layout.XoneDataLayout;

import java.util.List;

/**
 * A view built once by createView and then updated through Refresh.
 */
public interface IXoneView {


    /**
     * The flags are boxed Boolean, so null can be passed, and unboxing a null inside an
     * implementation throws NullPointerException. Sizes and zoom factors are plain ints.
     */
    void createView(Context pContext, IXoneAndroidApp pApp, IEditBaseContent pEBaseContent, IXoneObject pObject, XoneDataLayout layout,
                    Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit, IXoneCSSBaseObject cssItem,
                    int parentWidth, int parentHeight, int screenWidth, int screenHeight, int factor, List<FrameBitmapData> bitmaps, int ZoomX, int ZoomY);

    /**
     * Refresh takes the same sizes as createView but has no start, end or last flags.
     */
    void Refresh(Context pContext, IXoneAndroidApp pApp, IEditBaseContent pEBaseContent, IXoneObject pObject, XoneDataLayout layout,
                 Boolean bDisableEdit, IXoneCSSBaseObject cssItem, int parentWidth, int parentHeight, int screenWidth, int screenHeight, int factor,
                 List<FrameBitmapData> bitmaps, int ZoomX, int ZoomY);

    void setObjectId(Object mObjectId);

    void setExternalEnabled(boolean b);

    boolean isCreated();

    Object getObjectId();

    IXoneCSSBaseObject getCSSItem();
}
