/*
 * Looks up Android resource IDs by name through reflection on a generated R class, and wraps
 * framework, raw and external-package lookups. The R class is resolved once by
 * getResourcesIdClassName, or set ahead of time through the two setters, and kept in static fields
 * shared by every later call. The four-argument getId builds the nested class name and caches both
 * the loaded nested classes and the field values, and the typed helpers for strings, drawables,
 * layouts, animations and views all funnel into it. Lookups through getIdentifier and package
 * contexts bypass that R class entirely.
 */
package com.pelvera.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Locale;

public class Res {

	public static final String ANDROID = "android";
	public static final String STRING = "string";
	public static final String ID = "id";
	public static final String ANIM = "anim";
	public static final String LAYOUT = "layout";
	public static final String RAW = "raw";
	public static final String DRAWABLE = "drawable";
	public static final String STYLEABLE = "styleable";
	public static final String ATTR = "attr";
	
	/**
	 * Once non-null, this class is reused for every later lookup whatever package name is passed,
	 * until one of the setters replaces it.
	 */
	private static Class<?> mResourcesIdClass;
	private static String sResourcesIdClassName;

	/**
	 * Keyed by nested class name ending in "R$string", "R$id" and so on; Hashtable gives
	 * synchronized access from any thread.
	 */
	private static final Hashtable<String, Class> mReflectedResourcesClassesCache = new Hashtable<String, Class>();
	/**
	 * Keyed by nested class name plus "$$" and the field name, so repeat lookups of the same ID
	 * skip reflection.
	 */
	private static final Hashtable<String, Integer> mReflectedResourcesIdCache = new Hashtable<String, Integer>();
	
	public static void setResourcesIdClass(Class<?> resClass)
	{
		mResourcesIdClass = resClass;
		sResourcesIdClassName = mResourcesIdClass.getCanonicalName();
	}
	
	public static void setResourcesIdClassName(String sClassName)
	{
		try
		{
			mResourcesIdClass = Class.forName(sClassName);
			sResourcesIdClassName = sClassName;
		}
		catch (ClassNotFoundException cnfex)
		{
			// Clearing both on failure lets the next lookup fall back to resolving from the
			// package name.
			mResourcesIdClass = null;
			sResourcesIdClassName = null;
		}
	}

	// Resolves the R class, trying the given package first and then the known framework packages
	private static String getResourcesIdClassName(String sPackageName)
	{
		// A class already resolved or set wins over sPackageName, so later calls with other
		// packages still use it.
		if (mResourcesIdClass != null)
			return sResourcesIdClassName;

		if (!TextUtils.isEmpty(sPackageName)) {
			sResourcesIdClassName = sPackageName + ".R";
			// A null result from SafeGetClass moves on to the next fixed candidate below.
			mResourcesIdClass = WrapReflection.SafeGetClass(sResourcesIdClassName);
		}
		
		if (mResourcesIdClass == null)
		{
			sResourcesIdClassName = "com.pelvera.android.framework.R";
			mResourcesIdClass = WrapReflection.SafeGetClass(sResourcesIdClassName);
		}
		
		if (mResourcesIdClass == null)
		{
			sResourcesIdClassName = "com.pelvera.live.services.R";
			mResourcesIdClass = WrapReflection.SafeGetClass(sResourcesIdClassName);
		}
		
		if (mResourcesIdClass == null)
		{
			sResourcesIdClassName = "com.pelvera.android.launcher.R";
			mResourcesIdClass = WrapReflection.SafeGetClass(sResourcesIdClassName);
		}
		
		// When none of the four candidates load, callers see the same NotFoundException that getId
		// raises.
		if (mResourcesIdClass == null)
			throw new Resources.NotFoundException();

		return sResourcesIdClassName;
	}
	
	public static int getInteger(Context context, String keyid)
	{
		String sValue = getString(context, keyid);
		// Throws NumberFormatException when the string resource is not a decimal integer; a value
		// "42" gives 42.
		return Integer.valueOf(sValue);
	}
	
	public static String getString(Context ctx, String keyid)
	{
		int stringId = getStringId (ctx, keyid);
		return ctx.getString(stringId);
	}

	public static int getStringId (Context ctx, String keyid)
	{
		return getId(ctx, STRING, keyid);
	}
	
	public static Drawable getDrawable(Context ctx, String keyid)
	{
		int drawableId = getDrawableId(ctx, keyid);
		return ctx.getResources().getDrawable(drawableId);
	}

	public static int getDrawableId(Context ctx, String keyid)
	{
		return getId(ctx, DRAWABLE, keyid);
	}

	public static int getLayoutId(Context ctx, String keyid)
	{
		return getId(ctx, LAYOUT, keyid);
	}
	
	public static int getAnimId(Context ctx, String keyid)
	{
		return getId(ctx, ANIM, keyid);
	}

	public static int getId(Context ctx, String keyid)
	{
		return getId(ctx, ID, keyid);
	}

	public static int getId(String sPackageName, String keyid)
	{
		return getId(sPackageName, ID, keyid);
	}
	
	public static int getId(Context ctx, String keyclass, String keyid)
	{
		return getId(ctx.getPackageName(), keyclass, keyid);
	}

	public static int getId(String sPackageName, String keyclass, String keyid)
	{
		int id = -1;
		try
		{
			String sResourcesClassName = getResourcesIdClassName(sPackageName);
			// Nested classes need the binary name with '$', e.g.
			// "com.pelvera.android.framework.R$string".
			String sResources = sResourcesClassName + "$" + keyclass;
			// The "$$" only builds a cache key: keyclass "string" and keyid "title" give
			// "<R>$string$$title", which is never loaded as a class.
			String sId = sResources + "$$" + keyid;

			//Return the cached id if it has already been obtained
			Integer nId = mReflectedResourcesIdCache.get(sId);
			
			if (nId != null)
				return nId;

			Class<?> classResource = mReflectedResourcesClassesCache.get(sResources);
			
			if(classResource == null)
			{
				classResource = Class.forName( sResources );
				mReflectedResourcesClassesCache.put(sResources, classResource);
			}

			Field field = classResource.getField(keyid);
			// The receiver argument is ignored for static fields, so the R constant is read
			// directly.
			id = field.getInt(classResource);
			mReflectedResourcesIdCache.put(sId, id);
		}
		catch(Exception ev)
		{
			ev.printStackTrace();
			// Any failure, from a missing nested class to a missing field, surfaces as
			// NotFoundException, so the initial -1 is never returned.
			throw new Resources.NotFoundException();
		}

		return id;
	}

	public static<T extends View> T findViewById (Activity context, int id)
	{
		if (context == null) return null;
		// The cast is unchecked; a view of the wrong type fails with ClassCastException where the
		// caller assigns the result.
		return (T)context.findViewById (id);
	}

	@SuppressWarnings("unchecked")
	public static<T extends View> T findViewById (Activity context, String keyid)
	{
		if (context == null) return null;
		// Resolves keyid in the id resource type under the activity's own package name before
		// delegating to the int overload.
		int id = getId (context, keyid);
		return (T)findViewById (context, id);
	}

	@SuppressWarnings("unchecked")
	public static<T extends View> T findViewById (View view, String keyid)
	{
		if (view == null) return null;
		// Uses the view's Context for the package name, then searches only the view's own subtree.
		int id = getId (view.getContext(), keyid);
		return (T) findViewById (view, id);
	}

	public static<T extends View> T findViewById (View view, int id)
	{
		if (view == null) return null;

		return (T)view.findViewById(id);
	}

	public static<T extends View> T findViewWithTag (View view, Object tag)
	{
		if (view == null) return null;
		return (T)view.findViewWithTag(tag);
	}
	
	public static String getRawResourceName (String name)
	{
		// Dashes are dropped and only the text after the last dot is cut, so "My-Song.v2.MP3"
		// becomes "mysong.v2".
		String sName = name.replaceAll("-", "").toLowerCase(Locale.US);
		
		int index = sName.lastIndexOf('.');
		
		if ( index != -1)
		{
			return sName.substring(0, index);
		}
		
		return sName;
	}
	
	public static InputStream getRawResource(Context ctx, String resourcename) 
	{
		Resources res = ctx.getResources();
		
		// getIdentifier yields 0 for an unknown name, which openRawResource rejects with
		// NotFoundException.
		return res.openRawResource (res.getIdentifier(resourcename, RAW, ctx.getPackageName()));
	}
	
	public static int getSystemDrawableId(String resourcename) 
	{
		Resources res = Resources.getSystem();
			
		// These framework lookups return 0 when the name does not exist instead of throwing.
		return res.getIdentifier(resourcename, DRAWABLE, ANDROID);
	}
	
	public static int getSystemAttrId(String resourcename) 
	{
		Resources res = Resources.getSystem();
			
		return res.getIdentifier(resourcename, ATTR, ANDROID);
	}
	
	public static int getSystemStyleableId(String resourcename) 
	{
		Resources res = Resources.getSystem();
			
		return res.getIdentifier(resourcename, STYLEABLE, ANDROID);
	}
	
	public static int[] getSystemStyleableIntArray(String resourcename)
	{
		Resources res = Resources.getSystem();
		
		// Styleable arrays are not registered resources, so they are read from the framework R class.
		try
		{
			// Styleable fields are static, hence the null receiver; any reflection failure becomes
			// NotFoundException.
			return (int[]) Class.forName("com.android.internal.R$styleable").getField(resourcename).get(null);
		}
		catch (Exception ex)
		{
			throw new Resources.NotFoundException();
		}
	}
	
	public static InputStream getRawResourceFromExternalPackage(Context ctx, String resourcename, String keyid) 
	{
		InputStream is = null;
		try 
		{
			// The resourcename argument is used as the package to open; keyid is the raw resource
			// name inside it.
			Context pContext = ctx.createPackageContext(resourcename, Context.CONTEXT_IGNORE_SECURITY);
			Resources res = pContext.getResources();
			int id = res.getIdentifier(keyid, RAW, resourcename);
			is = res.openRawResource(id);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}

		// Null on any failure, after the stack trace is printed.
		return is;
	}
	
	public static String getStringResourceFromExternalPackage(Context ctx, String packagename, String keyid) 
	{
		String sValue = null;
		try 
		{
			Context pContext = ctx.createPackageContext(packagename, Context.CONTEXT_IGNORE_SECURITY);
			Resources res = pContext.getResources();
			int id = res.getIdentifier(keyid, STRING, packagename);
			// An unknown keyid gives id 0, getString then throws, and the catch leaves the result
			// null.
			sValue = res.getString(id);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}

		return sValue;
	}
	
	public static String getStringResourceFromPlugin(Context ctx, String pluginpackage, String keyid){
		String sValue = null;
		try{
            // Embedded plugins keep their strings in this app's R classes, so getString resolves
            // them; otherwise the plugin's installed package is read.
            if (Utils.isPluginEmbedded(ctx, pluginpackage))
            {
            	sValue = getString(ctx, keyid);
            }
            else
            {        	
            	sValue = getStringResourceFromExternalPackage(ctx, pluginpackage, keyid);
            }
		}catch (Exception ex) 
		{
			// A NotFoundException from the embedded path is caught here too, so the method returns
			// null instead of throwing.
			ex.printStackTrace();
		}
		return sValue;
	}
}
