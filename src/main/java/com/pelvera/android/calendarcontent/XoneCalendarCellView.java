/*
 * Paints one day cell of the calendar. Refresh (called by the constructor and again when a cell is
 * reused) stores the date, reads the view mode's hour range and row height from the
 * extra-properties map, and builds a rounded gradient background. onDraw then draws hour lines for
 * the day and week views, lays out that date's events from the shared map as rectangles scaled by
 * minutes, and draws either the day number (month view) or the hour labels. The drawn rectangles
 * are kept in _drawRects in item order, so onTouchEvent maps a touch to the index of the event
 * under it, and that index is outlined on the next draw.
 */
package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;

//Single calendar cell that paints its background, day number, hour lines and events
public class XoneCalendarCellView extends View
{
	private Calendar _date = null;
	private boolean _showHours = false;
	/**
	 * CSS settings: the font size for the day number and line text, and the selected colors used
	 * in Refresh.
	 */
	private XoneCSSCalendar _cssItem;	
	/**
	 * Rectangles of the events drawn in the last pass, in item order; cleared at the start of each
	 * DrawItemsInCell and used for overlap placement and hit testing.
	 */
	private List<Rect> _drawRects = new ArrayList<Rect>();	
	/**
	 * Multiplier on the pixels-per-minute scale; Refresh sets it to 1.
	 */
	private int _YFactor ;
	/**
	 * Pixel height of one hour row; the line, label and touch code divide by it, so it must be
	 * non-zero in the day and week views.
	 */
	private int _unitHeight ;
	/**
	 * Events keyed by day; this cell reads only the entry for _date.
	 */
	private HashMap<Calendar, List<ListCalendarItemsProperties>> _listItems;	
	private int _viewMode;
	private int _startHour;
	private int _endHour;	
	/**
	 * Number of visible hours: endHour minus startHour in the day and week views, 24 otherwise; it
	 * sets the minute scale.
	 */
	private int _Hours;
	private float [] cornerRadiiFour = new float[] {4,4,4,4,4,4,4,4};
	private float [] cornerRadiiOne = new float[] {1,1,1,1,1,1,1,1};
	private Paint pt = new Paint();
	private String _outText;	
	/**
	 * Shared by every cell instance; filled and read within one onDraw call.
	 */
	private static Rect textRect = new Rect();	
	private int _forecolor;
	private Paint paint = new Paint();
	private Rect textBounds = new Rect();
	private int _month;
	private float _borderWidth;
	private int _leftPaddingEvents;
	private int _minWidthEvents;
	private Rect rect = new Rect();	
	private String _colorView;
	private int _selectedHour;
	/**
	 * Index into _drawRects of the outlined event, or -1 for none.
	 */
	private int _selectedEvent;

	
	public XoneCalendarCellView(Context context, XoneCSSCalendar cssItem,  
			HashMap<Calendar, List<ListCalendarItemsProperties>> listItems, 
			Calendar date, boolean bSelected, int viewMode, int nMonth, 
			String sForecolor, String sBgcolors, int nBorderColor, int nBorderWidth,
			int nTheOtherMonthsColor, int nGridRows, int nHeight, boolean bShowHours,
			HashMap<String, Object> hashExtraProperties)
	{
		super(context);		
		Refresh(context, cssItem, listItems, date, bSelected, viewMode, 
				nMonth, sForecolor, sBgcolors, nBorderColor, nBorderWidth,
				nTheOtherMonthsColor, nGridRows, nHeight, bShowHours, hashExtraProperties);

	}

	/**
	 * Rebuilds all state and the background, so a recycled cell can be pointed at another date.
	 * hashExtraProperties must hold the height and hour keys for the day and week views, and
	 * nGridRows must be non-zero for the month view.
	 */
	public void Refresh(Context context, XoneCSSCalendar cssItem,  
			HashMap<Calendar, List<ListCalendarItemsProperties>> listItems, 
			Calendar date, boolean bSelected, int viewMode, int nMonth, 
			String sForecolor,String sBgcolors, int nBorderColor, int nBorderWidth,
			int nTheOtherMonthsColor, int nGridRows, int nHeight, boolean bShowHours,
			HashMap<String, Object> hashExtraProperties)
	{
		_cssItem = cssItem;
		_YFactor = 1;
		_listItems = listItems; 
		_date = date;	
		_month = nMonth;
		_borderWidth = (float)nBorderWidth;
		_showHours = bShowHours;

		// The tag lets a parent read this cell's date from the view.
		setTag(date);
		// Done here because DrawItemsInCell uses this same Calendar object as the key into
		// listItems.
		ObjUtils.ZeroCalendarTime(_date);

		// A reused cell starts with no event outlined.
		_selectedEvent = -1;

		_viewMode = viewMode;
		// These defaults serve the month view: a full 0–23 day, so events span the cell height
		// over 24 hours.
		_Hours = 24;
		_startHour = 0;
		_endHour = 23;

		switch (_viewMode)
		{
		case XoneContentCalendar.CALENDAR_MONTH_VIEW:
			
			_unitHeight = NumberUtils.SafeToInt(hashExtraProperties.get("month-cell-height"));			
			// Each of the nGridRows rows gets an equal share of nHeight, e.g. 600 over 6 rows
			// gives 100 px.
			setMinimumHeight(nHeight / nGridRows);
			_leftPaddingEvents = Utils.convertFromDIPtoPixel(getContext(), 5);
			_minWidthEvents = Utils.convertFromDIPtoPixel(getContext(), 2);
			
			break;
		case XoneContentCalendar.CALENDAR_DAY_VIEW:
			_unitHeight = NumberUtils.SafeToInt(hashExtraProperties.get("day-cell-height"));
			_startHour = NumberUtils.SafeToInt(hashExtraProperties.get("day-start-hour"));
			_endHour = NumberUtils.SafeToInt(hashExtraProperties.get("day-end-hour"));
			// E.g. start 8 and end 20 give 12 hours; with a 60 px row height the cell is at least
			// 720 px tall.
			_Hours = NumberUtils.SafeToInt(_endHour - _startHour);			
			setMinimumHeight(_unitHeight * _Hours );
			_leftPaddingEvents = Utils.convertFromDIPtoPixel(getContext(), 20);
			_minWidthEvents = Utils.convertFromDIPtoPixel(getContext(), 4);
			break;
		case XoneContentCalendar.CALENDAR_WEEK_VIEW:
			_unitHeight = NumberUtils.SafeToInt(hashExtraProperties.get("week-cell-height"));
			_startHour = NumberUtils.SafeToInt(hashExtraProperties.get("week-start-hour"));
			_endHour = NumberUtils.SafeToInt(hashExtraProperties.get("week-end-hour"));
			_Hours = NumberUtils.SafeToInt(_endHour - _startHour);			
			setMinimumHeight(_unitHeight * _Hours );						
			_leftPaddingEvents = Utils.convertFromDIPtoPixel(getContext(), 5);	
			_minWidthEvents = Utils.convertFromDIPtoPixel(getContext(), 4);
			break;
		default:
			break;
		}
		
		// Paint
		_forecolor = UtilsColors.getintColor(sForecolor, Color.BLACK);				
		GradientDrawable gd;
		// Selected cells outside the day view get a diagonal gradient of the base colors, then
		// their copies darkened by 0.3, then the base colors again, with the selected forecolor
		// (blue by default) as the border; a non-empty selected background from the CSS replaces
		// the whole gradient.
		if (bSelected == true && 
				(_viewMode != XoneContentCalendar.CALENDAR_DAY_VIEW))
		{
			nBorderColor = UtilsColors.getintColor(cssItem.sForecolorSelected, "#0000FF");							
			int[] acolor = UtilsColors.getintColors(sBgcolors);
			int[] fincolor = UtilsColors.darkColors(UtilsColors.getintColors(sBgcolors), 0.3f);						
			acolor = UtilsColors.concatColors(acolor, fincolor);
			int[] finalcolor = UtilsColors.getintColors(sBgcolors);
			acolor = UtilsColors.concatColors(acolor, finalcolor);
			if (!TextUtils.isEmpty(cssItem.sBGcolorSelected))
				acolor = UtilsColors.getintColors(cssItem.sBGcolorSelected);
			gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR ,acolor);
		}
		else	
		{
			int[] acolor;
			// Selected day-view cells are darkened by 0.7, cells in the shown month keep the base
			// colors, and other-month cells are darkened by 0.3.
			if (bSelected == true)
			{
				acolor = UtilsColors.getintColors(sBgcolors);
				acolor = UtilsColors.darkColors(acolor, 0.7f);
			}
			else if (nMonth == date.get(Calendar.MONTH))
			{
				acolor = UtilsColors.getintColors(sBgcolors);
			}
			else
			{
				int[] fincolor = UtilsColors.getintColors(sBgcolors);
				acolor = UtilsColors.darkColors(fincolor, 0.3f);
			}
			gd = new GradientDrawable(Orientation.TOP_BOTTOM, acolor);					
		}

		// Every branch ends as a 4 px rounded rectangle with the chosen border.
		gd.setCornerRadii(cornerRadiiFour);
		gd.setCornerRadius(4);
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setStroke(nBorderWidth, nBorderColor);

		int nMonthCell = date.get(Calendar.MONTH);
		// In the month view a flat other-month color replaces the gradient set above.
		if (nMonthCell != _month)
		{
			if (_viewMode == XoneContentCalendar.CALENDAR_MONTH_VIEW)
				gd.setColor(nTheOtherMonthsColor);
		}

		this.setBackgroundDrawable(gd);

		// Day number, drawn only in the month view.
		_outText = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Clears the rectangle list before drawing, so overlap checks and touch indices see only this
	 * pass; returns early when the date has no events, leaving the list empty.
	 */
	private void DrawItemsInCell(Canvas canvas)
	{
		List<ListCalendarItemsProperties> items = _listItems.get(_date);
		_drawRects.clear();

		if (items == null 
				|| items.size() == 0) return;

		int n = items.size();

		for (int i = 0; i < n; i++)
		{
			// Dibujamos todos los elementos de la celda
			if (TextUtils.isEmpty(_colorView))
				_colorView = items.get(i).getColorView();

			DrawOneItemInCell(canvas, items.get(i), i, n);
		}
	}
	
	/**
	 * Draws one horizontal line every unitHeight pixels from the top; a partial row at the bottom
	 * gets no line, e.g. height 730 with 60 px rows gives 12 lines.
	 */
	private void DrawLinesOnCell(Canvas canvas, int viewMode, int unitHeight)
	{
		int height = getHeight();
		int width = getWidth();
		int nLen;

		nLen = height /unitHeight;
		paint.setColor(_forecolor);		
		paint.setStrokeWidth(_borderWidth);
		paint.setTextSize(_cssItem.nFontSize);
		paint.setTextAlign(Align.LEFT);
		paint.setAntiAlias(true);

		paint.getTextBounds("MM", 0 , "MM".length(), textBounds);

		for (int i = 0; i < nLen; i++)
		{
			canvas.drawLine(0, 
					unitHeight * i, 
					width, 
					unitHeight * i, 
					paint);
		}
	}
	
	/**
	 * Labels each row with its hour offset by _startHour, so in a view starting at 8 the first row
	 * reads 8.
	 */
	private void DrawHoursOnCell(Canvas canvas, int viewMode, int unitHeight)
	{
		int height = getHeight();
		int nLen;

		nLen = height / unitHeight;
		Paint paint = new Paint();
		Rect textBounds = new Rect();
		paint.setColor(_forecolor);
		paint.setStrokeWidth(_borderWidth);
		paint.setTextSize(Utils.convertFromDIPtoPixel(
				getContext(), 10));
		paint.setTextAlign(Align.LEFT);
		paint.setAntiAlias(true);
		paint.getTextBounds("MM", 0 , "MM".length(), textBounds);
		
		
		Paint ptBG = new Paint();
		int finalcolor = UtilsColors.darkColors(new int[] { Color.DKGRAY } , 0.3f)[0];
		ptBG.setColor(finalcolor);
		ptBG.setAntiAlias(true);
		ptBG.setStrokeWidth( 1);
		ptBG.setStyle(Style.FILL);

		Rect drawTextRect = new Rect(textBounds);
		int right = textBounds.right + textBounds.left;
		
		int incX = 4;
		// Vertical gap that centers the text height in a row, e.g. (60 - 20) / 2 = 10.
		int incY = (unitHeight - textBounds.height())/2;		
		
		for (int i = 0; i < nLen; i++)
		{
			drawTextRect.set(0, 
					(int)(i * unitHeight + _borderWidth ), 
					right, 
					(int)((i + 1) * unitHeight - _borderWidth ));
			
			// The baseline sits at the row top plus the text's ascent plus the centering gap; the
			// x offset undoes any left bearing of the glyphs.
			canvas.drawText(String.valueOf(i + _startHour), 
					(Math.abs(textBounds.left) + incX ), 
					(drawTextRect.top + Math.abs(textBounds.top) + incY ),
					paint);
			
		}
	}
	
	/**
	 * Draws the subject in bold 16 px and the place in 14 px directly below it, both wrapped to
	 * the rect width less 6 dp and inset 4 dp from the rect's top-left corner.
	 */
	private void DrawOneItemText(Canvas canvas, ListCalendarItemsProperties item,
			Rect rect)
	{
		TextPaint paint = new TextPaint();
		paint.setColor(_forecolor); 
		paint.setStrokeWidth(2);
		paint.setTextSize(16);
		paint.setFakeBoldText(true);
		paint.setTextAlign(Align.LEFT);		
		paint.setAntiAlias(true);		
		int theight;
		
		// save/restore undo the clip and both translations, so later events draw in cell
		// coordinates.
		canvas.save();
		
		StaticLayout layout = new StaticLayout(item.getSubject(), paint, 
				rect.width() - Utils.convertFromDIPtoPixel(getContext(), 6) , 
				Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);
		theight=layout.getHeight();
		// Clipping keeps long text inside the event rectangle.
		canvas.clipRect(rect);
		canvas.translate(rect.left + 
				Utils.convertFromDIPtoPixel(getContext(), 4), 
				rect.top + 
				Utils.convertFromDIPtoPixel(getContext(), 4));		
		layout.draw(canvas);
		
		paint.setTextSize(14);
		paint.setFakeBoldText(false);

		StaticLayout layout1 = new StaticLayout(item.getPlace(), paint, 
				rect.width() - Utils.convertFromDIPtoPixel(getContext(), 6), 
				Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);
		canvas.translate(0, theight);
		layout1.draw(canvas);
		canvas.restore();
	}
		
	/**
	 * Gives an event an equal-width column (at least _minWidthEvents) and a height proportional to
	 * its time, moves it right past overlapping earlier events, records it and paints it.
	 */
	private void DrawOneItemInCell(Canvas canvas, ListCalendarItemsProperties item, int index, int nMax)
	{
		
		String color = item.getColorView();
		
		// E.g. a 300 px cell with 20 px padding and 3 events gives (300 - 40) / 3 = 86 px columns.
		int nWidth = Math.max((getWidth() - (_leftPaddingEvents * 2)) / nMax, 
				_minWidthEvents);
		int height = getHeight();		
		
		// Minutes before the first visible hour
		int nMinutesDifference = _startHour * 60;
		// Pixels per minute across the visible hours.
		float fMinuteUnit = (float)height / (float)(_Hours * 60 );
		fMinuteUnit = fMinuteUnit * _YFactor;
		
		int nMinuteStartY = 0; 
		int nMinuteEndY = height ;
		
		// All-day events fill the full height. For a timed event with start hour 8 and 12 hours in
		// a 720 px cell (1 px per minute), an event at minute 540 lasting 90 runs from y 60 to
		// 150; the end is cut at the cell bottom.
		if (item.getAllDay() == false)
		{
			nMinuteStartY = (int)((item.getMinuteStart() - nMinutesDifference) * fMinuteUnit ) ;
			nMinuteEndY = (int)(nMinuteStartY + item.getDuration() * fMinuteUnit );
					
			if (nMinuteEndY > height)
				nMinuteEndY = height;
		}
		
		if (TextUtils.isEmpty(color)) color = "#F2F5A9";
		
		int[] acolor = UtilsColors.getintColors(color);
		GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, acolor);
		
		gd.setCornerRadii(cornerRadiiOne);
		gd.setCornerRadius(1);
		gd.setShape(GradientDrawable.RECTANGLE);
		
		// Only the event at the selected index gets a visible blue border; the others get an
		// invisible stroke of the same width.
		if (_selectedEvent != index)
			gd.setStroke(2, Color.TRANSPARENT);
		else
			gd.setStroke(2, Color.BLUE);
		

		rect.left = _leftPaddingEvents;												
		rect.top = nMinuteStartY ;
		rect.right = _leftPaddingEvents + nWidth;
		rect.bottom = nMinuteEndY;
		
		// The first event keeps column zero; later ones are repositioned against those already
		// drawn.
		if (_drawRects.size() > 0)
			rect = getPosFromDrawRects(_drawRects, rect, 0);
		
		// A copy is stored because rect is a reused field that the next event overwrites.
		_drawRects.add(new Rect(rect));
		gd.setBounds(rect);		
		gd.draw(canvas);
		
		if (_viewMode == XoneContentCalendar.CALENDAR_DAY_VIEW || 
				_viewMode == XoneContentCalendar.CALENDAR_WEEK_VIEW )
		{
			// Text is drawn only when the column is wider than 40 px.
			if (rect.width() > 40)
				DrawOneItemText(canvas, item, rect);
		}
	}
	
	// Moves the rect one column to the right for each already drawn rect it intersects
	private Rect getPosFromDrawRects(List<Rect> drawRects, Rect rect, int level)
	{
		// Scans the drawn rects from index level. Each one that rect intersects moves rect to
		// column i + 1, keeping its width and height; at the first one it misses, it recurses from
		// the next index and stops. E.g. with one event in column 0, an overlapping second event
		// moves to column 1. The count and entries come from the _drawRects field.
		boolean bIntersect = false;

		int nWidth = rect.right - rect.left;
		
		int n = _drawRects.size();

		for (int i = level; i < n; i++)
		{
			bIntersect = Rect.intersects(_drawRects.get(i), rect);

			if (bIntersect == false)  
			{
				rect = getPosFromDrawRects(drawRects, rect, i + 1);
				break;
			}
			
			rect.left = _leftPaddingEvents + (nWidth * (i + 1));												
			rect.top = rect.top;
			rect.right = _leftPaddingEvents + (nWidth * (i + 2));
			rect.bottom = rect.bottom;
		}
		
		return rect;
	}
	
	/**
	 * Draws lines first, then events over them, then either the day number (month view) or, when
	 * _showHours is set, the hour labels on top.
	 */
	@Override
	protected void onDraw(Canvas canvas) 
	{		
		super.onDraw(canvas);
		
		if (_viewMode == XoneContentCalendar.CALENDAR_DAY_VIEW ||
			_viewMode == XoneContentCalendar.CALENDAR_WEEK_VIEW)
		{
			DrawLinesOnCell(canvas, _viewMode, _unitHeight);
		}	
		
		DrawItemsInCell(canvas);		
		pt.setColor(_forecolor);
		pt.setTextSize(Utils.convertFromDIPtoPixel(getContext(), _cssItem.nFontSize));
		pt.getTextBounds(_outText, 0, _outText.length(), textRect);		
		float xCoord = (this.getWidth()-textRect.width())/2;
		// Places the baseline so text of this height is vertically centered: yCoord ends as
		// (height + textHeight) / 2, e.g. 100 and 20 give 60.
		float yCoord = (this.getHeight()-textRect.height())/2;
		yCoord = this.getHeight() - yCoord;
		pt.setAntiAlias(true);
		pt.setStrokeWidth(1);
		
		if (_viewMode == XoneContentCalendar.CALENDAR_MONTH_VIEW)
			canvas.drawText(_outText, xCoord, yCoord, pt);
		else
		{
			if (_showHours == false)
				return;
			
			DrawHoursOnCell(canvas, _viewMode, _unitHeight);
		}
	}
	
	/**
	 * On press, records the event under the touch point (or -1) and its hour row; the event still
	 * goes to View's own handling, whose result is returned.
	 */
	@Override 
	public boolean onTouchEvent (MotionEvent ev)
	{
		switch (ev.getAction())
		{			
		case MotionEvent.ACTION_DOWN:
			try 
			{
				_selectedEvent = getEventRectIndex(ev.getX(), ev.getY() );				
				_selectedHour =  getTouchHour(ev.getX(), ev.getY());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			break;
		}

		return super.onTouchEvent(ev);
	}
	
	/**
	 * Row index counted from the top, not offset by _startHour: y 130 with 60 px rows gives 1.
	 */
	private int getTouchHour(float x, float y)
	{
		return (int)(y / _unitHeight);
	}
	
	/**
	 * Returns the first rectangle from the last draw that contains the point; its index matches
	 * the item order in the day's list.
	 */
	private int getEventRectIndex(float x, float y)
	{
		if (_drawRects != null)
		{
			for (int i = 0; i < _drawRects.size(); i++)
			{
				if (_drawRects.get(i).contains((int)x, (int)y))
					return i;		
			}
		}
		
		return -1;			
	}
	
	public void setSelectedEvent(int nSelectedEvent)
	{
		_selectedEvent = nSelectedEvent;		
	}
	
	public int getSelectedEvent()
	{
		return _selectedEvent;
	}
	
	/**
	 * Does not call Refresh, so the background and the day text stay as they were.
	 */
	public void setDate(Calendar date)
	{
		_date = date;
	}
	
	public Calendar getDate()
	{
		return _date;
	}
	
	public void setSelectedHour(int nSelectedHour)
	{
		_selectedHour = nSelectedHour;
	}
	
	public int getSelectedHour()
	{
		return _selectedHour;
	}

}
