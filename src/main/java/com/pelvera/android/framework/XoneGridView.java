/*
 * Lays out child views as a grid by stacking horizontal LinearLayout rows inside this vertical
 * layout. Each addItem variant builds a cell view and passes it to addItem(View), which appends it
 * to the last row until that row holds _numColumns children and then starts a new row. Each cell
 * gets width 0 and weight 1/_numColumns against a row weight sum of 1, so cells split the row
 * width equally. Changing the column count does not relayout cells already added.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.menus.MenuItemData;

/**
 * Interfaz que implementa un grid de items con varias filas y columnas
 *
 */
public class XoneGridView extends LinearLayout
{
	/**
	 * Cells per row, and the divisor for each cell's weight: 4 gives every cell a weight of 0.25.
	 */
	private int _numColumns;
	private xoneApp _app;
	
	public XoneGridView(Context context)
	{
		super(context);
		// The cast requires the Context to be a xoneApp, otherwise construction throws
		// ClassCastException; the menu variant of addItem needs it to load icons.
		_app = (xoneApp) context;
		setOrientation(LinearLayout.VERTICAL);
	    setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		_numColumns = 1;
	}

	public XoneGridView(Context context, int numColumns)
	{
		super(context);
		_app = (xoneApp) context;
		setOrientation(LinearLayout.VERTICAL);
	    setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setGravity(Gravity.TOP | Gravity.LEFT);
		_numColumns = numColumns;
	}

	public void setnumColumns(int numColumns)
	{
		_numColumns = numColumns;
	}
	
	public int getnumColumns()
	{
		return _numColumns;
	}
	
	/**
	 * The new row is appended as this view's last child, which is where getHorizontalView looks
	 * for the row to fill.
	 */
	private LinearLayout createHorizontalView()
	{
		LinearLayout ly = new LinearLayout(this.getContext());
		ly.setOrientation(LinearLayout.HORIZONTAL);
		ly.setGravity(Gravity.TOP | Gravity.LEFT);
		ly.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		ly.setWeightSum(1f);
		this.addView(ly);

		return ly;
		
	}
	
	/**
	 * A new row is started when none exists or the last row already has at least columns children.
	 * For example, with 3 columns and 3 cells in the last row, the next cell opens a fourth row.
	 */
	private LinearLayout getHorizontalView(int columns)
	{
		if (getChildCount() == 0)
			return createHorizontalView();
		else if (((LinearLayout) this.getChildAt(getChildCount() - 1)).getChildCount() >= columns)
			return createHorizontalView();
		else
			return (LinearLayout) this.getChildAt(getChildCount() - 1);
	}
	
	public void addItem(View v)
	{
		LinearLayout ly = getHorizontalView(_numColumns);
		// With 3 columns each cell weighs about 0.333, and three cells fill the row's weight sum
		// of 1. A short last row leaves its unused share empty on the right.
		float n = 1/(float) _numColumns;

		// Width 0 makes each cell's width come entirely from its weight.
		ly.addView(v, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, n));
	}
	
	/**
	 * The click listener and the MenuItemData tag sit on the image only, so a tap on the caption
	 * is not handled and the listener can recover the menu entry through getTag.
	 */
	public void addItem(MenuItemData menu, OnClickListener ClickListener)
	{
		LinearLayout v = new LinearLayout(getContext());
		v.setOrientation(LinearLayout.VERTICAL);
	    
		ImageView i = new ImageView(getContext());
		TextView txt = new TextView(getContext());
		
		txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		txt.setText(menu.getCaption());
		
	    i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new AbsListView.LayoutParams(50, 50));
	    v.addView(i);
	    v.addView(txt);
	    i.setTag(menu);

		
	    v.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	    i.setOnClickListener(ClickListener);
	    i.setImageDrawable(_app.loadExternalResFile(getContext(), menu.getIconPath(), R.drawable.icon));
		addItem(v);
	}

	/**
	 * The image file at sPathImage becomes the image view's background rather than its content,
	 * and both children are added with FILL_PARENT in both directions.
	 */
	public void addItem(String sPathImage, String sText)
	{
		LinearLayout v = new LinearLayout(getContext());
		v.setOrientation(LinearLayout.VERTICAL);
	    
		ImageView img = new ImageView(getContext());
		BitmapDrawable dr = new BitmapDrawable(sPathImage);
		img.setBackgroundDrawable(dr);
		TextView txt = new TextView(getContext());
		txt.setText(sText);
		
		v.addView(img, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		v.addView(txt, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		addItem(v);
	}

}
