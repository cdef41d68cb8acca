/*
 * Adds classes from a dex or jar file to the running app. The file is read from raw resources,
 * from assets, or from the assets "plugins/" folder. Each entry method only opens its stream,
 * calls load and closes the stream afterwards. load copies the bytes into the app-private
 * "working" directory and parses the copy with a PathClassLoader. It then uses reflection on
 * BaseDexClassLoader's pathList.dexElements to splice the new elements in front of the app class
 * loader's own. Because the new elements come first, the loaded classes win over same-named
 * classes already present.
 */
package com.pelvera.android.framework.plugins;

import android.content.Context;

import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class DalvikFileLoader {
    
	private final static String OPTIMIZEDDIRECTORY="optimized";
	private final static String WORKINGDIRECTORY="working";


	public static void loadDexFileFromRawResources(Context mContext, String sFileName) throws Exception {
		InputStream mInputStream = null;
		
		try {
			mInputStream = Res.getRawResource(mContext, sFileName);
			load(mContext, sFileName, mInputStream);
		} finally {
			Utils.closeSafely(mInputStream);
		}
	}

	public static void loadFileFromAssets(Context mContext, String sFileName) throws IOException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		InputStream mInputStream = null;
		
		try {
			mInputStream = mContext.getAssets().open(sFileName);
			load(mContext, sFileName, mInputStream);		
		} finally {
			Utils.closeSafely(mInputStream);
		}
	}
	
    public static void loadPluginFileFromAssets(Context mContext, String sFileName) throws IOException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
    	InputStream mInputStream = null;
    	
		try {
			// The stream comes from the plugins subfolder, but the working copy is still named by
			// the bare file name.
			mInputStream = mContext.getAssets().open("plugins/" + sFileName);
	        load(mContext, sFileName, mInputStream);
		} finally {
			Utils.closeSafely(mInputStream);
		}
    }
    
	@SuppressWarnings("javadoc")
	public static void load(Context mContext, String sFileName, InputStream mInputStream) throws IOException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		// Creates a per-file directory for optimized output in internal storage
		File fOptimizedDirectory	= new File(OPTIMIZEDDIRECTORY);
		fOptimizedDirectory 		= mContext.getDir(fOptimizedDirectory.toString(),0);
		File fOptimizedDexDirectory	= new File(fOptimizedDirectory, sFileName);
		fOptimizedDexDirectory.mkdir();
		
		
		// Defines a location for the working .dex file 
		File fWorkingDirectory = mContext.getDir(WORKINGDIRECTORY,Context.MODE_PRIVATE);
		// The working copy is named after the source file, so loading a file with the same name
		// again overwrites the earlier copy.
		File fWorkingDexFile = new File(fWorkingDirectory , sFileName);
		
		// Copies the input stream into the working file
		FileOutputStream mOutputDex = null;
		
		try {
			mOutputDex = new FileOutputStream(fWorkingDexFile);            
	        byte[] buf = new byte[4096];
	        int nLen;
	        
	        // Bytes are copied in chunks of 4096 until read returns -1. The input stream stays
	        // open here because the caller closes it.
	        while ((nLen = mInputStream.read(buf)) != -1) {
	            mOutputDex.write(buf, 0, nLen);
	        }
		} finally {
			Utils.closeSafely(mOutputDex);
		}
		
		// Gets the current class loader so it can be updated with the dex file
		ClassLoader appClassLoader = DalvikFileLoader.class.getClassLoader();
		// This loader, with the app loader as parent, exists only so the runtime parses the copied
		// file into dex elements that can be taken from it.
		BaseDexClassLoader			classLoader = new PathClassLoader(fWorkingDexFile.getAbsolutePath(), appClassLoader);
		
	    // The app loader is cast to BaseDexClassLoader below, so any other loader type is rejected
	    // here.
	    if (!(appClassLoader instanceof BaseDexClassLoader)) {
	    	throw new UnsupportedOperationException("Class loader not supported");
	    }		
	    
	    // Gets the internal dexElements array to be merged with our
	    // .dex file
		Object existing = getDexClassLoaderElements((BaseDexClassLoader)appClassLoader);
		Object incoming = getDexClassLoaderElements(classLoader);
		// Incoming elements go first. For example, one new element and two existing ones give a
		// three-element array with the new element at index 0. Each call prepends again, so a
		// second load adds further entries.
		Object joined = joinArrays(incoming, existing);
	
	    setDexClassLoaderElements((BaseDexClassLoader)appClassLoader, joined);
	}

	private static void setDexClassLoaderElements(BaseDexClassLoader classLoader, Object elements) throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		// Both reflection helpers read the private pathList field of BaseDexClassLoader and then
		// the dexElements field on its runtime class. They throw NoSuchFieldException if the
		// runtime lacks either field.
		Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
	    pathListField.setAccessible(true);
	    
	    Object pathList = pathListField.get(classLoader);
	    Field dexElementsField = pathList.getClass().getDeclaredField("dexElements");
	    dexElementsField.setAccessible(true);
	    // The array is swapped in place on the live loader, so every later class lookup through
	    // the app class loader sees the joined elements.
	    dexElementsField.set(pathList, elements);
	}
	
	private static Object getDexClassLoaderElements(BaseDexClassLoader classLoader) throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
	    Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
	    pathListField.setAccessible(true);
	    
	    Object pathList = pathListField.get(classLoader);
	    Field dexElementsField = pathList.getClass().getDeclaredField("dexElements");
	    dexElementsField.setAccessible(true);
	    
	    Object dexElements = dexElementsField.get(pathList);
		return dexElements;
	}
	
	private static Object joinArrays(Object mFirstArray, Object mSecondArray) {
		// java.lang.reflect.Array is used because the element type is known only at runtime. Both
		// arrays must have exactly the same component type, or an IllegalArgumentException is
		// thrown.
		Class<?> mFirstType = mFirstArray.getClass().getComponentType();
		Class<?> mSecondType = mSecondArray.getClass().getComponentType();
		
		if (mFirstType != mSecondType) {
			throw new IllegalArgumentException();
		}
		
		int nFirstSize = Array.getLength(mFirstArray);
		int nSecondSize = Array.getLength(mSecondArray);
		
	    // The result holds the first array followed by the second, and j continues across both
	    // loops. Empty inputs simply contribute no entries.
	    Object array = Array.newInstance(mFirstType, nFirstSize + nSecondSize);
	    int j = 0;
	  
	    for(int i = 0; i < nFirstSize; i++, j++) {
	        Array.set(array, j, Array.get(mFirstArray, i));
	    }
	    
	    for(int i = 0; i < nSecondSize; i++, j++) {
	        Array.set(array, j, Array.get(mSecondArray ,i));
	    }
	    
	    return array;
	}
}
