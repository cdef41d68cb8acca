/*
 * Shows one data object of a collection for editing, with each property group as a tab header in a
 * horizontal strip and an EditContentView per group inside a ViewAnimator. onCreate builds the
 * window and layout and queues EDITVIEW_STARTOBJECT; StartObjectItemCreation then finds or creates
 * the object, works out the edit mask and menu, registers the activity and queues
 * EDITVIEW_DOBEFOREEDIT. Tab loading ends in doLoadTabItemsFinish, createEditDistribution and
 * doContinueLoadTabItemsFinish, which builds headers, shows the current tab and starts maintenance
 * tasks. The shared state is _objItem, _dataColl, _hashGrupos, _Grupos and _tabSelected. Refreshes
 * run on the UI thread through RefreshRunnable, and scripts reach the view through the
 * IRuntimeObject methods at the end.
 */
package com.pelvera.android.framework;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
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
import com.pelvera.android.asynctask.CreateTabsAsyncTask;
import com.pelvera.android.asynctask.ExecuteNodeAsyncTask;
import com.pelvera.android.calendarcontent.XoneContentCalendar;
import com.pelvera.android.drawables.CornersDrawableBorder;
import com.pelvera.android.drawables.OpenRectDrawableBorder;
import com.pelvera.android.framework.controls.FixedGroupView;
import com.pelvera.android.framework.controls.FullDrawerLayout;
import com.pelvera.android.framework.controls.XoneContentExpandable;
import com.pelvera.android.framework.controls.XoneContentView;
import com.pelvera.android.framework.datastructures.ActionBarDefinition;
import com.pelvera.android.framework.datastructures.NavigationDrawerDefinition;
import com.pelvera.android.framework.dialogs.LoadingScreenDialog;
import com.pelvera.android.framework.hardware.XoneBaracoda;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.HardwareUtils;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.ILoadingScreen;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneViewDispatcher;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Activity that shows and edits a single data object, with its groups shown as tabs.
 */
@ScriptAllowed
@SuppressLint("NewApi")
public class EditView extends XoneBaseActivity implements GestureDetector.OnGestureListener, IRuntimeObject
{
	/**
	 * Swipe limits read by EditViewGestureDetector.onFling, in pixels and pixels per second. A
	 * fling changes tab only when the vertical drift is at most 250, the horizontal travel is over
	 * 120 and the horizontal speed is over 200. For example, 150 px to the left at 300 px/s with
	 * 40 px of drift goes to the next visible tab, while the same fling with 260 px of drift is
	 * ignored.
	 */
	private final static int SWIPE_MAX_OFF_PATH = 250;
	private final static int SWIPE_MIN_DISTANCE = 120;
	private final static int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Decides whether onCreateOptionsMenu builds a menu and whether back opens it. onCreate sets
	 * it when an action bar is created. StartObjectItemCreation recomputes it from the edit mask,
	 * the ext-execute node and the panel flag, and turns it on again when an action bar is
	 * present.
	 */
	private boolean _hasMenu;
	/**
	 * Edit options tested with Utils.checkMask. It is 0 for login collections; otherwise it comes
	 * from "editmask", then the "mask" extra, then MENU_MASK_FULLMASK (0xFFFFFF, the low 24 bits
	 * all set).
	 */
	private int _EditMask;
	/**
	 * Taken from bit 0x02 of the "maskedit" extra. The default 1 gives false and 3 gives true. It
	 * is passed to every EditContentView.createView call, so all groups share the same read-only
	 * state.
	 */
	private boolean _viewonly; 
	/**
	 * Copy of the configuration made at creation. onConfigurationChanged compares its orientation
	 * with the new one, so the content is rebuilt only on a real orientation change and not on
	 * other configuration changes.
	 */
	private Configuration _oldConfig;
	/**
	 * The collection's "onrefresh" node. When it is not null, a refresh that asks for the custom
	 * node hands the work to doCustomRefreshNode instead of redrawing here.
	 */
	private XmlNode _onRefreshNode;
	/**
	 * The collection's "ext-execute" node, or null when it has no children. When present, it adds
	 * the save-and-quit menu item, turns the menu on, and its "title", "manualmode" and
	 * "beforesave" attributes steer executeMenuAction.
	 */
	private XmlNode _extExecuteNode;

	/**
	 * Read from the "ispanel" extra. A panel does not register itself as the last edit view, never
	 * gets a menu from the mask, asks for REFRESH_VIEW on start, and on back opens the main
	 * entry's menu instead of finishing.
	 */
	private boolean _isPanel;
	/**
	 * True only while RefreshRunnable.run is working; its finally block clears it again.
	 */
	private boolean _isRefreshing;
	/**
	 * Set once the activity is finishing. doExtExecute, onConfigurationChanged and
	 * doContinueLoadTabItemsFinish check it and do nothing when it is set.
	 */
	private boolean _isClosing;
	private boolean _isExeScript;
	/**
	 * True while a new object is created or the before-edit node runs. While it is set,
	 * RefreshRunnable skips its work, back presses are ignored, and finishEditViewActivity waits
	 * up to 10 s for it to clear.
	 */
	private boolean _isCreating;
	
	/**
	 * Window flags collected in StartObjectItemCreation. They are kept in a field because the
	 * runnable that applies them reads them later on the UI thread.
	 */
	private int nSpecialWindowFlags;

	/**
	 * Random key for this instance. The edited object is pushed under it, the activity is put on
	 * the app stack under it, and onDestroy uses it again to drop both.
	 */
	private Integer _ActivityID;

	/**
	 * Maps a group id to the property data of that group. RelayoutAll hands this same map to the
	 * tab-creation task, which is why it is cleared in place rather than replaced. Content views
	 * read their property list from it by group id.
	 */
	public HashMap<String,ArrayList<PropData>> _hashGrupos = new HashMap<String,ArrayList<PropData>>();
	/**
	 * Group ids in display order. createTabsBar walks it to build headers and then clears it and
	 * sets it to null.
	 */
	public ArrayList<String> _Grupos = new ArrayList<String>();

	/**
	 * Set by editCustomObject when a child editor is started. doPostOnchange clears it on the next
	 * resume and runs the post-change logic only then.
	 */
	private boolean _isOtherEditViewOpen;
	/**
	 * Scroll position of the current content, written to and read from the saved state. It is
	 * reset to 0 when a group's content view is created fresh.
	 */
	private int _scrollXSeleted;
	private int _scrollYSelected;

	/**
	 * True from the first ACTION_MOVE on the tab strip until ACTION_UP or ACTION_CANCEL, so
	 * showAllTabs runs once per drag and not on every move event.
	 */
	private boolean _isMoving;

	/**
	 * Scroll view whose first child is the LinearLayout of tab headers. ShowTabById and the
	 * tab-walking helpers all go through getChildAt(0) of this view.
	 */
	private HorizontalScrollView vGroupHorizontalScrollView;

	/**
	 * Holds one EditContentView per group, each tagged with Utils.getTagFormat("##GROUP##",
	 * group). The displayed child is the content of the selected tab.
	 */
	public ViewAnimator vContent;
	public LinearLayout vTitle;
	public LinearLayout vMain;
	/**
	 * One FixedGroupView for each group whose "fixed" property is true. createFixedGroup removes
	 * and disposes the old ones before building new ones.
	 */
	private ArrayList<FixedGroupView> vFixedGroups;
	/**
	 * Container for the single group named by the collection's "fixed-group" property. When this
	 * is set, RefreshRunnable refreshes it instead of vFixedGroups.
	 */
	private LinearLayout _fixedGroupView;
	/**
	 * Height taken by fixed groups. Content height is _MaxScreenHeight minus this minus
	 * _tabHeight; with a screen of 800, fixed groups of 80 and tabs of 50, each tab content gets
	 * 670.
	 */
	private int _fixedGroupHeight;

	/**
	 * Height of the tab strip. It is 0 when tabs are hidden, so the content height calculation can
	 * rely on it.
	 */
	public int _tabHeight;

	/**
	 * The collection's "tab-orientation", "top" when empty. "bottom" moves the content above the
	 * tab strip and flips the border drawn on tab headers.
	 */
	private String _tabOrientation;
	/**
	 * The "postonchange" attribute of the before-edit node. doPostOnchange uses it on the first
	 * resume after a child editor, then clears it.
	 */
	private String _postOnchange;

	/**
	 * Id of the last menu item picked, -1 when none. executeMenuAction reads it and resets it in
	 * its finally block, so each pick runs once.
	 */
	private int _menuItemSelected;

	/**
	 * Named maintenance actions. Adding an action with a name already in the map removes the older
	 * callback first, so only one copy of each named action is ever posted; onDestroy removes all
	 * of them.
	 */
	private HashMap<String, MaintenanceAction> _maintenanceList;
	/**
	 * Group restored from saved state. createTabContent uses it once to pick the first tab and
	 * then sets it to null.
	 */
	private String _lastGroupSelected;
	/**
	 * Created lazily by getExecuteActionAfterDelayScheduler with a single thread. onDestroy
	 * cancels its pending tasks and sets it back to null.
	 */
	private ScheduledExecutorService mExecuteActionAfterDelayScheduler = null;
	/**
	 * Single-thread executor for background work. finishEditViewActivity shuts it down before the
	 * activity finishes.
	 */
	public ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Thread running the ext-execute node. doExtExecute refuses to start another while this one is
	 * alive.
	 */
	private Thread _doExtExecuteThread = null;

	// Custom UI Definitions:
	public XoneCustomUI _ui;
	/**
	 * Built from the "collname" extra in onCreate. On HONEYCOMB and later, when an action bar is
	 * present, it supplies the home-button node and extra menu items.
	 */
	private ActionBarDefinition theActionBar = null;
	private NavigationDrawerDefinition theNavigationDrawer = null;
	/**
	 * The "collname" extra. It is also passed to isLocalActionBar to decide which object an
	 * action-bar node runs against.
	 */
	private String _collName = null;

	/**
	 * Header just clicked. doLostTabFocus compares it with _tabSelected and then moves it into
	 * _tabSelected.
	 */
	private EditTabHeaderItem _tabNewSelected;
	public EditTabHeaderItem _tabSelected;

	/**
	 * Direction of the last tab change, true when moving to a lower index. showTabContent uses it
	 * to choose the default animations, ##LEFT## and ##LEFT_OUT## for true and ##RIGHT## and
	 * ##RIGHT_OUT## for false.
	 */
	private boolean _tabRightToLeft;
	/**
	 * Result returned when the editor closes. It starts as ACTIVITY_RESULT_CODE_NOACTION and
	 * becomes ACTIVITY_RESULT_CODE_DIRTY after a before-edit run, a save, or an executenode
	 * post-change.
	 */
	private int _resultCode;

	/**
	 * Guard for showTabContent. When no visible tab follows a hidden one, it wraps to the first
	 * tab once; if that pass also finds nothing, the second pass reports notabfound instead of
	 * looping forever.
	 */
	private boolean _startVisibleTabCount;

	/**
	 * Set only when group swiping is on. Its listener is attached to each new content view, and it
	 * is passed to every EditContentView constructor.
	 */
	public GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	/**
	 * Scanner manager created in doAfterAllActions. It is set to null whenever the device is not
	 * supported or Bluetooth stays off, and recycled in onDestroy.
	 */
	public XoneBaracoda _baracodaManager;
	
	public CreateTabsAsyncTask theTabsCreatorAsyncTask; 

	/**
	 * Handler to handle messages.
	 */
	public Handler handler = new EditViewHandler(this);

	/**
	 * Sets up the layout and asks the handler to start loading the edited object.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		// A bundle written by onSaveInstanceState carries savedaction 1, so a recreated instance
		// finishes at once after the base class is told to skip its creation. Only a bundle whose
		// savedaction is present and not 1 goes on to a rebuild, where loadSavedState reads it.
		if ((savedInstanceState != null) &&
				(!savedInstanceState.containsKey("savedaction") ||
						(savedInstanceState.containsKey("savedaction") && savedInstanceState.getInt("savedaction") == 1)))
		{
			super.skipBaseActivityOnCreate(savedInstanceState);
			finish();
		}
		else
		{
			// Window features must be requested before any content view is set, so the action bar
			// choice is made here, ahead of super.onCreate and setContentView. Below HONEYCOMB, or
			// without an action bar definition, the title bar is removed.
			_collName = getIntent().getStringExtra("collname");
			theActionBar = new ActionBarDefinition(_collName);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				if (theActionBar.isActionBarPresent())
				{
					theActionBar.createActionBar(this);
					_hasMenu = true;
				}
				else
				{
					requestWindowFeature(Window.FEATURE_NO_TITLE);
				}
			}
			else
			{
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}

			// The "bgcolor" extra is parsed with Color.parseColor. An unparsable value throws
			// IllegalArgumentException, which is caught, so the window keeps its theme background.
			if ((getIntent() != null) && (getIntent().hasExtra("bgcolor")))
			{
				try
				{
					getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getIntent().getStringExtra("bgcolor"))));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			super.onCreate(savedInstanceState);
			
			try
			{
				// Hardware acceleration is turned on only when the device supports it, the
				// launching collection is found, and its "hardware-accelerated" property parses
				// true, which is the default. If the collection is missing, a debug line is logged
				// and acceleration stays off.
				if (UiUtils.deviceSupportsHardwareAcceleration())
				{
					XoneDataCollection mThisDataCollection = EditView.getThisDataCollection(getIntent());
					if (mThisDataCollection == null)
					{
						Utils.DebugLog("XoneAndroidFramework", 
									   "EditView onCreate(), cannot get parent collection while " +
									   "trying to enable/disable hardware acceleration.");
					}
					boolean bHardwareAccelerated = (mThisDataCollection != null) &&
										StringUtils.ParseBoolValue(mThisDataCollection.CollPropertyValue("hardware-accelerated"), true);
					
					if (bHardwareAccelerated)  
					{
						UiUtils.enableHardwareAcceleration(this);
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			// The property-manager cache and the script type table have to exist before any script
			// calls GetPropertyManager or GetTypeInfo.
			m_propManagers = new Hashtable<String,IRuntimePropertyManager>();
			CreateTypeInfoData();

			theNavigationDrawer = new NavigationDrawerDefinition(_collName);
			// A collection with a navigation drawer definition uses the drawer layout; both
			// layouts are expected to contain the tabsheader, tabcontent and editmainframe views
			// looked up next.
			if (theNavigationDrawer.isNavigationDrawerPresent())
			{
				setContentView(R.layout.editviewwithnavigationdrawer);
				theNavigationDrawer.createNavigationDrawer(this);
			}
			else setContentView(R.layout.editview);

			_isClosing = false;
			vTitle = (LinearLayout)findViewById(R.id.tabsheader);
			vContent = (ViewAnimator)findViewById(R.id.tabcontent);
			vMain = (LinearLayout)findViewById(R.id.editmainframe);

			// On versions after GINGERBREAD_MR1 with a theme other than "classic", a themed
			// loading dialog is used. Otherwise the loading view is inflated from the stub inside
			// the layout.
			String sAppTheme = xoneApp.getApplication().getAppTheme();
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && 
										sAppTheme.compareTo("classic") != 0)
			{
				vLoadingScreen = LoadingScreenDialog.getNew(this, sAppTheme);
			}
			else
			{
				ViewStub vStub = (ViewStub)findViewById(R.id.editviewlyloading);
				vLoadingScreen = (ILoadingScreen)vStub.inflate();
			}
			
			vGroupHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.hsview);

			// Keeps a copy of the starting configuration, then applies the app's forced screen
			// orientation and swaps the base resolution to fit the current orientation.
			_oldConfig = new Configuration();
			_oldConfig.updateFrom(getResources().getConfiguration());
			ControlsUtils.setScreenOrientation(this, xoneApp.getApplication().getScreenOrientation());
			changeBaseResolution(getResources().getConfiguration().orientation);

			_menuItemSelected = -1;

			_MaxScreenWidth = getResources().getDisplayMetrics().widthPixels;
			_tabHeight = 0;
			_fixedGroupHeight = 0;
			_ExitAfterError = false;
			_postOnchange = null;

			// Without application data nothing can be edited, so the activity finishes before any
			// state is set.
			if (xoneApp.getApplication().appData() == null)
			{
				_isClosing = true;
				finish();
				return;
			}

			_ui = null;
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
			_resultCode = Utils.ACTIVITY_RESULT_CODE_NOACTION;
			_ActivityID = xoneApp.getRandomNumberGenerator().nextInt();
			_viewonly = (getIntent().getIntExtra("maskedit", 1) & 0x02) > 0;
			_isPanel = getIntent().getBooleanExtra("ispanel", false);

			setisOtherEditViewOpen(false);

			try
			{
				setisExeScript(false, true);
				applyFormatToMainEdit(xoneApp.getApplication().getLoadImgBK(),xoneApp.getApplication().getLoadWait());
				setWaitLoading(xoneApp.getApplication().getLoadWait());

				// Pressing and dragging the tab strip first flashes all visible headers and, on
				// release, reapplies the selected styling. Only the first ACTION_MOVE is consumed;
				// later moves go through to the scroll view, so the strip still scrolls.
				vGroupHorizontalScrollView.setOnTouchListener(new View.OnTouchListener()
				{
					public boolean onTouch(View v, MotionEvent event)
					{
						boolean consumed = false;
						if (event.getAction() == MotionEvent.ACTION_MOVE && !_isMoving)
						{
							_isMoving = true;
							showAllTabs();
							consumed = true;
						}
						else if (event.getAction() == MotionEvent.ACTION_UP ||
								event.getAction() == MotionEvent.ACTION_CANCEL)
						{
							hideNotSelectedTab(getSelectedTab(vGroupHorizontalScrollView));
							_isMoving = false;
							consumed = true;
						}
						
						return consumed;
					}

				});

				// The saved state travels in message EDITVIEW_STARTOBJECT, queued on the handler
				// rather than handled inline.
				Message msg = handler.obtainMessage();
				msg.setData(savedInstanceState);
				msg.arg1 = Utils.EDITVIEW_STARTOBJECT;
				handler.sendMessage(msg);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Keys from the configured hardware keyboard are typed into the view of the barcode
		// property instead of going through normal key handling. The lookup tag is "##ITEM##" plus
		// the property name. If that view is a group, its child 1 is taken, and if that is a group
		// too, its child 0, until a TextView is reached.
		boolean handled = true;
		String sHardwareKeyboardDeviceDescriptor = xoneApp.getApplication().getHardwareKeyboardDeviceDescriptor();
		if (!TextUtils.isEmpty(sHardwareKeyboardDeviceDescriptor) && 
														event.getDevice().getDescriptor().equals(sHardwareKeyboardDeviceDescriptor))
		{
			View barcodeView = vMain.findViewWithTag("##ITEM##" + getPropertyWithBarcode(_objItem));
			if (barcodeView != null)
			{
				if (barcodeView instanceof ViewGroup)
				{
					barcodeView = ((ViewGroup)barcodeView).getChildAt(1);
				}
				if (barcodeView instanceof ViewGroup)
				{
					barcodeView = ((ViewGroup)barcodeView).getChildAt(0);
				}

				if (barcodeView instanceof TextView)
				{
					((TextView)barcodeView).append(Character.toString((char)event.getUnicodeChar()));
					return handled;
				}
  			}
		}
		handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	/**
	 * Finds the object to edit in this order: saved state; an object pushed by the parent under
	 * "parentID" when "pushobject" is set; a content collection of the parent object when
	 * "contentName" is given; otherwise the collection named by "collname". Then "newobject"
	 * creates an object, or "index" or "ID" looks one up. After that it sets window flags, the
	 * edit mask, the menu flag and the stack registration, and queues before-edit. Each failure
	 * path finishes the activity or posts an error.
	 */
	public void StartObjectItemCreation(Bundle savedInstanceState)
	{
		try
		{
			if (!loadSavedState(savedInstanceState).booleanValue())
			{
				if (getIntent().getBooleanExtra("pushobject", false))
				{
					Integer activityParent = getIntent().getIntExtra("parentID",0);
					_objItem = xoneApp.getApplication().getEditObject(activityParent);
					_dataColl = _objItem.getOwnerCollection();
					// NEW is 0 for an existing object and 1 for one created here. On close without
					// saving, executeMenuAction and checkDirtyObject delete objects marked 1
					// unless PROTECTED is set.
					_objItem.putVariables("NEW", 0);
					xoneApp.getApplication().dropEditObject(activityParent);
				}
				else
				{
					String contentName = getIntent().getStringExtra("contentName");
					if (contentName != null)
					{
						Integer activityParent = getIntent().getIntExtra("parentID",0);
						XoneDataObject objItemParent = xoneApp.getApplication().getEditObject(activityParent);
						if (objItemParent == null)
						{
							Utils.showToast(getApplicationContext(), "No encontro el objeto.");
							finishEditViewActivity();
							return;
						}
						_dataColl = objItemParent.Contents(contentName);
					}
					else
					{
						String collName = getIntent().getStringExtra("collname");
						if (collName == null)
						{
							Utils.showToast(getApplicationContext(), "No se encontro collname.");
							finishEditViewActivity();
							return;
						}

						_dataColl = xoneApp.getApplication().appData().GetCollection(collName);
					}

					if (_dataColl == null)
					{
						finishEditViewActivity();
						return;
					}

					// The collection's "load-imgbk" and "load-wait" replace the app-wide values
					// applied in onCreate; load-wait defaults to true.
					this.applyFormatToMainEdit(_dataColl.CollPropertyValue("load-imgbk"),
															StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("load-wait"), true));

					if (getIntent().getBooleanExtra("newobject", false))
					{
						try
						{
							// Waits in 100 ms steps, blocking the calling thread, until no script
							// is running, so the collection is not changed while a script uses it.
							// The same wait appears before each browse or create below.
							while (xoneApp.getApplication().appData().IsScriptExecute())
							{
								try
								{
									Thread.sleep(100);
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}
								Thread.yield();
							}
		
							// With "navigationbutton" set, the collection is browsed first. If it
							// has a current item, that item is edited by its ID string and marked
							// NEW 0; otherwise a new object is created and added as below.
							if (StringUtils.ParseBoolValue(_dataColl.CollPropertyValue(
																"navigationbutton"), false))
							{
								while (xoneApp.getApplication().appData().IsScriptExecute())
								{
									try
									{
										Thread.sleep(100);
									}
									catch (Exception ex)
									{
										ex.printStackTrace();
									}
									Thread.yield();
								}
								xoneApp.getApplication().appData().setisbusy(true);
								_dataColl.StartBrowse();
								xoneApp.getApplication().appData().setisbusy(false);
		
								if (_dataColl.getCurrentItem() != null)
								{
									String sID = _dataColl.getCurrentItem().GetObjectIdString();
									_dataColl.EndBrowse();
		
									_objItem = _dataColl.get(sID);
									if (_objItem != null)
									{
										_objItem.putVariables("NEW", 0);
									}
								}
								else
								{
									while (xoneApp.getApplication().appData().IsScriptExecute())
									{
										try
										{
											Thread.sleep(100);
										}
										catch (Exception ex)
										{
											ex.printStackTrace();
										}
										Thread.yield();
									}
		
									xoneApp.getApplication().appData().setisbusy(true);
									_dataColl.EndBrowse();
									// _isCreating stays set from here until the finally block
									// below, which clears it even after a return or an exception.
									_isCreating = true;
									_objItem = _dataColl.CreateObject();
									_dataColl.AddItem(_objItem);
									_objItem.putVariables("NEW", 1);
									xoneApp.getApplication().appData().setisbusy(false);
								}
							}
							else
							{
								_isCreating = true;
		
								while (xoneApp.getApplication().appData().IsScriptExecute())
								{
									try
									{
										Thread.sleep(100);
									}
									catch (Exception ex)
									{
										ex.printStackTrace();
									}
									Thread.yield();
								}
								xoneApp.getApplication().appData().setisbusy(true);
								_objItem = _dataColl.CreateObject();
								_dataColl.AddItem(_objItem);
								_objItem.putVariables("NEW", 1);
								xoneApp.getApplication().appData().setisbusy(false);
							}
						}
						catch (Exception ex)
						{
							// Error number -8100 from the app data closes the activity without a
							// message. Any other error sets _ExitAfterError and posts the error
							// through the handler.
							if (xoneApp.getApplication().appData() != null && xoneApp.getApplication().appData().getError() != null && xoneApp.getApplication().appData().getError().getNumber() == -8100)
							{
								_isClosing = true;
								finish();
								return;
							}
							_ExitAfterError = true;
							ErrorsJobs.ErrorMessage(handler, "Error", ex, xoneApp.getApplication().appData());
							return;
						}
						finally
						{
							xoneApp.getApplication().appData().setisbusy(false);
							_isCreating = false;
						}
					}
					else
					{
						try
						{
							String sID = getIntent().getStringExtra("ID");
							int nID = getIntent().getIntExtra("index",-1);

							// "index" wins over "ID"; the default -1 means the ID string is used.
							// When both are missing, _objItem stays null and the not-found path
							// below runs.
							if (nID >= 0)
							{
								_objItem = _dataColl.get(nID);
							}
							else
							{
								if (!TextUtils.isEmpty(sID))
								{
									_objItem = _dataColl.get(sID);
								}
							}
		
							if (_objItem == null)
							{
								// Posted with runOnUiThread, which runs it at once when already on
								// the UI thread. Message FINISH_ACTIVITY is queued after it.
								runOnUiThread(new Runnable()
									{
										public void run() 
										{
											Toast.makeText(getApplicationContext(), getString(R.string.objectnotfound), Toast.LENGTH_LONG).show();
										}
									});
		
								Message msg = handler.obtainMessage();
								msg.arg1 = Utils.FINISH_ACTIVITY; 
								handler.sendMessage(msg);
								return;
							}
							_objItem.putVariables("NEW", 0);							
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							if (xoneApp.getApplication().appData() != null && xoneApp.getApplication().appData().getError() != null && xoneApp.getApplication().appData().getError().getNumber() == -8100)
							{
								_isClosing = true;
								finish();
								return;
							}
							_ExitAfterError = true;
							ErrorsJobs.ErrorMessage(handler, "Error", ex, xoneApp.getApplication().appData());
							return;
						}
						finally
						{
							xoneApp.getApplication().appData().setisbusy(false);
							_isCreating = false;
						}
					}
				}
			}

			boolean bDisableKeyguard = 
						StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("disable-keyguard"), false);
			// Both flags can apply together. For example, disable-keyguard and keep-screen-on both
			// true give SHOW_WHEN_LOCKED, DISMISS_KEYGUARD, TURN_SCREEN_ON and KEEP_SCREEN_ON,
			// with TURN_SCREEN_ON OR-ed in twice, which changes nothing. Zero means nothing is
			// posted.
			boolean bKeepScreenOn = 
						StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("keep-screen-on"), false);

			nSpecialWindowFlags = 0;
			if (bDisableKeyguard)
			{
				nSpecialWindowFlags = nSpecialWindowFlags | 
										WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
										WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
										WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			}
			if (bKeepScreenOn)
			{
				nSpecialWindowFlags = nSpecialWindowFlags | 
										WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			}
			if (nSpecialWindowFlags != 0)
			{
				runOnUiThread(new Runnable()
				{
					public void run() 
					{
						getWindow().addFlags(nSpecialWindowFlags);
					}
				});
			}

			setForceScreenOrientation(_objItem);
			
			// IDX holds the object's position in its owner collection, for use by scripts and
			// formulas.
			_objItem.putVariables("IDX", _objItem.getOwnerCollection().ObjectIndex(_objItem));
		
			// Boolean.parseBoolean is true only for the text "true" in any letter case, so any
			// other "login-coll" value keeps the normal mask rules.
			if (Boolean.parseBoolean(_dataColl.CollPropertyValue("login-coll")))
			{
				_EditMask = 0;
			}
			else
			{
				// MENU_MASK_FULLMASK is 0xFFFFFF. An "editmask" that is not a number leaves this
				// value in place, because the NumberFormatException is ignored.
				_EditMask = Utils.MENU_MASK_FULLMASK;
				String editmask = _dataColl.CollPropertyValue("editmask");
				try
				{
					if (StringUtils.IsEmptyString(editmask))
					{
						_EditMask = getIntent().getIntExtra("mask",Utils.MENU_MASK_FULLMASK);
					}
					else
					{
						_EditMask = Integer.valueOf(editmask).intValue();
					}
				}
				catch (NumberFormatException ex)
				{
					
				}
			}
			
			// A node without children is treated as absent, so an empty ext-execute neither adds a
			// menu item nor turns the menu on.
			_onRefreshNode = _dataColl.GetNode("onrefresh");
			_extExecuteNode = _dataColl.GetNode("ext-execute");
			if (_extExecuteNode != null && !_extExecuteNode.hasChildNodes())
			{
				_extExecuteNode = null;
			}

			// For example, a mask of 0 with no ext-execute node gives no menu, and a panel never
			// gets one from this line; on HONEYCOMB and later, an action bar turns the menu on in
			// every case, panels included.
			_hasMenu = ((_EditMask > 0) || (_extExecuteNode != null)) && !_isPanel;
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (theActionBar != null) &&
				theActionBar.isActionBarPresent())
			{
				_hasMenu = true;
			}
	
			if (_objItem != null)
			{
				// The object is stored under this activity's id; onDestroy drops it again with
				// dropEditObject.
				xoneApp.getApplication().pushObject(_objItem, _ActivityID);
			}
	
			xoneApp.getApplication().addActivityToStack(this,_ActivityID);
			
			_Grupos = new ArrayList<String>();
	
			sendBeforeEditMessage();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Runs after success and after every early return or error alike, so the main entry's
			// one-off click listener is always reset once this editor has started.
			resetMainEntryOnOneOffClickListener();
		}		
	}

	private void resetMainEntryOnOneOffClickListener()
	{
		mainEntry mMainEntry = xoneApp.getApplication().getMainEntry();
		if (mMainEntry != null)
		{
			mMainEntry.resetOnOneOffClickListener();
		}
	}

	/**
	 * Reads the scroll position, group, selected property and photo path every time. It returns
	 * true only when "collname" names a collection and the object at "index" exists; a missing
	 * index reads as 0, and any exception leaves the result false.
	 */
	private Boolean loadSavedState(Bundle savedInstanceState)
	{
		Boolean loaded = false;
		if (savedInstanceState != null)
		{
			_scrollXSeleted = savedInstanceState.getInt("scrollX");
			_scrollYSelected = savedInstanceState.getInt("scrollY");
			_lastGroupSelected = savedInstanceState.getString("group");
			int index = savedInstanceState.getInt("index");
			_propSelected = savedInstanceState.getString("propselected");
			setPhotoPath(savedInstanceState.getString("photopath"));

			String collName = savedInstanceState.getString("collname");
			if (collName != null)
			{
				try
				{
					_dataColl = xoneApp.getApplication().appData().GetCollection(collName);
					if (index >= 0)
					{
						_objItem = _dataColl.get(index);
						if (_objItem!=null)
							loaded = true;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		return loaded;
	}

	/**
	 * Finds the view tagged with the property name. For a list content, the adapter's selected
	 * position, when 0 or more, is applied again before the data-changed notice, so the selection
	 * is kept after the refresh. A calendar is notified only when it has an adapter.
	 */
	public void listAdapterNotifyChange(String propname)
	{
		try
		{
			View view = vMain.findViewWithTag(propname);
			if (view != null)
			{
				if (view instanceof XoneContentView)
				{
					XoneContentView content = (XoneContentView)view;
					if (content.getlistAdapter().getSelectedItem() >= 0)
					{
						content.setSelection(content.getlistAdapter().getSelectedItem());
					}
					content.getlistAdapter().notifyDataSetChanged();
				}
				else if (view instanceof XoneContentExpandable)
				{
					XoneContentExpandable content = (XoneContentExpandable)view;
					content.getlistAdapter().notifyDataSetChanged();
				}
				else if (view instanceof XoneContentCalendar)
				{
					XoneContentCalendar content = (XoneContentCalendar)view;
					if (content.getlistAdapter() != null)
					{
						content.getlistAdapter().notifyDataSetChanged();
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Only views that implement ICollectionListView get the footer state. An empty name or a
	 * missing main frame is logged and ignored.
	 */
	public void UpdateContentFooter(String sPropName, int nState)
	{
		if (TextUtils.isEmpty(sPropName))
		{
			Utils.DebugLog("XoneAndroidFramework",
						   "Error UpdateContentFooter(), sPropName == null");
			return;
		}
		if (vMain == null)
		{
			Utils.DebugLog("XoneAndroidFramework", 
						   "Error UpdateContentFooter(), vMain == null");
			return;
		}
		View vView = vMain.findViewWithTag(sPropName);
		if (vView instanceof ICollectionListView)
		{
			ICollectionListView vList = (ICollectionListView)vView;
			vList.updateFooterState(nState);
		}
	}

	public void sendBeforeEditMessage()
	{
		// The code travels in arg1, unlike sendTabAsyncMessage, which puts TABS_ASYNC in what.
		Message msg = handler.obtainMessage();
		msg.arg1 = Utils.EDITVIEW_DOBEFOREEDIT;
		handler.sendMessage(msg);
	}

	public void sendTabAsyncMessage()
	{
		Message msg = handler.obtainMessage();
		msg.what = Utils.TABS_ASYNC;
		handler.sendMessage(msg);
	}

	/**
	 * An iconState of 0 shows the ok image and any other value the failure image. The image is
	 * changed only when showing; hiding only sets the visibility.
	 */
	public void showBaracodaIcon(int iconState, int visibility)
	{
		ImageView img = (ImageView)findViewById(R.id.infoicon);
		if (img != null)
		{
			if (visibility == View.VISIBLE)
			{
				if (iconState == 0)
				{
					img.setBackgroundResource(R.drawable.baracoda_ok);
				}
				else
				{
					img.setBackgroundResource(R.drawable.baracoda_no);
				}
			}
			img.setVisibility(visibility);
		}
	}

	/**
	 * Each property of the selected group whose "autofocus" is true asks for focus in list order,
	 * so the last such property that has a view ends up focused. The first exception stops the
	 * loop.
	 */
	private void setAutoFocusProperty()
	{
		if ((_hashGrupos == null) || (_tabSelected == null))
			return;

		String sGroup = (String)_tabSelected.getTag();
		ArrayList<PropData> propList = _hashGrupos.get(_tabSelected.getTag());
		EditContentView editcontent = (EditContentView)vContent.findViewWithTag(Utils.getTagFormat("##GROUP##", sGroup));

		for (PropData propData : propList)
		{
			try
			{
				if (StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(propData.getPropName(),"autofocus"),false))
				{
					View v = editcontent.findViewWithTag(propData.getPropName());
					if (v != null)
					{
						v.requestFocus();
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return;
			}
		}
	}

	public void doAfterAllActions()
	{
		// The barcode driver is set up in a posted runnable, so setAutoFocusProperty below runs
		// first. supportBaracoda returning BARACODA_NOT_SUPPORT drops the manager; otherwise
		// message SHOW_BARACODA_ICON is sent with arg1 1.
		handler.post(new Runnable()
		{
			public void run()
			{
				_baracodaManager = null;
				try
				{
					_baracodaManager = new XoneBaracoda(EditView.this,handler);
					if (_baracodaManager.supportBaracoda(EditView.this, _objItem) == XoneBaracoda.BARACODA_NOT_SUPPORT)
					{
						_baracodaManager = null;
					}
					else
					{
						handler.obtainMessage(XoneBaracoda.SHOW_BARACODA_ICON, 1, View.VISIBLE).sendToTarget();
					}

				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					ErrorsJobs.ErrorMessage(handler, -111, "Baracoda driver error", "Baracoda driver not installed.");
				}
			}
		});
		setAutoFocusProperty();
	}

	/**
	 * The single "fixed-group" form takes priority. Only when createFixedGroupCompatibility does
	 * not handle it are fixed groups built from each group's own "fixed" property, replacing any
	 * built before.
	 */
	private void createFixedGroup(LinearLayout main,XoneDataCollection coll)
	{
		if (createFixedGroupCompatibility(main,coll)) return;
		try
		{
			Set<String> setGroupIds = _hashGrupos.keySet();

			if ((vFixedGroups != null) && (vFixedGroups.size() > 0))
			{
				for (FixedGroupView vOldFixedGroup : vFixedGroups)
				{
					ViewGroup vParentView = (ViewGroup)vOldFixedGroup.getParent();
					vParentView.removeView(vOldFixedGroup);
					vOldFixedGroup.dispose();
				}

				vFixedGroups.clear();
			}
			
			// Only fixed groups placed at the top or bottom add to the height taken from tab
			// content. For example, a top group of 60 and a bottom group of 40 give 100, and a
			// left group adds nothing.
			_fixedGroupHeight = 0;
			for (String sGroup : setGroupIds)
			{
				final boolean bIsFixedGroup = 
						Boolean.parseBoolean(coll.GroupPropertyValue(sGroup, "fixed"));

				if (!bIsFixedGroup) continue;
				if (vFixedGroups == null)
				{
					vFixedGroups = new ArrayList<FixedGroupView>();
				}

				final FixedGroupView mNewFixedGroup = new FixedGroupView(this,coll,_objItem,sGroup,_MaxScreenHeight,
																			_MaxScreenWidth,main,handler,_hashGrupos);
				
				String sOrientation = mNewFixedGroup.getXOneOrientation();
				if ((sOrientation.equals("top")) || (sOrientation.equals("bottom")))
				{
					_fixedGroupHeight = _fixedGroupHeight + mNewFixedGroup.getXOneHeight();
				}

				vFixedGroups.add(mNewFixedGroup);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds the group named by "fixed-group" in its own container. It returns true only when the
	 * whole build finished; an empty name or an exception returns false, so the caller falls back
	 * to per-group fixed views.
	 */
	private boolean createFixedGroupCompatibility(LinearLayout main,XoneDataCollection coll)
	{
		boolean handled = false;
		try
		{
			String sGroup = coll.CollPropertyValue("fixed-group");
			if (TextUtils.isEmpty(sGroup))
			{
				return handled;
			}
			
			// Height defaults to "80" and width to "-1" when the group does not set them, both
			// scaled against the app's base resolution and the screen size.
			int nHeight = Utils.getDimensionFromString(this, 
														XoneCSS.getStringValueFromMultiplesValues(
																coll.GroupPropertyValue(sGroup,"height"), "80"), 
																xoneApp.getApplication().getBaseHeight(),
																_MaxScreenHeight,
																_MaxScreenHeight);
			int nWidth = Utils.getDimensionFromString(this, 
														XoneCSS.getStringValueFromMultiplesValues(
														coll.GroupPropertyValue(sGroup,"width"), "-1"), 
														xoneApp.getApplication().getBaseWidth(),
														_MaxScreenWidth,
														_MaxScreenWidth);
			
			String sOrientation = coll.GroupPropertyValue(sGroup, "orientation");
			// The orientation value may hold several parts separated by '|'; only the first
			// decides placement and defaults to "top". The full value is still passed to
			// applyGravityToLayout for the gravity.
			String[] tabOrientation = null;
			if (!TextUtils.isEmpty(sOrientation))
			{
				tabOrientation = coll.GroupPropertyValue(sGroup, "orientation").split("\\|");
			}

			if ((tabOrientation == null) || (tabOrientation.length == 0) ||
				TextUtils.isEmpty(tabOrientation[0]))
			{
				tabOrientation = new String[1];
				tabOrientation[0] = "top";
			}
			
			if (_fixedGroupView != null)
			{
				_fixedGroupView.removeAllViews();
				main.removeView(_fixedGroupView);
			}
			_fixedGroupView = new LinearLayout(this);
			_fixedGroupView.setPadding(0, 0, 0, 0);

			// "bottom" and "right" append the container after the existing children of main.
			// "left" and "right" instead place it in the FrameLayout that holds the main frame, so
			// it lies over the content rather than in line with it.
			int nPosition = 0;
			if (tabOrientation[0].equals("bottom") || tabOrientation[0].equals("right"))
				nPosition = main.getChildCount();

			if (tabOrientation[0].equals("left") || tabOrientation[0].equals("right"))
			{
				FrameLayout mainView = (FrameLayout) findViewById(R.id.editmainframe).getParent();
				if (mainView != null)
				{
					FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(nWidth, nHeight);
	
					if (tabOrientation[0].equals("left"))
					{
						ControlsUtils.applyGravityToLayout(layout, coll.GroupPropertyValue(sGroup, "orientation"),
								Gravity.LEFT);
					}
					else
					{
						ControlsUtils.applyGravityToLayout(layout, coll.GroupPropertyValue(sGroup, "orientation"),
								Gravity.RIGHT);
					}
	
					layout.setMargins(0, 0, 0, 0);
					mainView.addView(_fixedGroupView, layout);
				}
			}
			else
			{
				main.addView(_fixedGroupView, nPosition, new FrameLayout.LayoutParams(nWidth, nHeight));
			}

			ControlsUtils.applyGravityToView(_fixedGroupView,XoneCSS.getStringValueFromMultiplesValues(
										coll.GroupPropertyValue(sGroup, "align"), "center"));

			XmlNodeList xlist = _objItem.GetNodeList("frame", "floating", "true", true);
			final boolean hasFloating = (xlist != null) && (xlist.count() > 0);		

			EditContentView v = new EditContentView(this,gestureDetector,_MaxScreenWidth,
															_MaxScreenHeight,_MaxScreenWidth,
															_MaxScreenHeight, hasFloating);
			v.createView(this,handler,sGroup,_hashGrupos.get(sGroup),_objItem,0,nWidth,nHeight,_viewonly);
			v.setTag(Utils.getTagFormat("##GROUP##", sGroup));
			ControlsUtils.applyGravityToView(v,XoneCSS.getStringValueFromMultiplesValues(
										coll.GroupPropertyValue(sGroup, "align"), "center"));
			_fixedGroupView.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// Unlike the per-group path, the full height is taken from the content whatever the
			// placement, so a left or right fixed group still shrinks the tab content.
			_fixedGroupHeight = nHeight;

			handled = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return handled;
	}

	/**
	 * Changes the current tab.
	 * @param sGroups The group of the tab to switch to.
	 * @param inTransition Animation name.
	 * @param inTranDuration Duration in milliseconds.
	 * @param outTransition Animation name.
	 * @param outTranDuration Duration in milliseconds.
	 */	
	@Override
	public void ShowTabById(String sGroups, String inTransition, int inTranDuration, String outTransition,
																						int outTranDuration,
																						String[] sRefreshFields)
	{
		// Selects the first header with a matching tag whose group is visible and scrolls the
		// strip to it. showTabContent runs either way; when nothing matches, it simply shows the
		// current tab again with the given transitions.
		if ((vGroupHorizontalScrollView != null) && !StringUtils.IsEmptyString(sGroups))
		{
			LinearLayout parent = (LinearLayout)vGroupHorizontalScrollView.getChildAt(0);
			if (parent != null)
			{
				for(int j = 0; j < parent.getChildCount(); j++)
				{
					if (sGroups.equals(parent.getChildAt(j).getTag()))
					{
						if (isVisibleGroup((String)parent.getChildAt(j).getTag()))
						{
							_tabSelected = (EditTabHeaderItem)parent.getChildAt(j);
							vGroupHorizontalScrollView.scrollTo(_tabSelected.getLeft(), 0);
							break;
						}
					}
				}
				showTabContent(false, inTransition, inTranDuration, outTransition, outTranDuration,
																				sRefreshFields);
			}
		}
	}

	/**
	 * Created on first use with one thread, so delayed actions run one at a time; onDestroy shuts
	 * it down.
	 */
	public ScheduledExecutorService getExecuteActionAfterDelayScheduler()
	{
		if (mExecuteActionAfterDelayScheduler == null)
		{
			mExecuteActionAfterDelayScheduler = Executors.newScheduledThreadPool(1);
		}

		return mExecuteActionAfterDelayScheduler;
	}
	
	/**
	 * Runs the same lookup as StartObjectItemCreation, parent content or named collection, without
	 * touching saved state or creating anything. It returns null when neither extra is present or
	 * the parent object is gone. onCreate uses it before any object is loaded.
	 */
	private static XoneDataCollection getThisDataCollection(Intent launchIntent)
												throws Exception
	{
		XoneDataCollection mThisDataCollection = null;
		
		String contentName = launchIntent.getStringExtra("contentName");
		if (contentName != null)
		{
			Integer activityParent = launchIntent.getIntExtra("parentID",0);
			XoneDataObject objItemParent = xoneApp.getApplication().getEditObject(activityParent);
			if (objItemParent != null)
			{
				mThisDataCollection = objItemParent.Contents(contentName);					
			}
		}
		else
		{
			String collName = launchIntent.getStringExtra("collname");
			if (collName != null)
			{
				mThisDataCollection = xoneApp.getAppData().GetCollection(collName);
			}
		}

		return mThisDataCollection;		
	}

	/**
	 * Copies the view's drawing cache into a new bitmap so the result stays valid after the cache
	 * is turned off again. A null view, or any exception such as an empty cache, gives null.
	 */
	private static Bitmap getBitmapFromView(View v)
	{
		Bitmap bitmap;
		if (v == null)
		{
			bitmap = null;
		}
		else
		{
			try
			{
				v.setDrawingCacheEnabled(true);
				bitmap = Bitmap.createBitmap(v.getDrawingCache());
				v.setDrawingCacheEnabled(false);				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				bitmap = null;
			}
		}

		return bitmap;		
	}
	
	/**
	 * Clears the group lists in place, because the same instances are handed to the new
	 * CreateTabsAsyncTask to fill again. The current screen is frozen as a bitmap background on
	 * the main frame, and the tabs and content are made transparent, so the old look stays on
	 * screen while the groups reload.
	 */
	public void RelayoutAll()
	{
		try
		{
			if (_Grupos != null)
			{
				_Grupos.clear();
			}
			else
			{
				_Grupos = new ArrayList<String>();
			}
			
			for (ArrayList<PropData> props: _hashGrupos.values())
			{
				props.clear();
			}
			_hashGrupos.clear();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		Bitmap viewFoto = getBitmapFromView(vMain);
		vMain.setBackgroundDrawable(new BitmapDrawable(viewFoto));
		vGroupHorizontalScrollView.setBackgroundColor(Color.TRANSPARENT);
		LinearLayout tabs = (LinearLayout)vGroupHorizontalScrollView.getChildAt(0);
		tabs.setBackgroundColor(Color.TRANSPARENT);
		vContent.setBackgroundColor(Color.TRANSPARENT);

		theTabsCreatorAsyncTask = new CreateTabsAsyncTask(handler, _dataColl, _hashGrupos, _Grupos,
															xoneApp.getApplication().appData().isDebugMode());
		theTabsCreatorAsyncTask.execute();
	}

	/**
	 * Rebuilds the frame around the tabs: clears all content views, sets up swipe detection,
	 * places the tab strip, and builds the fixed groups. The finally block then clears the headers
	 * and continues with doContinueLoadTabItemsFinish when asked, even after an exception.
	 */
	public void createEditDistribution(boolean withTabCreate)
	{
		if (_objItem == null) return;

		try
		{
			XoneDataCollection coll = _objItem.getOwnerCollection();
			vContent.removeAllViews();

			boolean bGroupSwipe = false;

			// Swiping between groups is possible only with more than one group; then "group-swipe"
			// defaults to true.
			if (coll.getGroupCount() > 1)
			{
				bGroupSwipe = StringUtils.ParseBoolValue(
						coll.CollPropertyValue("group-swipe"), true);
			}

			if (bGroupSwipe)
			{
				gestureDetector = new GestureDetector(getApplicationContext(), new EditViewGestureDetector());

				gestureListener = new View.OnTouchListener()
				{
					public boolean onTouch(View v, MotionEvent event)
					{
						return gestureDetector.onTouchEvent(event);
					}
				};
			}
			else
			{
				gestureDetector = null;
				gestureListener = null;
			}

			_tabOrientation = coll.CollPropertyValue("tab-orientation");
			if (TextUtils.isEmpty(_tabOrientation))
			{
				_tabOrientation = "top";
			}

			int indexTabs = vMain.indexOfChild(vGroupHorizontalScrollView);
			int indexcontent = vMain.indexOfChild(vContent);
			// For "bottom", content that comes after the tabs is moved to the tabs' index. For
			// example, tabs at 0 and content at 1 become content at 0 and tabs at 1.
			if (TextUtils.equals(_tabOrientation, "bottom") &&	(indexTabs < indexcontent))
			{
				ViewGroup.LayoutParams ly = vContent.getLayoutParams();
				vMain.removeView(vContent);
				vMain.addView(vContent,indexTabs,ly);
				vMain.forceLayout();
			}
			createFixedGroup(vMain,coll);

			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (theActionBar != null) &&
				theActionBar.isActionBarPresent())
			{
				invalidateOptionsMenu();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (withTabCreate)
			{
				LinearLayout tabs = (LinearLayout)vGroupHorizontalScrollView.getChildAt(0);
				tabs.removeAllViews();
				doContinueLoadTabItemsFinish();
			}
		}
	}

	@Override
	public void finishEditViewActivity()
	{
		// Closing without an explicit code reports ACTIVITY_RESULT_CODE_DIRTY to the caller.
		finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_DIRTY);
	}

	@Override
	public void finishEditViewActivity(int resultCode)
	{
		// -255 leaves any result already set untouched, as when HandleErrors has set a login
		// result with data before closing.
		if (resultCode != -255)
			setResult(resultCode);
		
		try
		{
			threadPoolExecutor.shutdown();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Waits in 100 steps of 100 ms, 10 s in all, for an object creation to finish, then
		// finishes either way.
		int MAX_TIMEOUT = 100;
		int i = 0;
		try
		{
			while (_isCreating && i < MAX_TIMEOUT)
			{
				Thread.sleep(100);
				i++;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		_isClosing = true;
		finish();
	}

	public boolean isClosing()
	{
		return _isClosing;
	}

	private void sendFailFileMsg()
		throws Exception
	{
		// Sent as message SHOW_INFO_MESSAGE with code -1. "file-msgfail" replaces the default size
		// error text.
		String msgFail = _objItem.FieldPropertyValue(_propSelected, "file-msgfail");

		Message msg = handler.obtainMessage();
		msg.what = Utils.SHOW_INFO_MESSAGE;
		Bundle b = new Bundle();
		b.putInt("code", -1);
		b.putString("title", "Error");
		if (!TextUtils.isEmpty(msgFail))
		{
			b.putString("message", msgFail);
		}
		else
		{
			b.putString("message",getString(R.string.file_size_error));
		}
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Takes the signature image from gesture.jpg in external storage. If it is over "file-maxsize"
	 * bytes, a size error is sent. Otherwise it is copied to the app files under a new name "img_"
	 * plus a random UUID, and the source is deleted. With "embed" the file itself is stored in the
	 * selected property, otherwise its name. Any failure to find the image shows the camera error.
	 */
	private void updateSignProperty()
	{
		try
		{
			File fOrig = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/gesture.jpg");
			if (fOrig.exists())
			{
				String value = "img_" + UUID.randomUUID().toString() + ".jpg";
				long filemax = 0;
				try
				{
					filemax = NumberUtils.SafeToLong(_objItem.FieldPropertyValue(_propSelected, "file-maxsize"));
				}
				catch (Exception ex)
				{
				}
				if ((filemax > 0) && fOrig.isFile() && (fOrig.length() > filemax))
				{
					sendFailFileMsg();
				}
				else
				{
					File fDest = null;
					try
					{
						fDest = new File (xoneApp.getApplication().getFilesPath(value));
						Utils.copyFile(fOrig,fDest);
						fOrig.delete();
					}
					catch (Exception e)
					{
						ErrorsJobs.ErrorMessage(handler, "Sign Error", e, xoneApp.getApplication().appData());
						return;
					}

					try
					{
						if (StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(_propSelected, "embed"),false))
						{
							UpdateDataObjecValue(_objItem,_propSelected,fDest,true);
						}
						else
						{
							UpdateDataObjecValue(_objItem,_propSelected,value,Boolean.valueOf(true));
						}
					}
					catch (Exception e)
					{
						ErrorsJobs.ErrorMessage(handler, "Sign Error", e, xoneApp.getApplication().appData());
					}
				}
			}
		}
		catch (Exception ex)
		{
			ErrorsJobs.ErrorMessage(handler, -100, "Camera Error", "No se pudo encontrar la foto.");
		}
	}

	/**
	 * The destination object and property have to be set by the caller before this runs; with no
	 * destination it throws and shows the attachment error. The picked URI's path is used as a
	 * file name, the file keeps its original name in the app files, and the property is refreshed.
	 * The finally block clears both fields so a later result cannot reuse them.
	 */
	private void updateAttachmentProperty(Intent data)
	{
		try
		{
			synchronized(_pickSync)
			{
				if ( _pickFileDestination == null )
					throw new Exception("Object empty.");

				Uri uri = data.getData();

				File fOrig = new File(uri.getPath());
				if (fOrig.exists())
				{
					long filemax = 0;
					try
					{
						filemax = NumberUtils.SafeToLong(_pickFileDestination.FieldPropertyValue(_pickFilePropName, "file-maxsize"));
					}
					catch (Exception ex)
					{
					}
					if ((filemax > 0) && fOrig.isFile() && (fOrig.length() > filemax))
					{
						String msgFail = _pickFileDestination.FieldPropertyValue(_pickFilePropName, "file-msgfail");

						Message msg = handler.obtainMessage();
						msg.what = Utils.SHOW_INFO_MESSAGE;
						Bundle b = new Bundle();
						b.putInt("code", -1);
						b.putString("title", "Error");
						if (!TextUtils.isEmpty(msgFail))
						{
							b.putString("message", msgFail);
						}
						else
						{
							b.putString("message",getString(Res.getId(this.getPackageName(), "string", "file_size_error")));
						}
						msg.setData(b);
						handler.sendMessage(msg);
					}
					else
					{
						String value = fOrig.getName();
						try
						{
							File fDest = new File(xoneApp.getApplication().getFilesPath(value));
							Utils.copyFile(fOrig,fDest);

							if (StringUtils.ParseBoolValue(_pickFileDestination.FieldPropertyValue(_pickFilePropName, "embed"),false))
							{
								UpdateDataObjecValue(_pickFileDestination,_pickFilePropName,fDest);
							}
							else
							{
								UpdateDataObjecValue(_pickFileDestination,_pickFilePropName,value);
							}
						}
						catch (Exception e)
						{
							ErrorsJobs.ErrorMessage(handler, "Attachment Error", e, xoneApp.getAppData());
						}
					}
				}
			}

			refresh(_pickFilePropName);
		}
		catch (Exception e)
		{
			ErrorsJobs.ErrorMessage(handler, -100, "Attachment Error", "No se pudo encontrar el attachment.");
		}
		finally
		{
			_pickFileDestination = null;
			_pickFilePropName = null;
		}
	}

	/**
	 * With a photo path pointing at a non-empty file, that file is copied or fitted into the app
	 * files under "filename-template" or its own name, and the source is deleted. Otherwise the
	 * image is read from the URI through the content resolver, stored as "filename-template" or
	 * "ph_" plus a random UUID plus ".jpg", and the URI is deleted. Either way, "embed" stores the
	 * file and its absence stores the name.
	 */
	public void updatePhotoProperty(Uri uri,XoneDataObject objItem, String propSelected)
	{
		try
		{
			if (getPhotoPath() != null)
			{
				File fOrig = new File(getPhotoPath());
				if (fOrig.exists() && (fOrig.length() > 0))
				{
					long filemax = 0;
					int width = -1;
					int height = -1;
					try
					{
						filemax = NumberUtils.SafeToLong(_objItem.FieldPropertyValue(propSelected, "file-maxsize"));
						width = NumberUtils.SafeToInt(_objItem.FieldPropertyValue(propSelected, "file-maxwidth"), -1);
						height = NumberUtils.SafeToInt(_objItem.FieldPropertyValue(propSelected, "file-maxheight"), -1);
					}
					catch (Exception ex)
					{
					}
					File fDest = null;
					String value = StringUtils.SafeToString(_objItem.FieldPropertyValue(propSelected, "filename-template"));

					if (TextUtils.isEmpty(value))
					{
						value = fOrig.getName();
					}

					// With no size, width or height limit the file is copied as is. With only
					// "file-maxsize", for example 200000, the picture is fitted to that size with
					// 60 as the last argument. Once a width or height is given, the picture is
					// fitted to those dimensions as well.
					if (((filemax <= 0) && (width <= 0) && (height <= 0)) || !fOrig.isFile())
					{
						try
						{
							fDest = new File(xoneApp.getApplication().getFilesPath(value));

							if ((filemax > 0) && fOrig.isFile())
							{
								PicturesUtils.CopyFixedPictureInSize(this,fOrig,fDest,filemax,90);
							}
							else
							{
								Utils.copyFile(fOrig,fDest);
							}
							fOrig.delete();
						}
						catch (Exception e)
						{
							ErrorsJobs.ErrorMessage(handler, "Camera Error", e, xoneApp.getApplication().appData());
						}
					}
					else
					{
						try
						{
							if ((width <= 0) && (height <= 0))
							{
								PicturesUtils.CopyFixedPictureInSize(this,fOrig,
													new File(xoneApp.getApplication().getFilesPath(value)),
																	filemax,60);
							}
							else
							{
								PicturesUtils.CopyFixedPictureInSize(this,fOrig,
										new File(xoneApp.getApplication().getFilesPath(value)),
										filemax,width,height);
							}
							fOrig.delete();
						}
						catch (Exception ex)
						{
							ErrorsJobs.ErrorMessage(handler, "Camera Error", ex, xoneApp.getApplication().appData());
						}
					}

					try
					{
						if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(propSelected,"embed"),false))
						{
							if (fDest == null)
							{
								fDest = new File (xoneApp.getApplication().getFilesPath(value));
							}
							UpdateDataObjecValue(objItem,propSelected,fDest,false);
						}
						else
						{
							UpdateDataObjecValue(objItem,propSelected,value);
						}
					}
					catch (Exception e)
					{
						ErrorsJobs.ErrorMessage(handler, "Camera Error", e, xoneApp.getApplication().appData());
					}
				}
				else
				{
					AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(uri, "r");
					FileInputStream fileSource = null;
					try
					{

					long filemax = 0;
					try
					{
						filemax = NumberUtils.SafeToLong(objItem.FieldPropertyValue(propSelected, "file-maxsize"));
					}
					catch (Exception ex)
					{
					}

					fileSource = videoAsset.createInputStream();
					String value = StringUtils.SafeToString(_objItem.FieldPropertyValue(propSelected, "filename-template"));

					if (TextUtils.isEmpty(value))
					{
						value = "ph_" + UUID.randomUUID().toString() + ".jpg";
					}

					File fDest = new File (xoneApp.getApplication().getFilesPath(value));

					if ((filemax > 0) && (videoAsset != null))
					{
						PicturesUtils.CopyFixedPictureInSize(this,fileSource,fDest,filemax,60);
					}
					else
					{
						Utils.copyMediaFile(fileSource,fDest);
					}

					try
					{
						if (StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(propSelected,"embed"),false))
						{
							UpdateDataObjecValue(objItem,propSelected,fDest,false);
						}
						else
						{
							UpdateDataObjecValue(objItem,propSelected,value);
						}

						try
						{
							getContentResolver().delete(uri, null, null);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					catch (Exception ex)
					{
						ErrorsJobs.ErrorMessage(handler, "Camera Error", ex, xoneApp.getApplication().appData());
					}
					}
					finally
					{
						Utils.closeSafely(fileSource, videoAsset);
					}
				}
			}
		}
		catch (Exception e)
		{
			ErrorsJobs.ErrorMessage(handler, -100, "Camera Error", "No se pudo encontrar la foto.");
		}
	}

	/**
	 * Returns the first property, in collection order, whose "barcode" attribute is true, or null
	 * when there is none or a lookup fails.
	 */
	private static String getPropertyWithBarcode(XoneDataObject objItem)
	{
		try
		{
			int n = objItem.getOwnerCollection().getPropertyCount();
			for ( int i = 0; i < n; i++)
			{
				if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(objItem.getOwnerCollection().PropertyName(i), "barcode"), false))
				{
					return objItem.getOwnerCollection().PropertyName(i);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * The scan result goes to the pending target set in sCurrentBarcodeTarget, which is then
	 * cleared so it is used once. Without a target, it goes to the selected property if that
	 * property is a barcode field, and otherwise to the first barcode property.
	 */
	private void updateBarcodeProperty(Intent intent)
	{
		try
		{
			String value = intent.getStringExtra("SCAN_RESULT");
			if (!TextUtils.isEmpty(sCurrentBarcodeTarget))
			{
				UpdateDataObjecValue(_objItem,sCurrentBarcodeTarget,value);
				sCurrentBarcodeTarget = null;
			}
			else 
			{
				if (StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(_propSelected, "barcode"),false))
				{
					UpdateDataObjecValue(_objItem,_propSelected,value);
				}
				else
				{
					String sTargetProperty = EditView.getPropertyWithBarcode(_objItem);				
					UpdateDataObjecValue(_objItem,sTargetProperty,value);
				}
			}
		}
		catch (Exception ex)
		{
			ErrorsJobs.ErrorMessage(handler, "Camera Error", ex, xoneApp.getApplication().appData());
		}
	}

	/**
	 * Returns true only when the value is not empty, a barcode property exists, and writing it did
	 * not throw.
	 */
	public boolean updateBarcodeProperty(String sValue)
	{
		boolean updated = false;

		if (!TextUtils.isEmpty(sValue))
		{
			try
			{
				String findProp = getPropertyWithBarcode(_objItem);
				if(!TextUtils.isEmpty(findProp))
				{
					UpdateDataObjecValue(_objItem,findProp,sValue);
					updated = true;
				}
			}
			catch (Exception ex)
			{
				ErrorsJobs.ErrorMessage(handler,"updateBarcodeProperty() error!", ex,
								xoneApp.getApplication().appData());
			}
		}
		return updated;
	}	

	/**
	 * A property is locked for editing when "locked" is true or its "disableedit" formula
	 * evaluates true. Any exception counts as editable.
	 */
	private static Boolean getDisableEdit(XoneDataObject  objItem, String sProp)
	{
		Boolean bDisableEdit;
		try
		{
			bDisableEdit = StringUtils.ParseBoolValue(
									objItem.FieldPropertyValue(sProp, "locked"), false);

			bDisableEdit = bDisableEdit || FormulaUtils.evalFormula(objItem,
											objItem.FieldPropertyValue(sProp, "disableedit"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			bDisableEdit = false;
		}
		
		return bDisableEdit;
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			// A different device turns auto-connect off, disconnects a live connection (state not
			// DISCONNECTED) and connects. The same device is reconnected only when auto-connect is
			// off and the state is DISCONNECTED.
			case XoneBaracoda.ACTION_REQUEST_SEARCH_DEVICES_RESULT:
				if ((resultCode == RESULT_OK) && (_baracodaManager != null))
				{
					try
					{
						BluetoothDevice device = (BluetoothDevice)data.getParcelableExtra("device");
						if (!device.equals(_baracodaManager.getCurrentDevice()))
						{
							if (_baracodaManager.baracodaService.getAutoConnect())
							{
								_baracodaManager.setAutoconnect(false);
							}
							if (_baracodaManager.baracodaService.getConnectionState() != HardwareUtils.DISCONNECTED)
							{
								_baracodaManager.baracodaService.disconnect();
							}
							_baracodaManager.baracodaService.connect(device.getAddress());
						}
						else if (!_baracodaManager.baracodaService.getAutoConnect() &&
								(_baracodaManager.baracodaService.getConnectionState() == HardwareUtils.DISCONNECTED))
						{
							_baracodaManager.baracodaService.connect(device.getAddress());
						}
					}
					catch (RemoteException ex)
					{
						ex.printStackTrace();
					}
				}
				break;
			// If Bluetooth is still off, or connecting returns BARACODA_NOT_SUPPORT, the manager is
			// dropped.
			case XoneBaracoda.ACTION_REQUEST_ENABLE_BT_RESULT:
				try
				{
					if (_baracodaManager != null)
					{
						if (!_baracodaManager.bluetoothAdapter.isEnabled())
						{
							Utils.showToast(getApplicationContext(), Res.getString(getApplicationContext(), "bluetooth_not_enabled"));
							_baracodaManager = null;
						}
						else if (_baracodaManager.connectToBaracodaManager() == XoneBaracoda.BARACODA_NOT_SUPPORT)
						{
							_baracodaManager.recycle();
							_baracodaManager = null;
						}
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
					ErrorsJobs.ErrorMessage(handler,-111, 
													"Baracoda Driver Error",	"Baracoda Driver not installed.");
				}
				break;
			// Result from a view opened by editCustomObject with request ACTIVITY_EDIT_ITEM. Result
			// ACTIVITY_RESULT_CODE_DIRTY first calls startReplicator(false).
			case Utils.ACTIVITY_EDIT_ITEM:
				try
				{
					if (resultCode == Utils.ACTIVITY_RESULT_CODE_DIRTY)
					{
						startReplicator(false);
					}

					// An "onchange" starting with "refresh", in any case, refreshes the whole view
					// and skips the list update below.
					View v = getViewSelected();
					String propName = _propSelected;
					String sOnChange = _objItem.FieldPropertyValue(propName, "onchange");

					if (!TextUtils.isEmpty(sOnChange) && sOnChange.toLowerCase().startsWith("refresh"))
					{
						Refresh(true,null);
						break;						
					}
					else if (v instanceof XoneContentView)
					{
						IXoneCollection collContent = 
									((XoneContentView)v).getContentCollection();
						// A list content is reloaded when the child returned
						// ACTIVITY_RESULT_CODE_DIRTY or its collection has "autorefresh" set to
						// "true".
						if (collContent != null && (resultCode == Utils.ACTIVITY_RESULT_CODE_DIRTY || 
								StringUtils.StringsAreEqual(
										"true", collContent.CollPropertyValue("autorefresh"))))
						{

							boolean bDisableEdit = ControlsUtils.getisDisableEdit(_objItem, _objItem.FieldPropertyValue(propName, "group"));
							if (!bDisableEdit)
							{
								bDisableEdit = getDisableEdit(_objItem, propName);
							}

							// The mask sent to the list refresh is 1 when editing is allowed and
							// adds 2 when "allow-view" is true. For example, an editable list with
							// allow-view gives 3, and a locked one without it gives 0.
							int maskDisableEdit = (bDisableEdit?0:1) |
												(StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(propName, "allow-view"), false)?2:0);
							
							((XoneContentView)v).Refresh(maskDisableEdit, _objItem.FieldPropertyValue(propName, "mask"));
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				break;
			// The recorded video's length from its asset descriptor is checked against
			// "file-maxsize". Otherwise it is copied to a new "vd_" plus UUID plus ".3gp" file,
			// the name is stored, and the view is refreshed. The finally block closes the stream
			// and descriptor on every path.
			case Utils.ACTIVITY_VIDEO_CAMERA:
				if (resultCode == RESULT_OK)
				{
					try
					{
						Uri uri = data.getData();
						AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(uri, "r");
						FileInputStream fileSource = null;
						try
						{
						long filemax = 0;
						try
						{
							filemax = NumberUtils.SafeToLong(_objItem.FieldPropertyValue(_propSelected, "file-maxsize"));
						}
						catch (Exception ex)
						{
						}
						if ((filemax > 0) && (videoAsset != null) && (videoAsset.getLength() > filemax))
						{
							String msgFail = _objItem.FieldPropertyValue(_propSelected, "file-msgfail");

							Message msg = handler.obtainMessage();
							msg.what = Utils.SHOW_INFO_MESSAGE;
							Bundle b = new Bundle();
							b.putInt("code", -1);
							b.putString("title", "Error");
							if (!TextUtils.isEmpty(msgFail))
							{
								b.putString("message", msgFail);
							}
							else
							{
								b.putString("message",getString(R.string.file_size_error));
							}
							msg.setData(b);
							handler.sendMessage(msg);
						}
						else
						{
							fileSource = videoAsset.createInputStream();
							String value = "vd_" + UUID.randomUUID().toString() + ".3gp";
							File fDest = new File (xoneApp.getApplication().getFilesPath(value));

							Utils.copyMediaFile(fileSource,fDest);
	
							try
							{
								UpdateDataObjecValue(_objItem,_propSelected,value);
								Refresh(true, null);
							}
							catch (Exception e)
							{
								ErrorsJobs.ErrorMessage(handler, "Camera Error", e, xoneApp.getApplication().appData());
							}
						}
						}
						finally
						{
							Utils.closeSafely(fileSource, videoAsset);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						ErrorsJobs.ErrorMessage(handler, -100, "Camera Error", "No se pudo encontrar la foto.");
					}
				}
				break;
			case Utils.ACTIVITY_SIGN:
				updateSignProperty();
				break;
			case Utils.ACTIVITY_MAPCOLL:
				doResultMapColl(resultCode, data);
				break;
			case Utils.ACTIVITY_PHOTO_CAMERA:
				// The picked URI, if any, and the current property are passed on as message
				// UPDATE_PHOTOINTENT.
				if (resultCode == RESULT_OK)
				{
					Message msg = handler.obtainMessage();
					msg.what = Utils.UPDATE_PHOTOINTENT;
					Bundle b = new Bundle();
					if (data != null)
					{
						try
						{
							if (data.getData() != null)
							{
								b.putParcelable("uri",data.getData());
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					b.putString("propselected",_propSelected);
					msg.setData(b);
					handler.sendMessage(msg);
				}
				break;
			case Utils.ACTIVITY_PICK_FILE:
				if ((resultCode == RESULT_OK) && (data != null))
				{
					// The field's browse button picked for the object and property being edited.
					_pickFileDestination = _objItem;
					_pickFilePropName = _propSelected;
					updateAttachmentProperty(data);
				}
				break;
			case Utils.ACTIVITY_SCAN_BARCODE:
				if (resultCode == RESULT_OK)
				{
					updateBarcodeProperty(data);
				}
				break;
			case Utils.ACTIVITY_LAUNCH_APP:
				Utils.DebugLog("XoneAndroidFramework", "Aplicacion lanzada.");
				break;
			case Utils.ACTIVITY_PICK_FILE_MANUALLY:
				if ((resultCode == RESULT_OK) && (data != null))
				{
					updateAttachmentProperty(data);
				}
				else
				{
					_pickFilePropName = null;
					_pickFileDestination = null;
				}
				break;
			default:
				Utils.DebugLog("XoneAndroidFramework", new StringBuilder().append("requestCode ").append(requestCode).append(" desconocido").toString());
				break;
		}
	}

	private static void doResultMapCollFromContent(ICollectionListView v,Intent data)
	{
		v.doResultMapColl(data);
	}

	/**
	 * When the selected view is a collection list, the list handles the picked row. Otherwise the
	 * pick fills the property named by "linkedto" of the selected field, as long as "linkedfield"
	 * is also set, using the "mapcol" collection.
	 */
	private void doResultMapColl(int resultCode, Intent data)
	{
		try
		{
			if ((resultCode == RESULT_OK) && (data != null))
			{
				View view = getViewSelected();
				if (view instanceof ICollectionListView)
				{
					EditView.doResultMapCollFromContent((ICollectionListView)view,data);
				}
				else
				{
					String sID = data.getStringExtra("ID");
					int index = data.getIntExtra("INDEX",-1);
					String sProp = _propSelected;

					if ((!TextUtils.isEmpty(sID) || (index >= 0)) && (!TextUtils.isEmpty(sProp)))
					{
						String sLinkedField = _objItem.FieldPropertyValue(sProp, "linkedfield");
						String sLinkedTo = _objItem.FieldPropertyValue(sProp, "linkedto");

						if (!StringUtils.IsEmptyString(sLinkedField) && !StringUtils.IsEmptyString(sLinkedTo))
						{
							String strMapCol = _objItem.FieldPropertyValue(sLinkedTo, "mapcol");
							String strMapFld = _objItem.FieldPropertyValue(sLinkedTo, "mapfld");

							XoneDataCollection coll = xoneApp.getApplication().appData().GetCollection(strMapCol);

							// When "mapfld" names a field other than the id field, that field's
							// value is copied from the picked row, found by ID or else by index.
							if (!TextUtils.isEmpty(strMapFld) && !strMapFld.equals(coll.getIdFieldName()))
							{
								try
								{
									Object oMapFldValue;

									if (TextUtils.isEmpty(sID))
									{
										oMapFldValue = coll.get(index).get(strMapFld);
									}
									else
									{
										oMapFldValue = coll.get(sID).get(strMapFld);
									}
									UpdateDataObjecValue(_objItem,sLinkedTo,new Object[] {oMapFldValue});
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}
							else
							{
								// Otherwise the row key itself is stored. For example, ID "42"
								// stores 42, or "42" with "stringkey"; an empty ID with INDEX 3
								// stores 3, or "3".
								boolean bStringKey =
									StringUtils.ParseBoolValue(coll.CollPropertyValue("stringkey"), false);
								
								if (!bStringKey)
								{
									UpdateDataObjecValue(_objItem,sLinkedTo,
											new Object[] {TextUtils.isEmpty(sID) ? index : Integer.valueOf(sID)});
								}
								else
								{
									UpdateDataObjecValue(_objItem, sLinkedTo,
											new Object[] {TextUtils.isEmpty(sID) ? String.valueOf(index) : sID});
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			ErrorsJobs.ErrorMessage(handler, "", ex, xoneApp.getApplication().appData());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Marks the bundle with savedaction 0 before the base class restores its views from it.
		savedInstanceState.putInt("savedaction", 0);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The savedaction 1 written here is what makes onCreate finish a recreated instance. The
		// keys below are the ones loadSavedState reads.
		savedInstanceState.putInt("savedaction", 1);
		if (_objItem != null)
			updateLastFoscusView();
		if (_tabSelected != null)
		{
			savedInstanceState.putString("group",(String)_tabSelected.getTag());
		}
		else if (_lastGroupSelected != null)
		{
			savedInstanceState.putString("group",_lastGroupSelected);
		}
		if (_objItem != null)
		{
			savedInstanceState.putInt("index",_objItem.getOwnerCollection().ObjectIndex(_objItem));
			savedInstanceState.putString("collname",_objItem.getOwnerCollection().getName());
		}

		if (_propSelected != null)
			savedInstanceState.putString("propselected", _propSelected);
		if (getPhotoPath() != null)
			savedInstanceState.putString("photopath", getPhotoPath());

		savedInstanceState.putInt("scrollX",_scrollXSeleted);
		savedInstanceState.putInt("scrollY",_scrollYSelected);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Swaps the app's base width and height so that width is at most height in portrait or square
	 * and at least height otherwise. For example, a base of 800 by 480 becomes 480 by 800 in
	 * portrait, while 480 by 800 stays as it is.
	 */
	private void changeBaseResolution(int orientation)
	{
		xoneApp app = xoneApp.getApplication();
		int tmp;

		switch (orientation)
		{
			case Configuration.ORIENTATION_PORTRAIT:

				if (app.getBaseWidth() > app.getBaseHeight())
				{
					tmp = xoneApp.getApplication().getBaseHeight();

					app.setBaseResolution(tmp, app.getBaseWidth()); 
				}

				break;
			case Configuration.ORIENTATION_SQUARE:

				if (app.getBaseWidth() > app.getBaseHeight())
				{
					tmp = xoneApp.getApplication().getBaseHeight();

					app.setBaseResolution(tmp, app.getBaseWidth());
				}

				break;
			default:

				if (app.getBaseWidth() < app.getBaseHeight())
				{
					tmp = xoneApp.getApplication().getBaseHeight();

					app.setBaseResolution(tmp, app.getBaseWidth());
				}

				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		boolean bOrientationChange = false;

		super.onConfigurationChanged(newConfig);
		
		if (!_isClosing)
		{
			// Waits in 100 ms steps while a script runs. If the app data goes away meanwhile, it
			// returns without touching the layout.
			while ((xoneApp.getApplication().appData() != null) && xoneApp.getApplication().appData().IsScriptExecute())
			{
				try
				{
					Thread.sleep(100);
					if (xoneApp.getApplication().appData() == null)
						return;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				Thread.yield();
			}
	
			stopWebViews();
			_MaxScreenWidth = getResources().getDisplayMetrics().widthPixels;

			try
			{
				if (xoneApp.getApplication() == null)
				{
					_isClosing = true;
					finish();
				}
				else if (xoneApp.getApplication().appData() == null)
				{
					_isClosing = true;
					finish();
				}
				else
				{
					// Only an orientation change updates the "vertical" or "horizontal" visual
					// condition and the ##CURRENT_ORIENTATION## macro, swaps the base resolution,
					// and tears down the content. Other configuration changes only stop web views
					// and read the new screen width.
					if (_oldConfig.orientation != newConfig.orientation)
					{
						bOrientationChange = true;
					}
		
					if (bOrientationChange)
					{
						_oldConfig.updateFrom(newConfig);
						
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
						{
							xoneApp.getApplication().appData().SetVisualConditions("vertical", false);
							xoneApp.getApplication().appData().setGlobalMacro("##CURRENT_ORIENTATION##", "vertical");
						}
						else
						{
							xoneApp.getApplication().appData().SetVisualConditions("horizontal", false);
							xoneApp.getApplication().appData().setGlobalMacro("##CURRENT_ORIENTATION##", "horizontal");
						}
						
						changeBaseResolution(getResources().getConfiguration().orientation);
						// Content views are cleared now, and message
						// CONTINUE_AFTER_CONFIGURATION_CHANGE is queued 50 ms later.
						vContent.removeAllViews();
	
						if (_fixedGroupView != null)
						{
							_fixedGroupView.removeAllViews();
							vMain.removeView(_fixedGroupView);
						}
	
						if (vLoadingScreen != null)
						{
							vLoadingScreen.dismiss();
						}

						Message msg = handler.obtainMessage();
						msg.arg1 = Utils.CONTINUE_AFTER_CONFIGURATION_CHANGE;	
						handler.sendMessageDelayed(msg,50);
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public void doPostOnchange()
		throws Exception
	{
		// Runs once, on the first resume after another EditView was opened from this one.
		if (getisOtherEditViewOpen())
		{
			setisOtherEditViewOpen(false);
			// A saved post-change value containing "refresh" anywhere refreshes the view and skips
			// the field's own "postonchange". Any other value is dropped, and the selected
			// property's "postonchange" runs instead.
			if (!TextUtils.isEmpty(_postOnchange))
			{
				if (_postOnchange.toLowerCase().contains("refresh"))
				{
					_postOnchange = null;
					Refresh(true, null);
					return;
				}
				else
				{
					_postOnchange = null;
				}
			}

			String propName = _propSelected;
			if( !TextUtils.isEmpty(propName))
			{
				doPostOnchangeNode(_objItem.FieldPropertyValue(propName, "postonchange"));
			}
		}
	}

	/**
	 * Runs a comma-separated list. "executenode(name)" sets result code ACTIVITY_RESULT_CODE_DIRTY,
	 * runs the node on a new thread and ends the list; "refresh" entries refresh. Returns true once
	 * any non-empty entry is seen.
	 */
	private Boolean doPostOnchangeNode(String sMethod)
	{
		if (TextUtils.isEmpty(sMethod)) return false;
		
		Boolean handled = false;
		String[] sFunctions = sMethod.split(",");

		try
		{
			for(String sFunction:sFunctions)
			{
				if (StringUtils.IsEmptyString(sFunction)) continue;
	
				handled = true;
	
				// A trimmed match, so " executenode(x)" after ", " is recognised too. It sets the
				// result to dirty, starts the node on its own thread, and ends the list even when
				// no node name can be read.
				if (sFunction.toLowerCase().trim().startsWith("executenode"))
				{
					setresultCode(Utils.ACTIVITY_RESULT_CODE_DIRTY);
					int nOpen = sFunction.indexOf("(");
					int nClose =  sFunction.lastIndexOf(")");
					// "executenode" is 11 characters, so "(" must come after it. For example,
					// "executenode(calc)" gives an open index of 11 and a close index of 16, and
					// runs node "calc"; "executenode()" runs nothing.
					if (nOpen > 10 && nOpen < nClose)
					{
						String nodeName = sFunction.substring(nOpen + 1,nClose);
						if (!StringUtils.IsEmptyString(nodeName))
						{
							EditViewExecuteNode mPostOnChangeNode = 
														new EditViewExecuteNode(xoneApp.getApplication(),
																				this, _objItem, handler, nodeName);
							Thread mPostOnChangeThread = new Thread(mPostOnChangeNode);
							mPostOnChangeThread.start();
						}
					}
					return true;
				}
				else if (sFunction.toLowerCase().trim().startsWith("refresh"))
				{
					// Like executenode, this match is trimmed, so " refresh" after ", " is
					// recognised.
					Refresh(null);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			handled =  false;
		}
		return handled;
	}

	@Override
	protected void onUserLeaveHint ()
	{
		// Tells the application it is going to the background; onResume clears the flag again.
		super.onUserLeaveHint();
		xoneApp.getApplication().setIsInBackground (true);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The global current view is cleared only when the top package is neither this one nor a
		// com.pelvera.android package.
		if ((xoneApp.getApplication().getLastEditView() != null) && 
				(xoneApp.getApplication().getLastEditView().equals(this)) && !isXOneActivityVisible())
		{
			xoneApp.getApplication().setLastEditView(null);
			xoneApp.getApplication().setCurrentActivity(null);
		}
		
		try
		{
			// Stops the callbacks of every content view while paused; onResume starts them again
			// through StartCallBacks.
			RemoveCallBacks();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the top activity of the first running task. Any package other than this one or
	 * com.pelvera.android counts as not visible, and any failure also returns false.
	 */
	private boolean isXOneActivityVisible()
	{
		boolean visible = true;
		
		try
		{
			ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);  
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity; 
			String sVisiblePackageName = cn.getPackageName();    	
	        if (( sVisiblePackageName.compareTo(this.getPackageName()) != 0) && !sVisiblePackageName.startsWith("com.pelvera.android"))
	        {
	    		visible = false;
	        }    		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			visible = false;
		}
		
		return visible;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		try
		{
			// An app-wide exit request finishes with result ACTIVITY_RESULT_CODE_EXITAPP.
			if (xoneApp.getApplication().isExitApp())
			{
				setResult(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
				finish();
			}
			else
			{
				// Panels leave the last edit view and current activity as they are. After a
				// pending message box is handled, the post-change logic runs before the content
				// callbacks restart.
				if (!_isPanel)
				{
					xoneApp.getApplication().setLastEditView(this);
					xoneApp.getApplication().setCurrentActivity(this);
				}
				xoneApp.getApplication().setIsInBackground (false);
				if (xoneApp.getApplication().getIsUserInterfaceShowingMessage())
				{
					xoneApp.getApplication().MoveTofromMessagebox();
				}
				doPostOnchange();
				StartCallBacks();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Web views are stopped whenever the activity leaves the screen, and again on orientation
		// change.
		stopWebViews();
	}
	
	private void RefreshParentView()
	{
		// Delayed by 100 ms, so the message arrives after the parent's own start work.
		Message msg = handler.obtainMessage();
		msg.arg1 = Utils.REFRESH_VIEW;
		handler.sendMessageDelayed(msg,100);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// A panel queues message REFRESH_VIEW after 100 ms instead of registering itself.
		if (_isPanel)
		{
			RefreshParentView();
		}
		else
		{
			xoneApp.getApplication().setLastEditView(this);
			xoneApp.getApplication().setCurrentActivity(this);
		}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Cancels scheduled delayed actions first so none of them runs against the views torn down
		// below; it logs how many were dropped.
		if (mExecuteActionAfterDelayScheduler != null)
		{
			final List<Runnable> lstCancelledPendingTasks = mExecuteActionAfterDelayScheduler.shutdownNow();
			if (lstCancelledPendingTasks.size() > 0)
			{
				Utils.DebugLog("XoneAndroidFramework", 
						"Cancelled " + String.valueOf(lstCancelledPendingTasks.size()) +
								" ExecuteActionAfterDelay pending tasks because Activity is being destroyed.");
				lstCancelledPendingTasks.clear();
			}
			mExecuteActionAfterDelayScheduler = null;
		}
		disposeEditContentViews();
		vContent = null;
		vGroupHorizontalScrollView = null;
		vLoadingScreen = null;
		vTitle = null;
		vMain = null;
		Utils.unbindDrawables(findViewById(android.R.id.content));

		try
		{
			final IXoneActivity lastEdit = (IXoneActivity)xoneApp.getApplication().getLastEditView();
			if (lastEdit == this)
			{
				xoneApp.getApplication().setLastEditView(null);
				xoneApp.getApplication().setCurrentActivity(null);
			}

            if (_baracodaManager != null)
            {
            	_baracodaManager.recycle();
            	_baracodaManager = null;
            }
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Maintenance callbacks are removed while the handler still exists, because the handler is
		// set to null further down.
		xoneApp.getApplication().removeActivityFromStack(_ActivityID);

		try
		{
			if (_maintenanceList != null)
			{
				for (MaintenanceAction action: _maintenanceList.values())
				{
					handler.removeCallbacks(action);
				}	
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		try
		{
			for (ArrayList<PropData> props: _hashGrupos.values())
			{
				props.clear();
			}
			_hashGrupos.clear();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		_tabNewSelected = null;
		_tabSelected = null;
		if (_hashGrupos != null)
		{
			ArrayList<PropData> lstCurrent;
			Iterator<Map.Entry<String,ArrayList<PropData>>> it = 
																_hashGrupos.entrySet().iterator();
			Map.Entry<String,ArrayList<PropData>> pairs;
			while (it.hasNext())
			{
				pairs = it.next();
				lstCurrent = pairs.getValue();
				if (lstCurrent != null)
				{
					lstCurrent.clear();
				}
				
				it.remove();
			}
			_hashGrupos.clear();
			_hashGrupos = null;
		}
		
		if (_Grupos != null)
		{
			_Grupos.clear();
			_Grupos = null;				
		}
		theTabsCreatorAsyncTask = null;

		if (theActionBar != null)
		{
			theActionBar.dispose();
			theActionBar = null;
		}

		if (theNavigationDrawer != null)
		{
			theNavigationDrawer.dispose();
			theNavigationDrawer = null;
		}
		_ui = null;
		_onRefreshNode = null;
		_fixedGroupView = null;
		_extExecuteNode = null;
		_oldConfig = null;
		gestureDetector = null;
		gestureListener = null;
		_postOnchange = null;
		_tabOrientation = null;
		_collName = null;
		_lastGroupSelected = null;
		
		handler = null;
		handler = null;
		setViewSelected(null);
		theProgressDialog = null;
		_objItem = null;
		_dataColl = null;
		try
		{
			xoneApp.getApplication().dropEditObject(_ActivityID);
			_ActivityID = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		if (m_propManagers != null)
		{
			m_propManagers.clear();
			m_propManagers = null;
		}
		
		if (m_lstTypeInfoList != null)
		{
			m_lstTypeInfoList.clear();
			m_lstTypeInfoList = null;
		}
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		// Records the time of each user interaction only when the app tracks inactivity.
		if (xoneApp.getApplication().getHasInactivity())
		{
			xoneApp.getApplication().setLastUserInteractionTime(Calendar.getInstance());
		}
	}

	/**
	 * doBeforeEdit invokes methods before edit an object in which conditions set in the script can
	 * be verified.
	 */
	public Boolean doBeforeEditNode()
	{
		if (_objItem == null) 
		{
			return true;
		}
		
		if (xoneApp.getApplication().appData().isDebugMode())
		{
			Utils.DebugLog("XoneUI.log","doBeforeEdit Start");
		}
	
		// Without a "before-edit" node there is nothing to check, and editing goes ahead as if it
		// had succeeded.
		XmlNode nd = _objItem.getOwnerCollection().GetNode("before-edit");
		if (nd == null)
		{
			return true;
		}
		
		try
		{
			// Waits in 100 ms steps for any running script, then marks creation so refreshes and
			// back presses wait for the node.
			while (xoneApp.getApplication().appData().IsScriptExecute())
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				Thread.yield();
			}
			_isCreating = true;
			// A before-edit run makes ACTIVITY_RESULT_CODE_DIRTY the default result.
			_resultCode = Utils.ACTIVITY_RESULT_CODE_DIRTY;

			if (xoneApp.getApplication().appData().isDebugMode())
			{
				Utils.DebugLog("XoneUI.log","doBeforeEdit Executing");
			}
			// The node's "postonchange" attribute is saved before the node runs, so doPostOnchange
			// can use it later.
			_postOnchange = nd.getAttrValue("postonchange");
			boolean bResult = _objItem.ExecuteNode("before-edit");

			if (xoneApp.getApplication().appData().isDebugMode())
			{
				Utils.DebugLog("XoneUI.log","doBeforeEdit Complete");
			}

			// On success, an object the script left on the app's value stack is opened in its own
			// editor, and success is returned.
			if (bResult)
			{
				XoneDataObject objFireEvent = (XoneDataObject)_objItem.getOwnerApp().PopValue();
				if (objFireEvent != null)
				{
					editCustomObject(objFireEvent);
					setisExeScript(false, true);
					return true;
				}
			}

			return bResult;
		}
		catch (Exception ex)
		{
			if (xoneApp.getApplication().appData().isDebugMode())
			{
				Utils.DebugLog("XoneUI.log", 
								new StringBuilder().append("BeforeEdit Failed: ").append(ex.getMessage()).toString());
			}

			if ((xoneApp.getAppData() == null) || (xoneApp.getAppData().getError() == null))
			{
				ErrorsJobs.ErrorMessage(handler, "Error", ex, xoneApp.getApplication().appData());
				return false;
			}

			String sErrorDescription = xoneApp.getAppData().getError().getDescription();
			if (TextUtils.isEmpty(sErrorDescription))
			{
				ErrorsJobs.ErrorMessage(handler,"Error", ex, xoneApp.getApplication().appData());
				return false;
			}

			// Error markers: ##STARTREPLICA## calls startReplicator(true) and counts as success.
			// ##EXIT## closes, quitting the whole app with ACTIVITY_RESULT_CODE_EXITAPP under
			// request ACTIVITY_ENTRY_POINT; ##EXITAPP## always does. After closing, the error is
			// still posted and false is returned.
			if (sErrorDescription.contains("##STARTREPLICA##"))
			{
				startReplicator(true);
				return true;
			}

			if (sErrorDescription.contains("##EXIT##"))
			{
				_isCreating = false;
				
				if (getIntent().getIntExtra("requestCode", -1) == Utils.ACTIVITY_ENTRY_POINT)
				{
					xoneApp.getApplication().setExitApp(true);
					xoneApp.getApplication().getMainEntry().quitApp();
					finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
				}
				else
				{
					finishEditViewActivity(getresultCode());
				}
			}
			
			if (sErrorDescription.contains("##EXITAPP##"))
			{
				_isCreating = false;
				xoneApp.getApplication().setExitApp(true);
				xoneApp.getApplication().getMainEntry().quitApp();
				finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
			}

			ErrorsJobs.ErrorMessage(handler, "Error", ex, xoneApp.getApplication().appData());
			return false;
		}
		finally
		{
			_isCreating = false;
		}
	}

	/**
	 * The old tab's lost-focus node runs only when a different tab was clicked, on the tab-focus
	 * executor. The selection then moves and got-focus handling follows, even when the same tab
	 * was clicked again.
	 */
	private void doLostTabFocus()
	{
		if (_tabSelected != null && _tabNewSelected != null && !_tabSelected.equals(_tabNewSelected) &&
					!TextUtils.isEmpty(_tabSelected.getOnLostFocus()))
		{
			final ExecuteNodeAsyncTask  mOnFocusTask = new ExecuteNodeAsyncTask(
										new WeakReference<XoneBaseActivity>(this), _objItem, handler, 
										_tabSelected.getOnLostFocus(), vLoadingScreen);

			mOnFocusTask.executeOnExecutor (XOneExecutor.getTabFocusExecutor());
		}
		_tabSelected = _tabNewSelected;
		doGotTabFocus();
	}

	/**
	 * Runs the tab's focus node in the background, restyles the headers for the new selection, and
	 * marks the tab as loaded. Content is then shown unless a refresh message is already queued,
	 * which will show it anyway.
	 */
	private void doGotTabFocus()
	{
		if (_tabSelected != null && !TextUtils.isEmpty(_tabSelected.getOnFocus()))
		{
			final ExecuteNodeAsyncTask  mOnFocusTask = new ExecuteNodeAsyncTask(
					new WeakReference<XoneBaseActivity>(this), _objItem, handler, 
					_tabSelected.getOnFocus(), vLoadingScreen);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{
				mOnFocusTask.executeOnExecutor(XOneExecutor.getTabFocusExecutor());
			}
			else
			{
				mOnFocusTask.execute();
			}
		}

		hideNotSelectedTab(_tabSelected);
		
		if (!_tabSelected.getisLoadView())
		{
			_tabSelected.setisLoadView(true);
		}
		// Content is not shown while message REFRESH_VIEW or REFRESH_VIEW_CUSTOM is queued.
		if( !handler.hasMessages(Utils.REFRESH_VIEW) && !handler.hasMessages(Utils.REFRESH_VIEW_CUSTOM) )
		{
			showTabContent(null);
		}
	}

	/**
	 * Creates and sets the tabs for each group.
	 */
	public void createTabsBar()
	{
		try
		{
			if (_hashGrupos==null)
				return;
			if (_hashGrupos.size()==0)
				return;
			
			if (_objItem == null)
				return;

			XoneDataCollection coll = _objItem.getOwnerCollection();

			// With "notabs" true and a single group, the strip takes no height. With more groups
			// it returns at once and leaves _tabHeight unchanged.
			Boolean bNoTabs = "true".equals( coll.CollPropertyValue("notabs"));
			if (bNoTabs && _hashGrupos.size() == 1)
			{
				_tabHeight = 0;
				return;
			}
			if (bNoTabs)
			{
				return;
			}

			vTitle.removeAllViews();
			// Tab height comes from "tab-height" and defaults to "50", scaled against the screen
			// height.
			int nHeight = Utils.getDimensionFromString(this, 
					XoneCSS.getStringValueFromMultiplesValues(
							coll.CollPropertyValue("tab-height"), "50"), 
					_MaxScreenHeight);

			FrameLayout.LayoutParams lytitle = (FrameLayout.LayoutParams)vTitle.getLayoutParams();
			if (lytitle == null)
			{
				lytitle = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, nHeight);
			}
			else
			{
				lytitle.height = nHeight;
			}
			lytitle.setMargins(0, 0, 0, 0);
			_tabHeight = nHeight;
			vTitle.setLayoutParams(lytitle);


			String sTabsBGColor = coll.CollPropertyValue("tabs-bgcolor");
			if (!TextUtils.isEmpty(sTabsBGColor))
			{
				try
				{
					vTitle.setBackgroundColor(Color.parseColor(sTabsBGColor));
				}
				catch (IllegalArgumentException ex)
				{
					ex.printStackTrace();
					xoneApp.getApplication().ShowMessageBox(0, "Error",
															"Invalid value for attribute tabs-bgcolor " + sTabsBGColor, 
															"##DEFAULT##", null,1);
				}
			}
			EditTabHeaderItem tb;
			int i = 0;
			String sFixedGroup = coll.CollPropertyValue("fixed-group");
			// Headers are made only for groups that are not the "fixed-group" and not marked
			// "fixed", and their index counts only headers added. For example, groups A, B fixed
			// and C give A index 0 and C index 1.
			for (String sGroup : _Grupos)
			{
				if (!TextUtils.isEmpty(sFixedGroup) && TextUtils.equals(sFixedGroup, sGroup))
					continue;
				
				boolean bIsFixedGroup = 
					Boolean.parseBoolean(coll.GroupPropertyValue(sGroup, "fixed"));
				
				if (!bIsFixedGroup)
				{
					String groupName = coll.GroupPropertyValue(sGroup, "name");
					if (groupName == null)
						groupName = "defGroupName";

					tb = new EditTabHeaderItem(this, xoneApp.getApplication(), _objItem, sGroup,
							groupName, i);
					tb.setPadding(0, 0, 0, 0);

					// Each header's width comes from its group's "tab-width", defaulting to "33%"
					// of the screen width, so three headers fill one screen.
					int nWidth = Utils.getDimensionFromString(this, 
							XoneCSS.getStringValueFromMultiplesValues(
									coll.GroupPropertyValue(sGroup, "tab-width"),"33%"), 
									_MaxScreenWidth);
					FrameLayout.LayoutParams ly = new FrameLayout.LayoutParams(nWidth, ViewGroup.LayoutParams.MATCH_PARENT);
					ly.setMargins(0, 0, 0, 0);
					ly.gravity = Gravity.TOP;
					vTitle.addView(tb, ly);

					tb.setOnClickListener(new View.OnClickListener()
					{
						/**
						 * OnClickListener used to handle the selection of a tab, creating the
						 * associated view.
						 */
						public void onClick(View v)
						{
							updateLastFoscusView();
							_tabNewSelected = (EditTabHeaderItem) v;

							if (_tabSelected != null)
							{
								// A move to a lower index counts as right to left. For example,
								// going from tab 2 to tab 0 gives true, and the left-hand
								// animations are used.
								_tabRightToLeft = _tabSelected.getIndex() > _tabNewSelected.getIndex();
							}

							doLostTabFocus();
						}
					});
					i++;
				}
			}

			View tabHorizontalView = null;
			if (vTitle != null && vTitle.getParent() != null)
			{
				tabHorizontalView = (View)vTitle.getParent();
			}

			if (tabHorizontalView != null)
			{
				// Note the singular "notab": when true, the strip's parent is hidden and the tab
				// height becomes 0; otherwise it is shown with the computed height.
				if (StringUtils.StringsAreEqual("true", coll.CollPropertyValue("notab")))
				{
					tabHorizontalView.setVisibility(View.GONE);
					_tabHeight = 0;
				}
				else
				{
					tabHorizontalView.setVisibility(View.VISIBLE);
					_tabHeight = nHeight;
				}
			}
			
			// The group list is used up here, so createTabContent can no longer fall back to
			// _Grupos and relies on the headers instead.
			_Grupos.clear();
			_Grupos = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Recomputes each header's width from its "tab-width" against the current screen width, for
	 * use after the width has changed.
	 */
	public void resizeTabs()
		throws Exception 
	{
		XoneDataCollection coll = _objItem.getOwnerCollection();
		int nTabCount = vTitle.getChildCount();
		for (int i = 0; i < nTabCount; i++)
		{
			EditTabHeaderItem tb = (EditTabHeaderItem)vTitle.getChildAt(i);
			int nWidth = Utils.getDimensionFromString(this, 
									XoneCSS.getStringValueFromMultiplesValues(
									coll.GroupPropertyValue((String)tb.getTag(), "tab-width"),"33%"), 
									_MaxScreenWidth);
			LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(nWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			ly.setMargins(0, 0, 0, 0);
			ly.gravity = Gravity.TOP;
			tb.setLayoutParams(ly);
		}
	}

	/**
	 * Returns the current selection when there is one; otherwise it returns the header that has
	 * focus in the strip, or null.
	 */
	private EditTabHeaderItem getSelectedTab(HorizontalScrollView fr)
	{
		if (_tabSelected != null)
		{
			return _tabSelected;
		}
		else if (fr == null)
		{
			return null;
		}
		else if(fr.getChildAt(0) == null)
		{
			return null;
		}
		else if(((LinearLayout)fr.getChildAt(0)).getFocusedChild() == null)
		{
			return null;
		}
		return ((EditTabHeaderItem)((LinearLayout)(fr.getChildAt(0))).getFocusedChild());	
	}

	private static EditTabHeaderItem getFirstTab(HorizontalScrollView fr)
	{
		EditTabHeaderItem item = null;
		if (fr != null && fr.getChildAt(0) != null)
		{
			LinearLayout parent = (LinearLayout)fr.getChildAt(0);
			if (parent.getChildAt(0) != null)
			{
				item = (EditTabHeaderItem)parent.getChildAt(0);
			}
		}
		return item;
	}

	/**
	 * Returns the header after the selected one in strip order, whether or not it is visible. It
	 * returns null at the end or when the selected tag is not found, and the first header when
	 * nothing is selected.
	 */
	private EditTabHeaderItem getNextTab(HorizontalScrollView fr)
	{
		if (fr == null)
		{
			return null;
		}
		else if(fr.getChildAt(0) == null)
		{
			return null;
		}
		else
		{
			LinearLayout parent = (LinearLayout)fr.getChildAt(0);
			if (_tabSelected != null)
			{
				String sSelectedTag = (String)_tabSelected.getTag();
				for (int i = 0; i < parent.getChildCount(); i++)
				{
					if (StringUtils.StringsAreEqual(sSelectedTag, (String)parent.getChildAt(i).getTag()))
					{
						if (i < (parent.getChildCount() - 1))
						{
							return (EditTabHeaderItem)parent.getChildAt(i + 1);
						}
						else
						{
							return null;
						}
					}
				}
				return null;
			}
			else
			{
				if (parent.getChildAt(0) == null)
					return null;

				return (EditTabHeaderItem)parent.getChildAt(0);
			}
		}
	}

	private void stopWebViews()
	{
		stopWebViews(false);
	}

	/**
	 * The keep flag is passed to each content view; showTabContent passes true, while onStop and
	 * configuration changes pass false.
	 */
	private void stopWebViews(boolean keep)
	{
		try
		{
			if (vContent != null)
			{
				for( int i = 0; i < vContent.getChildCount(); i++)
				{
					if (vContent.getChildAt(i) instanceof EditContentView)
					{
						((EditContentView) vContent.getChildAt(i)).cleanWebViews(keep);
					}
				}				
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void RemoveCallBacks()
	{
		try
		{
			if (vContent != null)
			{
				for( int i = 0; i < vContent.getChildCount(); i++)
				{
					if (vContent.getChildAt(i) instanceof EditContentView)
					{
						((EditContentView) vContent.getChildAt(i)).RemoveCallBacks();
					}
				}				
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void StartCallBacks()
	{
		try
		{
			if (vContent != null)
			{
				for( int i = 0; i < vContent.getChildCount(); i++)
				{
					if (vContent.getChildAt(i) instanceof EditContentView)
					{
						((EditContentView) vContent.getChildAt(i)).StartCallBacks();
					}
				}				
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true whenever the content animator exists, even if it holds no content views.
	 */
	private boolean disposeEditContentViews()
	{
		boolean disposed = false;
		try
		{
			if (vContent != null)
			{
				for( int i = 0; i < vContent.getChildCount(); i++)
				{
					if (vContent.getChildAt(i) instanceof EditContentView)
					{
						EditContentView contentView = ((EditContentView) vContent.getChildAt(i));
						contentView.dispose();
					}
				}
				
				disposed = true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return disposed;
	}
	
	/**
	 * A group is visible when its "disablevisible" formula is false. An error in evaluation shows
	 * the group.
	 */
	private Boolean isVisibleGroup(String sGroup)
	{
		Boolean visible = false;

		try
		{
			visible = !FormulaUtils.evalFormula(_objItem, _dataColl.GroupPropertyValue(sGroup, "disablevisible"));
		}
		catch (Exception e)
		{
			visible = true;
		}

		return visible;
	}

	/**
	 * With nothing selected, this selects the first header and returns it if visible. Otherwise it
	 * returns the first visible header after the selection, or the selection itself when none
	 * follows. For example, with A selected, B hidden and C visible, it returns C.
	 */
	private EditTabHeaderItem getNextVisibleTab(HorizontalScrollView fr)
	{
		EditTabHeaderItem item = null;

		if (fr != null && fr.getChildAt(0) != null)
		{
			LinearLayout parent = (LinearLayout)fr.getChildAt(0);
			if (_tabSelected == null)
			{
				if (parent.getChildAt(0) == null)
					return item;

				_tabSelected = (EditTabHeaderItem)parent.getChildAt(0);
				if (isVisibleGroup((String)_tabSelected.getTag()))
					return _tabSelected;
			}
			String sSelectedTag = (String)_tabSelected.getTag();
			for (int i = 0; i < parent.getChildCount(); i++)
			{
				if (StringUtils.StringsAreEqual(sSelectedTag, (String)parent.getChildAt(i).getTag()))
				{
					for (int j = i + 1; j < parent.getChildCount(); j++)
					{
						if (isVisibleGroup((String)parent.getChildAt(j).getTag()))
						{
							return (EditTabHeaderItem)parent.getChildAt(j);
						}
					}
					return _tabSelected;
				}
			}
			return _tabSelected;
		}
		return item;
	}

	/**
	 * The same walk as getNextVisibleTab toward lower indexes. With nothing selected, it selects
	 * the first header and returns it only if visible, else null.
	 */
	private EditTabHeaderItem getPrevVisibleTab(HorizontalScrollView fr)
	{
		if (fr == null)
		{
			return null;
		}
		else if(fr.getChildAt(0) == null)
		{
			return null;
		}
		else
		{
			LinearLayout parent = (LinearLayout)fr.getChildAt(0);
			if (_tabSelected != null)
			{
				String sSelectedTag = (String)_tabSelected.getTag();
				for (int i = 0; i < parent.getChildCount(); i++)
				{
					if (StringUtils.StringsAreEqual(sSelectedTag, (String)parent.getChildAt(i).getTag()))
					{
						for (int j = i - 1; j >= 0; j--)
						{
							if (isVisibleGroup((String)parent.getChildAt(j).getTag()))
							{
								return (EditTabHeaderItem)parent.getChildAt(j);
							}
						}
						return _tabSelected;
					}
				}
				return _tabSelected;
			}
			else
			{
				if (parent.getChildAt(0) == null)
				{
					return null;
				}

				_tabSelected = (EditTabHeaderItem)parent.getChildAt(0);
				return isVisibleGroup((String)_tabSelected.getTag()) ? _tabSelected : null;
			}
		}
	}

	private void showAllTabs()
	{
		// One shared fade from 40% to full opacity over 250 ms plays on every visible header while
		// the strip is dragged.
		final Animation animation = new AlphaAnimation(0.4f, 1.0f);
		animation.setDuration(250);
		animation.setInterpolator(new AccelerateInterpolator());

		for (int i = 0; i < vTitle.getChildCount(); i ++)
		{
			final EditTabHeaderItem tb = (EditTabHeaderItem) vTitle.getChildAt(i);
			if (tb.getVisibility() == View.VISIBLE)
			{
				tb.setAnimation(animation);
				tb.startAnimation(animation);
			}
		}
	}

	/**
	 * A selected header takes the enabled colours and no shadow; others take the disabled colours,
	 * a black shadow, and a border. Orientation 1 is used for tabs at the bottom, 0 otherwise.
	 * forecolorClosed is the selected header's enabled text colour, passed in by
	 * hideNotSelectedTab.
	 */
	private void applyTabHeaderNormal(EditTabHeaderItem tb , Boolean isSelected , int forecolorClosed)
	{
		boolean showBorder = true;

		if (tb!= null)
		{
			final RectShape rect = new RectShape();
			final int orientation = TextUtils.equals(_tabOrientation,"bottom") ? 1 : 0;
			int forecolor;
			int[] bgcolor;

			if (isSelected)
			{
				forecolor =tb.getForeColorEnable();
				bgcolor =tb.getBGColorEnable();
				tb.setShadowLayer(0, 0, 0, bgcolor[0]);
			}
			else
			{
				forecolor =tb.getForeColorDisable();
				bgcolor =tb.getBGColorDisable();
				tb.setShadowLayer(1, 1, 1, Color.BLACK);
			}


			final OpenRectDrawableBorder dr = new OpenRectDrawableBorder(rect, 
					orientation, 
					forecolor, 
					bgcolor, 
					2,
					isSelected ? false : showBorder,
							forecolorClosed,
							tb.getCornerRadius(), 0);
			dr.setPadding(0, 0, 0, 0);
			tb.setBackgroundDrawable(dr);
			tb.setTextColor(forecolor);
		}
	}

	private void applyTabHeaderCorners(EditTabHeaderItem tb , Boolean isSelected , int forecolorClosed)
	{
		boolean showBorder = true;

		if (tb!= null)
		{
			final RectShape rect = new RectShape();
			final int orientation = TextUtils.equals(_tabOrientation,"bottom") ? 1 : 0;
			int forecolor;
			int[] bgcolor;

			if (isSelected)
			{
				forecolor = tb.getForeColorEnable();
				bgcolor = tb.getBGColorEnable();
				tb.setShadowLayer(0, 0, 0, bgcolor[0]);
			}
			else
			{
				forecolor = tb.getForeColorDisable();
				bgcolor = tb.getBGColorDisable();
				tb.setShadowLayer(1, 1, 1, Color.BLACK);
			}

			final CornersDrawableBorder dr = new CornersDrawableBorder(rect, 
					orientation, 
					forecolor, 
					bgcolor, 
					2,
					isSelected ? false : showBorder,
							forecolorClosed,
							tb.getCornerRadius(), 0);
			dr.setPadding(0, 0, 0, 0);
			tb.setBackgroundDrawable(dr);
			tb.setTextColor(forecolor);
		}
	}

	/**
	 * Mode 0 draws the open-rectangle style and 1 the cornered style; any other mode leaves the
	 * header's background as it is.
	 */
	private void applyBackgroundToTabHeader(EditTabHeaderItem tb , Boolean isSelected, int forecolorClosed, int buttonType)
	{
		if (tb!= null)
		{
			if (buttonType == 0)
			{
				applyTabHeaderNormal(tb, isSelected, forecolorClosed);
			}
			else if (buttonType == 1)
			{
				applyTabHeaderCorners(tb, isSelected, forecolorClosed);   
			}
		}
	}

	/**
	 * The collection's "tabs-mode" overrides the app-wide mode; any failure gives 0.
	 */
	private int getTabsMode()
	{
		int tabsMode = 0;
		try
		{
			tabsMode = NumberUtils.SafeToInt(_objItem.getOwnerCollection().CollPropertyValue("tabs-mode"), _objItem.getOwnerApp().getTabsMode());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return tabsMode;
	}

	/**
	 * Headers whose group is hidden become GONE and fade out over 200 ms. When a selection is
	 * given, visible headers get fresh text and styling, the selected one fades up from 60% over
	 * 400 ms, and the others dim to 60%. fillAfter keeps that level once the animation ends.
	 * Without a selection, all visible headers dim.
	 */
	public void hideNotSelectedTab(EditTabHeaderItem tbSelected)
	{
		try
		{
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

			for (int i = 0; i < vTitle.getChildCount(); i ++)
			{
				EditTabHeaderItem tb = (EditTabHeaderItem)vTitle.getChildAt(i);
				String sGroup = (String)tb.getTag();

				Boolean bNotIsVisible = 
					(Boolean)FormulaUtils.evalFormula(_objItem, 
							_dataColl.GroupPropertyValue(sGroup, "disablevisible"));

				if (bNotIsVisible)
				{
					tb.setVisibility(View.GONE);
					tb.startAnimation(animationhide);
				}
				else
				{
					tb.setVisibility(View.VISIBLE);
					if (tbSelected != null)
					{
						String groupName = _dataColl.GroupPropertyValue(sGroup, "name");
						tb.Refresh(this, _objItem, sGroup, groupName, i);

						final int forecolorClosed = tbSelected.getForeColorEnable();
						if (!sGroup.equals(tbSelected.getTag()))
						{
							applyBackgroundToTabHeader(tb, false, forecolorClosed, getTabsMode());
							tb.startAnimation(animation);
						}
						else
						{
							applyBackgroundToTabHeader(tb, true, forecolorClosed, getTabsMode());
							tb.startAnimation(animation2);
						}
					}
					else
					{
						tb.startAnimation(animation);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void showTabContent(String[] sRefreshFields)
	{
		showTabContent(false, null, -1, null, -1, sRefreshFields);
	}

	/**
	 * Without a selection, createTabContent picks one. A hidden group hands over to the next
	 * header in strip order, recursively, wrapping once to the first header. A visible group's
	 * content is created or, when its header is dirty, resized and refreshed, and the animator
	 * switches to it with the chosen transitions only if it is not already shown.
	 */
	@Override
	public void showTabContent(boolean bFromNotVisible, String inTransition, int inTranDuration, 
											String outTransition, int outTranDuration, String[] sRefreshFields)
	{
		try
		{
			if ((_objItem == null) || (_objItem.getOwnerCollection() == null))
				return;

			Boolean bWithCreate = false;
			if (_tabSelected == null)
			{
				createTabContent();
				bWithCreate = true;
			}
			else if (StringUtils.IsEmptyString(outTransition))
			{
				// When the caller gives no out transition, the leaving group's "animation-out" is
				// used.
				String animation =_objItem.getOwnerCollection().GroupPropertyValue(
											(String)_tabSelected.getTag(), "animation-out");
				if (!StringUtils.IsEmptyString(animation))
				{
					outTransition = animation;
				}
			}

			if (_tabSelected == null) return;

			String sGroup = (String)_tabSelected.getTag();
			Boolean bNotIsVisible = 
				(Boolean)FormulaUtils.evalFormula(_objItem, 
						_dataColl.GroupPropertyValue(sGroup, "disablevisible"));

			if (bNotIsVisible)
			{
				if (_tabSelected != null)
				{
					_tabSelected.setVisibility(View.GONE);
				}
				_tabSelected = getNextTab(vGroupHorizontalScrollView);
				if (_tabSelected != null)
				{
					showTabContent(true, inTransition, inTranDuration, outTransition, 
													outTranDuration, sRefreshFields);
				}
				else
				{
					if (!_startVisibleTabCount)
					{
						_startVisibleTabCount = true;
						_tabSelected = getFirstTab(vGroupHorizontalScrollView);
						showTabContent(true, inTransition, inTranDuration, outTransition,
													outTranDuration, sRefreshFields);
					}
					else
					{
						ErrorsJobs.ErrorMessage(handler,-1000, 
												"Error", getString(R.string.notabfound));
					}
				}
			}
			else
			{
				_startVisibleTabCount = false;
				_tabSelected.setVisibility(View.VISIBLE);
				hideNotSelectedTab(_tabSelected);

				EditContentView editcontent = (EditContentView)vContent.findViewWithTag(Utils.getTagFormat("##GROUP##", sGroup));

				if (editcontent == null)
				{
					createTabContent();
					editcontent = (EditContentView)vContent.findViewWithTag(Utils.getTagFormat("##GROUP##", sGroup));
					bWithCreate = true;
					_scrollXSeleted = 0;
					_scrollYSelected = 0;
				}
				else if (_tabSelected.getDirty() && !bWithCreate)
				{
					// Width and height default to "-2" and are measured against the full width and
					// the content height, the same values createTabContent uses, so an unchanged
					// size leaves the layout alone.
					int nWidth = Utils.getDimensionFromString(
							XoneCSS.getStringValueFromMultiplesValues(
							_objItem.getOwnerCollection().GroupPropertyValue(sGroup, "width"), 
							"-2"), _MaxScreenWidth); 
					int nHeight = Utils.getDimensionFromString(
							XoneCSS.getStringValueFromMultiplesValues(
							_objItem.getOwnerCollection().GroupPropertyValue(sGroup, "height"), 
							"-2"), _MaxScreenHeight - _fixedGroupHeight - _tabHeight);

					ViewGroup.LayoutParams ly = editcontent.getLayoutParams();
					if ((ly.width!=nWidth) || (ly.height!=nHeight))
					{
						ly.width = nWidth;
						ly.height = nHeight;
						editcontent.setLayoutParams(ly);
					}
					editcontent.RefreshContentView(this,_hashGrupos.get(sGroup),_objItem, 
													_MaxScreenHeight - _fixedGroupHeight - _tabHeight, 
													sRefreshFields);
				}
				stopWebViews(true);
				_tabSelected.setDirty(false);
				_tabSelected.setRefreshFields(null);

				if (vContent.indexOfChild(vContent.getCurrentView()) != editcontent.getIndex())
				{
					if (StringUtils.IsEmptyString(inTransition))
					{
						String animation =	_objItem.getOwnerCollection().GroupPropertyValue(
							(String)_tabSelected.getTag(), "animation-in");
						if (!StringUtils.IsEmptyString(animation))
						{
							inTransition = animation;
						}
					}

					int index = editcontent.getIndex();
					String inAnimation, outAnimation;
					if (_tabRightToLeft)
					{
						inAnimation = StringUtils.getString(inTransition ,"##LEFT##");
						outAnimation = StringUtils.getString(outTransition, "##LEFT_OUT##");
					}
					else
					{
						inAnimation = StringUtils.getString(inTransition, "##RIGHT##");
						outAnimation = StringUtils.getString(outTransition, "##RIGHT_OUT##");
					}

					// The in animation is delayed by the out duration where the transition needs
					// it, so the new content starts after the old one has left.
					Animation inAuxAnim = TransitionManager.createAnimation(
									getApplicationContext(),inAnimation, inTranDuration);
					inAuxAnim = TransitionManager.setStartOffsetIfNeeded(inAuxAnim, inAnimation, outTranDuration);
					vContent.setInAnimation(inAuxAnim);

					vContent.setOutAnimation(TransitionManager.createAnimation(
									getApplicationContext(),outAnimation, outTranDuration));
					vContent.setDisplayedChild(index);					
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * If the image named by "imgbk" cannot be loaded, the background stays as it was.
	 */
	private void applyFormatToEditView(XoneDataObject objItem)
	{
		if ((objItem == null) || (vMain == null))
			return;

		String sBackground = 
			objItem.getOwnerCollection().CollPropertyValue("imgbk");

		// "imgbk" wins over "bgcolor". bgcolor defaults to opaque white, and an unparsable color
		// gives Color.TRANSPARENT.
		if (!TextUtils.isEmpty(sBackground))
		{
			xoneApp mApp = xoneApp.getApplication();
			Drawable mBackground = 
						mApp.loadExternalResFile(mApp, 
								Utils.getResourcesPath(mApp.getAppName(), 
										mApp.getExecutionPath(), 
										sBackground), 
								0, -1,	-1);

			if (mBackground != null)
			{
				vMain.setBackgroundDrawable(mBackground);
			}
		}
		else
		{
			String sBackgroundColor = 
					XoneCSS.getStringValueFromMultiplesValues(
							objItem.getOwnerCollection().CollPropertyValue("bgcolor"), "#FFFFFFFF");
			int nBackgroundColor = StringUtils.SafeToColor(sBackgroundColor, Color.TRANSPARENT);
			vMain.setBackgroundColor(nBackgroundColor);
		}
	}

	/**
	 * Picks the first tab, the group restored from saved state if its header exists and otherwise
	 * the first header, and then clears every content view. The content of the selected group is
	 * created only if no view carries its tag. The view's index, the last child position, lets
	 * showTabContent compare it with the displayed child.
	 */
	private void createTabContent()
		throws Exception
	{
		applyFormatToEditView(_objItem);
	
		if (_tabSelected == null)
		{
			if (_lastGroupSelected != null)
			{
				EditTabHeaderItem tb = null;
				for (int i = 0; i < vTitle.getChildCount(); i ++ )
				{
					tb = (EditTabHeaderItem)vTitle.getChildAt(i);
					if (StringUtils.StringsAreEqual((String)tb.getTag(), _lastGroupSelected))
					{
						_tabSelected = tb;
						break;
					}
				}
				_lastGroupSelected = null;
				if (_tabSelected == null)
				{
					_tabSelected = (EditTabHeaderItem)vTitle.getChildAt(0);
				}
			}
			else
			{
				_tabSelected = (EditTabHeaderItem)vTitle.getChildAt(0);
			}
			
			vContent.removeAllViews();
		}

		String sGroup;
		if (_tabSelected != null)
			sGroup = (String)_tabSelected.getTag();
		else if ((_Grupos!=null) && (_Grupos.size()>0))
			sGroup = _Grupos.get(0);
		else
			sGroup = "";

		EditContentView v1 = (EditContentView)vContent.findViewWithTag(Utils.getTagFormat("##GROUP##", sGroup));
		if (v1 == null)
		{
			// With "fixed-content-height", the measured height of the fixed group is used instead
			// of the configured one.
			if ((_fixedGroupView != null) && 
				StringUtils.ParseBoolValue(_objItem.getOwnerCollection().GroupPropertyValue(
												sGroup, "fixed-content-height"), false))
			{
				_fixedGroupHeight = _fixedGroupView.getHeight();
			}

			EditContentView v = new EditContentView(this,gestureDetector,_MaxScreenWidth,
															_MaxScreenHeight,_MaxScreenWidth,
															_MaxScreenHeight,hasFloatFrame());
			int nWidth = Utils.getDimensionFromString(
								XoneCSS.getStringValueFromMultiplesValues(
											_objItem.getOwnerCollection().GroupPropertyValue(
															sGroup, "width"), "-2"), 
											_MaxScreenWidth);
			int nHeight = Utils.getDimensionFromString(
								XoneCSS.getStringValueFromMultiplesValues(
											_objItem.getOwnerCollection().GroupPropertyValue(
															sGroup, "height"), "-2"), 
											_MaxScreenHeight - _fixedGroupHeight - _tabHeight);

			v.setTag(Utils.getTagFormat("##GROUP##", sGroup));
			vContent.addView(v, new FrameLayout.LayoutParams(nWidth, nHeight));
			v.createView(this, handler, sGroup, _hashGrupos.get(sGroup),_objItem,
														vContent.getChildCount() - 1, 
														_MaxScreenWidth,_MaxScreenHeight - _fixedGroupHeight - _tabHeight,
														_viewonly);
			if (gestureDetector != null)
			{
				v.setOnTouchListener(gestureListener);
			}
		}
	}
	
	/**
	 * True when any frame node has a non-empty "floating" value, whatever that value is.
	 * createFixedGroupCompatibility instead looks only for floating equal to "true".
	 */
	private boolean hasFloatFrame()
            throws Exception
	{        
		XmlNodeList xList = _dataColl.GetNodeList("frame");
		int nFrameCount = xList.count();
		
		for (int i = 0; i < nFrameCount; i++)
		{
			if (!TextUtils.isEmpty(_dataColl.NodePropertyValue("frame", 
					xList.get(i).getAttrValue("name"), "floating")))
			{
				return true;
			}
		}
		
		return false;
	}	

	/**
	 * Returns true once the "onrefresh" node has been started on its own thread; RefreshRunnable
	 * then skips its built-in refresh. Without the node, or when the thread cannot be started, it
	 * returns false.
	 */
	private boolean doCustomRefreshNode()
	{
		if (_onRefreshNode == null)
		{
			return false;
		}
		else
		{
			try
			{
				Thread mOnRefreshNodeThread = new Thread(new EditViewExecuteNode(
															xoneApp.getApplication(),
															this, _objItem, handler, 
															"onrefresh", 0,
															true, null));
				mOnRefreshNodeThread.start();
				return true;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return false;
			}
		}
	}

	public void RefreshValue(Bundle mData)
	{
		// The field names come from the bundle key "refreshValue". Each named view, or its first
		// descendant tagged with the name, reloads its value from the object, and errors go
		// through HandleErrors.
		String[] sRefreshFields = mData.getStringArray("refreshValue");
		View vTarget;

		if (sRefreshFields != null)
		{
			for (String sItem:sRefreshFields)
			{
				vTarget = vContent.findViewWithTag("##ITEM##" + sItem);
				// A field without a view is skipped, and later fields are still refreshed.
				if (vTarget == null)
					continue;
					
				try
				{
					if (vTarget instanceof IViewAssignable)
					{
						((IViewAssignable)vTarget).refreshValue(_objItem,sItem);
					}
					else
					{
						vTarget = Utils.getViewFirstTag(vTarget,sItem);
						if (vTarget == null)
							continue;

						((IViewAssignable)vTarget).refreshValue(_objItem,sItem);
					}
				}
				catch (Exception ex)
				{
					HandleErrors(ex);
				}
			}
		}
	}

	@Override
	public void Refresh(String[] sRefreshFields)
	{
		Refresh(true, sRefreshFields);
	}

	/**
	 * Refreshes the fixed groups and the current tab on the UI thread.
	 */
	@Override
	public synchronized void Refresh(boolean doCustomNode, String[] sRefreshFields)
	{
		// Only the creation and posting of the runnable is synchronized; the refresh itself always
		// runs later on the UI thread.
		RefreshRunnable mRunnable = new RefreshRunnable(doCustomNode, sRefreshFields);
		runOnUiThread(mRunnable);
	}

	private class RefreshRunnable implements Runnable
	{
		private boolean doCustomNode;
		private String[] sRefreshFields;

		public RefreshRunnable(boolean doCustomNode, String[] sRefreshFields)
		{
			this.doCustomNode = doCustomNode;
			this.sRefreshFields = sRefreshFields;
		}

		public void run()
		{
			try
			{
				// Skipped while the object is being created, and while message REFRESH_VIEW_CUSTOM
				// (custom) or REFRESH_VIEW (built-in) is queued.
				if (_isCreating)
					return;
				
				if (doCustomNode && handler.hasMessages(Utils.REFRESH_VIEW_CUSTOM))
					return;
	
				if (!doCustomNode && handler.hasMessages(Utils.REFRESH_VIEW))
					return;
	
				if (doCustomNode && doCustomRefreshNode())
					return;
	
				_isRefreshing = true;
	
				try
				{
					// The "fixed-group" form is resized from its "height" default "80" and "width"
					// default "-1" only when those changed, then refreshed with the given fields.
					// Otherwise each per-group fixed view refreshes itself.
					if (_fixedGroupView != null)
					{
						final XoneDataCollection coll = _objItem.getOwnerCollection();
						final String sGroup = coll.CollPropertyValue("fixed-group");
						final EditContentView editcontent = (EditContentView)_fixedGroupView.getChildAt(0);
						if (editcontent != null)
						{
							int nHeight = 
								Utils.getDimensionFromString(EditView.this, XoneCSS.getStringValueFromMultiplesValues(
											coll.GroupPropertyValue(sGroup, "height"),"80"), 
											xoneApp.getApplication().getBaseHeight(), _MaxScreenHeight, _MaxScreenHeight);
							int nWidth = 
								Utils.getDimensionFromString(EditView.this, XoneCSS.getStringValueFromMultiplesValues(
											coll.GroupPropertyValue(sGroup, "width"), "-1"), 
											xoneApp.getApplication().getBaseWidth(), _MaxScreenWidth, _MaxScreenWidth);
							ViewGroup.LayoutParams ly = _fixedGroupView.getLayoutParams();
							if ((ly.width!=nWidth) || (ly.height!=nHeight))
							{
								ly.width = nWidth;
								ly.height = nHeight;
								_fixedGroupView.setLayoutParams(ly);
							}
							editcontent.RefreshContentView(EditView.this,_hashGrupos.get(sGroup),_objItem, ly.height, sRefreshFields);
						}
					}
					else if (vFixedGroups != null)
					{
						for (FixedGroupView vCurrentFixedGroupView: vFixedGroups)
						{
							final XoneDataCollection coll = _objItem.getOwnerCollection();
							vCurrentFixedGroupView.refresh(coll, _objItem,
									_MaxScreenHeight,_MaxScreenWidth,_hashGrupos, sRefreshFields);									
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
				EditTabHeaderItem tb;
				// Every header is marked dirty, and the fields are remembered, so each tab
				// refreshes its content the next time showTabContent reaches it, not only the
				// current one.
				for (int i = 0; i < vTitle.getChildCount(); i ++)
				{
					tb = (EditTabHeaderItem)vTitle.getChildAt(i);
					tb.setDirty(true);
					if (sRefreshFields != null && sRefreshFields.length > 0)
					{
						tb.setRefreshFields(sRefreshFields);
					}
				}
				hideNotSelectedTab(_tabSelected);
				showTabContent(sRefreshFields);

				// After a refresh, a selected text input has its text selected again.
				if (getViewSelected() != null)
				{
					if (getViewSelected() instanceof EditText)
					{
						EditText input = (EditText)getViewSelected();
						input.selectAll();
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				_isRefreshing = false;
			}
		}
	}

	public void setisRefreshing(Boolean isRefreshing)
	{
		_isRefreshing = isRefreshing;
	}

	/**
	 * Returns true if the view is being updated.
	 * @return True if the view is being updated.
	 */
	@Override
	public boolean getisRefreshing()
	{
		return _isRefreshing;
	}

	private class EditViewGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * nType 0, a swipe to the left, moves to the next visible tab; any other value moves to
		 * the previous one. The assignment inside the condition also sets the animation direction.
		 * Both durations are -1, so TransitionManager picks them.
		 */
		private void doAnimatorMove(int nType)
		{
			if ((vContent == null) || (_tabSelected == null))
			{
				return;
			}

			String inTransition = null;
			String outTransition = null;

			try
			{
				String animation = _objItem.getOwnerCollection().GroupPropertyValue(
						(String)_tabSelected.getTag(), "animation-out");
				if (!StringUtils.IsEmptyString(animation))
				{
					outTransition = animation;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			if (_tabRightToLeft = (nType != 0))
			{
				_tabSelected = getPrevVisibleTab(vGroupHorizontalScrollView);
			}
			else
			{
				_tabSelected = getNextVisibleTab(vGroupHorizontalScrollView);
			}

			if (_tabSelected != null)
			{
				try
				{
					String animation = _objItem.getOwnerCollection().GroupPropertyValue(
							(String)_tabSelected.getTag(), "animation-in");
					if (!StringUtils.IsEmptyString(animation))
					{
						inTransition = animation;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				showTabContent(false, inTransition, -1, outTransition, -1, null);
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			try
			{
				// Always returns false, so the fling is still passed on after a tab change.
				if (!(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH))
				{
					if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
					{
						doAnimatorMove(0);
					}
					else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
					{
						doAnimatorMove(1);
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Starts the "ext-execute" node on its own thread with nSave's flags. Calls are ignored while
	 * closing or while an earlier run is still alive.
	 */
	public void doExtExecute(int nSave)
	{
		String sNodeName = "ext-execute";
		
		if (_isClosing || StringUtils.IsEmptyString(sNodeName) || 
				((_doExtExecuteThread != null) && _doExtExecuteThread.isAlive()))
		{
			return;
		}
		
		_doExtExecuteThread = new Thread(new EditViewExecuteNode(
													xoneApp.getApplication(),
													EditView.this,
													_objItem, handler, 
													sNodeName, nSave, null));
		_doExtExecuteThread.start();
	}

	/**
	 * Retries every 500 ms while a script runs. A web view with history returns to its original
	 * URL instead of leaving. After that the "onback" node takes over if present; otherwise
	 * request ACTIVITY_ENTRY_POINT sends the task to the back, a menu opens, or the activity
	 * finishes keeping its result.
	 */
	private void InternalOnBackPressed()
	{
		try
		{
			if (_isCreating)
				return;

			if (getisExeScript())
			{
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						InternalOnBackPressed();
					}
				}, 500);
				return;
			}

			// A web view in the current tab that can go back returns to its original URL, and the
			// back press ends there.
			if (_tabSelected != null)
			{
				String sGroup = (String)_tabSelected.getTag();
				EditContentView editcontent = (EditContentView)vContent.findViewWithTag(Utils.getTagFormat("##GROUP##", sGroup));
				if (editcontent != null && editcontent.getWebView() != null &&
					editcontent.getWebView().canGoBack())
				{
					editcontent.gotoOriginalURL();
					return;
				}
			}

			// A global UI execution still marked as running is cleared before back handling goes
			// on.
			if (((XoneGlobalUI)xoneApp.getApplication().appData().getUserInterface()).getIsExecuting())
			{
				((XoneGlobalUI)xoneApp.getApplication().appData().getUserInterface()).setIsExecuting(false);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();  
		}

		try
		{
			if (!ExecuteNodeDoOnBack())
			{
				if (getIntent().getIntExtra("requestCode", -1) == Utils.ACTIVITY_ENTRY_POINT)
				{
					moveTaskToBack(true);
				}
				else if (_hasMenu)
				{
					openOptionsMenu();
				}
				else
				{
					if (!_isPanel)
					{
						finishEditViewActivity(-255);
					}
					else
					{
						xoneApp.getApplication().getMainEntry().openOptionsMenu();
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Allows the next back press; onBackPressed ignores presses while this is false.
		bFirstTime = true;
	}

	/**
	 * Debounce for back presses: onBackPressed acts only when this is true and sets it to false at
	 * once; the last step of InternalOnBackPressed sets it back.
	 */
	public boolean bFirstTime = true;
	/**
	 * Handles the back button event, waiting while a script is running.
	 */
	@Override
	public void onBackPressed()
	{
		try
		{
			// While a script runs, the back handling is retried after 500 ms instead of running at
			// once.
			if (bFirstTime && !_isCreating)
			{
				bFirstTime = false;
				if (getisExeScript())
				{
					handler.postDelayed(new Runnable()
					{
						public void run()
						{
							InternalOnBackPressed();
						}
					}, 500);
				}
				else
				{
					InternalOnBackPressed();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * ExecuteNodeDoOnBack invokes the code stored in the 'onback' node, if there is one.
	 * @return True if the node exists and was started.
	 */
	@SuppressLint("NewApi")
	private boolean ExecuteNodeDoOnBack()
	{
		try
		{
			XmlNode ndBack = _objItem.GetNode("onback");
			if (ndBack == null)
				return false;

			updateLastFoscusView();
			ExecuteNodeAsyncTask onbackTask = new ExecuteNodeAsyncTask(
							new WeakReference<XoneBaseActivity>(this), _objItem, handler,
							"onback", vLoadingScreen);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// The onback node runs on the serial executor, so it queues behind other serial
				// tasks.
				onbackTask.executeOnExecutor (AsyncTask.SERIAL_EXECUTOR);
			}
			else
			{
				onbackTask.execute(true);
			}
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (_hasMenu)
		{
			getMenuInflater().inflate(R.menu.editmenu, menu);
			// The first item needs mask value MENU_MASK_EXIT and the save item MENU_MASK_SAVE, both
			// tested with Utils.checkMask.
			MenuItem item = menu.getItem(0);
			if (item != null)
			{
				if (Utils.checkMask(_EditMask, Utils.MENU_MASK_EXIT))
				{
					item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
					item.setVisible(true);
				}
				else
				{
					item.setVisible(false);	
				}
			}
			// Save is added only when the mask allows MENU_MASK_SAVE. The save-and-quit item uses
			// the node's "title", or the saveandquit string when that is empty.
			if (Utils.checkMask(_EditMask, Utils.MENU_MASK_SAVE))
			{
				menu.add(0, R.menu.menu_save, 0, R.string.save).setIcon(android.R.drawable.ic_menu_save);
			}

			if (_extExecuteNode != null)
			{
				String sTitle = _extExecuteNode.getAttrValue("title");
				if (StringUtils.IsEmptyString(sTitle))
				{
					sTitle = getResources().getString(R.string.saveandquit);
				}

				menu.add(0, R.menu.menu_save_quit, 0, sTitle).setIcon(android.R.drawable.ic_menu_upload);
			}

			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (theActionBar != null) &&
					theActionBar.isActionBarPresent())
			{
				ArrayList<ActionBarDefinition.ActionBarItem> optionsList = theActionBar.getOptionsList();
				Iterator<ActionBarDefinition.ActionBarItem> optionsIterator = optionsList.iterator();

				while (optionsIterator.hasNext())
				{
					ActionBarDefinition.ActionBarItem currentActionBarItem = optionsIterator.next();
					// Action-bar options are added with the hash of their name as id.
					menu.add(0, currentActionBarItem.getItemName().hashCode(), 0, currentActionBarItem.getItemName());
				}
			}
		}
		return true;
	}

	private static void clearAppDataError()
	{
		try
		{
			if (xoneApp.getApplication() != null && xoneApp.getApplication().appData() != null && xoneApp.getApplication().appData().getError() != null)
			{
				xoneApp.getApplication().appData().getError().Clear();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void HandleErrors(int code, String title, String sError)
	{
		// Codes that ErrorsJobs does not know, and known codes with empty text, skip the marker
		// checks; unknown codes are passed straight on as notifications.
		if (ErrorsJobs.checkifExist(code))
		{
			// -666 means refresh only. ##EXIT## or ##END## closes with the current result;
			// ##EXITAPP## closes with ACTIVITY_RESULT_CODE_EXITAPP and flags app exit;
			// ##LOGIN_START## returns the login variables as result ACTIVITY_RESULT_CODE_DIRTY.
			// ##STARTREPLICA## may come with any of them.
			if (code == -666)
			{
				Refresh(null);
			}
			else if (!StringUtils.IsEmptyString(sError))
			{
				if (sError.contains("##EXIT##") ||
					sError.contains("##END##"))
				{
					if (sError.contains("##STARTREPLICA##"))
					{
						startReplicator(true);
					}
					clearAppDataError();
					finishEditViewActivity(getresultCode());
				}
				else if (sError.contains("##EXITAPP##"))
				{
					if (sError.contains("##STARTREPLICA##"))
					{
						startReplicator(true);
					}
					clearAppDataError();
					xoneApp.getApplication().setExitApp(true);
					finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
				}
				else if (sError.contains("##LOGIN_START##"))
				{
					if (sError.contains("##STARTREPLICA##"))
					{
						startReplicator(true);
					}
					// With no object, the result carries only ACTIVITY_RESULT_CODE_EXITAPP and
					// empty data, and the editor closes.
					Intent data = new Intent();
					if (_objItem != null)
					{
						data.putExtra("##LOGIN_USERCOLL##",
										(String)_objItem.getVariables("##LOGIN_USERCOLL##"));
						data.putExtra("##LOGIN_NEWUSER##",
										(String)_objItem.getVariables("##LOGIN_NEWUSER##"));
						data.putExtra("##LOGIN_NEWPASS##",
										(String)_objItem.getVariables("##LOGIN_NEWPASS##"));
						setResult(Utils.ACTIVITY_RESULT_CODE_DIRTY, data);
						clearAppDataError();
						finishEditViewActivity(-255);
					}
					else
					{
						Utils.DebugLog("XoneAndroidFramework", "No es posible usar ##LOGIN_START## ahora");
						setResult(Utils.ACTIVITY_RESULT_CODE_EXITAPP, data);
						clearAppDataError();
						finishEditViewActivity(-255);
					}
				}
				else
				{
					ErrorsJobs.NotifyErrorMessage(handler,code, title, sError);
				}
			}				
		}
		else
		{
			ErrorsJobs.NotifyErrorMessage(handler,code, title, sError);
		}
	}

	/**
	 * Reads the marker from the app's current error, not from the exception. With no app error,
	 * the exception itself is shown. When an app error exists, it is cleared afterwards whatever
	 * the marker.
	 */
	private void HandleErrors(Exception e)
	{
		if (xoneApp.getApplication().appData().getError() != null)
		{
			String sError = xoneApp.getApplication().appData().getError().getDescription();
			if (!StringUtils.IsEmptyString(sError))
			{
				if (sError.contains("##EXIT##") ||
					sError.contains("##END##"))
				{
					if (sError.contains("##STARTREPLICA##"))
					{
						startReplicator(true);
					}
					clearAppDataError();
					finishEditViewActivity(getresultCode());
				}
				else if (sError.contains("##EXITAPP##"))
				{
					if (sError.contains("##STARTREPLICA##"))
					{
						startReplicator(true);
					}
					clearAppDataError();
					xoneApp.getApplication().setExitApp(true);
					finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
				}
				else if (sError.indexOf("##LOGIN_START##") >= 0)
				{
					if (sError.indexOf("##STARTREPLICA##") >= 0)
					{
						startReplicator(true);
					}
					clearAppDataError();
					Intent data = new Intent();
					data.putExtra("##LOGIN_USERCOLL##", (String)_objItem.getVariables("##LOGIN_USERCOLL##"));
					data.putExtra("##LOGIN_NEWUSER##", (String)_objItem.getVariables("##LOGIN_NEWUSER##"));
					data.putExtra("##LOGIN_NEWPASS##", (String)_objItem.getVariables("##LOGIN_NEWPASS##"));
					setResult(Utils.ACTIVITY_RESULT_CODE_DIRTY, data);
					finishEditViewActivity(-255);
				}
				else
				{
					ErrorsJobs.ErrorMessage(handler, "", null, xoneApp.getApplication().appData());
				}
			}
			xoneApp.getApplication().appData().getError().Clear();
		}
		else
		{
			ErrorsJobs.ErrorMessage(handler, "", e, xoneApp.getApplication().appData());
		}
	}

	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		super.onOptionsMenuClosed(menu);

		// Without an action bar, the picked item runs only once the menu has closed;
		// onOptionsItemSelected has already stored its id.
		if (theActionBar != null && !theActionBar.isActionBarPresent())
		{
			executeMenuAction();
		}
	}
	
	private void executeMenuAction()
	{
		try
		{
			// The home button runs its node when it has one. Otherwise it toggles the navigation
			// drawer, trying the left side first and the right side when opening on the left
			// throws IllegalArgumentException.
			if (_menuItemSelected == android.R.id.home)
			{
				String  sNode = theActionBar.getHomeButtonNode();

				if (TextUtils.isEmpty(sNode))
				{
					FullDrawerLayout drawer = (FullDrawerLayout)findViewById(R.id.drawer_layout);
					if (drawer == null)
					{
						return;
					}

					if (!drawer.isDrawerOpen(Gravity.LEFT) && !drawer.isDrawerOpen(Gravity.RIGHT))
					{
						try
						{
							drawer.openDrawer(Gravity.LEFT);
						}
						catch(IllegalArgumentException e)
						{
							drawer.openDrawer(Gravity.RIGHT);
						}
					}
					else
					{
						drawer.closeDrawers();
					}

					return;
				}

				final ExecuteNodeAsyncTask  selectedItemNode;
				// A global action bar runs its node against the current company, and one local to
				// this collection against the edited object.
				if (!theActionBar.isLocalActionBar(_collName))
				{
					selectedItemNode = new ExecuteNodeAsyncTask(new WeakReference<XoneBaseActivity>(this),
							xoneApp.getApplication().appData().getCurrentCompany(), handler, sNode, vLoadingScreen);
				}
				else
				{
					selectedItemNode = new ExecuteNodeAsyncTask(new WeakReference<XoneBaseActivity>(this),
							_objItem, handler, sNode, vLoadingScreen);						
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					selectedItemNode.executeOnExecutor (AsyncTask.SERIAL_EXECUTOR);
				}
				else
				{
					selectedItemNode.execute(true);
				}
				return;
			}
			else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && 
					(theActionBar != null) && 
					theActionBar.isActionBarPresent())
			{
				ArrayList<ActionBarDefinition.ActionBarItem> theOptionsList = theActionBar.getOptionsList();
				Iterator<ActionBarDefinition.ActionBarItem> optionsIterator = theOptionsList.iterator();
				ActionBarDefinition.ActionBarItem currentItem;
				String sNode;
				int nOptionId;

				while (optionsIterator.hasNext())
				{
					currentItem = optionsIterator.next();
					nOptionId = currentItem.getItemId();
					if (nOptionId == _menuItemSelected)
					{
						sNode = currentItem.getNodeToExecute();

						final ExecuteNodeAsyncTask  selectedItemNode;

						if (TextUtils.isEmpty(sNode))
						{
							Utils.DebugLog("XoneAndroidFramework", 
										   "Error, Action Bar item selected but no node has " +
													"been defined for it.");
							return;
						}

						if (!theActionBar.isLocalActionBar(_collName))
						{
							selectedItemNode = new ExecuteNodeAsyncTask(new WeakReference<XoneBaseActivity>(this), 
									xoneApp.getApplication().appData().getCurrentCompany(), handler, sNode, 
													vLoadingScreen);
						}
						else
						{
							selectedItemNode = new ExecuteNodeAsyncTask(new WeakReference<XoneBaseActivity>(this),
									_objItem, handler, sNode, vLoadingScreen);						
						}

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
							selectedItemNode.executeOnExecutor (AsyncTask.SERIAL_EXECUTOR);
						}
						else
						{
							selectedItemNode.execute(true);
						}
						
						return;
					}
				}
			}

			// Default actions
			if (_menuItemSelected == R.id.item01)
			{
				if (StringUtils.ParseBoolValue(
						_objItem.getOwnerCollection().CollPropertyValue(
								"check-dirty-object"), false))
				{
					updateLastFoscusView();
					if (_objItem.getDirty())
					{
						checkDirtyObject();
						return;
					}
				}

				try
				{
					if ((_objItem != null) && 
							(NumberUtils.SafeToInt(_objItem.getVariables("NEW"), 0) == 1) && 
							!(StringUtils.ParseBoolValue(StringUtils.SafeToString(_objItem.getVariables("PROTECTED")), false)))
					{
						_objItem.getOwnerCollection().DeleteItem(
								_objItem.getOwnerCollection().ObjectIndex(_objItem));
						_objItem = null;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				if (getIntent().getIntExtra("requestCode", -1) == Utils.ACTIVITY_ENTRY_POINT)
				{
					xoneApp.getApplication().setExitApp(true);
					xoneApp.getApplication().getMainEntry().quitApp();
					finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
				}
				else
				{
					finishEditViewActivity(_resultCode);
				}
			}
			else if (_menuItemSelected == R.menu.menu_save)
			{
				// Save is ignored while a script runs or when there is no object. The flags ask to
				// save and quit before the node; without an ext-execute node, only the editor is
				// left.
				if ((_objItem != null) && !_isExeScript)
				{
					try
					{
						if (updateLastFoscusView())
						{
							_resultCode = Utils.ACTIVITY_RESULT_CODE_DIRTY;
							if (_extExecuteNode != null)
							{
								doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_BEFORE |
										EditViewExecuteNode.EXECUTENODE_QUIT_BEFORE);
							}
							else
							{
								doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_BEFORE |
										EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_BEFORE);
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			else if (_menuItemSelected == R.menu.menu_save_quit)
			{
				if (_objItem != null)
				{
					try
					{
						if (updateLastFoscusView())
						{
							_resultCode = Utils.ACTIVITY_RESULT_CODE_DIRTY;
							if (_objItem != null)
							{
								// "manualmode" leaves saving to the node; "beforesave" saves
								// before it and otherwise saving comes after. In each case the
								// editor closes after the node.
								if (StringUtils.ParseBoolValue(_extExecuteNode.getAttrValue("manualmode"), false))
								{
									doExtExecute(EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_AFTER);
								}
								else if (StringUtils.ParseBoolValue(_extExecuteNode.getAttrValue("beforesave"), false))
								{
									doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_BEFORE |
											EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_AFTER);
								}
								else
								{
									doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_AFTER |
											EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_AFTER);
								}
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						HandleErrors(ex);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			_menuItemSelected = -1;			
		}
	}

	public void doLoadTabItemsFinish()
	{
		if (xoneApp.getApplication().appData().isDebugMode())
		{
			Utils.DebugLog("XoneUI.log", "LOAD_TABITEMS_FINISH");
		}
		// Rebuilds the frame and then the tabs, in that order, through
		// createEditDistribution(true).
		createEditDistribution(true);
	}

	public void doContinueLoadTabItemsFinish()
	{
		if (!_isClosing)
		{
			// The order matters: the headers must exist before the content picks its first tab and
			// the headers are styled. Maintenance starts and the wait screen hides before the
			// scanner and autofocus work.
			createTabsBar();
			showTabContent(null);
			hideNotSelectedTab(_tabSelected);
			createMaintenance();
			setWaitLoading(false);
			doAfterAllActions();
		}
	}
	
	/**
	 * Yes saves and quits before running the node. No deletes a new unprotected object and closes
	 * with the current result. The dialog has no cancel button, but the system dismiss leaves the
	 * editor open.
	 */
	private void checkDirtyObject()
	{
		AlertDialog.Builder alertBuilder = UiUtils.getNewThemedAlertDialogBuilder(this);
		alertBuilder.setPositiveButton(getString(R.string.yes), 
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				doExtExecute(
						EditViewExecuteNode.EXECUTENODE_SAVE_BEFORE | 
						EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_BEFORE);
			}
		});

		alertBuilder.setNegativeButton(getString(R.string.no), 
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				try
				{
					if ((_objItem != null) && 
							(NumberUtils.SafeToInt(_objItem.getVariables("NEW"), 0) == 1)&& 
							!(StringUtils.ParseBoolValue(StringUtils.SafeToString(_objItem.getVariables("PROTECTED")), false)))
					{
						_objItem.getOwnerCollection().DeleteItem(
								_objItem.getOwnerCollection().ObjectIndex(_objItem));
						_objItem = null;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				finishEditViewActivity(_resultCode);
			}
		});

		alertBuilder.setMessage(getString(R.string.save_change_message));
		alertBuilder.setTitle(getString(R.string.save_change_title));
		AlertDialog alert = alertBuilder.create();			
		alert.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The id is stored first because executeMenuAction reads it from the field. When no action
		// bar definition exists, nothing runs the action.
		_menuItemSelected = item.getItemId();

		if (theActionBar != null)
		{
			if (theActionBar.isActionBarPresent())
			{
				executeMenuAction();
			}
			else if (isProblematicAsusTablet())
			{
				// On this Asus tablet the menu action is run here instead of when the menu closes.
				executeMenuAction();
			}
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Matches one device model on KITKAT by manufacturer and model strings.
	 */
	private static boolean isProblematicAsusTablet()
	{
    return (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT &&
    	    Build.MANUFACTURER.compareTo("asus") == 0 &&
    	    Build.MODEL.compareTo("K012") == 0);
	}

	/**
	 * The activity's own gesture callbacks do nothing and return false; tab swipes are handled by
	 * EditViewGestureDetector.
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public void setresultCode(int resultCode)
	{
		_resultCode = resultCode;
	}

	@Override
	public int getresultCode()
	{
		return _resultCode;
	}

	/**
	 * Keeps the code here for later closes and also sets it, with data, as the activity result at
	 * once.
	 */
	@Override
	public void setResultCodeAndData(int resultCode, Intent data)
	{
		setresultCode(resultCode);
		setResult(resultCode, data);
	}


	@Override
	public void editCustomObject(IXoneObject mObjItem, int nOptions)
	{
		if (mObjItem != null)
		{
			try
			{
				Intent mIntent;
				// A collection with a non-transparent "bgcolor" opens in EditViewBGColor with that
				// colour; otherwise a plain EditView is used.
				if ((mObjItem.getOwnerCollection() != null) && 
					!StringUtils.IsEmptyString(mObjItem.getOwnerCollection().CollPropertyValue("bgcolor")) &&
					!UtilsColors.checkIfTransparent(mObjItem.getOwnerCollection().CollPropertyValue("bgcolor")))
				{
					mIntent = new Intent(this, EditViewBGColor.class);

					try
					{
						mIntent.putExtra("bgcolor",mObjItem.getOwnerCollection().CollPropertyValue("bgcolor"));
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				else
				{
					mIntent = new Intent(this, EditView.class);
				}

				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mIntent.putExtra("collname", mObjItem.getOwnerCollection().getName());
				mIntent.putExtra("saveandquit", true);
				mIntent.putExtra("index", Integer.valueOf(mObjItem.getOwnerCollection().ObjectIndex(mObjItem)));

				// An object owned by another object cannot be found by collection name alone, so
				// it is pushed under a new random id given as "parentID"; the child's pushobject
				// path reads and then drops it.
				if (mObjItem.getOwnerCollection().getOwnerObject() != null)
				{
					mIntent.putExtra("pushobject",true);
					Integer objectId = xoneApp.getRandomNumberGenerator().nextInt();
					mIntent.putExtra("parentID", objectId);
					xoneApp.getApplication().pushObject(mObjItem, objectId);
				}

				// 1 starts without a result. Any other value uses request ACTIVITY_EDIT_ITEM, which
				// onActivityResult handles.
				if (nOptions == 1)
				{
					startActivity(mIntent);
				}
				else if (nOptions == 2)
				{
					startActivityForResult(mIntent, Utils.ACTIVITY_EDIT_ITEM);
				}
				else
				{
					startActivityForResult(mIntent, Utils.ACTIVITY_EDIT_ITEM);
				}

				// Marks a child editor as open, so the post-change logic runs on the next resume.
				setisOtherEditViewOpen(true);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				ErrorsJobs.ErrorMessage(handler, 0, "Error editando el objeto", ex.getMessage());
			}
		}
	}

	/**
	 * Edits the object mObjItem inside the script.
	 * @param mObjItem The object corresponding to the item selected.
	 */
	@Override
	public void editCustomObject(IXoneObject mObjItem)
	{
		editCustomObject(mObjItem, 0);
	}

	/**
	 * Sets whether another 'EditView' activity has been opened from this one.
	 */
	public void setisOtherEditViewOpen(Boolean _isOtherEditViewOpen)
	{
		this._isOtherEditViewOpen = _isOtherEditViewOpen;
	}

	public Boolean getisOtherEditViewOpen()
	{
		return _isOtherEditViewOpen;
	}

	@Override
	public Integer getActivityID()
	{
		return _ActivityID;
	}

	@Override
	public void setMapView(View _mapView)
	{

	}

	@Override
	public View getMapView()
	{
		return null;
	}

	@Override
	public void setScrollSeleted(int scrollXSeleted, int scrollYSelected)
	{
		_scrollXSeleted = scrollXSeleted;
		_scrollYSelected = scrollYSelected;
	}

	public void setScrollXSeleted(int _scrollXSeleted)
	{
		this._scrollXSeleted = _scrollXSeleted;
	}

	public int getScrollXSeleted()
	{
		return _scrollXSeleted;
	}

	public void setScrollYSelected(int _scrollYSelected)
	{
		this._scrollYSelected = _scrollYSelected;
	}

	public int getScrollYSelected()
	{
		return _scrollYSelected;
	}

	/**
	 * For example, a screen height of 800 with fixed groups of 80 and tabs of 50 leaves 670.
	 */
	public int getEditContentViewHeight()
	{
		return _MaxScreenHeight - _fixedGroupHeight - _tabHeight;
	}

	/**
	 * Schedules each "action" child of the collection's "maintenance" node except the one named
	 * "replica". It returns true once the node was walked without error, even if no action was
	 * scheduled.
	 */
	public boolean createMaintenance()
	{
		XmlNodeList actions;
		XmlNode maintenance;
		XmlNode nd;
		boolean created = false;

		maintenance = _dataColl.GetNode("maintenance");

		if (maintenance != null)
		{
			try
			{
				actions = maintenance.getChildNodes();
				for(int i = 0; i < actions.count(); i++)
				{
					nd = actions.get(i);
					if( (TextUtils.equals("action", nd.getName())) && 
							!TextUtils.equals("replica",XmlUtils.GetNodeAttr(nd,"name")))
					{
						addTask(nd);
					}
				}

				created = true;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return created;
	}

	/**
	 * "period" is X for minutes, S for seconds and H for hours, defaulting to X; "frecuency"
	 * defaults to 300 and falls back to 300 when it is not a number. For example, 5 with H gives 5
	 * × 3,600,000 = 18,000,000 ms. Any other period letter schedules nothing, and an action
	 * without children is skipped.
	 */
	public void addTask(XmlNode ndAction)
	{
		boolean bRefresh;
		String period ;
		Long frecuency;

		if (ndAction == null || ndAction.getChildren() == null || ndAction.getChildren().size() == 0)
			return;

		bRefresh = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(ndAction,"refresh","false"),false);
		period = XmlUtils.GetNodeAttr(ndAction,"period","X");
		try
		{
			String sFrec = XmlUtils.GetNodeAttr(ndAction,"frecuency","300");
			frecuency = Long.valueOf(sFrec);
		}
		catch(Exception e)
        {
			frecuency = 300L;
		}
		if ("X".equals(period))
		{
			addTask(frecuency * 60 * 1000, ndAction, bRefresh);
		}
		else if ("S".equals(period))
		{
			addTask(frecuency * 1000, ndAction, bRefresh);
		}
		else if ("H".equals(period))
		{
			addTask(frecuency * 60 * 60 * 1000, ndAction, bRefresh);
		}
	}
	
	/**
	 * Actions need a name. A new action with the same name cancels the old one's pending run
	 * before it is posted after one full period.
	 */
	private void addTask(long period, XmlNode ndAction, boolean bRefresh)
	{
		MaintenanceAction action;
		String sName = XmlUtils.GetNodeAttr(ndAction,"name");
		
		if (!TextUtils.isEmpty(sName))
		{
			action = new MaintenanceAction(handler, _dataColl, ndAction, period, bRefresh);

			if (_maintenanceList == null)
			{
				_maintenanceList = new HashMap<String, MaintenanceAction>();
			}

			if (_maintenanceList.containsKey(sName))
			{
				handler.removeCallbacks(_maintenanceList.get(sName));
			}
			_maintenanceList.put(sName,action);
			
			handler.postDelayed(action, period);
		}
	}

	/**
	 * A task run on the handler's thread each period. It waits for scripts, runs the collection's
	 * maintenance action, opens any object the action left on the value stack, and posts itself
	 * again. Returning early because the app data, the company or the name is missing skips the
	 * repost and ends the cycle.
	 */
	public class MaintenanceAction implements Runnable
	{
		private long _period;
		final Handler _handler;
		private XmlNode _action;
		private Boolean _refresh;
		private XoneDataCollection _collMaintenance;

		public MaintenanceAction(Handler handler,XoneDataCollection dataColl, XmlNode ndAction, 
				long period, boolean bRefresh)
		{
			_period = period;
			_handler = handler;
			_action = ndAction;
			_refresh = bRefresh;
			_collMaintenance = dataColl;
		}

		public void run()
		{
			String sName;
			XoneDataObject objFireEvent;
			
			// When an action fails, the app error text, or the exception message when there is
			// none, is shown, and the action is still posted again.
			if (xoneApp.getApplication() == null || xoneApp.getApplication().appData() == null)
				return;
			
			try
			{
				if (xoneApp.getApplication().appData().getCurrentCompany() == null)
					return;

				sName = XmlUtils.GetNodeAttr(_action,"name");
				
				if (TextUtils.isEmpty(sName) || xoneApp.getApplication().appData() == null)
					return;

				while (xoneApp.getApplication().appData().IsScriptExecute())
				{
					try
					{
						Thread.sleep(100);
						if (xoneApp.getApplication().appData() == null)
							return;
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					Thread.yield();
				}
				if (xoneApp.getApplication().appData() == null)
					return;

				_collMaintenance.ExecuteCollAction("maintenance", sName);
				objFireEvent = (XoneDataObject)xoneApp.getApplication().appData().PopValue();
				if (objFireEvent != null)
				{
					xoneApp.getApplication().editCustomObject(objFireEvent);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				try
				{
					if (xoneApp.getApplication().appData() != null)
					{
						if (xoneApp.getApplication().appData().getError() != null)
						{
							xoneApp.getApplication().ShowMessageBox(0, "Maintenance Error",
									xoneApp.getApplication().appData().getError().getDescription(),"##DEFAULT##",null,1);
						}
						else
						{
							xoneApp.getApplication().ShowMessageBox(0, "Maintenance Error",
									ex.getMessage(),"##DEFAULT##",null,1);
						}
					}
				}
				catch(Exception ex2)
				{
					ex2.printStackTrace();
				}
			}

			// With "refresh" set, message REFRESH_VIEW follows each run.
			if (_refresh)
			{
				Message msg = _handler.obtainMessage();
				msg.arg1 = Utils.REFRESH_VIEW;
				_handler.sendMessage(msg);
			}

			_handler.postDelayed(this, _period);
		}
	}

	protected static boolean isRouteDisplayed()
	{
		return false;
	}

	@Override
	public Handler getHandler()
	{
		return handler;
	}

	@Override
	public void setRefreshChildren(boolean bRefreshChildren)
	{
		
	}

	@Override
	public void AnimateFrame(Context context, View v, IXoneObject objItem,
			String sFrame, boolean bDisableVisible, int nOldVisible)
	{
		
 	}

	@Override
	public void AnimateView(Context context, View v, String sAnimationIn, String sAnimationOut,
			boolean bDisableVisible, int nOldVisible, int nAnimationInDelay, int nAnimationOutDelay)
	{
		
	}

	@Override
	public void AnimateProp(Context context, View v, IXoneObject objItem, String sProp,
			boolean bDisableVisible, int nOldVisible)
	{
		
	}

	@Override
	public IXoneViewDispatcher getDispatcher()
	{
		return null;
	}
	
	/**
	 * Returns the base class's handler, which is separate from the handler field returned by
	 * getHandler.
	 */
	public Handler getSuperHandler()
	{
		return super.getHandler();
	}

	@Override
	public IXoneObject getCurrentXoneObject()
	{
		return _objItem;
	}
	
	/**
	 * Property managers cached by lower-case name, so each property keeps one manager for this
	 * view.
	 */
	private Hashtable<String,IRuntimePropertyManager> m_propManagers;
	private java.util.Hashtable<String,IRuntimeTypeInfo> m_lstTypeInfoList;

	/**
	 * Registers, by lower-case name, the functions scripts may call on this view and the
	 * parameters of each; only "sMode" and "sStrokeColor" are added with true as the last
	 * argument.
	 */
	private void CreateTypeInfoData()
	{
		m_lstTypeInfoList = new java.util.Hashtable<String,IRuntimeTypeInfo>();
		XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("Refresh",RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("PropName",1,false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US),ti);

		ti = new XoneVBSTypeInfoHolder("bind",RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("PropName",1,false);
		ti.AddParam("EventName",1,false);
		ti.AddParam("FunctionName",255,false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US),ti);

		ti = new XoneVBSTypeInfoHolder("setFocus",RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("PropName",1,false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US),ti);

		ti = new XoneVBSTypeInfoHolder("pickFile",RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("PropName",1,false);
		ti.AddParam("Extension",1,false);
		ti.AddParam("PictureOnly",1,false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US),ti);

		ti = new XoneVBSTypeInfoHolder("InjectJavascript",RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("WebPropName",1,false);
		ti.AddParam("Script",1,false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US),ti);

		ti = new XoneVBSTypeInfoHolder("DrawMapRoute",RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("sMapPropName",1,false);
		ti.AddParam("nDestinationLatitude",5,false);
		ti.AddParam("nDestinationLongitude",5,false);
		ti.AddParam("sSourceLatitude",5,false);
		ti.AddParam("sSourceLongitude",5,false);
		ti.AddParam("sMode",1,true);
		ti.AddParam("sStrokeColor",1,true);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US),ti);
	}

	@Override
	public String getName()
	{
		return "ViewEditObject";
	}

	@Override
	public String getDefaultMethod()
	{
		return "Refresh";
	}

	@Override
	public IRuntimeScope getScope()
	{
		return (_objItem == null) ? null : _objItem.getOwnerApp().getScope();
	}

	/**
	 * Names match without regard to case. "refresh" and "bind" work with no object; the other
	 * known names return null without one. Unknown names throw a script error with the current
	 * code line, but only when an object exists; without one they return null.
	 */
	@Override
	public Object Invoke(String FunctionName, int FunctionType, 
						 Object[] FunctionParams) throws Exception
	{
		Object result;
		String lowerName = FunctionName.toLowerCase(Locale.US);
		
		if (lowerName.equals("refresh"))
		{
			result = refresh(FunctionParams);
		}
		else if (lowerName.equals("bind"))
		{
			result = WrapBindFunction(FunctionParams);
		}
		else if (_objItem == null)
		{
			result = null;
		}
		else if (lowerName.equals("setfocus"))
		{
			result =  setFocus(FunctionParams);
		}
		else if (lowerName.equals("pickfile"))
		{
			result =  pickFile(FunctionParams);
		}
		else if (lowerName.equals("injectjavascript"))
		{
			result = injectJavascript(FunctionParams);
		}
		else if (lowerName.equals("drawmaproute"))
		{
			result =  drawMapRoute(FunctionParams);
		}
		else
		{
			throw new XoneScriptException("Funcion/Metodo/Propiedad '" + FunctionName + "' no implementada.",
										  -1,
										  _objItem.getOwnerApp().getCurrentCodeLine());
		}
		
		return result;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName)
	{
		String lowerName = ElementName.toLowerCase(Locale.US);
		return (m_lstTypeInfoList.containsKey(lowerName) ? 
				             m_lstTypeInfoList.get(lowerName) : null);
	}

	/**
	 * A manager is created, and given its parameters, only on the first request for a name. Later
	 * requests return the cached manager with the first call's parameters.
	 */
	@Override
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams)
			throws XoneScriptException
	{
		Object result;
		if (m_propManagers.containsKey(PropertyName.toLowerCase(Locale.US)))
		{
			result = m_propManagers.get(PropertyName.toLowerCase(Locale.US));
		}
		else
		{
			XoneVBSPropertyManager manager = 
					new XoneVBSPropertyManager(PropertyName,this,
											   _objItem.getOwnerApp(),
											   GetTypeInfo(PropertyName));			
			result = manager;
			manager.setParameters(PropertyParams);
			m_propManagers.put(PropertyName.toLowerCase(Locale.US), manager);
		}
		return result;
	}
	
	/**
	 * No arguments refresh everything. A single argument is split on commas, and several arguments
	 * are taken one per field. Names are cleaned and duplicates dropped, so refresh("A,B,A")
	 * refreshes A and B once each, in no fixed order. The field path returns -1 on failure, while
	 * the full refresh passes its exception on.
	 */
	@ScriptAllowed
	public int refresh(Object... FunctionParams)
		throws Exception
	{
		int result = 0;
		
		if ((FunctionParams == null) || (FunctionParams.length == 0))
		{
			doRefreshSync(null);
		}
		else
		{
			HashSet<String> sRefreshFields = new HashSet<String>();
			if(FunctionParams.length > 0)
			{
				if(FunctionParams.length == 1)
				{
					String[] sParamRefreshFields = StringUtils.SafeToString(FunctionParams[0]).split(",");
					
					for(String sParamRefreshField:sParamRefreshFields)
					{
						sRefreshFields.add(XoneGlobalUI.cleanScriptStringValue(sParamRefreshField));
					}
				}
				else
				{
					for(Object mFunctionParam:FunctionParams)
					{
						sRefreshFields.add(XoneGlobalUI.cleanScriptStringValue(
								StringUtils.SafeToString(mFunctionParam)));						
					}
				}
			}
			
			try
			{
				String[] sFinalRefreshFields = new String[sRefreshFields.size()];
				sRefreshFields.toArray(sFinalRefreshFields);
				doRefreshSync(sFinalRefreshFields);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				result = -1;
			}
		}
		
		return result;
	}
}
