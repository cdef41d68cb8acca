package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.AttributeData;
import com.pelvera.properties.PropData;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Loads the records of a calendar collection in the background and groups them by day (the date
 * of the datefrom prop with its time zeroed). The days are handed to the shared map on the UI
 * thread, then the grid adapter is told, and the edit screen (message 404 with the prop) too when
 * the calendar belongs to a prop.
 */
public class XOneCalendarDataAsyncTask extends AsyncTask<Void, Void, Map<Calendar, List<ListCalendarItemsProperties>>> {
	private final Context _context;
	private final Handler _handler;
	private final BaseAdapter _adapter;
	private final IXoneCollection _dataColl;
	private final Map<Calendar, List<ListCalendarItemsProperties>> _listItems;
	private final IXoneObject _objParent;
	private final String[] _macros;
	private final List<PropData> _properties;
	private final String _propDateFrom;
	private final String _parentPropName;
	private final int _maxHeight;
	private final int _maxRecords;

	public XOneCalendarDataAsyncTask(Context context, Handler handler, BaseAdapter adapter, IXoneCollection dataColl,
			Map<Calendar, List<ListCalendarItemsProperties>> listItems, IXoneObject objParent, String[] macros,
			List<PropData> properties, String propDateFrom, String parentPropName, int maxHeight, int nMaxRecords) {
		_context = context;
		_handler = handler;
		_adapter = adapter;
		_dataColl = dataColl;
		_listItems = listItems;
		_objParent = objParent;
		_macros = macros;
		_properties = properties;
		_propDateFrom = propDateFrom;
		_parentPropName = parentPropName;
		_maxHeight = maxHeight;
		_maxRecords = nMaxRecords;
	}

	/**
	 * Each entry reads "NAME(value)"; the value goes through the parent's PrepareSqlString when
	 * there is a parent.
	 */
	private void evaluateMacros(IXoneCollection coll) throws Exception {
		if (_macros == null)
			return;
		for (String sMacro : _macros) {
			if (TextUtils.isEmpty(sMacro))
				continue;
			int n = sMacro.indexOf('(');
			String sName = n >= 0 ? sMacro.substring(0, n) : sMacro;
			String sValue = null;
			if (n >= 0) {
				int n1 = sMacro.lastIndexOf(')');
				if (n1 < 0)
					n1 = sMacro.length();
				if (n + 1 < n1)
					sValue = sMacro.substring(n + 1, n1);
			}
			coll.setMacro(sName, (sValue != null && _objParent != null) ? _objParent.PrepareSqlString(sValue) : sValue);
		}
	}

	private void addItem(Map<Calendar, List<ListCalendarItemsProperties>> map, IXoneObject obj, Map<String, String> attrs)
			throws Exception {
		Calendar calendar = ObjUtils.SafeToDateFromInstance(obj.get(_propDateFrom));
		if (calendar == null)
			return;
		ObjUtils.ZeroCalendarTime(calendar);
		List<ListCalendarItemsProperties> list = map.get(calendar);
		if (list == null) {
			list = new ArrayList<ListCalendarItemsProperties>();
			map.put(calendar, list);
		}
		// 2: monthly item mode
		list.add(new ListCalendarItemsProperties(_context, _maxHeight, obj, _properties, attrs, 2));
	}

	@Override
	protected Map<Calendar, List<ListCalendarItemsProperties>> doInBackground(Void... params) {
		Map<Calendar, List<ListCalendarItemsProperties>> map = new HashMap<Calendar, List<ListCalendarItemsProperties>>();
		IXoneCollection coll = _dataColl;
		if (coll == null || TextUtils.isEmpty(_propDateFrom))
			return map;
		try {
			evaluateMacros(coll);

			List<AttributeData> listAttr = new ArrayList<AttributeData>();
			for (String sAttr : new String[] { "datefrom", "dateto", "timeto", "timefrom", "duration", "allday",
					"calendar-tooltip", "subject", "calendar-place", "calendar-description" })
				listAttr.add(new AttributeData(sAttr, true, false));
			Map<String, String> attrs = XoneRuntimeUtils.getListPropFromObjectAttrValue(coll, listAttr, true);

			// As the thread form: a parent without an id loads everything unless check-owner is
			// false; otherwise the loadall property decides.
			boolean bLoadAll = _objParent != null && _objParent.GetObjectIdString() == null
					&& !StringUtils.StringsAreEqual(coll.CollPropertyValue("check-owner"), "false");
			if (!bLoadAll)
				bLoadAll = StringUtils.ParseBoolValue(coll.CollPropertyValue("loadall"), false);

			if (bLoadAll) {
				coll.LoadAll();
				for (int i = 0; i < coll.getCount() && !isCancelled(); i++) {
					addItem(map, coll.get(i), attrs);
					if (_maxRecords > 0 && i + 1 >= _maxRecords)
						break;
				}
				coll.Clear();
			} else {
				coll.Clear();
				try {
					coll.StartBrowse();
					for (int i = 0; coll.getCurrentItem() != null && !isCancelled(); i++) {
						addItem(map, coll.getCurrentItem(), attrs);
						if (_maxRecords > 0 && i + 1 >= _maxRecords)
							break;
						coll.MoveNext();
					}
				} finally {
					coll.EndBrowse();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return map;
	}

	@Override
	protected void onPostExecute(Map<Calendar, List<ListCalendarItemsProperties>> result) {
		if (isCancelled() || result == null)
			return;
		if (_listItems != null) {
			for (List<ListCalendarItemsProperties> lst : _listItems.values())
				lst.clear();
			_listItems.clear();
			_listItems.putAll(result);
		}
		if (_adapter != null)
			_adapter.notifyDataSetChanged();
		if (_handler != null && !TextUtils.isEmpty(_parentPropName)) {
			Message msg = _handler.obtainMessage(404);
			Bundle b = new Bundle();
			b.putString("prop", _parentPropName);
			msg.setData(b);
			_handler.sendMessage(msg);
		}
	}
}
