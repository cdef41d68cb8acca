/*
 * Builds the display model of one list row, either from a data object or as a header row from a
 * collection. The object constructor copies each listed field's value, creates a style object per
 * property (image, date or text box), and adds a frame style for the field's frame and each parent
 * frame. It also reads row settings such as background colour, cell height and borders from
 * collection properties. The class also implements the object interface, so code that reads fields
 * can read them from the row: reads come from the stored values or the style objects, metadata
 * calls forward to the owner collection, and most write or execute methods do nothing.
 */
package com.pelvera.list;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Filter;
import android.widget.Filterable;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSDateBox;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSImage;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneEvalData;
import com.pelvera.layout.XoneLayout;
import com.pelvera.list.interfaces.IListItem;
import com.pelvera.properties.PropData;
import com.pelvera.xml.XmlNode;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class ListItemProperties implements Filterable, IXoneObject, IListItem
{
	private XoneLayout _layout;
	private IXoneCollection _dataColl;
	/**
	 * Style objects keyed by property name; a later entry with the same name replaces the earlier
	 * one, because Hashtable.put overwrites.
	 */
	private Hashtable<String, XoneCSSBaseObject> _list;
	/**
	 * Field values keyed by property name. Only the object constructor creates this map; it stays
	 * null for rows built from a collection, which makes get and GetRawStringField read from the
	 * style objects instead.
	 */
	private Hashtable<String, Object> _listValues;
	
	/**
	 * Frame styles, keyed by "##FRAME##" plus the frame name and held apart from the field styles,
	 * so a frame and a field with the same name do not clash.
	 */
	private Hashtable<String, XoneCSSBaseObject> _listFrameCSS;
    private String _colorView;
    private String _borderColor;
    private int _borderWidth;
    private int _selectedBorderColor;
    private int _selectedBorderWidth;
    private Boolean _isSelected=false;
    private Long _nID;
    private String _sID;
    /**
     * -1 means no position; set from the collection position only when the object has no string
     * id.
     */
    private int _index = -1;
    /**
     * -1 means no cell height was configured or it could not be read.
     */
    private int _height;
    private String _collName;
    
	private CopyOnWriteArrayList<IListItem> _childs;
	private String _groupWidth;
	private String _groupHeight;
	private boolean _isGridHeader;
	
	public ListItemProperties(Context context, IXoneObject objItem, List<PropData> listPropData, int mask)
	{
	    // The screen height in pixels is the maximum used to resolve relative heights, and data is
	    // always populated.
	    this(context, context.getResources().getDisplayMetrics().heightPixels, objItem, listPropData, mask, true); // Auto populate data
	}
		
    /** Generate ListItem from XoneObject list data **/
	public ListItemProperties(Context context, int nMaxHeight, IXoneObject objItem, List<PropData> listPropData, int mask, boolean bPopulateData)
	{
		try
		{
			_listValues = new Hashtable<String, Object>();
			_list = new Hashtable<String, XoneCSSBaseObject>();
			_listFrameCSS = new Hashtable<String, XoneCSSBaseObject>();
			// A null object gives an empty row with no collection, so the methods that forward to
			// _dataColl need a row built from a real object.
			if (objItem==null)
			{
				_dataColl = null;
				_nID = 0l;
				_sID = null;
				_height = -1;
			} else {
			    /** Loading the Property data */
				_dataColl = objItem.getOwnerCollection();
				_collName = _dataColl.getName();
				
				_sID = objItem.GetObjectIdString();
				_nID = 0l;
				// An object with an empty string id is identified by its position in the owning
				// collection instead.
				if (TextUtils.isEmpty(_sID))
					_index = _dataColl.ObjectIndex(objItem);
				
				/** Add Property Data **/
				if (bPopulateData)
				    populatePropData(context, objItem, listPropData, mask);
				
				/** Color View */
				try
				{
				    // The prop node marked colorview="true" names the field whose value is the row
				    // colour; if that value is empty, the collection's cell-bgcolor is used. A
				    // non-String field value fails the cast and is only logged.
				    XmlNode ndColorView = _dataColl.GetNode("prop", "colorview", "true");
				    if (ndColorView!=null)
				        setColorView((String) objItem.get(ndColorView.getAttrValue("name")));
					if (TextUtils.isEmpty(_colorView))
						_colorView = _dataColl.CollPropertyValue("cell-bgcolor");
				} catch (Exception e)
				{
					Log.e("Xone UI", "ColorView Error: " + e.getMessage());
				}
				
				try
				{
					// The cell-height text is resolved against nMaxHeight; an empty value or any
					// failure gives -1.
					String sHeight = _dataColl.CollPropertyValue("cell-height");
					if (TextUtils.isEmpty(sHeight))
					    _height = -1;
					else
					    _height = Utils.getDimensionFromString(sHeight, nMaxHeight);
				}
				catch(Exception e)
				{
					_height = -1;
				}
				try
				{
					// The border width defaults to 2 and the selected border colour to Color.BLUE.
					// If Color.parseColor rejects the configured colour, the rest of this block is
					// skipped, so the selected border width stays 0.
					_borderColor = _dataColl.CollPropertyValue("cell-border-color");
					_borderWidth = Utils.getIntegerValue(_dataColl.CollPropertyValue("cell-border-width"), 2);
					_selectedBorderColor = Color.BLUE;
					String selBorderColor = _dataColl.CollPropertyValue("cell-selected-border-color");
					if (!TextUtils.isEmpty(selBorderColor))
					    _selectedBorderColor = Color.parseColor(selBorderColor);
					_selectedBorderWidth = NumberUtils.SafeToInt(_dataColl.CollPropertyValue("cell-selected-border-width"), 2);
				}
				catch(Exception e)
				{
					Log.e("Xone UI", "Border Color and Width Error: " + e.getMessage());
				}
				// Width and height come from the collection, defaulting to "100%" and "-2" when no
				// usable value is found.
				_groupWidth = XoneCSS.getStringValueFromMultiplesValues(objItem.getOwnerCollection().CollPropertyValue("width"), "100%");
				_groupHeight = XoneCSS.getStringValueFromMultiplesValues(objItem.getOwnerCollection().CollPropertyValue("height"), "-2");
			}
		}
		catch(Exception ex)
		{
			_nID = 0l;
			_sID = null;
		}
	}
	
	/** Generate ListItem from collection data **/
	public ListItemProperties(IXoneCollection colData, List<PropData> listPropData, int mask, boolean isGridHeader)
	{
		try
		{
			// Set first, because populatePropData passes it to every text box it builds.
			_isGridHeader = isGridHeader;
		    _isSelected = false;
			_index = -1;
			
		    if (colData==null)
		    {
		    	_nID = 0l;
		    	_sID = null;
		    	// Only the style map is created here; the value and frame maps stay null.
		    	_list = new Hashtable<String, XoneCSSBaseObject>();
		    } else {
		    	_collName = colData.getName(); 
		    	// The "0" id makes getID return "0" for a header row.
		    	_sID = "0";
		    	_nID = 0l;
		    	
		    	/** Add Property Data **/
		    	populatePropData(colData, listPropData, mask);
		    	

			    /** Color View */
			    XmlNode ndColorView = colData.getProperties().SelectSingleNode("prop", "colorview", "true");
			    if (ndColorView!=null)
			        setColorView("#000000");
		    }
		}
		catch(Exception ex)
		{
			_nID = 0l;
			_sID = null;
		}
	}
	
	/** CollName **/
	public String getCollName()
	{
		return _collName;
	}
	
	/**
	 * True only for "IMG" or "PH"; a null type throws, and the caller catches this per property.
	 */
	private static Boolean isImageItem(String sType) throws Exception
	{
	    return (sType.equals("IMG") || sType.equals("PH") ? true : false);
	}
	
    /** Uses XoneObject field properties **/
    private void populatePropData(Context context, IXoneObject objItem, List<PropData> listPropData, int mask)
    {
        try
        {
            /** Loading the Property data */
            for(PropData oData: listPropData)
            {
                // Prepare Field Name
                String propName = oData.getPropName();
                
                // Each property has its own try, so a failing property is skipped and the rest
                // still load.
                try
                {
                    String sFrame = objItem.FieldPropertyValue(propName, "frame");
                    String type = objItem.FieldPropertyValue(propName, "type");
                    // A null value is stored as "" because Hashtable rejects null values, so reads
                    // of such a field return "" rather than null.
                    if(objItem.get(propName) == null)
                    	_listValues.put(propName, "");
                    else
                    	_listValues.put(propName, objItem.get(propName));
                    
                    String sType = objItem.FieldPropertyValue(propName, "type");
                    // Image types get an image style; a type starting with "D" gets a date box;
                    // every other type gets a text box. Text and date boxes are registered before
                    // AsyncCSSTextBox is called on them.
                    if (isImageItem(sType))
                    {
                        XoneCSSImage cssObj = new XoneCSSImage(objItem, propName, mask);
                        addItem(propName, cssObj);
                    }
                    else
                    {
	                    if (sType.startsWith("D"))
	                    {
							XoneCSSDateBox cssObj = new XoneCSSDateBox(propName, sFrame, type, mask);
					    	addItem(propName, cssObj);
					    	cssObj.AsyncCSSTextBox(objItem);
	                    } else {
	                    	XoneCSSTextBox cssObj = new XoneCSSTextBox(propName, sFrame, type, mask);
					    	addItem(propName, cssObj);
					    	cssObj.AsyncCSSTextBox(objItem);
	                    }
                    }

                    // Only fields placed in a frame create frame styles.
                    if (!TextUtils.isEmpty(sFrame))
                    	populateFrameData(context, objItem, sFrame, mask);

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Walks up the frame chain through each frame's "frame" attribute. For example, a field in
     * frame A whose parent is B adds "##FRAME##A" and then "##FRAME##B".
     */
    private void populateFrameData(Context context, IXoneObject objItem, String sFrame, int mask) throws Exception
    {
        addFrameItem(objItem, sFrame, mask);
        String sFrameParent = objItem.NodePropertyValue("frame", sFrame, "frame");
        if (!TextUtils.isEmpty(sFrameParent))
        	populateFrameData(context, objItem, sFrameParent, mask);
    }
    
    /** Uses XoneCollection properties **/
    private void populatePropData(IXoneCollection collData, List<PropData> listPropData, int mask)
    {
        // Loading the Property data
        for(PropData oData: listPropData)
        {
            // Prepare Field Name
            String propName = oData.getPropName();
            
            // A property whose text box cannot be built is left out of the row.
            try
            {
				addItem(propName, new XoneCSSTextBox(collData, propName, mask, _isGridHeader));
			} catch (Exception e)
			{
				e.printStackTrace();
			}
        }
    }
    
	public XoneCSSBaseObject addFrameItem(IXoneObject objItem, String sFrame, int mask) throws Exception
	{
		// An existing frame style is reused, so a frame shared by several fields is built only
		// once per row.
		String newkey = "##FRAME##" + sFrame;
	    if (_listFrameCSS == null)
	        _listFrameCSS = new Hashtable<String, XoneCSSBaseObject>();
	    
	    if (!_listFrameCSS.containsKey(newkey))
	        _listFrameCSS.put(newkey, new XoneCSSFrame(objItem, sFrame, mask));
	    return _listFrameCSS.get(newkey);
	}
    
	/**
	 * A null style is ignored and gives null; otherwise the result is the style the key held
	 * before, or null if it held none.
	 */
	public XoneCSSBaseObject addItem(String key, XoneCSSBaseObject value)
    {
    	if (value!=null)
    	{
	    	if (this._list == null)
	            this._list = new Hashtable<String, XoneCSSBaseObject>();
	        return this._list.put(key, value);
    	} else {
    		return null;
    	}
    }

	public XoneCSSBaseObject getItem(String propName)
    {
        // A null or empty name gives null.
        return (!TextUtils.isEmpty(propName) && this._list != null ? this._list.get(propName) : null);
    }
    
    public XoneCSSBaseObject getFrameItem(String frameName)
    {
    	String newkey = "##FRAME##" + frameName;
    	return (!TextUtils.isEmpty(frameName) && this._listFrameCSS != null && this._listFrameCSS.containsKey(newkey) ? this._listFrameCSS.get(newkey) : null);
    }
    
    /**
     * A string id clears both the index and the numeric id.
     */
    public void setID(String id)
    {
    	_index = -1;
        _sID = id;
        _nID = 0l;
    }
    
    /**
     * A numeric id clears the string id but leaves the index as it is.
     */
    public void setID(Long id)
    {
    	_sID = null;
        _nID = id;
    }
    
    public String getsID()
    {
        return _sID;
    }
    
    public Object getID()
    {
        // The string id comes first, then a positive numeric id; for example, after setID(5L) this
        // gives 5, and after setID(0L) it gives null.
        return (_sID != null ? _sID : (_nID>0 ? _nID : null));
    }
    
    public void setColorView(String colorView)
    {
    	_colorView = colorView;
    }
    
    public String getColorView()
    {
    	return _colorView;
    }

    public Filter getFilter()
    {
        return null;
    }
    
    public void setisSelected(Boolean _isSelected) 
    {
        this._isSelected = _isSelected;
    }

    public Boolean getisSelected() 
    {
        return _isSelected;
    }
    
    public void setIndex(int _index) 
    {
    	this._index = _index;
    }
    
    public int getIndex() 
    {
    	return _index;	
    }
    
    public void setBorderColor(String borderColor)
    {
       	_borderColor = borderColor;
    }
   
    @Override
    public String getBorderColor()
    {
    	return _borderColor;
    }

    public void setSelectedBorderColor(int borderColor)
    {
       	_selectedBorderColor = borderColor;
    }

    @Override
    public int getSelectedBorderColor()
    {
    	return _selectedBorderColor;
    }

    public void setBorderWidth(int borderWidth)
    {
       	_borderWidth = borderWidth;
    }

    @Override
    public int getBorderWidth()
    {
    	return _borderWidth;
    }

    public void setSelectedBorderWidth(int borderWidth)
    {
       	_selectedBorderWidth = borderWidth;
    }

    @Override
    public int getSelectedBorderWidth()
    {
    	return _selectedBorderWidth;
    }

    public void setCellHeight(int height)
    {
    	_height = height;
    }
    
    public int getCellHeight()
    {
    	return _height;
    }
    
	@Override
	public void setChilds(CopyOnWriteArrayList<IListItem> _childs) 
	{
		this._childs = _childs;
	}

	@Override
	public CopyOnWriteArrayList<IListItem> getChilds() 
	{
		return _childs;
	}

	public void setGroupWidth(String _groupWidth) 
	{
		this._groupWidth = _groupWidth;
	}

	@Override
	public String getGroupWidth() 
	{
		return _groupWidth;
	}

	public void setGroupHeight(String _groupHeight) 
	{
		this._groupHeight = _groupHeight;
	}

	@Override
	public String getGroupHeight() 
	{
		return _groupHeight;
	}

	@Override
	public String FieldPropertyValue(String FieldName, String AttrName) throws Exception
	{
		return _dataColl.FieldPropertyValue(FieldName, AttrName);
	}

	@Override
	public String FieldPropertyValue(String FieldName, String AttrName, boolean bEvaluate) throws Exception
	{
		return _dataColl.FieldPropertyValue(FieldName, AttrName, bEvaluate);
	}
	
	@Override
	public String NodePropertyValue(String NodeName, String ItemName, String AttrName) throws Exception
	{
		return _dataColl.NodePropertyValue(NodeName, ItemName, AttrName);
	}

	
	@Override
	public String NodePropertyValue(String NodeName, String ItemName, String AttrName, boolean bEvaluate) throws Exception
	{
		return _dataColl.NodePropertyValue(NodeName, ItemName, AttrName);
	}

	/*-- ListItem Interface --*/
	public int getCellHeight(Context context, int baseSize, int relativeSize, int maxSize)
	{
		// Returns 0 whatever the arguments.
		return 0;
	}
	
	public void setLayout(XoneLayout _layout) 
	{
		this._layout = _layout;
	}

	public XoneLayout getLayout() 
	{
		return _layout;
	}

	public String PropertyTitle(String FieldName) throws Exception
	{
		return _dataColl.PropertyTitle(FieldName);
	}

	public Object getVariables(String variableName)
	{
		return _dataColl.getVariables(variableName);
	}

	public void setVariables(String variableName, Object value)
	{
		_dataColl.setVariables(variableName, value);
	}

	/**
	 * With stored values, a field that was not listed gives ""; otherwise the display value of a
	 * text or date box is read, and any other style type gives "". Errors are printed, not thrown.
	 */
	public String GetRawStringField(String FieldName) throws Exception
	{
		String sValue = "";
		try
		{
			if (_listValues!= null)
			{
				if (_listValues.containsKey(FieldName))
					sValue = StringUtils.SafeToString(_listValues.get(FieldName)); 
			} else {
				XoneCSSBaseObject item = getItem(FieldName);
				if (item instanceof XoneCSSTextBox || item instanceof XoneCSSDateBox)
					sValue = ((XoneCSSTextBox) item).getValue();
			}
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return sValue;
	}
	
	/**
	 * Like GetRawStringField, but a missing field gives null and the box's original value is read
	 * instead of its display value.
	 */
	public Object get(String FieldName)  throws Exception
	{
		Object objValue = null;
		try
		{
			if (_listValues!= null)
			{
				if (_listValues.containsKey(FieldName))
					objValue = _listValues.get(FieldName); 
			} else {
				XoneCSSBaseObject item = getItem(FieldName);
				if (item instanceof XoneCSSTextBox || item instanceof XoneCSSDateBox)
					objValue = ((XoneCSSTextBox) item).getOriginalValue();
			}
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return objValue;  
	}

	public IXoneCollection getOwnerCollection()
	{
		return _dataColl;
	}

	public IXoneCollection Contents(String contentName)
	{
		return null;
	}

	public IXoneApp getOwnerApp()
	{
		return _dataColl.getOwnerApp();
	}

	public String GetObjectIdString()
	{
		return _sID;
	}

	/**
	 * Checks the collection's field definitions, not the values stored in this row; a failure
	 * gives false.
	 */
	public boolean FieldExists(String FieldName)
	{
		boolean bRet = false;
		try
		{
			bRet = _dataColl.FieldExists(FieldName);
		} catch (Exception e)
		{
			bRet = false;
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * The row is read-only; writes are ignored.
	 */
	public void put(String FieldName, Object value) throws Exception
	{
		
	}

	public void put(String FieldName, long value) throws Exception
	{
		
	}

	public String PrepareSqlString(String Sentence) throws Exception
	{
		return null;
	}

	public XmlNode GetNode(String NodeName)
	{
		return _dataColl.GetNode(NodeName);
	}

	public boolean Save() throws Exception
	{
		// Reports success without storing anything.
		return true;
	}

	public boolean ExecuteNode(String NodeName) throws Exception
	{
		return true;
	}

	public boolean ExecuteNode(XmlNode node, Object[] Arguments)
											throws Exception
	{
		return false;
	}

	public boolean ExecuteNode(String node, Object[] Arguments)
											throws Exception
	{
		return false;
	}

	public void SetPropertyValue(String FieldName, Object FieldValue)
												throws Exception
	{
		
	}

	public Object GetPropertyValue(String FieldName) throws Exception
	{
		// A field that is not stored, or any field of an item built from a collection, gives null
		// or 0.
		return (this._listValues != null && this._listValues.containsKey(FieldName) ? this._listValues.get(FieldName): null);
	}

	public double GetDblVal(String FieldName) throws Exception
	{
		// The stored value is converted to a number; a field that is not stored gives 0.
		return (this._listValues != null && this._listValues.containsKey(FieldName) ? NumberUtils.SafeToDouble(this._listValues.get(FieldName)): 0);
	}

	public long GetLong(String FieldName) throws Exception
	{
		return (this._listValues != null && this._listValues.containsKey(FieldName) ? NumberUtils.SafeToLong(this._listValues.get(FieldName)): 0);
	}

	public long getId()
	{
		// Returns 0 no matter which id was set; getID returns the stored id.
		return 0;
	}

	public Object getOldItem(String FieldName)
	{
		return null;
	}

	public void putVariables(String variableName, Object value)
	{
		
	}

	public boolean getDirty()
	{
		return false;
	}

	public int GetRawNumberField(String FieldName) throws Exception
	{
		return (this._listValues != null && this._listValues.containsKey(FieldName) ? NumberUtils.SafeToInt(this._listValues.get(FieldName)): 0);
	}

	public IXoneCollection Contents(int Index) throws Exception
	{
		return null;
	}

	public Hashtable<String, Object> getEvaluatedAttrs()
	{
		return null;
	}

	public Hashtable<String, XoneEvalData> getFormulas()
	{
		return null;
	}

	public void SetFieldPropertyValue(String FieldName, String AttrName,
			String Value)
	{
		
	}

	public boolean isHidden()
	{
		return false;
	}

	public boolean isHidden(String propName)
	{
		return false;
	}
}
