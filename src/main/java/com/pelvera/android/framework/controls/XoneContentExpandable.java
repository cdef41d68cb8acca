/*
 * Shows a data collection of a parent object as an expandable list, where each group is one record
 * of that collection and its children come from a nested collection loaded only when the group is
 * first opened. The constructor reads collection properties (child content name, edit mask,
 * records-limit, toolbar flags), adds a header toolbar, creates the adapter and posts a
 * loadExpandableRunnable on the shared Handler to fill _listItems in blocks. A row click either
 * runs the collection's selected-item node on a background thread or opens EditView for result. A
 * long press offers view, edit or delete options filtered by the edit mask. The
 * IExpandableListView getters and setters expose the list state that the loaders are handed, and
 * the refresh methods post Handler messages tagged with the property name.
 */
package com.pelvera.android.framework.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelvera.android.framework.EditContentView;
import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.EditViewExecuteNode;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneBaseActivity;
import com.pelvera.android.framework.controls.dataloaders.loadExpandableRunnable;
import com.pelvera.android.framework.controls.dataloaders.xoneExpandableListAdapter;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.XoneContentBase;
import com.pelvera.list.interfaces.IExpandableListView;
import com.pelvera.list.interfaces.IListItem;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.runtime.core.XoneGenericException;
import xone.utils.StringUtils;

public class XoneContentExpandable extends ExpandableListView
	implements 
	ExpandableListView.OnGroupExpandListener,
	ExpandableListView.OnGroupCollapseListener,
	AdapterView.OnItemClickListener, 
	View.OnClickListener, AbsListView.OnScrollListener,
	AdapterView.OnItemLongClickListener,
	ExpandableListView.OnChildClickListener,
	ExpandableListView.OnGroupClickListener,
	IExpandableListView
{
	private xoneExpandableListAdapter _listAdapter;
	/**
	 * Must be an EditContentView: its handler receives error reports, and its parent EditView's
	 * activity ID is sent as parentID to every editor started here.
	 */
	private View _parent;
	/**
	 * Shared with every loader runnable and with node execution, and also used to post the refresh
	 * messages.
	 */
	private Handler _handler;
	private XoneDataObject _objItem;
	private String _propName;
	/**
	 * Adapter position of the highlighted row, with the header already subtracted. It starts at 0
	 * when a selected-item node exists and show-selected-item is not false, and at -1 otherwise.
	 */
	private int _selectedItem;
	/**
	 * Cast to EditView wherever focus is set or an editor is started, and to Activity when dialogs
	 * are shown.
	 */
	private Context _context;
	private String _contentsName;
	/**
	 * Name of the nested collection whose records become the children of each group. When it is
	 * empty or null, child loading and child clicks stop early.
	 */
	private String _contentChildName;
	/**
	 * Tag of the row last long-pressed: a String key or an Integer index. It is cleared after a
	 * successful delete.
	 */
	private Object _longPressID;
	private Boolean _enable;
	private xoneApp _app;
	/**
	 * Edit-mask bits from the collection's editmask property, tested against ObjView, ObjEdit2 and
	 * ObjDelete to build the long-press menu. It is 0xFF when the property is empty, and stays 0
	 * when the property is not a number, which leaves that menu empty.
	 */
	private int _CollMask;
	private XoneBaseActivity _parentEdit;
	
	/**
	 * Block size passed to every loader, taken from records-limit with 20 as default.
	 */
	private int MAX_RECORD_BLOCK;

	private int _MaxHeight;
	/**
	 * Returns the "contents" property of the given field, which names the collection this control
	 * lists, or null when either argument is null.
	 */
	private static String getContentName(
		XoneDataObject mObjLoad,
		String mPropName
		) throws Exception
	{
		String mValue = null;
		if(mObjLoad!=null&&mPropName!=null)
		{
			mValue = mObjLoad.FieldPropertyValue(mPropName,"contents");
		}
		return mValue;
	}
	/**
	 * Builds the whole control in one pass. When the object has no collection under the contents
	 * name, no adapter or listener is set and nothing is loaded. Any exception is printed and
	 * reported through the parent EditContentView's handler.
	 */
	public XoneContentExpandable(
			Context context,
			xoneApp app, 
			XoneBaseActivity parentEdit, 
			View parent,
			Handler handler,
			XoneDataObject objItem,
			String propName,
			int maxHeight,
			Boolean bEnable){
		super(context);
		try
		{
			_isAsyncTaskExecuting = false;
			_app = app;
			_handler = handler;			
			_parentEdit = parentEdit;
			_context = context;
			_propName = propName;
			_objItem = objItem;
			_enable = bEnable;
			_parent = parent;
			_MaxHeight = maxHeight;
			
			_contentsName = getContentName(objItem, propName);

			if (_listItems == null) {
				_listItems = new CopyOnWriteArrayList<IListItem>();
			} else {
				_listItems.clear();
			}
			
			if (_listPropData == null) {
				_listPropData = new ArrayList<PropData>();
			} else {
				_listPropData.clear();
			}
			
			XoneDataCollection coll = _objItem.Contents(_contentsName);
			if(coll!=null){
				// Coger lista de nodos hijos de esta lista
				XmlNodeList nodeList = coll.GetNodeList("contents");
				int nContent = nodeList.count();
				// The child name defaults to the first nested contents node, and any node whose
				// viewmode is expanview replaces it, so with several such nodes the last one wins;
				// for example, nodes A, B(expanview), C(expanview) give C.
				if (nContent > 0) {
					// Nombre del sub-content
					_contentChildName = nodeList.get(0).getAttrValue("name");
					for (int i=0; i<nContent; i++){
						if (TextUtils.equals("expanview",  nodeList.get(i).getAttrValue("viewmode"))) {
							_contentChildName = nodeList.get(i).getAttrValue("name");
						}
					}
					
				}
				
				String editMask = coll.CollPropertyValue("editmask");
				try
				{
					// An empty mask means everything is allowed: 0xFF sets ObjEdit1, ObjEdit2 and
					// ObjDelete but not ObjView (0x200), so the default long-press menu offers
					// edit and delete only.
					if(StringUtils.IsEmptyString(editMask))
					{
						_CollMask = 0x000000FF;
					}
					else
					{
						_CollMask = Integer.valueOf(editMask);
					}
				}
				catch(NumberFormatException nfe)
				{
				
				}					
				
				// Visible-column descriptions for group rows; the same list is handed to every
				// group loader.
				_listPropData = CollectionViewUtils.getListNodes(coll, Utils.MASK_CONTENT_VISIBLE);
				
				//Prepara los datos internos para pintar bien el seleccionado
				boolean bSelectedView = XoneContentBase.getSelectedItemNode(_objItem, _contentsName) != null && StringUtils.ParseBoolValue(coll.CollPropertyValue("show-selected-item"), true);
				_selectedItem =  bSelectedView ? 0 : -1; 				
				
				MAX_RECORD_BLOCK = Utils.getIntegerValue(coll.CollPropertyValue("records-limit"), 20); 
				
				//Añade el header al listView 
				View vHeader = createHeaderItem(context,_objItem.Contents(_contentsName));
				// The header holds the toolbar and takes adapter position 0, which is why
				// ExecuteSelectedItem shifts clicked positions by one.
				if(vHeader!=null)this.addHeaderView(vHeader);
				
				// Cogemos la anchura de la pantalla para que vayan todos
				// igual
				int displaywidth = context.getResources().getDisplayMetrics().widthPixels;

				// The adapter receives the starting highlight index and the height limit that was
				// passed to the constructor.
				_listAdapter = new xoneExpandableListAdapter(coll, this,  _selectedItem, displaywidth, _MaxHeight);
				this.setBackgroundColor(Color.TRANSPARENT);
				this.setDivider(null);
				// 4 dp of empty space between rows, converted to pixels for this display, replaces
				// the default divider.
				this.setDividerHeight(Utils.convertFromDIPtoPixel(_context, 4));
				this.setSelector(R.drawable.listselectortemplate);
				this.setAdapter(_listAdapter);
				this.setTextFilterEnabled(false);				
				this.setOnItemClickListener(this);
				this.setOnScrollListener(this);
				this.setOnItemLongClickListener(this);
				this.setOnGroupExpandListener(this);
				this.setOnChildClickListener(this);
				this.setOnGroupClickListener(this);
				this.setOnGroupCollapseListener(this);
				
				// Loading starts only after all listeners are attached, and it is posted rather
				// than run inline.
				startProgressThread();		
			}				
		}			
		catch(Exception ex)
		{
			ex.printStackTrace();
			ErrorsJobs.ErrorMessage(((EditContentView)_parent).get_Handler(), "",ex,_objItem.getOwnerApp());
		}
	}
	/**
	 * Pending loader for the top-level groups, kept so that a new load can cancel one that has not
	 * run yet.
	 */
	private loadExpandableRunnable _loadDataThread; // Thread de carga de datos
	private CopyOnWriteArrayList<loadExpandableRunnable> _SubItemsThread;
	/**
	 * Cancels any pending group load and posts a new one after 50 ms. If getting the collection
	 * throws, the error is only printed and no load is queued.
	 */
	private void startProgressThread()
	{		
		stopprogressThread();
		
		try {

			_loadDataThread = new loadExpandableRunnable(_handler, this, _listItems, _listPropData, _objItem.Contents(_contentsName), true, MAX_RECORD_BLOCK);
			_handler.postDelayed(_loadDataThread,50);
			
		} catch (XoneGenericException e) {
			e.printStackTrace();
		}
		
	}	
	/**
	 * Works like startProgressThread but with a 100 ms delay. It removes any queued runnable and
	 * passes the same _listItems, prop data and block size to the new one.
	 */
	@Override
	public void getMoreRecords()
	{
		try {
			if(_loadDataThread!=null)
			{
				_handler.removeCallbacks(_loadDataThread);
			}
			_loadDataThread = new loadExpandableRunnable(_handler, this, _listItems, _listPropData, _objItem.Contents(_contentsName), true, MAX_RECORD_BLOCK);
			_handler.postDelayed(_loadDataThread,100);
		} catch (XoneGenericException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Only removes a runnable still waiting in the handler queue; one that is already running is
	 * not interrupted.
	 */
	private void stopprogressThread()
	{
		if(_loadDataThread!=null)
		{
			_handler.removeCallbacks(_loadDataThread);
			_loadDataThread = null;
		}		
	}	
	/**
	 * Returns null when there is no object, no contents name, or when the lookup throws.
	 */
	public XoneDataCollection getContentCollection() {
		XoneDataCollection collection = null;
		try {
			if (_objItem != null
					&& !TextUtils.isEmpty(_contentsName)) {
				collection = _objItem.Contents(_contentsName);
			}
		} catch (XoneGenericException e) {
		}		
		return collection;
	}
	/**
	 * Used by the toolbar refresh button and after a delete, and restarts loading through
	 * startProgressThread.
	 */
	public void Refresh()
	{
		try
		{
			startProgressThread();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Inflates the toolbar header, colors it with the company color and wires its buttons to
	 * onClick; the context must be an EditView. When show-toolbar is false, both buttons are
	 * hidden. Any exception returns null, and the list is then shown without a header.
	 */
	private View createHeaderItem(Context context,XoneDataCollection coll){
		try
		{
			Boolean bShowButtons =  StringUtils.ParseBoolValue(coll.CollPropertyValue("show-toolbar"), true);
			View v = View.inflate(getContext(), R.layout.contentnewobject, null);
			DrawUtils.drawBackgroundCompanyColors(((xoneApp)((EditView)context).getApplication()).getCompanyColor(), v);
			
			ImageButton bt = (ImageButton)v.findViewById(R.id.contentrefresh);
			if(bt!=null)
			{
				bt.setOnClickListener(this);
				if(StringUtils.ParseBoolValue(coll.CollPropertyValue("show-toolbar-icon-refresh"), true) && bShowButtons)bt.setVisibility(View.VISIBLE);
				else bt.setVisibility(View.GONE);
			}
			
			// When an editmask is set, the new button follows its ObjEdit1 bit instead of
			// show-toolbar-icon-new. Both paths also need the control to be enabled.
			bt = (ImageButton)v.findViewById(R.id.contentnewobjectbutton);
			if(bt!=null)
			{
				bt.setOnClickListener(this);
				String sEditMask = coll.CollPropertyValue("editmask");
				if(StringUtils.IsEmptyString(sEditMask))
				{
					if(StringUtils.ParseBoolValue(coll.CollPropertyValue("show-toolbar-icon-new"), true) && _enable && bShowButtons)bt.setVisibility(View.VISIBLE);
					else bt.setVisibility(View.GONE);
				}
				else
				{
					if(Utils.checkBit(sEditMask,ObjEdit1) && _enable && bShowButtons)bt.setVisibility(View.VISIBLE);
					else bt.setVisibility(View.GONE);
				}				
			}			
			return v;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Runs the collection's selected-item node for the clicked record if such a node is defined.
	 * It returns false when there is no node, collection or record, or when a lookup throws, and
	 * the caller then opens the editor instead. It returns true once the node has been handed off,
	 * and also when starting it failed and the error was reported.
	 */
	private Boolean ExecuteSelectedItem(
		XoneDataObject obj,
		String contentsName,
		int position,
		Object nID
		)
	{
		try
		{
			XmlNode nd = XoneContentBase.getSelectedItemNode(obj, contentsName);
			if(nd==null)
			{
				return false;
			}
			else
			{
				XoneDataObject refObj = null;
				XoneDataCollection coll = obj.Contents(contentsName);
				if(coll == null)
				{
					return false;
				}
				else
				{
					// A String tag is looked up as a key and anything else is cast to Integer as
					// an index; any other type fails the cast and ends in the outer catch, which
					// returns false.
					if(nID instanceof String)
					{
						refObj = coll.get((String)nID);
					}
					else
					{
						refObj = coll.get((Integer)nID);
					}
					if(refObj==null)return false;
					else
					{
						try
						{
							// The position counts the header row, so a click on position 3
							// highlights item 2. onChildClick passes childPosition+1 so that the
							// result is childPosition.
							_selectedItem = position-1;//Resta la cabecera para que la selección sea correcta
							_listAdapter.setSelectedItem(_selectedItem);						
							// The node runs on its own thread, so the click handler returns at
							// once.
							new Thread(new EditViewExecuteNode(
									_app,								
									_parentEdit,
									refObj,
									_handler,
									"selecteditem")).start();
							return true;
						}
						catch(Exception ex)
						{
							ErrorsJobs.ErrorMessage(((EditContentView)_parent).get_Handler(), "",ex,_objItem.getOwnerApp());
							return true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> lAdapter, View v, int position, long id) {
		try
		{
			// Marks this control as the focused one before acting. The editor is opened only when
			// no selected-item action ran and the control is enabled; any failure, including a
			// context that is not an EditView, is swallowed.
			setIsViewSelected(getSelectedView());
			// Nos abre el objeto que sea con EditItem
			final Object nID = v.getTag();
			// Opening, creating and editing all start the editor with request code ACTIVITY_EDIT_ITEM.
			if (ExecuteSelectedItem(_objItem, _contentsName, position, nID)==false
				&&  _enable)
			{
				
				((EditView)_context).setViewSelected(this);
				((EditView)_context).setPropSelected(_propName);
				
				Intent intent = new Intent(_context, EditView.class);
				intent.setAction(Intent.ACTION_MAIN);
			    intent.putExtra("contentName", _contentsName);
			    intent.putExtra("parentID", ((EditContentView)_parent).getEditViewParent().getActivityID());
			    intent.putExtra("saveandquit", true);
			    // An existing record is passed by key when its tag is a String, and otherwise by
			    // position as index.
			    if(nID instanceof String)
			    {
			    	intent.putExtra("ID", (String)nID);
			    }
			    else
			    {
			    	intent.putExtra("index", (Integer)nID);	
			    }
				((EditView)_context).startActivityForResult(intent,Utils.ACTIVITY_EDIT_ITEM);
			}							
		}
		catch(Exception e)
		{
			
		}
	}	
	/**
	 * Only the two header buttons reach this method. The new button opens an empty editor with
	 * newobject set, and does nothing while the control is disabled.
	 */
	@Override
	public void onClick(View v) {
		//Solo pincha in nuevo en el boton +
		int id = v.getId();
		if(id == R.id.contentnewobjectbutton)
		{
			if (_enable){
						
				((EditView)_context).setViewSelected(this);
				((EditView)_context).setPropSelected(_propName);
				
				Intent intent = new Intent(_context, EditView.class);
				intent.setAction(Intent.ACTION_MAIN);
			    intent.putExtra("contentName", _contentsName);
			    intent.putExtra("parentID", ((EditContentView)_parent).getEditViewParent().getActivityID());
			    intent.putExtra("newobject", true);
			    intent.putExtra("saveandquit", true);
				((EditView)_context).startActivityForResult(intent,Utils.ACTIVITY_EDIT_ITEM);
			}
		}
		else if(id == R.id.contentrefresh)
		{
			Refresh();
		}
	}	
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	/**
	 * Touch handling is passed straight to ExpandableListView.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return super.onTouchEvent(ev);
	}
	
	   @Override
	    public boolean onInterceptTouchEvent(MotionEvent ev) {
	        return super.onInterceptTouchEvent(ev);
	    }
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {		
		
	}	
	//******************************************************************OPCIONES DE PRESIONADO POR MUCHO TIEMPO**************************************************
	private final static String KEY_PRESS_ACTION_TITLE	 			= "title";
	/**
	 * Keys of each long-press option map: the title is shown by the SimpleAdapter, and the mask
	 * picks the action.
	 */
	private final static String KEY_PRESS_ACTION_MASK				= "mask";
	
	// Bits de la máscara de edición de la colección
	private final static int ObjEdit1 = 0x00000001;
	private final static int ObjEdit2 = 0x00000002;
	private final static int ObjDelete = 0x00000004;
	private final static int ObjView = 0x00000200;
	
	/**
	 * Adds one menu entry map that holds its visible title and the mask bit that selects its
	 * action.
	 */
	private static void createLongPressItem(List<Map<String,Object>> lst,String value,int mask){
		Map<String,Object> temp = new HashMap<String,Object>();
		temp.put(KEY_PRESS_ACTION_TITLE, value);
		temp.put(KEY_PRESS_ACTION_MASK, mask);
		lst.add(temp);
	}
	
	/**
	 * Builds the long-press options in the fixed order view, edit, delete, each only when the
	 * control is enabled and its bit is set in _CollMask. It returns null rather than an empty
	 * list when nothing qualifies, and showLongPressDialog uses that to skip the dialog. For
	 * example, a mask of 6 (0b110) yields edit and delete.
	 */
	private List<Map<String,Object>> createLongPressOptionFromMask(){
        try
        {
        	List<Map<String,Object>> propList = new ArrayList<Map<String, Object>>(); 
        	if(_enable && (_CollMask & ObjView)>0)
        		createLongPressItem(propList,getResources().getString(R.string.view),ObjView);
        	
        	if(_enable && (_CollMask & ObjEdit2)>0)
        		createLongPressItem(propList,getResources().getString(R.string.edit),ObjEdit2);
        	
        	if(_enable && (_CollMask & ObjDelete)>0)
        		createLongPressItem(propList,getResources().getString(R.string.delete),ObjDelete);

			if (propList.size() > 0) {

				return propList;

			}

        }
        catch(Exception xe)
        {
        	xe.printStackTrace();            
        }
        return null;
	}
	/**
	 * Handled as a no-op in doLongPressItemSelectedAction; createLongPressOptionFromMask never
	 * adds an entry with this mask.
	 */
	private final static int ObjEx1 = 0x00000100;
	/**
	 * Reads the mask of the chosen entry from its adapter map and runs the matching action on
	 * _longPressID. View and edit both open the editor.
	 */
	private void doLongPressItemSelectedAction(SimpleAdapter simple,int which)
	{
		Map<String,Object> mproperty = (Map<String,Object>)simple.getItem(which);
		int mask = (Integer)mproperty.get(KEY_PRESS_ACTION_MASK);
		switch(mask)
		{
		case ObjView:
			editItem(_longPressID);
			break;
		case ObjDelete:
			removeItem();
			break;
		case ObjEdit2:
			editItem(_longPressID);
			break;
		case ObjEx1:
			break;
		}		
	}	
	/**
	 * Opens EditView for an existing record in the same way onItemClick does, but without the
	 * selected-item check. It does nothing while disabled and swallows any error.
	 */
	private void editItem(Object nID) {

		try {

			if (_enable) {

				((EditView) _context).setViewSelected(this);
				((EditView) _context).setPropSelected(_propName);

				Intent intent = new Intent(_context, EditView.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.putExtra("contentName", _contentsName);
				intent.putExtra("parentID", ((EditContentView) _parent).getEditViewParent().getActivityID());
				intent.putExtra("saveandquit", true);

				if (nID instanceof String) {

					intent.putExtra("ID", (String) nID);

				} else {

					intent.putExtra("index", (Integer) nID);

				}

				((EditView) _context).startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
			}

		} catch (Exception ignored) {
		}
	}	
	/**
	 * Asks for confirmation first. The deletion happens only in the positive button's listener,
	 * which reads _longPressID when the button is pressed.
	 */
	private void removeItem()
	{
		final EditView parent = (EditView)_context;
		AlertDialog.Builder bld = new AlertDialog.Builder(parent);
		bld.setIcon(android.R.drawable.ic_dialog_alert);
		bld.setTitle(getResources().getString(R.string.delete));
		bld.setMessage(getResources().getString(R.string.deletequestion));
		bld.setPositiveButton(parent.getString(R.string.aceptar),new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(
			      DialogInterface dialog, int whichButton)
			{
				if(_longPressID!=null)
				{
					try
					{
						XoneDataCollection coll = _objItem.Contents(_contentsName);
						// A String tag deletes by key and an Integer tag removes by index. The
						// list is then reloaded so the rows shown match the collection.
						if(_longPressID instanceof String)coll.DeleteItem(((String)_longPressID));
						else coll.RemoveItem(((Integer)_longPressID).intValue());							
						_longPressID = null;
						Refresh();
					}
					catch(Exception e)
					{
						ErrorsJobs.ErrorMessage(((EditContentView)_parent).get_Handler(), "Error",e,_objItem.getOwnerApp());
					}					
				}				
				dialog.dismiss();					
			}
		    }
		  );
		bld.setNegativeButton(parent.getString(R.string.cancel),new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(
			      DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();					
			}
		    }
		  );		    
		AlertDialog alert = bld.create();
		alert.setOwnerActivity(parent);   
		alert.show();
		
	}	
	/**
	 * The option list is built once to test for emptiness and again for the adapter; both builds
	 * read the same _enable and _CollMask. No item is preselected (-1), and choosing one runs its
	 * action and closes the dialog. The context must be an Activity.
	 */
	private void showLongPressDialog(){
		if (createLongPressOptionFromMask() == null) return;

		String sTitle = _context.getResources().getString(R.string.selectoption);
		
		AlertDialog alert = new AlertDialog.Builder(_context)
				.setTitle(sTitle)
				.setSingleChoiceItems(
						new SimpleAdapter(
								_context,
								createLongPressOptionFromMask(),
								R.layout.simple_list_item_1,
								new String[]{KEY_PRESS_ACTION_TITLE},
								new int[]{android.R.id.text1}						
						),
						-1,
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								try
								{
									ListView lv = ((AlertDialog)dialog).getListView();
									doLongPressItemSelectedAction((SimpleAdapter)lv.getAdapter(),which);
									dialog.dismiss();
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}															
							}
							}          
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(
							DialogInterface dialog) {
						
					}
				})				
				.create();		
		alert.setOwnerActivity((Activity)_context);   
		alert.show();
	} 
	/**
	 * Rows without a tag return false, so the long press is not consumed. Otherwise the tag is
	 * remembered for the chosen action, and any exception still consumes the event.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		try
		{
			Object nID = view.getTag();
			if(nID==null)return false;
			else
			{
				_longPressID = nID;
				showLongPressDialog();
			}
			return true;
		}
		catch(Exception e)
		{
			return true;
		}
		
	}	
	//Cosas para implementar IList
	
	private CopyOnWriteArrayList<IListItem> _listItems;
	private String _filter;
	private List<PropData> _listPropData;
	/**
	 * Set through setlastIndexObjectView and read by updateFooterState, where 0 selects the
	 * no-data footer.
	 */
	private int _lastIndexObjectView;
	private LinearLayout _footerview;
	private Boolean _recordsEOF;
	@Override
	public boolean getIsListViewRefreshing() {
		return _isListViewRefreshing;
	}
	private Boolean _isListViewRefreshing;
	@Override
	public CopyOnWriteArrayList<IListItem> getListItems() {
		return _listItems;
	}
	@Override
	public LinearLayout getfooterview() {
		return _footerview;
	}
	public xoneExpandableListAdapter getlistAdapter() {
		return _listAdapter;
	}
	@Override
	public boolean getrecordsEOF() {
		return _recordsEOF;
	}
	@Override
	public int getlastIndexObjectView() {
		return _lastIndexObjectView;
	}
	@Override
	public Context getListViewContext() {
		return this.getContext();
	}
	@Override
	public String getFilter() {
		return _filter;
	}
	@Override
	public List<PropData> getlistPropData() {
		return _listPropData;
	}
	@Override
	public void setListItems(CopyOnWriteArrayList<IListItem> listItems) {
		_listItems = listItems;
	}
	@Override
	public void setIsListViewRefreshing(boolean b) {
		_isListViewRefreshing = b;
	}
	@Override
	public void setlastIndexObjectView(int lastIndexObjectView) {
		
		_lastIndexObjectView = lastIndexObjectView;
	}
	@Override
	public void setrecordsEOF(boolean b) {
		_recordsEOF = b;
	}
	private Boolean _isAsyncTaskExecuting;
	@Override
	public void setisAsyncTaskExecuting(Boolean isAsyncTaskExecuting) {
		_isAsyncTaskExecuting = isAsyncTaskExecuting;
	}
	@Override
	public boolean getisAsyncTaskExecuting() {
		return _isAsyncTaskExecuting;
	}
	/**
	 * Posted through the handler rather than done directly. arg1 DATALIST_ADAPTER_NOTIFY_CHANGE and the "prop" name tell the
	 * receiver which request this is and which control sent it.
	 */
	@Override
	public void RefreshListAdapter(){
		Message msg = this._handler.obtainMessage();
		msg.arg1=Utils.DATALIST_ADAPTER_NOTIFY_CHANGE;
		Bundle bl = new Bundle();
		bl.putString("prop", _propName);
		msg.setData(bl);
		this._handler.sendMessage(msg);		
	}	
	/**
	 * Works like RefreshListAdapter, but with arg1 DATALIST_UPDATE_FOOTER and the footer state in arg2.
	 */
	@Override
	public void RefreshFooter(int state){
		Message msg = this._handler.obtainMessage();
		msg.arg1=Utils.DATALIST_UPDATE_FOOTER;
		msg.arg2=state;
		Bundle bl = new Bundle();
		bl.putString("prop", _propName);
		msg.setData(bl);
		this._handler.sendMessage(msg);		
	}	
	
	/**
	 * State 0 means a block is loading: the list is disabled, and the footer shows a looping
	 * animation and the loading text. Any other state re-enables the list and picks the footer
	 * shape. A last index of 0 shows the no-data text with the image hidden, end of records hides
	 * the footer and shrinks it to 5 px, and otherwise the footer is shown at its natural height.
	 * The adapter is then notified unless an exception was caught first.
	 */
	@Override
	public void updateFooterState(int nstate)
	{
		switch(nstate)
		{
		case 0:
			this.setEnabled(false);
			if(this.getfooterview()!=null)
			{
				ImageView v= (ImageView)this.getfooterview().findViewById(R.id.footerimg);
				if(v!=null)
				{
					// Animación de carga en el footer
					Animation animation = new TranslateAnimation(  
					        0,  
					        0,  
					        -36,  
					        0);
					// The image slides down from 36 px above its place over one second and repeats
					// until a later state detaches the animation.
					animation.setRepeatCount(-1);
					animation.setDuration(1000);
					v.setAnimation(animation);
					
					}
				TextView txt = (TextView)this.getfooterview().findViewById(R.id.footertxt);
				if(txt!=null)
				{
					txt.setText(this.getListViewContext().getString(R.string.loading));
				}
			}
			
			break;
		default:
			this.setEnabled(true);
			try
			{
			
			if(this.getlastIndexObjectView()==0)
			{
				if(this.getfooterview()!=null)
				{
					
					this.getfooterview().setVisibility(View.VISIBLE);
					ImageView v= (ImageView)this.getfooterview().findViewById(R.id.footerimg);
					if(v!=null)
					{
						if(v.getAnimation()!=null)
						{
							v.getAnimation().setDuration(0);
							v.setAnimation(null);
						}
						v.setVisibility(View.GONE);
						}
					TextView txt = (TextView)this.getfooterview().findViewById(R.id.footertxt);
					if(txt!=null)
					{
						
						txt.setText(this.getListViewContext().getString(R.string.nodata));
						
					}
				}
				
			}
			else if(this.getrecordsEOF())
			{
				if(this.getfooterview()!=null)
				{
					this.getfooterview().setVisibility(View.GONE);
					ViewGroup.LayoutParams ly = this.getfooterview().getLayoutParams();
					ly.height = 5;
					this.getfooterview().setLayoutParams(ly);
					ImageView v= (ImageView)this.getfooterview().findViewById(R.id.footerimg);
					if(v!=null)
					{
						if(v.getAnimation()!=null)
						{
							v.getAnimation().setDuration(0);
							v.setAnimation(null);
						}
					}
				}
			}
			else
			if(this.getfooterview()!=null)
				{
						this.getfooterview().setVisibility(View.VISIBLE);
						ViewGroup.LayoutParams ly = this.getfooterview().getLayoutParams();
						ly.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						this.getfooterview().setLayoutParams(ly);
				}
			this.getlistAdapter().notifyDataSetChanged();
			}
			catch(Exception _e)
			{
				_e.printStackTrace();
			}
		}
	}

	@Override
	public CopyOnWriteArrayList<List<PropData>> getChildsPropData() {
		
		return _listChildsPropData;
	}
	private CopyOnWriteArrayList<List<PropData>> _listChildsPropData;
	/**
	 * Keeps at most one group open by collapsing all the others. Children are loaded only when the
	 * adapter reports none for the group, the group index exists in the collection, and a child
	 * content name is known. The child column list is taken from the first group loaded and reused
	 * at index 0 for every group, as all groups read the same child content name.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		try {
			for (int i=0; i<_listAdapter.getGroupCount(); i++) {
				if (i!=groupPosition) { // Cierra los demás grupos
					this.collapseGroup(i);
				}
			}
			
			if (_listAdapter.getChildrenCount(groupPosition)<=0) {

				XoneDataCollection coll =_objItem.Contents(_contentsName);
				if(coll.getCount()>groupPosition)
				{
					if(_SubItemsThread==null)_SubItemsThread=new CopyOnWriteArrayList<loadExpandableRunnable>();
					if(_SubItemsThread!=null)
					{
						XoneDataObject obj = coll.get(groupPosition);
						loadExpandableRunnable _loadItemsThread;
						if (!TextUtils.isEmpty(_contentChildName)) {
							XoneDataCollection content = obj.Contents(_contentChildName);
							// A fresh child list is attached to the group item and handed to the
							// loader that is posted 100 ms later.
							_listItems.get(groupPosition).setChilds(new CopyOnWriteArrayList<IListItem>());
							if (_listChildsPropData == null) {
								_listChildsPropData = new CopyOnWriteArrayList<List<PropData>>();
							}
							if (_listChildsPropData.size() == 0) {
								_listChildsPropData.add(CollectionViewUtils.getListNodes(content, Utils.MASK_CONTENT_VISIBLE));
							}
							_loadItemsThread = new loadExpandableRunnable(_handler, this, _listItems.get(groupPosition).getChilds(), _listChildsPropData.get(0), content, true, MAX_RECORD_BLOCK);
							_handler.postDelayed(_loadItemsThread, 100);
						}
					}
				}

			}
		}
		catch(XoneGenericException _e)
		{
			_e.printStackTrace();
		}
		
	}
	/**
	 * Returning false lets ExpandableListView expand or collapse the group as usual after focus is
	 * set.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		setIsViewSelected(getSelectedView());
		return false;		
	}
	/**
	 * Looks up the group record by groupPosition and the child by its row tag in that record's
	 * child collection. It returns true on every handled path, including early exits, and false
	 * only after an exception was printed.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

		try {

			setIsViewSelected(getSelectedView());

			final Object nID = v.getTag();
			XoneDataCollection coll = _objItem.Contents(_contentsName);
			if (coll == null) return true;

			XoneDataObject objItem = coll.get(groupPosition);
			if (objItem == null)return true;
			// A group record whose first contents collection is null ends here without opening
			// anything.
			if (objItem.Contents(0) == null)return true;
			if (TextUtils.isEmpty(_contentChildName))return true;

			// The selected-item node is looked up on the group record's child collection, not on
			// _objItem.
			if (ExecuteSelectedItem(objItem, _contentChildName, childPosition + 1, nID) == false && _enable)
			{

				((EditView) _context).setViewSelected(this);
				((EditView) _context).setPropSelected(_propName);

				// The child belongs to the group's own contents, so it is handed over under a fresh
				// random key, which the editor takes and drops.
				XoneDataCollection childColl = objItem.Contents(_contentChildName);
				XoneDataObject objChild = (nID instanceof String) ? childColl.get((String) nID) : childColl.get((Integer) nID);
				Integer objectId = xoneApp.getRandomNumberGenerator().nextInt();
				xoneApp.getApplication().pushObject(objChild, objectId);

				Intent intent = new Intent(_context, EditView.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.putExtra("collname", childColl.getName());
				intent.putExtra("pushobject", true);
				intent.putExtra("parentID", objectId);
				intent.putExtra("saveandquit", true);

				if (nID instanceof String) {

					intent.putExtra("ID",(String) nID);

				} else {

					intent.putExtra("index",(Integer) nID);

				}

				((EditView) _context).startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);

			}

			return true;

		}catch(Exception e){

			e.printStackTrace();

		}

		return false;

	}
	@Override
	public void onGroupCollapse(int groupPosition) {
		
	}
	@Override
	public void doResultMapColl(Intent data) {
		
	}
	
	@Override
	public Activity getParentActivity() {
		return null;
	}
	/**
	 * The argument is ignored. The previous focus owner is updated first, then this control and
	 * its property name are marked as selected in the EditView.
	 */
	@Override
	public void setIsViewSelected(View viewSelected) {
		// Hay que actualizar el foco de la última primero.
		((EditView)_context).updateLastFoscusView();
				
		((EditView)_context).setViewSelected(this);
		((EditView)_context).setPropSelected(this._propName);
	}
	/**
	 * Works like the one-argument form, but the previous focus view is updated only when doUpdate
	 * is true.
	 */
	@Override
	public void setIsViewSelected(View viewSelected, boolean doUpdate) {
		// Hay que actualizar el foco de la última primero.
		if (doUpdate)
			((EditView)_context).updateLastFoscusView();
				
		((EditView)_context).setViewSelected(this);
		((EditView)_context).setPropSelected(this._propName);
	}
	/**
	 * No selected object is tracked by this control, so callers always get null.
	 */
	@Override
	public XoneDataObject getSelectedObject() {
		return null;
	}
	@Override
	public void setCurrentViewDataValue(Object[] value, Boolean bForceRefresh) {
		
	}
	@Override
	public void setCurrentDateTimeValue(String sdate, String stime, Boolean bForceRefresh) {
	}
	
	@Override
	public void RefreshCurrentItem() throws Exception {
		
	}
	@Override
	public void RefreshItem(int nPosition) throws Exception {
		
	}
	@Override
	public String getSelectedProperty() {
		return null;
	}
	@Override
	public void setCurrentViewDataValue(String sProp, Object[] value,
			Boolean bForceRefresh) {
		
	}

	@Override
	public int getXOneWidth() {
		return -666;
	}
	@Override
	public int getXOneHeight() {
		return -666;
	}
	@Override
	public String getCellImgBK()
	{
		return null;
	}
}
