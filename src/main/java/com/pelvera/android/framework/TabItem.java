/*
 * Builds a tab header as a horizontal strip of three views: a left edge image, the caption and a
 * right edge image. Each addItem call appends these three, so a second call adds another set
 * beside the first.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabItem extends LinearLayout
{
	Context _context;
	public TabItem(Context context) 
	{
		super(context);
		_context = context;
	}
	
    private TextView getText(Context context, String text, Drawable dr)
    {
    	TextView txt = new TextView(context);
    	txt.setText (text);
    	txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
    	// The caption uses the platform dark-theme primary text colour, 12dip bold, centred on the
    	// tab_top_center drawable.
    	txt.setTextColor (_context.getResources().getColor(android.R.color.primary_text_dark));
    	txt.setBackgroundDrawable (dr);
    	txt.setGravity(Gravity.CENTER);
		txt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    	return txt;
    }
    
    private static ImageView getImage(Context context, Drawable dr)
    {
		ImageView img = new ImageView(context);
		img.setBackgroundDrawable (dr);
		return img;
    }
    
    /**
     * LeftMore and RightMore pick the "more" edge drawables; both are unboxed, so neither may be
     * null.
     */
    public void addItem (String ItemCaption, Boolean LeftMore, Boolean RightMore)
    {
    	Drawable drl, drr;
    	
    	if (LeftMore)
    		drl = _context.getResources().getDrawable(R.drawable.tab_top_left_more);
    	else
       		drl = _context.getResources().getDrawable(R.drawable.tab_top_left);

    	if (RightMore)
    		drr = _context.getResources().getDrawable(R.drawable.tab_top_right_more);
    	else
       		drr = _context.getResources().getDrawable(R.drawable.tab_top_right);

    	this.setGravity(Gravity.CENTER);
    	
    	this.addView(getImage(getContext(), drl), LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
    	// Weight 1 lets the caption take the width left after the two edge images, which keep
    	// their content width and fill the height.
    	this.addView(getText(getContext(), ItemCaption , _context.getResources().getDrawable(R.drawable.tab_top_center)), new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,1));
    	this.addView(getImage(getContext(), drr), LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
    }
    
}
