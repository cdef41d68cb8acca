/*
 * Pairs of static helpers write a string-keyed map into a Parcel as an entry count followed by the
 * entries, and read it back into a map supplied by the caller. A reader must run at the same
 * Parcel position as its matching writer, because each pair uses its own entry layout. Readers add
 * entries to the passed map, so existing entries stay and duplicate keys are overwritten.
 */
package com.pelvera.android.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParcelableUtils {

	public static <V extends Parcelable> void writeParcelableMap(Parcel mParcel, int flags, Map<String, V> mMap) {
		// The map's monitor is held while writing, which only keeps out other code that also
		// synchronizes on this same map.
		synchronized(mMap) {
			mParcel.writeInt(mMap.size());

			for(Map.Entry<String, V> mEntry : mMap.entrySet()) {
				mParcel.writeString(mEntry.getKey());
				// writeParcelable stores the value's class name; the reader rebuilds it with
				// mClass's loader, and the cast fails if the stored object is not a V.
				mParcel.writeParcelable(mEntry.getValue(), flags);
			}
			return;
		}
	}

	/**
	 * Read one map Map<String, Parcelable>
	 * @param mParcel: Parcel where to read data from
	 * @param mMap: map to overload and return
	 * @param mClass: class parcelable class to cast read objects
	 * @return configured map
	 */
	public static <K extends String, V extends Parcelable> Map<String, V> readParcelableMap(Parcel mParcel, Map<String, V> mMap, Class<V> mClass) {
		int nSize = mParcel.readInt();
		for(int i = 0; i < nSize; i++) {
			// Java evaluates arguments left to right, so the key is read before the value,
			// matching the write order.
			mMap.put(mParcel.readString(),
					mClass.cast(mParcel.readParcelable(mClass.getClassLoader())));
		}
		return mMap;
	}

	public static void writeObjectMap(Parcel mParcel, int flags, Map<String, Object> mMap) {
		mParcel.writeInt(mMap.size());

		for(Map.Entry<String, Object> mEntry : mMap.entrySet()) {
			mParcel.writeString(mEntry.getKey());
			mParcel.writeValue(mEntry.getValue());
		}
	}

	/**
	 * Read one map Map<String, Object>
	 */
	public static Map<String, Object> readObjectMap(Parcel mParcel, Map<String, Object> mMap, Class<Object> mClass) {
		int nSize = mParcel.readInt();
		for(int i = 0; i < nSize; i++) {
			// readValue resolves stored types through this utility class's own class loader.
			mMap.put(mParcel.readString(),
					mParcel.readValue(ParcelableUtils.class.getClassLoader()));
		}
		return mMap;
	}

	/************************************************************
	* 
	* 
	* 						     ReadStringMap     
	************************************************************/
	public static void writeStringMap(Parcel mParcel, int flags, Map<String, String> mMap) {
		mParcel.writeInt(mMap.size());

		for (Map.Entry<String, String> mEntry : mMap.entrySet()) {
			mParcel.writeString(mEntry.getKey());
			mParcel.writeString(mEntry.getValue());
		}
	}

	/**
	 * Read one map Map<String, String>
	 */
	public static Map<String, String> readStringMap(Parcel mParcel, Map<String, String> mMap) {
		int nSize = mParcel.readInt();

		for (int i = 0; i < nSize; i++) {
			// Left-to-right argument evaluation reads the key first and the value second.
			mMap.put(mParcel.readString(), mParcel.readString());
		}
		return mMap;
	}

	/************************************************************
	 * 
	 * 						     ConcurrentMappedValues     
	 ************************************************************/
	public static void writeValuesConcurrentMap(Parcel mParcel, int flags, AbstractMap<String, Object> mMap) {
		// A null map is written as a count of zero, which reads back as an empty map.
		if (mMap == null)
			mMap = new ConcurrentHashMap<String, Object>();

		mParcel.writeInt(mMap.size());

		for (Map.Entry<String, Object> mEntry : mMap.entrySet()) {
			mParcel.writeString(mEntry.getKey());
			// getClass is called on every value, so values must be non-null.
			mParcel.writeString(mEntry.getValue().getClass().getName());
			mParcel.writeValue(mEntry.getValue());
		}
	}

	/**
	 * Read one map Map<String, Object>
	 */
	public static Map<String, Object> readValuesConcurrentMap(Parcel mParcel, AbstractMap<String, Object> mMap) {
		try {
			if (mMap == null)
				mMap = new ConcurrentHashMap<String, Object>();

			ClassLoader mClassLoader = null;
			int nSize = mParcel.readInt();

			for (int i = 0; i < nSize; i++)
			{
				// Orden de escritura: clave, nombre de la clase, valor
				String sKey = mParcel.readString();
				// The stored class name is used only to choose a class loader for readValue; an
				// unknown class throws and ends in the catch below.
				mClassLoader = Class.forName(mParcel.readString())
						.getClassLoader();
				mMap.put(sKey, mParcel.readValue(mClassLoader));
			}
		} catch (Exception ex) {
			// After a read failure, the returned map is emptied rather than left partially filled.
			ex.printStackTrace();
			// Borrar el mapa en caso de que no se pueda leer
			if (mMap != null)
				mMap.clear();
		}
		return mMap;
	}

}
