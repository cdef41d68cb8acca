/*
 * Helpers for Android UI setup: checking and turning on hardware acceleration, mapping an app
 * theme name to a themed context or an AlertDialog theme id, building dialogs with that theme,
 * colouring text views from a theme, and listing activities by API level. resolveAlertDialogTheme
 * feeds both dialog factories. Their one-argument forms read the theme name from the application
 * context, which must implement IXoneAndroidApp. All methods are static and keep no state of their
 * own.
 */
package com.pelvera.ui.runtime;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class UiUtils {
	/**
	 * Checks the window flag first; when the window is null or lacks the flag, it falls back to
	 * the activity's manifest entry. The short-circuit keeps getAttributes from running on a null
	 * window, and a NameNotFoundException is printed and yields false.
	 */
	public static boolean isHardwareAccelerationEnabled(Activity mActivity){
		Window mWin = mActivity.getWindow(); 
		if ((mWin==null) || ((mWin.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) == 0)){
			boolean enabled = false;
			try {
				ActivityInfo ai = mActivity.getPackageManager().getActivityInfo(
			            mActivity.getComponentName(), 0);
			    enabled = (ai.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0;
			}catch(PackageManager.NameNotFoundException ex){
				ex.printStackTrace();
			}

			return enabled;
		}else{
			return true;
		}
	}
	
	/**
	 * Returns false only when the manufacturer and the model both equal the two literals exactly;
	 * compareTo is case-sensitive, so any other casing counts as supported.
	 */
	public static boolean deviceSupportsHardwareAcceleration() {
	    return (Build.MANUFACTURER.compareTo("samsung") != 0 || Build.MODEL.compareTo("GT-S7560") != 0);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	public static void enableHardwareAcceleration(Activity mActivity){
		enableHardwareAcceleration(mActivity.getWindow());
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	public static void enableHardwareAcceleration(Window mWindow){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
			mWindow.addFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED); 
		}
	}

	/**
	 * An empty or null name gives the device-default light theme and "classic" gives the original
	 * platform theme. Any other name is matched against level-gated names, and each returns as
	 * soon as it matches. A name that is unknown or needs a newer API level falls through to
	 * device-default light, so the result is never null; for example "material_dark" on API 19
	 * yields device-default light.
	 */
	public static ContextThemeWrapper resolveTheme(Context mContext, String sTheme){
        ContextThemeWrapper mCtx = null;
        if (TextUtils.isEmpty(sTheme))
        {
            mCtx =  new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
        }else if (sTheme.compareTo("classic") == 0){
			mCtx =  new ContextThemeWrapper(mContext, android.R.style.Theme);
		}else{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				if (sTheme.compareTo("holo_light")==0){
					return new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Light);
				}else if (sTheme.compareTo("holo_dark")==0){
					return new ContextThemeWrapper(mContext, android.R.style.Theme_Holo);
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				if (sTheme.compareTo("device_default_light")==0){
					return new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
				}else if (sTheme.compareTo("device_default_dark")==0){
					return new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault);
				}
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                if (sTheme.compareTo("material_light")==0){
                    return new ContextThemeWrapper(mContext, android.R.style.Theme_Material_Light);
                }else if (sTheme.compareTo("material_dark")==0){
                    return new ContextThemeWrapper(mContext, android.R.style.Theme_Material);
                }
			}
			
			mCtx =  new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
		}

        return mCtx;
	}

    /**
     * Uses the same name table as resolveTheme but returns an int. The holo and device-default
     * names return at once, while the material names only replace iTheme with a platform style
     * resource id and then reach the final return. "holo_dark" on API 11 or later gives
     * THEME_HOLO_DARK; "material_light" on API 19 keeps THEME_DEVICE_DEFAULT_LIGHT.
     */
    public static int resolveAlertDialogTheme(String sTheme){
        int iTheme =  AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        if (!TextUtils.isEmpty(sTheme))
        {
            if (sTheme.compareTo("classic") == 0){
                iTheme =  AlertDialog.THEME_TRADITIONAL;
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    if (sTheme.compareTo("holo_light")==0){
                        return AlertDialog.THEME_HOLO_LIGHT;
                    }else if (sTheme.compareTo("holo_dark")==0){
                        return  AlertDialog.THEME_HOLO_DARK;
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    if (sTheme.compareTo("device_default_light")==0){
                        return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
                    }else if (sTheme.compareTo("device_default_dark")==0){
                        return AlertDialog.THEME_DEVICE_DEFAULT_DARK;
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    if (sTheme.compareTo("material_light")==0){
                        iTheme = android.R.style.Theme_Material_Light_Dialog_Alert;
                    }else if (sTheme.compareTo("material_dark")==0){
                        iTheme =  android.R.style.Theme_Material_Dialog_Alert;
                    }
                }
            }
        }

        return iTheme;
    }

    public static android.app.AlertDialog.Builder getNewThemedAlertDialogBuilder(Context mContext) {
        // The cast throws ClassCastException if the application object does not implement
        // IXoneAndroidApp.
        IXoneAndroidApp mApp = (IXoneAndroidApp)mContext.getApplicationContext();
        return UiUtils.getNewThemedAlertDialogBuilder(mContext,mApp.getAppTheme());
    }

    public static android.app.AlertDialog.Builder getNewThemedAlertDialogBuilder(Context mContext,String sAppTheme) {
        android.app.AlertDialog.Builder mBuilder;
        // API 10 and below ignore the theme name, since the two-argument Builder constructor only
        // exists from API 11.
        if (Build.VERSION.SDK_INT <=  Build.VERSION_CODES.GINGERBREAD_MR1) {
            mBuilder = new android.app.AlertDialog.Builder(mContext);
        }
        else{
            mBuilder = new android.app.AlertDialog.Builder(mContext, UiUtils.resolveAlertDialogTheme(sAppTheme));
        }

        return mBuilder;
    }

    public static ProgressDialog getNewThemedProgressDialog(Context mContext) {
        IXoneAndroidApp mApp = (IXoneAndroidApp)mContext.getApplicationContext();
        return UiUtils.getNewThemedProgressDialog(mContext,mApp.getAppTheme());
    }

    public static ProgressDialog getNewThemedProgressDialog(Context mContext,String sAppTheme) {
        ProgressDialog mDialog;
        // Same version split as the builder factory: the theme id from resolveAlertDialogTheme is
        // only passed from API 11 on.
        if (Build.VERSION.SDK_INT <=  Build.VERSION_CODES.GINGERBREAD_MR1) {
            mDialog = new ProgressDialog(mContext);
        }
        else{
            mDialog = new ProgressDialog(mContext, UiUtils.resolveAlertDialogTheme(sAppTheme));
        }

        return mDialog;
    }

	/**
	 * Each view gets the color the theme gives for textColorAlertDialogListItem, or black when the
	 * theme leaves it unset; with no views nothing happens. The attribute array is obtained again
	 * for each view and recycled in finally even when lookup fails. A NotFoundException is logged,
	 * that view keeps its color and the loop goes on.
	 */
	public static void applyDialogThemeTextColor(
		final Resources.Theme mTheme,final TextView... vTextViewArray) {
		final int[] nAttrs = new int[] { android.R.attr.textColorAlertDialogListItem };
		for(TextView vTextView : vTextViewArray){
			TypedArray mTypedArray = null;
			try {
				mTypedArray = mTheme.obtainStyledAttributes(nAttrs);				
				int nColor  = mTypedArray.getColor(0, Color.BLACK);
				vTextView.setTextColor(nColor);
			} 
			catch (Resources.NotFoundException e) {
				Utils.DebugLog("XoneAndroidFramework", "textColorAlertDialogListItem not found");
			} 
			finally {
				if (mTypedArray != null)
					mTypedArray.recycle();
			}
		}
	}

	/**
	 * Below API 21 the running-task path is used, otherwise the running-process path.
	 */
	public static IXoneActivity[] getActivities(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return getPreLollipop(context);
		}
		return getLollipop(context);
	}
	
	
	private static IXoneActivity[] getPreLollipop(Context context) {
		 List<ActivityManager.RunningTaskInfo> taskInfo = activityManager(context).getRunningTasks(Integer.MAX_VALUE);
		 List<IXoneActivity> result = new ArrayList<>();
         
		 for (ActivityManager.RunningTaskInfo task : taskInfo) {
			 if (task.baseActivity != null) {
				 result.clear();
			 }
         }
         
         ActivityManager.RunningTaskInfo currentTask = taskInfo.get(0);
         ComponentName topActivity = currentTask.topActivity;
		 return new IXoneActivity[0];
	}

	/**
     * Returns null when a foreground process in process state 2 is found,
     * otherwise an empty array.
     */
	private static IXoneActivity[] getLollipop(Context context) {
		try {
            // The processState field is read by reflection; if it cannot be found or read, the
            // exception is wrapped and rethrown as a RuntimeException instead of returning.
            Field processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");

            List<ActivityManager.RunningAppProcessInfo> processes = activityManager(context).getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only processes at foreground importance or higher whose importance reason is
                // unknown have their state checked.
                if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && process.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {
                    int state = processStateField.getInt(process);
                    if (state == 2) {
                         return null;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new IXoneActivity[0];
    }

	/**
	 * Fetches the ActivityManager system service anew on each call.
	 */
	private static ActivityManager activityManager(Context context) {
		return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}
}
