/*
 * Shows the records of a data collection as a calendar with four modes: month grid with an event
 * list, single day, week, and a day's event list. The constructor resolves the collection, edit
 * mask and visible property list, then calls createCalendarView. That method may swap in a remote
 * collection, rebuilds the header, and inflates a CurlViewAnimator viewport holding one page from
 * the mode's builder. Each builder filters the collection to its date range on the "datefrom"
 * property and shares a fresh item map between an XoneCalendarDataThread and a grid adapter or
 * DayEventsListView. Prev/next append a shifted page and showNext; mode buttons and cell taps
 * change _viewMode and rebuild through RefreshData.
 */
package com.pelvera.android.calendarview;

import com.pelvera.android.calendarcontent.XoneCalendarFixColumn;
import com.pelvera.android.calendarcontent.XoneCalendarGridView;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.controls.curl.CurlView;
import com.pelvera.android.controls.curl.CurlViewAnimator;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.XoneContentBase;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.interfaces.IXoneCommonUI;
import com.pelvera.ui.runtime.XoneRuntimeUtils;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * The view registers itself as the listener of its header buttons, grids and event lists, so every
 * interaction ends in onClick, onItemClick or onScroll below and is dispatched there on _viewMode
 * and view ids.
 */
public class XoneCalendarView extends LinearLayout implements View.OnCreateContextMenuListener, View.OnClickListener,
		View.OnLongClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * Mode codes held in _viewMode; createCalendarView, getRemoteCollection, RefreshHeader and
	 * onClick each switch on them, so a new mode needs a case in all four.
	 */
	public static final int CALENDAR_MONTH_VIEW = 0;
	public static final int CALENDAR_DAY_VIEW = 1;
	public static final int CALENDAR_WEEK_VIEW = 2;
	public static final int CALENDAR_DAYSEVENTS_VIEW = 3;

	public static final String CALENDAR_PROP_TOOLTIP = "calendar-tooltip";
	public static final String CALENDAR_PROP_DESCRIPTION = "calendar-description";
	public static final String CALENDAR_PROP_PLACE = "calendar-place";
	public static final String CALENDAR_PROP_SUBJECT = "subject";
	public static final String CALENDAR_PROP_DURATION = "duration";
	public static final String CALENDAR_PROP_ALLDAY = "allday";
	/**
	 * Attribute name passed to XoneRuntimeUtils.getPropFromAttrValue to find which collection
	 * property holds an event's start date; every date-range filter and sort below is built on the
	 * property it returns.
	 */
	public static final String CALENDAR_PROP_DATEFROM = "datefrom";
	public static final String CALENDAR_PROP_TIMEFROM = "timefrom";
	public static final String CALENDAR_PROP_DATETO = "dateto";
	public static final String CALENDAR_PROP_TIMETO = "timeto";

	/**
	 * Pixel height of one hour row in the day and week bodies, which are made 24 times this tall
	 * (1440 px with 60). It is static and not final, so changing it affects every instance built
	 * afterwards.
	 */
	public static int MAX_ROW_UNITHEIGHT = 60;

	/**
	 * Size limits given by the caller; they drive cell heights, the month layout split and the
	 * header layout (widths up to 600 use the two-line header).
	 */
	private int _maxWidth;
	private int _maxHeight;

	/**
	 * Current mode, one of the CALENDAR_* codes; changed by the header selection buttons, by cell
	 * taps and by setViewMode, and read by every rebuild.
	 */
	private int _viewMode;

	private Object _longPressID;

	private Handler _handler;
	private IXoneCommonUI _parentEdit;
	private String _propName;
	private Context _context;
	private IXoneObject _objItem;
	private Boolean _enable;
	private View _parent;
	private Boolean _allisvisible;
	private Boolean _firstTime;
	private String _contentsName;
	private String[] _macros;
	/**
	 * Date the calendar is centred on: the constructor stores startDate with its time zeroed, each
	 * appended page and each tapped cell replace it, and Refresh rebuilds around it.
	 */
	private Calendar _currentViewDate;

	/**
	 * Adapter of the most recently built grid page; it is null after RefreshData starts a rebuild
	 * and after a day-events page is built, so callers check for null.
	 */
	private XoneCalendarGridAdapter _currentAdapter;
	/**
	 * Event list of the last month or day-events page, reused by notifyDataSetChanged before it
	 * falls back to a lookup by id.
	 */
	private DayEventsListView _currentDayEvents;

	private List<PropData> _listPropData;
	private IXoneCollection _dataColl;
	/**
	 * Edit mask from the collection's "editmask" property: 255 when the property is empty, its
	 * integer value otherwise, and unchanged when the text is not a number. createHeader tests it
	 * for MENU_MASK_ADD.
	 */
	private int _CollMask;
	/**
	 * Column count read from the gallery-columns CSS properties, with "3" as the default value.
	 */
	private int _numColumns;
	/**
	 * 0 when the collection defines a selected-item node and "show-selected-item" is true (true
	 * when absent), otherwise -1.
	 */
	private int _selectedItem;
	/**
	 * The collection's oncelldraw node, handed unchanged to every grid adapter created here.
	 */
	private XmlNode _oncelldraw;

	/**
	 * Set by createHeader from _maxWidth; when true, RefreshHeader writes the title into the
	 * second header line's text view instead of the first.
	 */
	private boolean _headerExtended;
	/**
	 * Page container inflated from R.layout.calendarview on every rebuild; navigation appends
	 * pages to it and reads the current page's date tag.
	 */
	private CurlViewAnimator _calendarViewAnimator;

	private GridView _gridFixedColumn;
	private XoneCalendarFixColumn _fixColumn;
	private XoneCalendarGridView _currentCalendarView;
	private ImageButton _btSlide;
	private Gallery _gallery;
	private LinearLayout _header;
	private Boolean _longClickExecute;

	/**
	 * Returns the collection name stored as the "contents" attribute of the field propName, or
	 * null when either argument is null; exceptions from the lookup propagate to the constructor.
	 */
	private String getContentName(IXoneObject objItem, String propName) throws Exception {
		String retValue = null;
		if ((objItem != null) && (propName != null)) {
			retValue = objItem.FieldPropertyValue(propName, "contents");
		}
		return retValue;
	}

	/**
	 * Finds the contents node whose name matches the field's "contents" attribute and splits its
	 * "macros" attribute on semicolons, so "a;b" gives {"a","b"}. It returns null when an argument
	 * is null, the node is missing, the attribute is empty or any lookup throws.
	 */
	private String[] createMacrosArray(IXoneObject objItem, String propName) {
		String[] retValue = null;
		if ((objItem != null) && (propName != null)) {
			try {
				String contentName = objItem.FieldPropertyValue(propName, "contents");
				XmlNode nd = objItem.getOwnerCollection().GetNode("contents", "name", contentName);
				if (nd != null) {
					String sMacros = nd.getAttrValue("macros");
					if (!TextUtils.isEmpty(sMacros))
						retValue = sMacros.split(";");
				}
			} catch (Exception ex) {

			}
		}

		return retValue;
	}

	/**
	 * Builds the whole view at once. startDate must be non-null whenever a collection is resolved,
	 * because it is cloned. Any exception during setup is printed and leaves the view partly
	 * built.
	 */
	public XoneCalendarView(Context context, IXoneCommonUI parentEdit, View parent, Handler handler, IXoneObject objItem,
			String propName, Boolean bEnable, int viewMode, Calendar startDate, IXoneCollection dataColl,
			int nMaxWidth, int nMaxHeight) {
		super(context);

		try {
			_maxWidth = nMaxWidth;
			_maxHeight = nMaxHeight;
			_viewMode = viewMode;

			_handler = handler;
			_parentEdit = parentEdit;
			_context = context;
			_propName = propName;
			_objItem = objItem;
			_enable = bEnable;
			_parent = parent;
			_allisvisible = false;
			_firstTime = true;

			// Vertical so the header sits above the frame that holds the page viewport.
			setOrientation(LinearLayout.VERTICAL);

			_contentsName = getContentName(objItem, propName);
			_macros = createMacrosArray(objItem, propName);

			// Creamos la lista de propiedades
			if (_listPropData == null)
				_listPropData = new ArrayList<PropData>();
			else
				_listPropData.clear();

			// With no collection supplied, the items come from the contents collection named by
			// the field's "contents" attribute.
			if (dataColl == null)
				_dataColl = _objItem.Contents(_contentsName);
			else
				_dataColl = dataColl;

			if (_dataColl != null) {
				String editMask = _dataColl.CollPropertyValue("editmask");
				try {
					// An empty mask means 255. A non-numeric mask is swallowed, leaving _CollMask
					// at its prior value, which is 0 for a new instance.
					if (StringUtils.IsEmptyString(editMask))
						_CollMask = 255;
					else
						_CollMask = Integer.valueOf(editMask);
				} catch (NumberFormatException nex) {

				}

				// xone-css {gallery-columns:xxx;
				// gallery-columns-portrait:xxx;
				// gallery-columns-landscape:xxx}
				String sValue = XoneCSS.getPropertyWithPrefix(_objItem, propName, "gallery-columns", "");
				_numColumns = XoneCSS.getIntegerValueFromMultiplesValues(sValue, "3");

				_oncelldraw = _dataColl.getProperties().SelectSingleNode("oncelldraw");
				// Only the properties marked visible for content are kept; this list is passed to
				// every data thread and adapter.
				_listPropData = CollectionViewUtils.getListNodes(_dataColl, Utils.MASK_CONTENT_VISIBLE);

				XmlNode nodeSelected = XoneContentBase.getSelectedItemNode(_dataColl);
				_selectedItem = (nodeSelected != null && StringUtils.ParseBoolValue(
						_dataColl.CollPropertyValue("show-selected-item"), true)) ? 0 : -1;

				setOnLongClickListener(this);
				// Cloned before ObjUtils.ZeroCalendarTime clears the time, so the caller's
				// Calendar keeps its hour; for example 14:30 on the 10th becomes 00:00 on the 10th
				// here only.
				Calendar dateFrom = (Calendar) startDate.clone();
				ObjUtils.ZeroCalendarTime(dateFrom);
				
				_currentViewDate = dateFrom;
				createCalendarView(context, _dataColl, _listPropData, dateFrom, viewMode);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Redraws the current grid adapter and, when bAll is set, makes the event list reread its
	 * items with fillDayEvents before notifying its adapter. The list is taken from
	 * _currentDayEvents or found by id when that field is null.
	 */
	public void notifyDataSetChanged(boolean bAll) {
		if (_currentAdapter != null)
			_currentAdapter.notifyDataSetChanged();

		if (bAll) {
			DayEventsListView lst = _currentDayEvents == null ? ((DayEventsListView) findViewById(R.id.calendardayeventview)) : _currentDayEvents;
			if (lst != null) {
				lst.fillDayEvents();
				lst.getlistAdapter().notifyDataSetChanged();
			}
		}
	}

	public XoneCalendarGridAdapter getlistAdapter() {
		return _currentAdapter;
	}

	/**
	 * Publishes the date to the collection as the DATECALENDAR variable and resets TIMECALENDAR to
	 * "8:00", whereas a cell tap sets TIMECALENDAR to the cell's selected hour. Each appended page
	 * calls this, so navigation resets the time.
	 */
	public void setCurrentViewDate(Calendar date) {
		_currentViewDate = date;
		_dataColl.setVariables("DATECALENDAR", _currentViewDate);
		_dataColl.setVariables("TIMECALENDAR", "8:00");
	}

	/**
	 * Rebuilds every view for the stored date and mode, for example after setViewMode.
	 */
	public void Refresh() {
		RefreshData(getContext(), _currentViewDate);
	}

	/**
	 * Drops the old adapter and animator references before the rebuild; createCalendarView then
	 * assigns a new animator, and exceptions are printed instead of thrown.
	 */
	private void RefreshData(Context context, Calendar dateFrom) {

		_currentAdapter = null;
		_calendarViewAnimator = null;
		try {
			createCalendarView(context, _dataColl, _listPropData, dateFrom, _viewMode);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds one week page: a header row, then a scrolling body with a 24-row hour column beside a
	 * 7-column grid. The body starts on the locale's first day of the week: with Sunday first and
	 * a Wednesday date, the loop below steps back three days to Sunday.
	 */
	private View createCalendarGridWeekView(Context context, IXoneCollection dataColl, List<PropData> listProp,
			Calendar dateFrom) {
		LinearLayout linear;

		Calendar dateRealFrom = (Calendar) dateFrom.clone();
		ObjUtils.ZeroCalendarTime(dateRealFrom);
		// Forces the calendar fields to be recomputed
		dateRealFrom.getTimeInMillis();

		GregorianCalendar dateTo = (GregorianCalendar) GregorianCalendar.getInstance();
		dateTo.setTime(dateRealFrom.getTime());
		int nMaxDayOfWeek = dateTo.getActualMaximum(Calendar.DAY_OF_WEEK);
		while (dateTo.get(Calendar.DAY_OF_WEEK) < nMaxDayOfWeek)
			dateTo.add(Calendar.DATE, 1);

		dateTo.getTimeInMillis();
		dateTo.add(Calendar.DAY_OF_YEAR, dateTo.getFirstDayOfWeek() - 1);
		dateTo.getTimeInMillis();

		int firstweekDay = dateRealFrom.getFirstDayOfWeek();
		while (dateRealFrom.get(Calendar.DAY_OF_WEEK) != firstweekDay)
			dateRealFrom.add(Calendar.DATE, -1);

		dateRealFrom.getTimeInMillis();

		linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.VERTICAL);

		LinearLayout linearHeader = new LinearLayout(context);
		linearHeader.setOrientation(LinearLayout.HORIZONTAL);
		// The black spacer and the hour column are both nFixWidth wide ("MM" measured at 16 px
		// text), so the day names in the fixed header line up over the grid columns.
		linear.addView(linearHeader, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		ImageView img = new ImageView(context);
		img.setBackgroundColor(Color.BLACK);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		paint.setTextSize(16);
		paint.setTextAlign(Align.LEFT);
		paint.setAntiAlias(true);
		int nFixWidth = (int) paint.measureText("MM");

		linearHeader.addView(img, nFixWidth, LayoutParams.FILL_PARENT);
		XoneCalendarGridFixHeader fixheader = new XoneCalendarGridFixHeader(context, _viewMode, dateRealFrom,
				CALENDAR_DAYSEVENTS_VIEW);
		linearHeader.addView(fixheader, LayoutParams.FILL_PARENT, Utils.convertFromDIPtoPixel(getContext(), 18));

		ScrollView scroll = new ScrollView(context);
		linear.addView(scroll, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.HORIZONTAL);
		// The body has a fixed height of 24 hour rows so the ScrollView can scroll through the
		// whole day.
		scroll.addView(body, LayoutParams.FILL_PARENT, MAX_ROW_UNITHEIGHT * 24);

		XoneCalendarFixColumn fixColumn = new XoneCalendarFixColumn(context, MAX_ROW_UNITHEIGHT, 24);
		// The hour column is disabled and not focusable, so it takes no taps or focus of its own.
		fixColumn.setEnabled(false);
		fixColumn.setFocusable(false);
		fixColumn.setFocusableInTouchMode(false);
		body.addView(fixColumn, nFixWidth, LayoutParams.FILL_PARENT);

		GridView calendarView = new GridView(context);
		calendarView.setOnItemClickListener(this);
		calendarView.setNumColumns(7);
		calendarView.setOnScrollListener(this);

		// The filter spans from the week's first day to seven days later, both bounds inclusive: a
		// week starting Sunday the 3rd matches items dated from the 3rd through the 10th.
		int TotalDays = 7;

		String propDateFrom = XoneRuntimeUtils.getPropFromAttrValue(dataColl, _listPropData, CALENDAR_PROP_DATEFROM,
				true, false, true);
		if (!TextUtils.isEmpty(propDateFrom)) {
			StringBuilder bld = new StringBuilder(propDateFrom);
			bld.append(">='");
			bld.append(dataColl.variantToString(dateRealFrom, 8));
			bld.append("' AND ");
			bld.append(propDateFrom);
			bld.append("<='");
			Calendar dateRealTo = (Calendar) dateRealFrom.clone();
			dateRealTo.add(Calendar.DAY_OF_YEAR, TotalDays);
			dateRealTo.getTime();
			bld.append(dataColl.variantToString(dateRealTo, 8));
			bld.append("'");

			dataColl.getFilter();
			// The date range replaces the collection's filter, so any filter set earlier
			// (including one copied by getRemoteCollection) is overwritten here.
			dataColl.setFilter(bld.toString());

			HashMap<Calendar, List<ListCalendarItemsProperties>> listItems;

			// Creamos los listItems con estructura persistente
			{
				listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();

				// The same listItems map goes to the data thread and to the adapter, so cells show
				// whatever the thread has put in it. The cell height subtracts the header height,
				// so createHeader must have run first.
				XoneCalendarGridAdapter adapterGrid = new XoneCalendarGridAdapter(context, new XoneCalendarDataThread(
						context, _handler, _maxHeight, dataColl, null, _listPropData, listItems, 0, propDateFrom),
						dataColl, listItems, listProp, _viewMode, dateFrom.get(Calendar.MONTH), dateRealFrom,
						_currentViewDate, TotalDays, _maxHeight - _header.getHeight(), _oncelldraw);

				_currentAdapter = adapterGrid;
				calendarView.setAdapter(adapterGrid);

				body.addView(calendarView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			}
		}
		return linear;
	}

	/**
	 * Tags the page with its own date. onClick clones this tag from the page on screen to compute
	 * the next date, so every page must carry one.
	 */
	private void addOneWeekToViewAnimator(Context context, IXoneCollection dataColl, List<PropData> listProp,
			Calendar dateFrom) {
		View view = createCalendarGridWeekView(context, dataColl, listProp, dateFrom);
		view.setTag(dateFrom);
		setCurrentViewDate(dateFrom);
		ViewGroup.LayoutParams ly = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		_calendarViewAnimator.addView(view, ly);
	}

	private void addOneDayEventsToViewAnimator(Context context, IXoneCollection dataColl, List<PropData> listProp,
			Calendar dateFrom) {
		View view = createCalendarDayEventsView(context, dataColl, listProp, dateFrom);
		view.setTag(dateFrom);
		setCurrentViewDate(dateFrom);
		ViewGroup.LayoutParams ly = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		_calendarViewAnimator.addView(view, ly);
	}

	/**
	 * removeAllViews also discards the old header, so createHeader finds nothing and inflates a
	 * new one before the viewport frame is added below it.
	 */
	private void createCalendarViewWeek(Context context, IXoneCollection dataColl, List<PropData> listProp,
			Calendar dateFrom) {

		removeAllViews();

		createHeader(context, 2, dateFrom, _viewMode);

		FrameLayout frm = new FrameLayout(context);
		addView(frm, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.calendarview, frm, true);

		// The animator comes from the freshly inflated layout and must exist before
		// addOneWeekToViewAnimator appends the first page to it.
		_calendarViewAnimator = (CurlViewAnimator) findViewById(R.id.calendarviewport);
		addOneWeekToViewAnimator(context, dataColl, listProp, dateFrom);
	}

	/**
	 * Same build sequence as the week mode, with a day's event list as the first page.
	 */
	private void createCalendarViewDayEvents(Context context, IXoneCollection dataColl, List<PropData> listProp,
			Calendar dateFrom) {

		removeAllViews();

		createHeader(context, 2, dateFrom, _viewMode);

		FrameLayout frm = new FrameLayout(context);
		addView(frm, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.calendarview, frm, true);

		_calendarViewAnimator = (CurlViewAnimator) findViewById(R.id.calendarviewport);
		addOneDayEventsToViewAnimator(context, dataColl, listProp, dateFrom);
	}


	/**
	 * Same build sequence as the week mode, with a single-day grid as the first page.
	 */
	private void createCalendarViewDay(Context context, IXoneCollection dataColl, List<PropData> listProp,
			Calendar dateFrom) {
		// Creamos la barra de navegación
		removeAllViews();

		createHeader(context, 2, dateFrom, _viewMode);

		FrameLayout frm = new FrameLayout(context);
		addView(frm, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.calendarview, frm, true);

		_calendarViewAnimator = (CurlViewAnimator) findViewById(R.id.calendarviewport);
		addOneDayToViewAnimator(context, dataColl, listProp, dateFrom);
	}

	private void addOneDayToViewAnimator(Context context, IXoneCollection dataColl, List<PropData> listProp,
			Calendar dateFrom) {
		View view = createCalendarGridDayView(context, dataColl, listProp, dateFrom, null);
		view.setTag(dateFrom);
		setCurrentViewDate(dateFrom);
		ViewGroup.LayoutParams ly = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		_calendarViewAnimator.addView(view, ly);
	}

	/**
	 * Takes two collections because the month page filters the grid and its event list separately
	 * when they differ.
	 */
	private void addOneMonthToViewAnimator(Context context, IXoneCollection dataColl, IXoneCollection dataCollEvents,
			List<PropData> listProp, Calendar dateFrom) {
		View view = createCalendarGridMonthView(context, dataColl, dataCollEvents, listProp, dateFrom);
		view.setTag(dateFrom);
		setCurrentViewDate(dateFrom);
		ViewGroup.LayoutParams ly = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		_calendarViewAnimator.addView(view, ly);
	}

	/**
	 * Same build sequence as the week mode, with a month grid and event list as the first page.
	 */
	private void createCalendarViewMonth(Context context, IXoneCollection dataColl, IXoneCollection dataCollEvents,
			List<PropData> listProp, Calendar dateFrom) {

		removeAllViews();

		createHeader(context, 2, dateFrom, _viewMode);

		FrameLayout frm = new FrameLayout(context);
		addView(frm, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.calendarview, frm, true);
		_calendarViewAnimator = (CurlViewAnimator) findViewById(R.id.calendarviewport);
		addOneMonthToViewAnimator(context, dataColl, dataCollEvents, listProp, dateFrom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
	}

	private class PointerPosition {
		PointF mPos;
		float mPressure;

		PointerPosition() {
			mPos = new PointF();
		}
	}

	private PointF mDragStartPos = new PointF();
	private PointF mCurrentPos = new PointF();
	private PointerPosition mPointerPos = new PointerPosition();

	private boolean mEnableTouchPressure = false;

	/**
	 * Builds one day page: a scrolling 24-row hour column beside a one-column
	 * XoneCalendarGridView. The date is used as given, without zeroing its time. The grid is kept
	 * in _currentCalendarView so onScroll can reach it.
	 */
	private View createCalendarGridDayView(Context context, IXoneCollection dataColl, List<PropData> listProp,
			Calendar dateFrom, Time startTime) {
		LinearLayout linear;

		Calendar dateRealFrom = (Calendar) dateFrom.clone();
		linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.VERTICAL);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		paint.setTextSize(16);
		paint.setTextAlign(Align.LEFT);
		paint.setAntiAlias(true);
		int nFixWidth = (int) paint.measureText("MM");

		ScrollView scroll = new ScrollView(context);
		linear.addView(scroll, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.HORIZONTAL);
		scroll.addView(body, LayoutParams.FILL_PARENT, MAX_ROW_UNITHEIGHT * 24);

		XoneCalendarFixColumn fixColumn = new XoneCalendarFixColumn(context, MAX_ROW_UNITHEIGHT, 24);
		fixColumn.setEnabled(false);
		fixColumn.setFocusable(false);
		fixColumn.setFocusableInTouchMode(false);
		body.addView(fixColumn, nFixWidth, LayoutParams.FILL_PARENT);

		_currentCalendarView = new XoneCalendarGridView(context);
		_currentCalendarView.setOnItemClickListener(this);

		_currentCalendarView.setNumColumns(1);

		int TotalDays = 1;

		String propDateFrom = XoneRuntimeUtils.getPropFromAttrValue(dataColl, _listPropData, CALENDAR_PROP_DATEFROM,
				true, false, true);
		// Both bounds come from the same day, formatted with two different variantToString codes;
		// no days are added as in the week and month builders.
		if (!TextUtils.isEmpty(propDateFrom)) {
			StringBuilder bld = new StringBuilder(propDateFrom);
			bld.append(">='");
			bld.append(dataColl.variantToString(dateRealFrom, 8));
			bld.append("' AND ");
			bld.append(propDateFrom);
			bld.append("<='");
			bld.append(dataColl.variantToString(dateRealFrom, 12));
			bld.append("'");
			dataColl.setFilter(bld.toString());

			HashMap<Calendar, List<ListCalendarItemsProperties>> listItems;

			// Creamos los listItems con estructura persistente
			{
				listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();

				// Same wiring as the week page: a fresh map shared by the data thread and the
				// adapter, with TotalDays 1 and the cell height reduced by the header height.
				XoneCalendarGridAdapter adapterGrid = new XoneCalendarGridAdapter(context, new XoneCalendarDataThread(
						context, _handler, _maxHeight, dataColl, null, _listPropData, listItems, 0, propDateFrom),
						dataColl, listItems, listProp, _viewMode, dateFrom.get(Calendar.MONTH), dateRealFrom,
						_currentViewDate, TotalDays, _maxHeight - _header.getHeight(), _oncelldraw);

				_currentAdapter = adapterGrid;
				_currentCalendarView.setAdapter(adapterGrid);
				body.addView(_currentCalendarView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			}
		}
		return linear;
	}

	/**
	 * Builds one month page: a day-name header and a 7-column grid covering whole weeks, plus an
	 * event list placed below it in portrait or beside it in landscape. The range starts on the
	 * first day of the week containing the 1st and ends on the last day of the week containing the
	 * month's last day.
	 */
	private View createCalendarGridMonthView(Context context, IXoneCollection dataColl, IXoneCollection dataCollEvents,
			List<PropData> listProp, Calendar dateFrom) {
		LinearLayout linear;

		Calendar dateRealFrom = (Calendar) dateFrom.clone();

		// Moves to the 1st at midnight; milliseconds are not cleared here.
		dateRealFrom.set(Calendar.DAY_OF_MONTH, 1);
		dateRealFrom.set(Calendar.HOUR_OF_DAY, 0);
		dateRealFrom.set(Calendar.MINUTE, 0);
		dateRealFrom.set(Calendar.SECOND, 0);

		// Forces the calendar fields to be recomputed
		dateRealFrom.getTimeInMillis();

		GregorianCalendar dateTo = (GregorianCalendar) GregorianCalendar.getInstance();
		dateTo.setTime(dateRealFrom.getTime());
		dateTo.set(Calendar.DAY_OF_MONTH, dateRealFrom.getActualMaximum(Calendar.DAY_OF_MONTH));

		dateTo.getTimeInMillis();

		int nMaxDayOfWeek = dateTo.getActualMaximum(Calendar.DAY_OF_WEEK);

		// Advances the month's last day to the week's final DAY_OF_WEEK value, then adds
		// getFirstDayOfWeek()-1 days. That adds nothing when Sunday is first and one day when
		// Monday is first, giving the day before the next week starts.
		while (dateTo.get(Calendar.DAY_OF_WEEK) < nMaxDayOfWeek)
			dateTo.add(Calendar.DATE, 1);

		dateTo.getTimeInMillis();
		dateTo.add(Calendar.DAY_OF_YEAR, dateTo.getFirstDayOfWeek() - 1);
		dateTo.getTimeInMillis();

		int firstweekDay = dateRealFrom.getFirstDayOfWeek();
		@SuppressWarnings("unused")
		int nWeek = dateRealFrom.get(Calendar.DAY_OF_WEEK) - firstweekDay;

		// Steps back to the locale's first weekday. A month that starts on a Wednesday, with
		// Sunday first, starts the grid three days earlier.
		while (dateRealFrom.get(Calendar.DAY_OF_WEEK) != firstweekDay)
			dateRealFrom.add(Calendar.DATE, -1);

		dateRealFrom.getTimeInMillis();

		linear = new LinearLayout(context);
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			linear.setOrientation(LinearLayout.VERTICAL);
		} else {
			linear.setOrientation(LinearLayout.HORIZONTAL);
		}

		// create calendar
		LinearLayout linearcalendar = new LinearLayout(context);
		linearcalendar.setOrientation(LinearLayout.VERTICAL);

		XoneCalendarGridFixHeader fixheader = new XoneCalendarGridFixHeader(context, _viewMode, dateRealFrom, 1);
		linearcalendar.addView(fixheader, LayoutParams.FILL_PARENT, Utils.convertFromDIPtoPixel(getContext(), 18));

		GridView calendarView = new GridView(context);
		calendarView.setOnItemClickListener(this);

		calendarView.setNumColumns(7);

		// Days between the two dates plus one, rounded up to whole weeks. Example: a 30-day month
		// running Wednesday to Thursday, Sunday first, spans 3 + 30 + 2 = 35 days, which is
		// exactly 5 rows; a total of 34 would also round up to 35.
		int TotalDays = (int)((dateTo.getTimeInMillis() - dateRealFrom.getTimeInMillis()) / (1000 * 60 * 60 * 24)) + 1;
		int nDiv = TotalDays / 7;
		if (nDiv * 7 < TotalDays)
			TotalDays = (nDiv + 1) * 7;

		String propDateFrom = XoneRuntimeUtils.getPropFromAttrValue(dataColl, _listPropData, CALENDAR_PROP_DATEFROM,
				true, false, true);
		if (!TextUtils.isEmpty(propDateFrom)) {
			StringBuilder bld = new StringBuilder(propDateFrom);
			bld.append(">='");
			bld.append(dataColl.variantToString(dateRealFrom, 8));
			bld.append("' AND ");
			bld.append(propDateFrom);
			bld.append("<='");

			// The upper bound is TotalDays after the first grid day, one day past the last cell;
			// the same dateRealTo bounds the separate event collection below.
			Calendar dateRealTo = (Calendar) dateRealFrom.clone();
			dateRealTo.add(Calendar.DAY_OF_YEAR, TotalDays);
			dateRealTo.getTime();
			bld.append(dataColl.variantToString(dateRealTo, 8));

			bld.append("'");

			dataColl.getFilter();
			dataColl.setFilter(bld.toString());
			// Sorting by the start-date property keeps each day's items in time order for the grid
			// and for a shared event list.
			dataColl.setSort(propDateFrom);

			HashMap<Calendar, List<ListCalendarItemsProperties>> listItems;

			// Creamos los listItems con estructura persistente
			{
				listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();

				// In portrait the cells share half the height; in landscape they get the full
				// height minus 48 dp and 22 dp.
				XoneCalendarGridAdapter adapterGrid = new XoneCalendarGridAdapter(context, new XoneCalendarDataThread(
						context, _handler, _maxHeight, dataColl, null, _listPropData, listItems, 0, propDateFrom),
						dataColl, listItems, listProp, _viewMode, dateFrom.get(Calendar.MONTH), dateRealFrom,
						_currentViewDate, TotalDays, context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? _maxHeight/2 : 
						_maxHeight-Utils.convertFromDIPtoPixel(context, 48) - Utils.convertFromDIPtoPixel(context, 22), _oncelldraw);

				_currentAdapter = adapterGrid;
				calendarView.setAdapter(adapterGrid);
				// Portrait stacks the grid above the event list at half the height; landscape
				// places the grid at half the width with the list filling the rest.
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					linearcalendar.addView(calendarView, LayoutParams.WRAP_CONTENT, _maxHeight / 2);
				else
					linearcalendar.addView(calendarView, _maxWidth/2, _maxHeight);

				linear.addView(linearcalendar, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				int maxEvents;

				// Default event count is 20 on tablets and 10 otherwise; a "max-events" collection
				// property replaces it, with the device default passed as the fallback value.
				if (Utils.isTablet(_context))
					maxEvents = 20;
				else
					maxEvents = 10;

				try {
					String sMaxEvents = dataColl.CollPropertyValue("max-events");
					maxEvents = NumberUtils.SafeToInt(sMaxEvents, maxEvents);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				DayEventsListView listEvents = null;
				// When both lookups return the same collection, the list gets no thread of its own
				// and reads the grid's listItems map. Otherwise it gets a separate map, the same
				// date filter and sort on the event collection, its own data thread, and 10 as the
				// event limit.
				if (dataColl.equals(dataCollEvents)) {
					listEvents = createDayEvents(context, null, listItems, dateFrom, 31, maxEvents);
				} else {
					HashMap<Calendar, List<ListCalendarItemsProperties>> listItemsEvents = new HashMap<Calendar, List<ListCalendarItemsProperties>>();
					try {
						StringBuilder bldEvents = new StringBuilder(propDateFrom);
						bldEvents.append(">='");
						bldEvents.append(dataColl.variantToString(dateRealFrom, 8));
						bldEvents.append("' AND ");
						bldEvents.append(propDateFrom);
						bldEvents.append("<='");
						bldEvents.append(dataColl.variantToString(dateRealTo, 8));
						bldEvents.append("'");
						dataCollEvents.setFilter(bldEvents.toString());
						dataCollEvents.setSort(propDateFrom);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					listEvents = createDayEvents(context, new XoneCalendarDataThread(context, _handler, _maxHeight,
							dataCollEvents, null, _listPropData, listItemsEvents, 0, propDateFrom, 10),
							listItemsEvents, dateFrom, 31, 10);
				}

				listEvents.setOnItemClickListener(this);
				// The fixed id lets notifyDataSetChanged find the list by id when
				// _currentDayEvents is null.
				listEvents.setId(R.id.calendardayeventview);
				linear.addView(listEvents, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

				_currentDayEvents = listEvents;
			}
		}
		return linear;
	}

	/**
	 * Wraps the DayEventsListView constructor: on an exception it prints the trace and returns
	 * null; on success the list gets a dark gray background.
	 */
	private DayEventsListView createDayEvents(Context context, XoneCalendarDataThread dataThread,
			Map<Calendar, List<ListCalendarItemsProperties>> listItems, Calendar dateFrom, int maxDays, int maxEvents) {
		DayEventsListView listEvents = null;

		// Creamos los listItems con estructura persistente
		try {
			listEvents = new DayEventsListView(context, dataThread, listItems, dateFrom, maxDays, maxEvents);
			listEvents.setBackgroundColor(Color.DKGRAY);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return listEvents;
	}

	/**
	 * Builds a page that is only an event list for one day, filtered on that zeroed date with two
	 * different variantToString codes as bounds. It passes 31 as maxDays and 30 as maxEvents, and
	 * clears _currentAdapter because this page has no grid.
	 */
	private View createCalendarDayEventsView(Context context, IXoneCollection dataColl, List<PropData> listProp,
			Calendar dateFrom) {
		Calendar dateRealFrom = (Calendar) dateFrom.clone();
		ObjUtils.ZeroCalendarTime(dateRealFrom);

		LinearLayout linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.VERTICAL);

		String propDateFrom = XoneRuntimeUtils.getPropFromAttrValue(dataColl, _listPropData, CALENDAR_PROP_DATEFROM,
				true, false, true);
		if (!TextUtils.isEmpty(propDateFrom)) {
			StringBuilder bld = new StringBuilder(propDateFrom);
			bld.append(">='");
			bld.append(dataColl.variantToString(dateRealFrom, 8));
			bld.append("' AND ");
			bld.append(propDateFrom);
			bld.append("<='");
			bld.append(dataColl.variantToString(dateRealFrom, 12));
			bld.append("'");
			dataColl.setFilter(bld.toString());

			// Creamos los listItems con estructura persistente
			HashMap<Calendar, List<ListCalendarItemsProperties>> listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();
			final DayEventsListView listEvents = new DayEventsListView(context, new XoneCalendarDataThread(context,
					_handler, _maxHeight, dataColl, null, _listPropData, listItems, 0, propDateFrom), listItems, dateFrom, 31, 30);
			listEvents.setBackgroundColor(Color.DKGRAY);
			listEvents.setOnItemClickListener(this);
			listEvents.setId(R.id.calendardayeventview);
			linear.addView(listEvents, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			_currentDayEvents = listEvents;
			_currentAdapter = null;
		}
		return linear;
	}

	/**
	 * Writes the title for a page's date into whichever header text view _headerExtended selects.
	 * Month shows month and year; day and day-events show the date with its weekday; week shows
	 * the week number and the month of its first day.
	 */
	private void RefreshHeader(Context context, Calendar dateFrom, int viewMode) {
		// Actualizamos el texto de la cabecera según el modo
		TextView txt = null;
		if (_headerExtended)
			txt = (TextView) _header.findViewById(R.id.calendarheadertext2);
		else
			txt = (TextView) _header.findViewById(R.id.calendarheadertext);

		if (txt != null) {
			switch (viewMode) {
			case CALENDAR_MONTH_VIEW:
				txt.setText(DateUtils.formatDateTime(context, dateFrom.getTimeInMillis(), DateUtils.FORMAT_NO_MONTH_DAY
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
				break;
			case CALENDAR_DAY_VIEW:
				txt.setText(DateUtils.formatDateTime(context, dateFrom.getTimeInMillis(),
						DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_YEAR
								| DateUtils.FORMAT_SHOW_DATE));
				break;
			case CALENDAR_DAYSEVENTS_VIEW:
				txt.setText(DateUtils.formatDateTime(context, dateFrom.getTimeInMillis(),
						DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_YEAR
								| DateUtils.FORMAT_SHOW_DATE));
				break;
			case CALENDAR_WEEK_VIEW: {
				// The week starts at the first weekday of dateFrom's week. If the seventh day
				// falls in another month, both months are shown; a week from 29 January to 4
				// February lists January and February.
				Calendar dateRealFrom = (Calendar) dateFrom.clone();
				int firstweekDay = dateRealFrom.getFirstDayOfWeek();
				dateRealFrom.set(Calendar.DAY_OF_WEEK, firstweekDay);
				dateRealFrom.getTimeInMillis();
				StringBuilder bld = new StringBuilder();

				bld.append(getContext().getString(R.string.week));
				bld.append(" ");
				bld.append(dateFrom.get(Calendar.WEEK_OF_YEAR));
				bld.append(" (");

				bld.append(DateUtils.formatDateTime(context, dateRealFrom.getTimeInMillis(), DateUtils.FORMAT_NO_MONTH_DAY
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));

				Calendar dateto = (Calendar) dateRealFrom.clone();
				dateto.add(Calendar.DAY_OF_YEAR, 6);
				dateto.getTimeInMillis();

				if (dateRealFrom.get(Calendar.MONTH) != dateto.get(Calendar.MONTH)) {
					bld.append(" - ");
					bld.append(DateUtils.formatDateTime(context, dateto.getTimeInMillis(), DateUtils.FORMAT_NO_MONTH_DAY
							| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
				}

				bld.append(")");
				txt.setText(bld.toString());
			}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Adds one 48 dp image button per child of the collection's "coll-actions" node, all inserted
	 * at the same index, so each new button lands before the previous one and they appear in
	 * reverse order. A left margin of 0 becomes 5 dp.
	 */
	private void createCollActions(Context context, LinearLayout header, int index, IXoneCollection coll) {

		if (coll != null && header != null) {
			XmlNode collaction = coll.getProperties().SelectSingleNode("coll-actions");
			if (collaction != null) {
				XmlNodeList actions = collaction.getChildNodes();
				if (actions != null && actions.count() != 0) {
					for (int i = 0; i < actions.count(); i++) {

						XmlNode nd = actions.get(i);
						String name = nd.getAttrValue("name");
						String icon = nd.getAttrValue("icon");
						nd.getAttrValue("caption");
						int lmargin = Utils.getMarginFromString(_context, nd.getAttrValue("lmargin"), _maxWidth);
						int tmargin = Utils.getMarginFromString(_context, nd.getAttrValue("tmargin"), _maxWidth);
						if (lmargin == 0)
							lmargin = 5;

						ImageButton img = new ImageButton(context);
						LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(Utils.convertFromDIPtoPixel(context,
								48), Utils.convertFromDIPtoPixel(context, 48));

						ly.setMargins(Utils.convertFromDIPtoPixel(context, lmargin), Utils.convertFromDIPtoPixel(context,
								tmargin), 0, 0);

						header.addView(img, index, ly);
						// An empty icon uses the built-in add-event drawable; otherwise the icon
						// is loaded from the application's path, with the same drawable passed as
						// the fallback.
						if (TextUtils.isEmpty(icon))
							img.setBackgroundResource(R.drawable.add_event_48);
						else
							img.setBackgroundDrawable(DrawUtils.loadExternalResFile(context, coll.getOwnerApp()
									.getAppPath(), icon, R.drawable.add_event_48));

						// Ids 100 + i fall inside the 1..999 range that onClick routes to
						// executeCollAction, which looks the action up again by the name kept in
						// the tag; generated resource ids are far above that range.
						img.setId(100 + i);
						img.setTag(name);
						img.setOnClickListener(this);
					}
				}
			}
		}
	}

	/**
	 * Reuses the header if one is still attached, otherwise inflates R.layout.calendarviewheader
	 * into a new horizontal layout added as this view's first child. It then tags every button
	 * with dateFrom, hooks them to onClick and writes the title. The month argument is not read.
	 */
	private void createHeader(Context context, int month, Calendar dateFrom, int viewMode) {
		_header = (LinearLayout) findViewById(R.id.calendarheader);
		if (_header == null) {
			_header = new LinearLayout(context);
			_header.setOrientation(LinearLayout.HORIZONTAL);
			addView(_header, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

			inflater.inflate(R.layout.calendarviewheader, _header, true);
		}

		// Actualizamos los botones
		ImageButton bt = (ImageButton) _header.findViewById(R.id.calendarprev);
		if (bt != null) {
			bt.setTag(dateFrom);
			bt.setOnClickListener(this);
		}

		bt = (ImageButton) _header.findViewById(R.id.calendarnext);
		if (bt != null) {
			bt.setTag(dateFrom);
			bt.setOnClickListener(this);
		}

		bt = (ImageButton) _header.findViewById(R.id.calendarnew);
		if (bt != null) {
			// Añadimos los collactions

			LinearLayout line1 = (LinearLayout) _header.findViewById(R.id.calendarviewheaderline1);
			// Collection action buttons go immediately after the "new" button in the first header
			// line, which must be present whenever that button is.
			createCollActions(context, line1, line1.indexOfChild(bt) + 1, _dataColl);
			bt.setTag(dateFrom);
			bt.setOnClickListener(this);
			// The "new" button is shown only when Utils.checkMask accepts MENU_MASK_ADD in the collection
			// edit mask.
			if (Utils.checkMask(_CollMask, Utils.MENU_MASK_ADD))
				bt.setVisibility(View.VISIBLE);
			else
				bt.setVisibility(View.GONE);
		}

		bt = (ImageButton) _header.findViewById(R.id.calendarsel1);
		if (bt != null) {
			// The icon shows the mode this button will switch to: week while in day mode, day
			// otherwise, matching the toggle in onClick.
			if (_viewMode == CALENDAR_DAY_VIEW)
				bt.setBackgroundResource(R.drawable.calendar_selection_week_48);
			else
				bt.setBackgroundResource(R.drawable.calendar_selection_day_48);

			bt.setTag(dateFrom);
			bt.setOnClickListener(this);
		}

		bt = (ImageButton) _header.findViewById(R.id.calendarsel2);
		if (bt != null) {
			// Shows week while in month mode and month otherwise, matching the calendarsel2 toggle
			// in onClick.
			if (_viewMode == CALENDAR_MONTH_VIEW)
				bt.setBackgroundResource(R.drawable.calendar_selection_week_48);
			else
				bt.setBackgroundResource(R.drawable.calendar_selection_month_48);

			bt.setTag(dateFrom);
			bt.setOnClickListener(this);
		}

		// Headers up to 600 px wide use the second line for the title and blank the first-line
		// text, so RefreshHeader must run after this flag is set.
		_headerExtended = _maxWidth <= 600;
		if (_headerExtended) {
			LinearLayout line2 = (LinearLayout) _header.findViewById(R.id.calendarviewheaderline2);
			line2.setVisibility(View.VISIBLE);
			TextView text = (TextView) _header.findViewById(R.id.calendarheadertext);
			text.setText(null);
		} else {
			LinearLayout line2 = (LinearLayout) _header.findViewById(R.id.calendarviewheaderline2);
			line2.setVisibility(View.GONE);
		}

		RefreshHeader(context, dateFrom, viewMode);
	}

	/**
	 * Looks up the per-mode collection named by "remote-coll-month", "-day", "-week" or "-events".
	 * If it exists, it copies the base collection's developed link filter and filter and returns
	 * it in place of dataColl. Otherwise, or when a lookup throws, the base collection is returned
	 * unchanged.
	 */
	private IXoneCollection getRemoteCollection(IXoneCollection dataColl, int viewMode) {

		IXoneCollection remoteCall = null;

		try {
			switch (viewMode) {
			case CALENDAR_MONTH_VIEW:
				if (dataColl != null && !StringUtils.IsEmptyString(dataColl.CollPropertyValue("remote-coll-month")))
					remoteCall = dataColl.getOwnerApp().GetCollection(dataColl.CollPropertyValue("remote-coll-month"));
				break;
			case CALENDAR_DAY_VIEW:
				if (dataColl != null && !StringUtils.IsEmptyString(dataColl.CollPropertyValue("remote-coll-day")))
					remoteCall = dataColl.getOwnerApp().GetCollection(dataColl.CollPropertyValue("remote-coll-day"));
				break;
			case CALENDAR_WEEK_VIEW:
				if (dataColl != null && !StringUtils.IsEmptyString(dataColl.CollPropertyValue("remote-coll-week")))
					remoteCall = dataColl.getOwnerApp().GetCollection(dataColl.CollPropertyValue("remote-coll-week"));
				break;
			case CALENDAR_DAYSEVENTS_VIEW:
				if (dataColl != null && !StringUtils.IsEmptyString(dataColl.CollPropertyValue("remote-coll-events")))
					remoteCall = dataColl.getOwnerApp().GetCollection(dataColl.CollPropertyValue("remote-coll-events"));
				break;
			default:
				break;
			}

			if (remoteCall != null) {
				remoteCall.setLinkFilter(dataColl.getDevelopedLinkFilter());
				remoteCall.setFilter(dataColl.getDevelopedFilter());

				dataColl = remoteCall;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return dataColl;
	}

	/**
	 * Dispatches on mode. Month mode resolves two collections, one for the grid and one for the
	 * event list, which are the same object when neither remote property is set.
	 */
	private void createCalendarView(Context context, IXoneCollection dataColl, List<PropData> listProp,
			Calendar dateFrom, int viewMode) throws Exception {
		switch (viewMode) {
		case CALENDAR_MONTH_VIEW:
			createCalendarViewMonth(context, getRemoteCollection(dataColl, viewMode),
					getRemoteCollection(dataColl, CALENDAR_DAYSEVENTS_VIEW), listProp, dateFrom);
			break;
		case CALENDAR_DAY_VIEW:
			createCalendarViewDay(context, getRemoteCollection(dataColl, viewMode), listProp, dateFrom);
			break;
		case CALENDAR_WEEK_VIEW:
			createCalendarViewWeek(context, getRemoteCollection(dataColl, viewMode), listProp, dateFrom);
			break;
		case CALENDAR_DAYSEVENTS_VIEW:
			createCalendarViewDayEvents(context, getRemoteCollection(dataColl, viewMode), listProp, dateFrom);
			break;
		default:
			break;
		}
		// Page curling is turned off after every rebuild. Navigation shows the newly added page
		// with showNext instead.
		_calendarViewAnimator.setEnabledCurl(false);
	}

	/**
	 * Ids from 1 to 999 are collection action buttons from createCollActions; the other ids are
	 * header controls.
	 */
	@Override
	public void onClick(View v) {

		CurlViewAnimator vContent = (CurlViewAnimator) findViewById(R.id.calendarviewport);
		if (v.getId() > 0 && v.getId() < 1000) {
			executeCollAction(v);

		} else if (v.getId() == R.id.calendarprev) {

			// The new date is cloned from the tag of the page now on screen, not from
			// _currentViewDate. For example, previous on a month page tagged 15 March builds 15
			// February.
			Calendar newdateFrom = (Calendar) ((Calendar) vContent.getCurrentView().getTag()).clone();
			if (_viewMode == CALENDAR_MONTH_VIEW) {
				newdateFrom.add(Calendar.MONTH, -1);
				newdateFrom.getTimeInMillis();
				addOneMonthToViewAnimator(getContext(), getRemoteCollection(_dataColl, _viewMode),
						getRemoteCollection(_dataColl, CALENDAR_DAYSEVENTS_VIEW), _listPropData, newdateFrom);
			} else if (_viewMode == CALENDAR_DAY_VIEW) {
				newdateFrom.add(Calendar.DATE, -1);
				newdateFrom.getTimeInMillis();
				addOneDayToViewAnimator(getContext(), getRemoteCollection(_dataColl, _viewMode), _listPropData,
						newdateFrom);
			} else if (_viewMode == CALENDAR_DAYSEVENTS_VIEW) {
				newdateFrom.add(Calendar.DATE, -1);
				newdateFrom.getTimeInMillis();
				addOneDayEventsToViewAnimator(getContext(), getRemoteCollection(_dataColl, _viewMode), _listPropData,
						newdateFrom);
			} else if (_viewMode == CALENDAR_WEEK_VIEW) {
				newdateFrom.add(Calendar.WEEK_OF_YEAR, -1);
				newdateFrom.getTimeInMillis();
				addOneWeekToViewAnimator(getContext(), getRemoteCollection(_dataColl, _viewMode), _listPropData,
						newdateFrom);
			} else
				return;

			// The new page is always appended, so both previous and next use showNext to reach it;
			// pages are not removed here, so the animator gains one child per step until the next
			// rebuild.
			RefreshHeader(getContext(), newdateFrom, _viewMode);
			vContent.showNext();
		} else if (v.getId() == R.id.calendarnext) {
			Calendar newdateFrom = (Calendar) ((Calendar) vContent.getCurrentView().getTag()).clone();
			switch (_viewMode) {
				case CALENDAR_MONTH_VIEW:
					newdateFrom.add(Calendar.MONTH, 1);
					newdateFrom.getTimeInMillis();
					addOneMonthToViewAnimator(getContext(), getRemoteCollection(_dataColl, _viewMode),
							getRemoteCollection(_dataColl, CALENDAR_DAYSEVENTS_VIEW), _listPropData, newdateFrom);
					break;
				case CALENDAR_DAY_VIEW:
					newdateFrom.add(Calendar.DATE, 1);
					newdateFrom.getTimeInMillis();
					addOneDayToViewAnimator(getContext(), getRemoteCollection(_dataColl, _viewMode), _listPropData,
							newdateFrom);
					break;
				case CALENDAR_WEEK_VIEW:
					newdateFrom.add(Calendar.WEEK_OF_YEAR, 1);
					newdateFrom.getTimeInMillis();
					addOneWeekToViewAnimator(getContext(), getRemoteCollection(_dataColl, _viewMode), _listPropData,
							newdateFrom);
					break;
				case CALENDAR_DAYSEVENTS_VIEW:
					newdateFrom.add(Calendar.DATE, 1);
					newdateFrom.getTimeInMillis();
					addOneDayEventsToViewAnimator(getContext(), getRemoteCollection(_dataColl, _viewMode), _listPropData,
							newdateFrom);
					break;
				default:
					return;
			}
			RefreshHeader(getContext(), newdateFrom, _viewMode);
			vContent.showNext();

		} else if (v.getId() == R.id.calendarnew) {
			editItem(null, false);
		} else if (v.getId() == R.id.calendarsel1) {
			// Toggles day and week; from month or day-events mode this button switches to day.
			// Either way the whole view is rebuilt for _currentViewDate.
			if (_viewMode == CALENDAR_DAY_VIEW)
				_viewMode = CALENDAR_WEEK_VIEW;
			else
				_viewMode = CALENDAR_DAY_VIEW;
			RefreshData(getContext(), _currentViewDate);
		} else if (v.getId() == R.id.calendarsel2) {
			// Toggles month and week; from day or day-events mode this button switches to month.
			if (_viewMode == CALENDAR_MONTH_VIEW)
				_viewMode = CALENDAR_WEEK_VIEW;
			else
				_viewMode = CALENDAR_MONTH_VIEW;
			RefreshData(getContext(), _currentViewDate);
		}
	}

	/**
	 * Runs the collection action named in the button's tag. It polls every 50 ms until no script
	 * is executing, then sets the action's postonchange on the parent editor. If the action leaves
	 * an object on the application's value stack, that object is opened. Errors are shown unless
	 * the application's current error number is -8100.
	 */
	private void executeCollAction(View v) {
		String name = (String) v.getTag();
		if (!TextUtils.isEmpty(name) && _dataColl != null) {
			XmlNode collaction = _dataColl.getProperties().SelectSingleNode("coll-actions");
			if (collaction != null) {
				XmlNode action = collaction.SelectSingleNode("action", "name", name);
				if (action != null) {
					try {
						while (_dataColl.getOwnerApp().IsScriptExecute()) {
							try {
								Thread.sleep(50);
							} catch (Exception ex) {

							}
							Thread.yield();
						}

						_parentEdit.setPostOnchange(action.getAttrValue("postonchange"));
						_dataColl.ExecuteAction(name);
						IXoneObject objFireEvent = (IXoneObject) _dataColl.getOwnerApp().PopValue();
						if (objFireEvent != null)
							_parentEdit.editCustomObject(objFireEvent);
					} catch (Exception ex) {
						if (_dataColl == null || _dataColl.getOwnerApp().getError() == null
								|| _dataColl.getOwnerApp().getError().getNumber() != -8100)
							ErrorsJobs.ErrorMessage(_handler, 0, "Error", ex.getMessage());
					}
				}
			}
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	/**
	 * A tap on a grid cell selects its date and publishes it with the cell's hour as DATECALENDAR
	 * and TIMECALENDAR. Any other view is treated as an event list row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (view instanceof XoneCalendarCellView) {

			Calendar tag = (Calendar) view.getTag();
			if (tag != null) {
				if (view instanceof XoneCalendarCellView) {
					// This receives the date of the cell just tapped.
					_currentAdapter.setSelectedItem(((XoneCalendarCellView) view).getDate());
				}

				_currentViewDate = ((XoneCalendarCellView) view).getDate();
				_dataColl.setVariables("DATECALENDAR", _currentViewDate);
				_dataColl.setVariables("TIMECALENDAR", ((XoneCalendarCellView) view).getSelectedHour());

				int nEventSelected = ((XoneCalendarCellView) view).getSelectedEvent();
				// When the collection defines "ondateselected", that handler is posted instead and
				// none of the mode navigation below runs.
				if (!checkDateSelected(_currentViewDate, nEventSelected)) {
					switch (_viewMode) {
						case CALENDAR_MONTH_VIEW:
							try {
								// From month mode a tap opens day mode when "default-day-view" is
								// "day", and the day-events list otherwise.
								if (TextUtils.equals("day", _dataColl.CollPropertyValue("default-day-view")))
									_viewMode = CALENDAR_DAY_VIEW;
								else
									_viewMode = CALENDAR_DAYSEVENTS_VIEW;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							RefreshData(getContext(), _currentViewDate);
							break;
						case CALENDAR_DAY_VIEW:
							// A non-negative event index opens that event; a tap on an empty spot
							// in day mode opens a new item, while in week mode it switches to day
							// mode.
							if (nEventSelected >= 0)
								showEvent(tag, nEventSelected);
							else
								editItem(null, false);
							break;
						case CALENDAR_WEEK_VIEW:
							if (nEventSelected >= 0)
								showEvent(tag, nEventSelected);
							else {
								_viewMode = CALENDAR_DAY_VIEW;
								RefreshData(getContext(), _currentViewDate);
							}
							break;
						default:
							break;
					}

					if (_currentAdapter != null)
						_currentAdapter.notifyDataSetChanged();
				}
			}
		} else
			onItemClickDayEvents(view);
	}
	
	/**
	 * Event list rows carry their record ID as a String tag; rows with another tag type or none
	 * are ignored.
	 */
	private void onItemClickDayEvents(View view) {
		Object id = view.getTag();
		if (id != null && (id instanceof String)) {
			editItem((String) id, false);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Keeps the hour column and the grid scrolled together by scrolling the other view so its top
	 * matches the top of the child at firstVisibleItem, measured with the opposite sign.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		if (view instanceof XoneCalendarFixColumn) {
			if (_currentCalendarView != null) {

				if (view.getChildCount() > 0) {
					View convertView = view.getChildAt(firstVisibleItem);
					int nt = convertView.getTop();
					_currentCalendarView.scrollTo(convertView.getScrollX(), -nt);
				}
			}
		} else if (view instanceof XoneCalendarGridView) {

			if (_fixColumn != null) {
				if (view.getChildCount() > 0) {
					View convertView = view.getChildAt(firstVisibleItem);
					int nt = convertView.getTop();

					_fixColumn.scrollTo(convertView.getScrollX(), -nt);
				}
			}
		}
	}

	private void createCurlEffect(CurlView curlView) {

	}

	/**
	 * Set only while editItem builds and starts the intent, and cleared in its finally block, so
	 * it blocks re-entrant calls made during that window.
	 */
	private boolean _isEditOneObject;

	/**
	 * Opens the EditView activity of the caller's package for this collection: a new object when
	 * sID is empty, the record with that ID otherwise. _parentEdit must be an Activity, because it
	 * is cast to one. Exceptions are swallowed.
	 */
	private void editItem(String sID, Boolean locked) {

		if (!_isEditOneObject) {
			try {
				_isEditOneObject = true;
				Intent intent = new Intent();
				intent.setClassName(((Activity) _parentEdit).getPackageName(),
						"com.pelvera.android.framework.EditView");
				intent.setAction(Intent.ACTION_MAIN);
				intent.putExtra("collname", _dataColl.getName());
				if (TextUtils.isEmpty(sID)) {
					intent.putExtra("newobject", true);
				} else
					intent.putExtra("ID", sID);
				intent.putExtra("locked", locked);

				((Activity) _parentEdit).startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
			} catch (Exception ex) {

			} finally {
				_isEditOneObject = false;
			}
		}
	}

	/**
	 * Looks up the tapped cell's Calendar in the adapter's item map, so it must equal a key the
	 * data thread stored. It returns null for an unknown date or an out-of-range index, and
	 * showEvent then opens a new item instead.
	 */
	@SuppressWarnings("unchecked")
	private String getIdFromEvent(Calendar selDate, int nEventSelected) {
		String retValue = null;

		List<ListCalendarItemsProperties> items = _currentAdapter.getListItems().get(selDate);
		if (items != null && nEventSelected >= 0 && items.size() > nEventSelected) {
			ListCalendarItemsProperties item = items.get(nEventSelected);
			if (item != null)
				retValue = item.getsID();
		}

		return retValue;
	}

	private void showEvent(Calendar selDate, int nEventSelected) {
		editItem(getIdFromEvent(selDate, nEventSelected), false);
	}

	/**
	 * Returns false when the collection has no "ondateselected" node. Otherwise it posts the
	 * action to _handler and returns true at once, before the action runs and whether or not it
	 * later fails; failures are reported through ErrorsJobs.
	 */
	private Boolean checkDateSelected(Calendar viewDate, int nEventSelected) {
		XmlNode nd = _dataColl.getProperties().SelectSingleNode("ondateselected");
		if (nd == null)
			return false;

		try {
			// Inside the posted task, an object left on the application's value stack by the
			// action is opened in the parent editor.
			_handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						_dataColl.ExecuteCollAction("ondateselected");
						IXoneObject objFireEvent = (IXoneObject) _dataColl.getOwnerApp().PopValue();
						if (objFireEvent != null) {
							_parentEdit.editCustomObject(objFireEvent);
						}
					} catch (Exception ex) {
						ErrorsJobs.ErrorMessage(_handler, "Error", ex, _dataColl.getOwnerApp());
					}
				}
			});
		} catch (Exception ex) {
			ErrorsJobs.ErrorMessage(_handler, "Error", ex, _dataColl.getOwnerApp());
		}
		return true;
	}

	public Calendar getCurrentViewDate() {
		return _currentViewDate;
	}

	/**
	 * Only stores the mode; the display changes on the next Refresh or rebuild.
	 */
	public void setViewMode(int _viewMode) {
		this._viewMode = _viewMode;
	}

	public int getViewMode() {
		return _viewMode;
	}
}
