/*
 * Attributes implementation backed by an insertion-ordered map from local name to value. It lets a
 * node keep its attributes after SAX reuses its own object, change them through setValue, and
 * parcel them. Index-based methods walk the map's key order, so they take time linear in the
 * number of attributes. The URI is always empty and every type is "string".
 */
package com.pelvera.xml;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvera.android.utils.ParcelableUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.xml.sax.Attributes;

public class XoneAttributesImpl implements Attributes, Parcelable, Serializable
{
	private static final long serialVersionUID = 1L;

	private LinkedHashMap<String, String> _attrs;
	
	/**
	 * Keys are local names only, so two attributes with the same local name in different
	 * namespaces keep the last value at the first one's position.
	 */
	public XoneAttributesImpl(Attributes atts){
		_attrs = new LinkedHashMap<String, String>();
		String key;
		int length = atts.getLength();
		if (length > 0) 
		{
			for (int i = 0; i < length; i++) 
			{
				key = atts.getLocalName(i);
				_attrs.put(key, atts.getValue(i));				
			}

		}
	}

	public int getLength() {
		return _attrs.size();
	}

	public String getURI(int index) {
		return "";
	}

	/**
	 * Walks the keys in insertion order; a negative or out-of-range index yields "".
	 */
	public String getLocalName(int index) {
		Iterator<String> it = _attrs.keySet().iterator();
		int i = 0;
		String key;
		while (it.hasNext()) 
		{
			key = it.next();
			if (i == index) return key;
			i++;
		}
		return "";
	}

	public String getQName(int index) {
		return getLocalName(index);
	}

	public String getType(int index) {
		return "string";
	}

	public String getValue(int index) {
		return _attrs.get(getLocalName(index));
	}

	/**
	 * The uri is ignored and names are compared case-insensitively: with keys [id, Name],
	 * getIndex(null, "name") returns 1.
	 */
	public int getIndex(String uri, String localName) {
		Iterator<String> it = _attrs.keySet().iterator();
		int pos = 0;
		while (it.hasNext()) 
		{
			String key = it.next();
			if (key.equalsIgnoreCase(localName))
			{
				return pos;
			}
			pos++;
		}
		return -1;
	}

	public int getIndex(String qName) 
	{
		return getIndex(null, qName);
	}

	public String getType(String uri, String localName) 
	{
		return "string";
	}

	public String getType(String qName) 
	{
		return "string";
	}

	public String getValue(String uri, String localName) {		
		return getValue(getIndex(uri, localName));
	}

	public String getValue(String qName) 
	{
		return getValue(getIndex(qName));
	}
	
	/**
	 * An existing key, matched case-sensitively, keeps its position and gets the new value; a new
	 * key goes to the end.
	 */
	public void setValue(String localName, String value)
	{
		if (_attrs==null) 
		{
			_attrs=new LinkedHashMap<String, String>();
		}
		_attrs.put(localName, value);
	}
	
	public Collection<String> getAttrsNames()
	{
		return _attrs!=null ? _attrs.keySet() : null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public XoneAttributesImpl(Parcel source)
	{
		readFromParcel(source);
	}

	private void readFromParcel( Parcel source ) 
	{
		// Reads the map that writeStringMap stored, so the two ParcelableUtils calls must stay
		// paired.
		_attrs = (LinkedHashMap<String, String>) ParcelableUtils.readStringMap( source, new LinkedHashMap<String, String>());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelableUtils.writeStringMap(dest, flags, _attrs);
	}

	public static final Parcelable.Creator<XoneAttributesImpl> CREATOR = new Parcelable.Creator<XoneAttributesImpl>() {
	    public XoneAttributesImpl createFromParcel(Parcel source) {
	        return new XoneAttributesImpl(source);
	    }
	 
	    public XoneAttributesImpl[] newArray(int size) {
	        return new XoneAttributesImpl[size];
	    }
	};
}
