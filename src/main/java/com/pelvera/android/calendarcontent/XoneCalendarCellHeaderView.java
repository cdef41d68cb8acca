/*
 * Draws a single day cell as a FrameLayout: the day-of-month number over a rounded gradient
 * background with a 1px border in the foreground colour. Refresh sets the background at once and
 * stores the day, colour and alignment, which onDraw reads later. The background is darkened by
 * 0.3 when the date's month differs from nMonth.
 */
package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;

import java.util.Calendar;

public class XoneCalendarCellHeaderView extends FrameLayout {
	private String _align;
	private int _forecolor;
	private int _day;
	private boolean _longname;
	
	/**
	 * Reused on every draw and reset each time, so settings from an earlier draw do not carry
	 * over.
	 */
	private Paint pt = new Paint();

	public XoneCalendarCellHeaderView(final Context context, 
			Calendar date, 
			int viewMode, 
			int nMonth,
			String forecolor,
			String bgcolors,
			String align,
			boolean longname){
		super(context);
		// Minimum size is 80 by 80 pixels.
		setMinimumHeight(80);
		setMinimumWidth(80);
		Refresh(context, date, viewMode, nMonth, forecolor, bgcolors, align, longname);
	}
	
	public void Refresh(final Context context, 
			Calendar date, 
			int viewMode, 
			int nMonth,
			String forecolor,
			String bgcolors,
			String align,
			boolean longname){
		int [] mycolor;
		if (nMonth==date.get(Calendar.MONTH))
			mycolor = UtilsColors.getintColors(bgcolors);
		else
			mycolor = UtilsColors.darkColors(UtilsColors.getintColors(bgcolors),0.3f);
		
		GradientDrawable dr = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,mycolor);
		dr.setCornerRadii(new float[]{4,4,4,4,4,4,4,4});
		dr.setCornerRadius(4);
		dr.setShape(GradientDrawable.RECTANGLE);
		// Color.parseColor throws IllegalArgumentException on an unparseable string; the same
		// colour is used for the border and the text.
		this._forecolor = Color.parseColor(forecolor);
		dr.setStroke(1,this._forecolor);
		this.setBackgroundDrawable(dr);
		this._day =date.get(Calendar.DAY_OF_MONTH);
		this._align=align;
		this._longname=longname;
		
	}
	
	@Override
    protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		pt.reset();
		pt.setColor(this._forecolor);
		
		pt.setTextSize(16);
		// Only "center" and "right" change the alignment; any other value, including null, draws
		// left-aligned.
		if ("center".equals(this._align))
			pt.setTextAlign(Paint.Align.CENTER);
		else if ("right".equals(this._align))
			pt.setTextAlign(Paint.Align.RIGHT);
		else
			pt.setTextAlign(Paint.Align.LEFT);
		
		
		pt.setAntiAlias(true);
		pt.setStrokeWidth(1);
		
		// x is 4dp in from the edge the text is aligned to, or the middle of the cell when centred.
		float x = Utils.convertFromDIPtoPixel(this.getContext(), 4);
		// For example, with a width of 120 and "center", x is 60.
		if ("center".equals(this._align))
			x = getWidth() / 2f;
		else if ("right".equals(this._align))
			x = getWidth() - x;
		// The baseline sits 16dp below the top of the cell.
		canvas.drawText(String.valueOf(this._day), 
				x, 
				Utils.convertFromDIPtoPixel(this.getContext(), 16), 
				pt);
    }
}
