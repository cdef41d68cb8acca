/*
 * Builds a list of package descriptors from string-array resources at construction, then checks
 * them against the device through PackageManager. A "packages" array names further arrays, each
 * giving name, package, url and a mandatory flag. A missing array is logged and, when a handler is
 * supplied, sent to it as a message. checkAllPackageInstalled and getPackageInstalled split that
 * list with checkPackageInstalled, which also stores the installed versionName into the shared
 * PackageData objects.
 */
package xone.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvera.android.utils.Res;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class XonePackageManager {
	/**
	 * Set as arg1 on error messages sent to the activity handler.
	 */
	public final static int OTHER_ERROR_MESSAGE = 1007;
	
	/**
	 * Non-static inner class, so each instance is tied to an enclosing XonePackageManager.
	 */
	public class PackageData implements Parcelable {

		public String Name;
		/**
		 * The Android package name that checkPackageInstalled looks up.
		 */
		public String pkgClass;
		public String pkgUrl;
		public Boolean mandatory;
		public List<Integer> Versiones;
		/**
		 * Stays empty until checkPackageInstalled finds the package installed and reads its
		 * version.
		 */
		public String currentVersion = "";

		/**
		 * Arrays.asList gives a fixed-size list backed by the array; the constructor always passes
		 * {1}.
		 */
		public PackageData(String name, String pcls, String purl, Boolean pmandatory, Integer versiones[]) {
			this.Name = name;
			pkgClass = pcls;
			pkgUrl = purl;
			// Versiones
			if (versiones != null)
				Versiones = Arrays.asList(versiones);
			else
				Versiones = null;

			mandatory = pmandatory;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}
	}

	private Vector<PackageData> _pkgs;

	public XonePackageManager(Context context, Handler _xoneLiveActivityHandler) {

		_pkgs = new Vector<PackageData>();

		// A missing "packages" array throws here, outside the try, so construction fails; only
		// missing per-package arrays are caught below.
		String ps[] = context.getResources().getStringArray(Res.getId(context.getPackageName(), "array", "packages"));
		
		if(ps != null) {
		
			for (int ii = 0; ii < ps.length; ii++) {
				try {
					// Items are read by position, so an array shorter than four throws an uncaught
					// ArrayIndexOutOfBoundsException. An empty or unrecognised fourth item makes
					// the package mandatory.
					int id = Res.getId(context.getPackageName(), "array", ps[ii]);
					String pkData[] = context.getResources().getStringArray(id);
					// name, class, url, mandatory
					_pkgs.add(new PackageData(pkData[0], pkData[1], pkData[2], StringUtils.ParseBoolValue(pkData[3], true), new Integer[] { 1 }));
				} catch (Resources.NotFoundException e) {
					String errMsg = "Error. El paquete a descargar " + ps[ii] + " no tiene información asociada. ¿Generación incorrecta de este XOneLive?";
					LiveUtils.DebugLog(errMsg);
					if(_xoneLiveActivityHandler != null) {
						// The bundle carries errortitle and errormsg, and arg1 marks it for the
						// handler as an error.
						Message msg = _xoneLiveActivityHandler.obtainMessage();
				        Bundle bundle = new Bundle();
				        bundle.putString("errortitle", "Error");
				        bundle.putString("errormsg", errMsg);
				        msg.setData(bundle);

				        msg.arg1 = OTHER_ERROR_MESSAGE;
				        _xoneLiveActivityHandler.sendMessage(msg);
					}
				}
			}
		}
	}

	public Vector<PackageData> getXonePackageData() {
		return _pkgs;
	}

	/** returns the packagedata of the packages not installed yet
	 * 
	 * @param context received context
	 * @return all packagedatas not installed yet.
	 */
	public Vector<PackageData> checkAllPackageInstalled(ContextWrapper context) {
		// The returned vector is new, but its PackageData objects are the same ones held in _pkgs.
		Vector<PackageData> lstNotInstalled = new Vector<PackageData>();
		
		for (int ii = 0; ii < _pkgs.size(); ii++) {
			if (!checkPackageInstalled(context, _pkgs.get(ii)))
				lstNotInstalled.add(_pkgs.get(ii));
		}
		return lstNotInstalled;
	}
	

	/** returns the packagedata of the packages already installed
	 * 
	 * @param context received context
	 * @return all packagedatas already installed.
	 */
	public Vector<PackageData> getPackageInstalled(ContextWrapper context) {
		Vector<PackageData> lstInstalled = new Vector<PackageData>();
		
		for (int ii = 0; ii < _pkgs.size(); ii++) {
			if (checkPackageInstalled(context, _pkgs.get(ii)))
				lstInstalled.add(_pkgs.get(ii));
		}
		return lstInstalled;
	}

	/**
	 * GET_UNINSTALLED_PACKAGES lets known but uninstalled packages resolve, and the FLAG_INSTALLED
	 * test then rejects them. A failed version lookup still counts as installed, leaving
	 * currentVersion as it was.
	 */
	private static Boolean checkPackageInstalled(ContextWrapper context, PackageData pkd) {

		String pkgName = pkd.pkgClass;
		PackageManager pm = context.getPackageManager();
		PackageInfo pInfo;

		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
			if (appInfo == null || (appInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0)
				return false;

			try {
				pInfo = pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
				if (pInfo != null) {
					pkd.currentVersion = pInfo.versionName;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		return true;
	}
	
	/**
	 * Returns "1.0" when the package is unknown or its info cannot be read, and does not check
	 * FLAG_INSTALLED.
	 */
	public static String getPackageVersion(ContextWrapper context, String pkgName) {
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
			if (appInfo == null)
				return "1.0";
			else {

				try {
					PackageInfo pInfo = pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
					if (pInfo != null) {
						return pInfo.versionName;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			return "1.0";
		}
		
		return "1.0";
	}
	
}
