/*
 * Static helpers that find one named node in a collection's properties, taking the collection
 * either as a named content of an object or directly. A failure, a missing content or a null
 * collection gives null.
 */
package com.pelvera.list;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.xml.XmlNode;

public class XoneContentBase 
{
	public static XmlNode getSelectedItemNode(IXoneObject objItem, String contentName)
	{
		XmlNode node = null;
		try 
		{
			IXoneCollection coll = objItem.Contents(contentName);
			if (coll!=null)
				node =  coll.getProperties().SelectSingleNode("selecteditem");
		} catch (Exception e) 
		{}
		return node;
	}
	
	public static XmlNode getItemNode(IXoneObject objItem, String contentName, String NodeName)
	{
		XmlNode node = null;
		try 
		{
			IXoneCollection coll = objItem.Contents(contentName);
			if (coll!=null)
				node =  coll.getProperties().SelectSingleNode(NodeName);
		} catch (Exception e) 
		{}
		return node;
	}
	
	public static XmlNode getSelectedItemNode(IXoneCollection dataColl)
	{
		XmlNode node = null;
		try 
		{
			if (dataColl!=null)
				node =  dataColl.getProperties().SelectSingleNode("selecteditem");
		} catch (Exception e) {}
		return node;
	}
}
