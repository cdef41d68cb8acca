/*
 * Creates view or factory objects from a class name, including classes that live in other
 * installed packages. getViewInstance maps two alias names to "package:class" strings and sends
 * such strings to loadPackageViewPlugin. Any other name is instantiated from this app's own
 * classes. Plugin instances are kept in the static map under their "package:class" key, so each
 * one is built once and then shared.
 */
package com.pelvera.android.views;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.IXoneView;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class XoneViewFactory {

	public static HashMap<String,Object> externalPluginFactories = new HashMap<String,Object>();

	public static Object getViewInstance(Context context, String className) {

		Object newInstance = null;

		try {
			// A colon after the first character marks "package:class", and only the first two
			// split parts are used. A leading colon falls through to the plain class lookup.
			if (className.indexOf(':') > 0) {
				String[] pvFactory = className.split(":");
				newInstance = loadPackageViewPlugin(context, pvFactory[0], pvFactory[1]);
			}else if (className.compareToIgnoreCase("XOneCharts") == 0) {
				// Aliases are matched case-insensitively and resolved by recursing with their
				// package:class string, so they also go through the plugin cache.
				newInstance = getViewInstance(context,"com.pelvera.android.xonecharts:com.pelvera.android.chartfactory.XOneChartFactory");	
			} else if (className.compareToIgnoreCase("XOneMobbSign") == 0) {				
				newInstance = getViewInstance(context,"com.pelvera.mobbsign:com.pelvera.mobbsign.XoneMobbSignView");
			} else {

				Class<?> factoryClass = WrapReflection.checkIfClassExist(className);

				if (factoryClass != null) {
					// Classes implementing IXoneView are built with the Context constructor, and
					// any other class with the public no-arg constructor. A missing constructor
					// throws, is logged, and leaves the result null.
					if (IXoneView.class.isAssignableFrom(factoryClass)) {
						Constructor<?> oConstructor= factoryClass.getConstructor(Context.class);
						if (oConstructor != null) {
							newInstance = oConstructor.newInstance(context);
						}
					} else {
						Constructor<?> oConstructor= factoryClass.getConstructor();
						if (oConstructor != null) {
							newInstance = oConstructor.newInstance();
						}
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return newInstance;
	}

	/**
	 * A cached instance is returned directly. Otherwise the package must be installed and signed
	 * with the same certificate as this app. Its APK is loaded through a PathClassLoader whose
	 * parent is this app's loader, so shared interfaces resolve to the same classes, and the class
	 * is built with its no-arg constructor.
	 */
	public static Object loadPackageViewPlugin(Context context, String packageName, String  className) {
		String key = packageName + ":" + className;
		Object factoryInstance = externalPluginFactories.get(key);

		if (factoryInstance == null) {
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
				// A signature mismatch is turned into NameNotFoundException so that it takes the
				// same fallback path as a missing package.
				if (context.getPackageManager().checkSignatures(context.getPackageName(), packageName) != PackageManager.SIGNATURE_MATCH) {
					throw new PackageManager.NameNotFoundException(packageName);
				}
				String sDir = pInfo.applicationInfo.sourceDir;

				String dataDir = pInfo.applicationInfo.dataDir;
				String nativeLibDir = pInfo.applicationInfo.nativeLibraryDir;

				PathClassLoader clsLoader = new PathClassLoader(sDir, nativeLibDir, context.getClassLoader());;

				Class<?> factoryClass;

				factoryClass = clsLoader.loadClass(className);

				Constructor<?> construct;

				construct = factoryClass.getConstructor();
				factoryInstance = construct.newInstance();	
				externalPluginFactories.put(key,factoryInstance);

			} catch (PackageManager.NameNotFoundException e) {
				 
				// If the plugin package is not installed, or is signed differently from this app,
				// the same class name is tried in this app's own loader.
				try {
					Utils.DebugLog("XoneAndroidFramework", "El módulo " + packageName + " no está instalado. Buscando en el paquete principal.");					
					factoryInstance = searchClassInPackage(className);
					externalPluginFactories.put(key,factoryInstance);
				} catch (Exception ex) {
					Utils.DebugLog("XoneAndroidFramework", "Fallo al invocar el módulo " + packageName + "\n" + ex.getMessage());
					ex.printStackTrace();
					factoryInstance = null;
				}

			} catch (Exception ex) {

				// Any other failure, such as a missing class or constructor, yields null and
				// caches nothing.
				try {
					Utils.DebugLog("XoneAndroidFramework", "Fallo al invocar el módulo " + packageName + "\n" + ex.getMessage());
					ex.printStackTrace();
					factoryInstance = null;
				} catch (Exception e) {
					Utils.DebugLog("XoneAndroidFramework", "Fallo al invocar el módulo " + packageName + "\n" + e.getMessage());
					e.printStackTrace();
					factoryInstance = null;
				}
			}
		}

		return factoryInstance;
	}

	/**
	 * Looks the class up through WrapReflection and calls its no-arg constructor. Any failure,
	 * including no class being found, returns null.
	 */
	public static Object searchClassInPackage(String className) {
		Object factoryInstance = null;

		try {
			Class<?> factoryClass;

			factoryClass = WrapReflection.checkIfClassExist(className);

			Constructor<?> construct;

			construct = factoryClass.getConstructor();
			factoryInstance = construct.newInstance();	


		}  catch (Exception ex) {
			return null;
		}

		return factoryInstance;
	}
}
