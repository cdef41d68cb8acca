/*
 * Builds ksoap2 SoapObject trees from data objects and their collections, and can write one as XML
 * text. getSOAObject walks the properties of the object's owner collection and adds each value
 * under the property name; properties of type "Z" hold a child collection, which the "serialize"
 * attribute routes to getSOAArray, addParentNotIncludedContent or addNoHierarchyContent, and these
 * call getSOAObject again for each child. Public entry points catch exceptions, print them and
 * return null, or "" for the string form.
 */
package com.pelvera.db.soa;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.io.StringWriter;
import java.util.Vector;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import xone.utils.StringUtils;

public class SOASerializer 
{
    public final static String PROP_ATTR_REMOVE_NAMESPACE = "remove-namespace";
	public static SoapObject getSOAObject(IXoneObject objItem, String SOANamespace){
		SoapObject soa = null;
		if (objItem == null)
			return null;
		else
		{
			try
			{
				
				Object mValue = null;
				IXoneCollection collData = objItem.getOwnerCollection();
				// The element takes the collection's object name; an object without an owner
				// collection fails here and the method returns null.
				soa = new SoapObject(SOANamespace, collData.getObjectName());
				int nProperties = collData.getPropertyCount();
				for (int i=0;i<nProperties;i++)
				{
					String sProp = objItem.getOwnerCollection().PropertyName(i);
					String sType = objItem.FieldPropertyValue(sProp, "type");
                    // Once a property sets remove-namespace, the namespace parameter is reassigned
                    // to "", so every later property and child object built in this call uses the
                    // empty namespace as well.
                    Boolean _bRemoveNamespace = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, PROP_ATTR_REMOVE_NAMESPACE), false);
                    if (_bRemoveNamespace)
                        SOANamespace = "";

					if ("Z".equals(sType))
					{
						IXoneCollection mContentCollection = objItem.Contents(objItem.FieldPropertyValue(sProp, "contents"));
						String sSerialize = objItem.FieldPropertyValue(sProp, "serialize");
						// No serialize value: the child collection becomes a single Vector
						// property named after this property. Values other than the two handled
						// below add nothing.
						if (TextUtils.isEmpty(sSerialize))
						{
							Vector mValue_ = getSOAArray(mContentCollection, SOANamespace, sProp);
							addPropertyToSoapObject(soa, mValue_, sProp, _bRemoveNamespace);
						}
						else if (sSerialize.compareTo("parent-not-included") == 0)
                            addParentNotIncludedContent(soa, mContentCollection, sProp, SOANamespace, _bRemoveNamespace);
						else if (sSerialize.compareTo("no-hierarchy") == 0)
                            addNoHierarchyContent(soa, mContentCollection, SOANamespace, _bRemoveNamespace);
					}
					else
                    {
                        mValue = objItem.get(sProp);
                        addPropertyToSoapObject(soa, mValue, sProp, _bRemoveNamespace);
                    }
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				soa = null;
			}
		}
		return soa;
	}

    private static void addPropertyToSoapObject(SoapObject mSoapObject, Object mValue, String sProp, boolean _bRemoveNamespace) throws Exception {
        // The property type is the value's runtime class, or OBJECT_CLASS for a null value; the
        // namespace is null when removing it, otherwise the parent element's.
        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName(sProp);
        if (_bRemoveNamespace)
            propertyInfo.setNamespace(null);
        else
            propertyInfo.setNamespace(mSoapObject.getNamespace());

        propertyInfo.setType((mValue==null) ? PropertyInfo.OBJECT_CLASS : mValue.getClass());
        mSoapObject.addProperty(propertyInfo, mValue);
	}
	private static void addParentNotIncludedContent(SoapObject mSoapObject, IXoneCollection mContentCollection, String sProp, String sSoaNamespace, boolean _bRemoveNamespace) throws Exception 
	{
        // Each child object is added directly to the parent as a repeated property named sProp,
        // with no wrapping element.
        if (mContentCollection == null)
            throw new NullPointerException("mContentCollection == null");
        for (int j=0;j<mContentCollection.getCount();j++){ 
            SoapObject mValue = getSOAObject(mContentCollection.get(j), sSoaNamespace);
            addPropertyToSoapObject(mSoapObject, mValue, sProp, _bRemoveNamespace);
        }
    }
    
	private static void addNoHierarchyContent(SoapObject mSoapObject, IXoneCollection mContentCollection, String sSoapNamespace, boolean _bRemoveNamespace) throws Exception 
	{
        if (mContentCollection == null)
            throw new NullPointerException("mContentCollection == null");
		// Only the collection's first property is written: for each child its value goes under
		// that property's name, followed by an empty element of the same name, so two children
		// give four properties.
		String sName = mContentCollection.PropertyName(0);
		long nCount = mContentCollection.getCount();
		for (int j=0;j<nCount;j++){
            Object mValue = mContentCollection.get(j).get(sName);
            addPropertyToSoapObject(mSoapObject, mValue, sName, _bRemoveNamespace);

            SoapObject mNewRow = new SoapObject(sSoapNamespace, sName);
			mSoapObject.addProperty(sName, mNewRow);
		}
	}

	public static SoapObject getSOAObjectList(IXoneCollection parentColl, String SOANamespace, String sProp)
	{
		SoapObject document = null;
		if (parentColl == null)
			return null;
		else
		{
			try
			{
				// A wrapper element named sProp holds each item as a property also named sProp.
				document = new SoapObject(SOANamespace, sProp);
				for (int j=0;j<parentColl.getCount();j++){ 
					SoapObject mValue = getSOAObject(parentColl.get(j), SOANamespace);
                    document.addProperty(sProp, mValue);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				document = null;
			}
		}
		return document;
	}

	public static Vector getSOAArray(IXoneCollection parentColl, String SOANamespace, String sProp)
	{
		Vector document;
		if (parentColl == null)
			return null;
		else
		{
			try
			{
				Object mValue;
                document = new Vector();
                int nProperties = parentColl.getPropertyCount();
				for (int j=0;j<parentColl.getCount();j++){
                    // When the collection has exactly one property the items go in as the data
                    // objects themselves; otherwise each is converted through getSOAObject.
                    if (nProperties  == 1)
                        document.add(parentColl.get(j));
                    else
                    {
						mValue = getSOAObject(parentColl.get(j), SOANamespace);
                        document.add(mValue);
                    }
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				document = null;
			}
		}
		return document;
	}
	
	public static String getObjecttoString(IXoneObject objItem, String SOANamespace)
	{
		SoapObject soap = getSOAObject(objItem, SOANamespace);
		if (soap == null)
			return "";
		else
		{
			// The SOAP 1.2 envelope is only used to write the object body into the XML serializer;
			// no envelope markup is written.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
	        XmlSerializer mSerializer;
			try 
			{
				StringWriter mWriter = new StringWriter();
				mSerializer = XmlPullParserFactory.newInstance().newSerializer();
				mSerializer.setOutput(mWriter);
				envelope.writeObjectBody(mSerializer, soap);
				mSerializer.flush();
				return mWriter.toString();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				return "";
			}
		}
	}
}
