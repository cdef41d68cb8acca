/*
 * Text-box style for date properties. Most constructors forward unchanged to XoneCSSTextBox. The
 * Context constructor also stores the property's current value as a date string, formatted
 * according to the resolved PropType. AsyncCSSTextBox only defers to the parent.
 */
package com.pelvera.android.CSS;

import android.content.Context;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

public class XoneCSSDateBox extends XoneCSSTextBox {

	public XoneCSSDateBox(IXoneCollection objItem, String sProp, int mask, boolean bItem) throws Exception{
		super(objItem, sProp, mask, bItem);
	}
	
	public XoneCSSDateBox(IXoneObject objItem, PropData prop, int mask) throws Exception{
		super(objItem, prop, mask);
	}
	
	public XoneCSSDateBox(String sProp, String frame, String type, int mask) throws Exception{
		super(sProp, frame, type, mask);
	}
	
	public XoneCSSDateBox(Context c, IXoneObject objItem, String sProp, int mask) throws Exception{
		super(objItem, sProp, mask);
		// PropType holds whatever the superclass constructors set, since they run before this
		// line.
		super.setValue(Utils.getStringFromDateValue(c, objItem.get(sProp), PropType));
	}
	
	@Override
	public void AsyncCSSTextBox(IXoneObject objItem) throws Exception{
		super.AsyncCSSTextBox(objItem);
								
	}
	
}
