/*
 * Loads calendar items on a background thread into a map keyed by day, for a calendar grid to
 * draw. run passes the constructor arguments to populateList, which clears the shared map, sets
 * the macros on the collection, then picks one of two loaders. loadItemsInMemory loads the whole
 * collection and reads it by index, while loadItemsWithStartbrowse streams it with StartBrowse and
 * MoveNext. Both group each record under the date read from the propDateFrom property and post
 * DATALIST_ADAPTER_NOTIFY_CHANGE to the handler as items arrive. They stop early on Cancel, a
 * thread interrupt or the record limit, and a closing DATALIST_FINISH_POPULATE_DATA message marks
 * the end unless the load was cancelled.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.AttributeData;
import com.pelvera.properties.PropData;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * The map passed in is cleared and refilled in place from this thread, so any other holder of the
 * same reference sees the changes as they happen.
 */
public class XoneCalendarDataThread extends Thread {

	private Context _context;
	private Handler _handler;
	private int _maxHeight;
	private IXoneObject _objParent;
	private String _parentPropName;
	private IXoneCollection _datacoll;
	/**
	 * Entries in the form NAME(value), split by getMacroName and getMacroValue.
	 */
	private String[] _macros;
	private List<PropData> _properties;
	/**
	 * Keyed by each item's date after ObjUtils.ZeroCalendarTime; each value holds that day's items
	 * in load order.
	 */
	private Map<Calendar, List<ListCalendarItemsProperties>> _listItems;
	private String _propDateFrom;
	/**
	 * Zero or less means no limit; otherwise the load stops after this many records.
	 */
	private int _maxRecords;
	/**
	 * volatile because Cancel is called from another thread while the load loops poll this flag.
	 */
	private volatile boolean _cancel = false;
	
	/**
	 * Used when the collection belongs to a parent object: the parent goes to the macro step and
	 * its property name is attached to each handler message. No record limit is set.
	 */
	public XoneCalendarDataThread(Context context, Handler handler, int maxHeight, IXoneObject objParent, String parentPropName, IXoneCollection datacoll, String[] macros, List<PropData> properties, Map<Calendar, List<ListCalendarItemsProperties>> listItems,  int lastPosition, String propDateFrom){
		_context = context;
		_handler = handler;
		_maxHeight = maxHeight;
		_objParent = objParent;
		_parentPropName = parentPropName;
		_datacoll = datacoll;
		_macros = macros;
		_properties = properties;
		_listItems = listItems;
		_propDateFrom = propDateFrom;
		_maxRecords = 0;
	}

	/**
	 * Same as the constructor without a parent, but with a record limit; nMaxRecords of zero or
	 * less means no limit.
	 */
	public XoneCalendarDataThread(Context context, Handler handler, int maxHeight, IXoneCollection dataColl, String[] macros, List<PropData> properties, Map<Calendar, List<ListCalendarItemsProperties>> listItems,  int lastPosition, String propDateFrom, int nMaxRecords){
		_context = context;
		_handler = handler;
		_maxHeight = maxHeight;
		_objParent = null;
		_parentPropName = null;
		_datacoll = dataColl;
		_macros = macros;
		_properties = properties;
		_listItems = listItems;
		_propDateFrom = propDateFrom;
		_maxRecords = nMaxRecords;
	}

	public XoneCalendarDataThread(Context context, Handler handler, int maxHeight, IXoneCollection dataColl, String[] macros, List<PropData> properties, Map<Calendar, List<ListCalendarItemsProperties>> listItems,  int lastPosition, String propDateFrom){
		_context = context;
		_handler = handler;
		_maxHeight = maxHeight;
		_objParent = null;
		_parentPropName = null;
		_datacoll = dataColl;
		_macros = macros;
		_properties = properties;
		_listItems = listItems;
		_propDateFrom = propDateFrom;
		_maxRecords = 0;
	}
	
	/**
	 * Each entry is read as "NAME(value)". The value goes through objItem.PrepareSqlString, when
	 * there is a parent object, before it is set on the collection. A name with no value is set to
	 * null. Any exception ends the loop, so the later macros are not set.
	 */
	private static void EvaluateMacros(IXoneObject objItem, IXoneCollection coll, String[] macros){
		if (macros != null && macros.length > 0){
			try{
				for (int i = 0; i < macros.length; i++){
					String sMacro = getMacroName(macros[i]);
					String sValue = getMacroValue(macros[i]);
					
					// An entry whose name parses as null, such as a null or empty string, sets
					// nothing.
					if (sMacro != null && sValue != null){
						coll.setMacro(sMacro, objItem != null ? objItem.PrepareSqlString(sValue) : sValue);
					}else if (sMacro != null){
						coll.setMacro(sMacro, sValue);
					}
				}
			}catch (Exception e){
				System.out.print("Error: " + e.getMessage());
			}
		}		
	}
	

	/**
	 * Returns the text between the first "(" and the last ")", or up to the end when there is no
	 * ")". Examples: "CODE(12)" and "CODE(12" both give "12", while "CODE()" and "CODE" give null.
	 */
	private static String getMacroValue(String macro){
		String s = null;
		
		try{
			int n = macro.indexOf("(");
			if (n >= 0){
				int n1 = macro.lastIndexOf(")");
				if (n1 < 0)
					n1 = macro.length();
				
				if (n + 1 < n1) 
					s = macro.substring(n + 1, n1);
			}
		}catch (Exception e){}
		
		
		return s;
	}
	
	/**
	 * Returns the text before the first "(", the whole string when there is none, and null for a
	 * null or empty string; "CODE(12)" gives "CODE".
	 */
	private static String getMacroName(String macro){
		try{
			if (TextUtils.isEmpty(macro)){
				macro = null;
			}else{
				int n = macro.indexOf("(");
				if (n >= 0){
					if ( n<macro.length()){
						macro = macro.substring(0, n);
					}else
						macro = null;
				}
			}
		}catch (Exception e){
			macro = null;
		}
		
		return macro;
		
	}
	
	/**
	 * If a message with the same code is already queued, this one is dropped. That stops the
	 * per-record DATALIST_ADAPTER_NOTIFY_CHANGE updates from flooding the UI queue.
	 */
	private void sendRefreshAdapter(int what){
		if (_handler != null && _handler.getLooper()!=null && _handler.getLooper().getThread() != null && !_handler.hasMessages(what)){
			Message msg = _handler.obtainMessage(what);
			// The receiver can read the parent property name under the "prop" key; no bundle is
			// attached when there is none.
			if (!TextUtils.isEmpty(_parentPropName)){
				Bundle b = new Bundle();
				b.putString("prop", _parentPropName);
				msg.setData(b);
			}
			_handler.sendMessage(msg);
		}
	}
	
	/**
	 * After StartBrowse, EndBrowse runs on every exit path, including cancel and the record limit;
	 * an exception is rethrown after it.
	 */
	private void loadItemsWithStartbrowse (IXoneCollection coll, List<PropData> properties, Map<Calendar, List<ListCalendarItemsProperties>> listItems, String propDateFrom  )  throws Exception{
		try{
			if (isInterrupted() || _cancel)
    			return;
			
	    	// Carga rápida
			if (listItems == null)
				listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();
				
			// The map built from these attributes is computed once per load and handed to every
			// ListCalendarItemsProperties created below.
			List<AttributeData> listAttr = new ArrayList<AttributeData>();
		    listAttr.add(new AttributeData("datefrom", true, false));
		    listAttr.add(new AttributeData("dateto", true, false));
		    listAttr.add(new AttributeData("timeto", true, false));
		    listAttr.add(new AttributeData("timefrom", true, false));
		    listAttr.add(new AttributeData("duration", true, false));
		    listAttr.add(new AttributeData("allday", true, false));
		    listAttr.add(new AttributeData("calendar-tooltip", true, false));
		    listAttr.add(new AttributeData("subject", true, false));
		    listAttr.add(new AttributeData("calendar-place", true, false));
		    listAttr.add(new AttributeData("calendar-description", true, false));
	
		    
		    Map<String, String> map = XoneRuntimeUtils.getListPropFromObjectAttrValue(coll, listAttr, true);
		    
	    	coll.StartBrowse();
	    	// i counts the records passed over; the loop ends once MoveNext leaves no current
	    	// item.
	    	for (int i=0; coll.getCurrentItem() != null; ){
	    		
	    		Calendar calendar = ObjUtils.SafeToDateFromInstance(coll.getCurrentItem().get(propDateFrom));
	    		ObjUtils.ZeroCalendarTime(calendar);
    			// A record whose date property does not convert to a date is skipped but still
    			// counts toward the record limit.
    			if (calendar != null){
    				// The cast holds because every list this class stores is an ArrayList and the
    				// map was cleared before loading.
    				ArrayList<ListCalendarItemsProperties> list = (ArrayList<ListCalendarItemsProperties>) listItems.get(calendar);
    				if (list == null)
        				list = new ArrayList<ListCalendarItemsProperties>(); 
        				
    				// 2: monthly item mode
    				list.add(new ListCalendarItemsProperties(_context, _maxHeight, coll.getCurrentItem(), properties, map, 2));
    				listItems.put(calendar, list);
    			}

	    		// Cancel is checked after the item is stored, so the current record is kept;
	    		// breaking leads to EndBrowse below.
	    		if (isInterrupted() || _cancel)       
	    			break;
	    		
	    		coll.MoveNext();
	    		// DATALIST_ADAPTER_NOTIFY_CHANGE: update status
                sendRefreshAdapter(Utils.DATALIST_ADAPTER_NOTIFY_CHANGE);
                if (isInterrupted() || _cancel)
					break;
                
	    		i++;
			    // Example: with _maxRecords 5, the fifth pass sets i to 5 and breaks, so five
			    // records are read.
			    if (_maxRecords <= 0 || i < _maxRecords) {
			    }else
			    	break;
	    	}
	    	coll.EndBrowse();
		}catch (Exception e){
			coll.EndBrowse();
			throw e;
		}		
	}
	
	/**
	 * Loads the whole collection, reads it by index, then calls Clear on it; an exception skips
	 * that Clear and propagates to populateList.
	 */
	private void loadItemsInMemory (IXoneCollection coll, List<PropData> properties, Map<Calendar, List<ListCalendarItemsProperties>> listItems, String propDateFrom  )  throws Exception{
		if (listItems == null)
			listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();
			
		List<AttributeData> listAttr = new ArrayList<AttributeData>();
	    listAttr.add(new AttributeData("datefrom", true, false));
	    listAttr.add(new AttributeData("dateto", true, false));
	    listAttr.add(new AttributeData("timeto", true, false));
	    listAttr.add(new AttributeData("timefrom", true, false));
	    listAttr.add(new AttributeData("duration", true, false));
	    listAttr.add(new AttributeData("allday", true, false));
	    listAttr.add(new AttributeData("calendar-tooltip", true, false));
	    listAttr.add(new AttributeData("subject", true, false));
	    listAttr.add(new AttributeData("calendar-place", true, false));
	    listAttr.add(new AttributeData("calendar-description", true, false));

	    
	    Map<String, String> map = XoneRuntimeUtils.getListPropFromObjectAttrValue(coll, listAttr, true);
	    
	    coll.LoadAll();
    	for (int i=0; i <  coll.getCount();i++){
    		
    		Calendar calendar = ObjUtils.SafeToDateFromInstance(coll.get(i).get(propDateFrom));
    		ObjUtils.ZeroCalendarTime(calendar);
    		
    		// Cancel is checked before the item is stored, so the record at index i is dropped.
    		if (isInterrupted() || _cancel)       
    			break;
    		
			if (calendar != null){
				ArrayList<ListCalendarItemsProperties> list = (ArrayList<ListCalendarItemsProperties>) listItems.get(calendar);
				if (list == null)
    				list = new ArrayList<ListCalendarItemsProperties>(); 
    				
				// 2: monthly item mode
				list.add(new ListCalendarItemsProperties(_context, _maxHeight, coll.get(i), properties, map, 2));
				listItems.put(calendar, list);
				// DATALIST_ADAPTER_NOTIFY_CHANGE: update status
	    		sendRefreshAdapter(Utils.DATALIST_ADAPTER_NOTIFY_CHANGE);
	    		
	    		if (isInterrupted() || _cancel)       
	    			break;
			    // Reached only for records with a date, but i + 1 counts every record scanned.
			    // Example: with _maxRecords 3, a dated record at index 2 gives 3 < 3, false, and
			    // stops the loop.
			    if (_maxRecords <= 0 || i + 1 < _maxRecords) {
			    }else
			    	break;
			}
    	}
    	
    	coll.Clear();
  
	}

	/**
	 * Empties each day list before clearing the map, so a list still held elsewhere is emptied
	 * too.
	 */
	private static void ClearCalendarProperties(Map<Calendar, List<ListCalendarItemsProperties>> listItems){
		if (listItems == null || listItems.size() == 0)
			return;

		Iterator<List<ListCalendarItemsProperties>> col = listItems.values().iterator();
		while (col.hasNext()){
			List<ListCalendarItemsProperties> lst = col.next();
			
			lst.clear();
		}
		
		listItems.clear();
		return;
	}
	
	private void populateList(IXoneObject objParent, IXoneCollection coll, String[] macros, List<PropData> properties, Map<Calendar, List<ListCalendarItemsProperties>> listItems, String propDateFrom){

        // With no collection the map is emptied and no finish message is sent, because this return
        // comes before the try.
        if (coll == null){
        	ClearCalendarProperties(listItems);
        	return;
        }
		try{
			boolean bLoadAll = false;
			if (listItems != null){
				ClearCalendarProperties(listItems);
			}else
				listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();

		    
			// Macros are set before Clear and either loader, so both load paths run with them.
			EvaluateMacros(objParent, coll, macros);      

		    if (isInterrupted() || _cancel)       
		    	return;
		    
		    // A parent whose GetObjectIdString is null loads everything unless the collection's
		    // check-owner property is "false"; otherwise the loadall property decides, defaulting
		    // to false.
		    if (objParent != null && objParent.GetObjectIdString() == null){
		    	bLoadAll = !StringUtils.StringsAreEqual(coll.CollPropertyValue("check-owner"), "false");
		    }else
		    	bLoadAll = false;

		    
		    if (!bLoadAll)
		    	bLoadAll = StringUtils.ParseBoolValue(coll.CollPropertyValue("loadall"), false);
		    
		    if (bLoadAll){
		    	loadItemsInMemory(coll, properties, listItems, propDateFrom);
		    }else{
		    	// Clear before streaming the items with StartBrowse
		    	coll.Clear();
		    	loadItemsWithStartbrowse(coll, properties, listItems, propDateFrom);
		    }
		}
		catch (Exception e) {
			System.out.print("Error: " + e.getMessage());
		}finally{
			// Exceptions are printed and swallowed. The final DATALIST_FINISH_POPULATE_DATA is still sent unless the load
			// was cancelled.
			if (!isInterrupted() && !_cancel){
				// DATALIST_FINISH_POPULATE_DATA: end of update
				sendRefreshAdapter(Utils.DATALIST_FINISH_POPULATE_DATA);
			}
		}

	}
	
	/**
	 * Only sets the flag; the loops stop at their next check, and the finish message is not sent.
	 */
	public void Cancel(){
		_cancel = true;
	}
	
    @Override
    public void run() {
		populateList(_objParent, _datacoll, _macros, _properties, _listItems,  _propDateFrom);
	}}
