/*
 * Shows one data collection, named by the "collname" intent extra, as a list with an optional
 * toolbar header, an advanced-filter drawer, a sort panel and a loading footer. onCreate builds
 * these views from collection properties and the "mask" extra, then startProgressThread posts a
 * loadCollectionRunnable on the weak handler with a ListDataHolder and a block size of
 * MAX_RECORD_BLOCK, and getMoreRecords posts further blocks. Updates from loaders, tasks and error
 * reporting reach the UI as messages to WeakHandler, whose codes trigger re-sorting, adapter and
 * footer refreshes, info dialogs and error handling. Taps and long presses open EditView for a
 * row's record ID in edit or read-only mode according to the bits of _CollMask, and the returned
 * result can start a reload. The incoming link filter is merged into the collection while the
 * activity is started and the collection's own link filter is restored in onStop.
 */
package com.pelvera.android.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.asynctask.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.datastructures.ActionBarDefinition;
import com.pelvera.android.framework.datastructures.NavigationDrawerDefinition;
import com.pelvera.android.framework.mainlistviews.MainListCollItem;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneViewDispatcher;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListDataHolder;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.list.interfaces.IListItem;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import eu.erikw.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class MainListCollection extends XoneBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		ICollectionListView 		
{
	/**
	 * Created during field initialisation on the main thread, so every message and every posted
	 * loader runs on the UI thread. Loaders, async tasks, ErrorsJobs and the adapter all receive
	 * this same handler.
	 */
	final Handler handler = new WeakHandler(this);
	
	/**
	 * Holds the activity through a weak reference; handleMessage is given the activity as
	 * "reference" and uses only that, never the outer instance.
	 */
	static class WeakHandler extends WeakReferenceHandler<MainListCollection>  {
		public WeakHandler(MainListCollection reference) { super(reference); }

		@Override 
        protected void handleMessage(MainListCollection reference, Message msg) 
		{
			try
			{
				int code; 
				String title; 
				String message;
				// The code is read from "what", falling back to arg1 when "what" is 0;
				// RefreshListAdapter and RefreshFooter put their codes in arg1, so both styles of
				// message reach the same cases.
				switch (msg.what != 0 ? msg.what : msg.arg1)
				{	
				case Utils.SORT_LISTVIEW:
					// Sets the new sort order on the shared collection and restarts a full load,
					// so the rows come back in the new order from the first block.
					String sort = msg.getData().getString("sort");
					xoneApp.getAndroidFrameworkApplication().appData().GetCollection(reference._collName).setSort(sort);
					reference.startProgressThread();
					break;
					
				case Utils.REFRESH_LISTVIEW:
					// The flag is raised only around the notify call, so code that checks
					// getIsListViewRefreshing during that call sees true and sees false
					// afterwards.
					reference._isListViewRefreshing = true;
					reference.notifyAdapterDataChange();
					reference._isListViewRefreshing = false;
					
					break;
					
				case Utils.SHOW_INFO_MESSAGE:
					code = msg.getData().getInt("code");
					title = msg.getData().getString("title");
					message = msg.getData().getString("message");
					
					AlertDialog.Builder bld = new AlertDialog.Builder(reference);
					
					// Code 0 gets the info icon and any other code the alert icon; the title is
					// only set when it is non-empty.
					if (code == 0) {
						bld.setIcon(android.R.drawable.ic_dialog_info);
					}
					else {
						bld.setIcon(android.R.drawable.ic_dialog_alert);
					}
					
					if (!StringUtils.IsEmptyString(title))
					{
						bld.setTitle(title);
					}
			
					bld.setMessage(message);
					bld.setPositiveButton(reference.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							dialog.dismiss();
						}
					});
					
					AlertDialog alert = bld.create();
					
					// Ties the dialog to this activity, the instance that got the message.
					alert.setOwnerActivity(reference);
					alert.show();
					
					break;	
					
				case Utils.HANDLE_ERRORS:
					code = msg.getData().getInt("code");
					title = msg.getData().getString("title");
					message = msg.getData().getString("message");
					
					// HandleErrors may finish the activity when the message carries an exit
					// marker.
					reference.HandleErrors(code, title, message);
					
					break;
				
				case Utils.GET_MORE_RECORDS:
					reference.getMoreRecords();
					
					break;
				
				case Utils.DATALIST_ADAPTER_NOTIFY_CHANGE:
					reference.listAdapterNotifyChange();
					break;
				case Utils.DATALIST_UPDATE_FOOTER:
					// The footer state travels in arg2, filled in by RefreshFooter.
					reference.UpdateContentFooter(msg.arg2);
					break;
				}
			}
			catch (Exception ex)
			{
				// Any exception thrown by a case is printed and dropped, so one failing message
				// does not stop later messages from being handled.
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Built from the collection name in onCreate before super.onCreate, because it decides whether
	 * a window feature must be requested first.
	 */
	private ActionBarDefinition theActionBar;
	
	/**
	 * Bit mask of permitted operations, read from the "mask" intent extra with 0xFF as default; it
	 * is tested against Utils.MENU_MASK_* bits for view, edit, delete, filtering and the
	 * collection menu, and bit 1 for creating records.
	 */
	private int _CollMask;
	public String _collName;
	private SlidingDrawer _filterSlider;
	/**
	 * True only when the collection defines an "asfilter" node and the mask allows filtering; it
	 * adds the filter drawer and hides the header search box.
	 */
	private Boolean _hasASFilter;

	private RelativeLayout _headerview;
	private LinearLayout _footerview;
	private ListDataHolder collCSSHolder; 
	
	/**
	 * True while the filter drawer is open; item taps and long presses are ignored meanwhile.
	 */
	protected Boolean  _isFilterSlideShow;
	/**
	 * Record ID of the row last long-pressed; the long-press dialog's view, edit and delete
	 * actions act on it, and a successful delete clears it.
	 */
	private String _longPressID;
	/**
	 * True while the long-press option dialog is showing, so a regular item click cannot also open
	 * a record; reset on choosing an option or cancelling.
	 */
	protected Boolean _longClickExecute;
	/**
	 * Free-text or built filter handed to loaders through getFilter; set from the "filter" extra,
	 * the header search box, the filter drawer or applyFilter.
	 */
	private String _filter;
	private String _Linkfilter;
	private String _OldLinkfilter;
	private boolean _linkfilterapplied;

	/**
	 * Guard that allows only one EditView launch at a time; cleared when the edit result returns
	 * or the launch fails.
	 */
	private Boolean _isEditOneObject;
	private Boolean _isListViewRefreshing;
	
	/**
	 * Set by the loader through setlastIndexObjectView; updateFooterState treats 0 as "no data
	 * loaded".
	 */
	public int _lastIndexObjectView;
	/**
	 * Set through setrecordsEOF; when true, updateFooterState hides the footer because no further
	 * block remains.
	 */
	public Boolean _recordsEOF;
	private Boolean _isAsyncTaskExecuting;
	public MainListViewCustom _MainListCustom;
	/**
	 * The single pending loader; every start or continuation removes the previous one from the
	 * handler before posting a new one.
	 */
	private loadCollectionRunnable _loadDataThread;
	
	private xoneListAdapter _listAdapter;
	private List<PropData> _listPropData;
	/**
	 * Copy-on-write, so iterators work on a snapshot and a reader does not get
	 * ConcurrentModificationException while items are added or the list is replaced.
	 */
	private CopyOnWriteArrayList<IListItem> _listItems;
	private List<PropData> _listHeader;
	
	private int _screenHeight;
	private int _screenWidth;
	
	/**
	 * Block size for each load, taken from the "records-limit" property with 100 as default; for
	 * example "50" loads fifty records per block.
	 */
	private int MAX_RECORD_BLOCK;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		_collName = getIntent().getStringExtra("collname");
		theActionBar = new ActionBarDefinition(_collName);
		
		// requestWindowFeature must run before any content is set, which is why this block comes
		// before super.onCreate and setContentView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			if (theActionBar.isActionBarPresent())
			{
				theActionBar.createActionBar(this);
			}
			else
			{
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
		}
		
		super.onCreate(savedInstanceState);
		
		_filter = Utils.getSafeStringIntentExtra(this.getIntent(), "filter");
		_Linkfilter = Utils.getSafeStringIntentExtra(this.getIntent(), "linkfilter"); 
		
		_longPressID = null;
		_filterSlider = null;
		_isFilterSlideShow= false;
		_linkfilterapplied = false;
		_isEditOneObject = false;
		_longClickExecute = false;
		_isListViewRefreshing = false;
		_lastIndexObjectView = 0;
		_recordsEOF = false;
		
		// The list is created in code and later added into R.id.mainlistview; its id R.id.mainlist
		// is how notifyAdapterDataChange finds it again.
		_MainListCustom = new MainListViewCustom(this);
		// The divider drawable is removed but a 4 dp divider height is kept, leaving a gap between
		// rows.
		_MainListCustom.setDivider(null);
		_MainListCustom.setDividerHeight(Utils.convertFromDIPtoPixel(this.getApplicationContext(), 4));
		_MainListCustom.setSelector(R.drawable.listselectortemplate);
		_MainListCustom.setId(R.id.mainlist);
		
		// Usable height excludes the status bar; both sizes are passed to the adapter and header
		// item for layout.
		_screenHeight = getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow());
		_screenWidth = getResources().getDisplayMetrics().widthPixels;
		ControlsUtils.setScreenOrientation(this, xoneApp.getAndroidFrameworkApplication().getScreenOrientation());
		
		NavigationDrawerDefinition theNavigationDrawer = new NavigationDrawerDefinition(_collName);
		if (theNavigationDrawer.isNavigationDrawerPresent())
		{
			setContentView(R.layout.mainlistcollectionwithnavigationdrawer);
			theNavigationDrawer.createNavigationDrawer(this);
		}
		else
		{
			setContentView(R.layout.mainlistcollection);
		}
		
		
		RelativeLayout mainRelativeLayout = (RelativeLayout)findViewById(R.id.mainlistview);
		mainRelativeLayout.addView(_MainListCustom, -1, -1);
		// On a fresh instance the field is still null and a new list is made; an existing list is
		// emptied and the adapter told about it.
		if (_listItems != null)
		{
			_listItems.clear();
			notifyAdapterDataChange();
		}
		else 
		{
			_listItems = new CopyOnWriteArrayList<IListItem>();
		}
 
		XoneDataCollection coll;

		try
		{
			// Without application data or a collection name nothing can be shown, so the activity
			// finishes before building anything else.
			if (xoneApp.getAndroidFrameworkApplication().appData() == null || _collName == null)
			{
				if (xoneApp.getAndroidFrameworkApplication().appData() == null)
				{
					Utils.DebugLog("XoneAndroidFramework", "_appData == null");
				}
				
				if (_collName == null)
				{
					Utils.DebugLog("XoneAndroidFramework", "_collName == null");
				}
				
				finish();
				return;
			}
	
			// An unknown collection name also finishes the activity at once.
			coll = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName);
			
			if (coll == null) {
				finish();
				return;
			}
	
			if (_listPropData == null)
			{
				_listPropData = new ArrayList<PropData>();
			}
			else
			{
				_listPropData.clear();
			}
			
			// Pull-to-refresh stays off unless the collection property parses as true.
			_MainListCustom.bEnablePullToRefresh = StringUtils.ParseBoolValue(coll.CollPropertyValue("pull-to-refresh"), false);
			
			// The collection's own link filter is saved before applyLinkFilter replaces it, so
			// restoreLinkFilter can put it back.
			_OldLinkfilter= coll.CollPropertyValue("linkfilter");
			
			this.applyLinkFilter();
		
			// Row columns are the visible property nodes; header columns are the visible nodes
			// selected by their "grid-header" attribute, and their presence decides whether the
			// sort panel is built.
			_listPropData = CollectionViewUtils.getListNodes(coll, Utils.MASK_LIST_VISIBLE);
			_listHeader = CollectionViewUtils.getListNodes(coll, Utils.MASK_LIST_VISIBLE, "grid-header", "true", "false");
			
			_CollMask = 0xFF;
			String editMask = null;
			

	    	try {
	    		if (StringUtils.IsEmptyString(editMask))
	    		{
	    			// With no edit mask the mask comes from the intent, defaulting to 0xFF so all
	    			// eight low bits, and with them every bit test below, pass.
	    			this._CollMask = this.getIntent().getIntExtra("mask", 0xFF);
	    		} 
	    		else
	    		{	
		    		this._CollMask = Integer.valueOf(editMask);
	    		}
			}
	    	catch (Exception ex) 
	    	{
	    		ex.printStackTrace();
	    	}
	    	
	    	MAX_RECORD_BLOCK = Utils.getIntegerValue(coll.CollPropertyValue("records-limit"), 100);

	    	int backgroundColor;
	    	final String bgColor = coll.CollPropertyValue("bgcolor");
	    	// An empty "bgcolor" gives white; otherwise Color.parseColor is used, which throws for
	    	// an unrecognised value, and the outer catch then finishes the activity.
	    	if (TextUtils.isEmpty(bgColor))
			{
				backgroundColor = Color.WHITE;
			}
			else
			{
				backgroundColor = Color.parseColor(bgColor);
			}
	    	_MainListCustom.setBackgroundColor(backgroundColor);
	    	mainRelativeLayout.setBackgroundColor(backgroundColor);
	    	

	    	_hasASFilter = false;
	
	    	// The filter drawer is built only when both conditions hold; the same result later
	    	// decides which header controls are shown.
	    	if (coll.getProperties().SelectSingleNode("asfilter") != null
	    			&& Utils.checkMask(_CollMask, Utils.MENU_MASK_FILTRAR))
	    	{
	    		_hasASFilter = true;		
	    		RelativeLayout rl = (RelativeLayout) findViewById(R.id.mainlistview);
	    		if (rl != null)
	    		{
		    		// The drawer is inflated, the filter form is inserted at index 0 of its
		    		// content above the filter button, and the drawer is aligned to the bottom of
		    		// the main layout.
		    		_filterSlider = (SlidingDrawer) View.inflate (this, R.layout.asfiltertemplate, null);
		    		LinearLayout  slideContent = (LinearLayout) _filterSlider.findViewById(R.id.asfiltercontentLayout);
		    		if (slideContent != null)
		    		{
		    			View v = new XoneASFilter(this, coll);
		    			
		    			final Button btfilter = (Button)slideContent.findViewById(R.id.asfilterbutton);
		    			btfilter.setOnClickListener(this);
		    			
		    			slideContent.addView(v, 0,
		    					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		    		
		    			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    			rl.addView(_filterSlider, lp);
		    			
		    			// An initial filter is taken from the drawer's fields only when the intent
		    			// supplied none, so an intent filter takes precedence.
		    			if (TextUtils.isEmpty(_filter)) createFilter(slideContent);
		    			
			        	_filterSlider.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() 
			        	{
			    			public void onDrawerOpened() 
			    			{
			    				_isFilterSlideShow = true;
			    				// Disabling the header's direct children while the drawer is open
			    				// keeps toolbar buttons from firing under it.
			    				setEnableToViewInViewGroup(_headerview, false);
			    			}
			    		});
	
			        	_filterSlider.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener()
			        	{
							public void onDrawerClosed() 
							{
								_isFilterSlideShow = false;
								setEnableToViewInViewGroup(_headerview, true);
							}
						});
		    		}
		    		
	    		}
	    	}
	    }
		catch (Exception ex)
		{
			// Any failure while reading collection properties finishes the activity rather than
			// showing a half-built list.
			ex.printStackTrace();
			finish();
			return;
		}
		
		// Must run after _hasASFilter and _CollMask are set, because it reads both to decide which
		// header controls to show.
		addHeaderToListView();
		
		if (_headerview != null)
		{
			// ListView on older platform versions only accepts header and footer views before
			// setAdapter, so both are added first.
			_MainListCustom.addHeaderView(_headerview, null, true);
		}
		
		// The footer is added as not selectable, so taps on it are not delivered as item clicks.
		_MainListCustom.addFooterView(addFooterView(), null, false);
	
		try
		{
			// The adapter receives the handler, the collection, the "edit-inrow" flag (default
			// false) and the screen size computed above.
			_listAdapter =  new xoneListAdapter(handler, this, xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName), this, 0, StringUtils.ParseBoolValue(coll.CollPropertyValue("edit-inrow"), false), _screenWidth, _screenHeight);
			_MainListCustom.setAdapter(_listAdapter);
		}
		catch (Exception ex) {ex.printStackTrace();}
		
		_MainListCustom.setTextFilterEnabled(false);
		_MainListCustom.setOnItemClickListener(this);
		_MainListCustom.setOnItemLongClickListener(this);
			
		
		
		// Posts the first load; pull-to-refresh below restarts it through the overload that hands
		// over the list view.
		this.startProgressThread();

		_MainListCustom.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				MainListCollection.this.startProgressThread(_MainListCustom);
			}
		});
	}

	/**
	 * Removes any pending loader, builds a fresh ListDataHolder from the current property list,
	 * and posts a new loader with the flag true after 50 ms; getMoreRecords reuses this holder and
	 * passes false.
	 */
	private void startProgressThread() {
		stopprogressThread();
		try
		{
			collCSSHolder = new ListDataHolder(getListViewContext(), xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName), getlistPropData(), Utils.MASK_LIST_VISIBLE, false);
			_loadDataThread = new loadCollectionRunnable(handler, this, xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName), true, MAX_RECORD_BLOCK,collCSSHolder);
			handler.postDelayed(_loadDataThread,50);
		}catch (Exception ex) {ex.printStackTrace();}
	}
	
	/**
	 * Same as the private overload, but also hands the pull-to-refresh list view to the loader.
	 */
	public void startProgressThread(MainListViewCustom _mainListViewCustom) {
		stopprogressThread();
		try
		{
			collCSSHolder = new ListDataHolder(getListViewContext(), xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName), getlistPropData(), Utils.MASK_LIST_VISIBLE, false);
			_loadDataThread = new loadCollectionRunnable(handler, this, xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName), true, MAX_RECORD_BLOCK,collCSSHolder, _mainListViewCustom);
			handler.postDelayed(_loadDataThread,50);
		}catch (Exception ex) {ex.printStackTrace();}
	}
	
	/**
	 * Appends the next block with the ListDataHolder built by the last startProgressThread, so a
	 * full load must have been started first; it waits 100 ms before running.
	 */
	public void getMoreRecords() {
		try
		{
			if (_loadDataThread != null) handler.removeCallbacks(_loadDataThread);
			_loadDataThread = new loadCollectionRunnable(handler,this, xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName), false, MAX_RECORD_BLOCK,collCSSHolder);
			handler.postDelayed(_loadDataThread,100);
		}catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Only removes a loader still waiting in the queue; one already running is not interrupted.
	 */
	private void stopprogressThread() 
	{
		if (_loadDataThread != null) 
		{
			handler.removeCallbacks(_loadDataThread);
			_loadDataThread=null;
		}
	}

	private void listAdapterNotifyChange()
	{
		getlistAdapter().notifyDataSetChanged();
	}
	
	private void UpdateContentFooter(int state)
	{
		updateFooterState(state);
	}
	
	/**
	 * Touches direct children only, not nested descendants; a null parent does nothing and
	 * per-child failures are ignored.
	 */
	private static void setEnableToViewInViewGroup(ViewGroup parent, Boolean state)
	{
		if (parent != null)
		{
			for (int i = 0; i < parent.getChildCount(); i++) 
			{
				try
				{ 
					parent.getChildAt(i).setEnabled(state);
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * The sort panel is built only when there are no grid-header columns, only once per header
	 * (checked by its id), placed below the refresh button, and hidden until the sort button shows
	 * it.
	 */
	private void addSortView(RelativeLayout ly)
	{
		try
		{
			if (_listHeader == null || _listHeader.size() <= 0)
			{
				SortListView sort = (SortListView)ly.findViewById(R.id.SortListView);
				if (sort == null)
				{
					SortListView newSort = new SortListView(this, handler, CollectionViewUtils.getListNodes(xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName), 
							Utils.MASK_LIST_VISIBLE, "auto-sort", "true", "true"));
					newSort.setId(R.id.SortListView);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
					lp.addRule(RelativeLayout.BELOW, R.id.mainlistheaderrefresh);
					ly.addView(newSort, lp);
					newSort.setVisibility(View.GONE);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Keeps a reference to the footer, since updateFooterState and getfooterview work on it later.
	 */
	private LinearLayout addFooterView()
	{
		_footerview = (LinearLayout) View.inflate(this, R.layout.mainfooter, null);
		_footerview.setClickable(false);
		_footerview.setFocusableInTouchMode(false);
		return _footerview;
	}
	
	/**
	 * Alignment defaults to "left" and border width to 2, the width being applied as padding on
	 * all four sides; an empty "toolbar-bgcolor" falls back to the company colours.
	 */
	private static void applyFormatToHeader(xoneApp app, XoneDataCollection coll, View ly)
	{
		if (ly != null)
		{
			try
			{
				String sAlign = XoneCSS.getStringValueFromMultiplesValues(coll.CollPropertyValue("toolbar-align"), "left");
				final int nBorderWidth = Utils.getIntegerValue(coll.CollPropertyValue("toolbar-border-width"), 2);
				
				if (TextUtils.isEmpty(coll.CollPropertyValue("toolbar-bgcolor")))
				{
					DrawUtils.drawBackgroundCompanyColors(app.getCompanyColor(),ly );
				}
				else
				{
					ly.setBackgroundDrawable(DrawUtils.getBackgroundColors(UtilsColors.getintColors(coll.CollPropertyValue("toolbar-bgcolor")), 
						1, 
						UtilsColors.getintColor(coll.CollPropertyValue("toolbar-forecolor"), app.getStringCompanyColor()), 
						new float[] {4,4,4,4,4,4,4,4}, 
						4));
				}
						
				if (TextUtils.equals(sAlign, "center"))
				{
					((LinearLayout)ly).setGravity(Gravity.CENTER);
				}
				else if (TextUtils.equals(sAlign, "right"))
				{
					((LinearLayout)ly).setGravity(Gravity.RIGHT);
				}
				else
				{
					((LinearLayout)ly).setGravity(Gravity.LEFT);
				}
				
				ly.setPadding(nBorderWidth, nBorderWidth, nBorderWidth, nBorderWidth);
			}
			catch (Exception ex)
			{}
		}
	}
	
	
	private void addHeaderToListView()
	{
		try
		{
			_headerview = null;
			XoneDataCollection coll = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName);
			// A header is built only when there is a filter drawer or the mask has the
			// collection-menu bit, and "show-toolbar" is not false; otherwise _headerview stays
			// null and no header is added.
			if (_hasASFilter || Utils.checkMask(_CollMask, Utils.MENU_MASK_HASCOLLMENU))
			{
				if (StringUtils.ParseBoolValue(coll.CollPropertyValue("show-toolbar"), true))
				{
					_headerview = (RelativeLayout) View.inflate(this, R.layout.mainlistheader, null);
					if (_headerview != null)
					{
						applyFormatToHeader(xoneApp.getAndroidFrameworkApplication(), coll, _headerview);
						
						addSortView(_headerview);
						
						ImageButton refresh = (ImageButton) _headerview.findViewById(R.id.mainlistheaderrefresh);
						if (refresh != null)
						{
							// Each toolbar button's visibility comes from its
							// "show-toolbar-icon-*" property, defaulting to shown; the new button
							// also needs bit 1 of the mask.
							if (StringUtils.ParseBoolValue(coll.CollPropertyValue("show-toolbar-icon-refresh"), true))
							{
								refresh.setVisibility(View.VISIBLE);
								refresh.setOnClickListener(this);
							}
							else
							{
								refresh.setVisibility(View.GONE);
							}
						}
						
						ImageButton btnew = (ImageButton) _headerview.findViewById(R.id.mainlistheadernew);
						if (btnew != null)
						{				
							if (Utils.checkMask(_CollMask, 1)) 
							{
								if (StringUtils.ParseBoolValue(coll.CollPropertyValue("show-toolbar-icon-new"), true))
								{
									btnew.setVisibility(View.VISIBLE);
									btnew.setBackgroundResource(R.drawable.add_button_48);
									btnew.setOnClickListener(this);
								}
								else
								{
									btnew.setVisibility(View.GONE);
								}
							}
							else 
							{
								btnew.setVisibility(View.GONE);

							}
						}
						
						ImageButton bt = (ImageButton) _headerview.findViewById(R.id.mainlistheadersearchbutton);
						if (bt != null)
						{				
							// With a filter drawer, the drawer replaces searching, so both the
							// search text and its button are hidden.
							if (!_hasASFilter)
							{	
								bt.setVisibility(View.VISIBLE);
								bt.setOnClickListener(this);
							}
							else
							{
								View v = _headerview.findViewById(R.id.mainlistheadersearchtext);
								if (v != null)
								{
									v.setVisibility(View.GONE);
								}
								bt.setVisibility(View.GONE);
							}
						}
						
						ImageButton sortButton = (ImageButton) _headerview.findViewById(R.id.mainlistheadersort);
						if (sortButton != null)
						{				
							if (StringUtils.ParseBoolValue(coll.CollPropertyValue("show-toolbar-icon-sort"), true))
							{
								sortButton.setVisibility(View.VISIBLE);
								sortButton.setOnClickListener(this);
							}
							else
							{
								sortButton.setVisibility(View.GONE);
							}
						}
						
						if (_listHeader != null && _listHeader.size() > 0)
						{
							final LinearLayout lyitems = (LinearLayout)_headerview.findViewById(R.id.mainlistheaderitems);
							// The grid header row reuses the row item view built from the header
							// columns, sized to wrap its content.
							final ListItemProperties item = new ListItemProperties(coll, _listHeader, Utils.MASK_LIST_VISIBLE, true);
							final MainListCollItem vitem  = new MainListCollItem (this, xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName), item, _listHeader, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, _screenWidth, _screenHeight);
							
							lyitems.addView(vitem);
							
							final String bkColor = coll.CollPropertyValue("grid-header-color");
							
							if (!TextUtils.isEmpty(bkColor))
							{
								try
								{
									// A colour that does not parse is printed and the header keeps
									// its previous background.
									int color = Color.parseColor(bkColor);
									DrawUtils.drawBackgroundColors(lyitems, color, color, color);
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}
						}
						
						_headerview.setFocusable(false);
					}	
				}
			}
		} catch (Exception ex)  
		{
			ex.printStackTrace();
		}
	}
	
/*	_OldLinkfilter: Siempre tiene el Linkfilter original de la coleccion.
	_linkfilterapplied: Si True, Se ha aplicado correctamente.
	_Linkfilter = Lo que inicialmente nos entra, puede haber cambiado (se) y no ha sido aplicado*/ 
	
	private void applyLinkFilter()
	{
		try
		{
			// Merges the incoming filter into the collection's own link filter; for example "A=1"
			// with incoming "B=2" gives "A=1 AND (B=2)", and an empty original gives "(B=2)". The
			// flag is set first so restoreLinkFilter knows a change was made.
			if (!TextUtils.isEmpty(_Linkfilter))
			{
				_linkfilterapplied = true;
				StringBuilder bld = new StringBuilder (_OldLinkfilter);
				if (bld.length() > 0) 
				{
					bld.append(" AND ");
				}
				
				bld.append("(");
				bld.append(_Linkfilter);
				bld.append(")");
				
				xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName).setLinkFilter(bld.toString());
				
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	
	private void restoreLinkFilter()
	{
		try
		{
			// Only undoes a filter that was applied, and clears the flag, so a second onStop does
			// nothing until onRestart applies it again.
			if (_linkfilterapplied)
			{
				xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName).setLinkFilter(_OldLinkfilter);
				_linkfilterapplied= false;
			}
		}
		catch (Exception ex)
		{
			try
			{
				ex.printStackTrace();
			}
			catch (Exception ex2)
			{
				ex2.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
				
		// When another screen requested an app exit, this one finishes with the exit result code
		// so the one that started it can react to that code in turn.
		if(xoneApp.getAndroidFrameworkApplication().isExitApp()) 
		{
			setResult(Utils.ACTIVITY_RESULT_CODE_EXITAPP); 
			finish();
		}
		else
		{
			// Registers this activity as current only while resumed; onPause clears it again.
			xoneApp.getAndroidFrameworkApplication().setCurrentActivity(this);
			xoneApp.getAndroidFrameworkApplication().setIsInBackground(false);
			
			mainEntry mMainEntry = xoneApp.getApplication().getMainEntry();					
			if (mMainEntry != null) mMainEntry.resetOnOneOffClickListener();
		}
	}
	
	@Override 
	protected void onUserLeaveHint() 
    {   
        super.onUserLeaveHint();      
        // Marks the app as backgrounded when the user leaves with Home or a similar action.
        xoneApp.getAndroidFrameworkApplication().setIsInBackground(true);
    }
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Re-applies the link filter that onStop restored, keeping it in force only while this
		// activity is started.
		this.applyLinkFilter();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		xoneApp.getAndroidFrameworkApplication().setCurrentActivity(null);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		this.restoreLinkFilter();
	}
	
	@Override 
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{		
		case Utils.ACTIVITY_EDIT_ITEM:
			
			_isEditOneObject = false;
			try
			{

				// After an edit, "autorefresh" (default true) clears the remote map collection if
				// one is configured and reloads the list.
				if (StringUtils.ParseBoolValue(xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName).CollPropertyValue("autorefresh"), true))
				{
					try 
					{
						final String remote = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName).CollPropertyValue("remote-mapcoll");
						if (!TextUtils.isEmpty(remote) && xoneApp.getAndroidFrameworkApplication().appData().GetCollection(remote) != null) 
						{
							xoneApp.getAndroidFrameworkApplication().appData().GetCollection(remote).Clear();
						}
					} catch (Exception ex) {ex.printStackTrace();}
					
					this.startProgressThread();
				}
				// A dirty result means records changed, so replication is started.
				if (resultCode == Utils.ACTIVITY_RESULT_CODE_DIRTY)
				{
					this.startReplicator(false);
				}
			
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	@Override 
	protected void onDestroy ()
	{
		super.onDestroy();
		
		// Pending loaders are removed first so none can run against the views and adapter released
		// below.
		stopprogressThread();
		
		_filterSlider = null;
		_headerview = null;
		
		if (_listItems != null)
		{
			_listItems.clear();
			notifyAdapterDataChange();
		}
		
		_footerview = null;
		
		if (_listPropData != null) 
		{
			_listPropData.clear();
			_listPropData = null;
		}
		
		if (_listAdapter != null)
		{
			_listAdapter.dispose();
			_listAdapter = null;
		}
	}
    
	@Override 
    public void onUserInteraction()
    {
		super.onUserInteraction();
		// The last interaction time is only tracked when inactivity handling is on.
		if (xoneApp.getAndroidFrameworkApplication().getHasInactivity())
		{
			xoneApp.getAndroidFrameworkApplication().setLastUserInteractionTime(Calendar.getInstance());
		}
    }
	
	@Override
    public boolean onCreateOptionsMenu (Menu menu) 
    {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && theActionBar.isActionBarPresent())
		{
			ArrayList<ActionBarDefinition.ActionBarItem> optionsList = theActionBar.getOptionsList();
			for (ActionBarDefinition.ActionBarItem currentActionBarItem : optionsList)
			{
				// Each item's menu id is the hash code of its name; executeMenuAction compares the
				// selected id against each ActionBarItem's getItemId, so the two must agree.
				menu.add(0, currentActionBarItem.getItemName().hashCode(), 0, currentActionBarItem.getItemName());
			}
		}
		return true;
	}

    @Override
    public boolean onOptionsItemSelected (final MenuItem item)
    {
    	if (theActionBar.isActionBarPresent())
		{
    		executeMenuAction(item.getItemId());
		}
    	return super.onOptionsItemSelected(item);
    }
    
    @SuppressLint("NewApi")
	private void executeMenuAction(int nIdMenuItemSelected)
	{
    	try
    	{
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && theActionBar.isActionBarPresent())
			{
				ArrayList<ActionBarDefinition.ActionBarItem> theOptionsList = theActionBar.getOptionsList();
				for (ActionBarDefinition.ActionBarItem currentItem : theOptionsList)
				{
					int nOptionId = currentItem.getItemId();
					if (nOptionId == nIdMenuItemSelected)
					{
						// Only the first item whose id matches is run; an item with no node is
						// logged and ignored.
						final String sNode = currentItem.getNodeToExecute();
						if (TextUtils.isEmpty(sNode))
						{
							Utils.DebugLog("XoneAndroidFramework", "Error, Action Bar item selected but no node" +
									" has been defined for it.");
							return;
						}
						else
						{
							final ExecuteNodeAsyncTask selectedItemNode = new ExecuteNodeAsyncTask(new WeakReference<XoneBaseActivity>(this),
									xoneApp.getAndroidFrameworkApplication().appData().getCurrentCompany(), handler, sNode);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			    			{
								// The serial executor runs this node one after another with other
								// serially executed tasks instead of in parallel.
								selectedItemNode.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			    			}
							else
							{
								selectedItemNode.execute(true);
							}
							break;
						}
					}
				}
			}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
	}

	public synchronized void notifyAdapterDataChange() 
	{
		final ListView ls  = (ListView)((RelativeLayout)findViewById(R.id.mainlistview)).findViewById(R.id.mainlist);
		// Because a header and footer were added, the list usually wraps the adapter in a
		// HeaderViewListAdapter, which is unwrapped before notifying.
		if (ls.getAdapter() != null)
		{	
			if (ls.getAdapter() instanceof xoneListAdapter)
			{
				((xoneListAdapter)ls.getAdapter()).notifyDataSetChanged();
			}
			else if (ls.getAdapter() instanceof HeaderViewListAdapter)
			{
				((xoneListAdapter)((HeaderViewListAdapter)ls.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	private void doLongPressItemSelectedAction(SimpleAdapter simple, int which)
	{
		// Reads back the "mask" entry that createLongPressItem stored for the chosen row, so the
		// action follows the option and not its position.
		final Integer mask = (Integer)((Map<String, Object>)simple.getItem(which)).get("mask");
		
		switch (mask)
		{
		case Utils.MENU_MASK_DELETE:
			removeItem(); 
			break;
		case Utils.MENU_MASK_EDIT:
			editItem(_longPressID, false);
			break;
		case Utils.MENU_MASK_VIEW:
			editItem(_longPressID, true);
			break;
		}
	}
	
	private static void createLongPressItem(List<Map<String, Object>> lst, String value, int mask)
	{
		final Map<String, Object> temp = new HashMap<String, Object>();
		temp.put("title", value);
		temp.put("mask", mask);
		lst.add(temp);
	}
	
	private List<Map<String, Object>> createLongPressOptionFromMask() 
	{
		try
		{
			final  List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			
			// Options are listed in the order view, edit, delete, each only when its bit is set;
			// with none set the method returns null and no dialog is made.
			if ((_CollMask & Utils.MENU_MASK_VIEW) > 0) 		createLongPressItem(list, getResources().getString(R.string.view), Utils.MENU_MASK_VIEW);
			if ((_CollMask & Utils.MENU_MASK_EDIT) > 0)  		createLongPressItem(list, getResources().getString(R.string.edit), Utils.MENU_MASK_EDIT);
			if ((_CollMask & Utils.MENU_MASK_DELETE) > 0)  	createLongPressItem(list, getResources().getString(R.string.delete), Utils.MENU_MASK_DELETE);

			if (list.size() > 0) return list;
		}
		catch (Exception ex) {ex.printStackTrace();}
		return null;
	}

	protected List<Map<String, Object>> getMapColData(String sLinkedField, String sMapCol)
	{
		final List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();
		XoneDataCollection coll;
		
		try
    	{
			coll = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(sMapCol);
	    	
	    	if (coll == null)
	    	{
	    		return null;
	    	}
	    	else
	    	{	
	    		// The map collection's filter is cleared so every record is offered.
	    		coll.setFilter(null);
	    		
	    		final ArrayList<String> lstFields = new ArrayList<String>();
	    		XmlNodeList lstVisible;
	    		// Choice columns are the props whose "visible" attribute is "15"; when there are
	    		// none the linked field alone is used.
	    		lstVisible = coll.getProperties().SelectNodes("prop", "visible", "15");
	    		if (lstVisible == null) 
	    		{
	    			lstFields.add(sLinkedField);
	    		}
	    		else if (lstVisible.count() == 0)
	    		{
	    			lstFields.add(sLinkedField);
	    		}
	    		else
	    		{
	    			for (int i = 0; i < lstVisible.count(); i++)
	    			{
	    				lstFields.add(lstVisible.get(i).getAttrValue("name"));
	    			}
	    		}
	    		
	    		final String propSeparator = "";
	  		    		
	    		// "loadall" (default false) picks which base-class method fills the list with "ID"
	    		// as key field.
	    		if (StringUtils.ParseBoolValue(coll.CollPropertyValue("loadall"), false))
				{
					getMapCollDataFromLoadAll(coll, lstFields, lst, propSeparator, "ID");
				}
				else
				{

					getMapCollDataFromStartBrowse(coll, lstFields, lst, propSeparator, "ID");
				}
	
	    		if (lstFields != null) lstFields.clear();
	    		if (lstVisible != null) lstVisible.clear();
	    	}
		}
    	catch (Exception ex)
    	{
    		// Errors are reported through the handler and null is returned, giving the caller no
    		// data.
    		ErrorsJobs.ErrorMessage(handler, "", ex, xoneApp.getAndroidFrameworkApplication().appData());
    		return null;
    	}
		return lst;
	}

	@Override
    protected Dialog onCreateDialog (int id) 
	{
		Calendar c;
		switch (id) 
		{
		case Utils.DATE_DIALOG_ID:
			try
			{			
				// The date picker opens on today's date.
				c = Calendar.getInstance();
				return new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
				return null;
			}
		
		case Utils.TIME_DIALOG_ID:
			try
			{
				c = Calendar.getInstance();
				if (getViewSelected() != null)
				{
					final StringBuilder sTime = new StringBuilder(((TextView)getViewSelected()).getText());
					if (sTime.length() > 0)
					{
						
						// The selected field's current text is parsed with the locale time format
						// so the picker starts at that time; empty text leaves the current time.
						final Date dt = DateFormat.getTimeFormat(this).parse(sTime.toString());
						c.set(Calendar.HOUR_OF_DAY, dt.getHours());
						c.set(Calendar.MINUTE, dt.getMinutes());
					}
				}
				
				
				return new TimePickerDialog(this, mTimeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
				return null;
			}
			
		case Utils.EDITINLINE_DIALOG_ID:
			try
			{
				// The title comes from the selected property and the map collection name from the
				// tag of the combo button inside the selected view.
				String sTitle = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName).PropertyTitle(_propSelected);
				final String sDropColl = (String)Utils.getViewFirstID(getViewSelected(), R.id.editcombobutton).getTag();
				
				return new AlertDialog.Builder(this)			
				.setTitle(sTitle)
				.setSingleChoiceItems(new SimpleAdapter(this, getMapColData(_propSelected, sDropColl), R.layout.simple_list_item_1,
						new String[] {"title"}, new int[] { android.R.id.text1}), -1, new DialogInterface.OnClickListener()
						{
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							final Object item = ((SimpleAdapter)((AlertDialog)dialog).getListView().getAdapter()).getItem(which); 
							
							if (item instanceof Map<?, ?>)
							{
								final Map<String, Object> temp = (Map<String, Object>)item;						
								((EditText)getViewSelected()).setText(String.valueOf(temp.get("title")));
							}
							
							dialog.dismiss();
							// removeDialog, unlike dismiss, discards the cached dialog, so the
							// next request rebuilds it with fresh data and title.
							removeDialog(Utils.EDITINLINE_DIALOG_ID);
							Refresh(null);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}).create();
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
				return null;
			}
		
		case Utils.WAIT_DIALOG_ID:
			try
			{	
				// Flags the wait dialog as shown for the base class.
				_isWaitDialog=true;
				final ProgressDialog pg = new ProgressDialog(this);
				pg.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
				
				return pg;
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
				return null;
			}
		
	
		case Utils.LONGPRESS_DIALOG_ID:
			try
			{
				// With no permitted options no dialog is returned, so the long press does nothing
				// visible.
				if (createLongPressOptionFromMask() == null) return null;
				_longClickExecute =true;
				final  String sTitle = getResources().getString(R.string.selectoption);
				
				return new AlertDialog.Builder(this)								
				.setTitle(sTitle)
				.setSingleChoiceItems(new SimpleAdapter(this, createLongPressOptionFromMask(), R.layout.simple_list_item_1,
						new String[] {"title"}, new int[] { android.R.id.text1}), -1, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							_longClickExecute =false;
							doLongPressItemSelectedAction((SimpleAdapter)((AlertDialog)dialog).getListView().getAdapter(), which);
						
							// The dialog is only dismissed and stays cached, since its options
							// depend only on the mask.
							dismissDialog(Utils.LONGPRESS_DIALOG_ID);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling also clears the flag, otherwise later item taps would stay
						// blocked.
						_longClickExecute=false;
						
					}
					
				})
				.create();
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
				return null;
			}
 		}
		return null;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case Utils.LONGPRESS_DIALOG_ID: 
				try
				{
					// Without a long-pressed record the dialog is closed at once.
					if (TextUtils.isEmpty(_longPressID))
					{
						dialog.dismiss();
					}
				}
				catch (Exception ex)
				{
					
				}
				break;
		}
	}
	
	@Override
	public void HandleErrors(int code, String title, String sError) 
	{
	
		if(!StringUtils.IsEmptyString(sError))
		{
			// "##EXIT##" closes this screen; "##EXITAPP##" also sets the app exit flag that
			// onResume checks; "##STARTREPLICA##" with either first starts replication. Any other
			// or empty message is shown through the handler.
			if(sError.indexOf("##EXIT##") >= 0)
			{
				if (sError.indexOf("##STARTREPLICA##") >=0)
				{
					this.startReplicator(true);
				}
				setResult(Utils.ACTIVITY_RESULT_CODE_NOACTION);
				finish();
			}
			else if(sError.indexOf("##EXITAPP##") >= 0)
			{
				if (sError.indexOf("##STARTREPLICA##") >=0)
				{
					this.startReplicator(true);
				}
				setResult(Utils.ACTIVITY_RESULT_CODE_NOACTION);
				xoneApp.getAndroidFrameworkApplication().setExitApp(true);
				finish();
			}
			else {
				ErrorsJobs.NotifyErrorMessage(handler, code, title, sError);
			}
		}
		else {
			ErrorsJobs.NotifyErrorMessage(handler, code, title, sError);
		}	
	}

	public void applyFilter (String filter)
	{
		// Replaces the filter and reloads from the first block.
		_filter = filter;
		this.startProgressThread();
	}
	
	private void createFilter(ViewParent viewParent)
	{
		
		try
		{	
			XoneDataCollection coll = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName);
			if (coll != null)
			{
				
				XmlNode filterNode = coll.getProperties().SelectSingleNode("asfilter");
				if (filterNode != null)
				{
					// Each asfilter field whose view, found by tag equal to the field name, has a
					// non-empty value adds one clause in parentheses; clauses are joined with "
					// AND ", so two fields give "(a) AND (b)".
					StringBuilder builder = new StringBuilder();
					XmlNodeList lstFields = filterNode.SelectNodes("field");
					if (lstFields != null)
					{
						for (int i=0;i<lstFields.count();i++)
						{
							XmlNode nd = lstFields.get(i);
							String name = nd.getAttrValue("name");
							String fldname = nd.getAttrValue("fldname");
							String stype = "T";
							if (!StringUtils.IsEmptyString(fldname))
							{
								stype = coll.FieldPropertyValue(fldname, "type");
							}
							
							if (StringUtils.IsEmptyString(stype)){}
								
							String oper = nd.getAttrValue("oper");
							// Without an "oper" attribute the template is a contains match:
							// "##FLD## like '%##VAL##%'".
							if (oper == null)oper = "##FLD## like '%##VAL##%'";
							View v= Utils.getViewFirstTag((View)viewParent, name);
							if (v != null)
							{
								String value = Utils.getValueFromView(v);
								if (!StringUtils.IsEmptyString(value))
								{
									// The longer placeholders are replaced before ##VAL##, and
									// each value is formatted by Utils.getFilterStringFormatValue
									// for its placeholder.
									if (oper.indexOf("FFVAL")>=0)oper = oper.replace("##FFVAL##", Utils.getFilterStringFormatValue(this, value, "##FFVAL##"));
									if (oper.indexOf("FTVAL")>=0)oper = oper.replace("##FTVAL##", Utils.getFilterStringFormatValue(this, value, "##FTVAL##"));
									if (oper.indexOf("FVAL")>=0)oper = oper.replace("##FVAL##", Utils.getFilterStringFormatValue(this, value, "##FVAL##"));
									if (oper.indexOf("##VAL##")>=0)oper = oper.replace("##FLD##", StringUtils.IsEmptyString(fldname) ? name : fldname).replace("##VAL##", Utils.getFilterStringFormatValue(this, value, "##VAL##"));
									// ##FLD## is replaced in the ##VAL## branch with fldname or,
									// when it is empty, the name; here it is replaced for the
									// other templates only when fldname is set.
									if (!StringUtils.IsEmptyString(fldname)) oper = oper.replace("##FLD##", fldname);
									if (builder.length() >0 )builder.append(" AND ");
									builder.append("(");
									builder.append(oper);
									builder.append(")");
								}
							}
							
						}	
					}
					// No filled field leaves the filter null, and any exception also resets it to
					// null.
					if 	(builder.length() > 0)	_filter = builder.toString();
					else _filter = null;
				}
			}
		}
		catch (Exception ex)
		{
			_filter = null;
		}
	}

	@Override
	public void onBackPressed () {
		
		try
		{
			// Clears the UI's executing flag so a stuck script state does not survive leaving the
			// screen.
			if (((XoneGlobalUI)xoneApp.getAndroidFrameworkApplication().appData().getUserInterface()).getIsExecuting()) 
				((XoneGlobalUI)xoneApp.getAndroidFrameworkApplication().appData().getUserInterface()).setIsExecuting(false);
		}catch (Exception ex)
		{
			System.out.println("+++ Ui:"+ex.getMessage());
		}
		// An open filter drawer takes the back press and is just closed.
		if (_filterSlider != null && _filterSlider.isOpened())
		{
			_filterSlider.close();
		}
		else
		{
			try
			{
				XoneDataCollection coll = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName);
				if (coll != null) 
				{
					// The loaded data is released before leaving: the collection itself, or the
					// remote map collection when "remote-mapcoll" is set.
					String remote = coll.CollPropertyValue("remote-mapcoll");
					if (TextUtils.isEmpty(remote)) 
					{
						coll.Clear();
					}
					else
					{
						if (xoneApp.getAndroidFrameworkApplication().appData().GetCollection(remote) != null)
						{
							xoneApp.getAndroidFrameworkApplication().appData().GetCollection(remote).Clear();
						}
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			super.onBackPressed();
		}
	}
	@Override
	public void onClick(final View v)
	{
		int id = v.getId();
		// A new record opens EditView with "newobject", and its result comes back through
		// ACTIVITY_EDIT_ITEM like an edit.
		if (id == R.id.mainlistheadernew) {
			Intent intent = new Intent(this, EditView.class);
    		intent.setAction(Intent.ACTION_MAIN);
    		intent.putExtra("collname", _collName);
    		intent.putExtra("newobject", true);
    		startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
		}
		else if (id == R.id.mainlistheadersearchbutton) {	
			EditText txt = (EditText) _headerview.findViewById(R.id.mainlistheadersearchtext); 
			if (txt != null) 
			{
				// The typed text becomes the whole filter and the list reloads.
				if (txt.getText() != null)	_filter = txt.getText().toString();
				this.startProgressThread();	
			}
		}
		else if (id == R.id.mainlistheaderrefresh) {
			EditText txt = (EditText)_headerview.findViewById(R.id.mainlistheadersearchtext) ;
			// Refresh only empties the search box and reloads; _filter keeps its value.
			if (txt != null) txt.setText(null);
			this.startProgressThread();
		}
		else if (id == R.id.mainlistheadersort) {
			if (_headerview != null)
			{
				final SortListView sort = (SortListView) _headerview.findViewById(R.id.SortListView);
				if (sort != null)
				{
					// Example: 2000 px screen and 50 px status bar give a 1150 px limit; a 100 px
					// button and 600 px of rows give 700, which fits, so the panel is 600 px and
					// the header 700 px. With no rows the total equals the button height and the
					// limit is kept.
					int nMaxSize = 0;
					if (sort.getVisibility() == View.GONE)
					{
						final ImageButton bt = (ImageButton) _headerview.findViewById(R.id.mainlistheaderrefresh);
						sort.setVisibility(View.VISIBLE);
						sort.setEnabled(true);
						bt.measure(0, 0);
						final int btHeight = bt.getMeasuredHeight();
						nMaxSize = (int)(getResources().getDisplayMetrics().heightPixels * 0.6F) - Utils.getStatusBarHeight(getWindow());
						final ViewGroup.LayoutParams lp = sort.getLayoutParams();
						int nFixedChildSize = CollectionViewUtils.getListViewHeightBasedOnChildren(sort) + btHeight;
						
						if (nFixedChildSize < nMaxSize && nFixedChildSize > btHeight)
						{
							nMaxSize = nFixedChildSize;
						} 
						lp.height = nMaxSize - btHeight;
						sort.setLayoutParams(lp);
						_headerview.setMinimumHeight(nMaxSize);
					}
					else
					{
						sort.setVisibility(View.GONE);
						_headerview.setMinimumHeight(0);
					}
					sort.requestLayout();
				}
			}
		}
		else if (id == R.id.asfilterbutton) {
			// Rebuilds the filter from the drawer's fields and clears the header search text
			// before reloading.
			createFilter(v.getParent());
			if (_headerview != null) 
			{
				final EditText txt = (EditText)_headerview.findViewById(R.id.mainlistheadersearchtext);
				if (txt != null) txt.setText(null);
			}
			this.startProgressThread();
		}
	}
	
	private void editItem(String sID, Boolean locked) 
	{
		if(!_isEditOneObject)
		{
			try 
			{
				 _isEditOneObject = true;
				 // The pending loader is cancelled because the list is reloaded when the edit
				 // returns.
				 stopprogressThread();				 
				 String collName = _collName;
				 XoneDataCollection coll = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName);
				 
				 if (coll != null)
				 {			
					 // With "remote-mapcoll" set, the record is opened in that collection instead.
					 if (!TextUtils.isEmpty(coll.CollPropertyValue("remote-mapcoll")))
					 {
						 collName = coll.CollPropertyValue("remote-mapcoll");
					 }
				 }
					 
		    	Intent intent = new Intent(this, EditView.class);
	    		intent.setAction(Intent.ACTION_MAIN);
	    		intent.putExtra("collname", collName);
	    		intent.putExtra("ID", sID);
	    		// "locked" true opens the record read-only.
	    		intent.putExtra("locked", locked);
	    		startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
			}			
			catch (Exception ex) {
				_isEditOneObject = false;
			}
		}
	};
	
	private void removeItem()
	{
		final AlertDialog.Builder bld = new AlertDialog.Builder(this);
		
		bld.setIcon(android.R.drawable.ic_dialog_alert);
		bld.setTitle(getResources().getString(R.string.delete));
		bld.setMessage(getResources().getString(R.string.deletequestion));
		bld.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				if (!TextUtils.isEmpty(_longPressID)) 
				{	
					try
					{					
						if (xoneApp.getAndroidFrameworkApplication().appData() == null) return;
						
						XoneDataCollection coll = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName);
						
						// Deletion waits, polling every 50 ms, until no script is executing on the
						// application data.
						while (xoneApp.getAndroidFrameworkApplication().appData().IsScriptExecute()) 
						{
							try { Thread.sleep(50); }catch (Exception ex) {}
							Thread.yield();
						}
						coll.DeleteItem(_longPressID);
						_longPressID = null;
						// After a delete, replication is started and the list reloads from the
						// first block.
						MainListCollection.this.startReplicator(true);
						MainListCollection.this.startProgressThread();
					}
					catch (Exception ex)
					{
						ErrorsJobs.ErrorMessage(handler, "Error", ex, xoneApp.getAndroidFrameworkApplication().appData());
					}
				}
				dialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
			}
		});
		
		final AlertDialog alert = bld.create();
		
		alert.setOwnerActivity(MainListCollection.this);
		alert.show();
	}

	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		try 
		{
			// Taps are ignored while the filter drawer or long-press dialog is open; each row's
			// tag holds its record ID, and views with a null tag are ignored.
			if (!_isFilterSlideShow && !this._longClickExecute)
			{
				if (v != null)
				{
					final String sID = (String)v.getTag();
					if (sID != null)
					{
						// Edit permission wins over view permission; with neither bit set the tap
						// does nothing.
						if ((_CollMask & Utils.MENU_MASK_EDIT) > 0) 		
						{
							editItem(sID, false);
						}
						else if ((_CollMask & Utils.MENU_MASK_VIEW) > 0) 
						{
							editItem(sID, true);
						}
					}
				}
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		try
		{
			if (!_isFilterSlideShow)
			{
				final String sID = (String)view.getTag();
				if (sID != null)
				{
					// The ID is stored before showing the dialog, because onPrepareDialog and the
					// chosen action both read it.
					_longPressID = sID;
					this.showDialog(Utils.LONGPRESS_DIALOG_ID);
					return true;
				}
			}
		}
		catch (Exception ex) 
		{	
			// An exception still reports the long press as consumed.
			return true;
		}
		return false;
	};
	
	@Override
	public void editCustomObject(IXoneObject obj) {
		if (obj != null)
		{
			try
			{
				Intent intent = new Intent (this, EditView.class);
				intent.setAction(Intent.ACTION_MAIN);
				// Started in a new task, with "saveandquit" and the object's index in its owner
				// collection.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("collname", obj.getOwnerCollection().getName());
				intent.putExtra("saveandquit", true);	
				intent.putExtra("index", Integer.valueOf(obj.getOwnerCollection().ObjectIndex(obj)));
				
				if (obj.getOwnerCollection().getOwnerObject() != null)
				{
					// A child object is pushed on the application under a random number, passed as
					// "parentID", so the editor can find it.
					intent.putExtra("pushobject", true);
					final Integer objectId = xoneApp.getRandomNumberGenerator().nextInt();
					intent.putExtra("parentID", objectId);
					xoneApp.getAndroidFrameworkApplication().pushObject((XoneDataObject)obj, objectId);
				}
		
				startActivity(intent);
			}
			catch (Exception ex)
			{
				ErrorsJobs.ErrorMessage(handler, 0, "Error editando el objeto", ex.getMessage());
			}
		}
	}
	
	
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
    	public void onDateSet(DatePicker view, int year, int monthOfYear,
    			int dayOfMonth) 
    	{
    		try 
    		{
    			if (getViewSelected() != null)
    			{
	    			Calendar c = Calendar.getInstance();
	    			// Only the date is set; the time of day of the current instant is kept, and
	    			// the result is written in the locale date format.
	    			c.set(year, monthOfYear, dayOfMonth);
	    			
	    			StringBuilder sTmp = new StringBuilder(Utils.getDateFormatLocale(MainListCollection.this, c));
	    			((TextView)getViewSelected()).setText(sTmp.toString());
    			}
    		}catch (Exception ex) {
    			
    			ErrorsJobs.ErrorMessage(handler, "", ex, xoneApp.getAndroidFrameworkApplication().appData());
			} 		
    	}
    };
    
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			try
			{
				if (getViewSelected() != null)
				{
					Calendar c = Calendar.getInstance();
					// Year, month and day stay those of today; only hour and minute are formatted
					// with the locale time format.
					c.set(Calendar.HOUR_OF_DAY, hourOfDay);
					c.set(Calendar.MINUTE, minute);
					((TextView)getViewSelected()).setText(DateFormat.getTimeFormat(MainListCollection.this).format(c.getTime()));
				}
			}
			catch(Exception ex) {
				
				ErrorsJobs.ErrorMessage(handler, "", ex, xoneApp.getAndroidFrameworkApplication().appData());
			}	
		}   	
    };

	@Override
	public synchronized void setisAsyncTaskExecuting (Boolean _isAsyncTaskExecuting)
	{
		// The list is disabled while an async task runs so rows cannot be opened meanwhile.
		_MainListCustom.setEnabled(!_isAsyncTaskExecuting);
		this._isAsyncTaskExecuting = _isAsyncTaskExecuting;
	}
	
	@Override
	public boolean getisAsyncTaskExecuting () 
	{ 
		return _isAsyncTaskExecuting;
	};
	
	@Override
	public boolean getIsListViewRefreshing ()
	{
		return _isListViewRefreshing;
	}
	
	@Override
	public CopyOnWriteArrayList<IListItem> getListItems()
	{
		return _listItems;
	}
	
	@Override
	public LinearLayout getfooterview() {
		return _footerview;
	}
	
	public xoneListAdapter getlistAdapter()
	{
		return _listAdapter;
	}

	@Override
	public boolean getrecordsEOF()
	{
		return _recordsEOF;
	}
	
	@Override
	public int getlastIndexObjectView ()
	{
		return _lastIndexObjectView;
	}
	
	@Override
	public Context getListViewContext()
	{
		return this;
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
	public void setListItems(CopyOnWriteArrayList<IListItem> listItems) 
	{
		_listItems = listItems;
	}
	
	@Override
	public void setIsListViewRefreshing(boolean b) 
	{
		_isListViewRefreshing = b;
	}
	
	
	@Override
	public void setlastIndexObjectView(int lastIndexObjectView)
	{
		_lastIndexObjectView = lastIndexObjectView;
	}
	
	@Override
	public void setrecordsEOF(boolean b) 
	{
		_recordsEOF = b;
	}
	
	@Override
	public void RefreshListAdapter() 
	{
		// Can be called off the main thread: the message is handled on the handler's thread, where
		// listAdapterNotifyChange runs.
		final Message msg = handler.obtainMessage();
		msg.arg1 = Utils.DATALIST_ADAPTER_NOTIFY_CHANGE;
		handler.sendMessage(msg);
	}
	
	@Override
	public void RefreshFooter (int state)
	{
		// Carries the state in arg2 for the DATALIST_UPDATE_FOOTER case.
		final Message msg = handler.obtainMessage();
		msg.arg1 = Utils.DATALIST_UPDATE_FOOTER;
		msg.arg2 = state;
		handler.sendMessage(msg);
	}
	
	@Override
	public void updateFooterState(int nstate) 
	{
		switch (nstate)
		{
			// State 0 means loading: the list is disabled, the footer image bounces and the text
			// shows "loading"; any other state re-enables the list.
			case 0:
				_MainListCustom.setEnabled(false);
				if (this.getfooterview() != null)
				{
					final ImageView v = (ImageView)this.getfooterview().findViewById(R.id.footerimg);
					if (v != null)
					{
						// Moves the image from 36 px above its place down to it each second,
						// repeating without end.
						final TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, -36.0f, 0.0f);
						animation.setRepeatCount(Animation.INFINITE);
						animation.setDuration(1000);
						v.setAnimation(animation);
					}
					
					final TextView txt = (TextView)this.getfooterview().findViewById(R.id.footertxt);
					if (txt != null)
					{
						txt.setText(this.getListViewContext().getString(R.string.loading));
					}
				}
			break;
			default:
				_MainListCustom.setEnabled(true);
			try
			{	
				// No records loaded shows "nodata" with the image hidden; end of data hides the
				// footer; otherwise the footer is shown at natural height for the next block.
				if (getlastIndexObjectView() == 0)
				{	
					if (getfooterview() != null)
					{
						getfooterview().setVisibility(View.VISIBLE);
						ImageView v = (ImageView)getfooterview().findViewById(R.id.footerimg);
						if (v != null)
						{	
							if (v.getAnimation() != null)
							{	
								// Zeroing the duration before detaching makes the running
								// animation end at once.
								v.getAnimation().setDuration(0);
								v.setAnimation(null);
							}
							v.setVisibility(View.GONE);
						}
						
						TextView txt = (TextView)getfooterview().findViewById(R.id.footertxt);
						if (txt != null)
						{
							txt.setText(this.getListViewContext().getString(R.string.nodata));
						}
					}
				}
				else if (getrecordsEOF())
				{
					if (getfooterview() != null)
					{
						getfooterview().setVisibility(View.GONE);
						final ViewGroup.LayoutParams ly = getfooterview().getLayoutParams();
						if (ly != null)
						{
							// A hidden footer is kept at a height of 5 px.
							ly.height = 5;
							getfooterview().setLayoutParams(ly);
						}
						
						 final ImageView v = (ImageView)getfooterview().findViewById(R.id.footerimg);
						 if (v != null)
						 {
							 if (v.getAnimation() != null)
							 {
								 v.getAnimation().setDuration(0);
								 v.setAnimation(null);
							 }
						 }
					}
				}
				else 
				{
					if (getfooterview() != null)
					{
						getfooterview().setVisibility(View.VISIBLE);
						final ViewGroup.LayoutParams ly = getfooterview().getLayoutParams();
						if (ly != null)
						{
							ly.height = LinearLayout.LayoutParams.WRAP_CONTENT;
							getfooterview().setLayoutParams(ly);
						}
					}
				}
				
				// On success the method returns here, so the break below is reached only after an
				// exception.
				getlistAdapter().notifyDataSetChanged();
				return;	
		
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			break;
		}
	}

	@Override
	public int getresultCode()
	{
		// Always 0, and the result-code setters below do nothing.
		return 0;
	}
	
	@Override
	public void setScrollSeleted(int x, int y) {}

	@Override
	public void setresultCode(int _resultCode) {}

	@Override
	public void setResultCodeAndData(int resultCode, Intent data) {}

	@Override
	public void finishEditViewActivity() {}
	
	@Override
	public void finishEditViewActivity(int resultCode) {}



	@Override
	public void RefreshCurrentItem() throws Exception {}

	@Override
	public void RefreshItem(int nPosition) throws Exception {}

	@Override
	public boolean getisRefreshing() { return false; };
	
	/**
	 * return true si la llamada al último script se realizó desde un botón.
	 */
	@Override
	public boolean getisExeScript() { return false;	}

	@Override
	public void Refresh(String[] sRefreshFields) {
		// The refresh fields and custom-node flag are ignored; the list only reposts an adapter
		// refresh.
		this.Refresh(true, sRefreshFields);
	}

	@Override
	public void Refresh(boolean doCustomNode, String[] sRefreshFields) {		
		RefreshListAdapter();	
	}

	public void setRefreshChildren(boolean bRefreshChildren) {
	}

	@Override
	public void doResultMapColl(Intent data) {
	}

	@Override
	public Activity getParentActivity() {
		return null;
	}

	@Override
	public void setIsViewSelected(View viewSelected) {
	}

	@Override
	public void setIsViewSelected(View viewSelected, boolean doUpdate) {
	}

	@Override
	public void setCurrentViewDataValue(Object[] value, Boolean bForceRefresh) {
	}

	@Override
	public void setCurrentDateTimeValue(String sdate, String stime, Boolean bForceRefresh) {
	}

	@Override
	public XoneDataObject getSelectedObject() {
		return null;
	}

	@Override
	public String getSelectedProperty() {
		// Returns the selected property held by the base class, the one used by the inline edit
		// dialog.
		return _propSelected;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setCurrentViewDataValue(String sProp, Object[] value,
			Boolean bForceRefresh) {
		
	}

	@Override
	public void ShowTabById(String sGroups, String inTransition,
			int inTranDuration, String outTransition, int outTranDuration, String[] sRefreshFields) 
	{
	}

	@Override
	public void showTabContent(boolean bFromNotVisible, String inTransition,
			int inTranDuration, String outTransition, int outTranDuration, String[] sRefreshFields) {
		
	}

	@Override
	public void editCustomObject(IXoneObject objFireEvent, int Options) {
		// Options are ignored; same behaviour as the single-argument overload.
		editCustomObject(objFireEvent);
	}

	@Override
	public IXoneViewDispatcher getDispatcher() {
		return null;
	}

	@Override
	public Integer getActivityID() {
		return null;
	}

	@Override
	public void setMapView(View _mapView) {
	}

	@Override
	public View getMapView() {
		return null;
	}

	@Override
	public void AnimateFrame(Context context, View v, IXoneObject objItem,
			String sFrame, boolean bDisableVisible, int nOldVisible) {
		
	}

	@Override
	public void AnimateView(Context context, View v, String sAnimationIn,
			String sAnimationOut, boolean bDisableVisible, int nOldVisible, int nAnimationInDelay, int nAnimationOutDelay) {
		
	}

	@Override
	public void AnimateProp(Context context, View v, IXoneObject objItem,
			String sProp, boolean bDisableVisible, int nOldVisible) {
		
	}

	protected static boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public Handler getHandler() {
		return handler;
	}
	
	public IXoneObject getCurrentXoneObject()
	{
		// Returns the current object field held by the base class.
		return _objItem;
	}
	
	@Override
	public int getXOneWidth() {return -666;}

	@Override
	public int getXOneHeight() {return -666;}

	@Override
	public String getCellImgBK() {return null;}
}
