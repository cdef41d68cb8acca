/*
 * Starts a barcode scan by sending one of three scan intents to an installed scanner activity, or
 * shows and returns an AlertDialog when no matching activity is found. Scan chooses the route from
 * the type string, builds the intent, adds a comma-joined format filter, and finds the target
 * package through one of the two findTargetAppPackage lookups, which query the activity's
 * PackageManager. Results arrive later in the caller's onActivityResult, so each Scan method
 * returns null when it launches a scanner and the shown dialog otherwise. getCodesFromString is a
 * static helper that turns user labels into the format names used as that filter.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.runtime.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Launches scanner activities and returns a download prompt when no suitable scanner app is
 * installed. Scan results come back to the activity's onActivityResult with request code
 * Utils.ACTIVITY_SCAN_BARCODE, which the launch calls pass.
 */
public class XoneBarcodeWrapper {
	public static final int REQUEST_CODE = 0xC0DE;
    private static final String BS_PACKAGE = "com.google.zxing.client.android";

    /**
     * Format names that getCodesFromString accepts one by one; a single name not listed here is
     * dropped from the filter.
     */
    private static final Collection<String> CODE_TYPES = list("UPC_A", "UPC_E",
            "EAN_8", "EAN_13", "CODE_39", "CODE_93", "CODE_128",
            "ITF", "RSS_14", "RSS_EXPANDED", "QR_CODE",
            "DATA_MATRIX", "PDF417");
    
    /**
     * Groups that the UPC, EAN and CODE labels expand to in getCodesFromString, added in this
     * order.
     */
    private static final Collection<String> CODE_UPC =  list("UPC_A", "UPC_E");
    private static final Collection<String> CODE_EAN =  list("EAN_8", "EAN_13");
    private static final Collection<String> CODE_CODE =  list("CODE_39", "CODE_93", "CODE_128");

    /**
     * Wraps the values in a read-only view, so any add or remove on these shared static
     * collections throws UnsupportedOperationException.
     */
    private static Collection<String> list(String... values) {
      return Collections.unmodifiableCollection(Arrays.asList(values));
    }
    
    /**
     * Labels compared against the upper-cased input in getCodesFromString.
     */
    private static String EAN_LABEL = "EAN";
    private static String CODE_LABEL = "CODE";
    private static String UPC_LABEL = "UPC";
	       
    /**
     * Packages the default Scan route will target; any other app answering the same action is
     * ignored.
     */
    public static final Collection<String> TARGET_ALL_KNOWN = list("com.google.zxing.client.android",
            "com.srowen.bs.android", "com.srowen.bs.android.simple");
	
	private Activity _activity;

	public XoneBarcodeWrapper(Activity activity) {
		this._activity = activity;
	}

    /**
     * Returns the package of the first resolved activity whose package is in TARGET_ALL_KNOWN, in
     * the order PackageManager lists them, or null if there is none.
     */
    private String findTargetAppPackage(Intent intent) {
      PackageManager pm = _activity.getPackageManager();
      List<ResolveInfo> availableApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      if (availableApps != null) {
        for (ResolveInfo availableApp : availableApps) {
          String packageName = availableApp.activityInfo.packageName;
          if (TARGET_ALL_KNOWN.contains(packageName)) {
    	    return packageName;
          }
        }
      }
      return null;
    } 
    
    /**
     * Matches on the activity's class name prefix, not its package, but returns the package name
     * so the caller can pin the intent; null when no activity name starts with sourcepackage.
     */
    private String findTargetAppPackage(Intent intent, String sourcepackage) {
        PackageManager pm = _activity.getPackageManager();
        List<ResolveInfo> availableApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (availableApps != null) {
          for (ResolveInfo availableApp : availableApps) {
            String packageName = availableApp.activityInfo.packageName;
            String name = availableApp.activityInfo.name;
            if (name.startsWith(sourcepackage)) {
      	      return packageName;
            }
          }
        }
        return null;
      } 
    
    public AlertDialog Scan(String tipo) {
        return Scan(tipo, null);
    }

    /**
     * Returns null once the scanner activity is started and the shown dialog when no scanner is
     * found; the scanned code is only available later in onActivityResult.
     */
    public AlertDialog Scan(String tipo, Collection<String> codes) {
    	AlertDialog mAlertDialog = null;
    	
    	// The type is compared case-insensitively, so "QuickMark1D" also takes this branch; a
    	// null, empty or any other value falls through to the default route.
    	if (!TextUtils.isEmpty(tipo) && tipo.toLowerCase().equals("quickmark1d"))
    	    return ScanQuickMark1D(codes);
    	
    	if (!TextUtils.isEmpty(tipo) && tipo.toLowerCase().equals("quickmark"))
    	    return ScanQuickMarkIntent(codes);
    	
    	Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
    	
    	intentScan.addCategory("android.intent.category.DEFAULT");

    	// A null collection sends no filter, while an empty one sends an empty SCAN_FORMATS
    	// string. For example [EAN_8, QR_CODE] becomes "EAN_8,QR_CODE", because the comma is
    	// written only before the second and later names.
    	if(codes != null) {
    	    // concatinate all codes with "," separator
    	    StringBuilder joinedByComma = new StringBuilder();
    	    for(String format : codes) {
    	        if(joinedByComma.length() > 0) {
    	            joinedByComma.append(',');
    	        }
    	        joinedByComma.append(format);
    	    }
    	    intentScan.putExtra("SCAN_FORMATS", joinedByComma.toString());
    	}

    	
    	String targetAppPackage = findTargetAppPackage(intentScan);
    	if(targetAppPackage == null) {
            mAlertDialog = showDownloadDialog();
    	    
    	} else  {

    	    // Pinning the package sends the intent straight to the chosen scanner instead of
    	    // letting the system offer every app that handles the action.
    	    intentScan.setPackage(targetAppPackage);
    	    
    	    intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            _activity.startActivityForResult(intentScan, Utils.ACTIVITY_SCAN_BARCODE);
    	}
    	
    	return mAlertDialog;
    }
    
    /**
     * Passes a null type to Scan, which therefore takes the default route with no format filter.
     */
    public AlertDialog ScanQuickMark1D() {
    	return Scan(null);
    }

    public AlertDialog ScanQuickMark1D(Collection<String> codes) {
    	AlertDialog mAlertDialog = null;
    	
    	// This action is resolved by activity-name prefix, and the format filter is added only
    	// after a matching app is found.
    	Intent intentScan = new Intent("com.pelvera.android.quickmark1D.SCAN");
    	intentScan.addCategory("android.intent.category.DEFAULT");

    	String targetAppPackage = findTargetAppPackage(intentScan,"com.pelvera.android.quickmark1D");
    	if(targetAppPackage == null) {
    	    // This dialog only informs the user; it offers no store link for this scanner.
    	    mAlertDialog = showDownloadDialogPackageNotFound("Xone Quickmark1D");
    	    
    	} else {

    	  if(codes != null) {
    	      // concatinate all codes with "," separator
    	      StringBuilder joinedByComma = new StringBuilder();
    	      for(String format : codes) {
    	          if(joinedByComma.length() > 0) {
    	              joinedByComma.append(',');
    	          }
    	          joinedByComma.append(format);
    	      }
    	      intentScan.putExtra("SCAN_FORMATS", joinedByComma.toString());
    	  }
    	  intentScan.setPackage(targetAppPackage);
    	  intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	  intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    	  _activity.startActivityForResult(intentScan, Utils.ACTIVITY_SCAN_BARCODE);
    	} 
    	return mAlertDialog;
    }

    /**
     * Unlike Scan, this intent carries PRODUCT_MODE, has no DEFAULT category and is started
     * without a pinned package or extra flags, so the system resolves it from the action alone.
     */
    public AlertDialog ScanQuickMarkIntent(Collection<String> codes) {
    	AlertDialog mAlertDialog = null;
    	
    	Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
    	intentScan.putExtra("SCAN_MODE", "PRODUCT_MODE");
    	
    	String targetAppPackage = findTargetAppPackage(intentScan,"tw.com.quickmark");
    	if(targetAppPackage == null) {
    	    // Offers the store page for the same prefix that was searched for, using it as the
    	    // package id.
    	    mAlertDialog = showDownloadDialog("tw.com.quickmark");
    	} else {
    	    if(codes != null) {
    	        // concatinate all codes with "," separator
    	        StringBuilder joinedByComma = new StringBuilder();
    	        for(String format : codes) {
    	            if(joinedByComma.length() > 0) {
    	                joinedByComma.append(',');
    	            }
    	            joinedByComma.append(format);
    	        }
    	        intentScan.putExtra("SCAN_FORMATS", joinedByComma.toString());
    	    }
    	    
    	    _activity.startActivityForResult(intentScan, Utils.ACTIVITY_SCAN_BARCODE);
    	}
    	return mAlertDialog;
    }
    
    /**
     * Builds and shows a yes/no dialog titled with strings from Res.getString; Yes opens the store
     * page for com.google.zxing.client.android, and No only closes the dialog.
     */
    private  AlertDialog showDownloadDialog() {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(_activity, UiUtils.resolveAlertDialogTheme(xoneApp.getApplication().getAppTheme()));
        
        downloadDialog.setTitle(Res.getString(_activity,"scannernotfound"));
        downloadDialog.setMessage(Res.getString(_activity,"scannernotfoundask"));
        downloadDialog.setPositiveButton(_activity.getString(R.string.yes), new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("market://details?id=" + "com.google.zxing.client.android");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // If no app can open the store URI, the failure is only logged and nothing else
                // happens.
                try {
                	_activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Hmm, market is not installed
                    Log.w("XoneDebug.log", "Android Market is not installed; cannot install Barcode Scanner");
                }
            }
        });
        downloadDialog.setNegativeButton(_activity.getString(R.string.no), new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              	
            }
        });
        return downloadDialog.show();
    }

    /**
     * Same dialog as the one above, but with strings from R.string and the store id taken from
     * sid, which the click handler reads after this method has returned, hence final.
     */
    private  AlertDialog showDownloadDialog(final String sid) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(_activity, UiUtils.resolveAlertDialogTheme(xoneApp.getApplication().getAppTheme()));
        
        downloadDialog.setTitle(_activity.getString(R.string.scannernotfound));
        downloadDialog.setMessage(_activity.getString(R.string.scannernotfoundask));
        downloadDialog.setPositiveButton(_activity.getString(R.string.yes), new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("market://details?id=" + sid);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                	_activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Hmm, market is not installed
                    Log.w("XoneDebug.log", "Android Market is not installed; cannot install Barcode Scanner");
                }
            }
        });
        downloadDialog.setNegativeButton(_activity.getString(R.string.no), new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              	
            }
        });
        return downloadDialog.show();
    }
    
    /**
     * Shows the not-found message followed by CRLF and the given name, with a single OK button
     * that only closes the dialog.
     */
    private  AlertDialog showDownloadDialogPackageNotFound(final String sid) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(_activity, UiUtils.resolveAlertDialogTheme(xoneApp.getApplication().getAppTheme()));
        
        downloadDialog.setTitle(_activity.getString(R.string.scannernotfound));
        downloadDialog.setMessage(_activity.getString(R.string.scannernotfoundask) + "\r\n" + sid);
        downloadDialog.setPositiveButton(_activity.getString(R.string.ok), new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              }
        });

        return downloadDialog.show();
    }


    /**
     * Appends each value in order; values already present in lst are kept, so duplicates can
     * appear.
     */
    public static void addValuesToList(List<String> lst, String[] values) {
      for (String value : values) {
        lst.add(value);
      }
    }
    
    /**
     * Returns null for a null or empty array, and otherwise a read-only list that may be empty.
     * Labels are matched after upper-casing, but single names must match CODE_TYPES exactly, and
     * unknown names are skipped without error. Example: {"ean", "QR_CODE", "qr_code", "foo"} gives
     * [EAN_8, EAN_13, QR_CODE]. A null element throws NullPointerException at toUpperCase, and a
     * repeated label adds its group again.
     */
    public static Collection<String> getCodesFromString(String[] codes){
    	if(codes == null || codes.length == 0) return null;
    	int n = codes.length;
    	
    	List<String> arr = new ArrayList<String>();
    	
    	for(int i = 0; i<n; i++){
    		String codeUpper = codes[i].toUpperCase();
    		if(codeUpper.equals(UPC_LABEL)){
    			addValuesToList(arr, CODE_UPC.toArray(new String[0]));
    		}
    		else if(codeUpper.equals(EAN_LABEL)){
    			addValuesToList(arr, CODE_EAN.toArray(new String[0]));
    		}
    		else if(codeUpper.equals(CODE_LABEL)){
    			addValuesToList(arr, CODE_CODE.toArray(new String[0]));
    		}
    		else if(CODE_TYPES.contains(codes[i])){
    			arr.add(codes[i]);
    		}
    	}
    	
    	return Collections.unmodifiableList(arr);
    }
}
