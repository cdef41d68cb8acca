/*
 * Shows the records of one contents collection of an IXoneObject as a paged calendar in month,
 * week, day or day-events mode. createView reads the size, view mode and flags from the object's
 * field properties, builds a header toolbar, and builds a CurlViewPager fed by
 * XoneCalendarAdapter; it then calls onPageSelected so the grid adapter of the first page becomes
 * _currentAdapter. The fields _dataColl, _currentViewDate, _viewMode and _currentAdapter are
 * shared by the click handlers, the refresh paths and the page-change callbacks, so createView
 * must run before any of them. Refresh either rebuilds the pager when the configured mode has
 * changed, or applies a pending "moveto" step and restarts the background data load for the
 * visible page. Clicks publish the DATECALENDAR and TIMECALENDAR variables, then either run the
 * collection's ondateselected node on a new thread or open the EditView activity.
 */
package com.pelvera.android.calendarcontent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.controls.curl.CurlViewAnimator;
import com.pelvera.android.controls.curl.CurlViewPager;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.controls.EditExecuteCollAction;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.XoneRuntimeUtils;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * The instance registers itself as the click listener for the header buttons, as the item-click
 * listener for grids and event lists, and as the pager's page-change listener. onClick therefore
 * tells sources apart only by view id.
 */
public class XoneContentCalendar extends LinearLayout implements IXoneView,
        View.OnCreateContextMenuListener, View.OnClickListener, View.OnLongClickListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener, CurlViewPager.OnPageChangeListener, IDisposable {
	
    // Constanti che definiscono i possibili attributi nel nodo PROP-CONTENT
    // del report
    public final static String CALENDAR_PROP_DATEFROM = "datefrom";
    public final static String CALENDAR_PROP_DATETO = "dateto";
    public final static String CALENDAR_PROP_DURATION = "duration";
    public final static String CALENDAR_PROP_SUBJECT = "subject";
    public final static String CALENDAR_PROP_TIMEFROM = "timefrom";
    public final static String CALENDAR_PROP_TIMETO = "timeto";
    public final static String CALENDAR_PROP_ALLDAY = "allday";    
    public final static String CALENDAR_PROP_DESCRIPTION = "calendar-description";
    public final static String CALENDAR_PROP_PLACE = "calendar-place";
    public final static String CALENDAR_PROP_TOOLTIP = "calendar-tooltip";
    
    // Costanti che definiscono i diversi tipi di visualizzazioni
    public final static String CALENDAR_VIEWMODE_DAY = "day";
    public final static String CALENDAR_VIEWMODE_WEEK = "week";
    public final static String CALENDAR_VIEWMODE_MONTH = "month";
    public final static String CALENDAR_VIEWMODE_EVENTS = "event";
    
    /**
     * Integer codes kept in _viewMode. Month is 0 and is what getInternalViewMode returns for any
     * string it does not recognise, including "month" itself.
     */
    public final static int CALENDAR_DAY_VIEW = 1;
    public final static int CALENDAR_WEEK_VIEW = 2;
    public final static int CALENDAR_MONTH_VIEW = 0;
    public final static int CALENDAR_DAYSEVENTS_VIEW = 3;
    
    /**
     * Names of nodes looked up in the collection's properties. createView records only whether the
     * onpageselected and ondateselected nodes exist, and keeps the oncelldraw node to pass to grid
     * adapters.
     */
    public final static String CALENDAR_EVENT_ONCELLDRAW = "oncelldraw";
    public final static String CALENDAR_EVENT_ONPAGESELECTED = "onpageselected";
    public final static String CALENDAR_EVENT_ONDATESELECTED = "ondateselected";
    
    // Proprieta' estese del calendario
    public final static String MONTH_CELL_HEIGHT = "month-cell-height";
    public final static String WEEK_CELL_HEIGHT = "week-cell-height";
    public final static String DAY_CELL_HEIGHT = "day-cell-height";
    public final static String WEEK_DAYS = "week-days";
    public final static String WEEK_START_HOUR = "week-start-hour";
    public final static String WEEK_END_HOUR = "week-end-hour";
    public final static String WEEK_SHOW_HEADER_MASK = "week-show-header-mask";
    public final static String MONTH_SHOW_HEADER_MASK = "month-show-header-mask";
    public final static String DAY_START_HOUR = "day-start-hour";
    public final static String DAY_END_HOUR = "day-end-hour";
    public final static String CALENDAR_USE_CLONE = "use-clone";
    
    /**
     * Property of _objItem whose field properties (width, height, contents, calendar-viewmode and
     * others) configure this control.
     */
    private String _propName;
    private int _viewMode;
    private LinearLayout _header;
    private XoneCSSCalendar _cssItem;
    private Context _context;
    private int _maxWidth;
    private int _maxHeight;
    /**
     * True when _maxWidth is 600 or less. RefreshHeader then writes the title to the second header
     * line instead of the first.
     */
    private boolean _headerExtended;
    private IXoneObject _objItem;    
    
    private List<PropData> _listPropData;
    
    private Handler _handler;
    private IEditBaseContent _parentEdit;
    /**
     * Date the user is looking at or last selected. setCurrentViewDate and onItemClick also copy
     * it into the collection's DATECALENDAR variable.
     */
    private Calendar _currentViewDate;
    
    /**
     * Single-column grid of the most recent one-day page. createCalendarDayEventsView takes its
     * adapter for the background task, so a day grid must be built first.
     */
    private XoneCalendarGridView _currentCalendarView;
    private XoneCalendarFixColumn _fixColumn;
    
    private XoneCalendarAdapter _pagerAdapter;
    
    private CurlViewPager _calendarViewAnimator;
    private XoneDataLayout _layout;
    
    private boolean _isCreated = false;
    private String _contentsName;
    private IXoneCollection _dataColl;
    
    // Dimensioni del contenitore e dello schermo passate all'adapter del calendario
    private int _parentWidth;
    private int _parentHeight;
    private int _screenWidth;
    private int _screenHeight;
    
    /**
     * Grid adapter of the page the pager last reported as selected. It is set to null after a
     * day-events page is built, which makes the grid-dependent paths skip their work.
     */
    private XoneCalendarGridAdapter _currentAdapter;
    private XmlNode _oncelldraw;
    
    // Scroll orizzontale permesso sul calendario
    private boolean _allowPageSwipe;
    private IXoneAndroidApp _app;
    
    /**
     * Edit mask parsed from the collection's "editmask", or 255 when that is empty. A value that
     * is not a number leaves the field as it was, which is 0 on first creation.
     */
    private int _CollMask;
    private boolean _isShowToolbar;
    private boolean _onpageselected;
    private boolean _ondateselected;
    /**
     * Re-entry guard for editItem; it is cleared again in the finally block before editItem
     * returns.
     */
    private boolean _isEditOneObject;
    private boolean _isDayEventVisible;

	/**
	 * Date clicked in a grid. It is held until a page of the same month is selected, and
	 * onPageSelected then reapplies it as the selection and clears it.
	 */
	private Calendar _clickViewDate;
    
    /**
     * Only stores the context and sets a transparent background; the calendar is built later by
     * createView.
     */
    public XoneContentCalendar(Context context) {
        super(context);
        _context = context;
        _clickViewDate = null;
        setBackgroundColor(Color.TRANSPARENT);
        _cssItem = null;
    }
    
    public XoneCalendarGridAdapter getlistAdapter() {
        return _currentAdapter;
    }

	/**
	 * Besides storing the date, writes it to the collection's DATECALENDAR variable and resets
	 * TIMECALENDAR to the fixed string "8:00". onItemClick stores the cell's selected hour
	 * instead. Requires _dataColl, so createView must have found the contents collection.
	 */
	public void setCurrentViewDate(Calendar dateCur) {
		_currentViewDate = dateCur;
		_dataColl.setVariables("DATECALENDAR", _currentViewDate);
		_dataColl.setVariables("TIMECALENDAR", "8:00");
	}
    
    /**
     * Visibility is updated first. When the layout is hidden, the pending move and the data reload
     * are both skipped until a later Refresh.
     */
    public void Refresh() {
    	refreshVisibility();
    	if(!isHidden()) {
	        // Refresh ha lo scopo principale di modificare il mese che e' in
	        // visualizzazione
	        RefreshData();
	        refreshDataset();
    	}
    }

    /**
     * Without a layout the control never counts as hidden.
     */
    private boolean isHidden() {
    	return null != _layout ? _layout.IsHidden() : false;
    }

    /**
     * Calls setVisibility only when the state actually changes, and does nothing at all when no
     * layout has been attached.
     */
    private void refreshVisibility() {
    	if(null != _layout) {
			if(isHidden()) {
				if(View.GONE != getVisibility()) {
					setVisibility(View.GONE);
				}
			} else {
				if(View.VISIBLE != getVisibility()) {
					setVisibility(View.VISIBLE);
				}
			}
    	}
    }

    /**
     * Applies a one-shot page move requested through the collection variable "moveto". "next"
     * gives +1, "prev" gives -1, any other string gives 0, and a non-string goes through
     * SafeToInt, so 3 moves three pages forward. For example, from pager item 5 "prev" lands on 4
     * with animation. Exceptions are printed and swallowed.
     */
    private void RefreshData() {
        try {
            if (_objItem != null) {
                IXoneCollection coll = _objItem.Contents(_contentsName);
                try {
                	// Recupera il parametro "moveto" da DATACOLL, in modo da determinare il comportamento
                	// di spostamento nel calendario (avanzamento di X mesi avanti , oppure indietro)
                	
                    int nMoveStep = 0;
                    Object oMoveTo = coll.getVariables("moveto");
                    if (oMoveTo != null) {
                    	if (oMoveTo instanceof String) {
                    		try {
                    			String sMoveTo = (String) oMoveTo;
                    			if (sMoveTo.equals("next")) {
                    				nMoveStep = 1;
                    			} else if (sMoveTo.equals("prev")) {
                    				nMoveStep = -1;
                    			}
                    		}
                    		catch (Exception ex) {
                    			ex.printStackTrace();
                    		}
                    	} else {
                    		nMoveStep = NumberUtils.SafeToInt(oMoveTo);
                    	}

                        // Clearing the variable right after reading it makes the step apply once;
                        // a later Refresh without a new value will not move again.
                        coll.setVariables("moveto", null);

                        PagerAdapter adapter = _calendarViewAnimator.getAdapter();
                        if (adapter != null) {
                        	_calendarViewAnimator.setCurrentItem(_calendarViewAnimator.getCurrentItem() + nMoveStep, true);
                			// notifyDataSetChanged after the move makes the adapter re-evaluate
                			// its pages for the new position.
                			adapter.notifyDataSetChanged();
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }                
            }             
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }    

	/**
	 * The page is tagged with its date because onClick reads that tag back to compute the previous
	 * or next date. The new page is appended at the end of the animator's children.
	 */
	private void addOneDayEventsToViewAnimator(Context context, IXoneCollection dataColl, List<PropData> listProp, Calendar dateFrom) {
        View view = createCalendarDayEventsView(context, dataColl, listProp, dateFrom);
        view.setTag(dateFrom);
        setCurrentViewDate(dateFrom);
        
        LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        _calendarViewAnimator.addView(view, ly);
	}

	/**
	 * Same steps as the day-events variant, but the page is a one-day hour grid from
	 * createCalendarGridDayView.
	 */
	private void addOneDayToViewAnimator(Context context, IXoneCollection dataColl, List<PropData> listProp, Calendar dateFrom) {
        View view = createCalendarGridDayView(context, dataColl, listProp, dateFrom);
        view.setTag(dateFrom);
        setCurrentViewDate(dateFrom);
        
        LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        _calendarViewAnimator.addView(view, ly);
	}	

    /**
     * All configuration (CSS, collection, property list, mode, start date, orientation, container
     * and screen sizes, extended properties) goes to one XoneCalendarAdapter that creates pages on
     * demand. When swiping is off the offscreen limit is 0; otherwise it comes from the CSS
     * nOffPageLimit.
     */
    private void createCalendarView(Context context, XoneCSSCalendar cssItem, IXoneCollection dataColl, List<PropData> listProp,
            int viewMode, Calendar dateFrom, boolean isDayEventsVisible, HashMap<String, Object> properties) throws Exception{
    	_pagerAdapter = new XoneCalendarAdapter(context, _handler, cssItem, _propName, dataColl, listProp, viewMode,
    			dateFrom, isDayEventsVisible, getResources().getConfiguration().orientation, _parentWidth, _parentHeight, _screenWidth,
    			_screenHeight, 100, 100, this, properties);
        _calendarViewAnimator.setAdapter(_pagerAdapter, 1200);
        _calendarViewAnimator.setOffscreenPageLimit(_allowPageSwipe ? cssItem.nOffPageLimit : 0);
        _calendarViewAnimator.setOnPageChangeListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    /**
     * Builds one day as: vertical root, then a ScrollView that fills the viewport, then a
     * horizontal body holding a fixed hour column and a single-column grid. When no property
     * carries the datefrom attribute, the root is returned holding only the empty scroll, and
     * _currentAdapter is left unchanged.
     */
    private View createCalendarGridDayView(Context context,
            IXoneCollection dataColl, List<PropData> listProp, Calendar dateFrom) {

        int TotalDays = 1;
        Calendar dateRealFrom = (Calendar) dateFrom.clone();

        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);
        
        Paint paint = new Paint();

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setTextSize(16);     
        paint.setTextAlign(Paint.Align.LEFT);        
        paint.setAntiAlias(true);        
        
        // The Paint is used only to measure the width of "MM" at text size 16; that width becomes
        // the width of the hour column.
        int nFixWidth = (int) paint.measureText("MM"); 
        
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        linear.addView(scroll, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        LinearLayout body = new LinearLayout(context);  
        body.setOrientation(LinearLayout.HORIZONTAL);
        scroll.addView(body, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        // Creiamo una colonna fissa con le ore del giorno
        XoneCalendarFixColumn fixColumn = new XoneCalendarFixColumn(context, 60, 24);
        // The hour column is disabled and not focusable, so taps and focus go to the grid beside
        // it.
        fixColumn.setEnabled(false);
        fixColumn.setFocusable(false);
        fixColumn.setFocusableInTouchMode(false);
        
        body.addView(fixColumn, nFixWidth, LayoutParams.FILL_PARENT);
        
        _currentCalendarView = new XoneCalendarGridView(context);
        _currentCalendarView.setOnItemClickListener(this);
        _currentCalendarView.setNumColumns(1);

        // Ultimo passo e' quello di associare il Data Layer al cellone creato        
        // Costruiamo il filtro sulla colonna di DATEFROM
        String propDateFrom = XoneRuntimeUtils.getPropFromAttrValue(dataColl, _listPropData, CALENDAR_PROP_DATEFROM, true, false, true);
        if (TextUtils.isEmpty(propDateFrom)) {
        	// Errore non e' specificata una colonna di DATEFROM
        	return linear;
        }

        // Both bounds use the same formatted day, so the filter keeps only records whose date-from
        // equals that value. With a property named DSTART the text reads DSTART>='v' AND
        // DSTART<='v'. The filter stays set on the collection after this method returns.
        StringBuilder bld = new StringBuilder(propDateFrom);
        bld.append(">='");
        bld.append(dataColl.variantToString(dateRealFrom, 8));
        
        bld.append("' AND ");
        bld.append(propDateFrom);
        
        bld.append("<='");
        bld.append(dataColl.variantToString(dateRealFrom, 8));
        bld.append("'");

        dataColl.setFilter(bld.toString());
        HashMap<Calendar, List<ListCalendarItemsProperties>> listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();

        // The height given to the grid adapter is _maxHeight minus the header's current height,
        // which is still 0 if the header has not been laid out yet. TotalDays is 1 and the month
        // comes from dateFrom.
        XoneCalendarGridAdapter adapterGrid = new XoneCalendarGridAdapter(context, _cssItem,
                dataColl, listItems, listProp, _viewMode, dateFrom.get(Calendar.MONTH), dateRealFrom,
                _currentViewDate, TotalDays, _maxHeight - _header.getHeight(), _oncelldraw, null);
        
        // Pointing _currentAdapter at this day's adapter makes getIdFromEvent and onItemClick
        // resolve events against this page.
        _currentAdapter = adapterGrid;
        
        _currentCalendarView.setAdapter(_currentAdapter);
        body.addView(_currentCalendarView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        return linear;
    }

    /**
     * Lists one day's events. The time fields are zeroed on a clone only, so the filter compares
     * against midnight while the list keeps the original dateFrom. The filter is built exactly as
     * in the grid variant.
     */
    private View createCalendarDayEventsView(Context context,
            IXoneCollection dataColl, List<PropData> listProp, Calendar dateFrom) {

        Calendar dateRealFrom = (Calendar) dateFrom.clone();
        ObjUtils.ZeroCalendarTime(dateRealFrom);
        
        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);        

        // Ultimo passo e' quello di associare il Data Layer al cellone creato        
        // Costruiamo il filtro sulla colonna di DATEFROM
        String propDateFrom = XoneRuntimeUtils.getPropFromAttrValue(dataColl, _listPropData, CALENDAR_PROP_DATEFROM, true, false, true);
        if (TextUtils.isEmpty(propDateFrom)) {
        	// Errore non e' specificata una colonna di DATEFROM
        	return linear;
        }

        StringBuilder bld = new StringBuilder(propDateFrom);
        bld.append(">='");
        bld.append(dataColl.variantToString(dateRealFrom, 8));
        
        bld.append("' AND ");
        bld.append(propDateFrom);
        
        bld.append("<='");
        bld.append(dataColl.variantToString(dateRealFrom, 8));
        bld.append("'");

        dataColl.setFilter(bld.toString());
        HashMap<Calendar, List<ListCalendarItemsProperties>> listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();

        // Records are loaded in the background into listItems, and the list view reads from that
        // same map. The adapter is taken from _currentCalendarView, so that grid must already
        // exist.
        XOneCalendarDataAsyncTask taskAsync = new XOneCalendarDataAsyncTask(context, _handler, (BaseAdapter) _currentCalendarView.getAdapter(),
                dataColl, listItems, null, null, listProp, propDateFrom, null, _maxHeight, 10);        
        
        DayEventsListView listEvents = new DayEventsListView(context, 
                taskAsync, listItems, 
                dateFrom, 
                31, 
                30);

        listEvents.setBackgroundColor(Color.TRANSPARENT);
        listEvents.setOnItemClickListener(this);
        listEvents.setId(R.id.calendardayeventview);
        linear.addView(listEvents, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        // Nulling _currentAdapter makes onItemClick, doExecuteNodePageSelected and the grid event
        // lookup skip grid work while this page is shown.
        _currentAdapter = null; 
        
        return linear;
    }    

    /**
     * Writes the title for the given mode into the line chosen by _headerExtended. Month mode
     * shows month and year, and day and day-events modes show weekday and date. Week mode shows
     * the localized "week" word, the week number and the starting month, adding " - " and the
     * ending month when the week crosses a month boundary, for example a week from the 29th to the
     * 4th.
     */
    private void RefreshHeader(Context context, Calendar dateFrom, int viewMode) {
		TextView txt = null;
		
        if (_headerExtended)
            txt = (TextView) _header.findViewById(R.id.calendarheadertext2);
        else
            txt = (TextView) _header.findViewById(R.id.calendarheadertext);

        if (txt != null) {
            switch (viewMode) {
            case CALENDAR_MONTH_VIEW:
                txt.setText(DateUtils.formatDateTime(context, dateFrom
                        .getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_NO_MONTH_DAY
                        | DateUtils.FORMAT_SHOW_YEAR));
                break;
            case CALENDAR_DAYSEVENTS_VIEW:
            case CALENDAR_DAY_VIEW:
                txt.setText(DateUtils.formatDateTime(context, dateFrom
                        .getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_NO_YEAR));
                break;
            case CALENDAR_WEEK_VIEW:
                Calendar dateRealFrom = (Calendar) dateFrom.clone();
                int firstweekDay = dateRealFrom.getFirstDayOfWeek();

                // Moving to the locale's first day of the week puts the start of the range in the
                // same week as dateFrom.
                dateRealFrom.set(Calendar.DAY_OF_WEEK, firstweekDay);
                // Forza il ricalcolo dei campi della data
                dateRealFrom.getTimeInMillis();

                StringBuilder bld = new StringBuilder();
                bld.append(getContext().getString(R.string.week));

                bld.append(" ");
                bld.append(dateFrom.get(Calendar.WEEK_OF_YEAR));
                bld.append(" (");
                bld.append(DateUtils.formatDateTime(context,
                        dateRealFrom.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_NO_MONTH_DAY
								| DateUtils.FORMAT_SHOW_YEAR));

                Calendar dateto = (Calendar) dateRealFrom.clone();
                // Adding 6 days to the first day gives the last day of that seven-day week.
                dateto.add(Calendar.DAY_OF_YEAR, 6);
                dateto.getTimeInMillis();

                if (dateRealFrom.get(Calendar.MONTH) != dateto
                        .get(Calendar.MONTH)) {
                    bld.append(" - ");

                    bld.append(DateUtils.formatDateTime(context, dateto
                            .getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_NO_MONTH_DAY
                            | DateUtils.FORMAT_SHOW_YEAR));
                }

                bld.append(")");
                txt.setText(bld.toString());
                break;
            }
        }
    }

	/**
	 * Adds one 48dp ImageButton per child of the collection's "coll-actions" node. Every button is
	 * inserted at the same index, so each new one pushes the earlier ones right and the order on
	 * screen is reversed: A then B at index 3 leaves B at 3 and A at 4. The tag holds the action
	 * name read back by executeCollAction.
	 */
	private void createCollActions(Context context, LinearLayout header, int index, IXoneCollection coll) {
		if (null == coll || null == header) {
			return;
		}
		
		XmlNode collaction = coll.getProperties().SelectSingleNode("coll-actions");
		if (null == collaction) {
			return;
		}
		
        XmlNodeList actions = collaction.getChildNodes();
        if (null == actions || 0 == actions.count()) {
        	return;
        }
        
        for(int i = 0; i < actions.count(); i++) {
            XmlNode nd = actions.get(i);
			String name = nd.getAttrValue("name");
			String icon = nd.getAttrValue("icon");
			int lmargin = Utils.getMarginFromString(_context, nd.getAttrValue("lmargin"), _maxWidth);
			int tmargin = Utils.getMarginFromString(_context, nd.getAttrValue("tmargin"), _maxWidth);
			
			// A left margin that resolves to 0 becomes 5. Both margins are then treated as dip and
			// converted to pixels.
			if (0 == lmargin) {
				lmargin = 5;
			}
			
			ImageButton img = new ImageButton(context);
	        LayoutParams ly = new LayoutParams(Utils.convertFromDIPtoPixel(context, 48), Utils.convertFromDIPtoPixel(context, 48));
	        ly.setMargins(Utils.convertFromDIPtoPixel(context, lmargin), Utils.convertFromDIPtoPixel(context, tmargin), 0, 0);			
			header.addView(img, index, ly);

			if (TextUtils.isEmpty(icon)) {
				img.setBackgroundResource(R.drawable.add_event_48);
			} else {
				// An icon path is resolved against the app path, with the same default drawable
				// used when the file cannot be loaded.
				img.setBackgroundDrawable(DrawUtils.loadExternalResFile(context, coll.getOwnerApp().getAppPath(), icon, R.drawable.add_event_48));
	        }
				
			// Ids start at 100, inside the 1 to 999 range that onClick routes to
			// executeCollAction.
			img.setId(100 + i);
			img.setTag(name);

			img.setOnClickListener(this);
        }
	}    

    /**
     * Finds or inflates the header row and adds it first in this layout. When isVisible is false
     * it only hides the header: no buttons are wired, no title is set and _headerExtended is not
     * recomputed. Each navigation button is tagged with dateFrom and uses this as its click
     * listener.
     */
    private void createHeader(Context context, int month, Calendar dateFrom, int viewMode, boolean isVisible) {
        _header = (LinearLayout) findViewById(R.id.calendarheader);
        if (_header == null) {
            _header = new LinearLayout(context);
            
            _header.setOrientation(LinearLayout.HORIZONTAL);
            addView(_header, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            inflater.inflate(R.layout.calendarviewheader, _header, true);
        }
        
        if (!isVisible) {
        	_header.setVisibility(View.GONE);
        } else {
        	_header.setVisibility(View.VISIBLE);
        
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
	        	LinearLayout line1 = (LinearLayout) _header.findViewById(R.id.calendarviewheaderline1);
                // Collection action buttons go into the first header line, right after the "new"
                // button.
                createCollActions(context, line1, line1.indexOfChild(bt) + 1, _dataColl);                
	            
	            bt.setTag(dateFrom);
	            bt.setOnClickListener(this);
	            // The MENU_MASK_ADD bit of editmask controls the new button. The default 255 shows
	            // it, while "254" hides it.
	            if (Utils.checkMask(_CollMask, Utils.MENU_MASK_ADD)) {
		            bt.setVisibility(View.VISIBLE);
	            } else {
		            bt.setVisibility(View.GONE);
	            }
	        }
	
	        // Selettori dei tipi di visualizzazione sulla riga piu' in alto
	        bt = (ImageButton) _header.findViewById(R.id.calendarsel1);
	        if (bt != null) {
	            // Each selector shows the icon of the mode it switches to, matching the toggles in
	            // onClick: sel1 switches between day and week, and sel2 between month and week.
	            if (_viewMode == CALENDAR_DAY_VIEW) {
	                bt.setBackgroundResource(R.drawable.calendar_selection_week_48);
	            } else {
	                bt.setBackgroundResource(R.drawable.calendar_selection_day_48);
	            }
	
	            bt.setTag(dateFrom);
	            bt.setOnClickListener(this);
	        }
	        
	        bt = (ImageButton) _header.findViewById(R.id.calendarsel2);
	        if (bt != null) {
	            if (_viewMode == CALENDAR_MONTH_VIEW) {
	                bt.setBackgroundResource(R.drawable.calendar_selection_week_48);
	            } else {
	                bt.setBackgroundResource(R.drawable.calendar_selection_month_48);
	            }
	
	            bt.setTag(dateFrom);
	            bt.setOnClickListener(this);
	        }        
	
	        // Se e' un telefono piccolo
	        _headerExtended = _maxWidth <= 600;
	        // On narrow widths the second line is shown and the first-line text is cleared,
	        // because RefreshHeader then writes only to the second line.
	        if (_headerExtended) {
	            LinearLayout line2 = (LinearLayout) _header.findViewById(R.id.calendarviewheaderline2);
	            line2.setVisibility(View.VISIBLE);
	
	            TextView txt = (TextView) _header.findViewById(R.id.calendarheadertext);
	            txt.setText(null);
	        } else {
	            LinearLayout line2 = (LinearLayout) _header
	                    .findViewById(R.id.calendarviewheaderline2);
	            line2.setVisibility(View.GONE);
	        }
	
	        RefreshHeader(context, dateFrom, viewMode);
        }
    }
    
    /**
     * Picks an optional per-mode source collection named by remote-coll-month, -day, -week or
     * -events. A named collection receives dataColl's developed link filter and filter. If no
     * collection is named, or any exception occurs, dataColl itself is returned, including when it
     * is null.
     */
    private static IXoneCollection getRemoteCollection(IXoneCollection dataColl, int viewMode){
        try
        {        
            IXoneCollection remoteCall = null;
            
        	switch (viewMode) {
        	case CALENDAR_MONTH_VIEW : 
        		// MESE
        		if (null != dataColl && !StringUtils.IsEmptyString(dataColl.CollPropertyValue("remote-coll-month"))) {
            		remoteCall = dataColl.getOwnerApp().GetCollection(dataColl.CollPropertyValue("remote-coll-month"));            		
            	}
        		break;

        	case CALENDAR_DAY_VIEW : 
        		// GIORNO
        		if (null != dataColl && !StringUtils.IsEmptyString(dataColl.CollPropertyValue("remote-coll-day"))) {
            		remoteCall = dataColl.getOwnerApp().GetCollection(dataColl.CollPropertyValue("remote-coll-day"));            		
            	}
        		break;
        		
        	case CALENDAR_WEEK_VIEW : 
        		// SETTIMANA
        		if (null != dataColl && !StringUtils.IsEmptyString(dataColl.CollPropertyValue("remote-coll-week"))) {
            		remoteCall = dataColl.getOwnerApp().GetCollection(dataColl.CollPropertyValue("remote-coll-week"));            		
            	}
        		break;

        	case CALENDAR_DAYSEVENTS_VIEW : 
        		// EVENTI
        		if (null != dataColl && !StringUtils.IsEmptyString(dataColl.CollPropertyValue("remote-coll-events"))) {
            		remoteCall = dataColl.getOwnerApp().GetCollection(dataColl.CollPropertyValue("remote-coll-events"));            		
            	}
        		break;        		
        	}
            
            if(null != remoteCall) {
            	remoteCall.setLinkFilter(dataColl.getDevelopedLinkFilter());
            	remoteCall.setFilter(dataColl.getDevelopedFilter());            	
            } else {
            	remoteCall = dataColl;
            }
            
            return remoteCall;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return dataColl;
        }

    }

    /**
     * Starts from an empty layout: removes all children, reads show-toolbar (default false), adds
     * the header, then adds the pager below it to fill the rest. When swiping is off, a touch
     * listener consumes every touch so the pager cannot be dragged; pages then change only through
     * code such as RefreshData or onItemClick.
     */
    private void createPagerContent(Calendar dateFrom, boolean allowPageSwipe) throws Exception {
        this.removeAllViews();

        _isShowToolbar = StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("show-toolbar"), false);

        // //////////////////////////////////////////////////////////////////////
        // L'header serve per visualizzare il mese allineato in alto
        // //////////////////////////////////////////////////////////////////////
        createHeader(getContext(), 2, dateFrom, _viewMode, _isShowToolbar);
        
        _calendarViewAnimator = new CurlViewPager(getContext());
        this.addView(_calendarViewAnimator, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        _calendarViewAnimator.setBackgroundColor(Color.TRANSPARENT);
        
        // Se non permettiamo lo scroll a scivolo sopprimiamo gli eventi
        // di onTouch
        if(!allowPageSwipe) {
	        _calendarViewAnimator.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
        }        
    }    
    
    /**
     * createPagerContent must run first, because the other overload installs the adapter on the
     * _calendarViewAnimator created there. The data source is the collection that
     * getRemoteCollection picks for the view mode.
     */
    private void createCalendarView(Context context, XoneCSSCalendar cssItem,IXoneCollection dataColl, List<PropData> listProp, 
			Calendar dateFrom, int viewMode, boolean isDayEventsVisible, boolean allowPageSwipe, HashMap<String, Object> properties) throws Exception{
		
        createPagerContent(dateFrom, allowPageSwipe);
        createCalendarView(context, cssItem, getRemoteCollection(dataColl, viewMode), listProp, viewMode, dateFrom, isDayEventsVisible, properties);
	}    

    /**
     * Ids 1 to 999 are collection action buttons. Prev and next read the date tag of the
     * viewport's current view and shift it by one unit of the current mode: a month, a day or a
     * week. Day and day-events modes also build the new page; then the header title is updated and
     * the animator flips. Any other mode returns without changes.
     */
    @Override
    public void onClick(View v) {
        CurlViewAnimator vContent = (CurlViewAnimator) findViewById(R.id.calendarviewport);
    	
        if (v.getId() > 0 && v.getId() < 1000) {
        	executeCollAction(v);
        } else if (v.getId() == R.id.calendarprev) {
            Calendar dateFrom = (Calendar) vContent.getCurrentView().getTag();
            Calendar newdateFrom = (Calendar) dateFrom.clone();

            if (_viewMode == CALENDAR_MONTH_VIEW) {
                newdateFrom.add(Calendar.MONTH, -1);
                newdateFrom.getTimeInMillis();
                
            } else if (_viewMode == CALENDAR_DAY_VIEW) {
                newdateFrom.add(Calendar.DAY_OF_MONTH, -1);
                newdateFrom.getTimeInMillis();

                addOneDayToViewAnimator(getContext(), getRemoteCollection(_dataColl, _viewMode), _listPropData, newdateFrom);
            } else if (_viewMode == CALENDAR_DAYSEVENTS_VIEW) {
                newdateFrom.add(Calendar.DAY_OF_MONTH, -1);
                newdateFrom.getTimeInMillis();
            	
            	addOneDayEventsToViewAnimator(getContext(), getRemoteCollection(_dataColl, _viewMode), _listPropData, newdateFrom);
            } else if (_viewMode == CALENDAR_WEEK_VIEW) {
            	newdateFrom.add(Calendar.WEEK_OF_YEAR, -1);
                newdateFrom.getTimeInMillis();
            } else {
            	return;
            }

            RefreshHeader(getContext(), newdateFrom, _viewMode);

            vContent.showPrevious();
        } else if (v.getId() == R.id.calendarnext) {
            Calendar dateFrom = (Calendar) vContent.getCurrentView().getTag();
            Calendar newdateFrom = (Calendar) dateFrom.clone();

            switch (_viewMode) {
            case CALENDAR_MONTH_VIEW:
                newdateFrom.add(Calendar.MONTH, 1);
                newdateFrom.getTimeInMillis();
                
                break;
                
            case CALENDAR_DAY_VIEW:
                newdateFrom.add(Calendar.DAY_OF_MONTH, 1);
                newdateFrom.getTimeInMillis();
                
                addOneDayToViewAnimator(getContext(), getRemoteCollection(_dataColl, _viewMode), _listPropData, newdateFrom);
                break;
                
            case CALENDAR_DAYSEVENTS_VIEW:
                newdateFrom.add(Calendar.DAY_OF_MONTH, 1);
                newdateFrom.getTimeInMillis();
            	
            	addOneDayEventsToViewAnimator(getContext(), getRemoteCollection(_dataColl, _viewMode), _listPropData, newdateFrom);            	
            	break;
            	
            case CALENDAR_WEEK_VIEW:
            	newdateFrom.add(Calendar.WEEK_OF_YEAR, 1);
            	newdateFrom.getTimeInMillis();
            	break;
                
            default: 
            	return;
            }

            RefreshHeader(getContext(), newdateFrom, _viewMode);

            vContent.showNext();
        } else if (v.getId() == R.id.calendarnew) {
            // A null ID makes editItem open the editor for a new object.
            editItem(null, false);
        } else if (v.getId() == R.id.calendarsel1) {
			if (_viewMode == CALENDAR_DAY_VIEW) {
                _viewMode = CALENDAR_WEEK_VIEW;
			} else {
                _viewMode = CALENDAR_DAY_VIEW;
			}
			// The selectors change only _viewMode and then run RefreshData.
			RefreshData();
        } else if (v.getId() == R.id.calendarsel2) {
			if (_viewMode == CALENDAR_MONTH_VIEW) {
                _viewMode = CALENDAR_WEEK_VIEW;
			} else {
                _viewMode = CALENDAR_MONTH_VIEW;
			}
			RefreshData();
        }

    }

	/**
	 * Runs the coll-actions child whose name attribute matches the button tag. It first polls
	 * every 50 ms, yielding in between, until the app is no longer executing a script, and blocks
	 * the calling thread while doing so. An IXoneObject popped from the app afterwards is opened
	 * through the parent activity.
	 */
	private void executeCollAction(View v) {
		String name = (String) v.getTag();
		
		if (TextUtils.isEmpty(name) || null == _dataColl) {
			return;
		}
		
        XmlNode collaction = _dataColl.getProperties().SelectSingleNode("coll-actions");
        if (null == collaction) {
        	return;
        }
        
        XmlNode action = collaction.SelectSingleNode("action", "name", name);
        if (null == action) {
        	return;
        }
        
        try {
            while(_dataColl.getOwnerApp().IsScriptExecute()){
            	try {
					Thread.sleep(50);
				} catch (Exception e) {
					// Ignoring exception
				}
            	Thread.yield();
            }            
        	
			_dataColl.ExecuteAction(name);
			IXoneObject objFireEvent = (IXoneObject) _dataColl.getOwnerApp().PopValue();
			
            if (null != objFireEvent) {
                ((IXoneActivity) _parentEdit).editCustomObject(objFireEvent);
            }
		}
		catch (Exception e) {
			int n = 0;
			if (null != _dataColl && null != _dataColl.getOwnerApp().getError()) {
				n = _dataColl.getOwnerApp().getError().getNumber();
			}
			// Error number -8100 suppresses the message; every other failure is reported through
			// the handler.
			if (-8100 != n) {
	            ErrorsJobs.ErrorMessage(_handler,0,"Error",e.getMessage());				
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
     * Opens EditView in the parent's package through an explicit intent carrying collname plus
     * either newobject=true (empty ID) or ID, and the locked flag. startActivityForResult sends
     * the result back to the parent, which must be an Activity.
     */
    private void editItem(String sID, Boolean locked) {
        if (this._isEditOneObject)
            return;

        try {
            this._isEditOneObject = true;

            Intent intent = new Intent();

            intent.setClassName(((Activity) _parentEdit).getPackageName(),
                    "com.pelvera.android.framework.EditView");
            intent.setAction("android.intent.action.MAIN");

            intent.putExtra("collname", _dataColl.getName());
            if (TextUtils.isEmpty(sID)) {
                intent.putExtra("newobject", true);
            } else {
                intent.putExtra("ID", sID);
            }
            intent.putExtra("locked", locked);
            
            ((Activity) _parentEdit).startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
        } catch (Exception ex) {
            this._isEditOneObject = false;
        } finally {
            this._isEditOneObject = false;
        }

    }  

    /**
     * Looks up the event list for the date in the current grid adapter. Calendar keys must be
     * equal for the HashMap lookup, so the time fields must match too. A negative or out-of-range
     * index gives null; for example index 2 with two items returns null. Requires a non-null
     * _currentAdapter.
     */
    private String getIdFromEvent(Calendar selDate, int nEventSelected) {
        String s = null;
        List<ListCalendarItemsProperties> items = _currentAdapter.getListItems().get(selDate);

        if (items != null && nEventSelected >= 0) {
            if (items.size() > nEventSelected) {
                ListCalendarItemsProperties item = items.get(nEventSelected);
                if (item != null) {
                    s = item.getsID();;
                }
            }
        }
        
        return (s);
    }

    /**
     * When no ID is found, editItem receives null and opens a new object instead.
     */
    private void showEvent(Calendar selDate, int nEventSelected) {
        editItem(getIdFromEvent(selDate, nEventSelected), false);
    }    
    
    /**
     * Returns false when the collection has no ondateselected node, so the caller runs its default
     * handling. Otherwise the node runs on a new thread with date, hour and event index, and true
     * tells the caller to skip the default.
     */
    private Boolean checkDateSelected(Calendar currentViewDate, int timeValue, int nEventSelected) {
    	if(!_ondateselected) {
    		return false;
    	}
    	
		
		(new Thread(new EditExecuteCollAction(_app,
											  _parentEdit.getXoneActivity(),
				                              _dataColl,
				                              _handler,
				                              CALENDAR_EVENT_ONDATESELECTED,
				                              new Object[]{currentViewDate, timeValue, nEventSelected}))).start();
    	return true;
    }

	/**
	 * Grid cells carry a date tag; any other view is treated as a day-events row. The month
	 * difference wraps at year ends: December to January gives -11, which becomes 1, and January
	 * to December gives 11, which becomes -1. The pager moves only when the month actually
	 * changed.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (_currentAdapter != null)
            _currentAdapter.notifyDataSetChanged();
        
        if (view instanceof XoneCalendarCellView) {
            Calendar tag = (Calendar) view.getTag();
            if (tag == null)
                return;            
            
            // Se stiamo usando il Cellone
            Calendar selDate = ((XoneCalendarCellView) view).getDate();

            PagerAdapter adapter = _calendarViewAnimator.getAdapter();
            
            // Only the month field is compared, so a click inside the same month never moves the
            // pager.
            int nDiffMonth = selDate.get(Calendar.MONTH) - _currentViewDate.get(Calendar.MONTH);
            // Passaggio da dicembre a gennaio
            if (nDiffMonth < -1) {
                nDiffMonth = 1;
            } else if (nDiffMonth > 1) {
                nDiffMonth = -1;
            }
            
            _currentViewDate = ((XoneCalendarCellView) view).getDate();
            // Kept so onPageSelected can restore the selection once the pager has landed on the
            // new month.
            _clickViewDate = _currentViewDate;
            _dataColl.setVariables("DATECALENDAR", _currentViewDate);
            _dataColl.setVariables("TIMECALENDAR", ((XoneCalendarCellView) view).getSelectedHour());
            
            int nEventSelected = ((XoneCalendarCellView) view).getSelectedEvent();
            if (null != adapter && 0 != nDiffMonth) {
            	if (adapter instanceof XoneCalendarAdapter) {
            		((XoneCalendarAdapter)adapter).setCurrentDate(_currentViewDate);
            	}
            	_calendarViewAnimator.setCurrentItem(_calendarViewAnimator.getCurrentItem() + nDiffMonth, true);
    			adapter.notifyDataSetChanged();
            }
            
            if (null != _currentAdapter && view instanceof XoneCalendarCellView) {
                _currentAdapter.setSelectedItem(_currentViewDate);
            }
            
            if (!checkDateSelected(_currentViewDate, ((XoneCalendarCellView) view).getSelectedHour(), nEventSelected) ){
                switch (_viewMode) {
                case CALENDAR_MONTH_VIEW:
                    // L'utente cliccando su una data passa alla
                    // visualizzazione giorno oppure eventi del giorno
					try {
						// In month view the choice between day and day-events comes from the
						// collection's default-day-view property; only _viewMode changes here.
						if (TextUtils.equals("day", _dataColl.CollPropertyValue("default-day-view"))) {
		                    _viewMode = CALENDAR_DAY_VIEW;
						} else {
							_viewMode = CALENDAR_DAYSEVENTS_VIEW;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
                    break;
                case CALENDAR_WEEK_VIEW:                	
                	if (nEventSelected >= 0) {
                		// The lookup uses the cell's tag date rather than selDate.
                		showEvent(tag, nEventSelected);
                	} else {
	                    _viewMode = CALENDAR_DAY_VIEW;
	                    RefreshData();                	
                	}
                	break;
                case CALENDAR_DAY_VIEW:
                	if (nEventSelected >= 0) {
                		showEvent(tag, nEventSelected);
                	} else {
                		editItem(null, false);                                        
                	}
                    break;
                default: 
                	break;
                }
            }
            
            if (null != _currentAdapter) {
                _currentAdapter.notifyDataSetChanged();
            }
        } else {
        	onItemClickDayEvents(view);
        }
	}
	
	/**
	 * Rows of the day-events list carry the record ID as a String tag; rows without one are
	 * ignored.
	 */
	private void onItemClickDayEvents(View view) {
		Object id = view.getTag();
		if (null != id && id instanceof String) {
			editItem((String)id, false);
		}
	}
    
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Keeps the hour column and the grid vertically aligned by scrolling one of them by minus the
	 * top of the other's first visible item. Each direction runs only when the target view exists
	 * and the source has children.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view instanceof XoneCalendarFixColumn) {
			if (null != _currentCalendarView) {
				if (view.getChildCount() > 0) {

			        View convertView = view.getChildAt(firstVisibleItem);
			        
			        int nt = convertView.getTop(); 
			        _currentCalendarView.scrollTo(convertView.getScrollX(), -nt);
				}
			}
		} else if (view instanceof XoneCalendarGridView) {
			if (null != _fixColumn) {
				if (view.getChildCount() > 0) {
					View convertView = view.getChildAt(firstVisibleItem);
			        int nt = convertView.getTop(); 
			        _fixColumn.scrollTo(convertView.getScrollX(), -nt);
				}
			}			
		}
	}

    public Calendar getCurrentViewDate() {
        return (_currentViewDate);
    }

    public void setViewMode(int _viewMode) {
        this._viewMode = _viewMode;
    }

    public int getViewMode() {
        return _viewMode;
    }
    
    /**
     * Matching ignores case: "Week" gives 2 and "EVENT" gives 3. An empty value, an unknown value
     * or an exception all give month (0).
     */
    private static int getInternalViewMode(IXoneObject objItem, String sProp) {
        try {
            String sViewMode = objItem.FieldPropertyValue(sProp,"calendar-viewmode");
            if(!TextUtils.isEmpty(sViewMode)) {
            	sViewMode = sViewMode.toLowerCase();
            	if(CALENDAR_VIEWMODE_DAY.equals(sViewMode)) {
            		return CALENDAR_DAY_VIEW;
            	} else if(CALENDAR_VIEWMODE_WEEK.equals(sViewMode)) {
            		return CALENDAR_WEEK_VIEW;
            	} else if(CALENDAR_VIEWMODE_EVENTS.equals(sViewMode)) {
            		return CALENDAR_DAYSEVENTS_VIEW;
            	}
            }
        }    
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return CALENDAR_MONTH_VIEW;
    }    

	/**
	 * Full build. CSS comes from the argument when it is an XoneCSSCalendar, otherwise it is
	 * created from the object. Width and height that resolve to 0 or less fall back to screen
	 * size. When the contents collection is missing nothing is built and _isCreated stays false,
	 * so the layout-based Refresh calls createView again.
	 */
	public void createView(Context context, IXoneAndroidApp app, IEditBaseContent parent,
			IXoneObject objItem, PropData prop, Boolean bDisableEdit,
			IXoneCSSBaseObject cssItem, int parentWidth, int parentHeight,
			int screenWidth, int screenHeight, int factor, List<FrameBitmapData> bitmaps, int ZoomX, int ZoomY) {
        try {
        	_app = app;
        	if (cssItem instanceof XoneCSSCalendar) {
        		_cssItem = (XoneCSSCalendar)cssItem;
        	}
        	
        	if (null == _cssItem) {
        		_cssItem = new XoneCSSCalendar(objItem, prop);	
        	}
            _propName = prop.getPropName();

            _objItem = objItem;
            _screenWidth = screenWidth;
            _screenHeight = screenHeight;
            
			_maxWidth = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(_propName, "width"), app.getBaseWidth(), parentWidth, screenWidth);
			_maxHeight = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(_propName, "height"), app.getBaseHeight(), parentHeight, screenHeight);
			
			if (_maxWidth <= 0) {
				_maxWidth = screenWidth;
			}
			
			if (_maxHeight <= 0) {
				_maxHeight = screenHeight;
			}
			
			_parentWidth = _maxWidth;
            _parentHeight = _maxHeight;
			
            _handler = parent.getUIHandler();
            this._parentEdit = parent;

            this._viewMode = getInternalViewMode(objItem, _propName);

            setOrientation(LinearLayout.VERTICAL);
            
            _contentsName = getContentName(objItem, _propName);
            if (null == _listPropData) {
            	_listPropData = new ArrayList<PropData>();
            } else {
            	_listPropData.clear();
            }
            
            _dataColl = _objItem.Contents(_contentsName);
            if (null != _dataColl) {
        	    String editMask = _dataColl.CollPropertyValue("editmask");
        	    try
        	    {
        	    	if(StringUtils.IsEmptyString(editMask))
        	    	{
        	    		// An empty mask means 255, which passes MENU_MASK_ADD and shows the new
        	    		// button.
        	    		_CollMask = 255; 
        	    	}
        	    	else
        	    	{
        	    		_CollMask = Integer.valueOf(editMask);
        	    	}
        	    }
        	    catch(NumberFormatException e)
        	    {}
        	    
        	    _oncelldraw = _dataColl.getProperties().SelectSingleNode(CALENDAR_EVENT_ONCELLDRAW);
        	    _onpageselected = _dataColl.getProperties().SelectSingleNode(CALENDAR_EVENT_ONPAGESELECTED) != null;
        	    _ondateselected = _dataColl.getProperties().SelectSingleNode(CALENDAR_EVENT_ONDATESELECTED) != null;
        	    
        	    // The cleared list is replaced by the visible property nodes of the collection.
        	    _listPropData = CollectionViewUtils.getListNodes(_dataColl, Utils.MASK_CONTENT_VISIBLE);
	            setOnLongClickListener(this);

	            // The calendar opens on today at midnight.
	            Calendar dateFrom = Calendar.getInstance();
	            ObjUtils.ZeroCalendarTime(dateFrom);
	            
	            // Data corrente come default
	            _currentViewDate = dateFrom;
	            _isDayEventVisible = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(_propName, "show-events"), false);
	            _allowPageSwipe = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(_propName, "paging-enabled"), true);
	            
				createCalendarView(context, _cssItem, _dataColl, _listPropData, dateFrom, _viewMode, _isDayEventVisible, _allowPageSwipe, createProperties(objItem, prop.getPropName()));
	            // Called directly for the initial item so _currentAdapter and the onpageselected
	            // node are set up before any page change.
	            onPageSelected(_calendarViewAnimator.getCurrentItem());
					
	            _isCreated = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	/**
	 * Compares the configured mode with the current one. If they differ, the pager is rebuilt at
	 * _currentViewDate with its time zeroed, rereading show-events and paging-enabled; otherwise
	 * the lighter Refresh runs.
	 */
	public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent parent,
			IXoneObject objItem, PropData prop, Boolean bDisableEdit,
			IXoneCSSBaseObject cssItem, int parentWidth, int parentHeight,
			int screenWidth, int screenHeight, int factor, List<FrameBitmapData> bitmaps, int ZoomX, int ZoomY) {
        // 1) Viene verificato se la vista di visualizzazione e' diversa da quella specificata
		// nell'ObjItem, cioe' se le proprieta' sono state modificate
		// 2) Se e' cambiata la vista ricreato il calendario
		// altrimenti viene eseguito il Refresh
		
		if (_viewMode != getInternalViewMode(objItem, prop.getPropName())) {
	        try {

	        	_viewMode = getInternalViewMode(objItem, prop.getPropName());
	            ObjUtils.ZeroCalendarTime(_currentViewDate);

	            _isDayEventVisible = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(_propName, "show-events"), false);
	            _allowPageSwipe = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(_propName, "paging-enabled"), true);
	            createCalendarView(context, _cssItem, _dataColl, _listPropData, _currentViewDate, _viewMode, _isDayEventVisible, _allowPageSwipe, createProperties(objItem, prop.getPropName()));

	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			
		} else {
			Refresh();
		}
	}

	/**
	 * Parallel to extendedDefault: the default at index i belongs to the key at index i, for
	 * example week-start-hour 0 and week-end-hour 24. Both arrays hold 11 entries.
	 */
	private final static String[] extendedProperties = { MONTH_CELL_HEIGHT,
												WEEK_CELL_HEIGHT, 
												DAY_CELL_HEIGHT, 
												WEEK_DAYS, 
												WEEK_START_HOUR,
												WEEK_END_HOUR,
												WEEK_SHOW_HEADER_MASK,
												MONTH_SHOW_HEADER_MASK, 
												DAY_START_HOUR, 
												DAY_END_HOUR,
												CALENDAR_USE_CLONE};	

	/**
	 * Defaults are Integers plus one String, while configured values arrive as Strings, so readers
	 * of the map get mixed types.
	 */
	private static final Object[] extendedDefault = { 60, 60, 80, 7, 0, 24, 3, 1, 0, 24, "true" };
	
	/**
	 * Returns the configured string only when it is non-empty; otherwise it returns the default. A
	 * null object or empty property name also gives the default.
	 */
	private static Object getSafeFieldPropertyValue(IXoneObject objItem, String sProp, String key, Object oDefault) throws Exception {
    	return((null != objItem && !TextUtils.isEmpty(sProp) && !TextUtils.isEmpty(objItem.FieldPropertyValue(sProp, key)))
    			?
    			objItem.FieldPropertyValue(sProp, key)
    			:
    			oDefault);
	}
	
	/**
	 * An exception stops the loop, so keys after the failing one are missing from the returned
	 * map.
	 */
	private static HashMap<String, Object> createProperties(IXoneObject objItem, String sProp) {
		
		HashMap<String, Object> properties = new HashMap<String, Object>();
		
		try {
			for(int i = 0; i < extendedProperties.length; i++) {
				properties.put(extendedProperties[i], getSafeFieldPropertyValue(objItem, sProp, extendedProperties[i], extendedDefault[i]));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return(properties);
	}  	
	
	/**
	 * Name of the contents collection from the "contents" field property, or null when the object
	 * or property name is null.
	 */
	private static String getContentName(IXoneObject objItem, String propName) throws Exception {
		return((null != objItem && null != propName)
				? 
				objItem.FieldPropertyValue(propName, "contents")
				:
				null);
	}

	@Override
	public boolean isCreated() {
		return _isCreated;
	}

	@Override
	public void setExternalEnabled(boolean enabled) {
		
	}  

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return(_cssItem);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}
	
	/**
	 * Runs only when the collection defines onpageselected and a grid page is current. It first
	 * copies the adapter's selected date into _currentViewDate, then runs the node on a new thread
	 * with date, month, first date and day count.
	 */
	private void doExecuteNodePageSelected() {
		if (_onpageselected && null != _currentAdapter) {

            _currentViewDate = _currentAdapter.getSelectedItem();
            int currentMonth = _currentAdapter.getCurrentMonth();	
            int totalDays = _currentAdapter.getTotalDays();
            Calendar dateFrom = _currentAdapter.getDateFrom();
            
    		(new Thread(new EditExecuteCollAction(_app,
								  _parentEdit.getXoneActivity(),
								  _dataColl,
								  _handler,
								  CALENDAR_EVENT_ONPAGESELECTED,
								  new Object[]{_currentViewDate, currentMonth, dateFrom, totalDays}))).start();
			
		}
	}

	/**
	 * Resolves the page view for the position through instantiateItem and adopts the adapter of
	 * the child tagged "##GRIDVIEW##". A pending click date is applied only when its month equals
	 * the page's month. Pages without such a grid leave _currentAdapter unchanged.
	 */
	@Override
	public void onPageSelected(int position) {
		if (_calendarViewAnimator.getAdapter() != null) {
			Object parent = _calendarViewAnimator.getAdapter().instantiateItem(_calendarViewAnimator, position);
			if (parent instanceof ViewGroup) {
				View grid = ((ViewGroup)parent).findViewWithTag("##GRIDVIEW##");
				if (grid instanceof GridView) {
					_currentAdapter = (XoneCalendarGridAdapter) ((GridView)grid).getAdapter();
					if (null != _currentAdapter) {
						if (null != _clickViewDate && _currentAdapter.getCurrentMonth() == _clickViewDate.get(Calendar.MONTH)) {
							_currentAdapter.setSelectedItem(_clickViewDate);
							_clickViewDate = null;							
						}
						doExecuteNodePageSelected();
					}
				}
			}
		}
	}
	
	/**
	 * Reloads the records of the visible page in the background. The key index is the selected
	 * date's field given by the pager adapter's calendar type, or else the adapter's month. The
	 * task key is the collection name plus "##index##", and a running task with the same key is
	 * cancelled first. records-limit defaults to 100.
	 */
	public void refreshDataset() {
		Object parent = _calendarViewAnimator.getAdapter().instantiateItem(_calendarViewAnimator, _calendarViewAnimator.getCurrentItem());
		if (parent instanceof ViewGroup) {
			parent = (ViewGroup)parent;
			
			View grid = ((ViewGroup)parent).findViewWithTag("##GRIDVIEW##");
			if (grid instanceof GridView) {
				XoneCalendarGridAdapter currentAdapter = (XoneCalendarGridAdapter) ((GridView)grid).getAdapter();
				if (null != currentAdapter) {
					int nIndex = currentAdapter.getCurrentMonth();
					if (_calendarViewAnimator.getAdapter() instanceof XoneCalendarAdapter) {
						XoneCalendarAdapter pageAdapter = ((XoneCalendarAdapter)_calendarViewAnimator.getAdapter());
						// Preleviamo il tipo di calendario per sapere il riferimento che abbiamo utilizzato per il mese
						// e da qui preleviamo il mese selezionato 
						nIndex = currentAdapter.getSelectedItem().get(pageAdapter.getCalendarType());
					}
					
		            try {
		            	XOneCalendarDataAsyncTask dataTask = new XOneCalendarDataAsyncTask(_context, _handler, currentAdapter, currentAdapter.getDataColl(), currentAdapter.getListItems(),
		                        null, null, _listPropData,
		                        XoneRuntimeUtils.getPropFromAttrValue(currentAdapter.getDataColl(), _listPropData, CALENDAR_PROP_DATEFROM, true, false, true), 
		                        null, _maxHeight, NumberUtils.SafeToInt(currentAdapter.getDataColl().CollPropertyValue("records-limit"), 100));		            	
		            	
		            	XoneCalendarViewFactory.cancelPreviousAsyncTaskIfRunningAndLaunchNew(currentAdapter.getDataColl().getName() + "##" + nIndex + "##", dataTask, false);
		            } catch (Exception e) {
		            	e.printStackTrace();
		            }				}
			}
		}
	}

	/**
	 * Registers with the parent, builds the calendar, then sizes the view. Height is capped at
	 * parentHeight. A width of 0 or less becomes the full screen width. A height of 0 or less
	 * becomes 50% of the screen when "lines" is under 10, or 100% otherwise (the default 10 gives
	 * 100%). Zoom applies to both dimensions.
	 */
	@Override
	public void createView(Context context, IXoneAndroidApp app,
			IEditBaseContent parent, IXoneObject objItem, XoneDataLayout layout, Boolean bStart,
			Boolean bEnd, Boolean bLast, Boolean bDisableEdit,
			IXoneCSSBaseObject cssItem, int parentWidth, int parentHeight,
			int screenWidth, int screenHeight, int factor,
			List<FrameBitmapData> bitmaps, int ZoomX, int ZoomY) {
		
		_layout = layout;
		parent.addViewToContentList(this);
		
		createView(context, app, parent, objItem, layout.getPropData(), bDisableEdit, cssItem, parentWidth, parentHeight, screenWidth, screenHeight, factor, bitmaps, ZoomX, ZoomY);

		try {
			ControlsUtils.applyPaddingToview(context, app, this, objItem, _propName, parentWidth, parentHeight, screenWidth, screenHeight, ZoomX, ZoomY);
	        
	        int nWidth = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(_propName, "width"), "100%"), app.getBaseWidth(), parentWidth, screenWidth);
			int nHeight = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(_propName, "height"), "100%"), app.getBaseHeight(), parentHeight, screenHeight);

			if (nHeight > parentHeight) {
				nHeight = parentHeight;
			}
			
			// Se non e' specificata un'altezza nel CSS viene calcolata in base al numero di righe
			// presenti sul layout
			
			if (nWidth <= 0) {
				nWidth = Utils.getDimensionFromString(context, "100%", app.getBaseWidth(), screenWidth, screenWidth);
			}
			
			if (nHeight <= 0) {
				Integer nLines = Utils.getIntegerValue(objItem.FieldPropertyValue(_propName, "lines"), 10);
				nHeight = Utils.getDimensionFromString(context, (nLines < 10) ? "50%" : "100%", app.getBaseHeight(), screenHeight, screenHeight);
			}

			
	        ViewGroup.LayoutParams ly = getLayoutParams();
	        if (null == ly) {
	            ly = new LayoutParams(Utils.getZoom(nWidth, ZoomX), Utils.getZoom(nHeight, ZoomY));
	        } else {
	        	ly.width = Utils.getZoom(nWidth, ZoomX);
	        	ly.height = Utils.getZoom(nHeight, ZoomY);
	        }

	        setLayoutParams(ly);
	        setTag(_propName);
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Stores the layout, then does the first build if none succeeded yet; otherwise it refreshes
	 * through the PropData overload.
	 */
	@Override
	public void Refresh(Context context, IXoneAndroidApp app,
			IEditBaseContent parent, IXoneObject objItem, XoneDataLayout prop, Boolean bDisableEdit,
			IXoneCSSBaseObject cssItem, int parentWidth, int parentHeight,
			int screenWidth, int screenHeight, int factor,
			List<FrameBitmapData> bitmaps, int ZoomX, int ZoomY) {
		
		_layout = prop;
		
		if (!_isCreated) {
			createView(context, app, parent, objItem, prop, false, false, false, bDisableEdit, cssItem, parentWidth, parentHeight, screenWidth, screenHeight, factor, bitmaps, ZoomX, ZoomY);
		} else {
			Refresh(context, app, parent, objItem, prop.getPropData(), bDisableEdit, cssItem, parentWidth, parentHeight, screenWidth, screenHeight, factor, bitmaps, ZoomX, ZoomY);
		}
	}

	/**
	 * Drops references so the parent and collections can be collected. Returns false only if
	 * clearing throws. Other methods must not run afterwards, because they dereference these
	 * fields.
	 */
	@Override
	public boolean dispose() {
		try {
			_contentsName = null;
			_propName = null;
			_header = null;
			_objItem = null;
			_context = null;
			if (null != _listPropData) {
				_listPropData.clear();
				_listPropData = null;
			}
			_handler = null;
			_parentEdit = null;
			_dataColl = null;
			_calendarViewAnimator = null;
			_currentViewDate = null;
			_currentAdapter = null;
			_oncelldraw = null;
			_cssItem = null;
			_fixColumn = null;
			_currentCalendarView = null;
			_pagerAdapter = null;
			_app = null;
			
			return(true);
		} catch (Exception ex) {
			ex.printStackTrace();
			return(false);
		}
	}

	@Override
	public void setObjectId(Object id) {
		
	}

	@Override
	public Object getObjectId() {
		return null;
	}

}
