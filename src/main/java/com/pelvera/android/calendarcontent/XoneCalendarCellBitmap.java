/*
 * Paints one calendar cell straight onto a supplied Canvas, either as a header cell or as a day
 * cell. A header cell is a flat fill with the short weekday name. A day cell is a rounded,
 * vertically graded rectangle with a 1px border and the day-of-month number. Painting happens in
 * the constructor and again on each Refresh call. drawText depends on the text, colour and header
 * flag that Refresh stores, so it must run after them.
 */
package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.format.DateUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;

import java.util.Calendar;

public class XoneCalendarCellBitmap {

	private String _outText;
	private float _scale;
	private int _width;
	private int _height;
	private int _forecolor;
	private boolean _isheader;
	
	public XoneCalendarCellBitmap(Canvas canvas, 
			int X, 
			int Y, 
			float scale,
			Context context, 
			Calendar date, 
			int viewMode, 
			int nMonth, 
			String forecolors,
			String bgcolors,
			boolean isHeader,
			int totalRows){
		Refresh(canvas, X, Y, scale, context, date, viewMode, nMonth, forecolors, bgcolors, isHeader, totalRows);
	}
	
	public void Refresh(Canvas canvas, 
			int X, 
			int Y, 
			float scale,
			Context context, 
			Calendar date, 
			int viewMode, 
			int nMonth, 
			String forecolor,
			String bgcolors,
			boolean isHeader,
			int totalRows){

		// Header cells are 40 tall. Day cells share 400 across totalRows using integer division,
		// so 6 rows give 66 each; a totalRows of 0 throws ArithmeticException.
		if (isHeader)
			this._height=40;
		else
			this._height=400/totalRows;
		// A cell spans the canvas's width.
		this._width = canvas.getWidth();
		
		// Color.parseColor throws IllegalArgumentException if the colour string cannot be parsed.
		this._forecolor = Color.parseColor(forecolor);
		this._isheader=isHeader;

		if (!isHeader) {
			int [] mycolor;
			// Dates outside the month nMonth get the background colours darkened by 0.3.
			if (nMonth==date.get(Calendar.MONTH))
				mycolor = UtilsColors.getintColors(bgcolors);
			else
				mycolor = UtilsColors.darkColors(UtilsColors.getintColors(bgcolors),0.3f);
			
			GradientDrawable dr = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,mycolor);
			dr.setCornerRadii(new float[]{4,4,4,4,4,4,4,4});
			dr.setCornerRadius(4);
			dr.setShape(GradientDrawable.RECTANGLE);
			// The 1px border uses the parsed foreground colour, so it matches the text.
			dr.setStroke(1,this._forecolor);

			dr.setSize(this._width, _height);
			dr.setBounds(X,Y,X + this._width, Y + this._height);
			dr.draw(canvas);

			this._outText = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
		}
		else {
			int [] mycolor;
			if (nMonth==date.get(Calendar.MONTH))
				mycolor = UtilsColors.getintColors(bgcolors);
			else
				mycolor = UtilsColors.darkColors(UtilsColors.getintColors(bgcolors),0.3f);
			
			ShapeDrawable dr =new ShapeDrawable(new RectShape());
			// The header fill uses only the first colour of the list.
			dr.getPaint().setColor(mycolor[0]);
			dr.setBounds(X,Y,X + this._width, Y + this._height);
			dr.draw(canvas);

			// DAY_OF_WEEK returns 1 to 7, which DateUtils maps to an abbreviated weekday name.
			this._outText = DateUtils.getDayOfWeekString(date.get(date.DAY_OF_WEEK),DateUtils.LENGTH_SHORT);
		}
		
		this.drawText(context, canvas);
	

	}
	
	protected void drawText(Context context, Canvas canvas){
		Paint pt = new Paint();
		pt.setColor(this._forecolor);
		
		pt.setTextSize(16);
		if (this._isheader)
			pt.setTextAlign(Paint.Align.LEFT);
		else
			pt.setTextAlign(Paint.Align.LEFT);
		
		pt.setAntiAlias(true);
		pt.setStrokeWidth(1);
		// The text sits at 4dp, 16dp from the canvas origin, whatever X and Y are.
		canvas.drawText(this._outText, Utils.convertFromDIPtoPixel(context, 4), Utils.convertFromDIPtoPixel(context, 16), pt);
		
	}
	
}
