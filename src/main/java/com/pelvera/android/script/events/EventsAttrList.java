/*
 * Binds the script handlers named in a node's event attributes. addEvents reads the attribute
 * names that the data collection reports for a node, chooses a table of known events by node kind
 * and reads each attribute's script text. It then binds JavaScript handlers by reflection to
 * either the owning activity or the data object. The activity lookup is a static application
 * method that is found once by reflection and cached for all later calls.
 */
package com.pelvera.android.script.events;

import android.app.Application;

import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;

public class EventsAttrList 
{
	/**
	 * Filled on first need from the application class and then reused for every later call,
	 * whatever application is passed.
	 */
	private static Method mGetActivityFromObject;

	private static final String JAVASCRIPT_START_TAG = "javascript:";
	private static final String VBSCRIPT_START_TAG = "vbscript:";
	
	/**
	 * Only UI_TYPE appears in the tables below, so every listed event binds to the owning
	 * activity.
	 */
	private static final int UI_TYPE = 0;
	private static final int OBJECT_TYPE = 1;
	private static final int GROUP_TYPE = 2;
	private static final int COLL_TYPE = 3;

	/**
	 * Events for ordinary field nodes; any node name other than coll, frame or group uses this
	 * table.
	 */
	public static final HashMap<String, Integer> propAttrs = new HashMap<String, Integer>()
	{
		{ 
            put("onclick",UI_TYPE);
            put("ontextchanged",UI_TYPE);
            put("ontextlengthchanged",UI_TYPE);
            put("onfocuschanged", UI_TYPE);
            put("ontouch", UI_TYPE);
            put("oneditoraction", UI_TYPE);
        }
	};
	
	public static final HashMap<String, Integer> frameAttrs = new HashMap<String, Integer>()
	{
		{ 
            put("onscroll",UI_TYPE);
        }
	};
	
	public static final HashMap<String, Integer> groupAttrs = new HashMap<String, Integer>()
	{
		{ 
            put("onswipe",UI_TYPE);
        }
	};
	
	public static final HashMap<String, Integer> collAttrs = new HashMap<String, Integer>()
	{
		{ 
            put("oncreateobject", UI_TYPE);
        }
	};
	
	public static void addEvents(Application app, IXoneObject objItem, IXoneCollection dataColl, String nodeName, String sProp)
	{
		String sValue;
		
		// A null collection or object, or a node with no event attributes, means nothing to bind.
		if(dataColl==null || objItem == null) return;

		Collection<String> nodeAttributes = dataColl.getAttrsEvents(nodeName, sProp);
		if(nodeAttributes == null || nodeAttributes.size() == 0) return;
		
		HashMap<String, Integer> attrTotal;
		
		switch(nodeName)
		{
			case "coll":
				attrTotal = collAttrs;
				break;
			case "frame":
				attrTotal = frameAttrs;
				break;
			case "group":
				attrTotal = groupAttrs;
				break;
			default:
				attrTotal = propAttrs;
				break;
		}
		
		for(String name : nodeAttributes)
		{
			try
			{
				Object bindTarget;
				
				// Known UI events bind to the activity that owns the object; unknown attribute
				// names bind to the data object itself.
				if (attrTotal.containsKey(name) && attrTotal.get(name) == UI_TYPE)
				{
					/* Get the activity that owns the object */
					if(mGetActivityFromObject == null)
					{
				        // The method is invoked with a null receiver below, so it must be static
				        // on the application class.
				        mGetActivityFromObject = app.getClass().getDeclaredMethod("getActivityFromObject", IXoneObject.class);
					}
					
		            bindTarget = mGetActivityFromObject.invoke(null, objItem);
				}
				else
				{
					bindTarget = objItem;
				}
				
				// Each node kind reads its attribute value through a different lookup, keyed by
				// the same switch as the event table.
				switch(nodeName)
				{
					case "coll":
						sValue = dataColl.CollPropertyValue(name);
						break;
					case "frame":
						sValue = objItem.NodePropertyValue(nodeName, sProp, name); 
						break;
					case "group":
						sValue = dataColl.GroupPropertyValue(sProp, name);
						break;
					default:
						sValue = objItem.FieldPropertyValue(sProp, name);
						break;
				}

				// A null value throws here; the catch below logs it and moves on to the next
				// attribute.
				sValue = sValue.trim();
				
				if(sValue.startsWith(JAVASCRIPT_START_TAG))
				{
					// The prefix is removed, so for example "javascript: go()" is passed on as "
					// go()".
					sValue = sValue.substring(JAVASCRIPT_START_TAG.length());
					
					bindJavascript(sValue, bindTarget, sProp, name);
				}
				else if(sValue.startsWith(VBSCRIPT_START_TAG))
				{
					/* VBScript handlers are not bound here */
				}
				else
				{
					/* If no tag, so try get the script language default to bind */
					IXoneApp mAppData = ((IXoneAndroidApp)app).appData();
					
					// Untagged text binds as JavaScript only when the application's default
					// language is javascript, compared case-insensitively; otherwise nothing is
					// bound.
					if(mAppData.getDefaultScriptLanguage().compareToIgnoreCase("javascript") == 0)
					{
						bindJavascript(sValue, bindTarget, sProp, name);
					}
				}
			}
			catch(Exception ex)
			{
				// A failure on one attribute is printed and does not stop the remaining attributes
				// from binding.
				ex.printStackTrace();
			}
		}		
	}

	/**
	 * Finds a public bind(Object[]) on the target's class at runtime and throws if there is none.
	 */
	private static void bindJavascript(String sValue, Object mTarget, String sProp, String sName) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException 
	{
		Method mBind = mTarget.getClass().getMethod("bind", new Class[]{Object[].class});
		// The outer array is the reflective argument list, and the inner array is the single
		// argument holding property name, event name and script, in that order.
		mBind.invoke(mTarget, new Object[] {new Object[] {sProp, sName, sValue}});
	}
}
