/*
 * Wraps a ViewAnimator in a FrameLayout together with a CurlView that plays a page curl over the
 * pages. Children added after construction go into the inner ViewAnimator, while the two inflated
 * views stay direct children of this layout. When a curl starts, the observer takes a snapshot of
 * a page into _curlBitmap, which the single-bitmap provider hands to the CurlView. When the curl
 * ends, the snapshot is recycled and the displayed page is adjusted. Touch handling separately
 * takes a snapshot of the current page and advances once a drag passes 100 px, with _animate
 * marking a drag that has already started a curl.
 */
package com.pelvera.android.controls.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import java.util.concurrent.CopyOnWriteArrayList;

public class CurlViewAnimator extends FrameLayout 
{
   /**
    * Single snapshot shared by the provider, the curl callbacks and startCurlAnimation; each
    * replacement recycles the previous bitmap first, and it is null when no page could be
    * captured.
    */
   private Bitmap		_curlBitmap; // Store the CurrentBitmap
   private CurlView		_curlView; // Curl View
   private ViewAnimator _viewAnimator; // ViewAnimator
   /**
    * True only during inflation in initCurlAnimator, so addView sends the inflated views to this
    * FrameLayout instead of the ViewAnimator.
    */
   private boolean		_isInflating; // Is inflating flag.
   
   /**
    * Set when a drag starts a curl and cleared on UP or CANCEL, so one drag starts at most one
    * curl.
    */
   private boolean				_animate; // Que se esta animando
   /**
    * Reused for every touch event instead of allocating; pressure is read from the event only when
    * _EnableTouchPressure is set, otherwise it is 0.
    */
   private PointerPosition		_PointerPos;
   /**
    * Point of the last ACTION_DOWN; the distance from it decides when a drag starts a curl, and it
    * is reset to (0,0) on UP or CANCEL.
    */
   private PointF				_DragStartPos;
   private PointF				_CurrentPos;
   private boolean				_EnableTouchPressure;
   private CopyOnWriteArrayList<View>		_viewList; // Hojas de la animacion
	
   
   public CurlViewAnimator(Context context) 
   {
      super(context);
      initCurlAnimator();
   }

   public CurlViewAnimator(Context context, AttributeSet attrs) 
   {
      super(context, attrs);
      initCurlAnimator(); 
   }
   
   public CurlViewAnimator(Context context, AttributeSet attrs, int defStyle) 
   {
      super(context, attrs);
      initCurlAnimator();
   }
   
   private void initCurlAnimator()
   {
      // The flag must be on before inflate so the layout's own views reach super.addView, and off
      // right after so later children become ViewAnimator pages.
      _isInflating = true;
      LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      layoutInflater.inflate(R.layout.curlviewanimatorlayout, this, true);
      _isInflating = false;
      // Counts GONE children when measuring, so hiding the curl view through setEnabledCurl does
      // not change this layout's measured size.
      setMeasureAllChildren(true);
      
      // Local variables for processing
      _PointerPos = new PointerPosition();
      _DragStartPos = new PointF();
      _CurrentPos = new PointF();
      _EnableTouchPressure = false;
      _animate = false;
      
      // CurlView.
      _curlView = (CurlView)findViewById(R.id.curlview);
      if (_curlView != null)
      {
    	  	// The curl index starts at 0, is set to 1 when a curl starts, and returns to 0 when
    	  	// the curl ends.
    	  	_curlView.setBitmapProvider(new BitmapProvider());
    	  	_curlView.setCurlActionsObserver(new CurlActions());
    	  	_curlView.setCurrentIndex(0); // Set acurrent index
    	  	_curlView.setBackgroundColor(Color.TRANSPARENT);
    	  	_curlView.setMargins(0f, 0f, 0f, 0f);
    	  	_curlView.setVisibility(View.VISIBLE);
    	  	_curlView.setZOrderOnTop(true);
      }
      
      // ViewAnimator, used for content.
      _viewAnimator =  (ViewAnimator)findViewById(R.id.animatorview);
      if (_viewAnimator != null)
      {
    	  	_viewAnimator.setVisibility(View.VISIBLE); 
      }
   }
      
   @Override
	protected void finalize() throws Throwable 
   {
	   if (_curlBitmap != null)
	   {
	    	_curlBitmap.recycle();
	   }
	   
	   _curlBitmap = null;
	   
	   if (_viewList != null)
	   {
		   _viewList.clear();
	   }
	   
	   _viewList = null;
	}

   /**
    * Uses GONE rather than INVISIBLE; getEnabledCurl reads the state back from visibility, so any
    * other visibility set elsewhere reports as disabled.
    */
   public void setEnabledCurl(boolean bEnabled)
   {
	   if (bEnabled)
	   {
		   _curlView.setVisibility(View.VISIBLE);
	   }
	   else
	   {
		   _curlView.setVisibility(View.GONE);
	   }
   }
   
   public boolean getEnabledCurl()
   {
	   return(_curlView.getVisibility() == View.VISIBLE);
   }
   
   /**
    * Every addView overload funnels into the four-argument version, which picks the target by
    * _isInflating; index -1 appends at the end.
    */
   @Override
   public void addView(View child, android.view.ViewGroup.LayoutParams params) 
   {
       addView(child, -1, params);
   }

   @Override
   public void addView(View child, int width, int height) 
   {
       final ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(width, height);
       addView(child, -1, params);
   }

   @Override
   public void addView(View child) 
   {
       final ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
               ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
       addView(child, -1, params);
   }

   /**
    * After inflation, children become pages of the ViewAnimator; during inflation, they become
    * direct children of this layout.
    */
   @Override
   public void addView(View child, int index, ViewGroup.LayoutParams params) 
   {
       if (!_isInflating) 
       {
           _viewAnimator.addView(child, index, params);
       } 
       else 
       {
           super.addView(child, index, params);
       }
   }
	
   /**
    * These methods forward to the ViewAnimator, so indexes count its pages, not this layout's own
    * two children.
    */
   public void setDisplayedChild(int whichChild)
   {
	   _viewAnimator.setDisplayedChild(whichChild);
   }
   
   public void showNext()
   {
	   _viewAnimator.showNext();
   }
   
   public void showPrevious()
   {
	   _viewAnimator.showPrevious();
   }
   
   public View getCurrentView()
   {
	   return(_viewAnimator.getCurrentView());
   } 
   
   /**
    * Always reports one bitmap and ignores the requested size and index, returning whatever
    * _curlBitmap holds at that moment, possibly null.
    */
   private class BitmapProvider implements CurlView.BitmapProvider 
   {
   	    @Override
   	    public int getBitmapCount() 
   	    {
   	    	   return 1;
   	    }

   	    @Override
   	    public Bitmap getBitmap(int width, int height, int index) 
   	    {
   	    	   return _curlBitmap;
   	    }
   	}
    
    /**
     * A negative iPos takes the displayed page, an in-range iPos takes that page, and an
     * out-of-range iPos leaves _curlBitmap null after the old snapshot is released.
     */
    private void setBitmapFromViewAnimator(int iPos)
    {
  	   if (_viewAnimator == null)
  	   {
  		   return;
  	   }
  		   
  	   // Recycled before capture so only one snapshot is held at a time.
  	   if (_curlBitmap != null)
  	   {
  		   _curlBitmap.recycle();
  		   _curlBitmap = null;
  	   }
  	   
  	   View v = null;
  	   
  	   if (iPos < 0) // Coger el actual.
  	   {
  		   v = _viewAnimator.getCurrentView();
  	   }
  	   else if ((iPos >= 0) && (iPos < _viewAnimator.getChildCount()))
  	   {
  		   v = _viewAnimator.getChildAt(iPos);
  	   }
  	   
  	   if (v == null)
  	   {
  		   _curlBitmap = null;
  	   }
  	   else
  	   {
    	   _curlBitmap = getBitmapFromView(v,getMeasuredWidth(),getMeasuredHeight());  	   
  	   }
    }
    
    /**
     * Copies the view's drawing cache into a new bitmap and turns the cache off again; it returns
     * null for a null view or when capture throws, for example when no drawing cache could be
     * built.
     */
    private Bitmap getBitmapFromView(View v, int width, int height)
    {
 	   Bitmap b = null;
 	   
 	   if (v == null)
 	   {
 		   b = null;
 	   }
 	   else
 	   {
 		   try
 		   {
 			   setDrawingCacheEnabled(false);
 			   destroyDrawingCache();
 			    
 			   v.setDrawingCacheEnabled(true);
 			   // createBitmap copies the cache, so turning the cache off on the next line leaves b
 			   // intact.
 			   b = Bitmap.createBitmap(v.getDrawingCache());
 			   v.setDrawingCacheEnabled(false);
 		   } 
 		   catch (Exception e) 
 		   {
 			  e.printStackTrace();
 			  b = null;
 		   }     		   
 	   }
 	   
 	   return(b);
    }
  
   /**
    * CURL_LEFT curls the previous page back in; CURL_RIGHT curls the current page away.
    * _lastDirection starts at 0 and is reset to -1, so an end without a matching start changes
    * nothing.
    */
   private class CurlActions implements CurlView.CurlActionsObserver 
   {

   	private int _lastDirection;
   	
   	@Override
   	public void onEndCurl(boolean bDoCurl) 
   	{
   		// The snapshot is released first, whatever the direction or the outcome.
   		cleanBitmap();
   		if (_lastDirection >= 0)
       {
        	switch (_lastDirection)
        	{
        		case CurlView.CURL_LEFT:
        			
        			// The previous page was only drawn on the curl, so the animator steps back to
        			// it only when the curl completes.
        			if (bDoCurl)
        			{
        				_viewAnimator.showPrevious();
        			}
        			_curlView.setCurrentIndex(0);
        			
        			break;
        			
        		case CurlView.CURL_RIGHT:
           			// onStartCurl already advanced the animator, so a cancelled curl steps back to
           			// undo that, and a completed one keeps the new page.
           			if (!bDoCurl)
        			{
        				_viewAnimator.showPrevious();
        			}
        			
            	 _curlView.setCurrentIndex(0);        			
           			
        			break;
        	}
        	
        	_lastDirection = -1;
        }

   	}

   	@Override
   	public void onStartCurl(int direction) 
   	{
        	_lastDirection = direction;
        	switch (direction)
        	{
        		// The snapshot is of the page before the displayed one and wraps around: with
        		// pages 0 to 4, page 0 displayed gives page 4, and page 3 gives page 2.
        		case CurlView.CURL_LEFT:
        	    	   // Pintar la izquierda.
        	    	   setBitmapFromViewAnimator(_viewAnimator.getDisplayedChild() > 0 ? _viewAnimator.getDisplayedChild() - 1 : _viewAnimator.getChildCount() - 1);
        	    	   _curlView.setCurrentIndex(1);
        			
        	    	  break;
        	    	   
        		case CurlView.CURL_RIGHT:
        			
         	       // Pintar el actual.
        	    	  setBitmapFromViewAnimator(-1);  
        	    	  _curlView.setCurrentIndex(1);
        	    	  // The current page is captured before showNext, so the curl draws the old
        	    	  // page over the newly displayed one.
        	    	  _viewAnimator.showNext();
        	    	  
        	    	  break;
        	}
   	}
   }   
    
    /**
     * Works on the ViewAnimator's pages, not this layout's own children. It takes the displayed
     * page for the curl and shows the following one; once the last page is shown, it stays.
     */
    private void startCurlAnimation()
    {
   	 _animate = true;
   	 
   	 if (_viewAnimator.getChildCount() > 0)
   	 {
   		 View v = _viewAnimator.getCurrentView();
  	     if (_curlBitmap != null)
  	     {
  		      _curlBitmap.recycle();
  		      _curlBitmap = null;
  	     }
  	      
  	     _curlBitmap = getBitmapFromView(v,v.getWidth(),v.getHeight());

  	     // With 3 pages, pages 0 and 1 advance, while on page 2 the test 2 < 2 fails.
  	     if (_viewAnimator.getDisplayedChild() < _viewAnimator.getChildCount() - 1)
  	     {
  	    	 _viewAnimator.showNext();
  	     }
  	     _curlView.setVisibility(View.VISIBLE);  
  	     _curlView.setZOrderOnTop(true);
   	 }
    }
    
    /**
     * Called at each curl end; once the field is null, further calls do nothing.
     */
    private void cleanBitmap()
    {
   	 if (_curlBitmap != null)
   	 {
   		   _curlBitmap.recycle();
   		   _curlBitmap = null;
   	 }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
   	   super.onSizeChanged(w, h, oldw, oldh);
   	   
   	   if (_viewAnimator.getChildCount() > 0)
   	   {
   		   _viewAnimator.getCurrentView();
   	   }

    }
    
    /**
     * Holds the latest pointer location and pressure, overwritten on every event.
     */
    private class PointerPosition 
    {
        PointF mPos = new PointF();
        float mPressure;
    } 
    
    /**
     * Returns true to take the gesture from the pages once a drag passes 100 px, and again on the
     * UP or CANCEL that ends such a drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
          float x, y, dist;

          _PointerPos.mPos.set(event.getX(), event.getY());
          if (_EnableTouchPressure) 
          {
              _PointerPos.mPressure = event.getPressure();
          } 
          else 
          {
              _PointerPos.mPressure = 0;
          }

          switch (event.getAction())
          {
              // DOWN records the start point and falls through into MOVE, so the distance measured
              // on DOWN itself is 0.
              case MotionEvent.ACTION_DOWN:
              	_DragStartPos.set(_PointerPos.mPos);
              case MotionEvent.ACTION_MOVE: 
              {
            	   if (!_animate)
                  {
	                   _CurrentPos.set(_PointerPos.mPos);
	                   
	                   x = _CurrentPos.x - _DragStartPos.x;
	                   y = _CurrentPos.y - _DragStartPos.y;
	                   // Straight-line distance from the down point: 60 px across and 80 px down
	                   // gives exactly 100, which does not start a curl; the distance must exceed
	                   // 100.
	                   dist = (float)Math.sqrt(x*x + y*y);
	                   
	                   System.out.println("Coord: X:= " + x + "  Y:= " + y + " Dist:=" + dist);
	                   
	                   if (dist>100.0f)
	                   {
	                	   	 // Iniciar la animacion.
	                	   	 startCurlAnimation();
	                	   	 return(true);
	                   }   
                  }	
              } 
              break;

              case MotionEvent.ACTION_CANCEL:
              case MotionEvent.ACTION_UP: 
              {
            	    // Reset to (0,0), so a MOVE that arrives without a DOWN measures from the
            	    // view's origin.
            	    _DragStartPos.x = 0;
            	    _DragStartPos.y = 0;
            	    
            	    // Only the release of a drag that started a curl is consumed; other releases
            	    // go to the superclass.
            	    if (_animate)
                   {
                	   	_animate = false;
                	   	return(true);
                   }  
              } 
              break;

              default:
              break;
          }
   	 
   	return super.onInterceptTouchEvent(event);
    }
    
    /**
     * The _animate check keeps later moves beyond 100 px from calling startCurlAnimation again
     * during the same drag; _animate is cleared on UP or CANCEL.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
          float x, y, dist;

          _PointerPos.mPos.set(event.getX(), event.getY());
          if (_EnableTouchPressure) 
          {
              _PointerPos.mPressure = event.getPressure();
          } 
          else 
          {
              _PointerPos.mPressure = 0;
          }

          switch (event.getAction())
          {
              case MotionEvent.ACTION_DOWN:
              	_DragStartPos.set(_PointerPos.mPos);
              case MotionEvent.ACTION_MOVE: 
              {
            	   	_CurrentPos.set(_PointerPos.mPos);
            	   
                 x = _CurrentPos.x - _DragStartPos.x;
                 y = _CurrentPos.y - _DragStartPos.y;
                 dist = (float)Math.sqrt(x*x + y*y);
                 
                 System.out.println("Coord: X:= " + x + "  Y:= " + y + " Dist:=" + dist);
                 
                 if (!_animate && dist>100.0f)
                 {
                	   	 // Iniciar la animacion.
                	   	 startCurlAnimation();
                	   	 return(true);
                 }
              }
              	break;
              	
              case MotionEvent.ACTION_CANCEL:
              case MotionEvent.ACTION_UP: 
              {
      	    	    _DragStartPos.x = 0;
      	    	    _DragStartPos.y = 0;
      	    	    // Unlike interception, the release is not consumed here; clearing _animate
      	    	    // lets the next drag start a new curl.
      	    	    _animate = false;
              } 
              break;

              default:
              break;
          }

          return(super.onTouchEvent(event));
    }
    
	/**
	 * These animations apply to every page change of the ViewAnimator, including those made by
	 * curls and drags.
	 */
	public void setInAnimation(Animation loadAnimation) {
		_viewAnimator.setInAnimation(loadAnimation);
	}

	public void setOutAnimation(Animation loadAnimation) {
		_viewAnimator.setOutAnimation(loadAnimation);
	}

	public int getDisplayedChild() {
		return _viewAnimator.getDisplayedChild();
	}
}
