/*
 * A pull-to-refresh list with a transparent background that remembers the last header view added
 * to it. Touches inside that header bypass the list: onInterceptTouchEvent lets them through to
 * the header's own children, and onTouchEvent consumes them without scrolling the list.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.pelvera.android.utils.WrapReflection;

import eu.erikw.PullToRefreshListView;

public class MainListViewCustom extends PullToRefreshListView { 
    private View _header; 
	private Boolean _doScroll=true;

    public MainListViewCustom(Context context) { 
        super(context); 
        setBackgroundColor(0x00000000); 
        // The cache colour hint matches the transparent background, so scrolling does not draw a
        // solid colour behind the rows.
        setCacheColorHint(0x00000000); 
        // setOverscrollFooter exists from API 9. If the direct call throws, it is retried through
        // reflection.
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.GINGERBREAD) 
        	try { 
        		setOverscrollFooter(null); 
        	} 
        	catch(Throwable t) { 
        		try { 
        			WrapReflection.invokePublicMethod(this, "setOverscrollFooter",new Object[]{null}); 
        		} 
        		catch(Exception ex) { 
        			ex.printStackTrace(); 
        		} 
        	} 
        } 

    /**
     * Compares the touch point with the header's bounds in this list's coordinates. Returns false
     * when no header is set or when anything fails.
     */
    private Boolean isTouchInHeader(MotionEvent ev) { 
        Boolean result; 
        result=false;

    	try { 
            if (_header==null) 
            	return result; 

            Rect HeaderRect=new Rect(_header.getLeft(), _header.getTop(), _header.getRight(), _header.getBottom());
            // For example, a header spanning 0,0 to 480,120 contains a touch at (100,50) but not
            // one at (100,150).
            result=HeaderRect.contains(Integer.valueOf((int) ev.getX()).intValue(),Integer.valueOf((int) ev.getY()).intValue());
        } 
     	catch (Exception ex) { 
        } 
        return result; 
    } 
	        
	@Override 
	public void addHeaderView(View v, Object data, boolean isSelectable) { 
		// Only the latest header is remembered; earlier headers get normal list touch handling.
		_header=v; 
		super.addHeaderView(v, data, isSelectable); 
	} 
		 
	@Override 
	public void addHeaderView(View v) { 
		_header=v; 
		super.addHeaderView(v); 
	} 
  
    @Override 
	public boolean onTouchEvent(MotionEvent ev) 
    { 
             try 
             { 
                 if (isTouchInHeader(ev)) { 
                    return true; 
                 } 
                 else 
                     return super.onTouchEvent(ev); 
             } 
             catch (Exception ex) 
             { 
            	 ex.printStackTrace(); 
             } 
            return false; 
    } 

    @Override 
	public boolean onInterceptTouchEvent(MotionEvent ev) 
    { 
            if (isTouchInHeader(ev)) { 
                return false; 
            } 
            else 
                return super.onInterceptTouchEvent(ev); 
    } 

	public void setdoScroll(Boolean _doScroll) {
		this._doScroll = _doScroll;
	}

	public Boolean getdoScroll() {
		return _doScroll;
	} 
}
