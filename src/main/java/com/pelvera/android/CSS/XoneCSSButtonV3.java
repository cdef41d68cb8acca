/*
 * Extends the button style with image names for the normal, disabled and selected states and, in
 * some constructors, a corner radius. These are read through XoneCSS, with the "grid-" prefix when
 * the mask is 2. The selected image tries the "img-sel" key first and falls back to "imgsel" when
 * that is empty. Only the first constructor reads imgDisabled, and only the second and third read
 * nCornerRadius. updateAttribute re-reads a single image attribute, stores it in its field and
 * returns it as one EvaluatedAttributes pair, handing any other attribute to the parent class.
 */
package com.pelvera.android.CSS;

import android.text.TextUtils;

import com.pelvera.absclass.EvaluatedAttributes;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

public class XoneCSSButtonV3 extends XoneCSSButton{
	public String img;
	public String imgDisabled;
	public String img_sel;
	/**
	 * Parsed from "border-corner-radius" with "-1" passed as the default; it stays 0 in
	 * constructors that do not read it.
	 */
	public int nCornerRadius;
	
	public XoneCSSButtonV3(IXoneCollection collData, PropData prop, int mask, boolean bItem) throws Exception{
		super(collData, prop, mask);
		
		String sPrefix = "";
		if (mask == 2) sPrefix = "grid-";
		
		img = XoneCSS.getPropertyWithPrefix(collData, prop.getPropName(), "img", sPrefix);
		imgDisabled = XoneCSS.getPropertyWithPrefix(collData, prop.getPropName(), "img-disabled", sPrefix);
		img_sel = XoneCSS.getPropertyWithPrefix(collData, prop.getPropName(), "img-sel", sPrefix);
		// For example, if only "imgsel" is set on the property, img_sel ends up with that value.
		if(TextUtils.isEmpty(img_sel)){
			img_sel = XoneCSS.getPropertyWithPrefix(collData, prop.getPropName(), "imgsel", sPrefix);
		}
	}
	
	public XoneCSSButtonV3(IXoneObject objItem, PropData prop, int mask) throws Exception{
		super(objItem, prop, mask);
		String sPrefix = "";
		if (mask == 2) sPrefix = "grid-";
		
		img = XoneCSS.getPropertyWithPrefix(objItem, prop.getPropName(), "img", sPrefix);
		img_sel = XoneCSS.getPropertyWithPrefix(objItem, prop.getPropName(), "img-sel", sPrefix);
		if(TextUtils.isEmpty(img_sel)){
			img_sel = XoneCSS.getPropertyWithPrefix(objItem, prop.getPropName(), "imgsel", sPrefix);
		}
		String sCoor = XoneCSS.getStringValueFromObjectAttrs(objItem, prop.getPropName(), sPrefix, "border-corner-radius");
		// The raw string goes through the multi-value parser, and "-1" is given as its fallback.
		nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(sCoor, "-1");
	}

	public XoneCSSButtonV3(IXoneCollection objItem,
			String sProp, int mask, boolean bItem) throws Exception{
		super(objItem, sProp, mask);
		
		String sPrefix = "";
		if (mask == 2) sPrefix = "grid-";
		img = XoneCSS.getPropertyWithPrefix(objItem, sProp, "img", sPrefix);
		img_sel = XoneCSS.getPropertyWithPrefix(objItem, sProp, "img-sel", sPrefix);
		if(TextUtils.isEmpty(img_sel)){
			img_sel = XoneCSS.getPropertyWithPrefix(objItem, sProp, "imgsel", sPrefix);
		}
		String sCoor = XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "border-corner-radius");
		nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(sCoor, "-1");

	}
	
	public XoneCSSButtonV3(IXoneObject objItem,
			String sProp, int mask) throws Exception{
		super(objItem, sProp, mask);
		
		String sPrefix = "";
		if (mask == 2) sPrefix = "grid-";
		// This constructor reads neither imgDisabled nor the corner radius, so both keep their
		// field defaults.
		img = XoneCSS.getPropertyWithPrefix(objItem, sProp, "img", sPrefix);
		img_sel = XoneCSS.getPropertyWithPrefix(objItem, sProp, "img-sel", sPrefix);
		if(TextUtils.isEmpty(img_sel)){
			img_sel = XoneCSS.getPropertyWithPrefix(objItem, sProp, "imgsel", sPrefix);
		}
		
	}
	
	public XoneCSSButtonV3(String sProp, String frame, String type, int mask) throws Exception{
		super(sProp, frame, type, mask);
		
		// The images start as empty strings, not null, while imgDisabled stays null.
		img="";
		img_sel="";
	}
	
	@Override
	public EvaluatedAttributes[] updateAttribute (IXoneObject objItem, String sProp, String AttrName, String sPrefix){
		
		EvaluatedAttributes[] ret = null;
		// A null or empty name returns null without changing any field.
		if(TextUtils.isEmpty(AttrName)) return ret;
		if(AttrName.equals("img")){
			// The field is overwritten as well, so later readers of img see the re-evaluated
			// value.
			img = XoneCSS.getPropertyWithPrefix(objItem, sProp, "img", sPrefix);
			ret = new EvaluatedAttributes[]{ new EvaluatedAttributes("img", img)};
		}
		else if(AttrName.equals("img-sel")){
			// Applies the same "img-sel" then "imgsel" fallback as the constructors; the result is
			// reported under the "img-sel" key.
			img_sel = XoneCSS.getPropertyWithPrefix(objItem, sProp, "img-sel", sPrefix);
			if(TextUtils.isEmpty(img_sel)){
				img_sel = XoneCSS.getPropertyWithPrefix(objItem, sProp, "imgsel", sPrefix);
			}
			
			ret = new EvaluatedAttributes[]{ new EvaluatedAttributes("img-sel", img_sel)};
		}
		else{
			// Every other name goes to the parent, including "img-disabled", which this class does
			// not re-read here.
			ret = super.updateAttribute(objItem, sProp, AttrName, sPrefix);
		}
		
		return ret;
	}

}
