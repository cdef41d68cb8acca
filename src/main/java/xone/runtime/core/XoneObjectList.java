/*
 * Wraps a string-keyed Hashtable so it can also be reached by position and passed through an
 * Android Parcel. Positions come from the table's key enumeration, which does not follow insertion
 * order, so an index is only meaningful while the contents stay unchanged.
 */
package xone.runtime.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvera.android.utils.ParcelableUtils;

import java.util.Enumeration;
import java.util.Hashtable;

public class XoneObjectList implements Parcelable {
	private Hashtable<String,Object> m_lstInnerList;

	public XoneObjectList() {
		m_lstInnerList = new Hashtable<String,Object>();
	}
	
	public Object get(String Key) {
		return m_lstInnerList.containsKey(Key) ? m_lstInnerList.get(Key) : null;
	}
	
	/**
	 * A null value removes the key, so the table never holds nulls and get(Key) returning null
	 * means the key is absent.
	 */
	public void put(String Key,Object value) {
		if(value == null)
			m_lstInnerList.remove(Key);
		else
			m_lstInnerList.put(Key, value);
	}
	
	/**
	 * Walks the key enumeration up to Index. A negative index or one at or past size() returns
	 * null.
	 */
	public Object get(int Index) {
		Enumeration<String> e = m_lstInnerList.keys();
		int i = 0;
		Object oResult = null;
		if(Index < m_lstInnerList.size()) {
			while(e.hasMoreElements()) {
				String strKey = e.nextElement();
				if(i == Index) {
					oResult = m_lstInnerList.get(strKey);
					break;
				}
				++i;
			}
		}
		return oResult;
	}
	
	/**
	 * Changes the value under the key found at that position. A null value removes that key, and
	 * an index that is out of range does nothing.
	 */
	public void put(int Index,Object value) {
		Enumeration<String> e = m_lstInnerList.keys();
		int i = 0;
		while(e.hasMoreElements()) {
			String strKey = e.nextElement();
			if(i == Index) {
				put(strKey,value);
				break;
			}
			++i;
		}
	}
	
	public boolean containsKey(String Key) {
		return m_lstInnerList.containsKey(Key);
	}
	
	public int size() {
		return m_lstInnerList.size();
	}
	
	public Enumeration<String> keys() {
		return m_lstInnerList.keys();
	}

	public void clear() {
		m_lstInnerList.clear();
	}
	
	public void remove(String Key) {
		if(m_lstInnerList.containsKey(Key))
			m_lstInnerList.remove(Key);
	}

	//Parcelable implementation
	public static final Parcelable.Creator<XoneObjectList> CREATOR =
			new Creator<XoneObjectList>() {
				public XoneObjectList createFromParcel(Parcel source) {
					return new XoneObjectList(source);
				}
				public XoneObjectList[] newArray(int size) {
					return new XoneObjectList[size];
				}
			};

	public XoneObjectList(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}	
	
	/**
	 * Replaces the whole table with the map read from the parcel. It relies on writeToParcel
	 * having written the map with the matching ParcelableUtils call.
	 */
	private void readFromParcel(Parcel source) {
		m_lstInnerList = (Hashtable<String,Object>)ParcelableUtils.readObjectMap(source, new Hashtable<String,Object>(), Object.class);
	}    

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelableUtils.writeObjectMap(dest, flags, m_lstInnerList);
	}
	
}
