/*
 * Resolves a property by trying the field-level value on the object first and then falling back to
 * the collection-level value.
 */
package com.pelvera.android.utilsv2;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

public class ValueUtils {
	
	public static String getMultiplePropertyValue(String sFieldName, String sProperty, IXoneObject mDataObject, IXoneCollection mDataCollection) throws Exception {
		//Try to get a value from field.
		String sPropValue = null;
		
		if (mDataObject != null) {
			sPropValue = mDataObject.FieldPropertyValue(sFieldName, sProperty);
			if (!TextUtils.isEmpty(sPropValue)) return sPropValue;
		}
		
		// Reached when there is no object or the field value is null or empty; without a
		// collection the result is null.
		if (mDataCollection != null) {
			sPropValue = mDataCollection.CollPropertyValue(sProperty);
		} else {
			sPropValue = null;
		}
		
		return sPropValue;
	}
}
