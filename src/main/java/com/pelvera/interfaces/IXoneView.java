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
     * implementation throws NullPointerException. Position and size are plain ints.
     */
    void createView(Context pContext, IXoneAndroidApp pApp, IEditBaseContent pEBaseContent, IXoneObject pObject, XoneDataLayout lm,
                    Boolean forDesign, Boolean translate, Boolean hideActivityLink, Boolean drawAllInDesign, IXoneCSSBaseObject cssItem,
                    int left, int top, int width, int height, int position, List<FrameBitmapData> framesData, int minFontSize, int blinkInterval);

    /**
     * Refresh takes grid and touch colours and a row index that createView lacks. It has no left
     * or top.
     */
    void Refresh(Context pContext, IXoneAndroidApp pApp, IEditBaseContent pEBaseContent, IXoneObject pObject, XoneDataLayout lm,
                 Boolean forDesign, IXoneCSSBaseObject cssItem, int width, int height, int gridColor, int touchColor, int slidelayout,
                 List<FrameBitmapData> framesData, int rowindex, int position);

    void setObjectId(Object mObjectId);

    void setExternalEnabled(boolean b);

    boolean isCreated();

    Object getObjectId();

    IXoneCSSBaseObject getCSSItem();
}
