/*
 * Builds a tree of layout nodes in which each node is an ordered map from key to child node, with
 * floating children kept in a separate map and a property-data record plus flags on each node.
 * setHost pushes a host object down to every normal and floating descendant. At each node with
 * prop data, it looks up the DisableEdit and DisableVisible formulas in the host's formula map by
 * their trimmed source text and evaluates them. IsDisabled and IsHidden later wait until those
 * evaluations are no longer dirty before reading the boolean result. Clone copies the tree through
 * a visibility bitmask, walking children in the order kept by m_orderedKeys.
 */
package com.pelvera.layout;

import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class XoneDataLayout extends LinkedHashMap<String, XoneDataLayout>{
	private static final long serialVersionUID = -6996643856731241674L;
	private XonePropData _propData;
	private List<XonePropData> _listProp;
	private boolean _isContainer;
	private boolean _horizontalLayout;
	private boolean _isFloat;
	private boolean _isScroll;
	private XoneDataLayout _parent;
	/**
	 * Floating children live apart from the map entries; setHost and Clone visit both kinds, while
	 * FindFieldLayout and clearCache visit only the map entries.
	 */
	private LinkedHashMap<String, XoneDataLayout> _floatLayouts;
	private IXoneObject m_obj;
	/**
	 * Keys in first-insertion order, maintained by put and remove; Clone iterates this list and
	 * calls get on each key.
	 */
	private List<String> m_orderedKeys;
	/**
	 * Starts empty and is exposed through a getter and setter; clearCache empties it here and in
	 * every container child.
	 */
	private HashMap<String,XoneDataLayout> _cachedChildLayout;
	/**
	 * Resolved by setHost from the host's formulas; while null, IsDisabled returns false.
	 */
	public XoneEvalData DisableEdit;
	/**
	 * Resolved by setHost like DisableEdit; while null, IsHidden returns false.
	 */
	public XoneEvalData DisableVisible;
	public boolean IsGroup;
	public boolean isPaging;

	public XoneDataLayout get(String Key)
	{
		return super.get(Key);
	}
	/**
	 * Goes straight to super.put, bypassing the overridden put, so a key stored only through set
	 * is absent from m_orderedKeys and Clone skips it.
	 */
	public void set(String Key, XoneDataLayout value)
	{
		super.put(Key, value);
	}
	public int getVisibility()
	{
		// Returns 0 without prop data, and 0 fails every mask test in Clone, so such a child is
		// never cloned.
		return _propData != null ? _propData.Visibility : 0;
	}
	public void setVisibility(int value)
	{
		// Without prop data the value is dropped.
		if(_propData != null)
			_propData.Visibility = value;
	}
	
	public XonePropData getPropData(){ return _propData; }
	public void setPropData(XonePropData value){ _propData = value; }

	public List<XonePropData> getListProp() { return _listProp; }
	public void setListProp(List<XonePropData> value) { _listProp = value; }

	public boolean isContainer() { return _isContainer; }
	public void setIsContainer(boolean value) { _isContainer = value; }
	public boolean isHorizontalLayout() { return _horizontalLayout; }
	/**
	 * Also writes the flag into the prop data so both copies agree.
	 */
	public void setHorizontalLayout(boolean value) { _horizontalLayout = value; if (_propData != null) _propData.setHorizontalLayout(value); }

	public XoneDataLayout getParent() { return _parent; }
	public void setParent(XoneDataLayout value) { _parent = value; }
	public LinkedHashMap<String, XoneDataLayout> getFloatLayouts() {return _floatLayouts; }

	public boolean isScrollView() { return _isScroll; }
	public void setIsScrollView(boolean value) {_isScroll = value; }
	
	public List<String> getOrderedKeys(){ return m_orderedKeys; }
	
	public IXoneObject getHost(){return m_obj;}
	public void setHost(IXoneObject value)
	{ 
		m_obj = value; 
		if(value != null && _propData != null)
		{
			if(_propData.getDisableEdit() != null)
			{
				// A null lookup does not break, so the lookup repeats up to three times; if get or
				// Evaluate throws, it waits on the owner collection's view layout before the next
				// try.
				for(int i = 0; i < 3; i++) //Try up to 3 times
				{
					try {
						DisableEdit = m_obj.getFormulas().get(_propData.getDisableEdit().getSourceText().trim());
						if(DisableEdit != null)
						{
							// Invalidate marks the value dirty, so the check below normally leads
							// to a fresh Evaluate.
							DisableEdit.Invalidate();
							if (DisableEdit.getDirty())
								DisableEdit.Evaluate();

							break;
						}
					} catch (Exception e) {
						m_obj.getOwnerCollection().getViewLayout().Wait();
						continue;
					}
				}
			}
			
			if(_propData.getDisableVisible() != null)
			{
				for(int i = 0; i  < 3; i++) //Try up to 3 times
				{
					try {
						DisableVisible = m_obj.getFormulas().get(_propData.getDisableVisible().getSourceText().trim());
						if(DisableVisible != null)
						{
							DisableVisible.Invalidate();
							if (DisableVisible.getDirty())
								DisableVisible.Evaluate();

							break;
						}
					} catch (Exception e) {
						m_obj.getOwnerCollection().getViewLayout().Wait();
						continue;
					}
				}
			}
			
		}
		// Runs even when value is null, which clears the host throughout the tree but leaves
		// DisableEdit and DisableVisible as they were.
		Iterator<String> enm = this.keySet().iterator();
		while(enm.hasNext())
		{
			String key = enm.next();
			XoneDataLayout val = this.get(key);
			val.setHost(m_obj);
		}

		// The constructor always creates this map, so it is never null here.
		Collection<XoneDataLayout> floatValues = _floatLayouts.values();
		
		for (XoneDataLayout val : floatValues)
		{
			val.setHost(m_obj);
		}
	}

    /**
     * The horizontal flag starts false whatever the prop data holds; the ordered key list and the
     * cache start empty.
     */
    public XoneDataLayout(XonePropData prop, boolean isContainer, boolean isFloat, boolean isScroll)
    {
    	setPropData(prop);
    	_floatLayouts = new LinkedHashMap<String, XoneDataLayout>();
    	_isContainer = isContainer;
    	_horizontalLayout = false;
    	_isFloat = isFloat;
    	_isScroll = isScroll;
    	_parent = null;
		m_orderedKeys = new ArrayList<String>();
		_cachedChildLayout = new HashMap<String,XoneDataLayout>();
    }
    
    public XoneDataLayout(XonePropData prop, boolean isContainer, boolean isFloat, boolean isScroll, boolean isGroup, boolean isPaging)
    {
    	this(prop, isContainer, isFloat, isScroll);
    	IsGroup = isGroup;
    	this.isPaging = isPaging;
    }

    
   @Override
   public XoneDataLayout put(String Key, XoneDataLayout value)
   {
		// Appends only when Key is not yet present, so this list holds each key once.
		if (!containsKey(Key))
			m_orderedKeys.add(Key);
    	// Replacing an existing key keeps its original position, both in the map and in
    	// m_orderedKeys.
    	return super.put(Key, value);
   }
   
   
   /**
    * Removes the key from both the map and the ordered list; a missing key does nothing. The
    * removed child's parent is left unchanged.
    */
   public void remove(String Key)
   {
	  if(this.containsKey(Key))
		  super.remove(Key);
		  
	   m_orderedKeys.remove(Key);
   }

    
    /**
     * The first layout stored under a key wins; for a duplicate, the existing child stays and the
     * rejected layout's parent is not set.
     */
    public void AddLayout(String key, XoneDataLayout layout)
    {
    	if(!containsKey(key))
    	{
    		put(key,layout); 
    		layout.setParent(this);
    	}
    }
    
    public void AddFloatLayout(String key, XoneDataLayout layout)
    {
		if (!_floatLayouts.containsKey(key))
		{
			_floatLayouts.put(key, layout);
			layout.setParent(this);
		}
    }
    
    public XoneDataLayout Clone(int Mask)
    {
    	// The copy shares the same prop data object and, below, the same DisableEdit and
    	// DisableVisible objects; the host is not copied.
    	XoneDataLayout other = new XoneDataLayout(_propData, _isContainer, _isFloat, _isScroll);
    	
    	other.setIsContainer(isContainer());
    	other.IsGroup = IsGroup;
    	other.isPaging = isPaging;
    	other.setIsScrollView(isScrollView());
    	// Because the prop data is shared, this writes the same value back into the same object.
    	other.setVisibility(getVisibility());
    	other.DisableEdit = DisableEdit;
    	other.DisableVisible = DisableVisible;
    	other.setHorizontalLayout(isHorizontalLayout());
    	Iterator<String> keyIterator = m_orderedKeys.iterator();

    	while(keyIterator.hasNext())
    	{
    		String key = keyIterator.next();
    		XoneDataLayout l = get(key);
    		
    		// A bitwise mask test, for example Visibility 5 (binary 101) passes with Mask 4 but
    		// fails with Mask 2.
    		if ((l.getVisibility() & Mask) != 0)
    		{
    			XoneDataLayout odl = l.Clone(Mask);
				
				// A container whose children were all filtered out is dropped, while a leaf is
				// kept.
				if (odl.isContainer() && odl.size() == 0) 
					continue;

    			other.AddLayout(key, odl);
    		}
    	}

    	Set<String> floatKeys = _floatLayouts.keySet();
    	keyIterator = floatKeys.iterator();

    	while (keyIterator.hasNext())
    	{
    		String key = keyIterator.next();
    		XoneDataLayout l = _floatLayouts.get(key);
    		
    		// Floating children are filtered by the mask too, but an empty floating container is
    		// still kept.
    		if ((l.getVisibility() & Mask) != 0)
    		{
    			XoneDataLayout odl = l.Clone(Mask);
    			other.AddFloatLayout(key, odl);
    		}
    	}
    	
    	return other;
    }
    
    /**
     * Polls in 5 ms waits while the formula is dirty, so it returns only after an Evaluate has
     * cleared the flag.
     */
    public boolean IsDisabled()
    {
    	if(DisableEdit == null)
    		return false;
    	else
    	{
			while (DisableEdit.getDirty()) //If dirty, waits for the evaluation to finish
				DisableEdit.Wait(5);

			return DisableEdit.getBoolValue();
    	}
    }
    
    public boolean IsHidden()
    {
    	if(DisableVisible == null)
    		return false;
    	else
    	{
			while (DisableVisible.getDirty()) //If dirty, waits for the evaluation to finish
				DisableVisible.Wait(5);

    		return DisableVisible.getBoolValue();
    	}
    }
    
    /**
     * Searches depth-first in map order, testing each child before its subtree; floating children
     * are not searched, and a child without prop data throws NullPointerException.
     */
    public XoneDataLayout FindFieldLayout(String PropName)
    {
    	//Looks recursively through the children for the layout whose propdata has the given name
    	Iterator<String> enm = this.keySet().iterator();
    	while(enm.hasNext())
    	{
    		String key = enm.next();
    		XoneDataLayout ly = this.get(key);
    		
    		if(ly.getPropData().getPropName().equals(PropName))
    			return ly;
    		
    		ly = ly.FindFieldLayout(PropName);
    		
    		if(ly != null)
    			return ly;
    		
    	}
    	
    	return null;
    }
    
	public HashMap<String,XoneDataLayout> getCachedChildLayout() 
	{
		return _cachedChildLayout;
	}
	
	public void setCachedChildLayout(HashMap<String,XoneDataLayout> _cachedChildLayout)
	{
		this._cachedChildLayout = _cachedChildLayout;
	}
	
	/**
	 * Only container children recurse, and floating layouts are left untouched.
	 */
	public void clearCache()
	{
		_cachedChildLayout.clear();
		
		Iterator<String> enm = this.keySet().iterator();
		
    	while(enm.hasNext())
    	{
    		String key = enm.next();
    		XoneDataLayout val = this.get(key);    		
    		if(val.isContainer())
    		{
    			//Clear the child container's cache too
    			val.clearCache();
    		}
    	}
	}

}
