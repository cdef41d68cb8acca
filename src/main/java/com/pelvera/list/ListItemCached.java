/*
 * Builds a read-only snapshot of one row of a data collection so a list can draw it without going
 * back to the live object. Construction, or a later RefreshItemCache, copies the values of the
 * listed properties into _listValues. It then evaluates per-row CSS attributes into
 * _EvaluatedAttrs through the cloned CSS table, and resolves row color, cell height, border and
 * group-size settings from collection properties. Reads such as get, GetRawStringField and
 * FieldPropertyValue are answered from these caches first. Metadata queries are delegated to the
 * owning collection, and write and execution methods do nothing.
 */
package com.pelvera.list;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Filter;
import android.widget.Filterable;

import com.pelvera.absclass.EvaluatedAttributes;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSDateBox;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneEvalData;
import com.pelvera.layout.XoneLayout;
import com.pelvera.list.interfaces.IListItem;
import com.pelvera.properties.PropData;
import com.pelvera.xml.XmlNode;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class ListItemCached implements Filterable, IXoneObject, IListItem, IXoneCSSBaseObject {
	
	private IXoneCollection _dataColl;
	private String _collName;
	private Long _nID;
	private String _sID;
	private String _colorView;
	private Boolean _isSelected;
	/**
	 * Per-item copies of the caller's CSS tables, keyed by property name and by "##FRAME##" plus
	 * frame name; Hashtable.clone copies only the table, so the CSS objects inside are the same
	 * instances the source table holds.
	 */
	private Hashtable<String, XoneCSSBaseObject> _list, _listFrameCSS;
	/**
	 * _listValues maps field name to its copied value, with "" for null; _EvaluatedAttrs maps
	 * "field:attribute" to an evaluated value and takes precedence in FieldPropertyValue.
	 */
	private Hashtable<String, Object> _listValues, _EvaluatedAttrs;
	private String _borderColor;
	private int _borderWidth;
	private int _selectedBorderColor;
	private int _selectedBorderWidth;
	private int _height;
	private int _index;
	/**
	 * Raw cell-height string, "-1" when unset, kept so getCellHeight(Context, ...) can re-resolve
	 * it against other sizes than the construction-time nMaxHeight.
	 */
	private String sHeight;
	private XoneLayout _layout;
	private CopyOnWriteArrayList<IListItem> _childs;
	
	private String _groupWidth;
	private String _groupHeight;

	/**
	 * Only reorders the arguments for the main constructor below.
	 */
	public ListItemCached(Hashtable<String, XoneCSSBaseObject> propCached,  
	        Hashtable<String, XoneCSSBaseObject> frameCached,
	        IXoneObject objItem, List<PropData> listPropData, int nMaxHeight) {
		
		this(propCached, frameCached, nMaxHeight, objItem, listPropData);
	}
	
	/**
	 * Re-fills this item from objItem, reusing the CSS tables cloned at construction. _listValues
	 * is not cleared, so fields missing from the new listPropData keep their old values while
	 * listed fields are overwritten.
	 */
	public void RefreshItemCache(IXoneObject objItem, List<PropData> listPropData, int nMaxHeight)
	{
	    try {
            // Resets the numeric id so getID falls back to _sID or _index. _sID itself is the one
            // captured at construction and is not re-read here.
            _nID = 0L;
            
            if (TextUtils.isEmpty(_sID))
                _index = objItem.getOwnerCollection().ObjectIndex(objItem);
            
            
            // Values are copied before attributes are evaluated; fillEvaluatedProps rebuilds
            // _EvaluatedAttrs from scratch.
            fillPropValues(objItem, listPropData);
            fillEvaluatedProps(objItem);
            
            try {
                // The field marked colorview="true" supplies the row color. A non-String value
                // fails the cast, and like any failure here it is caught and logged, leaving
                // _colorView unchanged.
                XmlNode ndColorView = objItem.getOwnerCollection().getProperties().SelectSingleNode("prop", "colorview", "true");
                
                if (ndColorView != null)
                    setColorView((String)objItem.get(ndColorView.getAttrValue("name")));
                
                if (TextUtils.isEmpty(_colorView)) _colorView = objItem.getOwnerCollection().CollPropertyValue("cell-bgcolor"); 
            } catch (Exception e) {
                e.printStackTrace();
                String sError = e.getMessage();
                if (!TextUtils.isEmpty(sError)) Log.e("Xone UI", "ColorView Error: " + sError); 
            }
        
            try {
                // An empty cell-height means no fixed height (-1); otherwise it is resolved with
                // nMaxHeight as the reference size, and any parse failure also yields -1.
                sHeight = objItem.getOwnerCollection().CollPropertyValue("cell-height");
                if (TextUtils.isEmpty(sHeight)) {
                    sHeight = "-1";
                    _height = -1;
                } else _height = Utils.getDimensionFromString(sHeight, nMaxHeight);
            } catch (Exception ex) {
                    _height = -1;
                    sHeight = "-1";
            }
                 
            try {
                // Border settings come from the collection captured at construction (_dataColl),
                // not from objItem's owner collection.
                _borderColor = this._dataColl.CollPropertyValue("cell-border-color");
                _borderWidth = Utils.getIntegerValue(this._dataColl.CollPropertyValue("cell-border-width"), 2);
                    
                // Blue and width 2 are defaults. If Color.parseColor rejects the string, e.g.
                // "reddish", the exception skips the width line, so the color stays blue and
                // _selectedBorderWidth keeps its previous value.
                _selectedBorderColor = Color.BLUE;
                String selBorderColor = this._dataColl.CollPropertyValue("cell-selected-border-color");
                if (!TextUtils.isEmpty(selBorderColor))
                    _selectedBorderColor = Color.parseColor(selBorderColor);
                _selectedBorderWidth = NumberUtils.SafeToInt(this._dataColl.CollPropertyValue("cell-selected-border-width"), 2);
                    
            } catch (Exception e) {
                    Log.e("Xone UI", "Border Color and Width Error: " + e.getMessage()); 
            }
            
            // Group size falls back to "100%" wide and "-2" high when the collection gives no
            // usable value.
            _groupWidth = XoneCSS.getStringValueFromMultiplesValues(objItem.getOwnerCollection().CollPropertyValue("width"),  "100%");
            _groupHeight = XoneCSS.getStringValueFromMultiplesValues(objItem.getOwnerCollection().CollPropertyValue("height"),  "-2");
            
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Rebuilds _EvaluatedAttrs from the collection's "field:attribute" keys. Example:
	 * "NAME:fontcolor" splits at the first colon into field "NAME" and attribute "fontcolor". The
	 * CSS object cached for NAME is asked to update it with the "grid-" prefix, and each returned
	 * attribute is stored as "NAME:" plus its AttributeName. Keys without a colon, or with no
	 * cached CSS object, are skipped. "A:b:c" gives field "A" and attribute "b:c".
	 */
	private void fillEvaluatedProps(IXoneObject objItem)
	{
	    HashSet<String> arrProps;
	    XoneCSSBaseObject oItem;
	    EvaluatedAttributes[] evalAttributes; 
	    
	    try {
            arrProps = objItem.getOwnerCollection().getEvalutedAttributes();
            // With no evaluated attributes the method returns before replacing _EvaluatedAttrs, so
            // a refreshed item keeps its previous table.
            if (arrProps == null) return;
            
            _EvaluatedAttrs = new Hashtable<String, Object>();
            
            // Keys have the form "field:attribute"
            for(String ItemName : arrProps) {
                
                int n = ItemName.indexOf(':');
                
                if (n >= 0) {
                    String FieldName = ItemName.substring(0, n);
                    String AttrName = ItemName.substring(n + 1);
                    
                    oItem = getItem(FieldName);
                    
                    if (oItem != null) {
                                            
                        evalAttributes = oItem.updateAttribute(objItem, FieldName, AttrName, "grid-");
                        if (evalAttributes != null) {
                            for (EvaluatedAttributes attr : evalAttributes)
                                _EvaluatedAttrs.put(FieldName + ":" + attr.AttributeName, attr.value);
                            
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Main constructor. Any exception escaping the inner blocks lands in the outer catch, which
	 * only clears the ids, so fields set before the failure keep their values.
	 */
	public ListItemCached(  
	        Hashtable<String, XoneCSSBaseObject> propCached, 
	        Hashtable<String, XoneCSSBaseObject> frameCached, 
	        int nMaxHeight, IXoneObject objItem, List<PropData> listPropData) {
		try {
			_isSelected = false;
			_index = -1;
			_listValues = new Hashtable<String, Object>();
			
		    // The clones let addItem and addFrameItem on this item change its own tables without
		    // touching the shared caches.
		    _list = (Hashtable<String, XoneCSSBaseObject>) propCached.clone();
			_listFrameCSS = (Hashtable<String, XoneCSSBaseObject>) frameCached.clone();
	            
            // Without a source object the item has no collection. Methods that delegate to
            // _dataColl then have no target, and _listValues stays empty, so value reads return
            // defaults.
            if (objItem == null) {
            	_dataColl = null;
                _nID = 0L;
                _sID = null;
                this._height = -1;
                sHeight = "-1";
            } else{
                _dataColl = objItem.getOwnerCollection();
	            _collName = _dataColl.getName();
                
                _sID = objItem.GetObjectIdString();
                _nID = 0L;
                // Objects without a string id are identified by their position in the collection,
                // which getID returns as an Integer.
                if (TextUtils.isEmpty(_sID)) {
                	_index = objItem.getOwnerCollection().ObjectIndex(objItem);
                }
                
                fillPropValues(objItem, listPropData);
                fillEvaluatedProps(objItem);
                try {
                    XmlNode ndColorView = objItem.getOwnerCollection().getProperties().SelectSingleNode("prop", "colorview", "true");
                    
                    if (ndColorView != null)
                        setColorView((String)objItem.get(ndColorView.getAttrValue("name")));
                    
                    if (TextUtils.isEmpty(_colorView))
                    {
                        _colorView = objItem.getOwnerCollection().CollPropertyValue("cell-bgcolor"); 
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    String sError = e.getMessage();
                    if (!TextUtils.isEmpty(sError)) Log.e("Xone UI", "ColorView Error: " + sError); 
                }
            
                try {
                        sHeight = objItem.getOwnerCollection().CollPropertyValue("cell-height");
                        if (TextUtils.isEmpty(sHeight)) {
                        	_height = -1;
                        	sHeight = "-1";
                        } else _height = Utils.getDimensionFromString(sHeight, nMaxHeight);
                } catch (Exception ex) {
                        _height = -1;
                        sHeight = "-1";
                }     
            
                try {
                	_borderColor = _dataColl.CollPropertyValue("cell-border-color");
                	_borderWidth = Utils.getIntegerValue(_dataColl.CollPropertyValue("cell-border-width"), 2);
                    
          			_selectedBorderColor = Color.BLUE;
          			String selBorderColor = this._dataColl.CollPropertyValue("cell-selected-border-color");
          			if (!TextUtils.isEmpty(selBorderColor))
          				_selectedBorderColor = Color.parseColor(selBorderColor);
          			_selectedBorderWidth = NumberUtils.SafeToInt(this._dataColl.CollPropertyValue("cell-selected-border-width"), 2);
          			
                } catch (Exception e) {
        			e.printStackTrace();
        			 String sError = e.getMessage();
                     if (!TextUtils.isEmpty(sError)) Log.e("Xone UI", "Border Color and Width Error: " + sError); 
        		}
            
                _groupWidth = XoneCSS.getStringValueFromMultiplesValues(objItem.getOwnerCollection().CollPropertyValue("width"),  "100%");
                _groupHeight = XoneCSS.getStringValueFromMultiplesValues(objItem.getOwnerCollection().CollPropertyValue("height"),  "-2");
            }
		} catch(Exception e) {
		    _nID = 0L;
            _sID = null;
		}
	}
	
	
	/**
	 * Builds an item for a collection without a row. _listValues stays null here, which makes get
	 * and GetRawStringField read values from the CSS objects instead. _sID is "0", and a colorview
	 * property makes the row color black.
	 */
	public ListItemCached(IXoneCollection colData) {
		try {
			_isSelected = false;
			_index = -1;
			if(colData == null) {
			    _nID = 0L;
	            _sID = null;
	            _list = new Hashtable<String, XoneCSSBaseObject>();
			} else {
			    this._collName = colData.getName();
			    _sID = "0";
			    _nID = 0L;
		        
		        XmlNode ndColorView = colData.getProperties().SelectSingleNode("prop", "colorview", "true");
                
                if (ndColorView != null) setColorView("#000000");
			}
		} catch(Exception e) {
		    _nID = 0L;
            _sID = null;
		}
	}
	
	
	@Override
	public String getCollName() {
		return _collName;
	}
	
	/**
	 * Copies each listed property's value, reading its "type" field attribute and treating an
	 * empty type as "T". Types starting with "B", plus "Z" and "TL", are skipped and never cached.
	 * Null values are stored as "" because a Hashtable cannot hold null.
	 */
	private void fillPropValues(IXoneObject objItem, List<PropData> listPropData) {
		try {
			String propName;
			String type;
			Object value;
			
			for(PropData oData : listPropData) {
				propName = oData.getPropName();
				type = objItem.FieldPropertyValue(propName, "type");
				if(TextUtils.isEmpty(type)) type = "T";
				if(type.startsWith("B") || type.equals("Z") || type.equals("TL")) continue;
				value = objItem.get(propName);
				
				if(value == null)
				    _listValues.put(propName, "");
				else
				{
				    _listValues.put(propName, value);
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Frame CSS objects are created once per frame name; later calls return the stored object even
	 * if objItem or mask differ.
	 */
	public XoneCSSBaseObject addFrameItem(IXoneObject objItem, String sFrame, int mask) throws Exception {
		String newkey = "##FRAME##" + sFrame;
		if(_listFrameCSS == null) _listFrameCSS = new Hashtable<String, XoneCSSBaseObject>();
		
		if(!_listFrameCSS.containsKey(newkey))
			_listFrameCSS.put(newkey, new XoneCSSFrame(objItem, sFrame, mask));
		return _listFrameCSS.get(newkey);
	}

	/**
	 * A null value is ignored because Hashtable rejects null. The return is the previous entry for
	 * key, or null.
	 */
	public XoneCSSBaseObject addItem(String key, XoneCSSBaseObject value) {
	    XoneCSSBaseObject object = null;
	    if(value != null) {
		    if(_list == null) _list = new Hashtable<String, XoneCSSBaseObject>();
		    
			object = _list.put(key, value);
		}
		return object;
	}
	
	@Override
	public XoneCSSBaseObject getItem(String propName) {
		return !TextUtils.isEmpty(propName) && _list != null ? _list.get(propName) : null;
	}
	
	@Override
	public XoneCSSBaseObject getFrameItem(String frameName) {
		String newkey = "##FRAME##" + frameName;
		
		return !TextUtils.isEmpty(frameName) && _listFrameCSS != null && _listFrameCSS.containsKey(newkey) ?
			    _listFrameCSS.get(newkey) : null;
	}

	/**
	 * A string id makes the index and numeric id irrelevant, so both are cleared and getID returns
	 * the string.
	 */
	public void setID(String id) {
		this._index = -1;
		this._sID = id;
		this._nID = 0L;
	}
	
	/**
	 * Clears the string id but keeps _index, so a non-positive id makes getID fall back to the
	 * index.
	 */
	public void setID(Long id) {
	    this._sID = null;
	    this._nID = id;
	}
	
	@Override
	public String getsID()
	{
	    return _sID;
	}
	
	/**
	 * Precedence: a non-empty _sID such as "A1" is returned as is. Otherwise a positive _nID such
	 * as 5 is returned as a Long, and otherwise the index (e.g. 3, or -1 if never set) as an
	 * Integer.
	 */
	public Object getID() {
	    return (!TextUtils.isEmpty(_sID) ? _sID : (_nID > 0 ? (Object) _nID : Integer.valueOf(_index)));
	}

	@Override
	public void setColorView(String colorView) {
		this._colorView = colorView;
		
	}

	@Override
	public String getColorView() {
		return _colorView;
	}

	/**
	 * No filtering is offered for a single row.
	 */
	@Override
	public Filter getFilter() {
		return null;
	}

	@Override
	public void setisSelected(Boolean _isSelected) {
		this._isSelected = _isSelected;
		
	}

	@Override
	public Boolean getisSelected() {
		return _isSelected;
	}

	public void setIndex(int _index) {
		this._index = _index;
	}
	
	@Override
	public int getIndex()
	{
		return this._index;
	}
	
	public void setBorderColor(String borderColor) {
		this._borderColor = borderColor;
	}
	
	@Override
	public String getBorderColor()
	{
		return this._borderColor;
	}
	

	public void setSelectedBorderColor(int borderColor) {
		this._selectedBorderColor = borderColor;
	}
	
	@Override
	public int getSelectedBorderColor()
	{
		return this._selectedBorderColor;
	}
	
	public void setBorderWidth(int borderWidth) {
		this._borderWidth = borderWidth;
	}
	
	@Override
	public int getBorderWidth()
	{
		return this._borderWidth;
	}
	

	public void setSelectedBorderWidth(int borderWidth) {
		this._selectedBorderWidth = borderWidth;
	}
	
	@Override
	public int getSelectedBorderWidth()
	{
		return this._selectedBorderWidth;
	}
	
	public void setCellHeight(int height) {
		this._height = height;
		
	}

	@Override
	public int getCellHeight() {
		return _height;
	}

	@Override
	public void setChilds(CopyOnWriteArrayList<IListItem> childs) {
		this._childs = childs;		
	}

	@Override
	public CopyOnWriteArrayList<IListItem> getChilds() {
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

	/**
	 * A cached evaluated attribute for "FieldName:AttrName" is returned as a string. Any other
	 * pair is looked up on the owning collection, so collection-level values apply when no per-row
	 * value was evaluated.
	 */
	@Override
	public String FieldPropertyValue(String FieldName, String AttrName) throws Exception {
	    if (_EvaluatedAttrs != null && _EvaluatedAttrs.size() > 0 && 
	            _EvaluatedAttrs.containsKey(FieldName + ":" + AttrName)) 
	        return StringUtils.SafeToString(_EvaluatedAttrs.get(FieldName + ":" + AttrName));
	    
		return _dataColl.FieldPropertyValue(FieldName, AttrName);
	}

	@Override
	public String FieldPropertyValue(String FieldName, String AttrName, boolean bEvaluate) throws Exception {
	    return _dataColl.FieldPropertyValue(FieldName, AttrName, bEvaluate);
	}
	
	@Override
	public String NodePropertyValue(String NodeName, String ItemName, String AttrName) throws Exception {
		return _dataColl.NodePropertyValue(NodeName, ItemName, AttrName);
	}

	@Override
	public String NodePropertyValue(String NodeName, String ItemName, String AttrName, boolean bEvaluate) throws Exception {
		return _dataColl.NodePropertyValue(NodeName, ItemName, AttrName);
	}

	public void setLayout(XoneLayout _layout)
	{
		this._layout = _layout;
	}
	
	@Override
	public XoneLayout getLayout()
	{
		return _layout;
	}

	@Override
	public String PropertyTitle(String FieldName) throws Exception {
		return _dataColl.PropertyTitle(FieldName);
	}

	@Override
	public Object getVariables(String variableName) {
		return  _dataColl.getVariables(variableName);
	}

	@Override
	public void setVariables(String variableName, Object value) {
		 _dataColl.setVariables(variableName, value);
	}

	/**
	 * When values were cached, only cached fields answer and anything else gives "". When
	 * _listValues is null (collection-only constructor), the text of a text box or date box CSS
	 * object for the field is used. Exceptions are printed and also give "".
	 */
	@Override
	public String GetRawStringField(
			String FieldName) throws Exception {

		
		try
		{
			if ( _listValues != null )
			{
				if ( _listValues.containsKey(FieldName) )
				{
					return  StringUtils.SafeToString(_listValues.get(FieldName));
				}
			}
			else
			{
				XoneCSSBaseObject propValues = this.getItem(FieldName);
				
				if (propValues instanceof XoneCSSTextBox || propValues instanceof XoneCSSDateBox)
					return ((XoneCSSTextBox)propValues).getValue();
			}
		}
    	catch(Exception ex) 
    	{ ex.printStackTrace(); }
		
		return "";
		
	}

	/**
	 * Same lookup order as GetRawStringField, but returns the stored object or the CSS object's
	 * original value. A missing field gives null rather than "".
	 */
	@Override
	public Object get(String FieldName) throws Exception {
		try
		{
			if ( _listValues != null )
			{
				if ( _listValues.containsKey(FieldName) )
				{
					return  _listValues.get(FieldName);
				}
			}
			else
			{
				XoneCSSBaseObject propValues = this.getItem(FieldName);
				
				if (propValues instanceof XoneCSSTextBox || propValues instanceof XoneCSSDateBox)
					return ((XoneCSSTextBox)propValues).getOriginalValue();
				
			}
		}
    	catch(Exception ex) 
    	{ ex.printStackTrace(); }
		
		return null;
	}

	@Override
	public IXoneCollection getOwnerCollection() {
		return _dataColl;
	}

	@Override
	public boolean FieldExists(String FieldName) {
		try
		{
			return _dataColl.FieldExists(FieldName);	
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return false;
	}

	@Override
	public IXoneCollection Contents(String contentName) {
		
		return null;
	}

	@Override
	public IXoneApp getOwnerApp() {
		return _dataColl.getOwnerApp();
	}

	/**
	 * May be null, e.g. after setID(Long) or construction without an object.
	 */
	@Override
	public String GetObjectIdString() {
		return _sID;
	}

	/**
	 * The snapshot is read-only: writes are discarded, and Save reports success without storing
	 * anything.
	 */
	@Override
	public void put(String FieldName, Object value) throws Exception {
		
	}

	@Override
	public void put(String FieldName, long nIndex) throws Exception {
		
	}

	@Override
	public String PrepareSqlString(String Sentence) throws Exception {
		return null;
	}

	@Override
	public XmlNode GetNode(String NodeName) {
		return _dataColl.GetNode(NodeName);
	}
	

	@Override
	public boolean Save() throws Exception {
		return true;
	}

	/**
	 * ExecuteNode by name alone reports success without running anything; the overloads with
	 * arguments report failure.
	 */
	@Override
	public boolean ExecuteNode(String NodeName) throws Exception {
		return true;
	}

	@Override
	public boolean ExecuteNode(XmlNode node, Object[] Arguments) throws Exception {
		return false;
	}

	@Override
	public boolean ExecuteNode(String node, Object[] Arguments) throws Exception {
		return false;
	}

	@Override
	public void SetPropertyValue(String FieldName, Object FieldValue) throws Exception {
		//not Implemented
	}

	/**
	 * Typed getters read only _listValues. A missing field gives null, 0 or 0L, and the value is
	 * converted by the NumberUtils safe converters.
	 */
	@Override
	public Object GetPropertyValue(String FieldName) throws Exception
	{
		return _listValues != null && _listValues.containsKey(FieldName) ? _listValues.get(FieldName) : null;
	}

	
	@Override
	public double GetDblVal(String FieldName) throws Exception
	{
		return _listValues != null && _listValues.containsKey(FieldName) ? NumberUtils.SafeToDouble(_listValues.get(FieldName)) : 0;
	}

	@Override
	public long GetLong(String FieldName) throws Exception
	{
		return _listValues != null && _listValues.containsKey(FieldName) ? NumberUtils.SafeToLong(_listValues.get(FieldName)) : 0L;
	}

	/**
	 * Always 0 regardless of _nID; the row identity is available through getID.
	 */
	@Override
	public long getId() {
		return 0;
	}

	@Override
	public Object getOldItem(String FieldName) {
		return null;
	}

	@Override
	public void putVariables(String variableName, Object value) {
		
	}

	@Override
	public boolean getDirty() {
		return false;
	}

	@Override
	public int GetRawNumberField(String propName) throws Exception  
	{
		return _listValues != null && _listValues.containsKey(propName) ? NumberUtils.SafeToInt(_listValues.get(propName)) : 0;
	}

	@Override
	public IXoneCollection Contents(int nIndex) throws Exception {
		
		return null;
	}

	@Override
	public Hashtable<String, Object> getEvaluatedAttrs() {
		return _EvaluatedAttrs;
	}

	@Override
	public void addJob(Runnable runnable) { }

	@Override
	public void cleanWorkers() { }

	@Override
	public EvaluatedAttributes[] updateAttribute(IXoneObject objItem,
			String sProp, String AttrName, String sPrefix) {
		return null;
	}

	@Override
	public Hashtable<String, XoneEvalData> getFormulas() {
		return null;
	}

	@Override
	public void SetFieldPropertyValue(String FieldName, String AttrName, String Value) { }

	/**
	 * Re-resolves the raw height string on every call with the given sizes. getCellHeight()
	 * instead returns the value resolved once against nMaxHeight.
	 */
	@Override
	public int getCellHeight(Context context, int baseSize, int relativeSize, int maxSize) {
		return Utils.getDimensionFromString(context, sHeight, baseSize, relativeSize, maxSize);
	}

	/**
	 * Rows and their fields are never reported hidden, whatever the field name.
	 */
	@Override
	public boolean isHidden() {
		return false;
	}
	
	@Override
	public boolean isHidden(String fieldName) {
		return false;
	}
}
