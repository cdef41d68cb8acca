/*
 * Builds collection macros from a field's contents definition and applies them. createMacrosArray
 * finds the contents node named by the field's "contents" property and splits its "macros"
 * attribute on semicolons. getMacroName and getMacroValue split each "NAME(value)" entry, and
 * EvaluateMacros passes the pairs to the collection's setMacro.
 */
package com.pelvera.android.utilsv2;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.xml.XmlNode;

public class MacroUtils {
	
	/**
	 * Returns null when either argument is null, when no matching contents node exists, when the
	 * attribute is empty, or on any exception.
	 */
	public static String[] createMacrosArray(IXoneObject objItem, String sProp) {
		String[] aRet = null;
		if (objItem == null || sProp == null) return aRet;
		
		try {
			String contentName = objItem.FieldPropertyValue(sProp, "contents");
			
			XmlNode nodeContent = objItem.getOwnerCollection().GetNode("contents", "name", contentName);
			if (nodeContent != null) {
				//Obtengo los macros si existen.
				String sMacros = nodeContent.getAttrValue("macros");
				
				if (!TextUtils.isEmpty(sMacros))
					aRet = sMacros.split(";");
			}				
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return aRet;
	}
	
	/**
	 * Takes the text between the first '(' and the last ')', or up to the end if there is no ')'.
	 * For example, "ID(5)" and "ID(5" give "5", while "ID()", "ID" and null give null.
	 */
	public static String getMacroValue(String macro) {
		String sret = null;
		try {
			int n = macro.indexOf("(");
			if (n >= 0) {
				int n1 = macro.lastIndexOf(")");
				if (n1 < 0) n1 = macro.length();
				if ((n + 1) < n1)
					sret = macro.substring(n + 1, n1);
			}
		} catch (Exception ex) {			
		}
		
		return sret;
	}
	
	public static String getMacroName(String macro) {		
		String sret = macro;
		try {
			if (TextUtils.isEmpty(macro)) return null;
			int n = macro.indexOf("(");
			if (n >= 0) {
				if (n >= macro.length()) return null;
				sret = macro.substring(0, n);
			}
		} catch (Exception ex) {			
			sret = null;
		}
		
		return sret;
	}
	
	/**
	 * An entry with a name but no value still sets the macro, with null. A valued entry passes
	 * through PrepareSqlString first. One exception ends the loop for the remaining entries.
	 */
	public static void EvaluateMacros(IXoneObject objItem,IXoneCollection coll, String[] macros) {
		if (macros == null || macros.length <= 0) return;
		
		try {			
			for (int i = 0 ; i<macros.length; i++) {
				String sMacro = MacroUtils.getMacroName(macros[i]);
				String sValue = MacroUtils.getMacroValue(macros[i]);
				if (sMacro == null || sValue == null) {
					if (sMacro != null) {
						coll.setMacro(sMacro, sValue);
					}
					continue;
				}
				coll.setMacro(sMacro, objItem.PrepareSqlString(sValue));
			}
		} catch (Exception ex) {
			ex.printStackTrace();	
		}
	}
}
