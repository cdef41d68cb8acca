/*
 * Builds a lighter layout tree in which each node maps keys to children in insertion order, keeps
 * floating children in a separate map, and stores prop data and flags. addLayout and
 * addFloatLayout set the child's parent and ignore a key that is already present.
 */
package com.pelvera.layout;

import com.pelvera.properties.PropData;

import java.util.LinkedHashMap;
import java.util.List;

public class XoneLayout extends LinkedHashMap<String, XoneLayout>{
	private static final long serialVersionUID = -1034682234194149073L;
	private PropData _propData;
	private List<PropData> _listProp;
	private boolean _isContainer;
	private boolean _horizontalLayout;
	private boolean _isScroll;
	private XoneLayout _parent;
	private LinkedHashMap<String, XoneLayout> _floatLayouts;

    /**
     * The isFloat argument is not kept; a node counts as floating only by being added through
     * addFloatLayout.
     */
    public XoneLayout(PropData prop, boolean isContainer, boolean isFloat, boolean isScroll)
    {
    	setPropData(prop);
    	_floatLayouts = new LinkedHashMap<String, XoneLayout>();
    	_isContainer = isContainer;
    	_horizontalLayout = false;
    	_isScroll = isScroll;
    	_parent = null;
    }
    
    /**
     * The first layout stored under a key wins; the rejected layout's parent is not set.
     */
    public void addLayout(String key, XoneLayout layout)
    {
    	if(!containsKey(key))
    	{
    		put(key,layout); 
    		layout.setParent(this);
    	}
    }
    
    public void addFloatLayout(String key, XoneLayout layout)
    {
		if (!_floatLayouts.containsKey(key))
		{
			_floatLayouts.put(key, layout);
			layout.setParent(this);
		}
    }
    
	public void setPropData(PropData _propData) {
		this._propData = _propData;
	}

	public PropData getPropData() {
		return _propData;
	}

	public void setListProp(List<PropData> _listProp) {
		this._listProp = _listProp;
	}

	public List<PropData> getListProp() {
		return _listProp;
	}

	public void setContainer(boolean _isContainer) {
		this._isContainer = _isContainer;
	}

	public boolean isContainer() {
		return _isContainer;
	}

	/**
	 * Unlike the other tree, this writes the prop data without a null check, so a node built with
	 * null prop data throws NullPointerException here.
	 */
	public void setHorizontalLayout(boolean horizontallayout) {
		this._horizontalLayout = horizontallayout;
		this._propData.setHorizontalLayout(horizontallayout);
	}

	public boolean horizontalLayout() {
		return _horizontalLayout;
	}

	public void setParent(XoneLayout _parent) {
		this._parent = _parent;
	}

	public XoneLayout getParent() {
		return _parent;
	}

	public LinkedHashMap<String, XoneLayout> getFloatLayouts() {
		return _floatLayouts;
	}

	public void setScrollView(boolean _isScroll) {
		this._isScroll = _isScroll;
	}

	public boolean isScrollView() {
		return _isScroll;
	}
}
