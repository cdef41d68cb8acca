/*
 * Edits one data object in an activity that splits the object's properties into groups. Each group
 * is shown as a tab over an animated content area, and one optional fixed group sits outside that
 * area. Loading runs as a chain of messages on WeakHandler: the object is found or created on a
 * worker thread, the before-edit script runs, the visible properties are grouped off the UI
 * thread, and the UI thread then builds the headers and the first group. Worker threads poll the
 * application's script-running flag before they change data, and tab focus scripts block their own
 * thread until the exe-script flag clears. The menu, back and error paths set the result code
 * returned to the caller. onActivityResult passes photos, videos, signatures, attachments,
 * barcodes and picked links to the selected property.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.drawables.CornersDrawableBorder;
import com.pelvera.android.drawables.OpenRectDrawableBorder;
import com.pelvera.android.framework.controls.XoneContentExpandable;
import com.pelvera.android.framework.controls.XoneContentView;
import com.pelvera.android.framework.hardware.XoneBaracoda;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.HardwareUtils;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneViewDispatcher;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * The shared state sits in fields: _objItem and _dataColl for the edited object, _hashGrupos for
 * the group map, _tabSelected for the shown group, and flags such as _isCreating and _isExeScript
 * that worker threads and the UI thread both read. The GestureDetector.OnGestureListener callbacks
 * below consume nothing; group swiping goes through MyGestureDetector.
 */
public class EditMapView extends XoneMapBaseActivity implements GestureDetector.OnGestureListener {
	
	/**
	 * Receives the button codes from showCustomMessageBox: 1 for accept, 6 for yes, 7 for no and 2
	 * for cancel.
	 */
	private XoneCustomUI _ui;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// A window feature must be requested before super.onCreate and setContentView, which is
		// why this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        // editCustomObject adds "bgcolor" when it opens EditViewBGColor. A color that
        // Color.parseColor cannot read is logged, and the theme background stays.
        if (getIntent() != null && getIntent().hasExtra("bgcolor")) {
        	try {
        		getWindow().setBackgroundDrawable(
            			new ColorDrawable(Color.parseColor(getIntent().getStringExtra("bgcolor"))));
        	} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
		super.onCreate(savedInstanceState);
		// From Honeycomb on, the window is hardware accelerated and pans for the soft keyboard.
		// Older versions resize the window instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		} else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
			
		// The editview layout provides every view that later code looks up: editmainframe,
		// editmainview, hsview, tabsheader, tabcontent, infoicon and editviewlyloading.
		setContentView(R.layout.editview);
		_isClosing = false;
		// _oldConfig keeps the last orientation seen, so onConfigurationChanged rebuilds only when
		// the orientation has actually changed.
		_oldConfig = new Configuration();
		_oldConfig.updateFrom(getResources().getConfiguration());
		ControlsUtils.setScreenOrientation(this, xoneApp.getAndroidFrameworkApplication().getScreenOrientation());
		// -1 means no menu item is pending. onOptionsItemSelected stores the chosen id, and
		// onOptionsMenuClosed acts on it and then resets it to -1.
		_menuItemSelected = -1;
		// Provisional sizes, replaced by the measured height of editmainframe once the layout has
		// been laid out (see message EDITVIEW_STARTOBJECT and getScreenMaxheight).
		_MaxScreenWidth = getResources().getDisplayMetrics().widthPixels;	
		_MaxScreenHeight = getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow());
		_tabHeight = 0;
		_fixedGroupHeight = 0;
		_ExitAfterError = false;
		_refreshFields = null;
		_postOnchange = null;
		
		// Without application data nothing can load, so the screen closes before any view is set
		// up.
		if (xoneApp.getAndroidFrameworkApplication().appData() == null) {
			_isClosing = true;
			finish();
		} else {
	    	this._ui = null;
	    	this._context = this;
	    	_isMoving = false;
			_isRefreshing = false;
	    	_isWaitDialog = false;
	    	_isExeScript = false;
	    	_isCreating = false;
	    	_beforeEditOK = true;
	    	_startVisibleTabCount = false;
	    	_tabRightToLeft = true;
		    setPhotoPath(null);
		    _fixedGroupView = null;
		    // Default result for the cancel paths; the save, before-edit and executenode paths
		    // switch it to ACTIVITY_RESULT_CODE_DIRTY.
		    _resultCode = Utils.ACTIVITY_RESULT_CODE_NOACTION;
			// This random id is the key under which pushObject registers the edited object.
			// getActivityID returns it, and onDestroy drops the entry with dropEditObject.
			_ActivityID = xoneApp.getRandomNumberGenerator().nextInt(); 
			// Bit 2 of "maskedit" makes the screen view-only. Example: maskedit 3 gives 3 & 2 = 2,
			// so _viewonly is true; the default 1 gives 0 and leaves the screen editable.
			_viewonly = (getIntent().getIntExtra("maskedit", 1) & 2) > 0;	
			// A panel never gets an options menu (see _hasMenu). In onStart it refreshes instead
			// of registering itself as the last edit view.
			_isPanel = getIntent().getBooleanExtra("ispanel", false);
			setisOtherEditViewOpen(false);
			try {
				// Clears the exe-script flag that doLostTabFocus and doGotTabFocus poll.
				setisExeScript(false, true);
				// The application-wide loading background and wait setting apply until
				// StartObjectItemCreation replaces them with the collection's own "load-imgbk" and
				// "load-wait".
				applyFormatToMainEdit(xoneApp.getAndroidFrameworkApplication().getLoadImgBK(), xoneApp.getAndroidFrameworkApplication().getLoadWait());
				setWaitLoading(true);
				HorizontalScrollView fr = (HorizontalScrollView) findViewById(R.id.hsview);
				// Dragging the header strip briefly brightens every visible header through
				// showAllTabs, and lifting or cancelling dims the unselected ones again. _isMoving
				// limits the brightening to once per drag. Other events return false so the scroll
				// view still scrolls.
				fr.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_MOVE && !_isMoving) {
							_isMoving = true;
							showAllTabs();
							return true;
						}
						if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {							
							hideNotSelectedTab(getSelectedTab((HorizontalScrollView) findViewById(R.id.hsview)));
							_isMoving = false;
							return true;
						}
						return false;
					}
				});
				// Object loading is not done inline. Message EDITVIEW_STARTOBJECT carries the saved
				// state to the handler, which starts StartObjectItemCreation on a worker thread, so
				// the waits in it never run inside onCreate.
				Message msg = handler.obtainMessage();
				msg.setData(savedInstanceState);
				msg.arg1 = Utils.EDITVIEW_STARTOBJECT;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on the worker thread that EDITVIEW_STARTOBJECT starts. It resolves _dataColl and
	 * _objItem from one of these sources: saved state, a content collection of the parent screen's
	 * object, a collection named by "collname" (new or existing object), or an object pushed by
	 * the caller. Each failure path closes the screen or posts an error and returns before
	 * sendBeforeEditMessage, so the loading chain never starts without an object.
	 */
	private void StartObjectItemCreation(Bundle savedInstanceState) {
		try {
			// The display height minus the status bar is only a fallback. The next line replaces
			// it with the measured height of editmainframe.
			_MaxScreenHeight = getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow());
			_MaxScreenHeight = findViewById(R.id.editmainframe).getBottom() - findViewById(R.id.editmainframe).getTop();
			// Saved state comes first. When it restores an object, the intent extras are not read
			// at all.
			if (!loadSavedState(savedInstanceState)) {
				// With "pushobject" the caller registered the object under "parentID", and the
				// else branch further down takes it from there.
				if (!getIntent().getBooleanExtra("pushobject", false)) {
					// "contentName" edits an object inside a content collection that belongs to
					// the object of the screen registered under "parentID".
					String contentName = getIntent().getStringExtra("contentName");
					if (contentName != null) {
						 Integer activityParent = getIntent().getIntExtra("parentID", 0); 
						 XoneDataObject objItemParent = xoneApp.getAndroidFrameworkApplication().getEditObject(activityParent);
						 if (objItemParent == null) {
							 Utils.showToast(EditMapView.this, "No encontro Objeto.");
							 finishEditViewActivity();
							 return;
						 } else 
							 _dataColl = objItemParent.Contents(contentName);
					} else {
						String collName = getIntent().getStringExtra("collname");	
						if (collName == null) {
							Utils.showToast(EditMapView.this, "No encontr\u00ef\u00bf\u00bd collname.");
							finishEditViewActivity();
							return;
						}						
						_dataColl = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(collName);
					}
					
					if (_dataColl == null) {
						finishEditViewActivity();
						return;
					}	
					// The collection's own loading look. A missing "load-wait" counts as true.
					applyFormatToMainEdit(_dataColl.CollPropertyValue("load-imgbk"), 
							StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("load-wait"), true));
					// A new object is requested. Each step that changes data first polls
					// IsScriptExecute every 100 ms so it never overlaps a running script, and
					// setisbusy brackets the change.
					if (getIntent().getBooleanExtra("newobject", false)) {
		        		try {
		        			while (xoneApp.getAndroidFrameworkApplication().appData().IsScriptExecute()) {
		        				try { Thread.sleep(100);  
		        				} catch (Exception e) { e.printStackTrace();}
		        				Thread.yield();
		        			}
		        			// With "navigationbutton", an existing current item found by
		        			// StartBrowse is edited with NEW set to 0. Only when browsing finds no
		        			// item is a new object created, with NEW set to 1.
		        			if (StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("navigationbutton"), false)) {
		        				
		        				while (xoneApp.getAndroidFrameworkApplication().appData().IsScriptExecute()) {
			        				try { Thread.sleep(100);  
			        				} catch (Exception e) { e.printStackTrace();}
			        				Thread.yield();
		        				}
		        				
		        				xoneApp.getAndroidFrameworkApplication().appData().setisbusy(true);
		        				_dataColl.StartBrowse();
		        				xoneApp.getAndroidFrameworkApplication().appData().setisbusy(false);
		        				if (_dataColl.getCurrentItem() != null) {
		        					// The id is read before EndBrowse, and the object is then
		        					// fetched again by that id.
		        					String sId = _dataColl.getCurrentItem().GetObjectIdString();
		        					_dataColl.EndBrowse();
		        					_objItem = _dataColl.get(sId);
		        					if (_objItem != null)
		        						_objItem.putVariables("NEW", 0);
		        				} else {
		        					while (xoneApp.getAndroidFrameworkApplication().appData().IsScriptExecute()) {
		        						try { Thread.sleep(100);  
		        						} catch (Exception e) { e.printStackTrace();}
		        						Thread.yield();
		        					}
		        					xoneApp.getAndroidFrameworkApplication().appData().setisbusy(true);
		        					_dataColl.EndBrowse();
									// While _isCreating is true, onBackPressed ignores back and
									// finishEditViewActivity waits before closing.
									_isCreating = true;
		        					// AddItem puts the new object into the collection, so
		        					// ObjectIndex can give its IDX further down.
		        					_objItem = _dataColl.CreateObject();
		        					_dataColl.AddItem(_objItem);
		        					_objItem.putVariables("NEW", 1);
		        					xoneApp.getAndroidFrameworkApplication().appData().setisbusy(false);
		        				}
		        			} else {
								_isCreating = true;
		        				while (xoneApp.getAndroidFrameworkApplication().appData().IsScriptExecute()) {
		        					try { Thread.sleep(100);  
		        					} catch (Exception e) { e.printStackTrace();}
		        					Thread.yield();
		        				}
		        				xoneApp.getAndroidFrameworkApplication().appData().setisbusy(true);
		        				_objItem = _dataColl.CreateObject(); 
		        				_dataColl.AddItem(_objItem);
		        				_objItem.putVariables("NEW", 1); 
		        				xoneApp.getAndroidFrameworkApplication().appData().setisbusy(false);
		        			}
		        		} catch (Exception e1) {
		        			// Error number -8100 closes the screen without a message. Any other
		        			// error is reported through ErrorMessage, with _ExitAfterError set
		        			// first.
		        			if (xoneApp.getAndroidFrameworkApplication().appData() != null
		        					&& xoneApp.getAndroidFrameworkApplication().appData().getError() != null
		        					&& xoneApp.getAndroidFrameworkApplication().appData().getError().getNumber() == -8100) {
		        				_isClosing = true;
		        				finish();
		        				return;
		        			} else {
			        			_ExitAfterError = true;
		        				ErrorsJobs.ErrorMessage(handler, "Error", e1, xoneApp.getAndroidFrameworkApplication().appData());
		        				return;
			        		}
		        		} finally {
		        			// The finally block also runs on the early returns above, so the busy
		        			// flag and _isCreating are cleared on every path.
		        			xoneApp.getAndroidFrameworkApplication().appData().setisbusy(false);
							_isCreating = false;
		        		}	
					} else {
						try {
							String sID = getIntent().getStringExtra("ID");
							// A non-negative "index" wins over "ID". With neither, the lookup is
							// skipped and the not-found path below closes the screen through
							// message FINISH_ACTIVITY.
							int nID = getIntent().getIntExtra("index", -1);
							if (nID >= 0) {
								_objItem = _dataColl.get(nID);
							} else if (!TextUtils.isEmpty(sID)) {
								_objItem = _dataColl.get(sID);
							}
							// The not-found box is shown at once, and closing is queued as
							// FINISH_ACTIVITY so that it happens on the handler.
							if (_objItem == null) {
								xoneApp.getAndroidFrameworkApplication().ShowMessageBox(-1, 
										"Error", 
										getString(R.string.objectnotfound), 
										"##DEFAULT##", "##DEFAULT##", 1);
								Message msg = handler.obtainMessage();
								msg.arg1 = Utils.FINISH_ACTIVITY;
								handler.sendMessage(msg);	
								return;
							}
							_objItem.putVariables("NEW", 0);
						} catch (Exception e2) {
							if (xoneApp.getAndroidFrameworkApplication().appData() != null
									&& xoneApp.getAndroidFrameworkApplication().appData().getError() != null
									&& xoneApp.getAndroidFrameworkApplication().appData().getError().getNumber() == -8100) {
								_isClosing = true;
								finish();
								return;
							} else {
								_ExitAfterError = true;
								ErrorsJobs.ErrorMessage(handler, "Error", e2, xoneApp.getAndroidFrameworkApplication().appData());
								return;
							}	
						} finally {
		        			xoneApp.getAndroidFrameworkApplication().appData().setisbusy(false);		        			
							_isCreating = false;
		        		}
					}					
				} else {
					// The object comes from the registry entry under "parentID". That entry is
					// dropped, because the object is pushed again under this screen's own
					// _ActivityID further down.
					Integer activityParent = getIntent().getIntExtra("parentID", 0); 
					_objItem = xoneApp.getAndroidFrameworkApplication().getEditObject(activityParent);
					_dataColl = _objItem.getOwnerCollection();
					_objItem.putVariables("NEW", 0);
					xoneApp.getAndroidFrameworkApplication().dropEditObject(activityParent);
				}
			}	
			
			setForceScreenOrientation(_objItem);			
			// IDX is the object's position in its owner collection, kept as a variable on the
			// object itself.
			_objItem.putVariables("IDX", _objItem.getOwnerCollection().ObjectIndex(_objItem));
			
			// The mask is full by default, and a collection "editmask" overrides the intent's
			// "mask". If "editmask" is not an integer, the MENU_MASK_FULLMASK set here stays.
			_EditMask = Utils.MENU_MASK_FULLMASK;
			String editMask = _dataColl.CollPropertyValue("editmask");
			try {
				if (StringUtils.IsEmptyString(editMask)) {
					_EditMask = getIntent().getIntExtra("mask", Utils.MENU_MASK_FULLMASK);
				} else {
					_EditMask = Integer.valueOf(editMask);
				}
			} catch (NumberFormatException e) {
			}
			
			// With an "onrefresh" node, Refresh(true, ...) runs that node on a thread instead of
			// rebuilding the views (see doCustomRefreshNode).
			_onRefreshNode =  _dataColl.GetNode("onrefresh");
			_extExecuteNode = _dataColl.GetNode("ext-execute"); 
			// An "ext-execute" node without children counts as absent, so no save-and-quit menu
			// entry is added for it.
			if (_extExecuteNode != null && !_extExecuteNode.hasChildNodes())
				_extExecuteNode = null;
			// Example: mask 0 with a non-empty ext-execute node still gives a menu. A panel never
			// has one, whatever the mask.
			_hasMenu = (_EditMask > 0 || _extExecuteNode != null) && !_isPanel;
			
	        if (_objItem != null) {
	    		// Registers the object under _ActivityID. onDestroy removes the entry again with
	    		// dropEditObject.
	    		xoneApp.getAndroidFrameworkApplication().pushObject(_objItem, _ActivityID);	         
	    	}
	        
	        // Holds the group names in the order they are first met. tabsAsyncThread.getListNodes
	        // fills it, and createTabsBar reads it and then clears it.
	        _Grupos = new ArrayList<String>();
	        // Start of the loading chain. Message EDITVIEW_DOBEFOREEDIT runs before-edit on a
	        // worker thread, and a true result sends TABS_ASYNC, which scans the groups on
	        // tabsAsyncThread. LOAD_TABITEMS_FINISH then builds the layout and
	        // CONTINUE_LOAD_TABITEMS_FINISH builds the tabs and shows the first group.
	        // FINISH_ACTIVITY_ERROR (no visible grouped property) closes with result
	        // ACTIVITY_RESULT_CODE_ERROR, and a false before-edit result stops the chain.
	        sendBeforeEditMessage(); 
		} catch (Exception e) {				    			
			e.printStackTrace();
		} 	
	}
	
	/**
	 * Scroll, group, selected property and photo path are restored even when the method then
	 * returns false. It returns true only when "collname" names a collection and "index" finds an
	 * object. A missing "index" reads as 0 through Bundle.getInt, so it selects the first object.
	 */
	private Boolean loadSavedState(Bundle savedInstanceState) {
		if (savedInstanceState == null )
			return false;
		
		_scrollXSeleted = savedInstanceState.getInt("scrollX");
		_scrollYSelected = savedInstanceState.getInt("scrollY");
		_lastGroupSelected = savedInstanceState.getString("group"); 
		int index = savedInstanceState.getInt("index");
		_propSelected = savedInstanceState.getString("propselected");
		setPhotoPath(savedInstanceState.getString("photopath"));
		
		String collName = savedInstanceState.getString("collname");
		
		if (collName == null)
			return false;
		
		try {
			_dataColl = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(collName);
			
			// A negative index cannot address an object, so the method returns false and
			// StartObjectItemCreation falls back to the intent extras.
			if (index >= 0) {
				_objItem = _dataColl.get(index);
				return _objItem != null;
			} else
				return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Looks up the list view tagged with the property name inside editmainframe and redraws its
	 * adapter. A content list first reselects its remembered row, but only when that row index is
	 * not negative.
	 */
	private void ListAdapterNotifyChange(String propname) {
		View view = findViewById(R.id.editmainframe).findViewWithTag(propname);
		if (view != null  && view instanceof XoneContentView) {
			final XoneContentView content = (XoneContentView) view;				
			if (content.getlistAdapter().getSelectedItem() >= 0) {
				content.setSelection(content.getlistAdapter().getSelectedItem());
			}
			content.getlistAdapter().notifyDataSetChanged();
		} else if (view != null  && view instanceof XoneContentExpandable) {
			final XoneContentExpandable content = (XoneContentExpandable) view;				
			content.getlistAdapter().notifyDataSetChanged();
		}
	}
	
	/**
	 * Passes the footer state straight to the list. A missing view, or one that is not an
	 * ICollectionListView, is ignored.
	 */
	private void UpdateContentFooter(String propname, int state) {
		View view = findViewById(R.id.editmainframe).findViewWithTag(propname);
		if (view == null || view instanceof ICollectionListView == false) 
			return;
		
		((ICollectionListView)view).updateFooterState(state);		
	}
	
	/**
	 * Sent with what 0 and the code in arg1, so only the handler's first switch runs it.
	 */
	private void sendBeforeEditMessage() {
		Message msg = handler.obtainMessage();
		msg.arg1 = Utils.EDITVIEW_DOBEFOREEDIT;
		handler.sendMessage(msg);
	}
	
	/**
	 * TABS_ASYNC goes in msg.what, so only the handler's second switch, which starts
	 * tabsAsyncThread, handles it.
	 */
	private void sendTabAsyncMessage() {
		Message msg = handler.obtainMessage();
		msg.what = Utils.TABS_ASYNC;
		handler.sendMessage(msg);
	}
	
	/**
	 * Set in doAfterAllActions only when the object is supported, and null otherwise.
	 * onActivityResult, setBarcodeValue and onDestroy all check it before use.
	 */
	private XoneBaracoda _baracodaManager;
	
	/**
	 * iconState 0 shows the connected icon and anything else the not-connected one. The icon is
	 * only swapped when it is being made visible.
	 */
	private void showBaracodaIcon(int iconState, int visibility) {
		ImageView img = (ImageView) findViewById(R.id.infoicon);
		if (img != null) {
			if (visibility == View.VISIBLE) {
				if (iconState == 0)
					img.setBackgroundResource(R.drawable.baracoda_ok);
				else
					img.setBackgroundResource(R.drawable.baracoda_no);
			} 
			// Visibility is applied in every case, so GONE hides the icon without changing its
			// drawable.
			img.setVisibility(visibility);
		}
	}
	
	/**
	 * Requests focus on each property of the selected group whose "autofocus" is true, so when
	 * several match, the last one found keeps focus. Any exception ends the loop.
	 */
	private void setAutoFocusProperty() {
		if (_hashGrupos == null || _tabSelected == null)
			return;
		
		final String sGroup = (String) _tabSelected.getTag();
		final ArrayList<PropData>  propList = _hashGrupos.get(_tabSelected.getTag());
		final ViewAnimator vContent = (ViewAnimator) findViewById(R.id.tabcontent);  
		// Group views are found by the "##GROUP##" tag built from the group name, the same tag
		// that createTabContent and createFixedGroup set.
		EditContentView editcontent = (EditContentView) vContent.findViewWithTag(Utils.getTagFormat("##GROUP##", sGroup));
		View v = null;
		for (PropData p: propList) {
			try {
				if (StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(p.getPropName(), "autofocus"), false)) {
					v = editcontent.findViewWithTag(p.getPropName());
					if (v != null)
						v.requestFocus();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}
	
	/**
	 * The barcode manager is built on the handler's thread after layout. When supportBaracoda
	 * returns BARACODA_NOT_SUPPORT, it is discarded. Otherwise message SHOW_BARACODA_ICON with
	 * arg1 1 and arg2 View.VISIBLE shows the not-connected icon. Autofocus runs right away and does
	 * not wait for the posted block.
	 */
	private void doAfterAllActions() {
		handler.post(new Runnable() {	
			
			@Override
			public void run() {
				_baracodaManager = null;
				try {
					_baracodaManager = new XoneBaracoda(EditMapView.this, handler);
					if (_baracodaManager.supportBaracoda(EditMapView.this, _objItem) == XoneBaracoda.BARACODA_NOT_SUPPORT)
						_baracodaManager = null;
					else
						handler.obtainMessage(XoneBaracoda.SHOW_BARACODA_ICON, 1, View.VISIBLE).sendToTarget();
				} catch (Exception e) {
					// Any exception while the manager is built or checked is reported with code
					// -111.
					ErrorsJobs.ErrorMessage(handler, -111, "Baracoda Driver Error", "Baracoda Driver not installed.");
				}				
			}
		});
		
		setAutoFocusProperty();
	}
	
	/**
	 * Builds the group named by the collection's "fixed-group" outside the tab animator. Height
	 * defaults to "80" and width to "-1", both resolved with getDimensionFromString. The first
	 * "orientation" token decides placement: top or bottom goes into editmainframe, left or right
	 * goes into editmainview with matching gravity. The height is kept in _fixedGroupHeight, which
	 * tab content subtracts from its space.
	 */
	private void createFixedGroup(LinearLayout main, XoneDataCollection coll) {
		try {
			final String sGroup = coll.CollPropertyValue("fixed-group");
			int nPosition = 0;
			if (!StringUtils.IsEmptyString(sGroup)) {
				final int nHeight = Utils.getDimensionFromString(this, XoneCSS.getStringValueFromMultiplesValues(coll.GroupPropertyValue(sGroup, "height"), "80"), _MaxScreenHeight);
				final int nWidth = (Utils.getDimensionFromString(this, XoneCSS.getStringValueFromMultiplesValues(coll.GroupPropertyValue(sGroup, "width"), "-1"), _MaxScreenWidth));
				String[] tabOrientation= null; 
				String sOrientation = coll.GroupPropertyValue(sGroup, "orientation");
				if (!TextUtils.isEmpty(sOrientation))
					tabOrientation = coll.GroupPropertyValue(sGroup, "orientation").split("\\|");
				// A missing or empty orientation becomes "top". Example: "left|center" splits into
				// left and center, so the group goes into editmainview with Gravity.LEFT applied
				// through applyGravityToLayout.
				if (tabOrientation == null || tabOrientation.length == 0 || TextUtils.isEmpty(tabOrientation[0])) {
					tabOrientation = new String[1];
					tabOrientation[0] = "top"; 
				}
				// On a rebuild after a configuration change, the previous fixed view is removed
				// first, so only one is ever attached.
				if (_fixedGroupView != null) {
					_fixedGroupView.removeAllViews();
					main.removeView(_fixedGroupView);
				}
				_fixedGroupView = new LinearLayout(this);
				_fixedGroupView.setPadding(0, 0, 0, 0);
				// "bottom" appends the view after the existing children of main; "top" inserts it
				// at index 0.
				if (tabOrientation[0].equals("bottom") || tabOrientation[0].equals("right"))
					nPosition = main.getChildCount();
				else
					nPosition = 0;
				if (tabOrientation[0].equals("left") || tabOrientation[0].equals("right")) {
					FrameLayout mainView = (FrameLayout) findViewById(R.id.editmainview);
						if (mainView != null) {
							final FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(nWidth, nHeight);
							if (tabOrientation[0].equals("left")) {
								ControlsUtils.applyGravityToLayout(layout, coll.GroupPropertyValue(sGroup, "orientation"), Gravity.LEFT);
							} else {
								ControlsUtils.applyGravityToLayout(layout, coll.GroupPropertyValue(sGroup, "orientation"), Gravity.RIGHT);
							}
							layout.setMargins(0, 0, 0, 0);
							mainView.addView(_fixedGroupView, layout);
						} 
				} else {
					main.addView(_fixedGroupView, nPosition, new FrameLayout.LayoutParams(nWidth, nHeight));
				}
				ControlsUtils.applyGravityToView(_fixedGroupView, 
						XoneCSS.getStringValueFromMultiplesValues(coll.GroupPropertyValue(sGroup, "align"), "center"));				
				// Floating frames on the object change how EditContentView is built;
				// createTabContent makes the same check.
				XmlNodeList xlist = _objItem.GetNodeList("frame", "floating", "true", true);
	    		boolean hasFloating = (xlist != null && xlist.count() > 0);
	    		final EditContentView v = new EditContentView(this, gestureDetector, _MaxScreenWidth, _MaxScreenHeight, _MaxScreenWidth, _MaxScreenHeight, hasFloating);
				v.createView(this, handler, sGroup, _hashGrupos.get(sGroup), _objItem, 0, nWidth, nHeight, _viewonly);
				v.setTag(Utils.getTagFormat("##GROUP##", sGroup));
				ControlsUtils.applyGravityToView(v, XoneCSS.getStringValueFromMultiplesValues(coll.GroupPropertyValue(sGroup, "align"), "center"));
				_fixedGroupView.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				_fixedGroupHeight = nHeight;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Selects the header whose tag equals sGroups when that group is visible, and scrolls the
	 * strip to it. For an unknown or hidden group the current tab stays selected and is shown
	 * again.
	 */
	@Override
	public void ShowTabById(String sGroups, String inTransition, int inTranDuration, String outTransition, int outTranDuration, String[] sRefreshFields) {
		if (StringUtils.IsEmptyString(sGroups))
			return;
		
		HorizontalScrollView hs = (HorizontalScrollView) findViewById(R.id.hsview);
		if (hs == null)
			return;

		final LinearLayout parent = (LinearLayout) hs.getChildAt(0);
		if (parent == null)
			return;

		for (int j = 0; j < parent.getChildCount(); j++) {
			if (sGroups.equals(parent.getChildAt(j).getTag()) && isVisibleGroup((String) parent.getChildAt(j).getTag())) {
				_tabSelected = (EditTabHeaderItem) parent.getChildAt(j);
				hs.scrollTo(_tabSelected.getLeft(), 0);
				break;
			}
		}
		
		showTabContent(false, inTransition, inTranDuration, outTransition, outTranDuration, sRefreshFields);
	}
	
	
	/**
	 * Sets up swipe handling, tab orientation and the fixed group. With withTabCreate, the finally
	 * block sends CONTINUE_LOAD_TABITEMS_FINISH even when setup throws, so the tabs are always
	 * built.
	 */
	private void createEditDistribution(boolean withTabCreate) {
		if (_objItem == null)	
    		return;
		
		try {
			final XoneDataCollection coll = _objItem.getOwnerCollection();
			final LinearLayout main = (LinearLayout) findViewById(R.id.editmainframe);
			final HorizontalScrollView fr = (HorizontalScrollView) findViewById(R.id.hsview);
			final ViewAnimator vContent = (ViewAnimator) findViewById(R.id.tabcontent);
			
    		MyGestureDetector gesturedetector; 
            // Swiping is on unless "group-swipe" is false. When it is off, gestureDetector is null
            // and createTabContent attaches no touch listener to group content.
            if (StringUtils.ParseBoolValue(coll.CollPropertyValue("group-swipe"), true)) {
    	      	gesturedetector = new MyGestureDetector();
                gestureDetector =  new GestureDetector(gesturedetector);
                gestureListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                    		return gestureDetector.onTouchEvent(event);
                    }
                };
            } else {
            	gestureDetector = null;
            	gestureListener = null;
            } 
            
            _tabOrientation = coll.CollPropertyValue("tab-orientation");
            if (TextUtils.isEmpty(_tabOrientation))
            	_tabOrientation = "top";

            int indexTabs = main.indexOfChild(fr);
            int indexcontent = main.indexOfChild(vContent);
           
            // For "bottom", the content animator is moved in front of the tab strip. Once the
            // strip already follows the content, the check fails, so calling this again does not
            // move anything.
            if (TextUtils.equals(_tabOrientation, "bottom")) {
            	if (indexTabs < indexcontent) {
            		ViewGroup.LayoutParams ly = vContent.getLayoutParams();
	            	main.removeView(vContent);
	            	main.addView(vContent, indexTabs, ly);
	            	main.forceLayout();
            	}
            }

            createFixedGroup(main, coll);
            // The configuration-change path passes false. The existing header strip is kept, and
            // the finally block sends no message.
            if (!withTabCreate)
            	return;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {			
			if (withTabCreate) {
				Message msg = handler.obtainMessage();
				msg.arg1 = Utils.CONTINUE_LOAD_TABITEMS_FINISH;
				handler.sendMessage(msg); 
			}
		}	
	}
	
	@Override
	public void finishEditViewActivity() {
		finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_DIRTY);
	}
	
	@Override
	public void finishEditViewActivity(int resultCode) {		
		// -255 keeps whatever result was set earlier, as the login path in HandleErrors does after
		// calling setResult with data.
		if (resultCode != -255)
			setResult(resultCode);
		int MAX_TIMEOUT = 100;
		int i = 0;
		// Wait for a pending object creation before closing
		try {
			// At most 100 polls of 100 ms each, about 10 seconds, while _isCreating is true; after
			// that the screen closes anyway.
			for (; _isCreating && i < MAX_TIMEOUT; i++) {
				Thread.sleep(100);
			}
		} catch (Exception e) {
		}
		_isClosing = true;
		finish();
	}
	
	/**
	 * Queues SHOW_INFO_MESSAGE with code -1 and the property's "file-msgfail" text, or the
	 * built-in file-size string when that text is empty.
	 */
	private void sendFailFileMsg() throws Exception {
		String msgFail = _objItem.FieldPropertyValue(_propSelected, "file-msgfail");
		Message msg = handler.obtainMessage();
		msg.what = Utils.SHOW_INFO_MESSAGE;
		Bundle b = new Bundle();
		b.putInt("code", -1);
		b.putString("title", "Error");
		if(!TextUtils.isEmpty(msgFail))
			b.putString("message", msgFail);
		else
			b.putString("message", getString(R.string.file_size_error));
		msg.setData(b);
		handler.sendMessage(msg);
	}
	
	/**
	 * Handles the result of the sign activity by reading gesture.jpg in external storage. When
	 * "file-maxsize" allows it, the file is copied to a name made of the current milliseconds and
	 * ".jpg", the source is deleted, and either the file ("embed" true) or its name goes to
	 * UpdateDataObjecValue before the screen refreshes.
	 */
	private void updateSignProperty() {
		try {										
			final File fOrig = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/xone/gesture.jpg");
			if (fOrig.exists()) {				
				String value = String.format("%d.jpg", System.currentTimeMillis());
				long filemax = 0;
				try {
					filemax = NumberUtils.SafeToLong(_objItem.FieldPropertyValue(_propSelected, "file-maxsize"));
				} catch (Exception e) {}
				// A maximum of 0, or one that cannot be read (the SafeToLong failure is
				// swallowed), disables the size check.
				if (filemax > 0 && fOrig.isFile() && fOrig.length() > filemax) {
					sendFailFileMsg();
				} else {
					File fDest = null;					
					try {		
						fDest = new File(xoneApp.getAndroidFrameworkApplication().getFilesPath(value));
						Utils.copyFile(fOrig, fDest);						
						fOrig.delete();
					} catch (Exception e3) {
						ErrorsJobs.ErrorMessage(handler, "Sign Error", e3, xoneApp.getAndroidFrameworkApplication().appData());
						// When the copy fails, the property is not touched.
						return;
					} 
					
					try {		
						if (StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(_propSelected, "embed"), false)) {
							UpdateDataObjecValue(_objItem, _propSelected, fDest);
						} else {
							UpdateDataObjecValue(_objItem, _propSelected, value);
						}
						Refresh(null);
					} catch (Exception e2) {
						ErrorsJobs.ErrorMessage(handler, "Sign Error", e2, xoneApp.getAndroidFrameworkApplication().appData());
					}
				}
			}
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(handler, -100, "Camera Error", "No se pudo encontrar la foto.");
		} 		
	}
	
	/**
	 * The picked file keeps its own name in the files folder. The property receives the file
	 * itself when "embed" is true and the name otherwise. The selected TextView then shows the
	 * name underlined, and its cancel icon appears.
	 */
	private void updateAttachmentProperty(Intent data) {
		try {
			Uri uri = data.getData();
			File fOrig = new File(uri.getPath());					
			if (fOrig.exists()) {
				long filemax = 0;
				try {
					filemax = NumberUtils.SafeToLong(_objItem.FieldPropertyValue(_propSelected, "file-maxsize"));
				} catch (Exception e) {}
				if (filemax > 0 && fOrig.isFile() && fOrig.length() > filemax) {
					 String msgFail = _objItem.FieldPropertyValue(_propSelected, "file-msgfail");
					 Message msg = handler.obtainMessage();
					 msg.what = Utils.SHOW_INFO_MESSAGE;
					 Bundle b = new Bundle();
					 b.putInt("code", -1);
					 b.putString("title", "Error");
					 if(!TextUtils.isEmpty(msgFail))
						 b.putString("message", msgFail);
					 else
						 b.putString("message", getString(R.string.file_size_error));
					 msg.setData(b);
					 handler.sendMessage(msg);
				} else {
					final String value = fOrig.getName();
					try {		
						File fDest = new File(xoneApp.getAndroidFrameworkApplication().getFilesPath(value));
						Utils.copyFile(fOrig, fDest);
						
						if (StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(_propSelected, "embed"), false)) 
							UpdateDataObjecValue(_objItem, _propSelected, fDest);
						else
							UpdateDataObjecValue(_objItem, _propSelected, value);
						if (_viewSelected != null && _viewSelected instanceof TextView) {
							TextView txt = (TextView) _viewSelected; 
							final SpannableString content = new SpannableString(value);
							content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
							txt.setText(content); 
							ImageView imgcancel = (ImageView) Utils.getViewFirstID(_viewSelected, R.id.editattcancel);
							if (imgcancel != null) {
								if (!TextUtils.isEmpty(value)) 
									imgcancel.setVisibility(View.VISIBLE);
								else
									imgcancel.setVisibility(View.GONE);
									
							}
						}
					} catch (Exception e3) {
						ErrorsJobs.ErrorMessage(handler, "Attachment Error", e3, xoneApp.getAndroidFrameworkApplication().appData());
					}
				}
			}
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(handler, -100, "Attachment Error", "No se pudo encontrar el attachment.");
		}
	}
	
	/**
	 * Does nothing when no photo path was recorded. When the recorded file exists and is not
	 * empty, the limits "file-maxsize", "file-maxwidth" and "file-maxheight" decide how it is
	 * copied. Otherwise the content uri from the camera intent is read instead.
	 */
	private void updatePhotoProperty(Uri uri, XoneDataObject objItem, String propSelected) {
		try {		    	
			if (getPhotoPath() != null) {
				File fOrig = new File(getPhotoPath());
				if (fOrig.exists() && fOrig.length() > 0) {
					long filemax = 0;
					int width = -1; 
					int height = -1;
					try {
						filemax = NumberUtils.SafeToLong(_objItem.FieldPropertyValue(_propSelected, "file-maxsize"));
						width = NumberUtils.SafeToInt(_objItem.FieldPropertyValue(_propSelected, "file-maxwidth"), -1);
						height = NumberUtils.SafeToInt(_objItem.FieldPropertyValue(_propSelected, "file-maxheight"), -1);
					} catch (Exception e) {}
					
					File fDest = null;
					String value = fOrig.getName();
					// With any limit set and no width or height, CopyFixedPictureInSize gets the
					// size limit and 60; with a width or height it gets those. Example:
					// file-maxsize 200000 alone takes the first call with 200000 and 60.
					if ((filemax > 0 || width > 0 || height > 0) && fOrig.isFile()) {
						try {
							if (width <= 0 && height <= 0) {
								PicturesUtils.CopyFixedPictureInSize(this, fOrig, 
										fDest = new File(xoneApp.getAndroidFrameworkApplication().getFilesPath(fOrig.getName())), 
										filemax, 60);
							} else {
								PicturesUtils.CopyFixedPictureInSize(this, fOrig,
										fDest = new File(xoneApp.getAndroidFrameworkApplication().getFilesPath(fOrig.getName())), 
										filemax, width, height);
							}
							fOrig.delete();
						} catch (Exception e3) {
							ErrorsJobs.ErrorMessage(handler, "Camera Error", e3, xoneApp.getAndroidFrameworkApplication().appData());
						}	
					} else {
						try {		
							fDest = new File(xoneApp.getAndroidFrameworkApplication().getFilesPath(value));
							if (filemax > 0 && fOrig.isFile()) {
								PicturesUtils.CopyFixedPictureInSize(this, fOrig, fDest, filemax, 90);
							} else {
								Utils.copyFile(fOrig, fDest);
							}
							fOrig.delete();
						} catch (Exception e3) {
							ErrorsJobs.ErrorMessage(handler, "Camera Error", e3, xoneApp.getAndroidFrameworkApplication().appData());
						} 	
					}
					try {		
						if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(_propSelected, "embed"), false)) {
							UpdateDataObjecValue(objItem, propSelected, fDest);
						} else {
							UpdateDataObjecValue(objItem, propSelected, value);
						}
					} catch (Exception e2) {
						ErrorsJobs.ErrorMessage(handler, "Camera Error", e2, xoneApp.getAndroidFrameworkApplication().appData());
					}
				} else {
					// Fallback through the content uri. The picture is copied to "ph_" plus the
					// current milliseconds and ".jpg", with the size limit and 60 when a limit is
					// set. Once the value is handed on, the uri's entry is deleted through the
					// content resolver.
					AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(uri, "r");
					try {
					long filemax = 0;
					try {
						filemax = NumberUtils.SafeToLong(objItem.FieldPropertyValue(propSelected, "file-maxsize"));
					} catch (Exception e1) {
					}
					FileInputStream fileSource = videoAsset.createInputStream();
					String value =  "ph_"+String.format("%d.jpg", System.currentTimeMillis());		    			
					File fDest = new File(xoneApp.getAndroidFrameworkApplication().getFilesPath(value));
					if (filemax > 0 && videoAsset != null) {
						PicturesUtils.CopyFixedPictureInSize(this, fileSource, fDest, filemax, 60);
					} else {
						Utils.copyMediaFile(fileSource, fDest);
					}
						
					try {		
						if (StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(propSelected, "embed"), false)) {
							UpdateDataObjecValue(objItem, propSelected, fDest);
						} else {
							UpdateDataObjecValue(objItem, propSelected, value);
						}
						
						try {
							getContentResolver().delete(uri, null, null);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					} catch (Exception e2) {
						ErrorsJobs.ErrorMessage(handler, "Camera Error", e2, xoneApp.getAndroidFrameworkApplication().appData());
					}
					} finally {
						videoAsset.close();
					}
				}				
			}
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(handler, -100, "Camera Error", "No se pudo encontrar la foto.");
		}
	}
	
	/**
	 * Returns the first property, in collection order, whose "barcode" is true, or null when there
	 * is none or on error.
	 */
	private static String getPropertyWithBarcode(XoneDataObject objItem) {
		try {
			int n = objItem.getOwnerCollection().getPropertyCount();
			for (int i = 0; i < n; i++) {
				if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(objItem.getOwnerCollection().PropertyName(i), "barcode"), false)) {
					return objItem.getOwnerCollection().PropertyName(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The "SCAN_RESULT" extra goes to the selected property when that property is a barcode field,
	 * and otherwise to the first barcode property. When there is none, nothing is written, but the
	 * screen still refreshes.
	 */
	private void updateBarcodeProperty(Intent intent) {
		try {		    	
			String value = intent.getStringExtra("SCAN_RESULT");
			if (StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(_propSelected, "barcode"), false)) {
				UpdateDataObjecValue(_objItem, _propSelected, value);
			} else {
				final String findProp = getPropertyWithBarcode(_objItem);
				if (!TextUtils.isEmpty(findProp)) 
					UpdateDataObjecValue(_objItem, findProp, value);
			}
			Refresh(null);
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(handler, "Camera Error", e, xoneApp.getAndroidFrameworkApplication().appData());
		}
	}
	
	/**
	 * Editing is disabled when "locked" is true or the "disableedit" formula evaluates to true.
	 * Errors count as enabled.
	 */
	private static Boolean getDisableEdit(XoneDataObject objItem, String sProp) {
		try {			
			final Boolean bDisableEdit =  StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "locked"), false);
			return bDisableEdit || FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disableedit")) ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ACTIVITY_EDIT_ITEM returns from a child edit view opened by editCustomObject with Options
		// 2. Result ACTIVITY_RESULT_CODE_DIRTY starts replication. An "onchange" starting with
		// "refresh" reloads the whole screen. Otherwise only the selected list is refreshed, and
		// only when its collection exists and the result is ACTIVITY_RESULT_CODE_DIRTY or the
		// collection sets "autorefresh".
		if (requestCode == Utils.ACTIVITY_EDIT_ITEM) {
			try {
				if (resultCode == Utils.ACTIVITY_RESULT_CODE_DIRTY) { 
					startReplicator(false);
				}
				View v = _viewSelected;
				String propName = _propSelected;
				String sOnChange = _objItem.FieldPropertyValue(propName, "onchange");
				if (!TextUtils.isEmpty(sOnChange) 
					&& sOnChange.toLowerCase().startsWith("refresh")) {
					Refresh(true, null);
					return;
				}
				if (v instanceof XoneContentView) {
					IXoneCollection collContent = ((XoneContentView) v).getContentCollection();
					if (collContent != null && (resultCode == Utils.ACTIVITY_RESULT_CODE_DIRTY 
							|| (StringUtils.StringsAreEqual("true", collContent.CollPropertyValue("autorefresh"))) )) {				
						
						// maskDisableEdit uses bit 1 for editable and bit 2 for allow-view.
						// Example: an unlocked property with "allow-view" true gives 1 | 2 = 3; a
						// locked one without it gives 0.
						boolean bDisableEdit = ControlsUtils.getisDisableEdit(_objItem, 
								_objItem.FieldPropertyValue(propName, "group")) || getDisableEdit(_objItem, propName);
						final int maskDisableEdit = (bDisableEdit ? 0 : 1) | 
													(StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(propName, "allow-view"), false) ? 2 : 0);
						((XoneContentView) v).Refresh(maskDisableEdit, _objItem.FieldPropertyValue(propName, "mask"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}					
		} else if (requestCode == Utils.ACTIVITY_SIGN) {
			// Runs for any result code; updateSignProperty acts only when the gesture file exists.
			updateSignProperty();
		} else if (requestCode == Utils.ACTIVITY_VIDEO_CAMERA) {
			// A video larger than "file-maxsize" is rejected with the size message. Otherwise it
			// is copied to "vd_" plus the current milliseconds and ".3gp", and the name is handed
			// on before a refresh.
			if (resultCode == Activity.RESULT_OK) {
				try {		    	
					final Uri uri = data.getData();
					AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(uri, "r");
					try {
					long filemax = 0;
					try {
						filemax = NumberUtils.SafeToLong(_objItem.FieldPropertyValue(_propSelected, "file-maxsize"));
					} catch (Exception e) {}
					if (filemax > 0 && videoAsset != null && videoAsset.getLength() > filemax) {
						 String msgFail = _objItem.FieldPropertyValue(_propSelected, "file-msgfail"); 
						 Message msg = handler.obtainMessage();
						 msg.what = Utils.SHOW_INFO_MESSAGE;
						 Bundle b = new Bundle();
						 b.putInt("code", -1);
						 b.putString("title", "Error");
						 if(!TextUtils.isEmpty(msgFail))
							 b.putString("message", msgFail);
						 else
							 b.putString("message", getString(R.string.file_size_error));
						 msg.setData(b);
						 handler.sendMessage(msg);
					} else {
						FileInputStream fileSource = videoAsset.createInputStream();
						String value =  "vd_"+String.format("%d.3gp", System.currentTimeMillis());
						File fDest = new File(xoneApp.getAndroidFrameworkApplication().getFilesPath(value));
						Utils.copyMediaFile(fileSource, fDest);
						try {		
							UpdateDataObjecValue(_objItem, _propSelected, value);
							Refresh(true, null);
						} catch (Exception e3) {
							ErrorsJobs.ErrorMessage(handler, "Camera Error", e3, xoneApp.getAndroidFrameworkApplication().appData());
						}
					}
					} finally {
						videoAsset.close();
					}
				} catch (Exception e) {
					ErrorsJobs.ErrorMessage(handler, -100, "Camera Error", "No se pudo encontrar la foto.");
				} 		
			} 
		} else if (requestCode == Utils.ACTIVITY_PHOTO_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				// The photo is handled later through UPDATE_PHOTOINTENT. The uri is added only
				// when the returned intent carries data; otherwise updatePhotoProperty relies on
				// the recorded photo path.
				Message msg = handler.obtainMessage();
				msg.what = Utils.UPDATE_PHOTOINTENT;
				Bundle b = new Bundle();
				if (data != null) {
					try {
						if (data.getData() != null)
							b.putParcelable("uri", data.getData());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The selected property is captured now, when the result arrives, and travels with
				// the message.
				b.putString("propselected", _propSelected);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		} else if (requestCode == Utils.ACTIVITY_PICK_FILE) {
			if (resultCode == Activity.RESULT_OK && data != null)
				updateAttachmentProperty(data);
		} else if (requestCode == Utils.ACTIVITY_SCAN_BARCODE) {
			if (resultCode == Activity.RESULT_OK) { 
				updateBarcodeProperty(data);
			}
		} else if (requestCode == Utils.ACTIVITY_MAPCOLL) {
			doResultMapColl(resultCode, data);
		} else if (requestCode == XoneBaracoda.ACTION_REQUEST_ENABLE_BT_RESULT) {
			// Back from the request to enable the adapter. If it is still off, a toast is shown
			// and the manager is dropped. If it is on, the manager connects and is recycled when
			// connecting reports BARACODA_NOT_SUPPORT.
			try {
				if (_baracodaManager != null) {
		            if (!_baracodaManager.bluetoothAdapter.isEnabled()) {
		                Toast.makeText(this, R.string.bluetooth_not_enabled, Toast.LENGTH_LONG).show();
		                _baracodaManager = null;
		            } else {
		            	if (_baracodaManager.connectToBaracodaManager() == XoneBaracoda.BARACODA_NOT_SUPPORT) {	                    
		            		_baracodaManager.recycle();
		            		_baracodaManager = null;
		            	}
		            }
				}
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(handler, -111, "Baracoda Driver Error", "Baracoda Driver not installed.");
			}
		} else if (requestCode == XoneBaracoda.ACTION_REQUEST_SEARCH_DEVICES_RESULT
				&& resultCode == Activity.RESULT_OK 
				&& _baracodaManager != null) {
			// Picking a device other than the current one turns auto-connect off, closes any live
			// connection and then connects. Picking the same device reconnects only when it is
			// disconnected and auto-connect is off.
			try {
				BluetoothDevice device = (BluetoothDevice) data.getParcelableExtra("device");	
				if (!device.equals(_baracodaManager.getCurrentDevice())) { //if there is a different device selected	
					if (_baracodaManager.baracodaService.getAutoConnect()) 
						_baracodaManager.setAutoconnect(false);
					 if (_baracodaManager.baracodaService.getConnectionState() != HardwareUtils.DISCONNECTED)
						 _baracodaManager.baracodaService.disconnect();
					_baracodaManager.baracodaService.connect(device.getAddress());		
				} else if (!_baracodaManager.baracodaService.getAutoConnect() 
						&& _baracodaManager.baracodaService.getConnectionState() == HardwareUtils.DISCONNECTED) { //or prompt to reconnect
			        _baracodaManager.baracodaService.connect(device.getAddress());	
				}    
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} 
	}
	
	private static void doResultMapCollFromContent(ICollectionListView v, Intent data) {
		v.doResultMapColl(data);
	}
	
	/**
	 * A picked "ID" goes to the "linkedto" field of the selected property; a list view handles the
	 * result itself. When "mapfld" is empty or equals the id field, the id is passed as an Integer
	 * unless the map collection has "stringkey". Otherwise the picked object's "mapfld" value is
	 * passed. Example: ID "42" without stringkey passes Integer 42.
	 */
	private void doResultMapColl(int resultCode, final Intent data) {
		try {
			if (resultCode == Activity.RESULT_OK && data != null){
				if (_viewSelected instanceof ICollectionListView) {
					doResultMapCollFromContent((ICollectionListView) _viewSelected, data);
				} else {
					final String sID = data.getStringExtra("ID");
					final String sProp = _propSelected;
					if (TextUtils.isEmpty(sID) || TextUtils.isEmpty(sProp))
						return;
					final String sLinkedField = _objItem.FieldPropertyValue(sProp, "linkedfield");
					final String sLinkedTo = _objItem.FieldPropertyValue(sProp, "linkedto");
					
					if (StringUtils.IsEmptyString(sLinkedField) || StringUtils.IsEmptyString(sLinkedTo))
						return;
					
					final String strMapCol = _objItem.FieldPropertyValue(sLinkedTo, "mapcol");
					final String strMapFld = _objItem.FieldPropertyValue(sLinkedTo, "mapfld");
					final XoneDataCollection coll = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(strMapCol);
					
					if (TextUtils.isEmpty(strMapFld) || strMapFld.equals(coll.getIdFieldName())) {
						final boolean bStringKey = StringUtils.ParseBoolValue(coll.CollPropertyValue("stringkey"), false);
						// A non-numeric id without "stringkey" throws here, and the outer catch
						// reports it through ErrorMessage.
						if(!bStringKey)
							UpdateDataObjecValue(_objItem,  sLinkedTo, new Object[] { Integer.valueOf(sID) });
						else
							UpdateDataObjecValue(_objItem,  sLinkedTo, new Object[] { sID });
					} else {
						 
						// Picked objects are fetched by id from the map collection. Failures here
						// are only logged.
						try {
							final Object oMapFldValue = coll.get(sID).get(strMapFld);
							UpdateDataObjecValue(_objItem,  sLinkedTo, new Object[] { oMapFldValue });							
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}										
				}
			}
		} catch (Exception ex) {
	  		ErrorsJobs.ErrorMessage(handler, "", ex, xoneApp.getAndroidFrameworkApplication().appData());
	  	}
	}

	/**
	 * Writes the keys that loadSavedState reads back: group, index, collname, propselected,
	 * photopath, scrollX and scrollY.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) { 
		if (_objItem != null)
			updateLastFoscusView();
		// The live tab takes precedence over a restored group that has not been applied yet.
		if (_tabSelected != null )
			savedInstanceState.putString("group", (String) _tabSelected.getTag());
		else if (_lastGroupSelected != null)
			savedInstanceState.putString("group", _lastGroupSelected);
		if ( _objItem != null ) {
			savedInstanceState.putInt("index", _objItem.getOwnerCollection().ObjectIndex(_objItem));
			savedInstanceState.putString("collname", _objItem.getOwnerCollection().getName());
		}
		if (_propSelected != null)
			savedInstanceState.putString("propselected", _propSelected);
		if (getPhotoPath() != null)
			savedInstanceState.putString("photopath", getPhotoPath());
		savedInstanceState.putInt("scrollX", _scrollXSeleted);
		savedInstanceState.putInt("scrollY", _scrollYSelected);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override  
	public void onConfigurationChanged(Configuration newConfig) {   
		super.onConfigurationChanged(newConfig);
   		if (_isClosing)
    		return;
   		
    	// Waits for any running script, polling every 100 ms, and leaves early if the application
    	// data disappears.
    	while (xoneApp.getAndroidFrameworkApplication().appData() != null && xoneApp.getAndroidFrameworkApplication().appData().IsScriptExecute()) {
    		try {
    			Thread.sleep(100);
    			if (xoneApp.getAndroidFrameworkApplication().appData() == null)
    				return;
    		} catch (Exception e) {
    		}
    		Thread.yield();
    	}
    	stopWebViews();
    	
    	_MaxScreenWidth = getResources().getDisplayMetrics().widthPixels;
    	_MaxScreenHeight = getScreenMaxheight();
   	    
    	try {
    		if (xoneApp.getAndroidFrameworkApplication() == null) {
    			_isClosing = true;
    			finish();
    			return;
    		}     		
    		if (xoneApp.getAndroidFrameworkApplication().appData() == null) {
    			_isClosing = true;
    			finish();
    			return;
    		}     		
    	    boolean bOrientationChange = false;
    	    // Only an orientation change leads to a rebuild; other configuration changes end here
    	    // after the sizes are re-read.
    	    if (_oldConfig.orientation != newConfig.orientation) 
    	        bOrientationChange = true;
        	if (bOrientationChange) {
	    		_oldConfig.updateFrom(newConfig);

        		// The visual condition and the ##CURRENT_ORIENTATION## macro are set to "vertical"
        		// for portrait and "horizontal" otherwise.
        		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        			xoneApp.getAndroidFrameworkApplication().appData().SetVisualConditions("vertical", false);
        			xoneApp.getAndroidFrameworkApplication().appData().setGlobalMacro("##CURRENT_ORIENTATION##", "vertical");
        		} else {
            		xoneApp.getAndroidFrameworkApplication().appData().SetVisualConditions("horizontal", false);
            		xoneApp.getAndroidFrameworkApplication().appData().setGlobalMacro("##CURRENT_ORIENTATION##", "horizontal");
        		}
        		// A forced orientation from the application means no rebuild. Otherwise all group
        		// views and the fixed group are removed, and message
        		// CONTINUE_AFTER_CONFIGURATION_CHANGE rebuilds them 50 ms later, after the new
        		// layout has been measured.
        		if (TextUtils.isEmpty(xoneApp.getAndroidFrameworkApplication().getScreenOrientation())) {
	        		final ViewAnimator vContent = (ViewAnimator) findViewById(R.id.tabcontent);
	                vContent.removeAllViews();
	        		if (_fixedGroupView != null) {
	        			_fixedGroupView.removeAllViews();
				        final LinearLayout main = (LinearLayout) findViewById(R.id.editmainframe);
				        main.removeView(_fixedGroupView);
	        		} 
				    
	        		View ly = findViewById(R.id.editviewlyloading);
					if (ly != null) {				
						ly.setVisibility(View.GONE);
					}
					
	        		Message msg = handler.obtainMessage();
	    			msg.arg1 = Utils.CONTINUE_AFTER_CONFIGURATION_CHANGE;
	    			handler.sendMessageDelayed(msg, 50);
        		}
        	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Before Honeycomb, returns the display height minus the status bar and also stores it in
	 * _MaxScreenHeight. Later versions measure editmainframe and leave storing to the caller.
	 */
	private int getScreenMaxheight() {
		int height;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { 
			height = getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow());
			_MaxScreenHeight = height;
		} else {
			height = findViewById(R.id.editmainframe).getBottom() - findViewById(R.id.editmainframe).getTop();
		}
		return height;
	}
	
	/**
	 * Runs a comma-separated "postonchange" list. "executenode(name)" sets result
	 * ACTIVITY_RESULT_CODE_DIRTY, starts the node on a new thread and ends the list. "refresh"
	 * entries refresh the screen. Returns true when any non-empty entry was found and false on
	 * error.
	 */
	private Boolean doPostOnchange(String sMethod) {
		if (TextUtils.isEmpty(sMethod))
			return false;
		
		Boolean handled = false;
		String[] sFunctions = sMethod.split(",");
		try {
			for (int i = 0; i < sFunctions.length; i++) {
				if (StringUtils.IsEmptyString(sFunctions[i]))
					continue;
				handled = true;
				if (sFunctions[i].toLowerCase().trim().startsWith("executenode")) {
					setresultCode(Utils.ACTIVITY_RESULT_CODE_DIRTY);
					int n = sFunctions[i].indexOf("(");
					int n1 = sFunctions[i].indexOf(")");
					// n > 10 requires the "(" to come after the word executenode. Example:
					// "executenode(save)" gives n 11 and n1 16, so the node name is "save".
					if (n > 10 && n < n1) {
						String nodeName = sFunctions[i].substring(n + 1, n1);
						if (!StringUtils.IsEmptyString(nodeName))
							new Thread(new EditViewExecuteNode(xoneApp.getAndroidFrameworkApplication(), this, _objItem, handler, nodeName)).start();
					}
					return true;
				}
				if (sFunctions[i].toLowerCase().trim().startsWith("refresh"))
					Refresh(null);
			}
		} catch (Exception e) {
			handled = false;
		}
		return handled;
	}
	
	private Integer _ActivityID;
	/**
	 * Menu bits checked with Utils.checkMask for the exit and save entries.
	 */
	private int _EditMask;
	private boolean _hasMenu;
	private boolean _isPanel;
	private boolean _viewonly;
	ViewAnimator _vbody;
	ViewAnimator _vtitle;
	/**
	 * Holds the activity through WeakReferenceHandler. Worker threads post all UI work here.
	 */
	final Handler handler = new EditMapView.WeakHandler(this);
	
	/**
	 * Together with _fixedGroupHeight, subtracted from _MaxScreenHeight to size group content, as
	 * getEditContentViewHeight shows.
	 */
	private int _tabHeight;
	
	private String[] _refreshFields;
	private int _fixedGroupHeight;
	private LinearLayout _fixedGroupView;
	
	private Configuration _oldConfig;
	/**
	 * True only while Refresh runs, and reset in its finally block.
	 */
	private boolean _isRefreshing;
	private boolean _isClosing;
	private boolean _isMoving;
	private boolean _isExeScript;
	/**
	 * Set while a new object is created or before-edit runs. Back is ignored and closing waits
	 * while it is true.
	 */
	private boolean _isCreating;
	/**
	 * Taken from the before-edit node's "postonchange". onResume uses it once, after a child
	 * screen returns.
	 */
	private String _postOnchange;
	
	/**
	 * Chooses between the ##LEFT## and ##RIGHT## default transitions in showTabContent. It is set
	 * from header indexes on a click and from the swipe direction on a fling.
	 */
	private boolean _tabRightToLeft; 
	private Context _context;
	private String _tabOrientation;
	private String _lastGroupSelected;	
	
	/**
	 * Group name mapped to its properties, in collection order, with line and position data for
	 * layout.
	 */
	private HashMap<String, ArrayList<PropData>> _hashGrupos= new HashMap<String, ArrayList<PropData>>();
	/**
	 * Guards the wrap-around in showTabContent: a second pass with no visible group reports
	 * notabfound instead of recursing again.
	 */
	private boolean _startVisibleTabCount;
	private EditTabHeaderItem _tabSelected;
	/**
	 * Holds a clicked header until doLostTabFocus makes it the selected one.
	 */
	private EditTabHeaderItem _tabNewSelected;
	private ArrayList<String> _Grupos = new ArrayList<String>();
	
	private XmlNode _onRefreshNode;
	private XmlNode _extExecuteNode;
	/**
	 * The thread started by TABS_ASYNC. It reports back through the handler it was given.
	 */
	tabsAsyncThread tabThread;
	
	private int _scrollXSeleted;
	private int _scrollYSelected;
	
	private GestureDetector gestureDetector; 
	View.OnTouchListener gestureListener;
	/**
	 * A fling counts when it travels more than 120 px horizontally, moves faster than 200 px per
	 * second, and drifts no more than 250 px vertically.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Turns horizontal flings on group content into moves to the next or previous visible group.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		
		/**
		 * nType 0 moves to the next visible tab with the ##RIGHT## defaults, and 1 to the previous
		 * one with the ##LEFT## defaults. The leaving group's "animation-out" and the entering
		 * group's "animation-in" replace those defaults when set.
		 */
		private void doAnimatorMove(int nType) {			
			ViewAnimator vContent = (ViewAnimator) findViewById(R.id.tabcontent); 
    		if(vContent != null  && _tabSelected != null) {
    			String inTransition = null;
    			String outTransition = null;    			
    			
    			try {
    				String tmpTran = _objItem.getOwnerCollection().GroupPropertyValue((String) _tabSelected.getTag(), "animation-out");
        			if (!StringUtils.IsEmptyString(tmpTran))
        				outTransition = tmpTran;
    			} catch (Exception ex) {
    				ex.printStackTrace();
    			}	
    			if (nType == 0) {
    				_tabRightToLeft = false;
    				_tabSelected = getNextVisibleTab((HorizontalScrollView) findViewById(R.id.hsview));					
    			} else {
    				_tabRightToLeft = true;
    				_tabSelected = getPrevVisibleTab((HorizontalScrollView) findViewById(R.id.hsview));
    			}
    			if (_tabSelected != null) {
    				try {
        				String tmpTran = _objItem.getOwnerCollection().GroupPropertyValue((String) _tabSelected.getTag(), "animation-in");
            			if (!StringUtils.IsEmptyString(tmpTran))
            				inTransition = tmpTran;
        			} catch (Exception ex) {
        				ex.printStackTrace();
        			}
       			
    				showTabContent(false, inTransition, -1, outTransition, -1, null);
    			}
    		}
		}
		
    	@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    		try {
    			// Example: a 300 px move to the left with 40 px vertical drift at 800 px per
    			// second goes to the next tab; 40 px over a 250 px drift would be ignored only
    			// above 250.
    			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
    				return false;
    			// right to left swipe
    			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {		
    				doAnimatorMove(0);
    			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
    				doAnimatorMove(1);
    			} 
    		} catch (Exception e) {	        	
    		}			
    		// Returns false in every case, so the touch is never consumed here.
    		return false;
    	} 
	}
	
	/**
	 * Clears the application error so a handled marker is not acted on twice. Each null check
	 * guards a separate step.
	 */
	private static void clearAppDataError() {
		try {
			if (xoneApp.getAndroidFrameworkApplication() != null  
					&& xoneApp.getAndroidFrameworkApplication().appData() != null  
					&& xoneApp.getAndroidFrameworkApplication().appData().getError() != null) {
				xoneApp.getAndroidFrameworkApplication().appData().getError().Clear();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * For codes known to ErrorsJobs, the text may carry control markers. ##EXIT## or ##END##
	 * closes with the current result, ##EXITAPP## flags the application to exit, and
	 * ##LOGIN_START## returns the login variables with a DIRTY result. ##STARTREPLICA## alongside
	 * any of these starts replication first. Code -666 only refreshes the screen.
	 */
	@Override
	public void HandleErrors(int code, String title, String sError) {			
		if (ErrorsJobs.checkifExist(code)) {
			if (code == -666) {
				Refresh(null);
				return;
			}
			
			if (!StringUtils.IsEmptyString(sError)) {
				if ( sError.indexOf("##EXIT##") >= 0 || sError.indexOf("##END##") >= 0) {	
					if (sError.indexOf("##STARTREPLICA##") >= 0) {
						startReplicator(true);
					}
					clearAppDataError();
					finishEditViewActivity(getresultCode());
				} else if (sError.indexOf("##EXITAPP##") >= 0) {
					if (sError.indexOf("##STARTREPLICA##") >= 0) {
						startReplicator(true);
					}
					clearAppDataError();
					xoneApp.getAndroidFrameworkApplication().setExitApp(true);
					finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
				} else if (sError.indexOf("##LOGIN_START##") >= 0) {
					if (sError.indexOf("##STARTREPLICA##") >= 0) {
						startReplicator(true);
					}
					Intent data = new Intent();
					data.putExtra("##LOGIN_USERCOLL##", (String) _objItem.getVariables("##LOGIN_USERCOLL##"));
					data.putExtra("##LOGIN_NEWUSER##", (String) _objItem.getVariables("##LOGIN_NEWUSER##"));
					data.putExtra("##LOGIN_NEWPASS##", (String) _objItem.getVariables("##LOGIN_NEWPASS##"));
					setResult(Utils.ACTIVITY_RESULT_CODE_DIRTY, data);
					clearAppDataError();
					// -255 keeps the DIRTY result and the login data set just above.
					finishEditViewActivity(-255);
				} else {
					ErrorsJobs.NotifyErrorMessage(handler, code, title, sError);
				}	
			} else {
				ErrorsJobs.NotifyErrorMessage(handler, code, title, "NO DESCRIPTION");
			}
		} else {
			ErrorsJobs.NotifyErrorMessage(handler, code, title, sError);
		}	
	}
	
	/**
	 * Checks the same markers, read from the application error's description, and clears the error
	 * afterwards. Without an application error, the exception itself is reported.
	 */
	private void HandleErrors(Exception e) {
		if (xoneApp.getAndroidFrameworkApplication().appData().getError() != null) {
			String sError =  xoneApp.getAndroidFrameworkApplication().appData().getError().getDescription();
			if (!StringUtils.IsEmptyString(sError)) {
				if ( sError.indexOf("##EXIT##") >= 0 || sError.indexOf("##END##") >= 0) {	
					if (sError.indexOf("##STARTREPLICA##") >= 0) {
						startReplicator(true);
					}
					clearAppDataError();
					finishEditViewActivity(getresultCode());
				} else if (sError.indexOf("##EXITAPP##") >= 0) {
					if (sError.indexOf("##STARTREPLICA##") >= 0) {
						startReplicator(true);
					}
					clearAppDataError();
					xoneApp.getAndroidFrameworkApplication().setExitApp(true);
					finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
				}  else if (sError.indexOf("##LOGIN_START##") >= 0) {
					if (sError.indexOf("##STARTREPLICA##") >= 0) {
						startReplicator(true);
					}
					clearAppDataError();
					Intent data = new Intent();
					data.putExtra("##LOGIN_USERCOLL##", (String) _objItem.getVariables("##LOGIN_USERCOLL##"));
					data.putExtra("##LOGIN_NEWUSER##", (String) _objItem.getVariables("##LOGIN_NEWUSER##"));
					data.putExtra("##LOGIN_NEWPASS##", (String) _objItem.getVariables("##LOGIN_NEWPASS##"));
					setResult(Utils.ACTIVITY_RESULT_CODE_DIRTY, data);
					finishEditViewActivity(-255);
				} else {
					ErrorsJobs.ErrorMessage(handler, "", null, xoneApp.getAndroidFrameworkApplication().appData());
				}	
			}
			xoneApp.getAndroidFrameworkApplication().appData().getError().Clear();
		} else {
			ErrorsJobs.ErrorMessage(handler, "", e, xoneApp.getAndroidFrameworkApplication().appData());
		}	
	}
	
	/**
	 * Allows one ext-execute run at a time: a new one starts only when no earlier thread is alive.
	 */
	private Thread _doExtExecuteThread = null; 
	
	/**
	 * nSave holds EditViewExecuteNode flags that tell the "ext-execute" run when to save and when
	 * to quit.
	 */
	private void doExtExecute(int nSave) {
		String sNodeName = "ext-execute";
		if (!StringUtils.IsEmptyString(sNodeName) 
			&& (_doExtExecuteThread == null || !_doExtExecuteThread.isAlive())) {
			_doExtExecuteThread = new Thread(new EditViewExecuteNode(xoneApp.getAndroidFrameworkApplication(), this, _objItem, handler, sNodeName, nSave, null));
			_doExtExecuteThread.start();
		}
	}
	
	private int _menuItemSelected;	
	/**
	 * Menu actions run when the menu closes, not when an item is chosen. Cancel (item01) can first
	 * ask about unsaved changes when "check-dirty-object" is set. Save and save-and-quit run
	 * ext-execute with different flags, and only after updateLastFoscusView returns true.
	 */
	@Override
	public void onOptionsMenuClosed (Menu menu) {  
		super.onOptionsMenuClosed(menu);
		try {
			if (_menuItemSelected == R.id.item01) { 			
				if (StringUtils.ParseBoolValue(_objItem.getOwnerCollection().CollPropertyValue("check-dirty-object"), false)) {
					updateLastFoscusView();
					if (_objItem.getDirty())
						checkDirtyObject();
					else { 
						try {
							// Only a new object (NEW 1) that is not PROTECTED is deleted. A
							// missing NEW counts as 0, so existing objects are kept.
							if (_objItem != null && NumberUtils.SafeToInt(_objItem.getVariables("NEW"), 0)==1 && !StringUtils.ParseBoolValue(StringUtils.SafeToString(_objItem.getVariables("PROTECTED")), false)) {
								_objItem.getOwnerCollection().DeleteItem(_objItem.getOwnerCollection().ObjectIndex(_objItem));
								_objItem = null;
							}
						} catch (Exception e) {
							e.printStackTrace();
						} 
						finishEditViewActivity(_resultCode);
					}
				} else {
					try {
						if (_objItem != null && NumberUtils.SafeToInt(_objItem.getVariables("NEW"), 0)==1 && !StringUtils.ParseBoolValue(StringUtils.SafeToString(_objItem.getVariables("PROTECTED")), false)) {
							_objItem.getOwnerCollection().DeleteItem(_objItem.getOwnerCollection().ObjectIndex(_objItem));
							_objItem = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 
					finishEditViewActivity(_resultCode);
				}
			} else if (_menuItemSelected == R.menu.menu_save) {
				// Save is skipped while a script runs. With an ext-execute node it passes
				// QUIT_BEFORE; without one it passes QUIT_EDITVIEW_BEFORE.
				if (_objItem != null) {		 
					if (!_isExeScript)
			    		try {
							if (updateLastFoscusView()) {
								_resultCode = Utils.ACTIVITY_RESULT_CODE_DIRTY;
								if (_extExecuteNode != null) 
									doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_BEFORE | EditViewExecuteNode.EXECUTENODE_QUIT_BEFORE);	    	
			    				else
			    					doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_BEFORE | EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_BEFORE);	    					    				
							}    						
			    		} catch (Exception e) {
			    			e.printStackTrace();
			    		} 
		    	}
			} else if (_menuItemSelected == R.menu.menu_save_quit) {
				if (_objItem != null) {	
	            	try {
            			if (updateLastFoscusView()) {	
            				_resultCode = Utils.ACTIVITY_RESULT_CODE_DIRTY;
            				if (_objItem != null) {
                				// "manualmode" takes precedence over "beforesave". Example:
                				// beforesave true with no manualmode gives SAVE_BEFORE |
                				// QUIT_EDITVIEW_AFTER; with neither set, the default is
                				// SAVE_AFTER.
                				if(StringUtils.ParseBoolValue(_extExecuteNode.getAttrValue("manualmode"), false))
                					doExtExecute(EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_AFTER);
                				else if (StringUtils.ParseBoolValue(_extExecuteNode.getAttrValue("beforesave"), false))
                					doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_BEFORE | EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_AFTER);
                				else
                					doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_AFTER | EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_AFTER);
            				}
        				}
	            	} catch (Exception ex) {	                		
	            		HandleErrors(ex);
	            	} 
	    		} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Reset in the finally block, so a later close of the menu without a selection does
			// nothing.
			_menuItemSelected = -1;
		}
	}
	
	/**
	 * Yes saves and quits through ext-execute. No deletes an unprotected new object and closes
	 * with _resultCode.
	 */
	private void checkDirtyObject() {
		final AlertDialog alert = new AlertDialog.Builder(this)  
        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_BEFORE | EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_BEFORE);	    	
            }
        })
        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	try {
					if (_objItem != null && NumberUtils.SafeToInt(_objItem.getVariables("NEW"), 0)==1 && !StringUtils.ParseBoolValue(StringUtils.SafeToString(_objItem.getVariables("PROTECTED")), false)) {
						_objItem.getOwnerCollection().DeleteItem(_objItem.getOwnerCollection().ObjectIndex(_objItem));
						_objItem = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
            	finishEditViewActivity(_resultCode);
            }
        }).setMessage(getString(R.string.save_change_message)).setTitle(getString(R.string.save_change_title)).create();
		alert.show();
	}
	
	/**
	 * Back is ignored while an object is being created. A group web view with history returns to
	 * its original URL. Otherwise the global executing flag is cleared, and then an "onback" node
	 * runs if there is one. Failing that, the menu opens; a screen without a menu closes and keeps
	 * its result, and a panel opens the main entry's menu.
	 */
	@Override
	public void onBackPressed() {
		try {
			if (_isCreating)
				return;
			if (_tabSelected != null) {
				final ViewAnimator vContent = (ViewAnimator) findViewById(R.id.tabcontent);
				String sGroup = (String) _tabSelected.getTag();
				EditContentView editcontent = (EditContentView) vContent.findViewWithTag(Utils.getTagFormat("##GROUP##", sGroup));
				if (editcontent != null && editcontent.getWebView() != null && editcontent.getWebView().canGoBack()) {
					editcontent.gotoOriginalURL();
					return;
				}
			}
			XoneGlobalUI globalUI = (XoneGlobalUI) xoneApp.getAndroidFrameworkApplication().appData().getUserInterface();
			if (globalUI.getIsExecuting())
				globalUI.setIsExecuting(false);
		} catch (Exception e) {
			System.out.println("+++ Ui:" + e.getMessage());
		}
		if (!ExecuteNodeDoOnBack()) {
			if (_hasMenu)
				openOptionsMenu();
			else if (!_isPanel)
				finishEditViewActivity(-255);
			else
				xoneApp.getAndroidFrameworkApplication().getMainEntry().openOptionsMenu();
		}
	}
	
	/**
	 * Returns true once "onback" has started on its own thread; the screen stays open.
	 */
	private boolean ExecuteNodeDoOnBack() {
		try {
			XmlNode ndBack = _objItem.GetNode("onback");
			if (ndBack == null)
				return false;
			updateLastFoscusView();
			new Thread(new EditViewExecuteNode(xoneApp.getAndroidFrameworkApplication(), this, _objItem, handler, "onback", false)).start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);		
		if (_hasMenu) {
			getMenuInflater().inflate(R.menu.editmenu, menu);
		
			// The first item of editmenu is cancel, shown only when the edit mask passes checkMask
			// for MENU_MASK_EXIT. The save entry needs MENU_MASK_SAVE.
			MenuItem item = menu.getItem(0);
			if (item != null) {				
				if (Utils.checkMask(_EditMask, Utils.MENU_MASK_EXIT)) {
					item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
					item.setVisible(true);
				} else
					item.setVisible(false);
			}
			if (Utils.checkMask(_EditMask, Utils.MENU_MASK_SAVE))
				menu.add(Menu.NONE, R.menu.menu_save, Menu.NONE, R.string.save).setIcon(android.R.drawable.ic_menu_save);
			
			// An ext-execute node adds save-and-quit, titled by its "title" attribute or by the
			// default string.
			if (_extExecuteNode != null) {
				String sTitle = _extExecuteNode.getAttrValue("title");
				if (StringUtils.IsEmptyString(sTitle))
					sTitle = getResources().getString(R.string.saveandquit);
				
				menu.add(Menu.NONE, R.menu.menu_save_quit, Menu.NONE, sTitle).setIcon(android.R.drawable.ic_menu_upload);
			}
		}
		// Returns true even when _hasMenu is false, in which case the menu has no items.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		_menuItemSelected = item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void setresultCode(int resultCode) {
		_resultCode = resultCode;
	}
	@Override
	public int getresultCode() {
		return _resultCode;
	}
	private int _resultCode;
	
	
	/**
	 * Keeps _resultCode in step with the activity result.
	 */
	@Override
	public void setResultCodeAndData(int resultCode, Intent data) {
		setresultCode(resultCode);
		setResult(resultCode, data);
	}
	
	/**
	 * Opens another edit screen for obj: EditViewBGColor when its collection has a non-transparent
	 * "bgcolor", otherwise EditMapView. An object owned by another object is pushed under a random
	 * "parentID" and opened with "pushobject". Options 1 starts without a result, 2 with
	 * ACTIVITY_EDIT_ITEM, and any other value with request code 0.
	 */
	@Override
	public void editCustomObject(IXoneObject obj, final int Options) {
		if (obj == null)
			return;
		try {
			Intent intent;
			if (obj == null || obj.getOwnerCollection() == null 
					|| StringUtils.IsEmptyString(obj.getOwnerCollection().CollPropertyValue("bgcolor"))
					|| UtilsColors.checkIfTransparent(obj.getOwnerCollection().CollPropertyValue("bgcolor"))) {
				intent = new Intent(this, EditMapView.class);
			} else {
				intent = new Intent(this, EditViewBGColor.class);
				try {
					intent.putExtra("bgcolor", obj.getOwnerCollection().CollPropertyValue("bgcolor"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("collname", obj.getOwnerCollection().getName());
			intent.putExtra("saveandquit", true);
			// StartObjectItemCreation reads "index" and "collname" when "pushobject" is false, and
			// loadSavedState uses the same keys.
			intent.putExtra("index", Integer.valueOf(obj.getOwnerCollection().ObjectIndex(obj)));
			if (obj.getOwnerCollection().getOwnerObject() != null) {
	    		intent.putExtra("pushobject", true);
	    		final Integer objectId = xoneApp.getRandomNumberGenerator().nextInt(); 
	    		intent.putExtra("parentID", objectId);
	    		xoneApp.getAndroidFrameworkApplication().pushObject((XoneDataObject) obj, objectId);
			}
			if (Options == 1) 
				startActivity(intent);
			else if (Options == 2)
				startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
        	else 
        		startActivityForResult(intent, 0);
			// Marks a child screen as open, so onResume runs the post-change handling once when it
			// returns.
			setisOtherEditViewOpen(true);
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(handler, 0, "Error editando el objeto", e.getMessage());
		}
	}
		
	public void setisOtherEditViewOpen(Boolean _isOtherEditViewOpen) {
		this._isOtherEditViewOpen = _isOtherEditViewOpen;
	}
	
	public Boolean getisOtherEditViewOpen() {
		return _isOtherEditViewOpen;
	}
		
	private boolean _isOtherEditViewOpen;
	
	@Override
	public Integer getActivityID() {
		return _ActivityID;
	}
	
	@Override
	public void setScrollSeleted(int scrollXSeleted, int scrollYSelected) {
		_scrollXSeleted = scrollXSeleted;
		_scrollYSelected = scrollYSelected;
	}
	
	public void setScrollXSeleted(int _scrollXSeleted) {
		this._scrollXSeleted = _scrollXSeleted;
	}
	
	public int getScrollXSeleted() {
		return _scrollXSeleted;
	}
	
	public void setScrollYSelected(int _scrollYSelected) {
		this._scrollYSelected = _scrollYSelected;
	}
	
	public int getScrollYSelected() {
		return _scrollYSelected;
	}
	
	/**
	 * Example: with a measured height of 1200 px, a fixed group of 80 and tabs of 50, group
	 * content gets 1070.
	 */
	public int getEditContentViewHeight() {
		return _MaxScreenHeight - _fixedGroupHeight - _tabHeight;
	}
	
	/**
	 * onResume clears this background flag again.
	 */
	@Override
	protected void onUserLeaveHint() {		
		super.onUserLeaveHint();
		xoneApp.getAndroidFrameworkApplication().setIsInBackground(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {  
		super.onResume(); 
		try {
			// Panels do not register as the last edit view.
			if(!_isPanel)
				xoneApp.getAndroidFrameworkApplication().setLastEditView(this);
			xoneApp.getAndroidFrameworkApplication().setIsInBackground(false);
			if (xoneApp.getAndroidFrameworkApplication().getIsUserInterfaceShowingMessage())
				xoneApp.getAndroidFrameworkApplication().MoveTofromMessagebox();
			
			// Back from a child edit view, once. A before-edit "postonchange" containing "refresh"
			// refreshes once and is cleared; otherwise the selected property's own "postonchange"
			// is run.
			if (getisOtherEditViewOpen()){
				setisOtherEditViewOpen(false);
				if (!TextUtils.isEmpty(_postOnchange)) {	
					if (_postOnchange.toLowerCase().indexOf("refresh") >= 0) {
						_postOnchange = null;
						Refresh(true, null); 
						return;
					} else {
						_postOnchange = null;
					}
				}
				final String propName = _propSelected;
				if (!TextUtils.isEmpty(propName)) { 
					// When the selected property's post-change list is handled, onResume ends
					// there. Exceptions in this block are swallowed.
					if (doPostOnchange(_objItem.FieldPropertyValue(propName, "postonchange"))) 
						return;
				}
			}
		} catch (Exception e) {
		}

	}
	
	/**
	 * Stops the web views in group content when the screen leaves view, without keeping them.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopWebViews();
	}
	
	private void RefreshParentView() {
		Message msg = handler.obtainMessage();
		msg.arg1 = Utils.REFRESH_VIEW;
		handler.sendMessageDelayed(msg, 100);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Panels refresh 100 ms after starting, via message REFRESH_VIEW.
		if (_isPanel)
			RefreshParentView();
		else 
			xoneApp.getAndroidFrameworkApplication().setLastEditView(this);
	}
	
	/**
	 * Releases resources in order: the last-edit-view registration if it points to this screen,
	 * the barcode manager, pending maintenance callbacks, the group lists, and the object's
	 * registry entry under _ActivityID. Each step has its own try, so one failure does not skip
	 * the rest.
	 */
	@Override
	public void onDestroy() { 
		super.onDestroy();
		try {
			if (xoneApp.getAndroidFrameworkApplication().getLastEditView() != null && 
					xoneApp.getAndroidFrameworkApplication().getLastEditView().equals(this)) {				
				xoneApp.getAndroidFrameworkApplication().setLastEditView(null);
			}	
			if (_baracodaManager != null) {
				_baracodaManager.recycle();
				_baracodaManager = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		try {
			if (_maintenanceList != null) {
				for (MaintenanceAction action: _maintenanceList.values()) {
					handler.removeCallbacks(action);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Each group's list is emptied before the map itself is cleared.
			for (ArrayList<PropData> props: _hashGrupos.values()) {
				props.clear();
			}
			_hashGrupos.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			xoneApp.getAndroidFrameworkApplication().dropEditObject(_ActivityID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The last interaction time is updated only when the application tracks inactivity.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		if (xoneApp.getAndroidFrameworkApplication().getHasInactivity()) 
			xoneApp.getAndroidFrameworkApplication().setLastUserInteractionTime(Calendar.getInstance());
	}
		
	/**
	 * Runs on the EDITVIEW_DOBEFOREEDIT worker thread. No object, or no "before-edit" node, counts
	 * as success. Otherwise it waits for scripts, sets the result to DIRTY, remembers
	 * "postonchange" and runs the node. A failure whose error mentions ##STARTREPLICA## starts
	 * replication and still counts as success; any other failure is reported and returns false.
	 */
	private Boolean doBeforeEditNode() {
		if (_objItem == null) 
			return true;
		
		if (xoneApp.getAndroidFrameworkApplication().appData().isDebugMode()) {
			Utils.DebugLog("XoneUI.log", "doBeforeEdit Start");
		}
		XmlNode nd = _objItem.getOwnerCollection().GetNode("before-edit");
		if (nd == null)
			return true;
		
		try {
			while (xoneApp.getAndroidFrameworkApplication().appData().IsScriptExecute()) {
				try { Thread.sleep(100);
				 } catch (Exception e) { }
				Thread.yield();
			}
			_isCreating = true;
			_resultCode = Utils.ACTIVITY_RESULT_CODE_DIRTY;
			if (xoneApp.getAndroidFrameworkApplication().appData().isDebugMode()) {
				Utils.DebugLog("XoneUI.log", "doBeforeEdit Executing");
			}
			_postOnchange = nd.getAttrValue("postonchange");
			boolean bResult = _objItem.ExecuteNode("before-edit");
			if (xoneApp.getAndroidFrameworkApplication().appData().isDebugMode()) {
				Utils.DebugLog("XoneUI.log", "doBeforeEdit Complete");
			}
			
			if (bResult) {
				// When the node succeeds and the application has a value to pop, that object is
				// opened with editCustomObject using Options 0.
				XoneDataObject objFireEvent = ((XoneDataObject) _objItem.getOwnerApp().PopValue());
				if (objFireEvent != null) {
					editCustomObject(objFireEvent);
					setisExeScript(false, true);
					return bResult;
				}
			}
			return bResult;
		} catch (Exception ex) {
			if (xoneApp.getAndroidFrameworkApplication().appData().isDebugMode()) {
				Utils.DebugLog("XoneUI.log", "BeforeEdit Failed: " +ex.getMessage());
			}
			if (xoneApp.getAndroidFrameworkApplication().appData() != null &&
					xoneApp.getAndroidFrameworkApplication().appData().getError() != null &&
					xoneApp.getAndroidFrameworkApplication().appData().getError().getDescription() != null &&
					xoneApp.getAndroidFrameworkApplication().appData().getError().getDescription().contains("##STARTREPLICA##")) {
				startReplicator(true);
				return true;
			}
		    ErrorsJobs.ErrorMessage(handler, "Error", ex, xoneApp.getAndroidFrameworkApplication().appData());			
		    return false;
		} finally {			
			_isCreating = false;
		}
	}
	
	/**
	 * Runs the old tab's lost-focus node and then the new tab's focus node. Each starts on its own
	 * thread while this thread polls every 50 ms until the exe-script flag is cleared, so this runs
	 * on a worker thread (a node's script may need the UI thread) and the new tab is then shown on
	 * the UI thread.
	 */
	private void doLostTabFocus() {
		if (_tabSelected != null && _tabNewSelected != null 
				&& !_tabSelected.equals(_tabNewSelected) && !TextUtils.isEmpty(_tabSelected.getOnLostFocus())) {
			setisExeScript(true, true);	
			new Thread(new EditViewExecuteNode(xoneApp.getAndroidFrameworkApplication(), this, _objItem, handler, _tabSelected.getOnLostFocus())).start();
			while (getisExeScript()) {
				try { 	Thread.sleep(50);
				} catch (InterruptedException e) { 	e.printStackTrace();
				}
				Thread.yield();
			}
		}
		_tabSelected = _tabNewSelected;
		doGotTabFocus();
	}
	
	/**
	 * Blocks in the same way on the new tab's focus node. The header styling and the content
	 * display then run on the UI thread.
	 */
	private void doGotTabFocus() {
		if (_tabSelected != null && !TextUtils.isEmpty(_tabSelected.getOnFocus())) {
			setisExeScript(true, true);
			new Thread(new EditViewExecuteNode(xoneApp.getAndroidFrameworkApplication(), this, _objItem, handler, _tabSelected.getOnFocus())).start();
			while (getisExeScript()) {
				try { 	Thread.sleep(50);
				} catch (InterruptedException e) { 	e.printStackTrace();
				}
				Thread.yield();
			}
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideNotSelectedTab(_tabSelected);
				if(_tabSelected.getisLoadView() == false)
					_tabSelected.setisLoadView(true);
				
				// A pending refresh (REFRESH_VIEW or REFRESH_VIEW_CUSTOM) will show the content
				// itself, so it is not shown twice.
				if (!handler.hasMessages(Utils.REFRESH_VIEW) && !handler.hasMessages(Utils.REFRESH_VIEW_CUSTOM))
					showTabContent();
			}
		});
	}
	
	/**
	 * Builds one header per group, skipping the fixed group. Each header is "tab-width" wide
	 * (default "33%"), in a strip "tab-height" tall (default "50"). With "notabs" no headers are
	 * built, and with a single group _tabHeight also becomes 0. "notab" true hides the strip's
	 * parent and zeroes _tabHeight.
	 */
	private void createTabsBar() {		
		try {
			if (_hashGrupos == null || _hashGrupos.size() == 0 || _objItem == null) 
				return;			 
			
			XoneDataCollection coll = _objItem.getOwnerCollection();
			Boolean bNoTabs = "true".equals(coll.CollPropertyValue("notabs"));
			if (bNoTabs && _hashGrupos.size() == 1) {
				_tabHeight = 0;
			} else if (!bNoTabs) { 
				final LinearLayout vTitle = (LinearLayout) findViewById(R.id.tabsheader);
				vTitle.removeAllViews();
				final int nHeight = Utils.getDimensionFromString(this, 
											XoneCSS.getStringValueFromMultiplesValues(coll.CollPropertyValue("tab-height"),"50"), 
											_MaxScreenHeight);
				FrameLayout.LayoutParams lytitle = (FrameLayout.LayoutParams) vTitle.getLayoutParams(); 
				if (lytitle == null)
					lytitle = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, nHeight);
				else
					lytitle.height = nHeight;
				
				lytitle.setMargins(0, 0, 0, 0);
				_tabHeight = nHeight;			
				vTitle.setLayoutParams(lytitle);
				if (!TextUtils.isEmpty(coll.CollPropertyValue("tabs-bgcolor"))) {
					try {
						vTitle.setBackgroundColor(Color.parseColor(coll.CollPropertyValue("tabs-bgcolor")));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				int i = 0;
				final String sFixedGroup = coll.CollPropertyValue("fixed-group");
				for (final String sGroup: _Grupos) {
					if (!TextUtils.isEmpty(sFixedGroup) && TextUtils.equals(sFixedGroup, sGroup))
						continue;
					String groupName = coll.GroupPropertyValue(sGroup, "name");
					if (groupName == null)
						groupName = "defGroupName";
					final EditTabHeaderItem tb = new EditTabHeaderItem(_context, xoneApp.getAndroidFrameworkApplication(), _objItem, sGroup, groupName, i);
					tb.setPadding(0, 0, 0, 0);
					int nWidth = Utils.getDimensionFromString(this, 
							XoneCSS.getStringValueFromMultiplesValues(coll.GroupPropertyValue(sGroup, "tab-width"), "33%"), 
							_MaxScreenWidth);
					final FrameLayout.LayoutParams ly = new FrameLayout.LayoutParams(nWidth, FrameLayout.LayoutParams.MATCH_PARENT);	 
					ly.setMargins(0, 0, 0, 0);
					ly.gravity = Gravity.TOP;
					vTitle.addView(tb, ly);
					// A click stores the clicked header and the slide direction, then runs the
					// focus nodes on a new thread, because doLostTabFocus blocks while they run.
					tb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							updateLastFoscusView();
							_tabNewSelected = (EditTabHeaderItem) v;
							if (_tabSelected != null)	
								_tabRightToLeft =  _tabSelected.getIndex() > _tabNewSelected.getIndex();
							new Thread(new Runnable() {
								@Override
								public void run() {
									doLostTabFocus();
								}
							}).start();
						}
					});
					i++;
				}				 
				View v = null;
				if (vTitle != null && vTitle.getParent() != null) 
					v = (View) vTitle.getParent();
				if (v != null) {
					if (StringUtils.StringsAreEqual("true", coll.CollPropertyValue("notab"))) {
						v.setVisibility(View.GONE);
						_tabHeight = 0;
					} else {
						v.setVisibility(View.VISIBLE);
						_tabHeight = nHeight;
					}	
				}
				// createTabContent checks _Grupos for null after this point.
				_Grupos.clear();
				_Grupos = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the selected tab, otherwise the strip's focused child, otherwise null.
	 */
	private EditTabHeaderItem getSelectedTab(HorizontalScrollView fr){
		if (_tabSelected != null)
			return _tabSelected;
		else if (fr == null)
			return null;
		else if (fr.getChildAt(0) == null)
			return null;
		else if (((LinearLayout) fr.getChildAt(0)).getFocusedChild() == null)
			return null;
		else 
			return (EditTabHeaderItem) ((LinearLayout) fr.getChildAt(0)).getFocusedChild();
	}
	
	private static EditTabHeaderItem getFirstTab(HorizontalScrollView fr){
		EditTabHeaderItem item = null;
		if (fr == null)
			return item;
		else if (fr.getChildAt(0) == null)
			return item;
		
		LinearLayout parent = (LinearLayout) fr.getChildAt(0);
		if (parent.getChildAt(0) != null)
			item = (EditTabHeaderItem) parent.getChildAt(0);
		return item;
	}

	/**
	 * Returns the header after the selected one in strip order, whatever its visibility. It
	 * returns null at the end of the strip or when the selected tag is not found, and the first
	 * header when nothing is selected.
	 */
	private EditTabHeaderItem getNextTab(HorizontalScrollView fr){
		if (fr == null)
			return null;
		else if (fr.getChildAt(0) == null)
			return null;
		else {
			LinearLayout parent = (LinearLayout) fr.getChildAt(0);
			if (_tabSelected != null ) {
				String sSelectedTag = (String) _tabSelected.getTag();
				for (int i = 0; i < parent.getChildCount(); i++) {
					if (StringUtils.StringsAreEqual(sSelectedTag, ((String) parent.getChildAt(i).getTag()))) {
						if (i < parent.getChildCount() - 1)
							return (EditTabHeaderItem) parent.getChildAt(i+1);
						else
							return null;
					}
				}
				return null;
			} else {
				return parent.getChildAt(0) == null ? null : (EditTabHeaderItem) parent.getChildAt(0);
			}
		}
	}
	
	private void stopWebViews(){
		stopWebViews(false);
	}
	
	/**
	 * keep is passed to each group's cleanWebViews. showTabContent passes true; onStop and
	 * onConfigurationChanged pass false.
	 */
	private void stopWebViews(boolean keep){
		try {
			
			ViewAnimator vContent = (ViewAnimator) findViewById(R.id.tabcontent);
			if (vContent != null) {
				for (int i = 0; i < vContent.getChildCount(); i++) 
					if (vContent.getChildAt(i) instanceof EditContentView) 
						((EditContentView) vContent.getChildAt(i)).cleanWebViews(keep);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A group is visible unless its "disablevisible" formula is true. Evaluation errors count as
	 * visible.
	 */
	private Boolean isVisibleGroup(String sGroup) {
		try {
			return !FormulaUtils.evalFormula(_objItem, 	_dataColl.GroupPropertyValue(sGroup, "disablevisible"));
		} catch (Exception e) {
			return true;
		} 
	}
	
	/**
	 * With nothing selected, the first header becomes selected and is returned if it is visible.
	 * Otherwise the next visible header is returned, or the selected one when none follows.
	 * Example: for headers A, B, C with A selected and B hidden, C is returned; with B and C both
	 * hidden, A is returned.
	 */
	private EditTabHeaderItem getNextVisibleTab(HorizontalScrollView fr){ 
		EditTabHeaderItem item = null; 
		if (fr == null)
			return item;
		else if (fr.getChildAt(0) == null)
			return item; 
		else {
			LinearLayout parent = ((LinearLayout) fr.getChildAt(0));
			if (_tabSelected == null ) {
				if (parent.getChildAt(0) == null)
					return item;
				_tabSelected = (EditTabHeaderItem) parent.getChildAt(0);
				if (isVisibleGroup((String) _tabSelected.getTag()))
					return _tabSelected;
			} 
			String sSelectedTag = (String) _tabSelected.getTag();
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (StringUtils.StringsAreEqual(sSelectedTag, ((String) parent.getChildAt(i).getTag()))) {
					for (int j = i+1; j < parent.getChildCount(); j++) {
						if (isVisibleGroup((String) parent.getChildAt(j).getTag()))
							return (EditTabHeaderItem) parent.getChildAt(j);
						else if (j == parent.getChildCount()-1) 
							return _tabSelected;						
					}
					return _tabSelected;
				}
			} 
			return _tabSelected;
		}
	}
	
	/**
	 * Returns the nearest visible header before the selected one, or the selected one when none
	 * exists. With nothing selected, the first header becomes selected and is returned only if it
	 * is visible, otherwise null.
	 */
	private EditTabHeaderItem getPrevVisibleTab(HorizontalScrollView fr){		
		if (fr == null)
			return null;
		else if (fr.getChildAt(0) == null)
			return null;
		else {
			LinearLayout parent = ((LinearLayout) fr.getChildAt(0));
			if (_tabSelected != null ) {
				String sSelectedTag = (String) _tabSelected.getTag();
				for (int i = 0; i < parent.getChildCount(); i++) {
					if (StringUtils.StringsAreEqual(sSelectedTag, ((String) parent.getChildAt(i).getTag()))) {
						for (int j = i-1; j >= 0; j--) {
							if (isVisibleGroup((String) parent.getChildAt(j).getTag()))
								return (EditTabHeaderItem) parent.getChildAt(j);
						}
						return _tabSelected;
					}
				}
				return _tabSelected;
			} else {
				if (parent.getChildAt(0) == null)
					return null;
				_tabSelected = (EditTabHeaderItem) parent.getChildAt(0);
				return isVisibleGroup((String) _tabSelected.getTag()) ? _tabSelected : null;
			}
		}
	}
	
	/**
	 * Fades every visible header from 0.4 to full opacity over 250 ms.
	 */
	private void showAllTabs() {
		LinearLayout vTitle = (LinearLayout) findViewById(R.id.tabsheader);
		
		Animation animation = new AlphaAnimation(0.4f, 1.0f);
		animation.setDuration(250);	
		animation.setInterpolator(new AccelerateInterpolator());	
		for (int i = 0; i < vTitle.getChildCount(); i++) {
			EditTabHeaderItem tb = (EditTabHeaderItem) vTitle.getChildAt(i);
			if(tb.getVisibility() == View.VISIBLE){
				tb.setAnimation(animation);
				tb.startAnimation(animation);
			}
		}
	}
	
	/**
	 * A selected header uses its enable colors and no shadow; the others use their disable colors
	 * with a 1 px black shadow. orientation is 1 for bottom tabs and 0 otherwise. The drawable
	 * also gets the selected tab's text color as forecolorClosed.
	 */
	private void applyTabHeaderNormal(EditTabHeaderItem tb, Boolean isSelected, int forecolorClosed){
		if (tb != null) {		
			RectShape rect = new RectShape();	
			int orientation;
			if (TextUtils.equals(_tabOrientation, "bottom"))
				orientation = 1;
			else
				orientation = 0;
			int forecolor;
			int[] bgcolor;
			if (isSelected) {				
				forecolor = tb.getForeColorEnable();
				bgcolor = tb.getBGColorEnable();
				tb.setShadowLayer(0, 0.0f, 0.0f, bgcolor[0]);
			} else {				
				forecolor = tb.getForeColorDisable();
				bgcolor = tb.getBGColorDisable();
				tb.setShadowLayer(1, 1.0f, 1.0f, Color.BLACK);
			}
			OpenRectDrawableBorder dr = new OpenRectDrawableBorder(rect, orientation, forecolor, bgcolor, 
					 			   2, !isSelected, forecolorClosed, tb.getCornerRadius(), 0);
			dr.setPadding(0, 0, 0, 0); 
			tb.setBackgroundDrawable(dr);
			tb.setTextColor(forecolor);
		}
	}
	
	/**
	 * Same as applyTabHeaderNormal, but drawn with CornersDrawableBorder.
	 */
	private void applyTabHeaderCorners(EditTabHeaderItem tb, Boolean isSelected, int forecolorClosed) {
		if (tb != null) {		
			RectShape rect = new RectShape();	
			int orientation;
			if (TextUtils.equals(_tabOrientation, "bottom"))
				orientation = 1;
			else
				orientation = 0;
			int forecolor;
			int[] bgcolor;
			if (isSelected) {				
				forecolor = tb.getForeColorEnable();
				bgcolor = tb.getBGColorEnable();
				tb.setShadowLayer(0, 0.0f, 0.0f, bgcolor[0]);
			} else {				
				forecolor = tb.getForeColorDisable();
				bgcolor = tb.getBGColorDisable();
				tb.setShadowLayer(1, 1.0f, 1.0f, Color.BLACK);
			}
			CornersDrawableBorder dr = new CornersDrawableBorder(rect, orientation, forecolor, bgcolor, 
									2, !isSelected, forecolorClosed, tb.getCornerRadius(), 0);
			dr.setPadding(0, 0, 0, 0); 
			tb.setBackgroundDrawable(dr);
			tb.setTextColor(forecolor);
		}
	}
	
	/**
	 * Mode 0 draws plain headers and mode 1 cornered ones; any other value leaves the background
	 * unchanged.
	 */
	private void applyBackgroundToTabHeader(EditTabHeaderItem tb, Boolean isSelected, int forecolorClosed, int buttonType){
		if (tb != null) {	
			if (buttonType == 0)
				applyTabHeaderNormal(tb, isSelected, forecolorClosed);
			else if (buttonType == 1)
				applyTabHeaderCorners(tb, isSelected, forecolorClosed);
		}		
	}
	
	/**
	 * The collection's "tabs-mode" overrides the application's setting. Returns 0 on error.
	 */
	private int getTabsMode(){
		try {
			return NumberUtils.SafeToInt(_objItem.getOwnerCollection().CollPropertyValue("tabs-mode"), _objItem.getOwnerApp().getTabsMode());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Restyles every header. Groups hidden by "disablevisible" become GONE and fade out over 200
	 * ms. Visible headers are refreshed and dimmed to 0.6 opacity over 400 ms, except the selected
	 * one, which fades up to full. fillAfter keeps the end opacity. With no selected tab, every
	 * visible header is dimmed.
	 */
	private void hideNotSelectedTab(EditTabHeaderItem tbSelected){			
		try {
			LinearLayout vTitle = (LinearLayout) findViewById(R.id.tabsheader); 
			Animation animation2 = new AlphaAnimation(0.6f, 1.0f);
			animation2.setDuration(400);
			animation2.setFillAfter(true);
			animation2.setInterpolator(new AccelerateInterpolator());
			Animation animation = new AlphaAnimation(1.0f, 0.6f);
			animation.setDuration(400);	
			animation.setFillAfter(true);
			animation.setInterpolator(new AccelerateInterpolator());			
			Animation animationhide = new AlphaAnimation(1.0f, 0.0f);
			animationhide.setDuration(200);	
			animationhide.setFillAfter(true);
			animationhide.setInterpolator(new AccelerateInterpolator());			
			
			EditTabHeaderItem tb;
			String sGroup;
			Boolean bNotIsVisible;
			int forecolorClosed;
			for (int i = 0; i < vTitle.getChildCount(); i++) {
				tb = (EditTabHeaderItem) vTitle.getChildAt(i);
				sGroup = (String) tb.getTag();
				bNotIsVisible = FormulaUtils.evalFormula(_objItem, _dataColl.GroupPropertyValue(sGroup, "disablevisible"));
				if (bNotIsVisible) {
					tb.setVisibility(View.GONE);
					tb.startAnimation(animationhide); 
				} else {
					tb.setVisibility(View.VISIBLE);
					if (tbSelected != null) {
						String groupName = _dataColl.GroupPropertyValue(sGroup, "name");
						tb.Refresh(_context, _objItem, sGroup, groupName, i);
						forecolorClosed = tbSelected.getForeColorEnable();
						if (!sGroup.equals(tbSelected.getTag())) {
							applyBackgroundToTabHeader(tb, false, forecolorClosed, getTabsMode());
							tb.startAnimation(animation); 
						} else {
							applyBackgroundToTabHeader(tb, true, forecolorClosed, getTabsMode());
							
							tb.startAnimation(animation2);
						}	
					} else {
						tb.startAnimation(animation); 
					}
				}  
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showTabContent() {
		showTabContent(false, null, -1, null, -1, null);
	}
	
	/**
	 * Shows the selected group. With no tab selected, createTabContent picks one. A hidden group
	 * moves on to the next header and recurses, wrapping to the first header once through
	 * _startVisibleTabCount. A visible group gets its view built if it is missing, or refreshed
	 * when its header is dirty, and is then displayed with transitions.
	 */
	@Override
	public void showTabContent(boolean bFromNotVisible, String inTransition, int inTranDuration, String outTransition, int outTranDuration, String[] sRefreshFields) {
		try {
			if (_objItem == null || _objItem.getOwnerCollection() == null) {
				return;
			}
		
			Boolean bWithCreate = false;
				
			// bWithCreate marks content that was just built, so the dirty refresh below is skipped
			// for it.
			if (_tabSelected == null) {
				createTabContent();
				bWithCreate = true;
			} else if (StringUtils.IsEmptyString(outTransition)) {
				String tmpTran = _objItem.getOwnerCollection().GroupPropertyValue((String) _tabSelected.getTag(), "animation-out");
				if (!StringUtils.IsEmptyString(tmpTran)) {
					outTransition = tmpTran;
				}
			}
			
			final ViewAnimator vContent = (ViewAnimator) findViewById(R.id.tabcontent);
			EditContentView editcontent;
			String sGroup = (String) _tabSelected.getTag();
			Boolean bNotIsVisible = FormulaUtils.evalFormula(_objItem, 
					_dataColl.GroupPropertyValue(sGroup, "disablevisible"));
			// The hidden header is set GONE before moving on, so it is not offered again.
			if (bNotIsVisible) {
				if (_tabSelected != null)
					_tabSelected.setVisibility(View.GONE);
				_tabSelected = getNextTab((HorizontalScrollView) findViewById(R.id.hsview));
				if (_tabSelected != null) {
					showTabContent(true, inTransition, inTranDuration, outTransition, outTranDuration, sRefreshFields);
				} else if (!_startVisibleTabCount) {
					_startVisibleTabCount = true;
					_tabSelected = getFirstTab((HorizontalScrollView) findViewById(R.id.hsview));
					showTabContent(true, inTransition, inTranDuration, outTransition, outTranDuration, sRefreshFields);
				} else { 
					ErrorsJobs.ErrorMessage(handler, -1000, "Error" ,
							getString(R.string.notabfound));
				}
			} else {
				_startVisibleTabCount = false;
				_tabSelected.setVisibility(View.VISIBLE);				
				hideNotSelectedTab(_tabSelected);
				editcontent = (EditContentView) vContent.findViewWithTag(Utils.getTagFormat("##GROUP##", sGroup));
				// Newly built content starts at scroll position 0,0.
				if (editcontent == null) {
					createTabContent();	
					editcontent = (EditContentView) vContent.findViewWithTag(Utils.getTagFormat("##GROUP##", sGroup));
					bFromNotVisible = true;
					_scrollXSeleted = 0;
					_scrollYSelected = 0;
				} else if (_tabSelected.getDirty() && !bWithCreate) {
					// For a dirty header, width and height default to "-2" and are resolved again
					// against the space left after the fixed group and the tabs.
					final int nWidth = Utils.getDimensionFromString(XoneCSS.getStringValueFromMultiplesValues(_objItem.getOwnerCollection().GroupPropertyValue(sGroup, "width"),
							"-2"), _MaxScreenWidth);
					final int nHeight = Utils.getDimensionFromString(XoneCSS.getStringValueFromMultiplesValues(_objItem.getOwnerCollection().GroupPropertyValue(sGroup, "height"),
						"-2"), _MaxScreenHeight - _fixedGroupHeight - _tabHeight);
					final ViewGroup.LayoutParams ly = editcontent.getLayoutParams();
					ly.width = nWidth;
					ly.height = nHeight;
					editcontent.setLayoutParams(ly);
					editcontent.RefreshContentView(this, _hashGrupos.get(sGroup), _objItem, _MaxScreenHeight - _fixedGroupHeight - _tabHeight, _refreshFields);
					// After the rebuild, the previously selected view takes focus back from any
					// other focused child.
					if(_propSelected != null && _viewSelected != null){		
						if(editcontent.getFocusedChild() != null && editcontent.getFocusedChild() != _viewSelected)
							editcontent.getFocusedChild().clearFocus();
						_viewSelected.requestFocus(); 
					}
				}
				// The dirty flag and refresh fields are cleared here, so the next showTabContent
				// does not rebuild the group again.
				stopWebViews(true);
				_tabSelected.setDirty(false);
				_tabSelected.setRefreshFields(null);

				// Animates only when a different child has to be shown. The target index is the
				// one EditContentView received at creation.
				if (vContent.indexOfChild(vContent.getCurrentView()) != editcontent.getIndex()) {
					if (StringUtils.IsEmptyString(inTransition)) {
						String tmpTran = _objItem.getOwnerCollection().GroupPropertyValue((String) _tabSelected.getTag(), "animation-in");
						if (!StringUtils.IsEmptyString(tmpTran)) {
							inTransition = tmpTran;
						}
					}
					
					final int index = editcontent.getIndex();
					// Explicit transitions win. Otherwise ##LEFT## and ##LEFT_OUT## are used when
					// moving right to left, and ##RIGHT## and ##RIGHT_OUT## in the other
					// direction.
					if (_tabRightToLeft) {					
						vContent.setInAnimation(TransitionManager.createAnimation(_context, 
								StringUtils.getString(inTransition, "##LEFT##"), inTranDuration));	
						vContent.setOutAnimation(TransitionManager.createAnimation(_context, 
								StringUtils.getString(outTransition, "##LEFT_OUT##"), outTranDuration));	
					} else {
						vContent.setInAnimation(TransitionManager.createAnimation(_context, 
								StringUtils.getString(inTransition, "##RIGHT##"), inTranDuration));
						vContent.setOutAnimation(TransitionManager.createAnimation(_context, 
								StringUtils.getString(outTransition, "##RIGHT_OUT##"), outTranDuration));		
					}			
					
					vContent.setDisplayedChild(index);
					
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Paints the view with the collection's "bgcolor", or "#FFFFFFFF" when none is set. A color
	 * that cannot be parsed is logged.
	 */
	private static void applyFormatToEditView(XoneDataObject objItem, View view) {
		if (objItem == null || view == null)
			return;
		
		try {	 
			String sBGcolor = XoneCSS.getStringValueFromMultiplesValues(objItem.getOwnerCollection().CollPropertyValue("bgcolor"), "#FFFFFFFF");
			view.setBackgroundColor(Color.parseColor(sBGcolor));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When no tab is selected, one is picked (the restored group if its header is found, else the
	 * first header) and the animator is emptied. Then, if no child carries the group's tag, a new
	 * EditContentView is added and given its child index, which showTabContent later uses to
	 * switch to it.
	 */
	private void createTabContent() throws Exception {
		applyFormatToEditView(_objItem, findViewById(R.id.editmainframe));
		final ViewAnimator vContent = (ViewAnimator) findViewById(R.id.tabcontent);
		if (_tabSelected == null) {
			if (_lastGroupSelected != null) {
				LinearLayout ly = ((LinearLayout) findViewById(R.id.tabsheader));
				EditTabHeaderItem tb = null;
				for (int i = 0; i < ly.getChildCount(); i++) {
					tb = (EditTabHeaderItem) ((LinearLayout) findViewById(R.id.tabsheader)).getChildAt(i);
					if (StringUtils.StringsAreEqual((String)tb.getTag(), _lastGroupSelected)) {
						_tabSelected = tb;
						break;
					}
				}
				_lastGroupSelected  = null;
				// A restored group that is not found selects the first header.
				if (_tabSelected == null)
					_tabSelected = (EditTabHeaderItem) ((LinearLayout) findViewById(R.id.tabsheader)).getChildAt(0);
			} else
				_tabSelected = (EditTabHeaderItem) ((LinearLayout) findViewById(R.id.tabsheader)).getChildAt(0);
			vContent.removeAllViews();
		}
		String sGroup = "";
		if (_tabSelected != null)
			sGroup = (String) _tabSelected.getTag();
		else {	
			if (_Grupos != null && _Grupos.size() > 0)
				sGroup = _Grupos.get(0);
		} 
		EditContentView v = (EditContentView) vContent.findViewWithTag(Utils.getTagFormat("##GROUP##", sGroup));
		if (v == null) {
			// With "fixed-content-height", the fixed group's laid-out height replaces the
			// configured one.
			if (_fixedGroupView != null && StringUtils.ParseBoolValue(_objItem.getOwnerCollection().GroupPropertyValue(sGroup, "fixed-content-height"), false)) {
				_fixedGroupHeight = _fixedGroupView.getHeight();
			}
			XmlNodeList xlist = _objItem.GetNodeList("frame", "floating", "true", true);
    		boolean hasFloating = (xlist != null && xlist.count() > 0);
			final EditContentView v1 = new EditContentView(this, gestureDetector, _MaxScreenWidth, _MaxScreenHeight, _MaxScreenWidth, _MaxScreenHeight, hasFloating);
			 
			final int nWidth = Utils.getDimensionFromString(XoneCSS.getStringValueFromMultiplesValues(_objItem.getOwnerCollection().GroupPropertyValue(sGroup, "width"), "-2"), _MaxScreenWidth);
			final int nHeight = Utils.getDimensionFromString(XoneCSS.getStringValueFromMultiplesValues(_objItem.getOwnerCollection().GroupPropertyValue(sGroup, "height"), "-2"), _MaxScreenHeight - _fixedGroupHeight - _tabHeight);
			v1.setTag(Utils.getTagFormat("##GROUP##", sGroup));
			vContent.addView(v1, new FrameLayout.LayoutParams(nWidth, nHeight));
		    // The content height leaves out the fixed group and the tabs.
		    v1.createView(this, handler, sGroup, _hashGrupos.get(sGroup), _objItem, vContent.getChildCount()-1, _MaxScreenWidth, _MaxScreenHeight- _fixedGroupHeight -  _tabHeight, _viewonly);
			if(gestureDetector != null)
				v1.setOnTouchListener(gestureListener);
		}
	}
		
    /**
     * Starts "onrefresh" on a thread and returns true. Returns false when there is no node or
     * starting it fails, so Refresh rebuilds the views itself.
     */
    private boolean doCustomRefreshNode() {
    	if (_onRefreshNode == null)
    		return false;
    	
    	try {
			new Thread(new EditViewExecuteNode(xoneApp.getAndroidFrameworkApplication(), this, _objItem, handler, 
					"onrefresh", 0, true, null)).start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
    }
	
	@Override
	public void Refresh(String[] sRefreshFields)	{
		Refresh(true, sRefreshFields);
	}
	
	/**
	 * Synchronized, so two refreshes never interleave. The call returns at once when doCustomNode
	 * is true and REFRESH_VIEW_CUSTOM is queued, or when it is false and REFRESH_VIEW is queued. A
	 * custom refresh that starts "onrefresh" stops there. Otherwise the fixed group is resized if
	 * its size has changed, every header is marked dirty, and the selected group is shown again.
	 */
	@Override
	public synchronized void Refresh(boolean doCustomNode, String[] sRefreshFields)	{	
		try {
			if (doCustomNode && handler.hasMessages(Utils.REFRESH_VIEW_CUSTOM))
				return;
				
			if (!doCustomNode && handler.hasMessages(Utils.REFRESH_VIEW))
				return;
			
			if (doCustomNode) {
				if (doCustomRefreshNode())
					return;
			}
			
			final LinearLayout vTitle = (LinearLayout) findViewById(R.id.tabsheader);
			_isRefreshing = true;
			
			try {
				if (_fixedGroupView != null) {
					final XoneDataCollection coll = _objItem.getOwnerCollection();
					final String sGroup = coll.CollPropertyValue("fixed-group");
		            final EditContentView editcontent = (EditContentView) _fixedGroupView.getChildAt(0);
		            if (editcontent != null) {
						final int nHeight = Utils.getDimensionFromString(this, 
								XoneCSS.getStringValueFromMultiplesValues(coll.GroupPropertyValue(sGroup, "height"),"80"), 
								_MaxScreenHeight);
						final int nWidth = (Utils.getDimensionFromString(this, 
								XoneCSS.getStringValueFromMultiplesValues(coll.GroupPropertyValue(sGroup, "width"), "-1"), 
								_MaxScreenWidth));
						final ViewGroup.LayoutParams ly = _fixedGroupView.getLayoutParams();
						if (ly.width != nWidth || ly.height != nHeight) {
							ly.width = nWidth;
							ly.height = nHeight;
							_fixedGroupView.setLayoutParams(ly);
						}
					}
				}
			} catch (Exception ex ) {
				ex.printStackTrace();
			}
			
			// Marking every header dirty makes each group rebuild the next time it is shown, not
			// just the current one.
			for (int i = 0; i < vTitle.getChildCount(); i++) { 
				EditTabHeaderItem tb = (EditTabHeaderItem) vTitle.getChildAt(i);
				tb.setDirty(true); 
				if(_refreshFields != null) { 
					tb.setRefreshFields(_refreshFields);
				}
			}
			
	        hideNotSelectedTab(_tabSelected);
	        showTabContent(); 
	        // A selected text field gets focus back with its whole text selected.
	        if (_viewSelected != null && _viewSelected instanceof EditText) {
	        	EditText input = (EditText) _viewSelected;
				input.requestFocus();
				input.selectAll();
	        }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			_isRefreshing = false;
		}
	}
	
	/**
	 * This activity's own gesture callbacks consume nothing; swipes are handled by
	 * MyGestureDetector.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	// Task Repetitivas
	private HashMap<String, MaintenanceAction> _maintenanceList;
	
	/**
	 * Periodic collection action. Each completed or failed run reschedules itself on the handler
	 * after _period, and with _refresh it also posts refresh REFRESH_VIEW. The task stops for good
	 * when the application data, the current company or the action name is missing, because those
	 * early returns skip the reschedule.
	 */
	public class MaintenanceAction  implements Runnable {
    	
    	private long _period;
    	final Handler _handler;
    	private XmlNode _action;
    	private Boolean _refresh;
    	XoneDataCollection _collMaintenance;
    	/**
    	 * period is in milliseconds and is used for every reschedule.
    	 */
    	public MaintenanceAction(Handler handler, XoneDataCollection dataColl, XmlNode ndAction, long period, boolean bRefresh) { 
    		_period = period;
    		_handler = handler;    
    		_action = ndAction;
    		_refresh = bRefresh;
    		_collMaintenance = dataColl;
        } 
    	
    	@Override
    	public void run() {
    		if (xoneApp.getAndroidFrameworkApplication() == null ||
    				xoneApp.getAndroidFrameworkApplication().appData() == null) 
    			return;
    		
    		try {  
    			if (xoneApp.getAndroidFrameworkApplication().appData().getCurrentCompany() == null)
    				return;
    			String sName = XmlUtils.GetNodeAttr(_action, "name");
    			if (TextUtils.isEmpty(sName) || xoneApp.getAndroidFrameworkApplication().appData() == null)
        			return;
    			// Waits for any running script, polling every 100 ms. It returns without
    			// rescheduling if the application data disappears meanwhile.
    			while (xoneApp.getAndroidFrameworkApplication().appData().IsScriptExecute()) {
    				try {
    					Thread.sleep(100);
        				if (xoneApp.getAndroidFrameworkApplication().appData() == null)
            				return;
    				} catch (Exception ex) {
    					ex.printStackTrace();
    				}
    				Thread.yield();
        		}
        		if (xoneApp.getAndroidFrameworkApplication().appData() == null)
        			return;
        		// Runs the named "maintenance" action on the collection. An object the application
        		// then pops is opened through the application's editCustomObject.
        		_collMaintenance.ExecuteCollAction("maintenance", sName); 
        	  	XoneDataObject objFireEvent = ((XoneDataObject) xoneApp.getAndroidFrameworkApplication().appData().PopValue());
        	  	if (objFireEvent != null) {
        	  		xoneApp.getAndroidFrameworkApplication().editCustomObject(objFireEvent);
        	  	}
        	} catch (Exception e) {
        		// A failure shows a message box with the application error or the exception text,
        		// and the task still refreshes and reschedules.
        		try {
        			if (xoneApp.getAndroidFrameworkApplication().appData() != null) {
	        			if (xoneApp.getAndroidFrameworkApplication().appData().getError() != null)
	        				xoneApp.getAndroidFrameworkApplication().ShowMessageBox(0, "Maintenance Error", xoneApp.getAndroidFrameworkApplication().appData().getError().getDescription(),
	                    										"##DEFAULT##", null, 1);
	        			else 
	        				xoneApp.getAndroidFrameworkApplication().ShowMessageBox(0, "Maintenance Error", e.getMessage(),
        										"##DEFAULT##", null, 1);
        			}
    			} catch (Exception ex) {
    				ex.printStackTrace();
    			} 
    		}
    		if (_refresh) {
    			Message msg = _handler.obtainMessage();		
    			msg.arg1 = Utils.REFRESH_VIEW;
    			_handler.sendMessage(msg);	
    		}
    		_handler.postDelayed(this, _period);
    	}
    }
	
	/**
	 * Nodes without children are ignored. "frecuency" (default 300, or 300 when it cannot be
	 * parsed) is scaled by "period": X for minutes, S for seconds and H for hours. Any other
	 * period adds no task. Example: frecuency 5 with period S gives 5000 ms.
	 */
	public void addTask(XmlNode ndAction) {
		if (ndAction == null || ndAction.getChildren() == null || ndAction.getChildren().size() == 0)
			return;
		
		boolean bRefresh = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(ndAction, "refresh", "false"), false);
		String period = XmlUtils.GetNodeAttr(ndAction, "period", "X");
		Long frecuency;
		try {
			String sFrec = XmlUtils.GetNodeAttr(ndAction, "frecuency", "300");
			frecuency = Long.valueOf(sFrec);
		} catch (Exception e) {
			frecuency = 300L;
		}
		
		if ("X".equals(period)) {
			addTask(frecuency * 60 * 1000, ndAction, bRefresh);
		} else if ("S".equals(period)) {
			addTask(frecuency * 1000, ndAction, bRefresh);
		} else if ("H".equals(period)) {
			addTask(frecuency * 60 * 60 * 1000, ndAction, bRefresh);
		} 
	}
	
	/**
	 * A task with a name already in the list replaces the earlier one, whose pending callback is
	 * removed first. The first run comes one period after scheduling.
	 */
	private void addTask(long period, XmlNode ndAction, boolean bRefresh) {
		final String sName = XmlUtils.GetNodeAttr(ndAction, "name");
		if (TextUtils.isEmpty(sName)) 
			return;
			
		MaintenanceAction action = new MaintenanceAction(handler, _dataColl, ndAction, period, bRefresh);
		if (_maintenanceList == null)
			_maintenanceList = new HashMap<String, EditMapView.MaintenanceAction>();
		
		if (_maintenanceList.containsKey(sName)) {
			handler.removeCallbacks(_maintenanceList.get(sName));
		}
		_maintenanceList.put(sName, action);
		handler.postDelayed(action, period);
	}

	public void setisRefreshing(Boolean isRefreshing) {
		this._isRefreshing = isRefreshing;
	}
	
	@Override
	public boolean getisRefreshing() {
		return _isRefreshing;
	}

	@Override
	public void setRefreshChildren(boolean bRefreshChildren) {
	}
	
	@Override
	public IXoneViewDispatcher getDispatcher() {
		return null;
	}
	
	@Override
	public void editCustomObject(IXoneObject objFireEvent) {
		editCustomObject(objFireEvent, 0);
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
			String sAnimationOut, boolean bDisableVisible, int nOldVisible,
			int nAnimationInDelay, int nAnimationOutDelay) {
	}

	@Override
	public void AnimateProp(Context context, View v, IXoneObject objItem,
			String sProp, boolean bDisableVisible, int nOldVisible) {
	}

	@Override
	public int pickFile(Object... FunctionParams) throws Exception {
		return 0;
	}

	@Override
	public void UpdateDataObjecValue(IXoneObject objItem, String sProp,
			String value) {
	}

	protected static boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public Handler getHandler() {
		return handler;
	}
	
	@Override
	public IXoneObject getCurrentXoneObject() {
		return _objItem;
	}
	
	/**
	 * Scans the collection off the UI thread and reports back through arg1, with
	 * LOAD_TABITEMS_FINISH or FINISH_ACTIVITY_ERROR.
	 */
	private class tabsAsyncThread extends Thread {
		Handler mHandler;
		tabsAsyncThread(Handler h) { 
			mHandler = h;
		}
		
		/**
		 * Collects visible properties (visibility bit MASK_EDIT_VISIBLE) by "group", keeping groups
		 * in the order they are first met. A "newline" that does not compare equal to "false"
		 * starts a new line; otherwise the position advances. Ungrouped properties are skipped.
		 * Returns true when at least one grouped property was found.
		 */
		private Boolean getListNodes(XoneDataCollection coll){
			try {
				Integer nLastLine = 0;
				Integer nPosition = 0;
				Boolean bFound = false;
				String sPropName;
				if (xoneApp.getAndroidFrameworkApplication().appData().isDebugMode()) {
					Utils.DebugLog("XoneUI.log", "TabAsync:getListNodes");
				}
				nLastLine++;
				nPosition++; 
				for (int i = 0; i < coll.getPropertyCount(); i++) {
					sPropName = coll.PropertyName(i); 
					// Visibility strings go through Integer.decode. One that cannot be decoded
					// throws and ends the scan with false.
					if ((Integer.decode(coll.PropVisibility(sPropName)) & Utils.MASK_EDIT_VISIBLE) != 0) {
						String sGroup = coll.FieldPropertyValue(sPropName, "group");	
						// getIntegerValue is given 1 as the group default and -1 as the subgroup
						// default.
						Integer nGroup = Utils.getIntegerValue(sGroup, 1);
						Integer nSubGroup = Utils.getIntegerValue(coll.FieldPropertyValue(sPropName, "subgroup"), -1);
						if (!Utils.compareStrings(coll.FieldPropertyValue(sPropName, "newline"), "false")) {
							nLastLine++;
						} else {
							nPosition++;
						}
						
						if (!TextUtils.isEmpty(sGroup)) {
							if(!_hashGrupos.containsKey(sGroup)) {
								_hashGrupos.put(sGroup, new ArrayList<PropData>());
								_Grupos.add(sGroup);
							}
							_hashGrupos.get(sGroup).add(new PropData(sPropName, coll.PropertyTitle(sPropName), 
										nLastLine, nPosition, nGroup, nSubGroup));							
							bFound = true;
						}
					}
				}				
				return bFound;
			} catch (Exception e) {
				return false;
			}
		}
		
		@Override
		public void run() {
			try {
				if (xoneApp.getAndroidFrameworkApplication().appData().isDebugMode()) {
					Utils.DebugLog("XoneUI.log", "StartTabAsync");
				}
				// When _dataColl is null no message is sent, so loading goes no further.
				if (_dataColl != null) {					
					final Message msg = mHandler.obtainMessage();
					if (!getListNodes(_dataColl)) {
						msg.arg1 = Utils.FINISH_ACTIVITY_ERROR;
					} else {
						msg.arg1 = Utils.LOAD_TABITEMS_FINISH;
					}
					mHandler.sendMessage(msg);
					if (xoneApp.getAndroidFrameworkApplication().appData().isDebugMode()) {
						Utils.DebugLog("XoneUI.log", "EndTabAsync");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Dispatches on arg1 when what is 0, and then on what for every message. Several codes are
	 * handled in both switches, so they work whichever field carries them.
	 */
	static class WeakHandler extends WeakReferenceHandler<EditMapView> {

		public WeakHandler(EditMapView reference) {
			super(reference);
		}
		
		/**
		 * code chooses the buttons: 3 gives yes, no and cancel; 4 gives yes and no; 5 gives cancel
		 * only; 1 gives accept and cancel; any other code gives accept only. The box cannot be
		 * dismissed without a button.
		 */
		private static void showCustomMessageBox(final EditMapView reference, Message msg) {
			int code = msg.getData().getInt("code");
			String title = msg.getData().getString("title");
			String message = msg.getData().getString("message");
			AlertDialog.Builder box = new AlertDialog.Builder(reference);
			if (!StringUtils.IsEmptyString(title))
				box.setTitle(title);
			if (!StringUtils.IsEmptyString(message))
				box.setMessage(message);
			if (code != 3 && code != 4 && code != 5) {
				box.setPositiveButton(reference.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						reference._ui.setMessageBoxButtonClick(1);
						dialog.dismiss();
					}
				});
			}
			if (code == 3 || code == 4) {
				box.setPositiveButton(reference.getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						reference._ui.setMessageBoxButtonClick(6);
						dialog.dismiss();
					}
				});
				box.setNegativeButton(reference.getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						reference._ui.setMessageBoxButtonClick(7);
						dialog.dismiss();
					}
				});
			}
			if (code == 1 || code == 5) {
				box.setNegativeButton(reference.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						reference._ui.setMessageBoxButtonClick(2);
						dialog.dismiss();
					}
				});
			}
			if (code == 3) {
				box.setNeutralButton(reference.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						reference._ui.setMessageBoxButtonClick(2);
						dialog.dismiss();
					}
				});
			}
			box.setCancelable(false);
			AlertDialog alert = box.create();
			alert.setOwnerActivity(reference);
			alert.show();
		}
		
		/**
		 * Line breaks are stripped from the scan. The value goes to every barcode property of the
		 * object, each write followed by refresh REFRESH_VIEW.
		 */
		private static void setBarcodeValue(EditMapView reference, String value) {
			if (!TextUtils.isEmpty(value))
				value = value.replace("\n", "");
			if (reference._baracodaManager == null)
				return;
			ArrayList<String> list = reference._baracodaManager.getBarcodeProp(reference._objItem);
			if (list == null)
				return;
			for (int i = 0; i < list.size(); i++) {
				try {
					FrameworkUtils.setDataObjectValue(reference, reference._objItem, list.get(i), value);
					// obtainMessage with what 0 and arg1 REFRESH_VIEW sends this refresh through
					// the first switch.
					reference.handler.obtainMessage(0, Utils.REFRESH_VIEW, 0, null).sendToTarget();
				} catch (Exception e) {
					ErrorsJobs.ErrorMessage(reference.handler, "Error", e, xoneApp.getAndroidFrameworkApplication().appData());
				}
			}
		}

		@Override
		protected void handleMessage(final EditMapView reference, Message msg) {
			int code;
			String title;
			String message;
			if (msg.what == 0) {
				switch (msg.arg1) {             	
		        	// doBeforeEditNode can wait on scripts, so it runs on a new thread. Its result
		        	// is kept in _beforeEditOK, and only success continues to TABS_ASYNC.
		        	case Utils.EDITVIEW_DOBEFOREEDIT:
		        		new Thread(new Runnable() {
		        			
		        			@Override
		        			public void run(){
		        				if (xoneApp.getAndroidFrameworkApplication().appData().isDebugMode()) {
		        					Utils.DebugLog("XoneUI.log", "Start BeforeEdit");
				       			}
		        				if (reference._beforeEditOK = reference.doBeforeEditNode()) {
			        				if (xoneApp.getAndroidFrameworkApplication().appData().isDebugMode()) {
			        					Utils.DebugLog("XoneUI.log", "BeforeEdit OK");
			        				}
			        				reference.sendTabAsyncMessage();
		        				} else {
		        					// On failure the thread just sleeps 500 ms and ends, and the
		        					// screen stays as it is.
		        					try {
		        						Thread.sleep(500);
		        					} catch (Exception e) {
		        						e.printStackTrace();
		        					}
		        					if (xoneApp.getAndroidFrameworkApplication().appData().isDebugMode()) {
			        					Utils.DebugLog("XoneUI.log", "End BeforeEdit");
			        				}
		        				}
		        			}
		        		}).start();
		        		reference._MaxScreenHeight = reference.getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(reference.getWindow());
		        		reference._MaxScreenHeight = reference.findViewById(R.id.editmainframe).getBottom() - reference.findViewById(R.id.editmainframe).getTop();
		        		break;
		        	case Utils.EDITVIEW_STARTOBJECT: {
		        		final Bundle savedInstanceState = msg.getData();
		        		new Thread(new Runnable() {
							
							@Override
							public void run() {    				
		        				reference.StartObjectItemCreation(savedInstanceState);
							}
						}).start();
		        		reference._MaxScreenHeight = reference.getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(reference.getWindow());
		        		reference._MaxScreenHeight = reference.findViewById(R.id.editmainframe).getBottom() - reference.findViewById(R.id.editmainframe).getTop();
		        		break;
		        	}
		        	case Utils.DATALIST_ADAPTER_NOTIFY_CHANGE:
						reference.ListAdapterNotifyChange(msg.getData().getString("prop"));
		        		break;
		        	case Utils.DATALIST_UPDATE_FOOTER:
						reference.UpdateContentFooter(msg.getData().getString("prop"), msg.arg2);
		        		break;
		        	// Runs ext-execute with save-after and quit-after flags from a new thread.
		        	case Utils.DOEXTEXECUTE_START:
		        		new Thread(new Runnable() {
		        			@Override
		        			public void run(){
		        				reference.doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_AFTER
								| EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_AFTER);
		        			}
		        		}).start();
		        		break;
		        	case Utils.SHOW_INFO_MESSAGE:    
		        		reference._codeMessage = msg.getData().getInt("code"); 
		        		reference._titleMessage = msg.getData().getString("title");
		        		reference._textMessage =  msg.getData().getString("message");        		
		        		reference.showDialog(Utils.SHOW_INFO_DIALOG);
		                break;
		        	case Utils.HANDLE_ERRORS:
		                code = msg.getData().getInt("code");
		        		title = msg.getData().getString("title");
		        		message =  msg.getData().getString("message");
		        		reference.HandleErrors(code, title, message);
		        		break;
		        	case Utils.FINISH_ACTIVITY:
		        		reference.finishEditViewActivity();
		        		break;
		        	case Utils.LOAD_TABITEMS_FINISH:  
		        		if (xoneApp.getAndroidFrameworkApplication().appData().isDebugMode()) {
		        			Utils.DebugLog("XoneUI.log", "LOAD_TABITEMS_FINISH");
		        		}
		        		reference.createEditDistribution(true); 
		        		break;
		        	case Utils.FINISH_ACTIVITY_ERROR:
		        		if (xoneApp.getAndroidFrameworkApplication().appData().isDebugMode()) {
		        			Utils.DebugLog("XoneUI.log", "FINISH_ACTIVITY_ERROR");
		        		}
		        		reference.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_ERROR);
		        		break;
		        	// The order matters: showTabContent needs the headers from createTabsBar to
		        	// pick a tab, and the autofocus in doAfterAllActions needs the displayed
		        	// content.
		        	case Utils.CONTINUE_LOAD_TABITEMS_FINISH:
		        		reference.createTabsBar();
		        		reference.showTabContent();
		        		reference.hideNotSelectedTab(reference._tabSelected);
		        		reference.setWaitLoading(false);
		        		reference.doAfterAllActions();
		        		break;
		        	// onConfigurationChanged removed the group views, so showTabContent rebuilds
		        	// the selected group through createTabContent. The application busy flag is
		        	// cleared whatever happens.
		        	case Utils.CONTINUE_AFTER_CONFIGURATION_CHANGE:      
		        		try {
			        		reference._MaxScreenWidth = reference.getResources().getDisplayMetrics().widthPixels;	
			        		reference._MaxScreenHeight = reference.getScreenMaxheight();
			        		reference.createEditDistribution(false);
			        		reference.showTabContent();
			        		reference.hideNotSelectedTab(reference._tabSelected);
			        		View ly2 = reference.findViewById(R.id.editviewlyloading);
			        		ly2.setVisibility(View.GONE);
		        		} catch (Exception e1) {
		        			e1.printStackTrace();
		        			reference.setWaitLoading(false);
		        			ErrorsJobs.ErrorMessage(reference.handler, "Error", e1, xoneApp.getAndroidFrameworkApplication().appData());
		        		} finally {
		        			if (xoneApp.getAndroidFrameworkApplication().appData() != null)
		        				xoneApp.getAndroidFrameworkApplication().appData().setisbusy(false);
		        		}
		        		break;
		        	case Utils.MESSAGEBOX_DIALOG_ID:
		        		showCustomMessageBox(reference, msg);
		        		break;
		        	// The wait dialog is shown unless "showwait" is false. _isWaitDialog tracks it
		        	// until STOP_EXECUTE_SCRIPT.
		        	case Utils.START_EXECUTE_SCRIPT: 
		        		try {
		        			reference._isWaitDialog = true;
		        			if (msg.getData().getBoolean("showwait", true) && reference != null)
		        				reference.showDialog(Utils.WAIT_DIALOG_ID);
		        		} catch (Exception ex) {
		        		}
		        		break;
		        	case Utils.STOP_EXECUTE_SCRIPT:
		        		try {
			        		if (reference != null) {
			        			reference.dismissDialog(Utils.WAIT_DIALOG_ID);
			        		}			        		
		        		} catch (Exception e1) {
		        		} finally {
		        			reference._isWaitDialog = false;
		        		}		        		
		        		break;
		        	// REFRESH_VIEW calls Refresh(true, ...), which may start "onrefresh";
		        	// REFRESH_VIEW_CUSTOM calls the plain rebuild.
		        	case Utils.REFRESH_VIEW:
		        		if (reference != null) {
		      			  	Bundle b = msg.getData();
		        			String[] sRefreshFields = b.getStringArray("refreshFields");	        		
		        			reference.Refresh(true, sRefreshFields);
		        		}		        		
		                break;
		        	case Utils.REFRESH_VIEW_CUSTOM:
		        		if (reference != null) {
		      			  	Bundle b = msg.getData();
		        			String[] sRefreshFields = b.getStringArray("refreshFields");	        		
		        			reference.Refresh(false, sRefreshFields);
		        		}		        		
		                break; 	
		        	default:
		        		break;
				}
			} 
			switch (msg.what) {
				case XoneBaracoda.MESSAGE_ON_CONNECTION_STATE_CHANGED:
					// arg1 CONNECTED shows the connected icon; anything else shows the
					// not-connected one, both visible.
					if (msg.arg1 == HardwareUtils.CONNECTED)
						reference.handler.obtainMessage(XoneBaracoda.SHOW_BARACODA_ICON, 0, View.VISIBLE).sendToTarget();
					else
						reference.handler.obtainMessage(XoneBaracoda.SHOW_BARACODA_ICON, 1, View.VISIBLE).sendToTarget();
					break;
				case XoneBaracoda.MESSAGE_ON_DATA_READ:
					setBarcodeValue(reference, (String) msg.obj);
    				break;   			    			
				// When the data read comes with an application acknowledgement, only a non-zero
				// arg2 writes the value.
				case XoneBaracoda.MESSAGE_ON_DATA_READ_WITH_APPLICATION_ACK:
					if (msg.arg2 != 0)
						setBarcodeValue(reference, (String) msg.obj);
					break;
    			// The interface is ready, so the connection to the device follows.
    			case XoneBaracoda.MESSAGE_GET_INTERFACE_FINISH:
    				reference._baracodaManager.connectToDevice();
    				break;	
    			case XoneBaracoda.SHOW_BARACODA_ICON:
    				reference.showBaracodaIcon(msg.arg1, msg.arg2);
    				break;
                case Utils.DATALIST_ADAPTER_NOTIFY_CHANGE:
                 	reference.ListAdapterNotifyChange(msg.getData().getString("prop"));
                	break;
                case Utils.SHOW_INFO_MESSAGE:  
		    		reference._codeMessage = msg.getData().getInt("code"); 
		    		reference._titleMessage = msg.getData().getString("title");
		    		reference._textMessage =  msg.getData().getString("message");        		
		    		reference.showDialog(Utils.SHOW_INFO_DIALOG);
		            break;
                case Utils.HANDLE_ERRORS:
                	code = msg.getData().getInt("code");
                	title = msg.getData().getString("title");
                	message =  msg.getData().getString("message");
                	reference.HandleErrors(code, title, message);
                	break;
            	case Utils.START_REPLICATOR: 	                  		
            		reference.startReplicator(true);	
                	break;
				// TABS_ASYNC is handled only in this switch. The started thread is kept in
				// tabThread.
				case Utils.TABS_ASYNC:
                    reference.tabThread = reference.new tabsAsyncThread(reference.handler);
                    reference.tabThread.start(); 
					break;
            	// Carries an optional uri and the property captured when the camera returned;
            	// updatePhotoProperty prefers the recorded photo path.
            	case Utils.UPDATE_PHOTOINTENT:	            		 	            		
            		if (msg.getData() != null) {	
            		    Uri uri = null;
            			if (msg.getData().containsKey("uri")) 
            				uri = ((Uri) msg.getData().getParcelable("uri"));    
            			String propSelected = msg.getData().getString("propselected");
	            		reference.updatePhotoProperty(uri, reference._objItem, propSelected);
            		}	
                	break;
            	case Utils.MESSAGEBOX_DIALOG_ID:
            		showCustomMessageBox(reference, msg);
            		break;
                case Utils.REFRESH_VIEW:
                	if (reference != null) {
		  			  	Bundle b = msg.getData();
                		String[] sRefreshFields = b.getStringArray("refreshFields");	        		
                		reference.Refresh(true, sRefreshFields);
                	}		        		
                    break;
                case Utils.REFRESH_VIEW_CUSTOM:
                	if (reference != null) {
		  			  	Bundle b = msg.getData();
                		String[] sRefreshFields = b.getStringArray("refreshFields");	        		
                		reference.Refresh(false, sRefreshFields);
                	}		        		
                    break;
                default:
                	break;
			}
		}
	}
}
