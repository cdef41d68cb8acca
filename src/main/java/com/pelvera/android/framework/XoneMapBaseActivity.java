/*
 * Abstract activity base that connects the properties of a data object to pickers, choice lists,
 * map screens, barcode scanning, script nodes and store billing. Picker and list results go
 * through UpdateDataObjecValue, which stores the value on a new thread and may then run a script
 * node or ask for a refresh. Worker threads never change the UI themselves: they post messages to
 * the handler, whose handleMessage shows or dismisses the wait, progress and info dialogs and
 * calls abstract members such as Refresh, HandleErrors and ShowTabById. The fields _objItem,
 * _propSelected and _viewSelected name the current edit target, and onCreateDialog and
 * onPrepareDialog read them when a dialog is shown. Scripts register event callbacks through bind,
 * and getEventCallback reads them back.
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvera.android.billing.BillingService;
import com.pelvera.android.billing.ResponseHandler;
import com.pelvera.android.billing.XonePurchaseObserver;
import com.pelvera.android.framework.controls.XoneSlideControl;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mozilla.javascript.BaseFunction;

import xone.localization.utils.XoneFileManager;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.runtime.core.XoneGenericException;
import xone.utils.Base64;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Subclasses supply the abstract members at the end of the class, and the handler and dialogs here
 * call them. Examples are Refresh after a value change, HandleErrors for HANDLE_ERRORS,
 * finishEditViewActivity from the info dialog, and ShowTabById and showTabContent for tab
 * messages.
 */
@SuppressWarnings("rawtypes")
public abstract class XoneMapBaseActivity extends Activity implements
		IXoneActivity {

	/**
	 * _codeMessage, _titleMessage and _textMessage are filled by messages SHOW_INFO_MESSAGE and
	 * HANDLE_ERRORS before dialog SHOW_INFO_DIALOG is shown, because onCreateDialog and
	 * onPrepareDialog read them from here. A code of 0 gives the info icon, any other value the
	 * alert icon.
	 */
	public int _codeMessage = 0;
	public String _titleMessage = null;
	public String _textMessage = null;
	
	/**
	 * Both overloads are synchronized on the activity, like UpdateDataObjecValue and
	 * doRefreshSync, so the flag test, the flag write and the message posting cannot interleave
	 * between two worker threads.
	 */
	@Override
	public synchronized void setisExeScript(boolean _isExeScript,
			boolean bShowWaitDialog) {

		// A message goes out only when the flag actually flips, so calling twice with the same
		// value posts nothing. Messages START_EXECUTE_SCRIPT and STOP_EXECUTE_SCRIPT therefore
		// always alternate.
		if (this._isExeScript != _isExeScript) {

			this._isExeScript = _isExeScript;

			// The dialog is not touched here; START_EXECUTE_SCRIPT (show wait) or
			// STOP_EXECUTE_SCRIPT (dismiss wait) is posted to handler, and "showwait" is read with
			// a default of true.
			Message msg = handler.obtainMessage();

			if (_isExeScript)
				msg.what = Utils.START_EXECUTE_SCRIPT;
			else
				msg.what = Utils.STOP_EXECUTE_SCRIPT;

			Bundle data = new Bundle();
			data.putBoolean("showwait", bShowWaitDialog);

			msg.setData(data);

			handler.sendMessage(msg);
		}
	}
	
	@Override
	public synchronized void setisExeScript(boolean _isExeScript,
			boolean showWaitDialog, boolean showProgress) {

		// Same as the two-argument overload, but also passes "showprogress". When it is true,
		// message START_EXECUTE_SCRIPT opens the horizontal progress dialog
		// WAIT_PROGRESS_DIALOG_ID instead of spinner WAIT_DIALOG_ID.
		if (this._isExeScript != _isExeScript) {

			this._isExeScript = _isExeScript;

			Message msg = handler.obtainMessage();

			if (_isExeScript)
				msg.what = Utils.START_EXECUTE_SCRIPT;
			else
				msg.what = Utils.STOP_EXECUTE_SCRIPT;

			Bundle data = new Bundle();
			data.putBoolean("showwait", showWaitDialog);
			data.putBoolean("showprogress", showProgress);

			msg.setData(data);

			handler.sendMessage(msg);
		}
	}

	/**
	 * checkisRefresh polls this flag to wait until a script node it launched has cleared it again.
	 */
	@Override
	public boolean getisExeScript() {

		return _isExeScript;
	}

	@Override
	public void setPropSelected(String value) {

		_propSelected = value;
	}

	@Override
	public String getPropSelected() {

		return _propSelected;
	}

	/**
	 * The stored view decides where picker results go. An ICollectionListView receives values
	 * directly, and any other view has them written to _objItem under _propSelected.
	 */
	@Override
	public void setViewSelected(View value) {

		_viewSelected = value;
	}
	
	/**
	 * In this class, only the OK button of dialog SHOW_INFO_DIALOG reads _beforeEditOK and
	 * _ExitAfterError.
	 */
	public Boolean _beforeEditOK;
	public boolean _ExitAfterError;
	/**
	 * Set to true by START_EXECUTE_SCRIPT, SET_MAX_WAIT_DIALOG, UPDATE_WAIT_DIALOG and by creating
	 * or preparing a wait dialog. Only the STOP_EXECUTE_SCRIPT branch sets it back to false.
	 */
	public Boolean _isWaitDialog;

	@Override
	public void setPhotoPath(String _photoPath) {
		this._photoPath = _photoPath;
	}

	@Override
	public String getPhotoPath() {
		return _photoPath;
	}

	public XoneDataCollection _dataColl;
	/**
	 * Default edit target: picker dialogs, the slide dialog, the inline list and script nodes
	 * started from messages all work on this object.
	 */
	public XoneDataObject _objItem;
	/**
	 * Name of the property being edited on _objItem. It is read with _objItem when a dialog is
	 * built or a picked value is stored.
	 */
	public String _propSelected;
	public View _viewSelected;
	private String _photoPath;

	private boolean _isExeScript;

	/**
	 * Not assigned in this class. They are passed as the size bounds when applyFormatToMainEdit
	 * loads the background drawable.
	 */
	public int _MaxScreenHeight;
	public int _MaxScreenWidth;

	/**
	 * Returns the "contents" property of the field, which createMapViewFromContent uses as the
	 * name of a child collection. It returns null when the object or the property name is null.
	 */
	public static String getContentName(XoneDataObject objItem, String propName)
			throws Exception {

		if (objItem == null || propName == null)
			return null;

		return objItem.FieldPropertyValue(propName, "contents");
	}

	/**
	 * Copies optional map settings from the field's properties into the intent. Each setting has
	 * its own try, so a failure reading one still lets the later ones be added. Key
	 * "googlemaps-apikey" becomes extra "googlemap_key", "start-zoom" is always put with 16 passed
	 * as the fallback, and the two icon keys are added only when not empty.
	 */
	private static void addExtraInfoToMapView(XoneDataObject objItem,
			String propName, Intent intent) {

		try {

			String ApiKey = objItem.FieldPropertyValue(propName,
					"googlemaps-apikey");

			if (!TextUtils.isEmpty(ApiKey)) {
				
				intent.putExtra("googlemap_key",ApiKey);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			int zoom = NumberUtils.SafeToInt(objItem.FieldPropertyValue(
					propName, "start-zoom"), 16);

			intent.putExtra("start-zoom", zoom);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			String marker = objItem.FieldPropertyValue(propName, "marker-icon");
			if (!TextUtils.isEmpty(marker))
				intent.putExtra("marker-icon", marker);

			String myPoint = objItem
					.FieldPropertyValue(propName, "mypoint-icon");
			if (!TextUtils.isEmpty(myPoint))
				intent.putExtra("mypoint-icon", myPoint);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the coordinate, address and description lists for the map screen. It takes them
	 * either from the argument list of the method text or from the ";"-separated field properties,
	 * then starts XoneMapView with them.
	 */
	public void createMapViewFromButton(XoneDataObject objItem,
			String propName, String sMethod) {

		try {
			
			StringBuilder sbAux = new StringBuilder();

			String s = sMethod.trim();

			// The search for "(" starts at index 14, the length of "startnavigator". For
			// "startnavigator(40.4,-3.7)", start is 14 and end is 24, so coordparams becomes
			// ["40.4","-3.7"].
			int start = s.indexOf("(", "startnavigator".length());
			int end = s.indexOf(")", start);
			
			String[] coordparams = null;
			String[] addrparams = null;
			String[] descparams = null;
			
			// Without a "(" after the method name, start is -1. The lists then come from
			// properties coords-params, address-params and description-params, and addresses and
			// descriptions can only be given that way.
			if (start > 0 && start < end) {
				// Coords
				coordparams = s.substring(start + 1, end).split(",");
			} else {
				// Coords and addresses
				String coords = objItem.FieldPropertyValue(propName,
						"coords-params");

				String addrs = objItem.FieldPropertyValue(propName,
						"address-params");
				// Descriptions
				String descs = objItem.FieldPropertyValue(propName,
						"description-params");

				// Coordinates are split into a flat list where each latitude is followed by its
				// longitude. For example, "40.4;-3.7;41.3;2.1" gives two points.
				if (!TextUtils.isEmpty(coords))
					coordparams = coords.split(";");
				
				if (!TextUtils.isEmpty(addrs))
					addrparams = addrs.split(";");
				
				if (!TextUtils.isEmpty(descs))
					descparams = descs.split(";");
							
			}
			
			ArrayList<String> addrs = new ArrayList<String>();
			ArrayList<String> coords = new ArrayList<String>();
			ArrayList<String> desc = new ArrayList<String>();
			
			if (coordparams != null) {
				// Values are taken in pairs and joined with "##". Integer division drops an odd
				// last value: three values give one point, "a##b". Two values give a single entry
				// such as "40.4##-3.7".
				for(int i=0; i < coordparams.length / 2; i++) {
					
					sbAux.setLength(0);
					sbAux.append(coordparams[i*2])
					.append("##")
					.append(coordparams[i*2+1]);
					
					coords.add(sbAux.toString());
				}
			}
			
			// Addresses and descriptions are copied one per piece, independently of the
			// coordinates. The three lists can therefore have different lengths here.
			if (addrparams != null) {
				for(int i=0; i < addrparams.length; i++) {
					addrs.add(addrparams[i]);
				}
			}
			
			if (descparams != null) {
				for(int i=0; i < descparams.length; i++) {
					desc.add(descparams[i]);	
				}
			}
			
			// The map screen reads the three lists from extras "address", "coords" and
			// "descriptions". The map settings go in first through addExtraInfoToMapView.
			Intent intent = new Intent();

			addExtraInfoToMapView(objItem, propName, intent);

			intent.putExtra("address", addrs);
			intent.putExtra("coords", coords);
			intent.putExtra("descriptions", desc);

			intent.setClass(this.getApplicationContext(),
					com.pelvera.maps.XoneMapView.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one map entry per item of the child collection named by the field's "contents"
	 * property. The three lists stay index-aligned: entry i of each belongs to item i. Field names
	 * come from the props marked mapview-address, mapview-latitude and mapview-longitude, and
	 * every prop marked mapview-description adds a line. An empty contents name or a missing
	 * collection returns without starting anything.
	 */
	public void createMapViewFromContent(XoneDataObject objItem, String propName) {

		try {

			String contentName = getContentName(objItem, propName);

			if (TextUtils.isEmpty(contentName))
				return;

			XoneDataCollection coll = objItem.Contents(contentName);

			if (coll == null)
				return;

			ArrayList<String> addrs = new ArrayList<String>();
			ArrayList<String> coords = new ArrayList<String>();
			ArrayList<String> desc = new ArrayList<String>();
			StringBuilder aux = new StringBuilder();

			String spropAddr = XmlUtils.GetNodeAttr(coll.getProperties()
					.SelectSingleNode("prop", "mapview-address", "true"),
					"name");
			String spropLat = XmlUtils.GetNodeAttr(coll.getProperties()
					.SelectSingleNode("prop", "mapview-latitude", "true"),
					"name");
			String spropLong = XmlUtils.GetNodeAttr(coll.getProperties()
					.SelectSingleNode("prop", "mapview-longitude", "true"),
					"name");
			XmlNodeList spropDesc = coll.getProperties().SelectNodes("prop",
					"mapview-description", "true");

			// LoadAll runs only when the collection is not already fully loaded, so getCount and
			// get(i) below cover every item.
			if (!coll.getFull())
				coll.LoadAll();

			for (int i = 0; i < coll.getCount(); i++) {

				// Without a configured latitude or longitude field, every entry still gets a null
				// coordinate. This keeps the list the same length as addresses and descriptions.
				if (TextUtils.isEmpty(spropLat) || TextUtils.isEmpty(spropLong)) {
					coords.add(null);
				} else {
					Double dlat = coll.get(i).GetDblVal(spropLat);
					Double dlong = coll.get(i).GetDblVal(spropLong);

					// A value of 0 in either coordinate is taken as no position, so the entry is
					// null. For example, 40.4 and -3.7 give "40.4##-3.7", while 40.4 and 0 give
					// null.
					if (dlat == 0 || dlong == 0) {
						coords.add(null);
						
					} else {

						aux.setLength(0);
						aux.append(dlat.toString())
						   .append("##")
						   .append(dlong.toString());
						
						coords.add(aux.toString());
					}
				}

				addrs.add(coll.get(i).GetRawStringField(spropAddr));

				// aux is reused and cleared before each item's description, which joins the
				// description fields with "\n". For example, "Shop" and "Open 9-5" become
				// "Shop\nOpen 9-5".
				aux.setLength(0);

				for (int j = 0; j < spropDesc.count(); j++) {

					if (aux.length() > 0)
						aux.append("\n");

					aux.append(coll.get(i).GetRawStringField(
							XmlUtils.GetNodeAttr(spropDesc.get(j), "name")));
				}

				desc.add(aux.toString());
			}

			// Clear runs only after every value has been copied into the string lists that go into
			// the intent.
			coll.Clear();

			Intent intent = new Intent();

			addExtraInfoToMapView(objItem, propName, intent);

			intent.putExtra("address", addrs);
			intent.putExtra("coords", coords);
			intent.putExtra("descriptions", desc);

			intent.setClass(this.getApplicationContext(),
					com.pelvera.maps.XoneMapView.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks by reflection that XoneMapView is present. Any exception counts as absent, so
	 * createMapView shows the mapsnotfound message instead of starting a missing activity.
	 */
	private static boolean isMapsSupport() {

		Class cmap = null;
		boolean result = false;

		try {
			cmap = WrapReflection
					.checkIfClassExist("com.pelvera.maps.XoneMapView");
			if (cmap != null) {
				result = true;
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * A non-empty "method" property selects the button path, which parses coordinates from the
	 * method text or properties. Otherwise the content path reads the child collection. A missing
	 * maps class is reported through ErrorsJobs with code -1 via the handler.
	 */
	public void createMapView(XoneDataObject objItem, String propName) {

		try {
			
			if (!isMapsSupport()) {
				
				ErrorsJobs.ErrorMessage(handler, -1, "",getString(R.string.mapsnotfound));
				
			} else {
				
				String sMethod = objItem.FieldPropertyValue(propName, "method");

				if (!TextUtils.isEmpty(sMethod))
					createMapViewFromButton(objItem, propName, sMethod);
				else
					createMapViewFromContent(objItem, propName);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the text of the focused EditText (id R.id.edittext) into _objItem under _propSelected
	 * on the calling thread, unlike UpdateDataObjecValue, which uses a worker thread. It returns
	 * true when there is nothing to store or storing succeeds. When storing throws, it returns
	 * whatever ErrorsJobs.ErrorMessage returns.
	 */
	public boolean updateLastFoscusView() {

		boolean result = false;

		try {

			if (_viewSelected != null
					&& _viewSelected.getId() == R.id.edittext) {

				String sValue = ((EditText) _viewSelected).getText().toString();
				FrameworkUtils.setDataObjectValue(this, _objItem, _propSelected, sValue);
			}

			result = true;

		} catch (Exception e) {

			result = ErrorsJobs.ErrorMessage(handler, "", e, xoneApp
					.getAndroidFrameworkApplication().appData());
		}

		return result;
	}
	
	/**
	 * Sends a picked value either to the collection list view, when that is the selected view, or
	 * through UpdateDataObjecValue to the given object and property.
	 */
	private synchronized void setCurrentViewDataValue(XoneDataObject objItem, String sProp,
													  Object[] value, Boolean bForceRefresh) {
		
		if (_viewSelected instanceof ICollectionListView) {
		
			((ICollectionListView) _viewSelected).setCurrentViewDataValue(value, bForceRefresh);
			
		} else {
			
			UpdateDataObjecValue(objItem, sProp, value, bForceRefresh);
		}
	}
	
	/**
	 * Stores a file as Base64 text read from its absolute path. A null or missing file stores a
	 * single null value. If encoding throws, nothing is stored and the stack trace is printed.
	 */
	public synchronized void UpdateDataObjecValue(final XoneDataObject objItem, final String sProp,
			 final File value) {
		
		if (value != null && value.exists()) {

			try {
				UpdateDataObjecValue(objItem, sProp,
						new String[] { Base64.encodeFromFile(value
								.getAbsolutePath()) });
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			
			UpdateDataObjecValue(objItem, sProp, new Object[]{null});
		}
	}
	
	/**
	 * The String overloads wrap the value in a one-element array. The Object[] overload without a
	 * flag passes Boolean.FALSE, so only checkisRefresh can then cause a refresh.
	 */
	public synchronized void UpdateDataObjecValue(final XoneDataObject objItem,
			 final String sProp,  final String value) {

		UpdateDataObjecValue(objItem, sProp, new String[] { value });
	}
	
	public synchronized void UpdateDataObjecValue(final XoneDataObject objItem,
			 final String sProp,  final String value, final Boolean bForceRefresh) {

		UpdateDataObjecValue(objItem, sProp, new String[] { value }, bForceRefresh);
	}

	public synchronized void UpdateDataObjecValue(final XoneDataObject objItem,
			 final String sProp,  final Object[] value) {

		UpdateDataObjecValue(objItem, sProp, value, Boolean.FALSE);
	}
	
	/**
	 * Each call starts its own thread, so the lock covers only starting that thread, and two quick
	 * calls can store values at the same time. The thread shows the wait state, validates and
	 * stores the value, clears the wait state, then refreshes when checkisRefresh says so or
	 * bForceRefresh is true.
	 */
	public synchronized void UpdateDataObjecValue(final XoneDataObject objItem,
			final String sProp, final Object[] value,
			final Boolean bForceRefresh) {

		new Thread(new Runnable() {

			// Returns true when the prop is of type "NC" with "refresh" not false (default true),
			// or when both mapcol and mapfld are set. The "onchange" entries can also turn refresh
			// on, and an executenode entry turns it off. Null input or any exception returns
			// false.
			private Boolean checkisRefresh(XoneDataObject objItem, String sProp) {
				
				if (objItem == null || StringUtils.IsEmptyString(sProp)) {
					
					return false;
				}
				
				try {

					String sType = objItem.FieldPropertyValue(sProp, "type");
					String sOnRefresh = objItem.FieldPropertyValue(sProp,
							"onchange");

					Boolean refresh = false;

					if (StringUtils.StringsAreEqual(sType, "NC")
							&& StringUtils
									.ParseBoolValue(objItem.FieldPropertyValue(
											sProp, "refresh"), true))
						refresh = true;

					String sMapCol = objItem
							.FieldPropertyValue(sProp, "mapcol");
					String sMapFld = objItem
							.FieldPropertyValue(sProp, "mapfld");

					// For a mapped field without onchange, the props whose "linkedto" names this
					// prop are refreshed at once by name. Refresh is called here on the worker
					// thread, not through the handler.
					if (!TextUtils.isEmpty(sMapFld)
							&& !TextUtils.isEmpty(sMapCol)) {

						refresh = true;

						if (TextUtils.isEmpty(sOnRefresh)) {

							XmlNodeList lstLinked = objItem
									.getOwnerCollection()
									.getProperties()
									.SelectNodes("prop", "linkedto", sProp);

							if (lstLinked != null && lstLinked.count() > 0) {

								String[] refreshFields = new String[lstLinked
										.count()];
								for (int i = 0; i < lstLinked.count(); i++) {
									refreshFields[i] = lstLinked.get(i)
											.getAttrValue("name");
								}

								Refresh(true, refreshFields);
							}
						}
					}

					if (!TextUtils.isEmpty(sOnRefresh)) {

						// Each ";"-separated onchange entry is matched case-insensitively. For
						// "refresh(a,b);executenode(calc)", the first entry sets refresh and
						// refreshes the fields that Utils.getRefreshFields takes from it. The
						// second starts node "calc".
						String[] lstParams = sOnRefresh.split(";");

						for (int i = 0; i < lstParams.length; i++) {

							if (!TextUtils.isEmpty(sOnRefresh)) {

								if (lstParams[i].toLowerCase().indexOf(
										"refresh") >= 0) {

									refresh = true;
									if (lstParams[i].indexOf('(') > 0) {// Hay
																		// algun
																		// parametro
										Refresh(
												true,
												Utils.getRefreshFields(
														lstParams[i], true));
									}

									// Execute Node!!
								} else if (lstParams[i].toLowerCase()
										.indexOf("executenode") >= 0) {

									// open must be past index 10, after the 11 letters of
									// "executenode". For "executenode(calc)", open is 11 and close
									// is 16, so nodeName is "calc".
									int open = lstParams[i].indexOf("(");
									int close = lstParams[i].indexOf(")");

									if (open > 10 && open < close) {

										String nodeName = lstParams[i]
												.substring(open + 1, close);

										if (StringUtils
												.IsEmptyString(nodeName) == false) {// no

											// sea
											// nulo
											setisExeScript(true, true);

											// Launching a node turns refresh off, but a later
											// "refresh" entry in the same list can set it back to
											// true.
											refresh = false;

											new Thread(
													new EditViewExecuteNode(
															(xoneApp) getApplication(),
															XoneMapBaseActivity.this,
															objItem, handler,
															nodeName)).start();
										}
									}

									// Waits in 50 ms sleeps until the script flag is cleared, so
									// the refresh decision comes only after the node ends. When no
									// node was started, the flag is normally already false,
									// because run() clears it before calling this method.
									while (getisExeScript()) {

										try {
											Thread.sleep(50);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}

										Thread.yield();
									}
								}

							}
						}
					}

					return refresh.booleanValue();

				} catch (Exception e) {
					e.printStackTrace();

					return false;
				}
			}

			// The flag goes true before storing, so the wait dialog covers validation. It goes
			// false before checkisRefresh, because that method may set it again for a script node
			// and then waits for it to drop.
			public void run() {

				setisExeScript(true, true);

				try {
					// Validar y guardar el valor
					
					if (!FrameworkUtils.setDataObjectValue(XoneMapBaseActivity.this, objItem, sProp, value)) {
						// A rejected value ends the thread here, so no refresh is attempted.
						setisExeScript(false, true);
						return;
					}
				} catch (Exception e) {

					// A thrown exception is reported but does not return, so the refresh check
					// below still runs.
					ErrorsJobs.ErrorMessage(handler, "", e, ((xoneApp) getApplication())
							.appData());
				}

				setisExeScript(false, true);

				try {

					// A null bForceRefresh unboxes with a NullPointerException when checkisRefresh
					// returns false. The catch below prints it, and no refresh happens.
					if (checkisRefresh(objItem, sProp) == true
							|| bForceRefresh == true) {
						doRefreshSync();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Posts REFRESH_VIEW with no data, so Refresh(true, null) runs on the handler's thread.
	 */
	public synchronized void doRefreshSync() {

		// sendMessage only queues the message, so this returns before Refresh runs.
		Message msg = handler.obtainMessage();

		msg.what = Utils.REFRESH_VIEW;

		handler.sendMessage(msg);
	}

	/**
	 * Every message posted by this class goes through this handler. handleMessage gets the
	 * activity as reference, and several branches check it for null before use.
	 */
	final Handler handler = new WeakHandler(this);

	/**
	 * Being a static nested class, it holds no implicit reference to an enclosing activity
	 * instance. The activity is reached only through the reference argument.
	 */
	static class WeakHandler extends WeakReferenceHandler<XoneMapBaseActivity> {

		public WeakHandler(XoneMapBaseActivity reference) {
			super(reference);
		}

		@Override
		protected void handleMessage(XoneMapBaseActivity reference, Message msg) {

			String sRefreshFields[] = null;
			
			switch (msg.what) {
		
				// REFRESH_VIEW and REFRESH_VIEW_CUSTOM both refresh, with the optional
				// "refreshFields" array taken from the message data.
				case Utils.REFRESH_VIEW:
		
					// Si tiene elementos para hacer refresh
					if (reference != null) {
		
						// Message.getData creates an empty Bundle when none was set, so a message
						// from doRefreshSync gives a null array and Refresh(true, null).
						sRefreshFields = msg
								.getData()
								.getStringArray(
										"refreshFields");
		
						reference.Refresh(true, sRefreshFields);
					}
		
					break;
		
				case Utils.REFRESH_VIEW_CUSTOM:
		
					// Si tiene elementos para hacer refresh
					if (reference != null) {
		
						sRefreshFields = msg
								.getData()
								.getStringArray(
										"refreshFields");
		
						reference.Refresh(true, sRefreshFields);
					}
		
					break;
		
				// SHOW_TABBYID shows the tab group named "group" with the given transitions.
				// SHOW_TABCONTENT shows the tab content with a duration of -1.
				case Utils.SHOW_TABBYID: {
		
					String sGroup = msg.getData().getString("group");
		
					String inTransition = msg.getData().getString(
							"intransition");
					String outTransition = msg.getData().getString(
							"outtransition");
		
					// Bundle.getInt returns 0 for an absent key, so a missing duration arrives as
					// 0.
					int inTranDuration = msg
							.getData()
							.getInt("intransition_duration");
					int outTranDuration = msg
							.getData()
							.getInt("outtransition_duration");
		
					reference.ShowTabById(sGroup, inTransition, inTranDuration,
							outTransition, outTranDuration, null);
		
					break;
				}
					
				case Utils.SHOW_TABCONTENT: {
				
					String inTransition = msg.getData().getString("intransition");
					String outTransition = msg.getData().getString("outtransition");
					reference.showTabContent(false, inTransition, -1, outTransition, -1, null);
		
					break;
				}
		
				// START_EXECUTE_SCRIPT marks the wait state and shows spinner WAIT_DIALOG_ID, or
				// progress dialog WAIT_PROGRESS_DIALOG_ID when "showprogress" is set. It shows
				// neither when "showwait" is false.
				case Utils.START_EXECUTE_SCRIPT:
		
					try {
		
						// The flag is set before "showwait" is read, so it is true even when no
						// dialog is shown.
						reference._isWaitDialog = true;
		
						boolean bShowWaitDialog = msg
								.getData()
								.getBoolean("showwait", true);
		
						boolean bShowProgressDialog = msg
								.getData()
								.getBoolean("showprogress", false);
		
						if (bShowWaitDialog == true && reference != null) {
		
							if (bShowProgressDialog) {
		
								reference.showDialog(Utils.WAIT_PROGRESS_DIALOG_ID);
		
							} else
		
								reference.showDialog(Utils.WAIT_DIALOG_ID);
						}
		
					} catch (Exception e) {
					}
		
					break;
		
				case Utils.STOP_EXECUTE_SCRIPT:
		
					if (reference != null) {
		
						try {
							
							// Progress dialog WAIT_PROGRESS_DIALOG_ID is dismissed only if it
							// was created. Its progress is reset to 0, so the next show starts
							// empty.
							if (reference._progressWait != null)
							{
								// _progressWait is cleared before dismissing, so a later
								// UPDATE_WAIT_DIALOG only records progress and does not touch the
								// closed dialog. _currentMax is kept.
								reference._progressWait = null;
								reference._currentProgress = 0;
								reference.dismissDialog(Utils.WAIT_PROGRESS_DIALOG_ID);
							}
							
							// Android's dismissDialog throws when the dialog was never shown. The
							// empty catch absorbs that, and the finally still clears
							// _isWaitDialog.
							reference.dismissDialog(Utils.WAIT_DIALOG_ID);
		
						} catch (Exception e) {
		
						} finally {
		
							reference._isWaitDialog = false;
						}
		
					} else {
		
						// The activity is gone, so there is no wait flag left to clear.
					}
		
					break;
		
				// SET_MAX_WAIT_DIALOG stores the progress maximum. UPDATE_WAIT_DIALOG updates
				// title, message and progress.
				case Utils.SET_MAX_WAIT_DIALOG:
		
					try {
						
						reference._isWaitDialog = true;
		
						// The maximum is stored even when no progress dialog exists yet, so the
						// next update applies it.
						reference.setMaxWaitDialog(msg.getData().getInt("max"));
						
					} catch (Exception e) {
						e.printStackTrace();
					}
		
					break;
		
				case Utils.UPDATE_WAIT_DIALOG:
		
					try {
						
						reference._isWaitDialog = true;
		
						String sTitle = msg.getData().getString("title");
						String sMessage = msg.getData().getString("message");
						int value = msg.getData().getInt("value");
		
						reference.updateWaitDialog(sTitle, sMessage, value);
		
					} catch (Exception e) {
					}
		
					break;
		
				// HANDLE_ERRORS hands the message to HandleErrors. SHOW_INFO_MESSAGE shows it in
				// dialog SHOW_INFO_DIALOG.
				case Utils.HANDLE_ERRORS:
		
					// All three fields are filled before the call, so HandleErrors and any later
					// SHOW_INFO_DIALOG read the same code, title and text.
					reference._codeMessage = msg.getData().getInt("code");
					reference._titleMessage = msg.getData().getString("title");
					reference._textMessage = msg.getData().getString("message");
						
					reference.HandleErrors(reference._codeMessage, reference._titleMessage, reference._textMessage);
					
					break;
		
				case Utils.SHOW_INFO_MESSAGE:
		
					reference._codeMessage = msg.getData().getInt("code");
					reference._titleMessage = msg.getData().getString("title");
					reference._textMessage = msg.getData().getString("message");
					
					// The first showDialog builds the dialog in onCreateDialog. Each showDialog
					// runs onPrepareDialog, which sets icon, title and message again, so a reused
					// dialog shows the new text.
					reference.showDialog(Utils.SHOW_INFO_DIALOG);
					
					break;
					
				case Utils.START_BARCODE_SCANNER: {
					
					// A null codes array makes StartScanner do a plain Scan of the given type.
					String type = msg.getData().getString("barcode_type");
					String[] codes = msg.getData().getStringArray("barcode_tcodes");
		
					if (reference != null)
						reference.StartScanner(type, codes);
		
					break;
				}
		
				// GENERIC_EXECUTE_NODE runs the script node named in the message data, as
				// handled by doExecuteNodeFromMessage.
				case Utils.GENERIC_EXECUTE_NODE: {
					reference.doExecuteNodeFromMessage(msg);
		
					break;
				}
		
				default:

					break;
			}
		}
		
	}
	
	/**
	 * Splits the fixed value list with sep, used as a regular expression by String.split, into
	 * choice entries whose "id" is the position. For example, "Red,Green,Blue" gives {Red,0},
	 * {Green,1} and {Blue,2}.
	 */
	protected static void getMapCollFromValues(List<Map<String, Object>> lst,
			String sValues, String sep) throws Exception {

		try {

			String[] values = sValues.split(sep);

			for (int i = 0; i < values.length; i++) {

				Map<String, Object> temp = new HashMap<String, Object>();
				temp.put("title", values[i]);
				temp.put("id", i);
				lst.add(temp);
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Walks the collection with its browse cursor, stopping after 1000 rows or when the current
	 * item is null. Each row's "title" joins the listed fields and its "id" is the value of
	 * sMapFld. EndBrowse runs in finally, so the cursor is closed even when a row fails.
	 */
	protected static void getMapCollDataFromStartBrowse(XoneDataCollection coll,
			List<String> lstFields, List<Map<String, Object>> lst, String propSeparator,
			String sMapFld) throws Exception {

		try {

			String sMaxCombo = coll.CollPropertyValue("editinline-rows");

			if (TextUtils.isEmpty(sMaxCombo)) {
			}

			int nMax = 1000;

			try {
				nMax = Integer.valueOf(nMax);
			} catch (Exception e) {
			}

			coll.StartBrowse();

			for (int i = 0; coll.getCurrentItem() != null && i < nMax; i++) {

				XoneDataObject obj = coll.getCurrentItem();
				StringBuilder value = new StringBuilder();

				for (int j = 0; j < lstFields.size(); j++) {

					if (value.length() > 0) {

						// The separator rule: "##CARRETURN##" or an empty separator gives a
						// newline, and anything else is inserted as given. With " - ", fields
						// "Madrid" and "Spain" give "Madrid - Spain".
						if (TextUtils.equals(propSeparator, "##CARRETURN##")) {
							value.append("\n");
						} else if (!TextUtils.isEmpty(propSeparator)) {
							value.append(propSeparator);
						} else {
							value.append("\n");
						}
					}

					value.append(obj.GetRawStringField(lstFields.get(j)));
				}

				Object oFld = obj.get(sMapFld);

				Map<String, Object> temp = new HashMap<String, Object>();
				temp.put("title", value.toString());
				temp.put("id", oFld);

				lst.add(temp);
				coll.MoveNext();

			}

		} catch (Exception e) {
			throw e;
		} finally {

			if (coll != null)
				try {
					coll.EndBrowse();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Same row format as the browse version, but it loads the whole collection, has no row limit
	 * and has no cursor to close.
	 */
	protected static void getMapCollDataFromLoadAll(XoneDataCollection coll,
			List<String> lstFields, List<Map<String, Object>> lst,
			String propSeparator, String sMapFld) throws Exception {

		try {

			coll.LoadAll();

			for (int i = 0; i < coll.getCount(); i++) {

				XoneDataObject obj = coll.get(i);
				StringBuilder value = new StringBuilder();

				for (int j = 0; j < lstFields.size(); j++) {

					if (value.length() > 0) {

						if (TextUtils.equals(propSeparator, "##CARRETURN##")) {
							value.append("\n");
						} else if (!TextUtils.isEmpty(propSeparator)) {
							value.append(propSeparator);
						} else {
							value.append("\n");
						}
					}

					value.append(obj.GetRawStringField(lstFields.get(j)));
				}

				Object oFld = obj.get(sMapFld);

				Map<String, Object> temp = new HashMap<String, Object>();
				temp.put("title", value.toString());
				temp.put("id", oFld);

				lst.add(temp);

			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Builds the choice list for a linked field. The field needs "linkedfield" and "linkedto". The
	 * linkedto prop supplies either a fixed "mapcol-values" list or a "mapcol" collection,
	 * "mapfld" id field and optional "filter". The shown text comes from the collection's props
	 * with visible "15", or from the linkedfield when there are none. It returns null for missing
	 * settings, a missing collection, or any exception after posting the error.
	 */
	protected List<Map<String, Object>> getMapColData(XoneDataObject objItem,
			String FieldName) {

		List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();

		try {

			String sLinkedField = objItem.FieldPropertyValue(FieldName,
					"linkedfield");
			String sLinkedTo = objItem.FieldPropertyValue(FieldName, "linkedto");

			if (StringUtils.IsEmptyString(sLinkedField)
					|| StringUtils.IsEmptyString(sLinkedTo))
				return null;

			String sValues = objItem.FieldPropertyValue(sLinkedTo,
					"mapcol-values");

			if (!TextUtils.isEmpty(sValues)) {

				getMapCollFromValues(lst, sValues, ",");

			} else {

				String sMapCol = objItem.FieldPropertyValue(sLinkedTo, "mapcol");
				String sMapFld = objItem.FieldPropertyValue(sLinkedTo, "mapfld");
				String sFilter = objItem.FieldPropertyValue(sLinkedTo, "filter",
						false);

				// Si tien algo llenre
				if (!StringUtils.IsEmptyString(sMapCol)
						&& !StringUtils.IsEmptyString(sMapFld)) {

					// Obtener la colección
					XoneDataCollection coll = objItem.getOwnerCollection()
							.getOwnerApp().GetCollection(sMapCol);

					if (coll == null)
						return null;

					// The filter is prepared against objItem's values. It is set to null when
					// empty, so a filter left on the collection by an earlier call is not kept.
					if (!StringUtils.IsEmptyString(sFilter)) {
						coll.setFilter(objItem.PrepareSqlString(sFilter));
					} else {
						coll.setFilter(null);
					}

					ArrayList<String> lstFields = new ArrayList<String>();
					XmlNodeList lstVisible = coll.getProperties()
							.SelectNodes("prop", "visible", "15");

					if (lstVisible == null) {

						lstFields.add(sLinkedField);

					} else {

						if (lstVisible.count() == 0) {
							lstFields.add(sLinkedField);
						} else {
							for (int i = 0; i < lstVisible.count(); i++) {
								lstFields.add(lstVisible.get(i).getAttrValue(
										"name"));
							}
						}
					}

					String propSeparator = objItem.FieldPropertyValue(
							FieldName, "showinline-prop-separator");

					/* Obtener los datos de la collection */
					if (StringUtils.ParseBoolValue(coll
							.CollPropertyValue("loadall"), false)) {
						getMapCollDataFromLoadAll(coll, lstFields, lst,
								propSeparator, sMapFld);
					} else {
						getMapCollDataFromStartBrowse(coll, lstFields, lst,
								propSeparator, sMapFld);
					}

					lstFields.clear();
					
					if (lstVisible != null)
						lstVisible.clear();

				} else {
					lst = null;
				}
			}

		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(handler, "", e, xoneApp.getAndroidFrameworkApplication().appData());
			lst = null;
		}

		return lst;

	}

	/**
	 * The collection's "screen-orientation" wins, and the application-wide orientation is used
	 * only when it is empty. A null object or missing application returns without change.
	 */
	protected void setForceScreenOrientation(XoneDataObject _objItem) {

		if (_objItem == null
				|| xoneApp.getAndroidFrameworkApplication() == null)
			return;

		String screenOrientation;

		screenOrientation = _objItem.getOwnerCollection().CollPropertyValue(
				"screen-orientation");

		if (TextUtils.isEmpty(screenOrientation))
			screenOrientation = xoneApp.getAndroidFrameworkApplication()
					.getScreenOrientation();

		ControlsUtils.setScreenOrientation(this, screenOrientation);
	}

	protected void applyTransitionInActivity() {
	}

	/**
	 * Set by applyFormatToMainEdit. It lets setWaitLoading show the loading layer only when that
	 * call asked for it.
	 */
	protected boolean _showWait;

	/**
	 * The layer is visible only when bVisible and _showWait are both true. For example,
	 * setWaitLoading(true) after applyFormatToMainEdit(img, false) hides it.
	 */
	protected void setWaitLoading(boolean bVisible) {

		View ly = null;

		ly = findViewById(R.id.editviewlyloading);

		if (ly != null)
			ly.setVisibility(((bVisible == true) && (_showWait == true)) ? View.VISIBLE
					: View.GONE);

	}

	/**
	 * Clears the main frame background and hides the loading layer whatever _showWait holds.
	 */
	protected void endLoadingMainEdit() {

		View v = findViewById(R.id.editmainframe);

		if (v != null)
			v.setBackgroundDrawable(null);

		View ly = null;

		ly = findViewById(R.id.editviewlyloading);

		if (ly != null)
			ly.setVisibility(View.GONE);
	}

	/**
	 * _showWait is stored first, even when there is no image or no frame. The image path is
	 * resolved against the app name and execution path, localized, and loaded within
	 * _MaxScreenWidth by _MaxScreenHeight. A load failure leaves the background unchanged.
	 */
	protected void applyFormatToMainEdit(String imgBk, boolean showWait) {

		View view = findViewById(R.id.editmainframe);

		_showWait = showWait;

		if (!TextUtils.isEmpty(imgBk) && view != null) {

			Drawable dr = null;

			try {
				dr = xoneApp
						.getAndroidFrameworkApplication()
						.loadExternalFixedDrawableFile(
								this,
								XoneFileManager.getLocaleFileName(this,
										Utils.getAbsolutePath(xoneApp
												.getAndroidFrameworkApplication()
												.getAppName(), xoneApp
												.getAndroidFrameworkApplication()
												.getExecutionPath(), imgBk,
												false,
												2),
										xoneApp.getAndroidFrameworkApplication()
												.useTranslation()),
								0,
								_MaxScreenWidth,
								_MaxScreenHeight);

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (dr != null)
				view.setBackgroundDrawable(dr);
		}
	}

	private boolean isContentSelected() {

		return (_viewSelected instanceof ICollectionListView);
	}

	/**
	 * With fixed "mapcol-values", the picked entry's "title" text is stored in FieldName itself
	 * with a forced refresh. With a mapped collection, the entry's id, from a Map "id" or
	 * ListItemProperties.getID, is stored in the linkedto prop instead, without forcing. An item
	 * of another type stores null in that case.
	 */
	@SuppressWarnings("unchecked")
	public void setMapValueFromAdapter(BaseAdapter adap, XoneDataObject objItem, String FieldName,
									   int position) {

		try {

			if (adap == null || objItem == null
					|| StringUtils.IsEmptyString(FieldName))
				return;

			String sLinkedField = objItem.FieldPropertyValue(FieldName,
					"linkedfield");
			String sLinkedTo = objItem.FieldPropertyValue(FieldName, "linkedto");

			if (StringUtils.IsEmptyString(sLinkedField) || StringUtils.IsEmptyString(sLinkedTo))
				return;

			String sValues = objItem.FieldPropertyValue(sLinkedTo, "mapcol-values");

			if (!TextUtils.isEmpty(sValues)) {

				Object item = adap.getItem(position);
				
				if (item instanceof Map) {

					Map<String, Object> temp = (Map<String, Object>) item;
					
					if (isContentSelected()) {
						
						((ICollectionListView) _viewSelected).setCurrentViewDataValue(new Object[] {
								temp.get("title")}, Boolean.TRUE);
						
					} else {
						
						UpdateDataObjecValue(objItem, FieldName, new Object[] {
								temp.get("title")}, Boolean.TRUE);
					}
				}

			} else {

				String sMapCol = objItem.FieldPropertyValue(sLinkedTo, "mapcol");
				String sMapFld = objItem.FieldPropertyValue(sLinkedTo, "mapfld");

				// Si tien algo llenre
				if (!StringUtils.IsEmptyString(sMapCol)
						&& !StringUtils.IsEmptyString(sMapFld)) {

					Object o = null;

					Object item = adap.getItem(position);

					if (item instanceof Map) {

						Map<String, Object> temp = (Map<String, Object>) item;

						o = temp.get("id");

					} else if (item instanceof ListItemProperties) {

						ListItemProperties temp = (ListItemProperties) item;
						o = temp.getID();

					}

					// The collection list view takes the target property name here, because the id
					// goes to sLinkedTo and not to the displayed field.
					if (isContentSelected()) {
						
						((ICollectionListView) _viewSelected)
								.setCurrentViewDataValue(sLinkedTo,
										new Object[] { o }, Boolean.TRUE);
						
					} else {
						
						UpdateDataObjecValue(objItem, sLinkedTo, new Object[]{o});
					}
				}
			}

		} catch (Exception ex) {
			ErrorsJobs.ErrorMessage(handler, "", ex, ((xoneApp) getApplication()).appData());
		}
	}

	/**
	 * Stores the slide choice like the inline list does.
	 */
	public void selectSlideItem(BaseAdapter adap, XoneDataObject objItem, String FieldName,
			int position) {

		try {

			setMapValueFromAdapter(adap, objItem, FieldName, position);

		} catch (Exception ex) {

			ErrorsJobs.ErrorMessage(handler, "", ex, ((xoneApp) getApplication()).appData());

		} finally {

			// Runs in finally, so slide dialog SLIDEVIEW_DIALOG_ID closes even when storing
			// fails.
			dismissDialog(Utils.SLIDEVIEW_DIALOG_ID);
		}

	}

	/**
	 * Builds the inline choice dialog with a search box, always for _objItem and _propSelected,
	 * not for a collection list selection. It returns null when getMapColData gives no list.
	 */
	private AlertDialog createCustomEditInline() throws Exception {

		String sTitle = _objItem.PropertyTitle(_propSelected);
		AlertDialog inlineDialog = null;

		List<Map<String, Object>> mapList = getMapColData(_objItem, _propSelected);

		if (mapList != null) {

			AlertDialog.Builder bld = new AlertDialog.Builder(this);

			bld.setCancelable(true).setOnCancelListener(
					new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {

							dialog.dismiss();
							// The dialog is removed, not just dismissed, so the next
							// onCreateDialog(EDITINLINE_DIALOG_ID) rebuilds the list from current
							// data.
							removeDialog(Utils.EDITINLINE_DIALOG_ID);
						}

					});

			LinearLayout ln = (LinearLayout) View.inflate(this,
					R.layout.editinlinecustom, null);

			TextView txt = (TextView) ln.findViewById(R.id.editinlinetitle);
			txt.setText(sTitle);

			final EditText txtinput = (EditText) ln
					.findViewById(R.id.editinlineinput);
			// The cursor is hidden, and the soft keyboard opens only through the keyboard button
			// below.
			txtinput.setCursorVisible(false);

			ImageButton bt = (ImageButton) ln
					.findViewById(R.id.editinlinekeyboardbt);

			final ListView lst = (ListView) ln
					.findViewById(R.id.editinlinelistview);

			bt.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(txtinput, InputMethodManager.SHOW_IMPLICIT);
				}
			});

			bld.setView(ln);

			lst.setAdapter(new SimpleAdapter(this, mapList,
					R.layout.simple_list_item_1, new String[] { "title" },
					new int[] { android.R.id.text1 }));

			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> lAdapter, View v,
						int position, long id) {

					try {

						// After storing, the dialog is dismissed and removed, so the next opening
						// rebuilds the list from current data.
						setMapValueFromAdapter((SimpleAdapter) lAdapter
								.getAdapter(), _objItem, _propSelected,
								position);

						dismissDialog(Utils.EDITINLINE_DIALOG_ID);
						removeDialog(Utils.EDITINLINE_DIALOG_ID);

						if (_viewSelected != null) {

							InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(
									_viewSelected.getWindowToken(), 0);
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			// Type-ahead: each text change scrolls the list to the first entry whose title starts
			// with the typed text. An empty text leaves the list where it is.
			txtinput.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(java.lang.CharSequence s, int start,
						int before, int count) {

					String buf = s.toString();

					if (!TextUtils.isEmpty(buf)) {

						ListAdapter adapter = lst.getAdapter();

						Object FieldValue = null;

						for (int i = 0; i < adapter.getCount(); i++) {

							Object item = adapter.getItem(i);

							if (item instanceof Map) {

								FieldValue = ((Map) item).get("title");

							} else if (item instanceof ListItemProperties) {

								ListItemProperties temp = (ListItemProperties) item;
								FieldValue = temp.getsID();

							}

							// Titles and the typed text are both lowercased, so "ro" and "Ro"
							// both select "Rome". Only the first match is selected.
							if (FieldValue instanceof String
									&& ((String) FieldValue)
											.toLowerCase()
											.startsWith(buf.toLowerCase())) {
								
								lst.setSelection(i);
								return;
							}
						}
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void afterTextChanged(Editable s) {
				}
			});

			inlineDialog = bld.create();
		}

		return inlineDialog;
	}

	/**
	 * Dialog ids: DATE_DIALOG_ID and 2003 date, TIME_DIALOG_ID time, EDITINLINE_DIALOG_ID inline
	 * picker, SLIDEVIEW_DIALOG_ID slide, WAIT_DIALOG_ID spinner wait, SHOW_INFO_DIALOG message,
	 * WAIT_PROGRESS_DIALOG_ID progress wait. A null return means the dialog could not be built.
	 */
	protected Dialog onCreateDialog(int id) {

		switch (id) {

			case Utils.DATE_DIALOG_ID:

				try {

					Calendar c = Calendar.getInstance();

					// The date starts at today. For DATE_DIALOG_ID, onPrepareDialog then applies
					// the prop's value each time the dialog is shown.
					return new DatePickerDialog(this, mDateSetListener, c
							.get(Calendar.YEAR),
							c.get(Calendar.MONTH), c
									.get(Calendar.DAY_OF_MONTH));
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;

			// The picker starts at the current time, or at the hour and minute read from the
			// selected view's text when both parts are 0 or more. A view that is not a TextView
			// fails the cast inside the inner try, and the current time is kept.
			case Utils.TIME_DIALOG_ID:

				try {

					Calendar c = Calendar.getInstance();

					try {

						if (_viewSelected != null) {

							StringBuilder sTime = new StringBuilder(
									((TextView) _viewSelected).getText());

							if (sTime.length() > 0) {

								String stmp = sTime.toString();
								int nHour = Utils.getTimePartFromString(stmp, Utils.HOUR);
								int nMinute = Utils.getTimePartFromString(stmp,	Utils.MINUTE);

								if (nHour >= 0 && nMinute >= 0) {
									c.set(Calendar.HOUR_OF_DAY, nHour);
									c.set(Calendar.MINUTE, nMinute);
								}
							}
						}

					} catch (Exception ex) {
					}

					// onPrepareDialog sets the time again with HOUR_OF_DAY before every show.
					return new TimePickerDialog(this, mTimeSetListener, c
							.get(Calendar.HOUR),
							c.get(Calendar.MINUTE), true);
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;

			case Utils.EDITINLINE_DIALOG_ID:

				try {
					
					return createEditInlineDialog();
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;

			// onPrepareDialog has no branch for 2003, so this picker is not moved to the prop's
			// value and shows the date it was created with.
			case 2003:

				try {

					Calendar c = Calendar.getInstance();

					return new DatePickerDialog(this, mDateSetListener, c
							.get(Calendar.YEAR),
							c.get(Calendar.MONTH), c
									.get(Calendar.DAY_OF_MONTH));
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;

			// The dialog is created empty, and onPrepareDialog fills in its title and slide
			// control before each show.
			case Utils.SLIDEVIEW_DIALOG_ID:

				try {

					Dialog dlg = new Dialog(this);

					dlg.setCancelable(true);

					return dlg;
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;

			case Utils.WAIT_DIALOG_ID:

				try {

					// The wait flag is set here too, so it also holds when the dialog is created
					// outside message START_EXECUTE_SCRIPT.
					_isWaitDialog = true;

					// The spinner cannot be cancelled by the user. In this class it closes only
					// through dismissDialog in the STOP_EXECUTE_SCRIPT branch.
					ProgressDialog pg = new ProgressDialog(this);

					pg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pg.setMessage(null);
					pg.setTitle(null);
					pg.setCancelable(false);

					return (Dialog) pg;
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;

			case Utils.SHOW_INFO_DIALOG:
			
				try {
					
					AlertDialog.Builder bld = new AlertDialog.Builder(this);

					if (_codeMessage == 0)
						bld.setIcon(android.R.drawable.ic_dialog_info);
					else
						bld.setIcon(android.R.drawable.ic_dialog_alert);
			
					if (!StringUtils.IsEmptyString(_titleMessage))
						bld.setTitle(_titleMessage);
					
					bld.setMessage(_textMessage);

					bld.setCancelable(false);
					
					bld.setPositiveButton(getString(R.string.aceptar),
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
			
								// The message fields are cleared on OK, before the check below, so
								// the next message must fill them again.
								_codeMessage = 0;
								_titleMessage = null;
								_textMessage = null;
								dialog.dismiss();
							
								// After a failed before-edit, or when _ExitAfterError is set, OK
								// closes the edit view with result ACTIVITY_RESULT_CODE_ERROR.
								// _beforeEditOK must be non-null here.
								if (_beforeEditOK == false || _ExitAfterError == true) {
									finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_ERROR);
								}
	                        }
	                }); 
					return bld.create();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			
				break;
			
			case Utils.WAIT_PROGRESS_DIALOG_ID:

				try {

					_isWaitDialog = true;

					// Kept in _progressWait so messages UPDATE_WAIT_DIALOG and SET_MAX_WAIT_DIALOG
					// can update it later.
					_progressWait = new ProgressDialog(this);

					_progressWait.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					_progressWait.setProgress(0);
					_progressWait.setMessage("");
					_progressWait.setTitle(null);
					_progressWait.setCancelable(false);

					return (Dialog) _progressWait;

				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;
			
			default:
				break;
		}

		// Reached for an unknown id or when building the dialog threw.
		return null;
	}

	/**
	 * The target is the selected object and property of a collection list view when that is the
	 * selected view, otherwise _objItem and _propSelected. "showinline-keyboard" true switches to
	 * the searchable dialog. Otherwise a single-choice list with no preselected row (-1) is built.
	 * It returns null when there is no choice list.
	 */
	private Dialog createEditInlineDialog() throws Exception {

		final XoneDataObject objItem;
		final String sProp;

		if (_viewSelected instanceof ICollectionListView) {

			ICollectionListView lsContent = (ICollectionListView) _viewSelected;
			objItem = (XoneDataObject) lsContent.getSelectedObject();
			sProp = lsContent.getSelectedProperty();

		} else {
			objItem = _objItem;
			sProp = _propSelected;
		}

		AlertDialog inlineDialog = null;

		if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "showinline-keyboard"), false)) {

			inlineDialog = createCustomEditInline();

		} else {
			String sTitle = objItem.PropertyTitle(sProp);

			List<Map<String, Object>> mapList = getMapColData(objItem, sProp);

			if (mapList != null) {

				AlertDialog.Builder bld = new AlertDialog.Builder(this);

				bld.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {

						dialog.dismiss();
						removeDialog(Utils.EDITINLINE_DIALOG_ID);
					}

				}).setSingleChoiceItems(
						new SimpleAdapter(this, mapList, R.layout.simple_list_item_1,
								new String[] { "title" }, new int[] { android.R.id.text1 }), -1,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,	int which) {

								try {

									XoneDataObject objItem;
									String sProp;

									// The target is read again at click time, so a selection that
									// changed after the dialog was built gets the value.
									if (_viewSelected instanceof ICollectionListView) {

										ICollectionListView lsContent = (ICollectionListView) _viewSelected;
										objItem = (XoneDataObject) lsContent.getSelectedObject();
										sProp = lsContent.getSelectedProperty();

									} else {
										objItem = _objItem;
										sProp = _propSelected;
									}

									setMapValueFromAdapter(
											(SimpleAdapter) ((AlertDialog) dialog).getListView().getAdapter(),
											objItem, sProp,	which);

									dialog.dismiss();

									removeDialog(Utils.EDITINLINE_DIALOG_ID);

									if (_viewSelected != null) {

										InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										inputMethodManager.hideSoftInputFromWindow(_viewSelected.getWindowToken(), 0);
									}

								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}).setTitle(sTitle);

				inlineDialog = bld.create();
			}
		}

		return (Dialog) inlineDialog;
	}

	/**
	 * Runs before every display of a managed dialog, so it loads the current values into a dialog
	 * that onCreateDialog may have built earlier.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {

			case Utils.TIME_DIALOG_ID:

				try {

					Calendar c = Calendar.getInstance();

					try {

						if (_viewSelected != null) {

							StringBuilder sTime = new StringBuilder(
									((TextView) _viewSelected).getText());

							if (sTime.length() > 0) {

								String stmp = sTime.toString();

								int nHour = Utils.getTimePartFromString(stmp, Utils.HOUR);
								int nMinute = Utils.getTimePartFromString(stmp,	Utils.MINUTE);

								if (nHour >= 0 && nMinute >= 0) {
									c.set(Calendar.HOUR_OF_DAY, nHour);
									c.set(Calendar.MINUTE, nMinute);
								}
							}
						}

					} catch (Exception ex) {
					}

					// HOUR_OF_DAY keeps the 24-hour value, so "18:30" shows as 18 and not 6.
					final int hour = c.get(Calendar.HOUR_OF_DAY);
					final int minute = c.get(Calendar.MINUTE);

					((TimePickerDialog) dialog).updateTime(hour, minute);

				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;

			// Starts at today, then takes the prop's value when it is a Date, a Calendar or a
			// String. A String is parsed with the format that Utils.getCorrectFormatFromStringDate
			// picks for it. A parse failure is swallowed, and the picker keeps today.
			case Utils.DATE_DIALOG_ID:

				try {

					Calendar c = Calendar.getInstance();

					try {
						
						if (_propSelected != null && _objItem != null) {
							
							Object value = _objItem.get(_propSelected);

							if (value != null) {
							
								if (value instanceof Date) {
									c.setTime((Date) value);
								} else if (value instanceof Calendar) {
									c = (Calendar) value;
								} else if (value instanceof String) {
								
									SimpleDateFormat format = new SimpleDateFormat(
											Utils.getCorrectFormatFromStringDate((String) value));
									
									c.setTime(format.parse((String) value));
								}
							}
						}

					} catch (Exception ex) {
					}

					((DatePickerDialog) dialog).updateDate(c
							.get(Calendar.YEAR), c.get(Calendar.MONTH), c
							.get(Calendar.DAY_OF_MONTH));
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;

			// A new slide control is built on every show, so it reflects the current _objItem and
			// _propSelected.
			case Utils.SLIDEVIEW_DIALOG_ID:

				try {

					LinearLayout slide = new XoneSlideControl(this,
							(xoneApp) getApplication(), _objItem, _propSelected,
							true);

					String title = _objItem.PropertyTitle(_propSelected);

					dialog.setTitle(title);
					dialog.setContentView(slide, new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.FILL_PARENT,
							FrameLayout.LayoutParams.WRAP_CONTENT));
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			
			case Utils.SHOW_INFO_DIALOG:
				
				try {
					if (_codeMessage == 0)
						((AlertDialog) dialog).setIcon(android.R.drawable.ic_dialog_info);
					else
						((AlertDialog) dialog).setIcon(android.R.drawable.ic_dialog_alert);
			
					if (!StringUtils.IsEmptyString(_titleMessage))
						((AlertDialog) dialog).setTitle(_titleMessage);
					
					((AlertDialog) dialog).setMessage(_textMessage);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
				
			case Utils.WAIT_PROGRESS_DIALOG_ID:

				try {
					
					_isWaitDialog = true;
					
					// The dialog is captured again, because STOP_EXECUTE_SCRIPT sets _progressWait
					// to null. Progress restarts from _currentProgress rather than 0.
					_progressWait = (ProgressDialog)dialog;
					
					_progressWait.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					_progressWait.setProgress(_currentProgress);
					_progressWait.setMessage("");
					_progressWait.setTitle(null);
					_progressWait.setCancelable(false);
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;
			
			default:
				
				break;
		}
	}

	/**
	 * Stores the picked date formatted for the locale, together with the text of the sibling time
	 * view R.id.edittimetext in the same LinearLayout. A collection list view gets only the date,
	 * with a null time. The field text is set directly only when the prop has no "onchange". After
	 * success, the dialog is dismissed and removed, so the next opening is rebuilt.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			try {

				if (_viewSelected != null) {

					Calendar c = Calendar.getInstance();
					// Both DatePicker and Calendar count months from 0, so picking 5 March passes
					// 2 and sets March.
					c.set(year, monthOfYear, dayOfMonth);

					StringBuilder sTmp = new StringBuilder(Utils
							.getDateFormatLocale(XoneMapBaseActivity.this, c));

					StringBuilder sTime = new StringBuilder(
							((TextView) ((LinearLayout) _viewSelected
									.getParent()).findViewById(R.id.edittimetext))
									.getText());

					if (_viewSelected instanceof ICollectionListView) {

						((ICollectionListView) _viewSelected)
								.setCurrentDateTimeValue(sTmp.toString(), null, false);
						
					} else {

						if (_propSelected != null) {

							setCurrentViewDataValue(_objItem, _propSelected,
									new String[] { sTmp.toString(), sTime.toString() }, false);
						} else {

							ErrorsJobs.ErrorMessage(handler, -1, "Propiedad no seteada",
								"No se ha encontrado valor para propSelected");
						}

						if (StringUtils.IsEmptyString(_objItem
								.FieldPropertyValue(_propSelected, "onchange")))
							((TextView) _viewSelected).setText(sTmp.toString());
					}
				}

			} catch (Exception ex) {

				ErrorsJobs.ErrorMessage(handler, "", ex, xoneApp
						.getAndroidFrameworkApplication().appData());
				// Returning here skips the dismissal below, so the picker stays open after an
				// error.
				return;
			}

			try {
				dismissDialog(Utils.DATE_DIALOG_ID);
				removeDialog(Utils.DATE_DIALOG_ID);

			} catch (Exception e) {
			}
		}
	};

	/**
	 * Formats the time as zero-padded "HH:mm", so 9 and 5 become "09:05". A time-only prop, whose
	 * type starts with "T" and whose mask is "Hh#:#Mm", stores just that text. Any other prop
	 * stores the text of the sibling date view R.id.editdatetext plus the time.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			try {

				if (_viewSelected != null) {

					StringBuilder sTmp = new StringBuilder();
					sTmp.append(Utils.ceroLeftPaddingString(String
							.valueOf(hourOfDay), 2));
					sTmp.append(":");
					sTmp.append(Utils.ceroLeftPaddingString(String
							.valueOf(minute), 2));

					if (_viewSelected instanceof ICollectionListView) {

						((ICollectionListView) _viewSelected)
								.setCurrentDateTimeValue(null, sTmp.toString(), false);
						
					} else {

						if (_propSelected != null) {

							Boolean bOnlyTime = _objItem
									.FieldPropertyValue(_propSelected, "type")
									.startsWith("T")
									&& StringUtils.StringsAreEqual("Hh#:#Mm",
											_objItem.FieldPropertyValue(
													_propSelected, "mask"));

							if (bOnlyTime) {
								
								setCurrentViewDataValue(_objItem, _propSelected,
										new String[] { sTmp.toString() }, false);
								
							} else {

								StringBuilder sDate = new StringBuilder(
										((TextView) ((LinearLayout) _viewSelected
												.getParent())
												.findViewById(R.id.editdatetext))
												.getText());

								setCurrentViewDataValue(_objItem, _propSelected,
										new String[] { sDate.toString(), sTmp.toString() }, false);
							}

							if (StringUtils.IsEmptyString(_objItem
									.FieldPropertyValue(_propSelected, "onchange")))
								((TextView) _viewSelected).setText(sTmp.toString());
						}
					}
				}

			} catch (Exception ex) {

				ErrorsJobs.ErrorMessage(handler, "", ex, xoneApp
						.getAndroidFrameworkApplication().appData());
				return;
			}

			try {
				
				dismissDialog(Utils.TIME_DIALOG_ID);
				removeDialog(Utils.TIME_DIALOG_ID);
				
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * Holds the progress dialog between creation or preparation and STOP_EXECUTE_SCRIPT, and is
	 * null otherwise. Updates sent while it is null are only recorded.
	 */
	private ProgressDialog _progressWait;
	
	/**
	 * _currentProgress is restored when the dialog is shown again. A _currentMax of -1 means no
	 * maximum has been set.
	 */
	private int _currentProgress;
	private int _currentMax = -1;
	
	private void setMaxWaitDialog(int max) {
		_currentMax = max;
		if (_progressWait != null)
			_progressWait.setMax(max);
	}
	
	/**
	 * Progress is recorded even without a dialog. When no maximum was set, the bar uses 100, so
	 * value 40 shows as 40 of 100. After SET_MAX_WAIT_DIALOG with 200, it shows 40 of 200.
	 */
	private void updateWaitDialog(String title, String message, int value) {
		
		_currentProgress = value;
		
		if (_progressWait != null)
		{			
			_progressWait.setTitle(title);
			_progressWait.setMessage(message);
			_progressWait.setProgress(value);
			if( _currentMax == -1 ){
				_progressWait.setMax(100);
			}else{
				_progressWait.setMax(_currentMax);
			}
			
		}
	}

	/**
	 * Returns true only when the count of master_replica_queue rows is above 0. An empty result, a
	 * null recordset or any exception gives false, and the recordset is closed on both paths.
	 */
	public static boolean CheckIfMasterReplicaqueue() {

		boolean result = false;
		ResultSet rs = null;

		try {
			
			XoneConnectionData conn = xoneApp
					.getAndroidFrameworkApplication().appData()
					.GetConnection();

			boolean bFound;

			rs = conn.CreateRecordset("select count(*) AS N from master_replica_queue");

			if (rs != null) {

				if (rs.next()) {

					if (rs.getInt("N") > 0)
						bFound = true;
					else
						bFound = false;
				} else {// EOF
					bFound = false;
				}

				rs.close();
				result = bFound;
			}

		} catch (Exception e) {
			e.printStackTrace();

			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e2) {
				}
			}
		}

		return result;
	}

	/**
	 * Runs on a new thread. bForce starts the replicator without looking at the queue. Otherwise
	 * it starts only when CheckIfMasterReplicaqueue finds pending rows.
	 */
	public void startReplicator(final boolean bForce) {

		new Thread(new Runnable() {

			public void run() {

				try {

					if (bForce) {

						xoneApp.getAndroidFrameworkApplication()
								.getMainEntry()
								.startReplicator();

					} else {

						if (CheckIfMasterReplicaqueue()) {

							xoneApp.getAndroidFrameworkApplication()
									.getMainEntry()
									.startReplicator();
						}
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * The codes array is converted with XoneBarcodeWrapper.getCodesFromString before scanning. A
	 * failure is only printed to standard output.
	 */
	public void StartScanner(String tipo, String[] codes) {

		try {

			XoneBarcodeWrapper wrapper = new XoneBarcodeWrapper(this);

			if (codes == null) {

				wrapper.Scan(tipo);

			} else {
				
				wrapper.Scan(tipo, XoneBarcodeWrapper.getCodesFromString(codes));
			}

		} catch (Exception e) {
			System.out.print("Error StartGPS: " + e.getMessage());
		}
	}
	
	/**
	 * Starts the named script node for _objItem on a new thread, with arguments taken from the
	 * message data. If a "params" string array exists, its names give the argument order. For
	 * example, params ["a","b"] with a=1 and b=2 gives arguments [1,2]. Otherwise the values of
	 * all keys except "nodename" are passed in keySet order. A message without "nodename" does
	 * nothing.
	 */
	public void doExecuteNodeFromMessage(final Message msg) {

		Bundle data = msg.getData();

		if (data == null || !data.containsKey("nodename"))
			return;

		String nodeName = data.getString("nodename");
		String[] keys = null;

		ArrayList<Object> lst = new ArrayList<Object>();

		// "nodename" was checked above, so a single key means the node runs with no arguments.
		if (data.keySet().size() == 1) {

		} else {

			if (data.containsKey("params")) {

				keys = data.getStringArray("params");

				for (int i = 0; i < keys.length; i++) {

					String key = keys[i];
					if (key.equals("nodename") == false)
						lst.add(data.get(key));
				}

			} else {

				Iterator<String> it = data.keySet().iterator();

				while (it.hasNext()) {

					String key = it.next();
					if (key.equals("nodename") == false)
						lst.add(data.get(key));
				}
			}
		}

		new Thread(new
				EditViewExecuteNode((xoneApp) getApplication(),
									this, _objItem, handler, nodeName,
									lst.toArray(new Object[lst.size()]))).start();

	}
	
	/**
	 * Created together on the first payment request and kept for later requests.
	 */
	private com.pelvera.android.billing.BillingService _BillingService;
	private com.pelvera.android.billing.XonePurchaseObserver _PurchaseObserver;
	
	/**
	 * Creates the observer and service when either is missing, registers the observer with
	 * ResponseHandler and asks whether "subs" billing is supported. Failures are printed, and the
	 * method returns true in every case.
	 */
	private boolean startPaymentIfNeeded()
	{
		if (_PurchaseObserver == null || _BillingService == null)
		{
			try
			{
				_PurchaseObserver = new XonePurchaseObserver(this, handler);
				_BillingService = new BillingService();
				_BillingService.setContext(this);
				ResponseHandler.register(_PurchaseObserver);
				
				_BillingService.checkBillingSupported("subs");
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	/**
	 * The type is "inapp" unless PaymentType equals "SUBSCRIPTION" ignoring case, which gives
	 * "subs". The callback node is set on the observer before the request. The result is true only
	 * when requestPurchase returns false.
	 */
	public boolean doGooglePlayPayment(String ItemId, String PaymentType, String ExtraData, String CallbackNode)
	{
		boolean result = false;
		
		startPaymentIfNeeded();
		
		if (_BillingService != null && _PurchaseObserver != null)
		{
			String type = "inapp";
	
			if (!TextUtils.isEmpty(PaymentType) && PaymentType.equalsIgnoreCase("SUBSCRIPTION"))
				type = "subs";
	
			_PurchaseObserver.setCallbackNode(CallbackNode);
			
			if (!_BillingService.requestPurchase(ItemId, type, ExtraData))
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Throws error -92119 with the function name put in place of "{0}" when the count differs. For
	 * example, bind with two parameters gives "Incorrect number of parameters for 'bind'".
	 */
	private void CheckIncorrectParamCount(String FunctionName, Object[] FunctionParams, int ExpectedCount) throws XoneGenericException {
		if (FunctionParams.length != ExpectedCount) {
			String sb = "Runtime Error. Incorrect number of parameters for '{0}'".replace("{0}", FunctionName);
			throw new XoneGenericException(-92119, sb);
		}
	}
	
	/**
	 * Throws error -92113 for a null parameter array.
	 */
	private void CheckNullParameters(String FunctionName, Object[] FunctionParams) throws XoneGenericException {
		if (FunctionParams == null) {
			String sb = "Runtime Error. Expected parameters for '{0}'".replace("{0}", FunctionName);
			throw new XoneGenericException(-92113, sb);
		}
	}
	
	/**
	 * Metodo para tomar bind con vbScript
	 * @param FunctionParams
	 * @return
	 * @throws Exception
	 */
	private Object WrapBindFunction(Object[] FunctionParams) throws Exception {
	
		// The null check runs first, so the length test below never reads a null array.
		CheckNullParameters("bind", FunctionParams);
		CheckIncorrectParamCount("bind", FunctionParams, 3);
	
		CopyOnWriteArrayList<String> callBacks;
		String key;
	
		if (_eventsVbscript == null)
			_eventsVbscript = new ConcurrentHashMap<String, CopyOnWriteArrayList<String>>();
	
		// Parameter 1 is lowercased before the key is built, so "Click" and "click" share one
		// list. Parameter 0 is used as given.
		key = Utils.generateEventKey(
				((String) FunctionParams[1]).toLowerCase(),
				(String) FunctionParams[0]);
	
		if (_eventsVbscript.containsKey(key)) {
	
			callBacks = _eventsVbscript.get(key);
	
		} else {
	
			callBacks = new CopyOnWriteArrayList<String>();
			_eventsVbscript.put(key, callBacks);
		}
	
		// Callbacks are appended in bind order, and binding the same name twice keeps both copies.
		callBacks.add((String) FunctionParams[2]);
	
		return true;
	}

	/**
	 * Metodo para tomar bind en javascript
	 * @param FunctionParams
	 * @throws Exception
	 */
	@ScriptAllowed
	public void bind(Object... FunctionParams) throws Exception	{
	
		// Unlike WrapBindFunction, the parameters are not checked. Fewer than three elements throw
		// ArrayIndexOutOfBoundsException, and elements of other types throw ClassCastException.
		CopyOnWriteArrayList<BaseFunction> callBacks;
		String key;
	
		if (_eventsJavascript == null)
			_eventsJavascript = new ConcurrentHashMap<String, CopyOnWriteArrayList<BaseFunction>>();
	
		key = Utils.generateEventKey(
				((String) FunctionParams[1]).toLowerCase(),
				(String) FunctionParams[0]);
	
		if (_eventsJavascript.containsKey(key)) {
	
			callBacks = _eventsJavascript.get(key);
	
		} else {
	
			callBacks = new CopyOnWriteArrayList<BaseFunction>();
			_eventsJavascript.put(key, callBacks);
		}
	
		callBacks.add((BaseFunction) FunctionParams[2]);
	}
	/**
	 * Each list holds a key's callbacks in bind order. A CopyOnWriteArrayList iterates over a
	 * snapshot, so a bind during iteration does not disturb the reader.
	 */
	protected ConcurrentHashMap<String, CopyOnWriteArrayList<String>> _eventsVbscript; 
	protected ConcurrentHashMap<String, CopyOnWriteArrayList<BaseFunction>> _eventsJavascript;
	
	/**
	 * Returns the stored lists themselves, not copies, under "javascript" and then "vbscript". The
	 * LinkedHashMap keeps that order. It returns null when neither map has the key.
	 */
	public LinkedHashMap<String, CopyOnWriteArrayList> getEventCallback(String key) {

		LinkedHashMap<String, CopyOnWriteArrayList> map = new LinkedHashMap<String, CopyOnWriteArrayList>();

		if (_eventsJavascript != null && _eventsJavascript.containsKey(key))
			map.put("javascript", _eventsJavascript.get(key));

		if (_eventsVbscript != null && _eventsVbscript.containsKey(key))
			map.put("vbscript", _eventsVbscript.get(key));

		if (map.size() <= 0) {
			map = null;
		}

		return map;
	};
	
	@Override
	public abstract void Refresh(final String[] refreshFields);

	/**
	 * The handler calls it for REFRESH_VIEW and REFRESH_VIEW_CUSTOM with an optional field list.
	 * checkisRefresh also calls it on a worker thread for linked or named fields.
	 */
	@Override
	public abstract void Refresh(boolean bForce, String[] refreshFields);

	@Override
	public abstract int getresultCode();

	@Override
	public abstract boolean getisRefreshing();

	@Override
	public abstract void editCustomObject(IXoneObject objItem);

	@Override
	public abstract void editCustomObject(IXoneObject objItem, int mode);

	@Override
	public abstract void finishEditViewActivity();

	/**
	 * The OK button of SHOW_INFO_DIALOG calls it with ACTIVITY_RESULT_CODE_ERROR after a failed
	 * before-edit or when _ExitAfterError is set.
	 */
	@Override
	public abstract void finishEditViewActivity(int resultCode);

	@Override
	public abstract void setResultCodeAndData(int resultCode, Intent data);

	@Override
	public abstract void setScrollSeleted(int position, int offset);

	@Override
	public abstract void setresultCode(int resultCode);

	/**
	 * The SHOW_TABCONTENT message calls it with bKeepStack false, both durations -1 and null
	 * parameters.
	 */
	public abstract void showTabContent(boolean bKeepStack, String inTransition,
		int inTranDuration, String outTransition, int outTranDuration,
		String[] tabParams);

	/**
	 * Called from the HANDLE_ERRORS message after _codeMessage, _titleMessage and _textMessage
	 * have been filled.
	 */
	@Override
	public abstract void HandleErrors(int code, String title, String message);
	
	/**
	 * Called from the SHOW_TABBYID message with the "group" value, both transitions and their
	 * durations, and null parameters.
	 */
	public abstract void ShowTabById(String group, String inTransition, int inTranDuration,
									 String outTransition, int outTranDuration, String[] tabParams);

}
