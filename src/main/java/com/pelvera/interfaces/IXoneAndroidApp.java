/*
 * Declares application-wide services. These cover the IXoneApp data object, company colors, base
 * sizes, compatibility flags, GPS start and stop, message boxes, drawable loading from external
 * files, and file and preference access. getApplicationContext, getFilesDir and
 * getSharedPreferences match the signatures in android.content.Context. A ContextWrapper subclass
 * that implements this interface therefore already satisfies them by inheritance.
 */
package com.pelvera.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import java.io.File;

public interface IXoneAndroidApp {
    public abstract void setExitApp(boolean exitApp);

    public abstract boolean useTranslation();

    public abstract IXoneApp appData();

    public abstract String getStringCompanyColor();

    public abstract int getCompanyColor();

    public abstract String getCompanyExtraColor();

    public abstract Handler getCurrentHandler();

    public abstract String getExecutionPath();

    public abstract int getId();

    public abstract int getBaseWidth();

    public abstract int getBaseHeight();

    public abstract boolean getCompatibilityMode() ;

    public abstract boolean isEmsCompatibilityMode() ;

    /**
     * StartGPS and StopGPS return a boxed Boolean, so the type allows null, and unboxing a null
     * result with if (StartGPS(...)) throws NullPointerException.
     */
    public abstract Boolean StartGPS(String name, long time, int distance);

    public abstract Boolean StopGPS();

    public abstract void ShowMessageBox(int bgcolor, String filename, String font, String animation, String fontcolor, int px);

    public abstract String getAppName();

    public abstract Activity getMainEntry();

    public abstract Context getApplicationContext();

    public abstract boolean isScaleFontsize();

    public abstract String getAppTheme();

    public abstract Drawable loadExternalResFile(Context context, String fileName, int defaultRes);

    /**
     * Three overloads share a name and differ only in whether a boolean is present and where it
     * sits. A call resolves by argument position, so moving the boolean picks another overload.
     */
    public abstract  Drawable loadExternalFixedDrawableFile(Context context, String basepath, int defaultRes, int requestWidth, int requestHeight);

    public abstract  Drawable loadExternalFixedDrawableFile(Context context, String basepath, boolean useBitmapCache, int defaultRes, int requestWidth, int requestHeight);

    public abstract  Drawable loadExternalFixedDrawableFile(Context context, String basepath, int defaultRes, int requestWidth, int requestHeight, boolean originalSize);

    /**
     * T is inferred from the assignment target, so the check against that type happens at the
     * caller. A mismatched target, such as assigning the result to the wrong FragmentActivity
     * subclass, fails there with ClassCastException.
     */
    public abstract <T extends FragmentActivity> T getLastEditView();

    public abstract File getFilesDir();

    /**
     * The second argument is the mode, as in Context.getSharedPreferences.
     */
    public abstract SharedPreferences getSharedPreferences(String prefKey , int mode);

    public abstract String getFormatPathFile(String fullFilePath);
}
