/*
 * Builds a per-row snapshot for one data object in a list: a table of CSS objects keyed by field
 * or frame name, the row's field values, per-field hidden flags and the field attributes evaluated
 * for this row, plus colour, border, height and group size read from the owner collection. The
 * main constructor (and later RefreshItemCache) fills this state in a fixed order: point the
 * layout at the object, walk the layout tree for values and hidden flags, evaluate attributes,
 * then read collection properties. The IXoneObject reads are answered from that snapshot first and
 * otherwise passed to the owner collection, while writes, saves and node execution do nothing.
 * RefreshItemCache reuses the layout, style table and collection kept from construction, so it is
 * only meaningful on an item built from a non-null object.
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
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneEvalData;
import com.pelvera.list.interfaces.IListItem;
import com.pelvera.xml.XmlNode;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class ListItemCachedV3
	implements Filterable, IXoneObject, IListItem, IXoneCSSBaseObject {
	/**
	 * Field or frame name to CSS object; built as a copy of the property table with every frame
	 * entry put over it, so a frame wins when both use the same key.
	 */
	private Hashtable<String, XoneCSSBaseObject> _list;
	private String _sID;
	/**
	 * Every constructor and RefreshItemCache reset this to 0; only setID(Long) sets another value.
	 */
	private Long _nID;
	private String _collName;
	private IXoneCollection _dataColl;

	private Boolean _isSelected = false;
	/**
	 * -1 means no position; the collection index is stored only for objects without a string id.
	 */
	private int _index = -1;

	private String _colorView;

	private String _borderColor;
	private int _selectedBorderColor;
	private int _borderWidth;
	private int _selectedBorderWidth;
	private String _sHeight;

	private CopyOnWriteArrayList<IListItem> _childs;
	private String _groupHeight;
	private String _groupWidth;

	/**
	 * Keys have the form "field:attribute", holding the per-row value of that attribute.
	 */
	private Hashtable<String, Object> _EvaluatedAttrs;
	/**
	 * Field name to raw value, with null stored as "". It stays null after the collection-only
	 * constructor, which makes get and GetRawStringField fall back to text box CSS objects.
	 */
	private Hashtable<String, Object> _listValues;
	/**
	 * Field name to that layout child's hidden state, read by isHidden(String).
	 */
	private Hashtable<String, Boolean> _listIsHidden;

	private XoneDataLayout _layout;
	private boolean _isHidden;

	/**
	 * Passes a null layout, so no field values or hidden flags are captured and only evaluated
	 * attributes and collection properties are read.
	 */
	public ListItemCachedV3(Hashtable<String, XoneCSSBaseObject> propCached, Hashtable<String, XoneCSSBaseObject> frameCached, IXoneObject objItem, int nMaxHeight) {
		this(propCached, frameCached, nMaxHeight, objItem, null);
	}
	
	/**
	 * The property table is cloned so entries added to this row through addItem do not land in the
	 * shared table; Hashtable.clone is shallow, so the CSS objects themselves are still the cached
	 * ones.
	 */
	public ListItemCachedV3(Hashtable<String, XoneCSSBaseObject> propCached, Hashtable<String, XoneCSSBaseObject> frameCached, int nMaxHeight, IXoneObject objItem, XoneDataLayout layout) {
		try {
			_listValues = new Hashtable<String, Object>();
			_listIsHidden = new Hashtable<String, Boolean>();

			_list = (Hashtable<String,XoneCSSBaseObject>) propCached.clone();
			for (String sKey : frameCached.keySet())
				_list.put(sKey, frameCached.get(sKey));

			// With no object only the style table is built; _dataColl stays null and _sID null, so
			// getID returns null.
			if (objItem == null) {
				_dataColl = null;
				_nID = 0L;
				_sID = null;
				return;
			}
			
			_dataColl = objItem.getOwnerCollection();
			_collName = _dataColl.getName();
			
			_sID = objItem.GetObjectIdString();
			_nID = 0L;
			
			// Items without a string id are identified by their position in the owner collection
			// instead.
			if (TextUtils.isEmpty(_sID))
				_index = objItem.getOwnerCollection().ObjectIndex(objItem);

			_layout = layout;

			// The layout is pointed at this object first, so its hidden state and the child walk
			// in fillPropValues are read for this row.
			if (layout!=null) {
				layout.setHost(objItem);
				_isHidden = layout.IsHidden();

				fillPropValues(objItem, layout);
			}

			fillEvaluatedProps(objItem);

			try {
				// The first collection property marked colorview="true" names the field whose
				// value becomes the row colour; a non-String value throws ClassCastException,
				// which the catch below logs.
				XmlNode ndColorView = objItem.getOwnerCollection().getProperties().SelectSingleNode("prop", "colorview", "true");
				if (ndColorView != null) {
					setColorView((String) objItem.get(ndColorView.getAttrValue("name")));
				}
				// With no row colour, cell-bgcolor is used only when cell-even-color is empty; for
				// example cell-even-color "#EEEEEE" leaves _colorView as "".
				if (TextUtils.isEmpty(_colorView))
					if (TextUtils.isEmpty(objItem.getOwnerCollection().CollPropertyValue("cell-even-color")))
						_colorView = objItem.getOwnerCollection().CollPropertyValue("cell-bgcolor");
					else
						_colorView = "";
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			_sHeight = objItem.getOwnerCollection().CollPropertyValue("cell-height");

			try {
				// Border width defaults to 2 and the selected colour to Color.BLUE; if
				// Color.parseColor rejects the configured string it throws, and
				// _selectedBorderWidth is then never assigned and stays 0.
				_borderColor = _dataColl.CollPropertyValue("cell-border-color");
				_borderWidth = Utils.getIntegerValue(_dataColl.CollPropertyValue("cell-border-width"), 2);

				_selectedBorderColor = Color.BLUE;
				String selBorderColor = _dataColl.CollPropertyValue("cell-selected-border-color");
				if (!TextUtils.isEmpty(selBorderColor))
					_selectedBorderColor = Color.parseColor(selBorderColor);

				_selectedBorderWidth = NumberUtils.SafeToInt(_dataColl.CollPropertyValue("cell-selected-border-width"), 2);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// "100%" and "-2" are passed as the fallbacks for the collection's width and height
			// properties.
			_groupWidth = XoneCSS.getStringValueFromMultiplesValues(objItem.getOwnerCollection().CollPropertyValue("width"), "100%");
			_groupHeight = XoneCSS.getStringValueFromMultiplesValues(objItem.getOwnerCollection().CollPropertyValue("height"), "-2");
		}
		catch (Exception ex) {
			// Any failure above clears both ids, so getID returns null for this row.
			ex.printStackTrace();
			_nID = 0L;
			_sID = null;
		}
	}
	
	/**
	 * Recomputes the per-row state for objItem with the layout, style table and collection kept
	 * from construction; _sID is not changed, so the index is recomputed only for rows that had no
	 * string id.
	 */
	public void RefreshItemCache(IXoneObject objItem, int nMaxHeight) {
		try {
			_nID = 0L;
			
			if (TextUtils.isEmpty(_sID))
				_index = objItem.getOwnerCollection().ObjectIndex(objItem);

			if (_layout!=null) {
				_layout.setHost(objItem);
				_isHidden = _layout.IsHidden();

				fillPropValues(objItem, _layout);
			}

			fillEvaluatedProps(objItem);
			
			try {
				XmlNode ndColorView = objItem.getOwnerCollection().getProperties().SelectSingleNode("prop", "colorview", "true");
				if (ndColorView != null) {
					setColorView((String) objItem.get(ndColorView.getAttrValue("name")));
				}
				// Unlike the constructor, cell-bgcolor is used here whenever the colour is empty,
				// without checking cell-even-color; a colour left from an earlier call is kept
				// when no colorview property exists.
				if (TextUtils.isEmpty(_colorView))
					_colorView = objItem.getOwnerCollection().CollPropertyValue("cell-bgcolor");
			}
			catch (Exception e) {
				Log.e("Xone UI", "ColorView Error: " + e.getMessage());
			}

			_sHeight = objItem.getOwnerCollection().CollPropertyValue("cell-height");

			try {
				_borderColor = _dataColl.CollPropertyValue("cell-border-color");
				_borderWidth = Utils.getIntegerValue(_dataColl.CollPropertyValue("cell-border-width"), 2);

				_selectedBorderColor = Color.BLUE;
				String selBorderColor = _dataColl.CollPropertyValue("cell-selected-border-color");
				if (!TextUtils.isEmpty(selBorderColor))
					_selectedBorderColor = Color.parseColor(selBorderColor);

				_selectedBorderWidth = NumberUtils.SafeToInt(_dataColl.CollPropertyValue("cell-selected-border-width"), 2);
			}
			catch (Exception e) {
				// A failed parseColor here leaves _selectedBorderWidth at its previous value.
				Log.e("Xone UI", "Border Color and Width Error: " + e.getMessage());
			}

			_groupWidth = XoneCSS.getStringValueFromMultiplesValues(objItem.getOwnerCollection().CollPropertyValue("width"), "100%");
			_groupHeight = XoneCSS.getStringValueFromMultiplesValues(objItem.getOwnerCollection().CollPropertyValue("height"), "-2");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * For each "field:attribute" key in the collection's evaluated set, asks the field's CSS
	 * object to re-evaluate with the "grid-" prefix and stores every returned attribute under
	 * "field:returnedName". When the set is null the table is left as it was, so earlier values
	 * survive a refresh.
	 */
	private void fillEvaluatedProps(IXoneObject objItem) {
		HashSet<String> setEvaluated = objItem.getOwnerCollection().getEvalutedAttributes();
		
		if (setEvaluated!=null) {
			if (_EvaluatedAttrs == null)
				_EvaluatedAttrs = new Hashtable<String, Object>();
			else
				_EvaluatedAttrs.clear();

			// Keys have the form "field:attribute"
			for (String sKey : setEvaluated) {
				// The split is at the first colon: "name:color" gives field "name" and attribute
				// "color", "a:b:c" gives "a" and "b:c"; keys without a colon and fields with no
				// CSS object are skipped.
				int n = sKey.indexOf(':');

				if (n>=0) {
					String FieldName = sKey.substring(0, n);
					String AttrName = sKey.substring(n + 1);

					XoneCSSBaseObject item = getItem(FieldName);
					if (item != null) {
						EvaluatedAttributes[] attrs = item.updateAttribute(objItem, FieldName, AttrName, "grid-");
						if (attrs != null) {
							for (EvaluatedAttributes attr : attrs) {
								_EvaluatedAttrs.put(FieldName + ":" + attr.AttributeName, attr.value);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds an item from a collection alone: id "0", an empty colour unless the collection has a
	 * colorview property (then "#000000"), and no owner collection, values or layout. A null
	 * collection leaves an empty style table.
	 */
	public ListItemCachedV3(IXoneCollection colData) {
		try {
			if (colData == null) {
				_nID = 0L;
				_sID = null;
				_list = new Hashtable<String, XoneCSSBaseObject>();
				return;
			}

			_collName = colData.getName();

			_sID = "0";
			_nID = 0L;

			XmlNode ndColorView = colData.getProperties().SelectSingleNode("prop", "colorview", "true");
			if (ndColorView != null) setColorView("#000000");
		}
		catch (Exception ex) {
			_nID = 0L;
			_sID = null;
		}
	}

	public String getCollName() {
		return _collName;
	}

	/**
	 * Walks the layout tree depth first; containers record their hidden flag and recurse, while
	 * other children also store their value unless the type starts with "B" or is "Z" or "TL". An
	 * empty type is read as "T". An exception ends the walk at that level but keeps entries
	 * already stored.
	 */
	private void fillPropValues(IXoneObject objItem, XoneDataLayout layout) {
		try {
			for (String sKey : layout.getOrderedKeys()) {
				XoneDataLayout objChild = layout.get(sKey);

				String propName = objChild.getPropData().getPropName();
				String sType = objItem.FieldPropertyValue(propName, "type");
				if (TextUtils.isEmpty(sType))
					sType = "T";

				if ((!objChild.isContainer()) && (!sType.startsWith("B")) && (!sType.equals("Z")) && (!sType.equals("TL"))) {
					Object value = objItem.get(propName);
					_listValues.put(propName, (value==null)?"":value);
				}

				_listIsHidden.put(propName, objChild.IsHidden());

				if (objChild.isContainer())
					fillPropValues(objItem, objChild);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates a frame CSS object for sFrame and registers it under that name, replacing any
	 * earlier entry.
	 */
	public XoneCSSBaseObject addFrameItem(IXoneObject objItem, String sFrame, int mask) throws Exception {
		XoneCSSBaseObject frame = new XoneCSSFrame(objItem, sFrame, mask);
		addItem(sFrame, frame);
		return frame;
	}
	
	public XoneCSSBaseObject addItem(String FieldName, XoneCSSBaseObject itemToAdd) {
		if (itemToAdd != null) {
			if (_list == null)
				_list = new Hashtable<String, XoneCSSBaseObject>();

			// Returns the entry this one replaced, not the added item; a null item is ignored and
			// gives null.
			return _list.put(FieldName, itemToAdd);
		} 

		return null;
	}

	public XoneCSSBaseObject getItem(String FieldID) {
		// A null or empty key always gives null.
		return (!TextUtils.isEmpty(FieldID) && _list != null) ? _list.get(FieldID) : null;
	}

	@Override
	public XoneCSSBaseObject getFrameItem(String FieldID) {
		return getItem(FieldID);
	}

	/**
	 * A string id clears both the index and the numeric id, while setID(Long) clears only the
	 * string id and keeps the index.
	 */
	public void setID(String sID) {
		_index = -1;
		_sID = sID;
		_nID = 0L;
	}

	public void setID(Long nID) {
		_sID = null;
		_nID = nID;
	}

	public String getsID() {
		return _sID;
	}

	/**
	 * The string id wins; the numeric id is returned only when positive, so setID(5L) gives 5 and
	 * setID(0L) gives null.
	 */
	public Object getID() {
		if (_sID != null)
			return _sID;

		return (_nID > 0) ? _nID : null;
	}

	public void setColorView(String colorView) {
		_colorView = colorView;
	}

	public String getColorView() {
		return _colorView;
	};

	@Override
	public Filter getFilter() {
		return null;
	}

	public void setisSelected(Boolean _isSelected) {
		this._isSelected = _isSelected;
	}

	public Boolean getisSelected() {
		return _isSelected;
	}
	public void setIndex(int index) { this._index = index; }
	public int getIndex() { return _index; }

	public void setBorderColor(String borderColor) {
		_borderColor = borderColor;
	}

	public String getBorderColor() {
		return _borderColor;
	}
	
	public void setSelectedBorderColor(int SelectedborderColor) {
		_selectedBorderColor = SelectedborderColor;
	}

	public int getSelectedBorderColor() {
		return _selectedBorderColor;
	}

	public void setBorderWidth(int borderWidth) {
		_borderWidth = borderWidth;
	}

	public int getBorderWidth() {
		return _borderWidth;
	}

	public void setSelectedBorderWidth(int selectedborderWidth) {
		_selectedBorderWidth = selectedborderWidth;
	}

	public int getSelectedBorderWidth() {
		return _selectedBorderWidth;
	}

	public void setCellHeight(String height) {
		_sHeight = height;
	}
	
	/**
	 * Always -1; the sized overload below resolves the cell-height string through
	 * Utils.getDimensionFromString.
	 */
	public int getCellHeight() {
		return -1;
	}

	@Override
	public int getCellHeight(Context context,int baseSize,int relativeSize, int maxSize) {
		return Utils.getDimensionFromString(context, _sHeight, baseSize, relativeSize, maxSize);
	}

	public void setChilds(CopyOnWriteArrayList<IListItem> childs) {
		_childs = childs;
	}

	public CopyOnWriteArrayList<IListItem> getChilds() {
		return _childs;
	}

	public void setGroupWidth(String _groupWidth) {
		this._groupWidth = _groupWidth;
	}

	public String getGroupWidth() {
		return _groupWidth;
	}

	public void setGroupHeight(String _groupHeight) {
		this._groupHeight = _groupHeight;
	}

	public String getGroupHeight() {
		return _groupHeight;
	}

	@Override
	public String FieldPropertyValue(String FieldName, String PropertyName) throws Exception {
		// A per-row evaluated attribute overrides the collection; for example a stored
		// "name:color" answers FieldPropertyValue("name", "color") without asking the collection.
		if ((_EvaluatedAttrs!=null) && (_EvaluatedAttrs.containsKey(FieldName+":"+PropertyName)))
			return StringUtils.SafeToString(_EvaluatedAttrs.get(FieldName+":"+PropertyName));
		
		return _dataColl.FieldPropertyValue(FieldName,PropertyName);
	}

	@Override
	public String FieldPropertyValue(String FieldName, String PropertyName,
			boolean Evaluate) throws Exception {
		return _dataColl.FieldPropertyValue(FieldName, PropertyName, Evaluate);
	}

	@Override
	public String NodePropertyValue(String NodeName, String ItemName, String PropertyName) throws Exception {
		if ((_EvaluatedAttrs!=null) && (_EvaluatedAttrs.containsKey(ItemName+":"+PropertyName)))
			return StringUtils.SafeToString(_EvaluatedAttrs.get(ItemName+":"+PropertyName));

		return _dataColl.NodePropertyValue(NodeName, ItemName, PropertyName);
	}

	@Override
	public String NodePropertyValue(String NodeName, String ItemName, String PropertyName,
			boolean Evaluate) throws Exception {
		// Goes straight to the collection, without the per-row cache used by the three-argument
		// overload.
		return _dataColl.NodePropertyValue(NodeName, ItemName, PropertyName);
	}

	public void setLayout(XoneDataLayout layout) {
		_layout = layout;
	}

	@Override
	public XoneDataLayout getLayout() {
		return _layout;
	}

	@Override
	public String PropertyTitle(String FieldName) throws Exception {
		return _dataColl.PropertyTitle(FieldName);
	}

	@Override
	public Object getVariables(String Name) {
		return _dataColl.getVariables(Name);
	}

	@Override
	public void setVariables(String Name, Object Value) {
		_dataColl.setVariables(Name, Value);
	}

	@Override
	public String GetRawStringField(String FieldName) throws Exception {
		// When captured values exist a missing field gives "", with no text box fallback; the
		// fallback runs only for items built without values.
		if (_listValues != null) {
			if (_listValues.containsKey(FieldName)) return StringUtils.SafeToString(_listValues.get(FieldName));
		}
		else {
			XoneCSSBaseObject mItem = getItem(FieldName);
			if (mItem instanceof XoneCSSTextBox) return ((XoneCSSTextBox) mItem).getValue();
		}
		return "";
	}

	@Override
	public Object get(String FieldName) throws Exception {
		try {
			if (_listValues != null) {
				if (_listValues.containsKey(FieldName)) return _listValues.get(FieldName);
			}
			else {
				XoneCSSBaseObject mItem = getItem(FieldName);
				// Unlike GetRawStringField, which uses getValue, this returns the text box's
				// original value; errors are printed and give null.
				if (mItem instanceof XoneCSSTextBox) return ((XoneCSSTextBox) mItem).getOriginalValue();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public IXoneCollection getOwnerCollection() {
		return _dataColl;
	}

	@Override
	public boolean FieldExists(String FieldName) {
		try {
			return _dataColl.FieldExists(FieldName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public IXoneCollection Contents(String FieldName) {
		return null;
	}

	@Override
	public IXoneApp getOwnerApp() {
		return _dataColl.getOwnerApp();
	}

	@Override
	public String GetObjectIdString() {
		return _sID;
	}
	
	@Override
	public void put(String FieldName, Object Value) throws Exception {
	}

	@Override
	public void put(String Name, long Value) throws Exception {
	}

	@Override
	public String PrepareSqlString(String Name) throws Exception {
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

	@Override
	public boolean ExecuteNode(String NodeName) throws Exception {
		return true;
	}

	@Override
	public boolean ExecuteNode(XmlNode xNode, Object[] Parameters)
			throws Exception {
		return false;
	}

	@Override
	public boolean ExecuteNode(String NodeName, Object[] Parameters)
			throws Exception {
		return false;
	}

	@Override
	public void SetPropertyValue(String FieldName, Object Value)
			throws Exception {
	}

	@Override
	public Object GetPropertyValue(String FieldName) throws Exception {
		// These readers use only captured values and give null or 0 for a field that was not
		// captured.
		return (_listValues != null && _listValues.containsKey(FieldName)) ? _listValues.get(FieldName) : null;
	}

	@Override
	public double GetDblVal(String FieldName) throws Exception {
		return (_listValues != null && _listValues.containsKey(FieldName)) ? NumberUtils.SafeToDouble(_listValues.get(FieldName)) : 0;
	}

	@Override
	public long GetLong(String FieldName) throws Exception {
		return (_listValues != null && _listValues.containsKey(FieldName)) ? NumberUtils.SafeToLong(_listValues.get(FieldName)) : 0;
	}

	@Override
	public long getId() {
		return 0;
	}

	@Override
	public Object getOldItem(String FieldName) {
		return null;
	}

	@Override
	public void putVariables(String Name, Object Value) {
	}

	@Override
	public boolean getDirty() {
		return false;
	}

	@Override
	public int GetRawNumberField(String FieldName) throws Exception {
		return (_listValues != null && _listValues.containsKey(FieldName)) ? NumberUtils.SafeToInt(_listValues.get(FieldName)) : 0;
	}

	@Override
	public IXoneCollection Contents(int Index) throws Exception {
		return null;
	}

	@Override
	public Hashtable<String, Object> getEvaluatedAttrs() {
		return _EvaluatedAttrs;
	}

	@Override
	public void addJob(Runnable runnable) {
	}

	@Override
	public void cleanWorkers() {
	}

	@Override
	public EvaluatedAttributes[] updateAttribute(IXoneObject objItem, String sProp, String AttrName, String Prefix) {
		return null;
	}

	@Override
	public Hashtable<String, XoneEvalData> getFormulas() {
		return null;
	}

	@Override
	public void SetFieldPropertyValue(String FieldName, String PropertyName, String PropertyValue) {
	}

	@Override
	public boolean isHidden() {
		return _isHidden;
	}

	@Override
	public boolean isHidden(String sProp) {
		// Fields with no recorded flag are reported as visible.
		return ((_listIsHidden!=null) && (_listIsHidden.containsKey(sProp))) ? _listIsHidden.get(sProp) : false;
	}
}
