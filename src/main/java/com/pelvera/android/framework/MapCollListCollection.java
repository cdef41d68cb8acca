/*
 * Shows the records of one data collection, named by the intent's "collname" extra, in a list
 * built in code, under an optional header with new, refresh, sort and search buttons and an
 * optional slide-up filter drawer. onCreate resolves the collection and reads its display
 * properties and the action mask. It builds the header, footer and adapter, then starts a
 * LoadCollectionAsyncTask to fill the rows. Background work reports back through a WeakHandler,
 * whose messages refresh the adapter, re-sort, show errors or load further pages. Taps and long
 * presses open EditView or a view/edit/delete menu gated by the mask, and the shared _filter
 * string is rebuilt from the search box or the drawer before each reload.
 */
package com.pelvera.android.framework;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvera.android.asynctask.LoadCollectionAsyncTask;
import com.pelvera.android.framework.mainlistviews.MainListCollItem;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneViewDispatcher;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.list.interfaces.IListItem;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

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

/**
 * Implements ICollectionListView, so code typed against that interface reads and writes this
 * screen's list state through the getters and setters near the end of the class; most other
 * interface members are empty or return fixed values.
 */
public class MapCollListCollection extends XoneBaseActivity implements 	
	View.OnClickListener,
	AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener,
	ICollectionListView
{
	/**
	 * Rows shown by the adapter, kept in a copy-on-write list so it can be read while another
	 * thread replaces it; setListItems swaps the whole reference, and onDestroy clears it and sets
	 * it to null.
	 */
	private CopyOnWriteArrayList<IListItem> _listItems;
	/**
	 * Every property node marked visible in lists; getlistPropData exposes it to list code.
	 */
	private List<PropData> _listPropData;
	/**
	 * Subset of the visible nodes selected by the grid-header arguments; when non-empty, a header
	 * row is drawn and the sort view is not created.
	 */
	private List<PropData> _listHeader;
	/**
	 * True only while the adapter is being notified in the REFRESH_LISTVIEW message, or when set
	 * through setIsListViewRefreshing; stopprogressThread only calls cancel while it is true.
	 */
	private Boolean _isListViewRefreshing;
	private RelativeLayout _headerview;
	private LinearLayout _footerview;
	private MainListViewCustom _MainListCustom;

	public Boolean _recordsEOF;
	public int _lastIndexObjectView;
	/**
	 * Filter text passed to loads through getFilter; null means no filter. It is set by the search
	 * box, by createFilter from the drawer fields, or by applyFilter.
	 */
	private String _filter;
	private String _collName;

	private Boolean _isAsyncTaskExecuting;

	private int _screenHeight;
	private int _screenWidth;
	/**
	 * Set while the long-press option dialog is being built, and cleared when an option is chosen
	 * or the dialog is cancelled; onItemClick ignores taps while it is true.
	 */
	private Boolean _longClickExecute;
	private SlidingDrawer _filterSlider;
	/**
	 * Mirrors the filter drawer's open state through its listeners; row clicks and long clicks are
	 * ignored while the drawer is open.
	 */
	private Boolean _isFilterSlideShow;
	/**
	 * Bit mask of allowed actions, such as add, edit, view, delete and filter, read from the
	 * intent's "mask" extra; each bit is tested with Utils.checkMask or with a bitwise AND.
	 */
	private int _CollMask;
	/**
	 * Tag of the row last long-pressed; the edit, view and delete actions act on it, and a
	 * successful delete clears it.
	 */
	private String _longPressID;
	private xoneListAdapter _listAdapter;
	private Boolean _hasASFilter;
	/**
	 * TextView that the date and time pickers read from and write to; set through setViewSelected.
	 */
	private View _viewSelected;

	
	/**
	 * Holds the activity weakly; background threads and the loading task post their results here
	 * so the views are touched only by handler code.
	 */
	final Handler handler = new WeakHandler(this);

	/**
	 * Current loading task; replaced by startProgressThread and by the GET_MORE_RECORDS message,
	 * and set to null by stopprogressThread.
	 */
	private LoadCollectionAsyncTask progressThread;
	
	/**
	 * Order matters: the collection and mask must be read before addHeaderToListView decides
	 * whether to build a header, and the header and footer are added before setAdapter. A missing
	 * collection, or any exception while reading it, closes the screen before any list setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainlistcollection);

		_filter = null;
		_longPressID = null;
		// Every later collection lookup in this class goes through this name, so a missing extra
		// makes GetCollection return nothing and the screen closes.
		_collName = getIntent().getStringExtra("collname");
		_filterSlider = null;
		_isFilterSlideShow = false;
		_longClickExecute = false;
		_isListViewRefreshing = false;
		_lastIndexObjectView = 0;
		_recordsEOF = false;

		// Built in code rather than inflated; the id mainlist lets notifyAdapterDataChange find it
		// again with findViewById.
		_MainListCustom = new MainListViewCustom(this);

		_MainListCustom.setDivider(null);
		// Rows are separated by a 4dp gap with no drawn divider, converted to pixels for the
		// current density.
		_MainListCustom.setDividerHeight(Utils.convertFromDIPtoPixel(getApplicationContext(), 4F));
		_MainListCustom.setSelector(R.drawable.listselectortemplate);
		_MainListCustom.setId(R.id.mainlist);

		// Height excludes the status bar; width and height are handed to the adapter and the
		// header row for sizing.
		_screenHeight = getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(this.getWindow());
		_screenWidth = getResources().getDisplayMetrics().widthPixels;

		RelativeLayout ly = (RelativeLayout) findViewById(R.id.mainlistview);
		ly.addView(_MainListCustom, RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

		// On a fresh instance the list is still null, so this normally just creates an empty list.
		if (_listItems != null) {
			_listItems.clear();
			notifyAdapterDataChange();
		} else
			_listItems = new CopyOnWriteArrayList<IListItem>();
		
		// En caso de que la colección no exista, no hacemos nada más.
		XoneDataCollection coll;
		try {
			coll = xoneApp.getAndroidFrameworkApplication().appData()
						.GetCollection(_collName);
			
			// A name that matches no collection ends the screen at once.
			if (coll == null) {
				this.finish();
				return;
			}

			if (_listPropData == null) {
				_listPropData = new ArrayList<PropData>();
			} else {
				_listPropData.clear();
			}

			// The first call keeps every node visible in lists; the second also passes the
			// grid-header attribute and its values to getListNodes.
			_listPropData = (List<PropData>) CollectionViewUtils.getListNodes(coll, Utils.MASK_LIST_VISIBLE);
			_listHeader = (List<PropData>) CollectionViewUtils.getListNodes(coll, Utils.MASK_LIST_VISIBLE, "grid-header", "true", "false");

			_CollMask = 255;
			String editMask = null;
	
			try {
				if (StringUtils.IsEmptyString(editMask)) {
					// Falls back to 255 when the intent has no "mask" extra.
					_CollMask = getIntent().getIntExtra("mask", 255);
				} else {
					_CollMask = Integer.valueOf(editMask);
				}
			} catch (NumberFormatException e2) {
			}

			// An empty bgcolor gives white; an unparsable one makes Color.parseColor throw
			// IllegalArgumentException, which the outer catch turns into finishing the activity.
			String bgColor = coll.CollPropertyValue("bgcolor");
			if (TextUtils.isEmpty(bgColor)) {
				_MainListCustom.setBackgroundColor(Color.WHITE);
			} else {
				_MainListCustom.setBackgroundColor(Color.parseColor(bgColor));
			}

			// The filter drawer exists only when the collection defines an asfilter node and the
			// mask allows filtering; _hasASFilter then also forces a header in
			// addHeaderToListView.
			_hasASFilter = false;
			if (coll.getProperties().SelectSingleNode("asfilter") != null  && 
					Utils.checkMask(_CollMask, Utils.MENU_MASK_FILTRAR)){
				_hasASFilter = true;
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.mainlistview);
				if (rl != null) {
					
					// The drawer comes from a layout template; the XoneASFilter fields go in at
					// index 0, above the filter button, and the drawer is pinned to the bottom of
					// the list layout.
					_filterSlider = (SlidingDrawer) View.inflate(this, R.layout.asfiltertemplate, null);
					LinearLayout slideContent = (LinearLayout) _filterSlider.findViewById(R.id.asfiltercontentLayout);

					if (slideContent != null) {
	
						View v = new XoneASFilter(this, coll);
						if (v != null){
							Button btfilter = (Button) slideContent.findViewById(R.id.asfilterbutton);
							btfilter.setOnClickListener(this);
							
							slideContent.addView(v, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
					
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							rl.addView(_filterSlider, lp);
							// Reads the initial values of the filter fields into _filter, so the
							// first load is already filtered.
							createFilter(slideContent);
						}
						
						// Opening the drawer disables the header buttons and closing it enables
						// them again. _headerview is read when the callback fires, after
						// addHeaderToListView has set it, which always happens when the drawer
						// exists.
						_filterSlider.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
							@Override
							public void onDrawerOpened() {
								_isFilterSlideShow = true;
								MapCollListCollection.setEnableToViewInViewGroup(_headerview, false);
							}
						});
	
						_filterSlider.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
							@Override
							public void onDrawerClosed() {
								_isFilterSlideShow = false;
								MapCollListCollection.setEnableToViewInViewGroup(_headerview, true);
							}
						});
	
					}
				}
			}
			
		}catch (Exception ex){
			this.finish();
			return;
		}

		// ListView wraps its adapter in a HeaderViewListAdapter once headers or footers are added,
		// and on older platforms headers must be added before setAdapter. The footer is added as
		// not selectable.
		addHeaderToListView();
		if (_headerview != null){
			_MainListCustom.addHeaderView(_headerview, null, true);
		}
		_MainListCustom.addFooterView(addFooterView(), null, false);

		// preparamos y asignamos los datos del ListView
		try {
			// The adapter receives the handler, the collection, the edit-inrow flag (false when
			// the property is absent) and the screen size. A failure is only logged and leaves the
			// list without an adapter.
			_listAdapter = new xoneListAdapter(
					handler, 
					this, 
					xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName), 
					this, 
					0, 
					StringUtils.ParseBoolValue(coll.CollPropertyValue("edit-inrow"), false),
					_screenWidth, 
					_screenHeight);
			_MainListCustom.setAdapter(_listAdapter);
		}catch (Exception ex){
			ex.printStackTrace();
		}

		_MainListCustom.setTextFilterEnabled(false);
		_MainListCustom.setOnItemClickListener(this);
		_MainListCustom.setOnItemLongClickListener(this);

		// First load of the rows.
		startProgressThread();
	}

	/**
	 * Cancels any running load, then starts a new task for the collection with the first-load
	 * argument true. GET_MORE_RECORDS passes false instead. Failures are only logged.
	 */
	private void startProgressThread() {

		stopprogressThread();

		try {
			progressThread = new LoadCollectionAsyncTask(this, xoneApp.getAndroidFrameworkApplication().appData()
						.GetCollection(_collName), true);
			progressThread.execute(new Boolean[] { true });
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Waits on a new thread so the UI thread is not blocked. It polls every 100 ms until the
	 * current task leaves STATE_RUNNING, then posts GET_MORE_RECORDS so the next page is started
	 * on the handler. With no task, the message is posted at once, because the null check guards
	 * only the wait loop.
	 */
	@Override
	public void getMoreRecords(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				LoadCollectionAsyncTask task = progressThread;
				if (task != null)
				while (task.getState() == LoadCollectionAsyncTask.STATE_RUNNING) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					Thread.yield();
				}
				// The code goes in arg1 and what stays 0, so the handler's switch, which uses what
				// when it is non-zero and arg1 otherwise, reaches GET_MORE_RECORDS.
				Message msg = handler.obtainMessage();
				msg.arg1 = Utils.GET_MORE_RECORDS;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Calls cancel(true) up to 100 times, sleeping 50 ms after each call that returns true, so it
	 * waits at most about 5 seconds. It stops as soon as cancel returns false or the refreshing
	 * flag is false. The reference is dropped in every case.
	 */
	private void stopprogressThread() {
		if (progressThread != null){
			long i = 0;
			
			while (_isListViewRefreshing && i < 100) {
				try {
					Boolean bOut = progressThread.cancel(true);
					if (bOut) {
						Thread.sleep(50);
					} else
						break;
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue;
				}
				i++;
				Thread.yield();
			}

			progressThread = null;
		}
	}

	@Override
	public void setPropSelected(String string) {
		_propSelected = string;
	}

	@Override
	public void setViewSelected(View view) {
		_viewSelected = view;
	}

	/**
	 * Only direct children are enabled or disabled, not deeper descendants. An exception on one
	 * child is swallowed so the others are still updated.
	 */
	private static void setEnableToViewInViewGroup(ViewGroup parent, Boolean state) {
		int i = 0;
		while (i < parent.getChildCount()) {
			try {
				View v = parent.getChildAt(i);
				v.setEnabled(state);
			} catch (Exception e) {
			}
			i++;
		}
	}

	/**
	 * Created only when there is no grid-header row, and only once, since an existing view with
	 * the SortListView id is reused. It lists the nodes matched by the auto-sort arguments, sits
	 * below the refresh button and starts hidden until the sort button shows it.
	 */
	private void addSortView(RelativeLayout ly) {
		try {
			if (_listHeader == null || _listHeader.size() <= 0) {
	
				SortListView sort = (SortListView) ly.findViewById(R.id.SortListView);
				if (sort == null) {
					sort = new SortListView(this, handler, CollectionViewUtils.getListNodes(xoneApp.getAndroidFrameworkApplication().appData()
							.GetCollection(_collName), Utils.MASK_LIST_VISIBLE, "auto-sort", "true", "true"));
					sort.setId(R.id.SortListView);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
					lp.addRule(RelativeLayout.BELOW, R.id.mainlistheaderrefresh);
					ly.addView(sort, lp);
					sort.setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Inflates a fresh footer and keeps it so getfooterview can return it.
	 */
	private LinearLayout addFooterView() {

		_footerview = (LinearLayout) View.inflate(this, R.layout.mainfooter, null);
		return _footerview;
	}
	
	/**
	 * When neither the filter drawer nor the collection-menu mask bit is present, _headerview
	 * stays null and onCreate adds no header. Otherwise each button is either wired to onClick or
	 * hidden, and any exception is only logged.
	 */
	private void addHeaderToListView() {

		try {
			_headerview = null;
	
			if (_hasASFilter || Utils.checkMask(_CollMask, Utils.MENU_MASK_HASCOLLMENU)) {
	
				_headerview = (RelativeLayout) View.inflate(this, R.layout.mainlistheader, null);
	
				if (_headerview != null) {
					
					DrawUtils.drawBackgroundCompanyColors(xoneApp.getAndroidFrameworkApplication().getCompanyColor(), _headerview);
	
					addSortView(_headerview);
	
					ImageButton refresh = (ImageButton) _headerview.findViewById(R.id.mainlistheaderrefresh);
					if (refresh != null) {
						if (Utils.checkMask(Utils.MENU_MASK_FULLMASK, Utils.MENU_MASK_REFRESH)) {
							refresh.setOnClickListener(this);
						} else {
							refresh.setVisibility(View.GONE);
						}
					}
	
					ImageButton bt = (ImageButton) _headerview.findViewById(R.id.mainlistheadernew);
					if (bt != null) {
						if (Utils.checkMask(_CollMask, Utils.MENU_MASK_ADD)) {
							bt.setOnClickListener(this);
						} else {
							bt.setVisibility(View.GONE);
						}
					}
	
					// Without a drawer the search button is wired to onClick; with a drawer the
					// free-text search field is hidden. The button itself is then set to GONE in
					// both branches.
					bt = (ImageButton) _headerview.findViewById(R.id.mainlistheadersearchbutton);
					if (bt != null) {
						if (_hasASFilter == false){
							bt.setOnClickListener(this);
						} else {
							View v = _headerview.findViewById(R.id.mainlistheadersearchtext);
							if (v != null){
								v.setVisibility(View.GONE);
							}
						}
						bt.setVisibility(View.GONE);
					}
	
					bt = (ImageButton) _headerview.findViewById(R.id.mainlistheadersort);
					if (bt != null) {
						if (Utils.checkMask(Utils.MENU_MASK_FULLMASK, Utils.MENU_MASK_SORT)) {
							bt.setOnClickListener(this);
						} else {
							bt.setVisibility(View.GONE);
						}
					}
	
					// When grid-header properties exist, a MainListCollItem built from them is
					// placed in the header's items layout. The optional grid-header-color fills
					// that layout, and a color that fails to parse is only logged.
					if (_listHeader != null && _listHeader.size() > 0) {
	
						LinearLayout lyitems = (LinearLayout) _headerview.findViewById(R.id.mainlistheaderitems);
	
						ListItemProperties item = new ListItemProperties(
							xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName), 
							_listHeader, Utils.MASK_LIST_VISIBLE, true);
	
						MainListCollItem vitem = new MainListCollItem(
							this, 
							xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName), 
							item, 
							_listHeader, 
							-2, -2, _screenWidth, _screenHeight);
	
						lyitems.addView(vitem);
						String bkColor = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName).CollPropertyValue("grid-header-color");
						if (!TextUtils.isEmpty(bkColor)) {
						
							try {
								int color = Color.parseColor(bkColor);
								DrawUtils.drawBackgroundColors(lyitems, color, color, color);
							}catch (Exception ex){
								ex.printStackTrace();
							}
						}
					}
					// Keeps the header from taking focus as a list row.
					_headerview.setFocusable(false);
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Marks the app as in the foreground; onUserLeaveHint sets the opposite flag when the user
	 * navigates away.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		xoneApp.getAndroidFrameworkApplication().setIsInBackground(false);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		xoneApp.getAndroidFrameworkApplication().setIsInBackground(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Only results from EditView, which is started with ACTIVITY_EDIT_ITEM, are handled. The list
	 * reloads only when the collection's autorefresh property is exactly "true", and the result
	 * code is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == Utils.ACTIVITY_EDIT_ITEM) {
			try {
				if (StringUtils.StringsAreEqual("true", xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName).CollPropertyValue("autorefresh"))) {
					startProgressThread();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Stops the load first, then drops views and data. The adapter is notified after the rows are
	 * cleared, and only then is it disposed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopprogressThread();

		_filterSlider = null;
		_headerview = null;
		_footerview = null;

		if (_listItems != null) {
			_listItems.clear();
			_listItems.clear();
			notifyAdapterDataChange();
			_listItems = null;
		}

		if (_listPropData != null) {
			_listPropData.clear();
			_listPropData = null;
		}
		
		if (_listAdapter != null){
			_listAdapter.dispose();
			_listAdapter = null;
		}
	}

	/**
	 * The time of the last interaction is recorded only when inactivity tracking is on.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		if (xoneApp.getAndroidFrameworkApplication().getHasInactivity()) {
			xoneApp.getAndroidFrameworkApplication().setLastUserInteractionTime(Calendar.getInstance());
		}
	}

	/**
	 * Because onCreate always adds a footer, getAdapter returns a HeaderViewListAdapter, and the
	 * real xoneListAdapter has to be unwrapped before notifyDataSetChanged. Synchronized on the
	 * activity, like setisAsyncTaskExecuting.
	 */
	public synchronized void notifyAdapterDataChange() {
		RelativeLayout ly = (RelativeLayout) findViewById(R.id.mainlistview);
		ListView ls = (ListView) ly.findViewById(R.id.mainlist);
		if (ls.getAdapter() != null) {
			if (ls.getAdapter() instanceof xoneListAdapter) {
				((xoneListAdapter) ls.getAdapter()).notifyDataSetChanged();
			} else if (ls.getAdapter() instanceof HeaderViewListAdapter) {
				((xoneListAdapter) ((HeaderViewListAdapter) ls.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
		}
	}

	/**
	 * which is the row index in the dialog's SimpleAdapter; its map carries the action bit under
	 * "mask". Edit opens EditView unlocked, view opens it locked, and delete asks for confirmation
	 * first.
	 */
	private void doLongPressItemSelectedAction(SimpleAdapter simple, int which) {
		Integer mask = null;
		mask = (Integer) ((Map<?, ?>) simple.getItem(which)).get("mask");

		switch (mask) {
			case Utils.MENU_MASK_EDIT:
				editItem(_longPressID, false);
				break;
			case Utils.MENU_MASK_VIEW:
				editItem(_longPressID, true);
				break;
			case Utils.MENU_MASK_DELETE:
				removeItem();
				break;
		}
	}

	/**
	 * Each menu row is a map: "title" is shown by the SimpleAdapter and "mask" is read back when
	 * the row is chosen.
	 */
	private static void createLongPressItem(List<Map<String, Object>> lst, String value, int mask) {
		Map<String, Object> temp = new HashMap<String, Object>();
		temp.put("title", value);
		temp.put("mask", mask);
		lst.add(temp);
	}

	/**
	 * Rows come in the fixed order view, edit, delete, each only when its bit is in _CollMask. For
	 * example, a mask holding only the edit bit gives one "edit" row. Returns null when no row
	 * qualifies, which makes onCreateDialog skip the menu.
	 */
	private List<Map<String, Object>> createLongPressOptionFromMask() {
		try {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

			if ((_CollMask & Utils.MENU_MASK_VIEW) > 0) {
				createLongPressItem(list, getResources().getString(R.string.view), Utils.MENU_MASK_VIEW);
			}

			if ((_CollMask & Utils.MENU_MASK_EDIT) > 0) {
				createLongPressItem(list, getResources().getString(R.string.edit), Utils.MENU_MASK_EDIT);
			}

			if ((_CollMask & Utils.MENU_MASK_DELETE) > 0) {
				createLongPressItem(list, getResources().getString(R.string.delete), Utils.MENU_MASK_DELETE);
			}

			if (list.size() > 0) {
				return list;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Dialogs created here by id are kept and reused by showDialog, so anything that must change
	 * on each showing belongs in onPrepareDialog. Any case that fails or has nothing to show
	 * returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Calendar c;
		switch (id) {
		case Utils.DATE_DIALOG_ID:
			try {
				c = Calendar.getInstance();
				return new DatePickerDialog(this,
						mDateSetListener,
						c.get(Calendar.YEAR),
						c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case Utils.TIME_DIALOG_ID:
			try {
				c = Calendar.getInstance();
				// The time dialog starts from the time already in the selected field, if any, or
				// from now otherwise; the final true in its constructor selects 24-hour mode.
				if (_viewSelected != null) {

					StringBuilder sTime = new StringBuilder(((TextView) _viewSelected).getText());

					if (sTime.length() > 0) {
						// Text that does not match the locale time format throws ParseException,
						// which is logged, and no dialog is returned.
						Date dt = DateFormat.getTimeFormat(this).parse(sTime.toString());
						c.set(Calendar.HOUR_OF_DAY, dt.getHours());
						c.set(Calendar.MINUTE, dt.getMinutes());
					}

				}
				return new TimePickerDialog(
						this,
						mTimeSetListener,
						c.get(Calendar.HOUR_OF_DAY),
						c.get(Calendar.MINUTE),
						true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case Utils.WAIT_DIALOG_ID:
			try {
				_isWaitDialog = true;
				ProgressDialog pg = new ProgressDialog(this);
				pg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				return pg;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// The option list is built once to test for null and again to feed the adapter; with no
		// allowed action, no dialog is created.
		case Utils.LONGPRESS_DIALOG_ID:
			try {
				if (createLongPressOptionFromMask() == null)
					break;

				_longClickExecute = true;
				String sTitle = getResources().getString(R.string.selectoption);
				dialog = new AlertDialog
						.Builder(this)
						.setTitle(sTitle)
						.setSingleChoiceItems(
								new SimpleAdapter(
										this,
										createLongPressOptionFromMask(),
										R.layout.simple_list_item_1,
										new String[] { "title" },
										new int[] { android.R.id.text1 }
								),
								-1,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										try {
											_longClickExecute = false;
											// The adapter is fetched back from the dialog's list
											// view, so which maps directly to one of the option
											// maps.
											doLongPressItemSelectedAction(((SimpleAdapter) ((AlertDialog) dialog).getListView().getAdapter()), which);
											dismissDialog(Utils.LONGPRESS_DIALOG_ID);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								_longClickExecute = false;
							}
						})
						.create();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * A long-press dialog with no pending row id is dismissed as soon as it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case Utils.LONGPRESS_DIALOG_ID:
			try {
				if (TextUtils.isEmpty(_longPressID)) {
					dialog.dismiss();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Marker text in the message decides the outcome: ##EXIT## closes this screen with the
	 * NOACTION result, ##EXITAPP## also sets the app-exit flag, and anything else, including an
	 * empty message, goes to ErrorsJobs.NotifyErrorMessage with the handler.
	 */
	@Override
	public void HandleErrors(int code, String title, String sError) {
		
		if (!StringUtils.IsEmptyString(sError)) {
			
			if (sError.indexOf("##EXIT##") >= 0) {
				setResult(Utils.ACTIVITY_RESULT_CODE_NOACTION);
				finish();
			} else if (sError.indexOf("##EXITAPP##") >= 0) {
				setResult(Utils.ACTIVITY_RESULT_CODE_NOACTION);
				xoneApp.getAndroidFrameworkApplication().setExitApp(true);
				finish();
			} else {
				// Mostrar un diálogo informando de los errores.
				ErrorsJobs.NotifyErrorMessage(handler, code, title, sError);
				
			}
		} else {
			// Mostrar un diálogo informando de los errores.
			ErrorsJobs.NotifyErrorMessage(handler, code, title, sError);
		}
	}

	/**
	 * Public entry that replaces the filter with the given text and reloads.
	 */
	public void applyFilter(String filter) {
		_filter = filter;
		startProgressThread();
	}
	
	/**
	 * Builds _filter as an AND of parenthesized conditions, one for each asfilter field whose
	 * view, found by the tag name, holds a non-empty value. No usable values give null, and any
	 * exception also sets _filter to null.
	 */
	private void createFilter(ViewParent viewParent) {

		try {
			XoneDataCollection coll = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName);
			if (coll != null) {

				XmlNode filterNode = coll.getProperties()
						.SelectSingleNode("asfilter");
				if (filterNode != null) {

					StringBuilder builder = new StringBuilder();

					XmlNodeList lstFields = filterNode.SelectNodes("field");

					if (lstFields != null) {
						// For example, fields A and B whose views both hold values give "(condA)
						// AND (condB)"; if only B holds a value, the result is just "(condB)".
						for (int i = 0; i < lstFields.count(); i++) {

							XmlNode nd = lstFields.get(i);
							String name = nd.getAttrValue("name");

							String fldname = nd.getAttrValue("fldname");
							
							String stype = "T";

							if (!StringUtils.IsEmptyString(fldname)){
								stype = coll.FieldPropertyValue(fldname, "type");
							}
							
							if (StringUtils.IsEmptyString(stype)){
							}
							
							// With no oper attribute, the template is a substring match: ##FLD##
							// like '%##VAL##%'.
							String oper = nd.getAttrValue("oper");
							if (oper == null) {
								oper = "##FLD## like '%##VAL##%'";
							}

							View v = Utils.getViewFirstTag((View) viewParent,name);

							if (v != null) {
								String value = Utils.getValueFromView(v);

								if (!StringUtils.IsEmptyString(value)) {

									// Each value placeholder is replaced with the input value
									// formatted by Utils.getFilterStringFormatValue for that
									// placeholder kind.
									if (oper.indexOf("FFVAL") >= 0){
										oper = oper.replace("##FFVAL##", Utils.getFilterStringFormatValue(this, value, "##FFVAL##"));
									}

									if (oper.indexOf("FTVAL") >= 0){
										oper = oper.replace("##FTVAL##", Utils.getFilterStringFormatValue(this, value, "##FTVAL##"));
									}

									if (oper.indexOf("FVAL") >= 0){
										oper = oper.replace("##FVAL##", Utils.getFilterStringFormatValue(this, value, "##FVAL##"));
									}

									// When ##VAL## is present, ##FLD## becomes fldname, or name
									// when fldname is empty; the next line then replaces any
									// remaining ##FLD## with fldname.
									if (oper.indexOf("##VAL##") >= 0){
										oper = oper.replace("##FLD##", StringUtils.IsEmptyString(fldname) ? name : fldname).replace("##VAL##", Utils.getFilterStringFormatValue(this, value, "##VAL##"));
									}

									oper = oper.replace("##FLD##", fldname);

									if (builder.length() > 0) {
										builder.append(" AND ");
									}
									builder.append("(");
									builder.append(oper);
									builder.append(")");
								}
							}
						}
					}
				
					// No usable field leaves the builder empty, which means no filter.
					if (builder.length() > 0) {
						_filter = builder.toString();
					} else {
						_filter = null;
					}

				}
			}
		} catch (Exception e) {
			_filter = null;
		}
	}

	/**
	 * Clears the global UI's executing flag first; errors while doing so are only printed.
	 */
	@Override
	public void onBackPressed() {
		
		try {
			if (((XoneGlobalUI) xoneApp.getAndroidFrameworkApplication().appData().getUserInterface()).getIsExecuting()) {
				((XoneGlobalUI) xoneApp.getAndroidFrameworkApplication().appData().getUserInterface()).setIsExecuting(false);
			}
		} catch (Exception e) {
			System.out.println("+++ Ui:"+e.getMessage());
		}
		
		// Back closes an open filter drawer instead of leaving the screen.
		if (_filterSlider != null && _filterSlider.isOpened()) {
			_filterSlider.close();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Dispatches on the clicked view's id. Header buttons and the drawer's filter button all end
	 * in EditView or a reload.
	 */
	@Override
	public void onClick(View v) {

		int id = v.getId();

		// New record: opens EditView with newobject set, and its result comes back to
		// onActivityResult.
		if (id == R.id.mainlistheadernew) {
			Intent intent = new Intent(this, EditView.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.putExtra("collname", _collName);
			intent.putExtra("newobject", true);
			startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);

		} else if (id == R.id.mainlistheadersearchbutton) {

			// Uses the search text as the filter as it stands, then reloads.
			EditText txt = (EditText) _headerview.findViewById(R.id.mainlistheadersearchtext);
			if (txt != null) {
				if (txt.getText() != null) {
					_filter = txt.getText().toString();
				}
				startProgressThread();
			}

		} else if (id == R.id.mainlistheaderrefresh) {
			// Refresh clears the search box and reloads.
			EditText txt = (EditText) _headerview.findViewById(R.id.mainlistheadersearchtext);
			if (txt != null) {
				txt.setText(null);
			}
			startProgressThread();
		} else if (id == R.id.mainlistheadersort) {
			SortListView sort = (SortListView) _headerview.findViewById(R.id.SortListView);
			if (sort != null) {
				if (sort.getVisibility() == View.GONE) {
					ImageButton bt = (ImageButton) _headerview.findViewById(R.id.mainlistheaderrefresh);
					
					sort.setVisibility(View.VISIBLE);
					sort.setEnabled(true);
					// Measure specs of 0 mean UNSPECIFIED, so the button reports its natural
					// height.
					bt.measure(0, 0);
					int btHeight = bt.getMeasuredHeight();
					int nMaxSize = (int) ((getResources().getDisplayMetrics().heightPixels * 0.6F)) - Utils.getStatusBarHeight(this.getWindow());
					ViewGroup.LayoutParams lp = sort.getLayoutParams();
					int nFixedChildSize = CollectionViewUtils.getListViewHeightBasedOnChildren(sort) + btHeight;

					// For example, with a 1000 px screen, a 50 px status bar and a 100 px button,
					// nMaxSize starts at 550. Rows of 300 px give 400, so the list is 300 px tall
					// and the header 400 px. Empty rows give 100, which is not above the button
					// height, so 550 stays and the list gets 450 px.
					if (nFixedChildSize < nMaxSize)
						if (nFixedChildSize > btHeight)
							nMaxSize = nFixedChildSize;
					lp.height = nMaxSize - btHeight;
					sort.setLayoutParams(lp);
					_headerview.setMinimumHeight(nMaxSize);

				} else {
					sort.setVisibility(View.GONE);
					_headerview.setMinimumHeight(0);
				}
				sort.requestLayout();
			}

		} else if (id == R.id.asfilterbutton) {
			
			// The button's parent is the drawer content that holds the filter fields; the search
			// box is cleared so the drawer filter is the one in effect.
			createFilter(v.getParent());
			
			EditText txt = (EditText) _headerview.findViewById(R.id.mainlistheadersearchtext);
			if (txt != null) {
				txt.setText(null);
			}
			startProgressThread();
			
		}
	}

	/**
	 * Stops any load before opening EditView for the given ID; locked true opens it read-only, and
	 * the result comes back to onActivityResult.
	 */
	private void editItem(String sID, Boolean locked) {
		
		stopprogressThread();
		
		Intent intent = new Intent(this, EditView.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", _collName);
		intent.putExtra("ID", sID);
		intent.putExtra("locked", locked);
		startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
	}

	/**
	 * Asks for confirmation; the delete runs only on accept.
	 */
	private void removeItem() {

		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setIcon(android.R.drawable.ic_dialog_alert);
		bld.setTitle(getResources().getString(R.string.delete));
		bld.setMessage(getResources().getString(R.string.deletequestion));
		bld.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Does nothing when no row id is pending. On success the id is cleared and the
				// list reloads; a failure is reported through the handler.
				if (!TextUtils.isEmpty(_longPressID)) {

					try {
						XoneDataCollection coll;
						coll = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName);
						coll.DeleteItem(_longPressID);
						_longPressID = null;
						startProgressThread();
					} catch (Exception e) {
						ErrorsJobs.ErrorMessage(handler, "Error", e, xoneApp.getAndroidFrameworkApplication().appData());
					}
				}
				dialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = bld.create();
		alert.setOwnerActivity(this);
		alert.show();

	}

	/**
	 * Writes the picked date to the selected TextView in the locale date format.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			try {
				if (_viewSelected != null) {
					Calendar c = Calendar.getInstance();
					// Only year, month and day are set, so the time of day stays at the current
					// time.
					c.set(year, monthOfYear, dayOfMonth);
					StringBuilder sTmp = new StringBuilder(Utils.getDateFormatLocale(MapCollListCollection.this, c));
					((TextView) _viewSelected).setText(sTmp.toString());
				}
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(handler, "", ex, xoneApp.getAndroidFrameworkApplication().appData());
			}
		}
	};

	/**
	 * Writes the picked time to the selected TextView in the locale time format.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			try {
				if (_viewSelected != null) {
					Calendar c = Calendar.getInstance();
					c.set(Calendar.HOUR_OF_DAY, hourOfDay);
					c.set(Calendar.MINUTE, minute);
					((TextView) _viewSelected).setText(DateFormat.getTimeFormat(MapCollListCollection.this).format(c.getTime()));
				}
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(handler, "", ex, xoneApp.getAndroidFrameworkApplication().appData());
			}
		}
	};
	
	/**
	 * Taps are ignored while the filter drawer is open or the long-press menu is up. Any exception
	 * is swallowed.
	 */
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		try {
			if  (_isFilterSlideShow || _longClickExecute || v == null){
				return;
			}
			
			// Each row view carries its object ID as its tag; a view without a tag does nothing.
			String sID = (String) v.getTag();

			if (sID != null) {
				// Opens for editing when the edit bit is set, read-only when only the view bit is
				// set, and does nothing when neither is set.
				if ((_CollMask & Utils.MENU_MASK_EDIT) > 0) {
					editItem(sID, false);
				} else if ((_CollMask & Utils.MENU_MASK_VIEW) > 0) {
					editItem(sID, true);
				}
			}
		} catch (Exception ex) {}

	}

	/**
	 * Returns true, consuming the gesture, when the option menu is shown or when an exception
	 * occurs, such as a null view. Returns false when the drawer is open or the row has no ID.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		try {

			// Returning false here lets the list handle the gesture normally.
			if (_isFilterSlideShow)
				return false;

			String sID = (String) view.getTag();

			if (sID != null) {
				_longPressID = sID;
				showDialog(Utils.LONGPRESS_DIALOG_ID);
				return true;
			}
		} catch (Exception ex) {
			return true;
		}
		return false;
	}

	/**
	 * Opens EditView in a new task by collection name and object index, with saveandquit set.
	 * Failures go to the handler as an error message.
	 */
	@Override
	public void editCustomObject(IXoneObject obj) {

		if (obj != null) {
			try {

				Intent intent = new Intent(this, EditView.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("collname", obj.getOwnerCollection().getName());
				intent.putExtra("saveandquit", true);
				intent.putExtra("index", Integer.valueOf(obj.getOwnerCollection().ObjectIndex(obj)));
				
				// When the collection belongs to an owner object, the object is pushed to the
				// application under a random int key, and the same key is sent as parentID.
				if (obj.getOwnerCollection().getOwnerObject() != null){
					intent.putExtra("pushobject", true);
					Integer objectId = xoneApp.getRandomNumberGenerator().nextInt();
					intent.putExtra("parentID", objectId);
					xoneApp.getAndroidFrameworkApplication().pushObject((XoneDataObject)obj, objectId);
				}
				
				
				startActivity(intent);
				
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(handler, 0, "Error editando el objeto", e.getMessage());
			}
		}
	}

	/**
	 * Disables the list while a load runs, so rows cannot be tapped mid-load.
	 */
	@Override
	public synchronized void setisAsyncTaskExecuting(Boolean _isAsyncTaskExecuting) {
		_MainListCustom.setEnabled(!_isAsyncTaskExecuting);
		this._isAsyncTaskExecuting = _isAsyncTaskExecuting;
	}

	@Override
	public boolean getisAsyncTaskExecuting() {
		return _isAsyncTaskExecuting;
	}

	@Override
	public boolean getIsListViewRefreshing() {
		return _isListViewRefreshing;
	}

	@Override
	public void RefreshFooter(int state) {
	}

	@Override
	public CopyOnWriteArrayList<IListItem> getListItems() {
		return _listItems;
	}

	@Override
	public void RefreshListAdapter() {
	}

	@Override
	public void updateFooterState(int nstate) {
	}

	@Override
	public void setScrollSeleted(int x, int y) {
	}

	@Override
	public LinearLayout getfooterview() {
		return _footerview;
	}

	public xoneListAdapter getlistAdapter() {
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
	public int getresultCode() {
		return 0;
	}

	@Override
	public void setresultCode(int _resultCode) {
	}

	@Override
	public boolean getisRefreshing() {
		return false;
	}

	@Override
	public boolean getisExeScript() {
		return false;
	}

	@Override
	public String getPropSelected() {
		return null;
	}

	/**
	 * Replaces the reference only; the adapter is not notified here.
	 */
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

	@Override
	public void finishEditViewActivity() {
	}

	@Override
	public void finishEditViewActivity(int resultCode) {
	}

	@Override
	public boolean updateLastFoscusView() {
		return false;
	}

	@Override
	public void Refresh(String[] sRefreshFields) {
	}

	@Override
	public void Refresh(boolean doCustomNode, String[] sRefreshFields) {
	}

	@Override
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
	public void setResultCodeAndData(int resultCode, Intent data) {
	}

	@Override
	public void setCurrentDateTimeValue(String sdate, String stime,	Boolean bForceRefresh) {
	}

	@Override
	public void RefreshCurrentItem() throws Exception {
	}

	@Override
	public void RefreshItem(int nPosition) throws Exception {
	}

	@Override
	public XoneDataObject getSelectedObject() {
		return null;
	}

	@Override
	public String getSelectedProperty() {
		return null;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setCurrentViewDataValue(String sProp, Object[] value, Boolean bForceRefresh) {
	}

	@Override
	public void ShowTabById(String sGroups, String inTransition, int inTranDuration, String outTransition, int outTranDuration, String[] sRefreshFields) {
	}

	@Override
	public void showTabContent(boolean bFromNotVisible, String inTransition, int inTranDuration, String outTransition, int outTranDuration, String[] sRefreshFields) {
	}

	/**
	 * Options is ignored; the call goes to the single-argument version.
	 */
	@Override
	public void editCustomObject(IXoneObject objFireEvent, int Options) {
		editCustomObject(objFireEvent);
	}

	@Override
	public IXoneViewDispatcher getDispatcher() {
		return null;
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public IXoneObject getCurrentXoneObject() {
		return _objItem;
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
	public String getCellImgBK() {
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
	public void AnimateFrame(Context context, View v, IXoneObject objItem, String sFrame, boolean bDisableVisible, int nOldVisible) {
	}

	@Override
	public void AnimateView(Context context, View v, String sAnimationIn, String sAnimationOut, boolean bDisableVisible, int nOldVisible, int nAnimationInDelay, int nAnimationOutDelay) {
	}
	
	@Override
	public void AnimateProp(Context context, View v, IXoneObject objItem, String sProp, boolean bDisableVisible, int nOldVisible){
	}

	protected static boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Holds the activity through WeakReferenceHandler, so a pending message does not keep a
	 * destroyed screen alive. Every exception inside handling is swallowed.
	 */
	static class WeakHandler extends WeakReferenceHandler<MapCollListCollection>{
		
		public WeakHandler(MapCollListCollection reference){
			super(reference);
		}
		@Override
		protected void handleMessage(MapCollListCollection reference, android.os.Message msg) {
			try {
				int code = 0;
				String title = null;
				String message = null;

				// Senders may put the code in what or in arg1; a non-zero what wins.
				switch (msg.what != 0 ? msg.what : msg.arg1) {

					// The refreshing flag is true only for the duration of the adapter
					// notification.
					case Utils.REFRESH_LISTVIEW:
						reference._isListViewRefreshing = true;
						reference.notifyAdapterDataChange();
						reference._isListViewRefreshing = false;
						break;
					
					// Stores the sort text from the message bundle on the collection, then
					// reloads.
					case Utils.SORT_LISTVIEW:
						String sort = msg.getData().getString("sort");
						XoneDataCollection coll = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(reference._collName);
						coll.setSort(sort);
						reference.startProgressThread();
						break;
					// Reads code, title and message from the bundle and shows them in an alert
					// with one accept button.
					case Utils.SHOW_INFO_MESSAGE:

						code = msg.getData().getInt("code");
						title = msg.getData().getString("title");
						message = msg.getData().getString("message");

						AlertDialog.Builder bld = new AlertDialog.Builder(reference);
						// Code 0 gets the info icon, and any other code the alert icon.
						if (code == 0) {
							bld.setIcon(android.R.drawable.ic_dialog_info);
						} else {
							bld.setIcon(android.R.drawable.ic_dialog_alert);
						}

						if (!StringUtils.IsEmptyString(title))
							bld.setTitle(title);

						bld.setMessage(message);
						bld.setPositiveButton(reference.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});

						AlertDialog alert = bld.create();
						alert.setOwnerActivity(reference);
						alert.show();

						break;
					case Utils.HANDLE_ERRORS:
						code = msg.getData().getInt("code");
						title = msg.getData().getString("title");
						message = msg.getData().getString("message");

						reference.HandleErrors(code, title, message);

						break;
					// Cancels the current task and starts a follow-up load with the argument
					// false, as requested by getMoreRecords.
					case Utils.GET_MORE_RECORDS:
						reference.stopprogressThread();

						reference.progressThread = new LoadCollectionAsyncTask(
								reference, 
								xoneApp.getAndroidFrameworkApplication().appData().GetCollection(reference._collName), 
								true);
						reference.progressThread.execute(new Boolean[] { false });

						break;
					default:
						break;
				}

			} catch (Exception e) {
			}
		}
	}
}
