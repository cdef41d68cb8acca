/*
 * Builds a tab-header button from a tab or group definition: caption, tag, optional icon, enabled
 * and disabled colors, focus script strings, orientation and corner radius. The values come either
 * from a data object's "group" node properties (the first constructor and the IXoneObject Refresh)
 * or from explicit strings (the second constructor and the matching Refresh). Each path resets the
 * colors to built-in defaults before applying overrides, and then marks the item dirty. The class
 * only stores colors and radius and exposes them through getters; it does not paint them itself,
 * so whoever owns the header reads them back.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.interfaces.IXoneObject;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class EditTabHeaderItem extends Button {
	/**
	 * Only written and read through setDisablevisible and getDisablevisible; nothing else in the
	 * class uses it.
	 */
	private String _disablevisible;
	private String _orientation;
	
	/**
	 * Kept for callers through getRefreshFields and setRefreshFields; no construction path sets
	 * it, so it is null until a caller assigns it.
	 */
	private String[] _refreshFields;
	/**
	 * Starts false and changes only through setisLoadView.
	 */
	private Boolean _isLoadView = false;
	private int _index = 0;
	
	/**
	 * Enabled and disabled foreground colors are packed ARGB ints from Color.parseColor or Color
	 * constants; the two background fields hold the array that UtilsColors.getintColors returns.
	 */
	private int _sForeColorEnable;
	private int _sForeColorDisable;
	private int [] _sBGColorEnable;
	private int [] _sBGColorDisable;
	
	private String _onLostFocus;
	private String _onFocus;
	
	/**
	 * Taken from the "corner-radius" group property in the data-object paths and fixed at 8 in the
	 * string constructor; the string-based Refresh leaves it unchanged.
	 */
	private float _cornerRadius;

    /**
     * Every construction and Refresh sets this to true; only setDirty clears it.
     */
    private Boolean _isDirty;

    /**
     * Reads everything from the data object's "group" node named groupName. Color and focus
     * lookups share one try block, so a malformed color that makes parseColor throw skips the
     * later assignments in that block and leaves the defaults already set.
     */
    public EditTabHeaderItem(Context context, xoneApp app, IXoneObject objItem, String itemName, String groupName, int index) {
    	super(context);

        try {
        	// "tab-bgcolor" wins; the plain group "bgcolor" is used only when the tab-specific
        	// value is empty or null.
        	String sBGColor = objItem.NodePropertyValue("group", groupName, "tab-bgcolor");
        	
			if (TextUtils.isEmpty(sBGColor))
				sBGColor = objItem.NodePropertyValue("group", groupName, "bgcolor");

			// Defaults are black text and a white background when enabled, and white text on the
			// application's company color when disabled; each non-empty property below replaces
			// one of them.
			_sForeColorEnable = Color.BLACK;						
			_sForeColorDisable = Color.WHITE;
			_sBGColorEnable = UtilsColors.getintColors("#FFFFFF");     
			_sBGColorDisable = UtilsColors.getintColors(app.getStringCompanyColor());
						
			String sForeColorEnable = objItem.NodePropertyValue("group", groupName, "tab-forecolor");
			String sForeColorDisable = objItem.NodePropertyValue("group", groupName, "tab-forecolor-disabled");							
			String sBGColorDisable = objItem.NodePropertyValue("group", groupName, "tab-bgcolor-disabled");
						
			if(!TextUtils.isEmpty(sForeColorEnable))				
				_sForeColorEnable = Color.parseColor(sForeColorEnable);

			if(!TextUtils.isEmpty(sForeColorDisable))
				_sForeColorDisable = Color.parseColor(sForeColorDisable);

			if(!TextUtils.isEmpty(sBGColor))
				_sBGColorEnable = UtilsColors.getintColors(sBGColor);

			if(!TextUtils.isEmpty(sBGColorDisable))
				_sBGColorDisable = UtilsColors.getintColors(sBGColorDisable);
						
			_onLostFocus = objItem.NodePropertyValue("group", groupName, "onlostfocus");
			_onFocus = objItem.NodePropertyValue("group", groupName, "onfocus");				
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        
        // The lookups above may already have run with a null groupName; it is normalised only
        // here, before building the caption.
        if(groupName == null)
        	groupName = "";
        
        // Ampersands are removed from the caption, so "&General" shows as "General"; an empty
        // result sets null text instead of "".
        String Caption = groupName.replace("&", "");
        
        if (!TextUtils.isEmpty(Caption))
        	this.setText(Caption);
        else
        	this.setText(null);
        
    	// The tag carries itemName so a listener can tell which header was clicked.
    	this.setTag(itemName);

    	try {        	
        	// Orientation comes from the owner collection's "tab-orientation" property, not from
        	// the group, so every tab of a collection gets the same value.
        	String orientation = objItem.getOwnerCollection().CollPropertyValue("tab-orientation");
        	String icon = objItem.NodePropertyValue("group", groupName, "icon");
        	String iconOrientation = objItem.NodePropertyValue("group", groupName, "icon-orientation");
        	
        	if(!StringUtils.IsEmptyString(icon)) {
				// The icon path is resolved against the app name and execution path, and the
				// loaded drawable is given 24dp square bounds, which setCompoundDrawables needs in
				// order to draw it.
				Drawable dr = app.loadExternalFixedDrawableFile(context, Utils.getResourcesPath(app.getAppName(), app.getExecutionPath(), icon), 0, Utils.convertFromDIPtoPixel(context,24), 0);
				if(dr!=null){
					dr.setBounds(0, 0, Utils.convertFromDIPtoPixel(context,24), Utils.convertFromDIPtoPixel(context,24));		
					// Only the exact value "right" puts the icon after the text; any other value,
					// including null, puts it on the left.
					if(TextUtils.equals(iconOrientation,"right"))
						this.setCompoundDrawables(null, null, dr, null);
					else
						this.setCompoundDrawables(dr, null, null, null);		        			
				}
        	}
        	
			this.setOrientation(orientation);

			// SafeToInt gets 8 as its default, the same value the string constructor hard-codes.
			_cornerRadius = NumberUtils.SafeToInt(objItem.NodePropertyValue("group",groupName,"corner-radius"),8);
		}
        catch (Exception e) {
        	e.printStackTrace();
		}
        
        _index = index;
        _isDirty = true;
    }    
    
    /**
     * Builds the header from explicit strings instead of a data object; empty or null color
     * strings keep the defaults.
     */
    public EditTabHeaderItem(Context context, xoneApp app, String itemName, String itemCaption, int index, 
    		String onlostfocus, String onfocus,
    		String sForeColorEnable, String sBGColorEnable,
    		String sForeColorDisable, String sBGColorDisable, String orientation, String icon, String iconOrientation) { 
    	super(context);
    	
        // A null caption is treated as "" so replace cannot throw.
        String Caption = itemCaption == null ? "" : itemCaption;
        Caption = Caption.replace("&", "");
        
        if (!TextUtils.isEmpty(Caption))
        	this.setText(Caption);
        else
        	this.setText(null);
        
    	this.setTag(itemName);
    	
        if(!StringUtils.IsEmptyString(icon)) {
			Drawable dr = app.loadExternalFixedDrawableFile(context, Utils.getResourcesPath(app.getAppName(), app.getExecutionPath(), icon), 0, Utils.convertFromDIPtoPixel(context,24), 0);
			if(dr!=null){
				dr.setBounds(0, 0, Utils.convertFromDIPtoPixel(context,24), Utils.convertFromDIPtoPixel(context,24));		
				if(TextUtils.equals(iconOrientation,"right"))
					this.setCompoundDrawables(null, null, dr, null);
				else
					this.setCompoundDrawables(dr, null, null, null);
			}
        }
    	
		_index = index;
        _isDirty = true;
        
        _onLostFocus = onlostfocus;
        _onFocus = onfocus;
        
        // Fixed radius, since this path has no group property to read.
        _cornerRadius = 8f;
        
		// A malformed color string makes parseColor throw; the catch keeps the defaults and any
		// earlier overrides, and construction goes on to set the orientation.
		try {
			_sForeColorEnable = Color.BLACK;						
			_sForeColorDisable = Color.WHITE;
			_sBGColorEnable = UtilsColors.getintColors("#FFFFFF");        
			_sBGColorDisable = UtilsColors.getintColors(app.getStringCompanyColor());			
			
			if(!TextUtils.isEmpty(sForeColorEnable))				
				_sForeColorEnable = Color.parseColor(sForeColorEnable);
			
			if(!TextUtils.isEmpty(sForeColorDisable))
				_sForeColorDisable = Color.parseColor(sForeColorDisable);
			
			if(!TextUtils.isEmpty(sBGColorEnable))
				_sBGColorEnable = UtilsColors.getintColors(sBGColorEnable);
			
			if(!TextUtils.isEmpty(sBGColorDisable))
				_sBGColorDisable = UtilsColors.getintColors(sBGColorDisable);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		
		this.setOrientation(orientation);
    }

    /**
     * Re-applies the same inputs as the string constructor to an existing header. Colors go back
     * to the defaults before the overrides, so an empty color here undoes an earlier custom color;
     * the corner radius is not touched.
     */
    public void Refresh(Context context, xoneApp app, String itemName, String itemCaption, int index, 
    		String onlostfocus, String onfocus,
    		String sForeColorEnable, String sBGColorEnable,
    		String sForeColorDisable, String sBGColorDisable, String orientation, String icon, String iconOrientation) {
    	
        String Caption = itemCaption == null ? "" : itemCaption;
        Caption = Caption.replace("&", "");
        
        if (!TextUtils.isEmpty(Caption))
        	this.setText(Caption);
        else
        	this.setText(null);
        
    	this.setTag(itemName);

    	// With an empty icon no setCompoundDrawables call is made, so a drawable set earlier stays
    	// on the button.
    	if(!StringUtils.IsEmptyString(icon)) {
			Drawable dr = app.loadExternalFixedDrawableFile(context, Utils.getResourcesPath(app.getAppName(), app.getExecutionPath(), icon), 0, Utils.convertFromDIPtoPixel(context,24), 0);
			if(dr!=null){
				dr.setBounds(0, 0, Utils.convertFromDIPtoPixel(context,24), Utils.convertFromDIPtoPixel(context,24));		
				if(TextUtils.equals(iconOrientation,"right"))
					this.setCompoundDrawables(null, null, dr, null);
				else
					this.setCompoundDrawables(dr, null, null, null);
			}
        }
    	
		_index = index;
        _isDirty = true;
        
        _onLostFocus = onlostfocus;
        _onFocus = onfocus;
        
		try {
			_sForeColorEnable = Color.BLACK;						
			_sForeColorDisable = Color.WHITE;
			_sBGColorEnable = UtilsColors.getintColors("#FFFFFF");        
			_sBGColorDisable = UtilsColors.getintColors(app.getStringCompanyColor());			
			
			if(!TextUtils.isEmpty(sForeColorEnable))				
				_sForeColorEnable = Color.parseColor(sForeColorEnable);
			
			if(!TextUtils.isEmpty(sForeColorDisable))
				_sForeColorDisable = Color.parseColor(sForeColorDisable);
			
			if(!TextUtils.isEmpty(sBGColorEnable))
				_sBGColorEnable = UtilsColors.getintColors(sBGColorEnable);
			
			if(!TextUtils.isEmpty(sBGColorDisable))
				_sBGColorDisable = UtilsColors.getintColors(sBGColorDisable);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}     
		
		this.setOrientation(orientation);
    }
    
    /**
     * Re-reads the group's properties from the data object, like the first constructor, but takes
     * the application through xoneApp.getApplication() instead of a parameter. It also resolves
     * field-reference captions.
     */
    public void Refresh(Context context, IXoneObject objItem, String itemName, String groupName, int index) {
		try {
			String sBGColor = objItem.NodePropertyValue("group", groupName, "tab-bgcolor");		
			if (TextUtils.isEmpty(sBGColor))
				sBGColor = objItem.NodePropertyValue("group", groupName, "bgcolor");

			_sForeColorEnable = Color.BLACK;						
			_sForeColorDisable = Color.WHITE;
			_sBGColorEnable = UtilsColors.getintColors("#FFFFFF");        
			_sBGColorDisable = UtilsColors.getintColors(xoneApp.getApplication().getStringCompanyColor());

			// Focus scripts are read before any color is parsed, so they are set even if a
			// malformed color aborts the block; they are read again after the colors.
			_onLostFocus = objItem.NodePropertyValue("group", groupName, "onlostfocus");
			_onFocus = objItem.NodePropertyValue("group", groupName, "onfocus");

			String sForeColorEnable = objItem.NodePropertyValue("group", groupName, "tab-forecolor");
			String sForeColorDisable = objItem.NodePropertyValue("group", groupName, "tab-forecolor-disabled");							
			String sBGColorDisable = objItem.NodePropertyValue("group", groupName, "tab-bgcolor-disabled");
						
			if(!TextUtils.isEmpty(sForeColorEnable))				
				_sForeColorEnable = Color.parseColor(sForeColorEnable);

			if(!TextUtils.isEmpty(sForeColorDisable))
				_sForeColorDisable = Color.parseColor(sForeColorDisable);

			if(!TextUtils.isEmpty(sBGColor))
				_sBGColorEnable = UtilsColors.getintColors(sBGColor);


			if(!TextUtils.isEmpty(sBGColorDisable))
				_sBGColorDisable = UtilsColors.getintColors(sBGColorDisable);
						
			_onLostFocus = objItem.NodePropertyValue("group", groupName, "onlostfocus");
			_onFocus = objItem.NodePropertyValue("group", groupName, "onfocus");				
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        
        if(groupName == null)
        	groupName = "";
        
        String Caption = groupName.replace("&", "");
        
        // A group name like "##FLD_TITLE##" (13 chars) becomes substring(6, 11) = "TITLE", and the
        // caption is then that field's raw value on objItem. If the field read throws, the caption
        // stays "TITLE".
        if (!TextUtils.isEmpty(groupName) && groupName.startsWith("##FLD_") && groupName.endsWith("##")) {
        	try {
        		Caption = groupName.substring(6, groupName.length() - 2);
        		Caption = objItem.GetRawStringField(Caption);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
        }
        
        if (!TextUtils.isEmpty(Caption))
        	this.setText(Caption);
        else
        	this.setText(null);
        
    	this.setTag(itemName);
    	
    	try{
    		String orientation = objItem.getOwnerCollection().CollPropertyValue("tab-orientation");
    		String icon = objItem.NodePropertyValue("group", groupName, "icon");
    		String iconOrientation = objItem.NodePropertyValue("group", groupName, "icon-orientation");
        	
	        if(!StringUtils.IsEmptyString(icon)) {
				// Execution path comes from getAndroidFrameworkApplication(), while the app name
				// comes from getApplication().
				Drawable dr = xoneApp.getApplication().loadExternalFixedDrawableFile(context, Utils.getResourcesPath(xoneApp.getApplication().getAppName(), xoneApp.getAndroidFrameworkApplication().getExecutionPath(), icon), 0, Utils.convertFromDIPtoPixel(context,24), 0);
				if(dr!=null){
					dr.setBounds(0, 0, Utils.convertFromDIPtoPixel(context,24), Utils.convertFromDIPtoPixel(context,24));		
					if(TextUtils.equals(iconOrientation,"right"))
						this.setCompoundDrawables(null, null, dr, null);
					else
						this.setCompoundDrawables(dr, null, null, null);
				}
	        }
    		this.setOrientation(orientation);

			_cornerRadius = NumberUtils.SafeToInt(objItem.NodePropertyValue("group",groupName,"corner-radius"),8);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
		}

        _index = index;
        _isDirty = true;
    }
    
    /**
     * itemCaption must be non-null, since replace is called on it directly; the button also gets a
     * minimum width of 200dp.
     */
    public void addItem(String itemName, String itemCaption) {
		this.setText(itemCaption.replace("&", ""));
    	this.setTag(itemName);
    	
    	this.setMinWidth(Utils.convertFromDIPtoPixel(this.getContext(), 200));
    }
    
    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
    	super.setOnClickListener(onClickListener);
    }
    
    /**
     * Boxed Boolean; setisLoadView(null) would make callers that unbox the result throw.
     */
    public Boolean getisLoadView() {
    	return _isLoadView;
    }
    
    public void setisLoadView(Boolean value) {
    	_isLoadView=value;
    }
    
    public int getIndex() {
    	return this._index;
    }
    
    public void setIndex(int value) {
    	this._index = value;
    }
    
    /**
     * Lets the owner clear the dirty mark after it has applied this item's state.
     */
    public Boolean getDirty() {
    	return _isDirty;
    }

    public void setDirty(Boolean value) {
    	_isDirty = value;
    }

	public void setOnLostFocus(String _onLostFocus) {
		this._onLostFocus = _onLostFocus;
	}

	public String getOnLostFocus() {
		return _onLostFocus;
	}

	public void setOnFocus(String _onFocus) {
		this._onFocus = _onFocus;
	}

	public String getOnFocus() {
		return _onFocus;
	}

	public void setDisablevisible(String _disablevisible) {
		this._disablevisible = _disablevisible;
	}

	public String getDisablevisible() {
		return _disablevisible;
	}
	public int getForeColorEnable() {
		return _sForeColorEnable;
	}
	/**
	 * Returns the stored array itself, so changes made by a caller change this item's colors.
	 */
	public int [] getBGColorEnable() {
		return _sBGColorEnable;
	}
	public int getForeColorDisable() {
		return _sForeColorDisable;
	}
	public int [] getBGColorDisable() {
		return _sBGColorDisable;
	}
	/**
	 * Only stores the string; it is a new String overload, not Android's int orientation setter,
	 * and nothing here changes the layout.
	 */
	public void setOrientation(String _orientation) {
		this._orientation = _orientation;
	}
	public String getOrientation() {
		return _orientation;
	}
	
	public String[] getRefreshFields() {
		return this._refreshFields;
	}

	public void setRefreshFields(String[] refreshFields) {
		this._refreshFields = refreshFields;
	}
	
	/**
	 * Widened from the int parsed in the data-object paths.
	 */
	public float getCornerRadius() {
		return _cornerRadius;
	}
}
