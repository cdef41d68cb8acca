/*
 * Declares an activity-like host. It exposes the current object, a Handler, the Intent and a
 * result code, and keeps the selected view, property and scroll state. It also offers refresh,
 * animation, editing and error-reporting calls. Script-execution state is written through the
 * setisExeScript overloads and read back through getisExeScript.
 */
package com.pelvera.interfaces;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IXoneActivity {

    public abstract Integer getActivityID();

    public abstract IXoneObject getCurrentXoneObject();

    public abstract String getPhotoPath();

    public abstract void setPhotoPath(String lPathPhoto);

    public abstract View getMapView();

    public abstract void setMapView(View mapView);

    public abstract void setViewSelected(View viewSelected);

    public abstract void Refresh(String[] OwnerDataProps);

    public abstract void Refresh(boolean pbyform, String[] OwnerDataProps);

    public abstract void setRefreshChildren(boolean refreshchildren);

    public abstract void setPropSelected(String name);

    public abstract String getPropSelected();

    public abstract void UpdateDataObjecValue(IXoneObject dataObject, String name, String value);

    public abstract void setScrollSeleted(int scrollx, int scrolly);

    /**
     * This has the same parameter list as AnimateProp in IEditBaseContent. The final on item binds
     * nothing in implementations, because a parameter modifier in an interface is not inherited.
     */
    public abstract void AnimateProp(Context context, View view, final IXoneObject item, String filename, boolean breverse, int time);

    public abstract void AnimateFrame(Context context, View view, final IXoneObject item, String filename, boolean breverse, int time);

    public abstract void AnimateView(Context context, View view, String imageFile, String animation, boolean breverse, int duration, int px, int py);

    public abstract void editCustomObject(final IXoneObject object);

    /**
     * Overload that also takes an options value.
     */
    public abstract void editCustomObject(IXoneObject pObject, int nOptions);

    public abstract Handler getHandler();

    public abstract void HandleErrors(int errorCode, String errorDescription, String errorSource);

    public abstract Intent getIntent();

    public abstract int getresultCode();

    public abstract void setresultCode(int resultCode);

    public abstract void finishEditViewActivity();

    /**
     * This overload takes the result code directly. The no-argument form leaves it to the
     * implementation.
     */
    public abstract void finishEditViewActivity(int resultCode);

    public abstract void setResultCodeAndData(int resultCode, Intent data);

    /**
     * The varargs Object parameter means the count and types of the arguments are not checked at
     * compile time. The method returns an int and may throw any Exception.
     */
    public abstract int pickFile(Object... parameters) throws Exception;

    public abstract IXoneViewDispatcher getDispatcher();

    public abstract void setisExeScript(boolean isExeScript, boolean showWaitDialog);

    /**
     * Three-flag form of setisExeScript. The two-flag form leaves showProgress out.
     */
    public abstract void setisExeScript(boolean isExeScript, boolean showWaitDialog, boolean showProgress);

    public abstract boolean getisExeScript();

    public abstract boolean getisRefreshing();

    public abstract void startReplicator(boolean downloadOnly);

    /**
     * LinkedHashMap iterates in insertion order. Its values are raw CopyOnWriteArrayList, so
     * element types go unchecked and reading them needs casts.
     */
    public abstract LinkedHashMap<String, CopyOnWriteArrayList> getEventCallback(String eventTypeKey);

    public abstract boolean doGooglePlayPayment(String sku, String financeTab, String financeTabProp, String database);
}
