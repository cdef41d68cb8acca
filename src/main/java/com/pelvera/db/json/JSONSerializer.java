/*
 * Converts an IXoneObject into a JSONObject by walking the property list of its owner collection,
 * and a collection into a JSONArray of such objects. The two methods call each other for Z-typed
 * fields, which hold a contents collection. An exception during conversion is printed and turns
 * that result into null.
 */
package com.pelvera.db.json;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import org.json.JSONArray;
import org.json.JSONObject;

import xone.utils.StringUtils;

public class JSONSerializer {
	
	public static JSONObject getJSONObject(IXoneObject objItem){
		try{   
			if (objItem == null){
				return null;
			}else{
				JSONObject json = new JSONObject();
				IXoneCollection collData = objItem.getOwnerCollection();
				int nProperties = collData.getPropertyCount();
				for (int i=0; i<nProperties; i++){
					String s = objItem.getOwnerCollection().PropertyName(i);
					String sType = objItem.FieldPropertyValue( s, "type" );
					if (TextUtils.isEmpty(sType)) sType = "T";
					
					// A property is written unless its serialize attribute parses as false, and a
					// missing type counts as T. Types starting with B are left out, type Z becomes
					// an array built from the named contents collection, and types starting with D
					// are stored as their string form.
					if (StringUtils.ParseBoolValue( objItem.FieldPropertyValue( s, "serialize" ), true  ) ){
						if ( sType.startsWith("B") ){
							// Not serialized
						}else if ( "Z".equals( sType ) ){
							json.put(s, JSONSerializer.getJSONArray(objItem.Contents( objItem.FieldPropertyValue(s, "contents" ) ))) ;
						}else{
							if (sType.startsWith("D")){
								String sTimeStamp = StringUtils.SafeToString(objItem.get(s));
								json.put(s, sTimeStamp);
							}else{
								json.put(s, objItem.get(s));
							}
						}
					}
				}
				return json;
			}
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}	

	public static JSONArray getJSONArray(IXoneCollection prts)	{
		try{   
			if (prts == null){
				return null;
			}else{
				JSONArray json = new JSONArray();
				for (int j=0; j< prts.getCount(); j++){
					json.put( JSONSerializer.getJSONObject( prts.get( j ) ) );
				}
				return json;
			}
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}	
	
	
	
	/**
	 * Returns an empty string when serialization gives null, whether from a null object or a
	 * failure.
	 */
	public static String getObjecttoString(IXoneObject objItem){
		JSONObject json = JSONSerializer.getJSONObject(objItem);
		if (json == null){
			return "";
		}else{
			return json.toString();
		}
	}
	
}
