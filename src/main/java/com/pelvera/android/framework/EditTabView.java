/*
 * Edit screen that loads one object of a named collection and shows its visible properties, one
 * tab per property group. onCreate resolves the object from intent extras into static fields, then
 * starts a worker thread. The worker groups the collection's properties and builds a
 * label-and-value view per group. For each group it stores the group id and view in static fields,
 * posts a message, and polls _isDrawing until the handler on the UI thread has added that tab to a
 * shared TabHost. So groups are handed over one at a time through that static state. If nothing
 * visible is found, the worker posts a message that finishes the activity.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.properties.PropData;

import java.util.ArrayList;
import java.util.HashMap;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

public class EditTabView extends Activity implements TabHost.TabContentFactory {
	/**
	 * Static so a recreated activity can reuse the loaded item and collection; the worker thread
	 * and the handler both read them.
	 */
	protected static XoneDataObject _objItem = null;
	protected static XoneDataCollection _dataColl=null;
	/**
	 * Group id and content view being handed from the worker to the handler; each is overwritten
	 * for the next group only after _isDrawing goes back to false.
	 */
	private static String _currentGroup;
	private static View _currentContent;
	/**
	 * Volatile so the handler's write of false is seen by the worker's polling loop.
	 */
	private static volatile Boolean _isDrawing=false;
			
	private Context _context;
	
	tabsAsyncThread tabThread;	
	TabHost _tabHost = null;
	
	/**
	 * Created on the thread that runs onCreate, so its messages are handled on the UI thread,
	 * where the TabHost is changed.
	 */
	final Handler handler = new WeakHandler(this);
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// The layout must contain R.id.editmain, which the handler looks up to attach the TabHost.
    	setContentView(R.layout.editviewmain);
    	
    	_context = this;
    	
        // A static item left by an earlier instance is reused only when recreated from saved state.
        // finish() does not end onCreate, so the worker thread still starts.
        if ((savedInstanceState == null || _objItem == null) && !loadObjectItem())
        	finish();
        
        // Started after loading so the worker sees _dataColl; if loading failed and _dataColl is
        // null, run does nothing.
        tabThread = new tabsAsyncThread(handler);
        tabThread.start();
    }
	
	/**
	 * Cargar Item a editar
	 */
	private Boolean loadObjectItem() {
		// Without a "collname" extra, or when the collection or object can't be found, it returns
		// false and onCreate finishes the activity.
		String collName = getIntent().getStringExtra("collname");
		
		if (collName == null)
			return false;
	   	 
		try {  
	   		_dataColl = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(collName);
	   		
	   		if (_dataColl == null)
	   			return false;
	   	 
    		// A new object is created and added to the collection right away, before any editing.
    		if (getIntent().getBooleanExtra("newobject", false)) {
    			_objItem = _dataColl.CreateObject();
        		_dataColl.AddItem(_objItem);
    		}
    		else {
    			String sID = getIntent().getStringExtra("ID");
    			// A positive "index" extra selects by numeric key; 0 or a missing extra falls back
    			// to lookup by the "ID" string.
    			long nID = getIntent().getLongExtra("index", 0);
    			if (nID > 0) {
    				_objItem = _dataColl.get(nID);
    			} else
    				_objItem = _dataColl.get(sID);
    		
        		if (_objItem == null)
    			return false; 
    		}
	   	 }
	   	 catch (Exception ex) {
	   		 return false;
	   	 }
	      
    	return true;
	}
	
	/**
	 * Crear LinearLayout con Label y TextView para mostrar
	 */
    private View createEditItem(Context context, XoneDataObject objItem, PropData prop) {
    	// Label goes in child 0 and value in child 1 of editviewitems. Widths default to
    	// PROP_DEFAULT_LABELWIDTH ems for the label and PROP_DEFAULT_FIELDSIZE for the value.
    	// Returns null for null input.
    	LinearLayout layout = null;
    	if (objItem == null || prop == null)
    		return layout;
    	
    	try {
    		String sProp = prop.getPropName();
        	// Field properties "fieldsize" and "labelwidth" are read as integers, and the Utils
        	// defaults are used when they are missing.
        	Integer nFieldSize = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "fieldsize"), Utils.PROP_DEFAULT_FIELDSIZE);

        	String sLabel = objItem.PropertyTitle(sProp);
        	Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);
        	
        	String sValue = objItem.GetRawStringField(sProp);
        	// If inflation or a lookup throws, the catch returns whatever layout exists so far,
        	// possibly null or only partly filled.
        	layout = (LinearLayout) android.view.View.inflate(context, R.layout.editviewitems, null);

        	android.widget.TextView label = (android.widget.TextView) layout.getChildAt(0);
        	label.setText(sLabel);
        	label.setEms(nLabelWidth);
        	
        	android.widget.TextView txt = (android.widget.TextView) layout.getChildAt(1);            
            txt.setText(sValue);
            txt.setEms(nFieldSize);
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	
    	return layout;
    }
    
    /**
     * Crear Etiqueta con Layout y margenes para Edit
     */
    private View createPropItem(Context context, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd) {
    	FrameLayout ly=null;
    	if(objItem == null || prop == null)
    		return ly;
    	
    	ly=new FrameLayout(context);
    	try {
    		// Padding is 2dp left and right, plus 3dp top when bStart is true and 3dp bottom when
    		// bEnd is true.
    		ly.setPadding(Utils.convertFromDIPtoPixel(context, 2), bStart.booleanValue()?Utils.convertFromDIPtoPixel(context, 3):0, Utils.convertFromDIPtoPixel(context, 2), bEnd.booleanValue()?Utils.convertFromDIPtoPixel(context, 3):0);
    		
    		String sProp = prop.getPropName();
    		// A null "type" throws on startsWith and is caught, leaving an empty frame; types not
    		// starting with "T" also leave the frame empty.
    		String sType = objItem.FieldPropertyValue(sProp, "type");

    		// TODO: Scan por todos los tipos
	        if(sType.startsWith("T"))
	        	ly.addView(createEditItem(context, objItem, prop));
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        }
    	
    	return ly;
    }
    
    private LinearLayout createTabView(Context context, XoneDataObject objItem, LinearLayout parent, PropData prop, Boolean bStart, Boolean bEnd) {
    	// The first property of a group arrives with a null parent, so a new LinearLayout is
    	// created for it; later calls append to that same layout.
    	if (parent == null)
    		parent = new LinearLayout(_context);
    	
    	// A property whose name is already a tag inside parent is not added again.
    	View v = parent.findViewWithTag(prop.getPropName());
		if(v==null)
			parent.addView(createPropItem(context, objItem, prop, bStart, bEnd));

    	return parent;
    }
    
    @Override
	public View createTabContent(String tag) {
		// Tabs added by the handler supply their own content factory, so this one only returns a
		// TextView naming the tag.
		TextView tv = new TextView(this);
		tv.setText("Content for tab with tag " + tag);
		return tv;
	}
    
    /**
     * Runs property grouping and view building off the UI thread, and talks to the UI only through
     * mHandler messages.
     */
    private class tabsAsyncThread extends Thread {
   	 Handler mHandler;
   	 
   	 tabsAsyncThread(Handler h){mHandler=h;}
   	 
   	 /**
   	  * Code EDITVIEW_REFRESH_TABSHEADER asks the UI thread to add a header for the static
   	  * _currentGroup, which must be set before posting.
   	  */
   	 private void RefreshTabsHeader() {
   		 _isDrawing = true;
   		 Message msg = mHandler.obtainMessage();
             msg.arg1 = Utils.EDITVIEW_REFRESH_TABSHEADER;
             mHandler.sendMessage(msg);
		}
   	
   	 // TODO: ver los parametros
    	private void createTabsBar(XoneDataObject objItem, HashMap<String, ArrayList<PropData>> hashGrupos) throws Exception {
        	// A null or empty map adds no tabs.
        	if(hashGrupos==null || hashGrupos.size()==0) return;
        	
        	try {
        		// 1- Si no soporta tabs y solo hay 1 grupo no se muestra el tabs
        		Boolean bNoTabs = "true".equals(objItem.getOwnerCollection().CollPropertyValue("notabs"));        		
        		if(bNoTabs && hashGrupos.size() == 1)
        			return;
        		
        		if(!bNoTabs) {        			        		
        			Boolean bFirst = true;
        			// HashMap iteration order is unspecified, so tabs follow hash order, not
        			// property order.
        			for(ArrayList<PropData> props:hashGrupos.values()) {
        				if (props.size() > 0) {
        					// The tab id is the numeric group of the group's first property,
        					// converted to a string, while the map key is the raw "group" text.
        					_currentGroup = String.valueOf(props.get(0).getGroup());
        					LinearLayout v=null;	
        					for(PropData prop:props) {
        						// Every property gets bStart and bEnd true, so each row has 3dp
        						// padding above and below.
        						v = createTabView(_context, objItem, v, prop, true, true);
        					}
        					_currentContent = v;
        					
	        				if (bFirst)
	        					bFirst = false;

	        				RefreshTabsHeader(); 
	        				// Polls every 50 ms until the handler has drawn the header.
	        				while(_isDrawing) {
	        					Thread.sleep(50);
	        				}
        				}
        			}
        		}
        	}
        	catch (Exception ex) {
        		ex.printStackTrace();
        	}
    	}
    	
    	// Returns false when no visible property was found or loading failed
    	private boolean getListNodes(XoneDataCollection coll) {
    		// Maps the raw "group" text to that group's properties, then passes the map to
    		// createTabsBar.
    		boolean bFound = false;
    		try {
    			String sGroup;
    			Integer nGroup;
    			Integer nSubGroup;
    			String sPropName;
            	Integer nLastLine=0;
            	Integer nPosition=0;
            	
            	HashMap<String, ArrayList<PropData>> hashGrupos = new HashMap<String, ArrayList<PropData>>();
            	// Line and position counters both start at 1.
            	nLastLine++;
            	nPosition++;
    			for (int i=0;i<coll.getPropertyCount();i++) {
    				// Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal; a
    				// non-numeric visibility throws and ends the scan with false.
    				sPropName = coll.PropertyName(i);
	            	
	            	// The MASK_EDIT_VISIBLE bit of the visibility mask marks the property as visible
	            	if ((Integer.decode(coll.PropVisibility(sPropName)) & Utils.MASK_EDIT_VISIBLE) == 0)
	            		continue;
	            	
	            	sGroup = coll.FieldPropertyValue(sPropName, "group");
	            	// Missing groups default to 1 and subgroups to -1.
	            	nGroup = Utils.getIntegerValue(sGroup, 1);
	            	nSubGroup = Utils.getIntegerValue(coll.FieldPropertyValue(sPropName, "subgroup"), -1);

	            	// Any "newline" other than "false" moves to the next line; "false" moves to
	            	// the next position, and neither resets the other. Starting at 1/1, values
	            	// "true","false","true" give line/position 2/1, 2/2, 3/2.
	            	if (!Utils.compareStrings(coll.FieldPropertyValue(sPropName, "newline"), "false"))
	            		nLastLine++;
	            	else
	            		nPosition++; 

	            	// A property without "group" is stored under a null key, which HashMap allows.
	            	if(!hashGrupos.containsKey(sGroup)) 
	            		hashGrupos.put(sGroup, new ArrayList<PropData>());
	            	
	            	hashGrupos.get(sGroup).add(new PropData(sPropName, coll.PropertyTitle(sPropName), nLastLine, nPosition, nGroup, nSubGroup));
	            	bFound = true;
    			}
    			// createTabsBar catches its own exceptions, so tab-building failures don't change
    			// the returned value.
    			createTabsBar(_objItem, hashGrupos);
    		} catch (Exception ex) {
    			return false;
    		}
        	return bFound;
        }
    	
    	@Override
    	public void run() {
   		   try {
   			// Only a false result posts FINISH_ACTIVITY.
   			if (_dataColl != null)	    				
   				if(!getListNodes(_dataColl)) {
   					Message msg = mHandler.obtainMessage();
   					// Code FINISH_ACTIVITY closes the activity when nothing visible was found or
   					// loading failed.
   					msg.arg1 = Utils.FINISH_ACTIVITY;
   					mHandler.sendMessage(msg);
   				}   					
   		   	} catch (Exception ex) {
   		   		ex.printStackTrace();
   		   	}
    	}   	
    }
    
    static class WeakHandler extends WeakReferenceHandler<EditTabView> {
		public WeakHandler(EditTabView reference) {
			super(reference);
		}
		
		@Override
		protected void handleMessage(EditTabView reference, Message msg) {
			switch (msg.arg1) {
	    	case Utils.EDITVIEW_REFRESH_TABSHEADER:
	    		// Set again here in case the message arrives before the worker's own flag write is
	    		// seen.
	    		_isDrawing = true;
	    		
	    		try {
	    			// The TabHost is inflated once and reused. Each EDITVIEW_REFRESH_TABSHEADER
	    			// message appends one tab and attaches the host to editmain if not yet attached.
	    			if(reference._tabHost == null){
		        		// Inflated once and reused, so each later message adds a tab to the same
		        		// host.
		        		reference._tabHost = (TabHost) View.inflate(reference, R.layout.edittabview, null);
		        		reference._tabHost.setup();
		        	}
		        		
			        // The indicator text is the group's "name" property, looked up with the static
			        // collection and the group id set by the worker.
			        String sIndi = _dataColl.GroupPropertyValue(_currentGroup, "name");
			        final View content = _currentContent;
			        reference._tabHost.addTab(reference._tabHost.newTabSpec(_currentGroup)
		                    .setIndicator(sIndi)
		                    .setContent(new TabHost.TabContentFactory() {
		                    	public View createTabContent(String tag) {
		                    		return content;
		                    	}
		                    }));
		        		        	
		        	// The newly added tab, which is the last child of the tab widget, is given a
		        	// fixed width of 150 pixels.
		        	reference._tabHost.getTabWidget().getChildAt(reference._tabHost.getTabWidget().getChildCount()-1).getLayoutParams().width = 150;
		        		        	
		        	LinearLayout ly = (LinearLayout) reference.findViewById(R.id.editmain);
		        	// Attached to editmain only once, on the first tab, since a view can have only
		        	// one parent.
		        	if (reference._tabHost.getParent() == null)
		        		ly.addView(reference._tabHost);
	    		}
	    		catch (Exception ex) {
	    			ex.printStackTrace();
	    		}

	    		// Cleared even after an exception, so the worker's polling loop always ends and
	    		// moves to the next group.
	    		_isDrawing = false;
	    		break;
	    	case Utils.FINISH_ACTIVITY:
	    		reference.finish();
	    		break;
    		}	
		}
    }


}
