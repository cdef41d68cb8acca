package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;

//Single-column grid that paints the hour labels and lines of the calendar
public class XoneCalendarFixColumn extends GridView{
	
	/**
	 * One column holding a single tall cell that carries every hour label.
	 */
	private static int MAX_COLUMNS = 1;
	private Paint paint = new Paint();
	
	public XoneCalendarFixColumn(Context context, int unitHeight, int nRows) 
	{
		super(context); 
		DrawFixedGrid(unitHeight, nRows);

		// Set after the adapter is attached. No cell is drawn before the constructor returns, so
		// drawing uses these settings.
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		paint.setTextSize(16);
		paint.setTextAlign(Align.LEFT);
		paint.setAntiAlias(true);		
	}
	
	private void DrawFixedGrid(int unitHeight, int nRows)
	{
		this.setBackgroundColor(Color.BLACK);
		this.setNumColumns(MAX_COLUMNS);
		this.setVerticalScrollBarEnabled(false);		
		setAdapter(new FixedGridAdapter(unitHeight, nRows));
	}
	
	public class FixedGridAdapter extends BaseAdapter
	{
		private int _unitHeight;		
		private int _nRows;
		
		public FixedGridAdapter(int unitHeight, int nRows)
		{		
			_unitHeight = unitHeight;
			_nRows = nRows;
		}
		
		public int getCount() {		
			// Always one cell, whose height is _unitHeight * _nRows.
			return 1;
		}
	
		public Object getItem(int position) {		
			return position;
		}
	
		public long getItemId(int position) {		
			return 0;
		}
		
		private View createView(int position, View view,
				ViewGroup viewgroup) 
		{
			FrameLayout currentDay = null;
			
			try
			{
				if (view == null) 
				{		
					currentDay = new FixCell(getContext());
					currentDay.setBackgroundColor(
							UtilsColors.darkColors(new int[] { Color.DKGRAY } , 0.3f)[0]
							);
				}
				else
				{
					currentDay = (FrameLayout) view;
					// Reused views get the background again, so every returned cell looks the
					// same.
					currentDay.setBackgroundColor(
							UtilsColors.darkColors(new int[] { Color.DKGRAY } , 0.3f)[0]
							);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A plain FrameLayout as fallback, so getView never returns null. It draws no
				// labels.
				currentDay = new FrameLayout(getContext());
			}
		
			return currentDay;	
		}	
		
		@Override
		public View getView(int position, View view,
				ViewGroup viewgroup)
		{
			return createView(position, view, viewgroup);
		}	
		
		public class FixCell extends FrameLayout
		{
			public FixCell(Context context)
			{
				super(context);
				// Must match the calendar cells' _unitHeight * _Hours so the labels line up with
				// their rows.
				setMinimumHeight(_unitHeight * _nRows);
			}

			private void DrawLinesOnCell(Canvas canvas, int unitHeight)
			{
				int height = getHeight();
				int width = getWidth();
				int nLen;

				nLen = height /unitHeight;

				for (int i = 0; i < nLen; i++)
				{
					canvas.drawLine(0, 
							unitHeight * i, 
							width, 
							unitHeight * i, 
							paint);

					// Labels always start at 0 here and do not follow a start hour. Each one sits
					// 24 dp below its line.
					canvas.drawText(String.valueOf(i), 
							Utils.convertFromDIPtoPixel(getContext(), 4), 
							unitHeight * i + 
							Utils.convertFromDIPtoPixel(getContext(), 24),
							paint);							
				}
			}	
			
			@Override
			protected void onDraw(Canvas canvas) 
			{		
				super.onDraw(canvas);
				// The background colour set by the adapter is what lets this FrameLayout's onDraw
				// run.
				DrawLinesOnCell(canvas, _unitHeight);
			}	
		}
		
	}

}
