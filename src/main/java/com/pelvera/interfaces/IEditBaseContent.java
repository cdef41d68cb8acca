/*
 * Declares a content host that builds, refreshes, animates and clears views, and that also handles
 * click, focus, checked-change and touch events through the four listener interfaces it extends.
 * An implementer must therefore supply onClick, onFocusChange, onCheckedChanged and onTouch as
 * well as these methods.
 */
package com.pelvera.interfaces;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.pelvera.layout.XoneDataLayout;
import com.pelvera.properties.PropData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IEditBaseContent extends View.OnClickListener,
        View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {

    IXoneActivity getXoneActivity();

    WebView getWebView();

    Handler getUIHandler();

    int getScreenWidth();

    int getScreenHeight();

    /**
     * Iterators over a CopyOnWriteArrayList see a snapshot taken when they were created. A WebView
     * removed during a loop still appears in that loop.
     */
    CopyOnWriteArrayList<WebView> getVideoswebview();

    void RefreshContentView(Context pContext, XoneDataLayout pMainLayout, int pGridColor, int pTouchColor, boolean DrawAllControls, String[] OwnerDataProps, int resourceId, int requestCode);

    /**
     * This overload takes a PropData list and an IXoneObject where the other takes a whole
     * XoneDataLayout. It has no DrawAllControls flag.
     */
    void RefreshContentView(Context pContext, List<PropData> propList, IXoneObject pObject, int pGridColor, int pTouchColor, String[] OwnerDataProps, int resourceId, int requestCode);

    void cleanAll();

    void cleanAll(boolean skipCachedForms, boolean keepWebView);

    void cleanWebViews(boolean keepWebView);

    void cleanWebViews(boolean keepWebView, boolean keepVideoFullScreen);

    void gotoOriginalURL();

    void addViewToContentList(View childView);

    void AnimateProp(Context context, View view, final IXoneObject item, String filename, boolean breverse, int time);

    void AnimateFrame(Context context, View view, final IXoneObject item, String filename, boolean breverse, int time);

    void showFrameInFullScreen(Context context, View view, String fullscreen);

    void addViewToFullFrame(Context context, View view);

    /**
     * createView is the only method in this interface that declares throws Exception, so every
     * caller must catch or propagate it.
     */
    void createView(Handler handler, String frameName, XoneDataLayout pMainLayout, IXoneObject pObject, int pGridColor, int pTouchColor, int pResId, boolean DrawAllControls, int resourceId, int requestCode) throws Exception;

}
