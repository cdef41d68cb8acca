/*
 * Ordered list of XmlNode references used for query results and child snapshots. It can be
 * iterated and indexed, and it is parceled by writing each node in order.
 */
package com.pelvera.xml;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

public class XmlNodeList implements Serializable, Iterable<XmlNode>, Parcelable
{
	private static final long serialVersionUID = 5978891532056835360L;
	private Vector<XmlNode> m_nodes;
	public XmlNodeList ()
	{
		m_nodes = new Vector<XmlNode>();
	}

	
	public void addNode(XmlNode value)
	{
		m_nodes.addElement(value);
	}
	
	public int count()
	{
		return m_nodes.size();
	}
	
	public void clear()
	{
		if (m_nodes != null) 
		{
			m_nodes.clear();
		}
	}
	
	/**
	 * Returns null instead of throwing when the index is negative or past the end.
	 */
	public XmlNode get (int Index)
	{
		if ((Index>=0) && (Index<m_nodes.size()) && (m_nodes.size()!=0))
		{
			return m_nodes.elementAt(Index);
		}
		
		return null;
	}

	@Override
	public Iterator<XmlNode> iterator() {
		return ( m_nodes != null ? m_nodes.iterator() : null);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	public XmlNodeList (Parcel source)
	{
		readFromParcel(source);
	}
	private void readFromParcel( Parcel source ) 
	{
		m_nodes = new Vector<XmlNode>(source.createTypedArrayList(XmlNode.CREATOR));
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each node goes through XmlNode.writeToParcel with its whole subtree. The nodes read back
		// are new objects, and their own parent link is null, because XmlNode restores parent
		// links only for the children it reads.
		dest.writeTypedArray(	m_nodes.toArray(new XmlNode[m_nodes.size()]), flags);
	}
	public static final Parcelable.Creator<XmlNodeList> CREATOR = new Parcelable.Creator<XmlNodeList>() {
	    
		public XmlNodeList createFromParcel(Parcel source) {
	        return new XmlNodeList(source);
	    }
	 
	    public XmlNodeList[] newArray(int size) {
	        return new XmlNodeList[size];
	    }
	};
}
