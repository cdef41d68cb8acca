/*
 * Finds which property of a collection, or of an object's owner collection, carries an attribute
 * with a wanted value, comparing either a parsed boolean or exact text. Each short overload passes
 * bAll as false, so only the given listProps are scanned, in order; with bAll true every property
 * index of the collection is scanned instead. The single-result methods return the first matching
 * name, or null when the attribute name is empty, the source is null, nothing matches or any
 * exception is thrown. The map methods test every property against a list of AttributeData and
 * group matches by attribute name.
 */
package com.pelvera.ui.runtime;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.AttributeData;
import com.pelvera.properties.PropData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xone.utils.StringUtils;

public class XoneRuntimeUtils {
	public static String getPropFromAttrValue(IXoneCollection coll,List<PropData> listProps,String AttrName, boolean AttrValue,boolean defaultValue) {
		return getPropFromAttrValue(coll,listProps, AttrName,AttrValue,defaultValue,false);
	}		
	
	/**
	 * The attribute text of each property is turned into a boolean by StringUtils.ParseBoolValue
	 * with defaultValue and compared to AttrValue; the loop stops at the first hit. With bAll
	 * false, a null listProps throws inside the try and the method returns null.
	 */
	public static String getPropFromAttrValue(IXoneCollection coll,List<PropData> listProps,String AttrName, boolean AttrValue,boolean defaultValue,boolean bAll) {
		String retProp = null;
		try {
			if (TextUtils.isEmpty(AttrName) || coll == null) {
				return retProp;
			}
			
			if (bAll)
			{
				for (int j = 0; j < coll.getPropertyCount(); j++) {
					if ((StringUtils.ParseBoolValue(coll.FieldPropertyValue(coll.PropertyName(j), AttrName),defaultValue) == AttrValue)){
						retProp = coll.PropertyName(j);
						break;
					}
				}
			}else{
				for (int i = 0; i < listProps.size(); i++) {
					if ((StringUtils.ParseBoolValue(coll.FieldPropertyValue(listProps.get(i).getPropName(), AttrName),defaultValue) == AttrValue)){
						retProp = listProps.get(i).getPropName();
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			retProp = null;
		}

		return retProp;
	}	

	public static String getPropFromAttrValue(IXoneCollection coll,List<PropData> listProps,String AttrName, String AttrValue) {
		return getPropFromAttrValue( coll,listProps,AttrName, AttrValue,false);
	}
	
    /**
     * Matching uses String.equals, so it is case-sensitive. A null AttrValue never matches,
     * leaving the result null after a full scan.
     */
    public static String getPropFromAttrValue(IXoneCollection coll,List<PropData> listProps,String AttrName, String AttrValue,boolean bAll) {
		String retProp = null;
		try {
			if (TextUtils.isEmpty(AttrName) || coll == null) {
				return retProp;
			}
			if (bAll)
			{
				for (int j = 0; j < coll.getPropertyCount(); j++) {
					if ((AttrValue != null && AttrValue.equals(coll.FieldPropertyValue(coll.PropertyName(j), AttrName)))){
						retProp = coll.PropertyName(j);
						break;
					}
				}
			}else{
				for (int i = 0; i < listProps.size(); i++) {
					if ((AttrValue != null && AttrValue.equals(coll.FieldPropertyValue(listProps.get(i).getPropName(), AttrName)))){
						retProp = listProps.get(i).getPropName();
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			retProp = null;
		}

		return retProp;
	}	

	public static String getPropFromObjectAttrValue(IXoneObject objItem,List<PropData> listProps,String AttrName, boolean AttrValue,boolean defaultValue) {
		return getPropFromObjectAttrValue(objItem,listProps, AttrName,AttrValue,defaultValue,false);
	}		

	/**
	 * Works like the collection form, but reads attribute values through the object itself, while
	 * the property names and count come from its owner collection.
	 */
	public static String getPropFromObjectAttrValue(IXoneObject objItem,List<PropData> listProps,
		String AttrName, boolean AttrValue,boolean defaultValue,boolean bAll) {
		String retProp = null;
		try {
			if (TextUtils.isEmpty(AttrName) || objItem == null) {
				return retProp;
			}
			if (bAll)
			{
				for (int j = 0; j < objItem.getOwnerCollection().getPropertyCount(); j++) {
					if ((StringUtils.ParseBoolValue(objItem.FieldPropertyValue(objItem.getOwnerCollection().PropertyName(j),AttrName),defaultValue) == AttrValue)){
						retProp = objItem.getOwnerCollection().PropertyName(j);
						break;
					}
				}
			}else{
				for (int i = 0; i < listProps.size(); i++) {
					if ((StringUtils.ParseBoolValue(objItem.FieldPropertyValue(listProps.get(i).getPropName(),AttrName),defaultValue) == AttrValue)){
						retProp = listProps.get(i).getPropName();
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			retProp = null;
		}

		return retProp;
	}

	public static String getPropFromObjectAttrValue(IXoneObject objItem,List<PropData> listProps, String AttrName, String AttrValue) {
		return getPropFromObjectAttrValue(objItem,listProps, AttrName,AttrValue,false);
	}
	
	/**
	 * Exact-text counterpart of the boolean object lookup; a null AttrValue never matches.
	 */
	public static String getPropFromObjectAttrValue(IXoneObject objItem,List<PropData> listProps, String AttrName, String AttrValue,boolean bAll) {
		String retProp = null;
		try {
			if (TextUtils.isEmpty(AttrName) || objItem == null) {
				return retProp;
			}
			
			if (bAll)
			{
				for (int j = 0; j < objItem.getOwnerCollection().getPropertyCount(); j++) {
					if ((AttrValue != null && AttrValue.equals(objItem.FieldPropertyValue(objItem.getOwnerCollection().PropertyName(j),AttrName)))){
						retProp = objItem.getOwnerCollection().PropertyName(j);
						break;
					}
				}
			}else{
				for (int i = 0; i < listProps.size(); i++) {
					if ((AttrValue != null && AttrValue.equals(objItem.FieldPropertyValue(listProps.get(i).getPropName(), AttrName)))){
						retProp = listProps.get(i).getPropName();
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			retProp = null;
		}
		return retProp;
	}

	/**
	 * For each property and each attribute, boolean attributes compare the parsed value with
	 * boolValue using boolDefault. Text attributes compare with strDefault through
	 * TextUtils.equals, where two nulls count as equal. A later match overwrites an earlier one,
	 * so the map keeps the last matching property: if A and B both match "visible", the result
	 * maps "visible" to "B". Any exception discards the partial map and returns null.
	 */
	public static Map<String, String> getListPropFromObjectAttrValue(IXoneObject objItem,List<AttributeData> listAttr,boolean bisBool) {
		if ((listAttr == null) || (objItem == null)) return null;
		
        Map<String, String> retMap = null;
		try {
			retMap = new HashMap<String, String>();
			for (int j = 0; j < objItem.getOwnerCollection().getPropertyCount(); j++) {
				for(AttributeData attr : listAttr)
				{
					if (attr.isBoolValue)
					{
						if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(objItem.getOwnerCollection().PropertyName(j),attr.Name),attr.boolDefault) == attr.boolValue){
							retMap.put(attr.Name, objItem.getOwnerCollection().PropertyName(j));
						}
					}else{
						if (TextUtils.equals(objItem.FieldPropertyValue(objItem.getOwnerCollection().PropertyName(j),attr.Name),attr.strDefault)){
							retMap.put(attr.Name, objItem.getOwnerCollection().PropertyName(j));
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			retMap = null;
		}
		return retMap;
	}

    /**
     * Applies the same tests as the object form, but all matching property names for one attribute
     * are joined with ";" in property order, so A then B gives "A;B". Null inputs or any exception
     * return null.
     */
    public static Map<String, String> getListPropFromObjectAttrValue(IXoneCollection coll,List<AttributeData> listAttr,boolean bisBool) {
        if ((listAttr == null) || (coll == null)) return null;

        Map<String, String> retMap = null;
        try {
            retMap = new HashMap<String, String>();
            for (int j = 0; j < coll.getPropertyCount(); j++) {
                for(AttributeData attr : listAttr)
                {
                    if (attr.isBoolValue)
                    {
                        if (StringUtils.ParseBoolValue(coll.FieldPropertyValue(coll.PropertyName(j),attr.Name),attr.boolDefault) == attr.boolValue){
                            // The first match stores the bare name; later ones are appended after
                            // the separator.
                            if (retMap.containsKey(attr.Name)) {
                                StringBuilder bld = new StringBuilder(retMap.get(attr.Name));
                                bld.append(";");
                                bld.append(coll.PropertyName(j));
                                retMap.put(attr.Name, bld.toString());
                            }else {
                                retMap.put(attr.Name, coll.PropertyName(j));
                            }
                        }
                    }else{
                        if (TextUtils.equals(coll.FieldPropertyValue(coll.PropertyName(j),attr.Name),attr.strDefault)){
                            if (retMap.containsKey(attr.Name)) {
                                StringBuilder bld = new StringBuilder(retMap.get(attr.Name));
                                bld.append(";");
                                bld.append(coll.PropertyName(j));
                                retMap.put(attr.Name, bld.toString());
                            }else {
                                retMap.put(attr.Name, coll.PropertyName(j));
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            retMap = null;
        }
        return retMap;
    }
}
