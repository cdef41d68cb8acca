/*
 * Pages are added through addTabItem into an inner horizontal LinearLayout, and each page is as
 * wide as the display. Touch events go first to a GestureDetector whose fling handler moves at
 * most one page. If the detector does not consume the event, a release or cancel snaps to the page
 * nearest the scroll position. activeFeature is the current page index shared by the touch
 * listener, the fling handler and moveTo, and _totalViews bounds forward flings. Page changes are
 * sent to the Handler given to the constructor, so that Handler must not be null.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.pelvera.android.utils.Utils;

/**
 * Pages through a row of screen-wide views. On release it snaps to the nearest page, and a page
 * change is posted to the handler as message XONE_GRIDVIEW_MOVE_PREV or
 * XONE_GRIDVIEW_MOVE_NEXT.
 */
public class XoneHorizontalScrollView extends HorizontalScrollView {
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    LinearLayout internalWrapper;
    /**
     * Pixels the finger must travel between the down event and the fling event before a fling
     * counts as a page change.
     */
    private static final int SWIPE_MIN_DISTANCE = 5;
    /**
     * Horizontal fling speed, in pixels per second, that must be exceeded for a page change.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
    /**
     * Index of the page being shown; every snap scrolls to activeFeature times the page width.
     */
    private int activeFeature = 0;
    /**
     * Page count, re-read after each addTabItem; it stops a forward fling from passing the last
     * page.
     */
    private int _totalViews = 0;
    private Handler _handler;

    public XoneHorizontalScrollView(Context context, Handler handler) {
    	super(context);
    	
    	setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    	setFadingEdgeLength(0);
    	setHorizontalScrollBarEnabled(false);
    	setVerticalScrollBarEnabled(false);
        internalWrapper = new LinearLayout(context);
        internalWrapper.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
        internalWrapper.setPadding(0, Utils.convertFromDIPtoPixel(getContext(), 10), 0, 0);
        // The wrapper's WRAP_CONTENT width lets it grow past the screen as pages are added, which
        // is what makes horizontal scrolling possible.
        addView(internalWrapper, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        
        _handler = handler;
        gestureDetector = new GestureDetector(new MyGestureDetector());
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // A fling the detector handles returns here, so the release snap below does not
                // also run for it.
                if (gestureDetector.onTouchEvent(event))
                    return true;
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    int scrollX = getScrollX();
                    int featureWidth = getMeasuredWidth();
                    // Adding half a page before the integer division rounds to the nearest page.
                    // With width 480, scrollX 250 gives (250+240)/480 = 1, and scrollX 230 gives
                    // 470/480 = 0.
                    int tmpfeature = ((scrollX + (featureWidth/2))/featureWidth);
                    // A message is sent only when the page index changes, and a drag across two
                    // pages still sends a single message.
                    if (tmpfeature < activeFeature)
                    	sendMessageToMove(Utils.XONE_GRIDVIEW_MOVE_PREV);
                    else if (tmpfeature > activeFeature)
                    	sendMessageToMove(Utils.XONE_GRIDVIEW_MOVE_NEXT);
                    
                    activeFeature = tmpfeature;
                    int scrollTo = activeFeature*featureWidth;
                    smoothScrollTo(scrollTo, 0);
                    return true;
                }
                else {
                    // Returning false lets HorizontalScrollView handle the drag itself.
                    return false;
                }
            }
        });
    }
    private void sendMessageToMove(int typeMove) {
		Message msg = _handler.obtainMessage();
	    msg.what = typeMove;
	    _handler.sendMessage(msg);
		
	}
	/**
	 * Each view is wrapped in a FrameLayout with 4 dip top and right margins. Pages are
	 * display-width wide, while the snap logic uses this view's measured width, so the two match
	 * when this view spans the display.
	 */
	public void addTabItem(View v) {
        
        FrameLayout fr = new FrameLayout(getContext());
        
	    FrameLayout.LayoutParams ly = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    ly.setMargins(0, Utils.convertFromDIPtoPixel(getContext(), 4), Utils.convertFromDIPtoPixel(getContext(), 4), 0);
	    ly.gravity = Gravity.FILL;
	    
        fr.addView(v, ly);
        
        LinearLayout.LayoutParams lyInternal = new LinearLayout.LayoutParams(getContext().getResources().getDisplayMetrics().widthPixels, LayoutParams.FILL_PARENT);
        lyInternal.weight = 1f;    	
        internalWrapper.addView(fr, lyInternal);
        
        _totalViews = internalWrapper.getChildCount();
		
		
	}
	
	/**
	 * Jumps without animation and sends no message; the caller supplies the page width.
	 */
	public void moveTo(int position, int width) {
        activeFeature = position; 
        scrollTo(activeFeature*width, 0);
	}
	
    // Cambia de vista al detectar un desplazamiento horizontal rápido
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Acts only when the first event is ACTION_DOWN. When the first event is further right
         * than the second (a leftward swipe), it advances a page. A rightward swipe goes back a
         * page. A fling at either end still scrolls, but only back to the same page and with no
         * message. Exceptions are swallowed and the method returns false, leaving the release snap
         * to run.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
            	if (e1.getAction() == MotionEvent.ACTION_DOWN) {
                    int featureWidth = getMeasuredWidth();
	                if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                	//moverse a la derecha
		                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		                	if (activeFeature < _totalViews - 1)
			                {
		                		Message msg = _handler.obtainMessage();
			                	msg.what = Utils.XONE_GRIDVIEW_MOVE_NEXT;
			                	_handler.sendMessage(msg);
			                }
		                	
		                	// Clamps the index to the last page, so on the last page the scroll
		                	// returns to where it was.
		                	activeFeature = (activeFeature < _totalViews - 1)	?activeFeature + 1 :_totalViews - 1;
		                	smoothScrollTo(activeFeature*featureWidth, 0);
		                	return true;
		
		                }
		                //moverse a la izquierda
		                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		                	if (activeFeature > 0)
			                {
		                		Message msg = _handler.obtainMessage();
			                	msg.what = Utils.XONE_GRIDVIEW_MOVE_PREV;
			                	_handler.sendMessage(msg);
			                }
		                	activeFeature = (activeFeature > 0)	? activeFeature - 1 :0;
		                	smoothScrollTo(activeFeature*featureWidth, 0);
		                	return true;
		                }
	            	}
	                else 
	                {
	                	// A short or slow fling snaps back to the current page and consumes the
	                	// event.
	                	smoothScrollTo(activeFeature*featureWidth, 0);
	                	return true;
	                }
            	}
            } catch (Exception e) {
                    // nothing
            }
            return false;
        }
	}


}
