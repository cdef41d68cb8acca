package com.pelvera.maps;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

//Subclasses may override onBalloonTap to handle a tap on the balloon.
public abstract class BalloonItemizedOverlay<Item> extends ItemizedOverlay<OverlayItem> {  
	private MapView mapView;
	private BalloonOverlayView balloonView;  
	private View clickRegion;  
	private int viewOffset;  
	private final MapController mc;
	private GestureDetector simpleTapDetector = null; 

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {  
		super(defaultMarker);  
		this.mapView = mapView;  
		viewOffset = 0;  
		mc = mapView.getController();  
		simpleTapDetector = new GestureDetector(mapView.getContext(), new GestureDetector.OnGestureListener() {   
			public boolean onSingleTapUp(MotionEvent e) {    
				// The close check runs first. When it hides the balloon, the short-circuit skips
				// item selection, so one tap never both closes and selects.
				return doOnClickCloseBalloonIfNeeded(e) || doOnClickBalloonIfNeeded(e);   	   
		   	}
 
		   	//The user has performed a down MotionEvent and not performed    
			//a move or up yet.   
			public void onShowPress(MotionEvent e) { }
   
			//User performed a scroll event.  
			//The first down motion event and the current move motion event are sent in.  
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {   
				return false;
			}
   
			//The user has performed a long press, but no up event yet.   
			public void onLongPress(MotionEvent e) { }
   
			//The user performed a fling event.  
			//The first down motion event and the current up motion event are sent in.   
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {   
				return false;
			}
   
			//A user has performed a down action on the touch screen  
			public boolean onDown(MotionEvent e) {   
				return false;
			}  
		});
	}  

	public void setBalloonBottomOffset(int offset) {  
		viewOffset = offset;  
	}  

	//Override this method to handle a "tap" on a balloon.  
	//By default, does nothing and returns false.  
	protected boolean onBalloonTap(int index) { return false; }
	
	//When the item is touched, this method is called.  
	//It shows the balloon for the item and sets up the touch listener that calls onBalloonTap.  
	@Override  
	protected final boolean onTap(int index) {  
		final GeoPoint point = createItem(index).getPoint();  
		boolean showed = false;  
		   
		// The balloon is inflated once and reused. "showed" then decides between addView on first
		// use and setLayoutParams afterwards, so the view is never added twice.
		if (balloonView == null) {    
			//If our balloon is not already created, inflate it and keep its click region    
			//(only done once to avoid inflating multiple views).	    
			balloonView = new BalloonOverlayView(mapView.getContext(), viewOffset);   
			clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);   
		} else {    
			//The balloon already exists, so it is being reused.   
			showed = true;   
		} 
		 
		// Hide the balloon  
		balloonView.setVisibility(View.GONE);  
		   
		// Check for other BalloonItemizedOverlays and close any open balloons.  
		List<Overlay> mapOverlays = mapView.getOverlays();  
		// With only this overlay on the map there are no other balloons to close.
		if (mapOverlays.size() > 1) {    
			hideOtherBalloons(mapOverlays);   
		} 
		   
		// Populate the balloon view from the selected item  
		balloonView.setData(createItem(index)); 
		   
		// Create new layout parameters for the new balloon position  
		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT,    
				point, MapView.LayoutParams.BOTTOM_CENTER); 
		// MODE_MAP anchors the balloon to the geo point, so it moves with the map when panned.
		params.mode = MapView.LayoutParams.MODE_MAP;
		  
		// The listener is set again on every tap so it reports this item's index, not the one from
		// an earlier tap.
		setBalloonTouchListener(index);
		  
		// Show the balloon  
		balloonView.setVisibility(View.VISIBLE);  
		  
		if (showed) {    
			// The balloon is shown, re-assign the params.    
			balloonView.setLayoutParams(params);   
		} 
		else {    
			// The balloon is not present, add it.    
			mapView.addView(balloonView, params);   
		} 
		 
		// Center the MapView on the selected item  
		mc.animateTo(point); 
		return true; 
	}  

	//Sets the visibility of this overlay's balloon view to GONE.  
	private void hideBalloon() { 
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);  
		}
	}  

	//Iterates through all views in a list of Overlays and hides the balloon of  
	//any view that is a BalloonItemizedOverlay.  
	private void hideOtherBalloons(List<Overlay> overlays) {  
		for (Overlay overlay : overlays) {    
			if (overlay instanceof BalloonItemizedOverlay && overlay != this) {     
				((BalloonItemizedOverlay<?>) overlay).hideBalloon();    
			}   
		}  
	}
  
	@Override   
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {		
		// A single tap consumed by the balloon handlers stops here. Any other event goes to the
		// default overlay handling, which leads to onTap.
		if (this.simpleTapDetector.onTouchEvent(event)) {
			return true;
		} else {
			return super.onTouchEvent(event, mapView);
		}
	}
	
	/**
	 * Returns true only when the tap hit the close button and the balloon was hidden.
	 */
	private boolean doOnClickCloseBalloonIfNeeded(MotionEvent event){
		boolean bResult = true;

		if (this.balloonView != null) {
			if (this.balloonView.getVisibility() == View.VISIBLE) {
				final View closeImgButton = balloonView.findViewById(R.id.close_img_button);
				if (closeImgButton != null) {
					int location[] = new int[2];
					closeImgButton.getLocationOnScreen(location);
					final int nRight = location[0] + closeImgButton.getWidth();
					final int nBottom = location[1] + closeImgButton.getHeight();
					if ((event.getRawX() > location[0] && event.getRawX() < nRight) && (event.getRawY() > location[1] && event.getRawY() < nBottom))
						balloonView.setVisibility(View.GONE);
					else
						bResult = false;
				} else
					bResult = false;
			} else
				bResult = false;
		} else
			bResult = false;
		
		return bResult;
	}
	
	/**
	 * Hit test with strict bounds, so a tap exactly on an edge does not select. The bounds are
	 * screen coordinates, so the tap's raw (screen) position is compared.
	 */
	private boolean doOnClickBalloonIfNeeded(MotionEvent event){
		boolean bResult = false;
		
		if (this.balloonView != null) {
			if (this.balloonView.getVisibility() == View.VISIBLE) {
				int location[] = new int[2];
				balloonView.getLocationOnScreen(location);
				final int nRight = location[0] + balloonView.getWidth();
				final int nBottom = location[1] + balloonView.getHeight();
    			if (event.getRawX() > location[0] && event.getRawX() < nRight) {
    					if (event.getRawY() > location[1] && event.getRawY() < nBottom) {    					
    						bResult = doSelectedItem();
    					}
    			}
			}
		}
		
		return bResult;
	}
	
	/**
	 * Runs the selection on a new thread so node execution stays off the UI thread. Failures are
	 * only printed, and true is returned anyway, so the tap is always consumed.
	 */
	private boolean doSelectedItem(){
		try{
			final Runnable runnableSelectedItem = new Runnable(){
				public void run() {					
					try {
						final String sID = String.valueOf(balloonView.sID);
						if(!TextUtils.isEmpty(sID)){
							IXoneAndroidApp _app = (IXoneAndroidApp)mapView.getContext().getApplicationContext();
							XoneMapView currentMapView = (XoneMapView)((View)mapView.getParent()).getContext();
							IXoneCollection contentCollection = _app.appData().GetCollection(currentMapView.sContentName);
							XoneDataObject _objItem = (XoneDataObject)contentCollection.get(sID);
							_objItem.ExecuteNode("selecteditem");	
							
							doPushValueMapView(currentMapView, _objItem);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}		
				}
			};
			
			final Thread executeSelectedItem = new Thread(runnableSelectedItem);

			executeSelectedItem.start();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	private void doPushValueMapView(XoneMapView currentMapView, XoneDataObject _objItem) throws Exception{
		// An edit screen is opened only when a value was popped from the app.
		XoneDataObject objFireEvent = (XoneDataObject) _objItem.getOwnerApp().PopValue();
		if (objFireEvent != null)
			editCustomObjectMapView(currentMapView, objFireEvent, 0);
	}

	public void editCustomObjectMapView(XoneMapView activity, IXoneObject obj, int Options) {
		IXoneAndroidApp _app = (IXoneAndroidApp)mapView.getContext().getApplicationContext();
		
		if (obj != null){
			try {
				Intent i = null;
				// A non-empty, non-transparent collection bgcolor selects the coloured edit screen
				// and passes the colour along.
				if (obj != null && obj.getOwnerCollection() != null && 
						!StringUtils.IsEmptyString(obj.getOwnerCollection().CollPropertyValue("bgcolor")) && !UtilsColors.checkIfTransparent(obj.getOwnerCollection().CollPropertyValue("bgcolor"))) {
					i = new Intent(); 
					i.setClassName(mapView.getContext().getApplicationContext().getPackageName(), "com.pelvera.android.framework.EditViewBGColor");
					try {
						i.putExtra("bgcolor", obj.getOwnerCollection().CollPropertyValue("bgcolor"));
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					i = new Intent(); 
					i.setClassName(mapView.getContext().getApplicationContext().getPackageName(), "com.pelvera.android.framework.EditView");
				}
				
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				i.putExtra("collname", obj.getOwnerCollection().getName());
				i.putExtra("saveandquit", true);
				// The edit screen finds the object by its position in the owner collection.
				i.putExtra("index" , Integer.valueOf(obj.getOwnerCollection().ObjectIndex(obj)));
				
				// Objects of a collection with an owner object are registered with the app under a
				// random ID. The same ID goes in the intent so the edit screen can match them.
				if (obj.getOwnerCollection().getOwnerObject() != null) {		
					i.putExtra("pushobject", true);
					
					Integer nParentID = new Random().nextInt();					
					i.putExtra("parentID", nParentID);
					
					Class<?> cXoneDataObject = Class.forName("xone.runtime.core.XoneDataObject");
					// getDeclaredMethod looks only at the app's own class, not inherited methods.
					// If the method is missing, the exception is caught and no activity starts.
					Method mPushObject = _app.getClass().getDeclaredMethod("pushObject", cXoneDataObject, Integer.class);				
					mPushObject.invoke(_app, obj, nParentID); 								
				}
				
				// Only 1 starts without a result. Every other value, including the 0 passed here,
				// uses request code ACTIVITY_EDIT_ITEM.
				if(Options == 1){
					activity.startActivity(i);
				}else if(Options == 2){
					activity.startActivityForResult(i, Utils.ACTIVITY_EDIT_ITEM);
				}else{
					activity.startActivityForResult(i, Utils.ACTIVITY_EDIT_ITEM);
				}					
					
			} catch (Exception e1) {
				e1.printStackTrace();
			} 
		}
	}
	
	//Sets the OnTouchListener for the balloon being displayed, calling the  
	//onBalloonTap method. Uses reflection so the listener is only set when  
	//the concrete class declares its own onBalloonTap.  
	private void setBalloonTouchListener(int thisIndex) {
		try {
			Method onBalloonTapMethod = getClass().getDeclaredMethod("onBalloonTap", int.class);
			
			clickRegion.setOnTouchListener(new View.OnTouchListener() {    
				public boolean onTouch(View v, MotionEvent event) {
					
					// The pressed state is drawn on the main layout's background, not on the
					// touched region.
					View l = ((View) v.getParent()).findViewById(R.id.balloon_main_layout);
					Drawable d = l.getBackground();

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						
						int[] states = {android.R.attr.state_pressed}; 
						 
						if (d.setState(states)) {     
							d.invalidateSelf();    
						}    
						// Returning true on ACTION_DOWN is needed to receive the matching
						// ACTION_UP.
						return true;    
					} 
					else if (event.getAction() == MotionEvent.ACTION_UP) {
						
						// An empty state set clears the pressed look before the tap is reported.
						int[] newStates = {};   
						if (d.setState(newStates)) {     
							d.invalidateSelf();    
						}    
						// call overridden method
						onBalloonTap(thisIndex);
						return true;   
					} 
					else return false;
 
				}
			});
		} catch (SecurityException e) {
			Log.e("BalloonItemizedOverlay", "setBalloonTouchListener reflection SecurityException");
		} catch (NoSuchMethodException e) {}
	}
}
