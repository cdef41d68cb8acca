/*
 * Keeps a fixed list of companion packages and checks them against the device's PackageManager.
 * Each entry holds a display name, package name, pkgUrl string, mandatory flag and optional
 * supported versions. checkAllPackageInstalled returns the entries that are not installed and
 * getPackageInstalled the installed ones. Both go through checkPackageInstalled, which writes the
 * installed versionName into the shared PackageData, so currentVersion reflects the last check.
 * Two static helpers test an arbitrary package or activity.
 */
package com.pelvera.android.utils;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class XonePackageManager {
	private Vector<PackageData> _pkgs= new Vector<PackageData>( );
	
	public XonePackageManager()
	{
		// Arguments are display name, package name, pkgUrl, mandatory flag and supported versions;
		// only this first entry lists versions.
		_pkgs.add( new PackageData( "Framework Xone", "com.pelvera.android.framework", "XoneAndroidFramework", true, new Integer[ ] { 1 } ) );
		_pkgs.add( new PackageData( "Xone Replicator", "com.pelvera.replicator", "XoneReplicator", true, null ) );
		_pkgs.add( new PackageData( "Xone Live", "com.pelvera.live.services", "XoneLiveServices", true, null ) );
		_pkgs.add( new PackageData( "Xone Print Server", "com.pelvera.print.server", "XonePrintServerService", false, null ) );
	}
	
	/**
	 * Returns the live vector, so caller changes affect later checks.
	 */
	public Vector<PackageData> getXonePackageData() {
		return _pkgs;
	}
	
	/**
	 * Scans every installed package for an exact name match; any exception is printed and reported
	 * as not found.
	 */
	public static boolean getInstalledApps(ContextWrapper wrapper, String packageName ) 
	{
		boolean bFound= false;
 		try {   
			final PackageManager pm= wrapper.getPackageManager( );
			List<PackageInfo> packs = pm.getInstalledPackages( 0 );
			for(int i=0;i<packs.size();i++) {
				PackageInfo p = packs.get( i );
				if( p.packageName.equals( packageName ) ) {
					bFound= true;
					break;
				}
			}
		} catch( Exception e) {
			e.printStackTrace( );
		}
		return bFound; 
	}

	/**
	 * True when an explicit VIEW intent for that package and activity resolves to at least one
	 * activity.
	 */
	public static boolean getInstalledApps(ContextWrapper wrapper, String packageName, String activityName ) {
  		boolean bFound= false;
 		try {   
			Intent it = new Intent( );
			it.setClassName( packageName, activityName );
			it.setAction( "android.intent.action.VIEW" );
			PackageManager pm= wrapper.getPackageManager( );
			List<ResolveInfo> list = pm.queryIntentActivities(it, 0);
			if( list.size( ) > 0 )
				bFound= true;
		} catch( Exception e ) {
			e.printStackTrace( );
		} 
		return bFound;
	}
	
	/**
	 * Missing entries in list order; empty means every listed package is installed.
	 */
	public Vector<PackageData> checkAllPackageInstalled(ContextWrapper wrapper)
	{
		Vector<PackageData> lstOut= new Vector<PackageData>( );
		for( int i=0; i<_pkgs.size( ); i++ )
		{
			if( !checkPackageInstalled( wrapper, _pkgs.get(i) ) )
				lstOut.add( _pkgs.get(i) );
		}
		return lstOut;
		
	}
	
	public Vector<PackageData> getPackageInstalled(ContextWrapper wrapper)
	{
		Vector<PackageData> lstOut= new Vector<PackageData>( );
		for( int i=0; i<_pkgs.size( ); i++ )
		{
			if( checkPackageInstalled( wrapper, _pkgs.get(i) ) )
				lstOut.add( _pkgs.get(i) );
		}
		return lstOut;
		
	}
	

	private static Boolean checkPackageInstalled( ContextWrapper wrapper, PackageData pkd ) {
		boolean bFound = false;
		String pkgName = pkd.pkgClass;
		
		final PackageManager pm = wrapper.getPackageManager();
		try {
			// GET_UNINSTALLED_PACKAGES also finds packages removed with their data kept; those lack
			// FLAG_INSTALLED and don't count as installed.
			ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
			// A package counts only with FLAG_INSTALLED set. If the version lookup fails the
			// package still counts, and currentVersion keeps its previous value.
			if (appInfo == null || (appInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
				bFound= false;
			} else {			
				try {
					PackageInfo pInfo = pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
					if (pInfo != null)
						pkd.currentVersion= pInfo.versionName;
				} catch (Exception ex) {
					ex.printStackTrace( );
				}
				
				bFound= true;
			}
			
		} catch (PackageManager.NameNotFoundException ex) {
			bFound= false;
		}
		
		return bFound;
	}


	@SuppressWarnings("rawtypes")
	public class PackageData implements Parcelable {
		public String Name;
		public String pkgClass;
		public String pkgUrl;
		public List<Integer> Versiones;
		public Boolean mandatory;
		/**
		 * Stays empty until checkPackageInstalled finds the package installed and reads its
		 * versionName.
		 */
		public String currentVersion="";
		
		public PackageData( String strName, String strClass, String strUrl, Boolean bMandatory, Integer mIntVers[] ) {
			Name= strName;
			pkgClass= strClass;
			pkgUrl= strUrl;
			if ( mIntVers != null )
				Versiones= Arrays.asList( mIntVers );
			else
				Versiones= null;
			
			mandatory= bMandatory;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}			 
	}
}
