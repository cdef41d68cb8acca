/*
 * Tree node for parsed XML. Each node holds a name, text, a copied attribute map, the names of its
 * event attributes, a parent link and an ordered vector of children. Children added with a
 * non-empty default attribute and value are also stored in m_childrenNodes under a formatKey key,
 * so SelectSingleNode with "name" can find them by lookup before falling back to a scan. The two
 * constructors that take a parent register the new node with it, so a tree is built by
 * constructing nodes from the top down. Nodes can be deep-copied, and can be written to and
 * rebuilt from a Parcel, which restores parent links and rebuilds the index from the stored keys.
 */
package com.pelvera.xml;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.Attributes;

public class XmlNode implements Serializable, Parcelable 
{
	private String m_strName;
	private String m_strText;
	private Vector<XmlNode> m_children;
	private XmlNode m_parent;
	private LinkedHashMap<String, XmlNode> m_childrenNodes;
	/**
	 * Built lazily by getChildNodes and not updated by later additions, removals or inserts. Only
	 * readFromParcel sets it back to null.
	 */
	private XmlNodeList m_allChildren;
    private XoneAttributesImpl m_attrs;
	private Collection<String> m_Events;

	private static final long serialVersionUID = 5009966220209540301L;
	
	/**
	 * The parent adds this node to its children without an index entry, so it is found only by
	 * scanning.
	 */
	public XmlNode (XmlNode ParentNode, String name)
	{
		m_children = new Vector<XmlNode>();
		m_childrenNodes = new LinkedHashMap<String, XmlNode>();

        if (ParentNode != null)
		    ParentNode.addChild(this, name, null, null);
		m_strName = name;
		m_parent = ParentNode;
	}

	/**
	 * The parent indexes this node only when both defaultAttr and defaultAttrValue are non-empty,
	 * which is the check in addChild.
	 */
	public XmlNode (XmlNode ParentNode, String nodeName, String defaultAttr, String defaultAttrValue, Collection<String> events)
	{
		m_children = new Vector<XmlNode>();
		m_childrenNodes = new LinkedHashMap<String, XmlNode>();

        if (ParentNode != null)
		    ParentNode.addChild(this, nodeName, defaultAttr, defaultAttrValue);
		m_strName = nodeName;
		m_parent = ParentNode;
		m_Events = events;
	}

	/**
	 * Deep copy that recurses through every child, with each copy pointing to its new parent.
	 * Copies are added without index keys, so the copy's m_childrenNodes stays empty and named
	 * lookups fall back to the scan, and m_Events is not copied.
	 */
	public XmlNode(XmlNode Source, XmlNode ParentNode)
	{
		m_parent = ParentNode;
		m_strName = Source.getName();
		m_childrenNodes = new LinkedHashMap<String, XmlNode>();
		Vector<XmlNode> children = Source.getChildren();
		
		if (children != null) 
		{
			m_children = new Vector<XmlNode>();
			XmlNode n;
			XmlNode nc;
			for (int i=0; i<children.size(); i++)
			{
				n = children.get(i);
				nc = new XmlNode(n, this);
				addChild(nc, null, null, null);
			}
		}
		
		m_attrs = new XoneAttributesImpl(Source.getAttrs());
		m_strText = Source.getText();
	}
	
	/**
	 * For ("item", "name", "a") this gives "##item##name##a##". A null part appears as the text
	 * "null".
	 */
	public static String formatKey(String nodeName, String defaultAttr, String defaultAttrValue)
	{
		return "##" + nodeName + "##" + defaultAttr + "##" + defaultAttrValue + "##";
	}
	
	/**
	 * Splitting "##item##name##a##" gives ["", "item", "name", "a"]; the leading empty entry is
	 * dropped, which leaves [item, name, a].
	 */
	public static String[] unFormatKey(String format)
	{
		String[] spl = format.split("##");
		return Arrays.copyOfRange(spl, 1, spl.length);
	}
	
	/**
	 * A later child with the same key replaces the earlier one in the index, but both stay in
	 * m_children. The node's own parent link is not set here.
	 */
	public void addChild(XmlNode node, String nodeName, String defaultAttr, String defaultAttrValue)
	{
		if (!TextUtils.isEmpty(defaultAttr) && !TextUtils.isEmpty(defaultAttrValue))
		{
			m_childrenNodes.put(formatKey(nodeName, defaultAttr, defaultAttrValue), node);
		}
		m_children.add(node);
	}
	
	public String getName ()
	{
		return m_strName;
	}
	
	public void setName(String value)
	{
		m_strName = value;
	}

    public String getText(){
        return m_strText;
    }
    
    public void setText(String value)
    {
    	m_strText = value;
    }

    public XoneAttributesImpl getAttributes(){
        return m_attrs;
    }

	public Collection<String> getEvents() {
	    return m_Events;
	}

	public Vector<XmlNode> getChildren()
	{
		return m_children;
	}
				
	/**
	 * The attribute name is matched case-insensitively through XoneAttributesImpl.getIndex.
	 * m_attrs must already be set, by setAttrs, the copy constructor or the parcel.
	 */
	public String getAttrValue (String AttrName)
	{
		return m_attrs.getValue("", AttrName);
	}
	
	public void setAttrValue(String AttrName, String value)
	{
		m_attrs.setValue(AttrName, value);
	}

	/**
	 * Looks only at direct children, comparing names exactly, and returns the first match in
	 * document order.
	 */
	public XmlNode SelectSingleNode (String NodeName)
	{
		XmlNode node ;
		
		for (int i=0; i<m_children.size(); i++)
		{
			node = m_children.elementAt(i);
			if (TextUtils.equals(node.getName(), NodeName))
			{
				return node;
			}
		}
		
		return null;
	}
	
	public XmlNodeList SelectNodes(String NodeName)
	{
		XmlNodeList list = new XmlNodeList();
		XmlNode node;
		
		for (int i=0; i<m_children.size(); i++)
		{
			node = m_children.elementAt(i);
			if (TextUtils.equals(node.getName(), NodeName))
			{
				list.addNode(node);
			}
		}
		
		return list;
	}
	
	/**
	 * The index is consulted only for the "name" attribute. On a miss it falls back to scanning
	 * the direct children, so unindexed nodes, such as copies or children after replaceChild, are
	 * still found, only more slowly.
	 */
	public XmlNode SelectSingleNode(String NodeName, String AttrName, String AttrValue)
	{
		XmlNode node = null;
		XmlNode compareNodes;
		String strAttr;
		
		if(TextUtils.equals("name", AttrName))
		{
			node = m_childrenNodes.get(formatKey(NodeName, AttrName, AttrValue));
		}
		
		if (node == null)
		{
			for (int i=0; i<m_children.size(); i++)
			{
				compareNodes = m_children.elementAt(i);
				if (compareNodes.getName().equals(NodeName))
				{
					strAttr = compareNodes.getAttrValue(AttrName);
					if (TextUtils.equals(strAttr, AttrValue))
					{
						return compareNodes;
					}
				}
			}
		}
		else
		{
			return node;
		}
		
		return null;
	}

	public  XmlNode SelectSingleNode (String NodeName, String AttrName, boolean Exists)
	{
		XmlNode node ;
		String strAttr;
		
		for (int i=0; i<m_children.size(); i++)
		{
			node = m_children.elementAt(i);
			if (node.getName().equals(NodeName))
			{
				strAttr = node.getAttrValue(AttrName);
				// With Exists set, this takes the first child that has a non-empty value. Without
				// it, it takes the first child whose attribute is missing or empty.
				if ((Exists && (!TextUtils.isEmpty(strAttr))) || (!Exists && (TextUtils.isEmpty(strAttr))))
				{
					return node;
				}
			}
		}
		
		return null;
	}

	public XmlNodeList SelectNodes(String NodeName, String AttrName, String AttrValue)
	{
		XmlNodeList list = new XmlNodeList();
		XmlNode node;
		String strAttr;
		
		for (int i=0; i<m_children.size(); i++)
		{
			node = m_children.elementAt(i);
			if (node.getName().equals(NodeName))
			{
				strAttr = node.getAttrValue(AttrName);
				if (TextUtils.equals(strAttr, AttrValue))
				{
					list.addNode(node);
				}
			}
		}
		
		return list;
	}

	public XmlNodeList SelectNodes(String NodeName, String AttrName)
	{
		return SelectNodes(NodeName, AttrName, null, true);
	}

	/**
	 * A non-empty AttrValue delegates to the exact-value search and ignores Exist. Otherwise
	 * children are filtered by presence: SelectNodes("item", "id") lists the item children whose
	 * id is non-empty.
	 */
	public XmlNodeList SelectNodes(String NodeName, String AttrName, String AttrValue, boolean Exist)
	{
		XmlNodeList list;
		XmlNode node;
		String strAttr;
		
		if (!TextUtils.isEmpty(AttrValue))
		{
			list = SelectNodes(NodeName, AttrName, AttrValue);
		}
		else
		{
			list = new XmlNodeList();
			for (int i=0; i<m_children.size(); i++)
			{
				node = m_children.elementAt(i);
				if (node.getName().equals(NodeName))
				{
					strAttr = node.getAttrValue(AttrName);
					if (TextUtils.isEmpty(strAttr))  
					{
						if (!Exist)
						{
							list.addNode(node);
						}
					}
					else 
					{
						if (Exist) 
						{
							list.addNode(node);
						}
					}
				}
			}
		}

		return list;
	}

	public XmlNode getParentNode ()
	{
		return m_parent;
	}
    
    public void setParentNode (XmlNode parentNode)
    {
        m_parent = parentNode;
    }

	public XmlNodeList getChildNodes()
	{
		if (m_allChildren==null) 
		{
			m_allChildren = new XmlNodeList();
            XmlNode node;
			for (int i=0; i<m_children.size(); i++)
			{
				node = m_children.elementAt(i);
				m_allChildren.addNode(node);
			}
		}

		return m_allChildren;
	}

	/**
	 * True when either the cached list or the child vector is non-empty, and false if the check
	 * itself throws.
	 */
	public boolean hasChildNodes ()
	{
        try
        {
    		return (m_allChildren==null || m_allChildren.count()==0) && (m_children == null|| m_children.size()==0) ? false : true;
        }
        catch (Exception ex)
        {
            return false;
        }
	}


    public boolean attrExists(String AttrName){
        return m_attrs.getIndex("",AttrName)>=0;
    }

	public void setAttrs(Attributes attrs)
	{
		m_attrs = new XoneAttributesImpl(attrs);
	}
	
	public Attributes getAttrs ()
	{
		return m_attrs;
	}

	@Override
	public XmlNode clone() 
	{
		// Returns a detached deep copy with a null parent; see the copy constructor for what is
		// not carried over.
		return new XmlNode(this, (XmlNode) null);
	}
	
	public String getXml()
	{
		return null;
	} 
	
	/**
	 * When Before is not a child, NewChild is appended instead. Neither this nor InsertAfter
	 * indexes NewChild or sets its parent.
	 */
	public void InsertBefore(XmlNode NewChild, 	XmlNode Before)
	{
		int idx = m_children.indexOf(Before);
		if (idx==-1) 
		{
			m_children.add(NewChild);
		}
		else 
		{
			m_children.insertElementAt(NewChild, idx);
		}
	}
	
	public void InsertAfter(XmlNode NewChild, XmlNode After)
	{
		int idx = m_children.indexOf(After);
		if (idx==-1)
		{
			m_children.add(NewChild);
		}
		else
		{
			m_children.insertElementAt(NewChild, idx + 1);
		}
	}
	
	/**
	 * Removes the child from the vector and removes every index entry that refers to it. Matching
	 * uses equals, which XmlNode does not override, so it matches by identity. Returns false when
	 * the child is absent or when an exception occurs.
	 */
	public Boolean Remove(XmlNode child)
	{
		try
		{
			int idx = m_children.indexOf(child);
			if (idx>-1) 
			{
				m_children.remove(idx);
				Set<Map.Entry<String, XmlNode>> entries = m_childrenNodes.entrySet();
				for (Iterator<Map.Entry<String, XmlNode>> it = entries.iterator(); it.hasNext();)
				{
					if (it.next().getValue().equals(child))
					{
						it.remove();
					}
				}
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void replaceChild(XmlNode Original, XmlNode NewNode)
	{
		int nIndex;
		if (m_children!=null)
		{
			nIndex = m_children.indexOf(Original);
			if (nIndex>=0) 
			{
				// Inserting at nIndex first moves Original to nIndex + 1, so the remove that
				// follows deletes it and leaves NewNode in its slot.
				m_children.insertElementAt(NewNode, nIndex);
				m_children.remove(Original);
			}
		}
		if (m_childrenNodes != null) 
		{
			// The whole index is cleared, even when Original was not found, so later lookups by
			// name in this node use the scan.
			m_childrenNodes.clear();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public XmlNode(Parcel source)
	{
		readFromParcel(source);
	}

	/**
	 * Must read the fields in the same order that writeToParcel writes them: name, text, children,
	 * index keys, attributes, events.
	 */
	private void readFromParcel( Parcel source ) 
	{		
		m_strName = source.readString();
        m_strText = source.readString();
		// Each child is rebuilt recursively through CREATOR, which restores that child's own
		// subtree and index.
		m_children = new Vector<XmlNode>(source.createTypedArrayList(CREATOR));
		m_childrenNodes = new LinkedHashMap<String, XmlNode>();
		String val[] = source.createStringArray();
		m_allChildren = null;
		// Counts how many stored keys have been matched so far; val[i] is the next key waiting for
		// a child.
		int i=0;
		for (XmlNode node : m_children) 
		{
			node.setParentNode(this);
			// Keys were written in index order, a subsequence of the children, so each key is
			// matched to the children in turn. spl[1..3] are the node name, attribute and value. A
			// child that matches an already matched key replaces it, as a later duplicate did in
			// addChild; otherwise a child that does not match the next key stays unindexed.
			for (int j=0; j<i; j++)
			{
				if (matchesKey(node, val[j]))
				{
					m_childrenNodes.put(val[j], node);
				}
			}
			// For keys [##item##name##a##] and children x, then item with name a: x fails the
			// test, item matches, and i becomes 1.
			if ((val!=null)&&(i<val.length)&&(!TextUtils.isEmpty(val[i])))
			{
				String[] spl = val[i].split("##");
				if (node.getName().equals(spl[1]))
				{
					if (node.attrExists(spl[2]))
					{
						if (TextUtils.equals(node.getAttrValue(spl[2]), spl[3]))
						{
							m_childrenNodes.put(val[i], node);
							i++;
						}
					}
				}
			}
		}

        m_attrs = source.readParcelable(XoneAttributesImpl.class.getClassLoader());
		// writeToParcel writes an empty list when events are null, so a round trip turns null into
		// an empty list.
		m_Events = source.createStringArrayList();
	}

	private static boolean matchesKey(XmlNode node, String key)
	{
		// spl[0] is the empty text before the leading "##", so the name, attribute and value are
		// spl[1], spl[2] and spl[3].
		String[] spl = key.split("##");
		return node.getName().equals(spl[1]) && node.attrExists(spl[2])
				&& TextUtils.equals(node.getAttrValue(spl[2]), spl[3]);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(m_strName);
        dest.writeString(m_strText);
		dest.writeTypedList(m_children);
		// Keys are written in the index's insertion order. A key that was replaced keeps its first
		// position, and readFromParcel relies on that order.
		dest.writeStringArray(m_childrenNodes.keySet().toArray(new String[m_childrenNodes.size()]));
        dest.writeParcelable(m_attrs, flags);
		if (m_Events != null)
			dest.writeStringList(new ArrayList<String>(m_Events));
		else {
			dest.writeStringList(new ArrayList<String>());
		}
	}

	public static final Parcelable.Creator<XmlNode> CREATOR = new Parcelable.Creator<XmlNode>() {
		public XmlNode createFromParcel(Parcel source) {
			return new XmlNode(source);
		}

		public XmlNode[] newArray(int size) {
			return new XmlNode[size];
		}
	};
}
