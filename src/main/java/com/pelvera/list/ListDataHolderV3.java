/*
 * Builds and holds the style objects for one list row, covering buttons as well as images, dates
 * and text. It keeps a table of CSS objects keyed by property name and a table of frame CSS
 * objects keyed by plain frame name. One constructor fills these from a flat PropData list,
 * climbing from each property's frame to its ancestor frames. The other recurses through an
 * XoneDataLayout tree whose container entries become frames. After that, the property node marked
 * colorview=true is stored for callers. Errors are printed and swallowed, so the tables can be
 * partial.
 */
package com.pelvera.list;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSButtonV3;
import com.pelvera.android.CSS.XoneCSSDateBox;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSImage;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.properties.PropData;
import com.pelvera.xml.XmlNode;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

public class ListDataHolderV3 {

	/**
	 * Maps each property name to its image, date, button or text CSS object.
	 */
	private Hashtable<String, XoneCSSBaseObject>	_list;
	/**
	 * Holds frame CSS objects keyed by the bare frame name, with no prefix.
	 */
	private Hashtable<String, XoneCSSBaseObject> _listFrameCSS;	
	private XmlNode _ndColorView;
	
	/**
	 * Population runs before the colorview lookup and swallows its own errors, so one bad property
	 * does not stop the lookup. A failure in getProperties leaves the color view node null.
	 */
	public ListDataHolderV3(Context context, IXoneCollection colData, List<PropData> listPropData, int mask, boolean isGridHeader){
		try{
			_list = new Hashtable<String, XoneCSSBaseObject>();
			_listFrameCSS = new Hashtable<String, XoneCSSBaseObject>();
			populatePropData(context, colData, listPropData, mask, isGridHeader);
			_ndColorView = colData.getProperties().SelectSingleNode("prop", "colorview", "true");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public ListDataHolderV3(Context context, IXoneCollection colData, XoneDataLayout layout, int mask, boolean isGridHeader){
		try{			
			_list = new Hashtable<String, XoneCSSBaseObject>();
			_listFrameCSS = new Hashtable<String, XoneCSSBaseObject>();
			populatePropData(context, colData, layout, mask, isGridHeader);
			_ndColorView = colData.getProperties().SelectSingleNode("prop", "colorview", "true");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Each property is wrapped in its own try. A property whose type is null throws in isImageItem
	 * and is skipped, and its frame chain is not collected either.
	 */
	private void populatePropData(Context context, IXoneCollection collData, List<PropData> listPropData, int mask, boolean isGridHeader){
		try{
			for(PropData oData : listPropData){
				try {
					String sPropName = oData.getPropName();									
					String sFrame = collData.FieldPropertyValue(sPropName, "frame");
					String sType = collData.FieldPropertyValue(sPropName, "type");
					
					if (isImageItem(sType)) {						
						addItem(sPropName, new XoneCSSImage(collData, sPropName, mask));
					} else if (sType.startsWith("D")) {						
						XoneCSSDateBox cssObj = new XoneCSSDateBox(collData, sPropName, mask, isGridHeader);
						addItem(sPropName, cssObj);
					} 
                    else if (sType.startsWith("B")) {
                        XoneCSSButtonV3 cssObj = new XoneCSSButtonV3(collData, sPropName, mask, isGridHeader);
                        addItem(sPropName, cssObj);
                    }
                    else {
						XoneCSSTextBox cssObj = new XoneCSSTextBox(collData, sPropName, mask, isGridHeader);
						addItem(sPropName, cssObj);
					}
					
					// Frames are gathered only after the property's CSS object has been stored. An
					// empty frame attribute means the property is not inside a frame.
					if (!TextUtils.isEmpty(sFrame)){
						populateFrameData(context, collData, sFrame, mask);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Walks the layout tree depth first. A container is registered as a frame under its own
	 * property name, and then its children are handled by the same method.
	 */
	private void populatePropData(Context context, IXoneCollection collData, XoneDataLayout layout, int mask, boolean isGridHeader){
		try{
			Collection<XoneDataLayout> items = layout.values();
			
			for (XoneDataLayout entry : items) {

				String sPropName = entry.getPropData().getPropName();
				try{
					String sType = collData.FieldPropertyValue(sPropName, "type");
					
					if (entry.isContainer()){
						addFrameItem(collData, sPropName, mask);
						populatePropData(context, collData, entry, mask, isGridHeader);
						// Containers get only a frame CSS object, so the type dispatch below is
						// skipped for them.
						continue;
					}
					
					if (isImageItem(sType)) {						
						addItem(sPropName, new XoneCSSImage(collData, sPropName, mask));
					} else if (sType.startsWith("D")) {						
						XoneCSSDateBox cssObj = new XoneCSSDateBox(collData, sPropName, mask, isGridHeader);
						addItem(sPropName, cssObj);
					} 
                    else if (sType.startsWith("B")) {
                        XoneCSSButtonV3 cssObj = new XoneCSSButtonV3(collData, sPropName, mask, isGridHeader);
                        addItem(sPropName, cssObj);
                    }
                    else {
						XoneCSSTextBox cssObj = new XoneCSSTextBox(collData, sPropName, mask, isGridHeader);
						addItem(sPropName, cssObj);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the CSS object previously stored under key, or null if there was none. A null value
	 * stores nothing and returns null. The table is recreated if it is null.
	 */
	public XoneCSSBaseObject addItem(String key, XoneCSSBaseObject value) {

		if (value != null)
		{
			if (_list == null){
				_list = new Hashtable<String, XoneCSSBaseObject>();
			}
			return _list.put(key, value);
		}
		
		return null;
	}
	
	private static Boolean isImageItem(String sType)
			throws Exception {
		return (sType.equals("IMG") || sType.equals("PH")) ? true : false;
	}

	/**
	 * Adds the given frame and then each ancestor named by the frame node's own frame attribute.
	 * It stops at the first frame whose parent is empty.
	 */
	private void populateFrameData(Context context, IXoneCollection collData, String sFrame, int mask) throws Exception 
    {    	
		addFrameItem(collData, sFrame, mask);    	
		String sFrameParent =  collData.NodePropertyValue("frame", sFrame , "frame");
		if (!TextUtils.isEmpty(sFrameParent)){
			populateFrameData(context, collData, sFrameParent, mask);
		}
    }

	/**
	 * The frame name itself is the key. Frames live in their own table, so a frame and a property
	 * with the same name do not overwrite each other.
	 */
	public XoneCSSBaseObject addFrameItem(IXoneCollection collData, String sFrame, int mask) throws Exception {    	
   		if (_listFrameCSS == null){    			
   				_listFrameCSS = new Hashtable<String, XoneCSSBaseObject>();
   		}
   		
   		// An existing entry is returned as is; otherwise the new frame is stored and returned.
   		if (!_listFrameCSS.containsKey(sFrame))
   			_listFrameCSS.put(sFrame, new XoneCSSFrame(collData, sFrame, mask));
   		return _listFrameCSS.get(sFrame);
    }	

	/**
	 * Returns null when no property is flagged colorview=true or when the lookup failed.
	 */
	public XmlNode getColorViewProp() {		
		return _ndColorView;
	}

	/**
	 * The holder's own table is returned, so edits made by the caller change the holder's
	 * contents.
	 */
	public Hashtable<String, XoneCSSBaseObject> getListPropCSS(){
		return _list;
	}		

	public Hashtable<String, XoneCSSBaseObject> getListFrameCSS(){
		return _listFrameCSS;
	}	
}
