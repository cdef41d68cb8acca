/*
 * Holds one menu entry's display and navigation data: name, caption, icon and background paths,
 * target collection, mode, mask and panel. One constructor takes explicit values. The other reads
 * an XML node: an "item" node is read from its own attributes and from its "props", "coll" and
 * "coll/props" children, with fallbacks. Any other node becomes the main entry point and carries
 * only a background image. Image paths are turned into resource paths and then localized through
 * XoneFileManager, using the app's translation setting.
 */
package com.pelvera.android.framework.menus;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlUtils;

import xone.localization.utils.XoneFileManager;

public class MenuItemData implements IDisposable {
	private String _Name;
	private String _Caption;
	private String _iconPath;
	private String _imagenBK;
	private String _collName;
	private Boolean _isParent;
	private int _mode;
	private int _mask;
	private String _panel;

	/**
	 * The background path is always null here. An empty icon path stays null. If path resolution
	 * throws, the trace is printed and both paths keep null.
	 */
	public MenuItemData(xoneApp app, Context context, String name, String caption, String iconPath, String collName, Boolean isParent, int mode, int mask) {
		this._Name = name;
		this._Caption = caption;
		try {	
			if(!TextUtils.isEmpty(iconPath)) {
				this._iconPath = XoneFileManager.getLocaleFileName(context, 
						Utils.getResourcesPath(app.getAppName(), app.getExecutionPath(), iconPath),
						app.useTranslation());
			}else {
				this._iconPath = null;
			}
			this._imagenBK = null;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		this._collName = collName;
		this._isParent = isParent;
		this._mode = mode;
		this._mask = mask;
	}

	/**
	 * Lookup order is principal[attrName], principal[attrAlternative], alternative[attrName],
	 * alternative[attrAlternative]. A null principal skips to alternative; if both are null, or
	 * on any exception, defaultValue is returned.
	 * Example: no "name" on the item but menu="x" gives "x".
	 */
	private static String getAttrWithAlternative(XmlNode principal, XmlNode alternative, String attrName, String attrAlternative, String defaultValue) {
		try {		
			if(principal == null) {
				principal = alternative;
				alternative = null;
			}
			if(principal != null) {
				if(principal.attrExists(attrName))
					defaultValue = principal.getAttrValue(attrName);	
				else if(principal.attrExists(attrAlternative))
					defaultValue = principal.getAttrValue(attrAlternative);
				else if(alternative != null) {
					if(alternative.attrExists(attrName))
						defaultValue = alternative.getAttrValue(attrName);
					else if(alternative.attrExists(attrAlternative))
						defaultValue = alternative.getAttrValue(attrAlternative);				
				}
			}	
		}catch(Exception e) {}

		return defaultValue;
	}
	
	public MenuItemData(xoneApp app, Context context, XmlNode menuItem) {
		// Only this branch sets a collection, mode, mask and panel; the other branch leaves the
		// entry without a navigation target.
		if(menuItem.getName().equals("item")) {
			XmlNode props = menuItem.SelectSingleNode("props");
			XmlNode coll = menuItem.SelectSingleNode("coll");
			XmlNode collProps = null;
						
			if(coll != null)
				collProps = coll.SelectSingleNode("props");
			
			// The name prefers the item's own attributes and the caption prefers props. Example:
			// item name="cli" and props caption="Clients" give name "cli" and caption "Clients";
			// with no caption anywhere, the caption falls back to "cli".
			_Name = getAttrWithAlternative(menuItem, props, "name", "menu", "no-menu");	
			_Caption = getAttrWithAlternative(props, menuItem, "caption", "name", "");	
			
			try {						
				// Both paths are resolved inside one try block. If the icon lookup throws, the
				// background is never attempted and both fields stay null.
				this._iconPath = XoneFileManager.getLocaleFileName(context, 
						Utils.getResourcesPath(app.getAppName(), app.getExecutionPath(), getAttrWithAlternative(props, menuItem, "icon", "icon", "")),		
						app.useTranslation());
				
				this._imagenBK = XoneFileManager.getLocaleFileName(context, 
						Utils.getResourcesPath(app.getAppName(), app.getExecutionPath(), getAttrWithAlternative(props, menuItem, "imgbk", "imgbk", "")),
						app.useTranslation());
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			
			// A missing coll node gives a null collection name, because both nodes passed to the
			// lookup are then null.
			_collName = getAttrWithAlternative(coll, null, "name", null, null);	
	
			try {
				// A missing coll node or missing mode attribute gives "0". Non-numeric text such
				// as "abc" makes valueOf throw, and the catch also gives 0.
				_mode = Integer.valueOf(getAttrWithAlternative(coll, null, "mode", null, "0"));
			}catch(Exception e) {
				_mode = 0;
			}
	
			try {
				// The mask comes from coll/props, not from coll. It defaults to 255, and
				// non-numeric text also falls back to 255.
				_mask = Integer.valueOf(getAttrWithAlternative(collProps, null, "mask", null, "255"));
			}catch(Exception e) {
				_mask = 255;	
			}
	
			// Reads the "coll" attribute of a "panel" child; setPanel can replace this value
			// later.
			_panel = XmlUtils.GetNodeAttr(menuItem.SelectSingleNode("panel"), "coll", null);			
		}else {
			// Marks the root entry. Its background comes from the node's own imgbk attribute and
			// is resolved under the resources path; a failure leaves it null.
			_Name = "##MAINENTRYPOINT##";
			_Caption = null;
			_iconPath = null;
			_imagenBK = null;
			
			try {
				_imagenBK = XoneFileManager.getLocaleFileName(context, 
						Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), menuItem.getAttrValue("imgbk"),
						false, Utils.RESOURCES_PATH),
						app.useTranslation());
			}catch(Exception e) {
				//intentionally left blank.
			}
	
			_collName = null;
			_mode = 0;
			_mask = 255;	
			_panel = null;
		}		
	}

	public String getName() {
		return _Name;
	}

	public String getCaption() {
		return _Caption;
	}
	
	public String getIconPath() {
		return _iconPath;
	}
	
	public String getImagenBKPath() {
		return _imagenBK;
	}
	
	public String getCollName() {
		return _collName;
	}
	
	/**
	 * Only the explicit constructor sets this, so entries built from XML return null.
	 */
	public Boolean getIsParent() {
		return _isParent;
	}
	
	public int getMode() {
		return _mode;
	}
	
	public int getMask() {
		return _mask;
	}
	
	public void setPanel(String panel) {
		_panel = panel;
	}
	
	public String getPanel() {
		return _panel;
	}

	@Override
	public boolean dispose() {
		boolean result = false;
		
		try {
			_Name = null;
			_Caption = null;
			_iconPath = null;
			_collName = null;
			_isParent = null;
			_imagenBK = null;
			_panel = null;
			
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
}
