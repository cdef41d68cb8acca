/*
 * Draws a map balloon as a FrameLayout holding an inflated layout with a title, a snippet and a
 * close image. BalloonItemizedOverlay creates one, calls setData for each tapped item, reads sID
 * to find the selected object and hit-tests the close image itself. The close image's own listener
 * hides only the inner layout, so the frame stays attached, and the next setData shows the inner
 * layout again.
 */
package com.pelvera.maps;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

//Custom view to create a balloon-like overlay with a title, a snippet and a close button. 
public class BalloonOverlayView extends FrameLayout {
	/**
	 * Public so the overlay can read it directly; it holds the text after the ID marker, or null.
	 */
	public String sID;
	
	private LinearLayout layout_2;
	private TextView title;
	private TextView snippet;
	
	public BalloonOverlayView(Context context, int balloonBottomOffset) { 
		super(context);
		//Create balloon layout.
		setPadding(10, 0, 10, balloonBottomOffset); 
		layout_2 = new LinearLayout(context);                
		layout_2.setVisibility(View.VISIBLE);
 
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View v = inflater.inflate(R.layout.balloon_overlay, layout_2); 
		title = (TextView) v.findViewById(R.id.balloon_item_title);
		snippet = (TextView) v.findViewById(R.id.balloon_item_snippet); 

		ImageView close = (ImageView) v.findViewById(R.id.close_img_button);
		close.setOnClickListener(new View.OnClickListener() {        
			public void onClick(View v) {          
				// Hides the inner layout, not this frame, so the view stays in the map and can be
				// reused.
				layout_2.setVisibility(View.GONE);         
			}        
		});  

		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY; 
		addView(layout_2, params); 
	}
 
	//Sets the view data from a given overlay item.
	//A snippet may carry the object ID after an "##ID##" marker.
	public void setData(OverlayItem item) {
		// Undoes an earlier close so a reused balloon becomes visible again.
		layout_2.setVisibility(View.VISIBLE);
		if (item.getTitle() != null) {        
			title.setVisibility(View.VISIBLE);        
			title.setText(item.getTitle());
		} else { 	              
			title.setVisibility(View.GONE);        
		}
		
        // Reset first so an item with no marker does not keep the previous item's ID.
        sID = null;
        String sDescription = item.getSnippet();
        
        if(!TextUtils.isEmpty(sDescription)){
	        // Only the first marker counts; everything after it becomes the ID.
	        int nIndexID = sDescription.indexOf("##ID##");
	        if(nIndexID != -1){
	        	// 6 is the marker's length: "Shop##ID##42" gives sID "42" and description "Shop".
	        	sID = sDescription.substring(nIndexID + 6);
	        	sDescription = sDescription.substring(0, nIndexID);
	        	
	        	// For "##ID##42" the description is empty, so the snippet is hidden and the method
	        	// returns with the ID kept.
	        	if(TextUtils.isEmpty(sDescription)){
	        		snippet.setVisibility(View.GONE);
	        		return;
	        	}
	        }       
	        
	        snippet.setVisibility(View.VISIBLE);
	        snippet.setText(sDescription);
        } else 
        	snippet.setVisibility(View.GONE); 
	} 
}
