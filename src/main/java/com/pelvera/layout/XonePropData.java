/*
 * Extends PropData with a host object, a sortable flag, two formulas and a public Visibility
 * bitmask. XoneDataLayout.setHost uses the two formulas' source text as keys into the host's
 * formula map, and Clone tests Visibility against its mask. Each constructor passes its arguments
 * to the matching PropData constructor and then resets the sort state to 0.
 */
package com.pelvera.layout;

import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

@SuppressWarnings("serial")
public class XonePropData extends PropData{

	protected boolean m_bSortable;
	protected IXoneObject m_obj;
	
	protected IFormulaParser m_disableVisible;
	protected IFormulaParser m_disableEdit;
	
	/**
	 * Defaults to 0, which fails every mask test in XoneDataLayout.Clone.
	 */
	public int Visibility;
	
	/**
	 * Reads the base-class flag that XoneDataLayout.setHorizontalLayout writes.
	 */
	public boolean getHorizontalLayout() {return super.isHorizontalLayout();}
	
	public IXoneObject getHost(){return m_obj;}
	public void setHost(IXoneObject value){ m_obj = value; }

	public boolean getSortable(){return m_bSortable;}
	public void setSortable(boolean value){ m_bSortable = value; }

	public IFormulaParser getDisableVisible(){return m_disableVisible;}
	public void setDisableVisible(IFormulaParser value){ m_disableVisible = value; }

	public IFormulaParser getDisableEdit(){return m_disableEdit;}
	public void setDisableEdit(IFormulaParser value){ m_disableEdit = value; }
	
	public XonePropData(String propName, String propTitle, int relativeLine, int relativePosition, int group, int subgroup)
    {
        super(propName, propTitle, relativeLine, relativePosition, group, subgroup);
        setSortState(0);
    }
	
    public XonePropData(String propName, String propTitle, int relativeLine, int relativePosition)
    {
    	super(propName,propTitle,relativeLine,relativePosition);
    	setSortState(0);
       
    }

    public XonePropData(String propName, String propTitle)
    {
    	super(propName,propTitle);
    	setSortState(0);
       
    }

	
	
}
