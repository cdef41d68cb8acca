/*
 * Builds a fixed-size panel for one named group of a data collection, attaches it to the screen
 * and fills it with one EditContentView that holds the group's controls. The constructor reads the
 * group's height, width, orientation and align properties. It uses orientation to choose where the
 * panel goes: "bottom" appends it to main, "left" or "right" adds it to the FrameLayout that is
 * the parent of editmainframe, and any other value inserts it first in main. refresh re-reads the
 * size and passes the update to the content view at child index 0. dispose removes that child and
 * clears the group name and orientation.
 */
package com.pelvera.android.framework.controls;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.EditContentView;
import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.HashMap;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

public class FixedGroupView extends LinearLayout implements IDisposable {
	
	/**
	 * Pixel size worked out from the group's properties and reused as the layout size; nHeight is
	 * also exposed through getXOneHeight.
	 */
	private int nWidth = 0, nHeight = 0;
	/**
	 * After the constructor this holds "top", "bottom", "left" or "right", matching where the
	 * panel was attached.
	 */
	private String sOrientation =  "top";
	private String sGroup;
	
	public FixedGroupView(Context context,
			XoneDataCollection mDataColl, XoneDataObject _objItem,
			String sGroup, int _MaxScreenHeight, int _MaxScreenWidth,
			ViewGroup main, Handler handler, HashMap<String, ArrayList<PropData>> _hashGrupos)
			throws Exception {
		super(context);
		this.sGroup = sGroup;
		
		// The strings "80" for height and "-1" for width are passed as the fallbacks when the
		// group property gives no usable value.
		nHeight = Utils.getDimensionFromString(getContext(), 
				XoneCSS.getStringValueFromMultiplesValues(mDataColl.GroupPropertyValue(sGroup, "height"), "80"), 
				xoneApp.getAndroidFrameworkApplication().getBaseHeight(), 
				_MaxScreenHeight, _MaxScreenHeight);
		
		nWidth = Utils.getDimensionFromString(getContext(), 
				XoneCSS.getStringValueFromMultiplesValues(mDataColl.GroupPropertyValue(sGroup, "width"), "-1"), 
				xoneApp.getAndroidFrameworkApplication().getBaseWidth(), 
				_MaxScreenWidth, _MaxScreenWidth);
		
		// Read raw here, so an empty value needs the "top" default below.
		sOrientation = mDataColl.GroupPropertyValue(sGroup, "orientation");
		if(TextUtils.isEmpty(sOrientation))
			sOrientation = "top";
		
	    setPadding(0, 0, 0, 0);
		
		// Stays 0 for the default branch, which puts the panel before every existing child of
		// main.
		int nPosition = 0;
		
		if(sOrientation.equals("bottom")) {
			// Appended after the existing children
			nPosition = main.getChildCount();
			main.addView(this, nPosition, new LinearLayout.LayoutParams(nWidth, nHeight));
		} else if (sOrientation.equals("left") || sOrientation.equals("right")) {
	        // Needs a context that is an Activity containing editmainframe. If no parent is found,
	        // the panel is not added to any view.
	        FrameLayout mainView = (FrameLayout)((Activity)getContext()).findViewById(R.id.editmainframe).getParent();
	        if(mainView != null) {
		        FrameLayout.LayoutParams layout =
		        		new FrameLayout.LayoutParams(nWidth, nHeight);
		        
		        // The full orientation value is passed to the gravity helper, with LEFT or RIGHT
		        // as the side it falls back to.
		        if(sOrientation.equals("left"))
		        	ControlsUtils.applyGravityToLayout(layout, mDataColl.GroupPropertyValue(sGroup, "orientation"), Gravity.LEFT);
		        else
		        	ControlsUtils.applyGravityToLayout(layout, mDataColl.GroupPropertyValue(sGroup, "orientation"), Gravity.RIGHT);

		        layout.setMargins(0, 0, 0, 0);
		        
		        mainView.addView(this, layout);
	        }
		} else {
			// Any unrecognised orientation is reset to "top" so getXOneOrientation reports where
			// the panel actually went.
			sOrientation = "top";
			main.addView(this, nPosition, new LinearLayout.LayoutParams(nWidth, nHeight));
		}
		
		ControlsUtils.applyGravityToView(this, XoneCSS.getStringValueFromMultiplesValues(mDataColl.GroupPropertyValue(sGroup, "align"), "center"));		

		XmlNodeList xlist = _objItem.GetNodeList("frame", "floating", "true", true);
		// True when _objItem has at least one "frame" node whose floating attribute is "true".
		final boolean hasFloating = (xlist != null && xlist.count() > 0);
		// The context is cast to EditView to reuse its gesture detector, so this view must be
		// built inside an EditView.
		EditContentView contentView = new EditContentView(getContext(), ((EditView)getContext()).gestureDetector, 
				_MaxScreenWidth, _MaxScreenHeight, _MaxScreenWidth, _MaxScreenHeight, hasFloating);
		
		// Gives the content view only this group's property list from _hashGrupos, along with the
		// panel size just computed.
		contentView.createView(getContext(), handler, sGroup, _hashGrupos.get(sGroup), _objItem, 0, nWidth, nHeight, false);
		contentView.setTag(Utils.getTagFormat("##GROUP##", sGroup));
		ControlsUtils.applyGravityToView(contentView, XoneCSS.getStringValueFromMultiplesValues(mDataColl.GroupPropertyValue(sGroup, "align"), "center"));
		// Added as the first and only child and sized to fill the panel; refresh relies on finding
		// it at index 0.
		addView(contentView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));	
	}

	public void refresh(XoneDataCollection mDataColl, XoneDataObject _objItem,
			int _MaxScreenHeight, int _MaxScreenWidth, HashMap<String, ArrayList<PropData>> _hashGrupos, String []_refreshFields) throws Exception {
		
		nHeight = Utils.getDimensionFromString(getContext(), 
				XoneCSS.getStringValueFromMultiplesValues(mDataColl.GroupPropertyValue(sGroup, "height"), "80"), 
				xoneApp.getAndroidFrameworkApplication().getBaseHeight(), 
				_MaxScreenHeight, _MaxScreenHeight);
		
		nWidth = Utils.getDimensionFromString(getContext(), 
				XoneCSS.getStringValueFromMultiplesValues(mDataColl.GroupPropertyValue(sGroup, "width"), "-1"), 
				xoneApp.getAndroidFrameworkApplication().getBaseWidth(), 
				_MaxScreenWidth, _MaxScreenWidth);
		
		ViewGroup.LayoutParams params = this.getLayoutParams();
		// Layout params are reassigned only when width or height changed, so an unchanged size
		// requests no new layout.
		if(params.width != nWidth || params.height != nHeight) {
			params.width = nWidth;
			params.height = nHeight;
			setLayoutParams(params);
		}
		
	  	// Assumes the constructor's content view is still child 0, which stops holding once
	  	// dispose has removed all views.
	  	EditContentView vEditContentView = (EditContentView)getChildAt(0);
		vEditContentView.RefreshContentView(getContext(), _hashGrupos.get(sGroup), _objItem, params.height, _refreshFields);
	}
	
	public int getXOneHeight() {
		return nHeight;
	}
	
	public String getXOneOrientation() {
		return sOrientation;
	}

	/**
	 * Returns true when cleanup finishes, or false if an exception was caught and printed.
	 */
	@Override
	public boolean dispose() {
		try {
			removeAllViews();
			sGroup = null;
			sOrientation = null;
			return true;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}

}
