/*
 * Loads a plugin class by name and creates instances through its (Context, IXoneApp) constructor.
 * The constructor first tries an installed package signed like the host app; if that package is
 * missing or differently signed, it tries the class on the app's own class path, and then a file
 * copied from assets by DalvikFileLoader, followed by a retry of the class path. isLoaded reports
 * the outcome, getNewObject uses the cached constructor, and update reloads an external plugin
 * when its installed versionName changes.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.pelvera.android.framework.plugins.DalvikFileLoader;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import xone.interfaces.IRuntimeObject;

public class XOnePluginLoader
{
	/**
	 * Propietario del objeto clase
	 */
	private Context mContext=null;
	/**
	 * Nombre de la clase a ser cargada
	 */
	
	private String sClassName=null;
	
	/**
	 * Nombre del paquete donde se encuentra la clase
	 */	
	private String sPackageName=null;
	
	/**
	 * Instancia del constructor de la clase
	 */	
	private Constructor<?> mConstructor=null;
	
	/**
	 * Instancia de la clase
	 */
	private Class<?> mClass=null;
	/**
	 * Indica que la clase ha sido cargada o no.
	 */
	private boolean bLoaded=false;
	/**
	 * Indica si se tiene acceso al paquete del plugin
	 */
	private PackageInfo mPackageInfo=null;
	
	/**
	 * Set true when an external load starts and set back to false only when the embedded fallback
	 * succeeds; update acts only while it is true and package info is held.
	 */
	private boolean bIsExternalPlugin=false;
	
	public XOnePluginLoader(Context mContext,String sPackageName, String sClassName)
	{
		this.mContext=mContext.getApplicationContext();
		this.sPackageName=sPackageName;
		this.sClassName=sClassName;
		this.bLoaded=loadPlugin();
	}

	private boolean isExternalPlugin() {
		return bIsExternalPlugin;
	}
	
	public boolean isLoaded()
	{
		return this.bLoaded;
	}
	
	private boolean loadPlugin()
	{
		boolean bLoaded=false;
		// loadPlugin refuses to run while a constructor is cached, which is why update clears
		// mConstructor before calling it again.
		if(this.mConstructor!=null)
			throw new IllegalArgumentException("mConstructor != null");
		
		try
		{
			bLoaded=this.loadExternalPlugin();
		}
		catch(ClassNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch(NoSuchMethodException ex)
		{
			ex.printStackTrace();
		}				
		catch(PackageManager.NameNotFoundException ex)
		{
			Utils.DebugLog("XoneAndroidFramework", String.format(mContext.getString(R.string.plugindoesnotexistasexternal), sPackageName));
			if(this.loadEmbeddedPlugin())
			{
				bIsExternalPlugin=false;
				bLoaded=true;
			}
		}
		
		return bLoaded;
	}
	
	private boolean loadExternalPlugin() throws PackageManager.NameNotFoundException,
												ClassNotFoundException,
												NoSuchMethodException
	{
		bIsExternalPlugin=true;
		PackageManager mPackageManager=mContext.getPackageManager();
		// A plugin package not signed with the same certificates as the host is handled as if it
		// were not installed.
		if(mPackageManager.checkSignatures(mContext.getPackageName(), sPackageName)!=PackageManager.SIGNATURE_MATCH)
			throw new PackageManager.NameNotFoundException(sPackageName);
		this.mPackageInfo=mPackageManager.getPackageInfo(sPackageName, 0);
		String sInstalledApkPath=this.mPackageInfo.applicationInfo.sourceDir;
		String sDataDirectory=this.mPackageInfo.applicationInfo.dataDir;
		String sNativeLibraryDirectory=this.mPackageInfo.applicationInfo.nativeLibraryDir;
		// Loads from the plugin's installed APK and native library folder, with the host class
		// loader as parent, so types such as Context and IXoneApp resolve to the host's classes.
		PathClassLoader clsLoader=new PathClassLoader(sInstalledApkPath,sNativeLibraryDirectory,mContext.getClassLoader());
		this.mClass=clsLoader.loadClass(this.sClassName);
		this.mConstructor = this.mClass.getConstructor(new Class[]{Context.class,IXoneApp.class});
		return (this.mConstructor!=null);
	}
	
	
	private boolean loadEmbeddedPlugin()
	{
		boolean blLoaded= this.loadPluginEmbeddedAsLibrary();
		if(!blLoaded) {
			//intentemos ahora cargarlo como un archivo en la carpeta assets
			blLoaded=this.loadEmbeddedFilePlugin();
		}
		return blLoaded;
	}
	
	private boolean loadPluginEmbeddedAsLibrary()
	{
		boolean blLoaded=false;
		try
		{
			// Class.forName uses this class's loader; after DalvikFileLoader runs, the same lookup
			// is retried, so that fallback succeeds only if the asset load makes the class visible
			// here.
			this.mClass=Class.forName(this.sClassName);
			if(this.mClass!=null)
			{
				this.mConstructor = this.mClass.getConstructor(new Class[]{Context.class,IXoneApp.class});
				blLoaded=this.mConstructor!=null;
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return blLoaded;
	}
	
	private boolean loadEmbeddedFilePlugin()
	{
		boolean blLoaded=false;
		try
		{
			DalvikFileLoader.loadPluginFileFromAssets(mContext, this.sPackageName);
			blLoaded=this.loadPluginEmbeddedAsLibrary();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return blLoaded;
	}	
	
	/**
	 * Requires isLoaded() to be true; the arguments must match the (Context, IXoneApp)
	 * constructor, and the new object is cast to IRuntimeObject.
	 */
	public IRuntimeObject getNewObject(Object... mParameters)
			throws InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException
	{
		return (IRuntimeObject)this.mConstructor.newInstance(mParameters);
	}
	
	public void update() throws PackageManager.NameNotFoundException
	{
		if((!isExternalPlugin())||mPackageInfo==null)
			return;
		
		PackageInfo mNewPackageInfo=mContext.getPackageManager().getPackageInfo(sPackageName, 0);
		
		if(TextUtils.isEmpty(mNewPackageInfo.versionName)) {
			Utils.DebugLog("XoneAndroidFramework","update(): mNewPackageInfo.versionName == null");
			return;
		}

		if(TextUtils.isEmpty(mPackageInfo.versionName)) {
			Utils.DebugLog("XoneAndroidFramework","update(): mPackageInfo.versionName == null");
			return;
		}
		
		// Any difference in versionName, higher or lower, drops the cached class, constructor and
		// package info and runs loadPlugin again; an empty name on either side skips the reload.
		if(mNewPackageInfo.versionName.compareTo(mPackageInfo.versionName)!=0)
		{
			this.mClass=null;
			this.mConstructor=null;
			this.mPackageInfo=null;
			System.gc();
			this.bLoaded=this.loadPlugin();
		}
	}

}
