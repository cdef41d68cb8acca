package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;

import java.util.Calendar;

/**
 * The row of day headers above the calendar screen's grid: one column per day from the given
 * date (seven, or one in day view), showing the day name (mask 1) and/or the day number (mask 2).
 */
public class XoneCalendarGridFixHeader extends GridView {
	private static final int MASK_SHOW_DAY_NAME = 0x01;
	private static final int MASK_SHOW_DAY_NUMBER = 0x02;
	private final int _columns;
	private final Calendar _dateFrom;
	private final int _viewMask;

	public XoneCalendarGridFixHeader(Context context, int nViewMode, Calendar dateFrom, int nViewMask) {
		super(context);
		_columns = nViewMode == XoneCalendarView.CALENDAR_DAY_VIEW ? 1 : 7;
		_dateFrom = (Calendar) dateFrom.clone();
		_viewMask = nViewMask;
		setBackgroundColor(Color.TRANSPARENT);
		setNumColumns(_columns);
		setHorizontalSpacing(Utils.convertFromDIPtoPixel(context, 1));
		setAdapter(new HeaderGridAdapter());
		// Headers only display and never take clicks or selection.
		setEnabled(false);
	}

	private class HeaderGridAdapter extends BaseAdapter {
		public int getCount() {
			return _columns;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView txt = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
			Calendar day = (Calendar) _dateFrom.clone();
			day.add(Calendar.DAY_OF_MONTH, position);
			StringBuilder bld = new StringBuilder();
			if ((_viewMask & MASK_SHOW_DAY_NAME) > 0)
				bld.append(DateUtils.getDayOfWeekString(day.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_SHORT));
			if ((_viewMask & MASK_SHOW_DAY_NUMBER) > 0) {
				if (bld.length() > 0)
					bld.append(' ');
				bld.append(day.get(Calendar.DAY_OF_MONTH));
			}
			txt.setText(bld.toString());
			txt.setTextColor(Color.WHITE);
			txt.setTextSize(12);
			txt.setSingleLine(true);
			txt.setGravity(Gravity.CENTER);
			txt.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			return txt;
		}
	}
}
