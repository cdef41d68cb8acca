/*
 * Describes a content box for a property read from one object. It records whether the content is
 * boxed, its fore and background colours and a background image, plus a label and value set by
 * callers. The constructor passes mask 1 to the base, so no grid prefix applies. Each colour takes
 * the object's attribute when it is non-empty and otherwise a fixed default, chosen through
 * getStringValueFromMultiplesValues. updateAttribute returns null, so nothing is re-evaluated
 * later.
 */
package com.pelvera.android.CSS;

import com.pelvera.absclass.EvaluatedAttributes;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import xone.utils.StringUtils;

public class XoneCSSContent extends XoneCSSBaseObject {
	
	public	String		Name;
	/**
	 * Stays null if reading "labelbox" or "border" throws, because the exception is caught and
	 * only printed.
	 */
	public	Boolean		bContentBox;
	public	String		sForecolor;
	public	String		sBGcolor;
	public	String		sBKImagen;
	
	private String		label;
	private	String		value;
	
	public XoneCSSContent(IXoneObject objItem, PropData prop) throws Exception{
		this(objItem, prop.getPropName());
	}
	
	public XoneCSSContent(IXoneObject objItem, String sProp) throws Exception{
		super(objItem.getOwnerApp().getThreadPool(), objItem, sProp, 1);
		try{
			// Content box only when both labelbox and border are enabled (default true)
			if(StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "labelbox"), true) && 
					StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "border"), true)){
				bContentBox = true;
			}
			else
				bContentBox = false;
						
			// An empty "forecolor" skips to the next entry, giving "#FF000000".
			sForecolor = getStringValueFromMultiplesValues(new String []{ 
					objItem.FieldPropertyValue(sProp, "forecolor"), 
					"#FF000000" });
			sBGcolor = getStringValueFromMultiplesValues(new String []{ 
					objItem.FieldPropertyValue(sProp, "bgcolor"), 
					"#00000000" });
			// With an empty "bkimagen" the result is null, because the only other entry is null.
			sBKImagen = getStringValueFromMultiplesValues(new String []{ 
					objItem.FieldPropertyValue(sProp, "bkimagen"), 
					null });
			setValue(null);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Boolean.valueOf never throws, so the first non-empty entry decides: "TRUE" gives true, while
	 * "yes" gives false.
	 */
	public static Boolean getBooleanValueFromMultiplesValues(String []sValues){
		Boolean bRet = false;
				
		if(sValues != null)
			for (int i=0; i < sValues.length; i++){
				if(StringUtils.IsEmptyString(sValues[i])) continue;
				
				try{
					bRet = Boolean.valueOf(sValues[i]);
					break;
				}
				catch(NumberFormatException  ex){
				}
			}

		return bRet;
		
	}
	
	/**
	 * Integer.decode accepts prefixed forms, so "0x10" gives 16 and "#FF" gives 255; unparsable
	 * entries are skipped, and if none parse the result is -1.
	 */
	public static Integer getIntegerValueFromMultiplesValues(String []sValues){
		Integer ret = -1;
		if(sValues == null) return ret;
				
		for (int i=0; i < sValues.length; i++){
			
			if(StringUtils.IsEmptyString(sValues[i])) continue;
			
			try{
				ret = Integer.decode(sValues[i]);
				break;
			}
			catch(NumberFormatException  ex){
			}
		}

		return ret;		
	}
	
	/**
	 * Returns the first non-empty entry unchanged, or null if there is none.
	 */
	public static String getStringValueFromMultiplesValues(String []sValues){
		String ret = null;
		
		if(sValues != null)
			for (int i=0; i < sValues.length; i++){
				
				if(StringUtils.IsEmptyString(sValues[i])) continue;
									
				try{
					ret = sValues[i];
					break;
				}
				catch(NumberFormatException  ex){
				}
			}

		return ret;
		
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public EvaluatedAttributes[] updateAttribute (IXoneObject objItem, String sProp, String AttrName, String sPrefix){
		return null;
	}

}
