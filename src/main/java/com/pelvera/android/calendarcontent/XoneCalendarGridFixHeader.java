/*
 * Draws a non-interactive header grid with one cell per column, one cell for each consecutive day
 * from a start date. Each cell can show the weekday name, the day number, or both. The constructor
 * stores the CSS object and column count, then DrawHeaderGrid sets the columns, attaches the inner
 * adapter and disables the grid. For each cell the adapter inflates the header layout or reuses
 * one, works out the date as the start plus the position, and styles both labels from the CSS
 * settings. It hides each label according to its bit in the view mask.
 */
package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;

import java.util.Calendar;

public class XoneCalendarGridFixHeader extends GridView {
	
	/**
	 * Bit in the view mask that shows the weekday name label.
	 */
	private static int MASK_SHOW_DAY_NAME = 0x01;
	/**
	 * Bit in the view mask that shows the day number label.
	 */
	private static int MASK_SHOW_DAY_NUMBER = 0x02;
	private XoneCSSCalendar _objCss;
	/**
	 * Column count, also used as the adapter's item count, so the header has exactly one row.
	 */
	private int MAX_COLUMNS;
	
	public XoneCalendarGridFixHeader(Context context, int nViewMode, Calendar Datefrom, int nViewMask, XoneCSSCalendar _objCss, int max_columns) {
		super(context);
		this._objCss = _objCss;
		MAX_COLUMNS = max_columns;
		DrawHeaderGrid(nViewMode, Datefrom, nViewMask);

	}
	
	private void DrawHeaderGrid(int nViewMode, Calendar Datefrom, int nViewMask)  {
		setBackgroundColor(Color.TRANSPARENT);
		setNumColumns(MAX_COLUMNS);
		
		HeaderGridAdapter adapterHeader = new HeaderGridAdapter(nViewMode, Datefrom, nViewMask);
       	setAdapter(adapterHeader);
		// One DIP of spacing, converted to pixels for the current screen density.
		setHorizontalSpacing(Utils.convertFromDIPtoPixel(getContext(), 1));  		
 
		// Disabled so the header grid does not react to touches.
		setEnabled(false); 
	}
	
	public class HeaderGridAdapter extends BaseAdapter {
		private Calendar _dateFrom;
		private int _viewMask;
		public HeaderGridAdapter(int nViewMode, Calendar Datefrom, int nViewMask) {
			this._dateFrom = Datefrom;
			this._viewMask = nViewMask;
		}
		
		/**
		 * One header cell per column.
		 */
		public int getCount() {
			return MAX_COLUMNS;
		} 

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return 0;
		}
		
		private View createView(int position, View convertView, android.view.ViewGroup parent) {
	        /** Inflates a view from the layout XML */
	         View v = null;
	         try {
	        	 Calendar auxDay = (Calendar) _dateFrom.clone();
	        	 // Position N shows the start date plus N days, so a Monday start with 7 columns
	        	 // runs Monday to Sunday.
	        	 auxDay.add(Calendar.DAY_OF_MONTH, position);
	             int nWeekDay = auxDay.get(Calendar.DAY_OF_WEEK);
	             // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and bWeekDaysLongname picks
	             // the long or short name.
	             String sName = DateUtils.getDayOfWeekString(nWeekDay, _objCss.bWeekDaysLongname ? DateUtils.LENGTH_LONG : DateUtils.LENGTH_SHORT);

	             String sNumber = String.valueOf(auxDay.get(Calendar.DAY_OF_MONTH));
		         
		        if (convertView == null) { 
		        	// The layout is inflated without a parent, and its root is used as the cell,
		        	// cast to LinearLayout.
		        	v = (LinearLayout)View.inflate(getContext(), R.layout.calendarfixheader, null);
		    	    v.setBackgroundColor(Color.TRANSPARENT);
		         } else {
		        	  v = convertView;
		         }
		         if (v != null) {
		        	 android.widget.LinearLayout itemCnt = (android.widget.LinearLayout)v;
		        	 itemCnt.setGravity( Gravity.CENTER);

			         // oLabel holds the day-name label here and the day-number label below.
			         TextView oLabel = (TextView) itemCnt.findViewById(R.id.calendarfixheaderdayname);
			         if (oLabel != null) {

			        	 oLabel.setBackgroundColor(
			        					 UtilsColors.getintColor(_objCss.sWeekDaysBGcolor, "#00000000"));
				         oLabel.setText(sName);

				         // With a mask of 3 both labels show, while a mask of 1 shows only the
				         // name.
				         if ((_viewMask & MASK_SHOW_DAY_NAME) > 0) {
					         oLabel.setVisibility(View.VISIBLE);
							 if ("center".equals(_objCss.sWeekDaysAlign)) {
								 oLabel.setGravity(Gravity.CENTER);
							 } else if ("right".equals(_objCss.sWeekDaysAlign)) {
								 oLabel.setGravity(Gravity.RIGHT);
							 } else {
								 oLabel.setGravity(Gravity.LEFT);
							 }
							// A per-weekday colour list is indexed from Sunday, where nWeekDay 1 gives
							// index 0. It needs seven entries; a single entry falls back to the
							// shared colour.
							if ((_objCss.sMultipleWeekDaysForecolor != null) && (_objCss.sMultipleWeekDaysForecolor.length > 1) && (nWeekDay <= _objCss.sMultipleWeekDaysForecolor.length)) {
								oLabel.setTextColor(UtilsColors.getintColor(_objCss.sMultipleWeekDaysForecolor[nWeekDay - 1], "#FFFFFFFF"));
							} else {
								 oLabel.setTextColor(UtilsColors.getintColor(_objCss.sWeekdaysForecolor, "#FFFFFFFF"));
							}

							 // The font size is the CSS size plus 8 DIP, so a CSS size of 10 gives
							 // 18.
							 oLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _objCss.nWeekDaysFontSize + 8);

				         } else {
				        	 oLabel.setVisibility(View.GONE);
				         }
			         }
			         // The same style steps follow for the number label, but with its own mask
			         // bit.
			         oLabel = (TextView) itemCnt.findViewById(R.id.calendarfixheaderdaynumber);
			         if (oLabel != null) {
			        	 oLabel.setBackgroundColor(
			        					 UtilsColors.getintColor(_objCss.sWeekDaysBGcolor, "#00000000"));
				         oLabel.setText(sNumber);

				         if ((_viewMask & MASK_SHOW_DAY_NUMBER) > 0) {
				        	 oLabel.setVisibility(View.VISIBLE);
							 if ("center".equals(_objCss.sWeekDaysAlign)) {
								 oLabel.setGravity(Gravity.CENTER);
							 } else if ("right".equals(_objCss.sWeekDaysAlign)) {
								 oLabel.setGravity(Gravity.RIGHT);
							 } else {
								 oLabel.setGravity(Gravity.LEFT);
							 }
							 // The day number always uses the shared weekday colour, never the
							 // per-weekday list.
							 oLabel.setTextColor(UtilsColors.getintColor(_objCss.sWeekdaysForecolor, "#FFFFFFFF"));

							 oLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _objCss.nWeekDaysFontSize + 8);
				         } else {
				        	 oLabel.setVisibility(View.GONE);
				         }
			         }
		         }
	         } catch (Exception e) {
	        	 // On any failure an empty LinearLayout takes the cell's place.
	        	 e.printStackTrace();
	        	 v = new LinearLayout(getContext());
	         }
	         return v;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			return createView(position, convertView, parent);
		}
	}
}
