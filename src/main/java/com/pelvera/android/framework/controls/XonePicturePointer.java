/*
 * Zoomable picture view that paints icon markers at source-image coordinates over a background
 * image and highlights one selected marker. The constructor and Refresh load the background
 * through setImage and record a picture size. onMeasure turns that size into _factor (measured
 * width over picture width) and sets a height that keeps the picture's aspect ratio. Each draw
 * paints the markers in _list first and the touch highlight last, each placed through the base
 * view's current state when one exists, otherwise through _factor. setSelectedItem picks which
 * list index the highlight uses, and -1 means none.
 */
package com.pelvera.android.framework.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pelvera.android.framework.controls.dataloaders.XonePictureItemProperties;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.pelvera.android.framework.controls.picturemap.XoneScaledView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.List;

import xone.utils.StringUtils;

public class XonePicturePointer extends XoneScaledView{
	private List<XonePictureItemProperties> _list;
	private int _selectedItem;
	private double _factor;
	private int _pictureWidth;
	private int _pictureHeight;
	
	public XonePicturePointer(Context context,xoneApp app,List<XonePictureItemProperties> list,String sImagenBK,int parentWidth,int parentHeight) {
		
		super(context);
		_list=list;
		// -1 marks no selection; drawTouchItem draws nothing for any index outside the list.
		_selectedItem=-1;
		
		this.setInternalScrollX(0);
		this.setInternalScrollY(0);
		
		if (!StringUtils.IsEmptyString(sImagenBK))
		{	
			boolean exists=false;
			
			Drawable d = null;
			
			try{
				// Load failures are swallowed, so a missing or bad path leaves the view without an
				// image instead of failing construction.
				this.setImage(ImageSource.uri(Utils.getPathFromAllResources(app.getAppName(),app.getExecutionPath(),sImagenBK)));
			}catch(Exception e){}
			
			if (exists)
			{
				if (d instanceof BitmapDrawable){
					BitmapDrawable bd = (BitmapDrawable)d;
					
					_pictureWidth = bd.getBitmap().getWidth();			
		    		_pictureHeight =bd.getBitmap().getHeight();
				}
				else
				{
					_pictureWidth = d.getMinimumWidth();
					_pictureHeight =d.getMinimumHeight();
				}
				this.setBackgroundDrawable(d);
			}
			else
			{
				// Without a usable drawable the parent's size is used as the picture size, so
				// onMeasure later yields a factor of measured width over parent width.
				Utils.DebugLog("XoneUI.log","imgbk not found: value=" + sImagenBK,true);
				_pictureWidth = parentWidth;			
				_pictureHeight = parentHeight;
				this.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		else
		{
			if (app.appData().isDebugMode()){
				Utils.DebugLog("XoneUI.log","imgbk is empty default parent size.");
			}
			
			_pictureWidth = parentWidth;			
    		_pictureHeight = parentHeight;
    		this.setBackgroundColor(Color.TRANSPARENT);
		}
		_factor=1.0f;
	}
	
	public void Refresh(Context context,xoneApp app, String sImagenBK)
	{
		if (!StringUtils.IsEmptyString(sImagenBK))
		{		
			boolean exists=false;
			Drawable d = null;

			try{
				this.setImage(ImageSource.uri(Utils.getPathFromAllResources(app.getAppName(),app.getExecutionPath(),sImagenBK)));
			}catch(Exception e){}

			if (exists)
			{
				_pictureWidth = d.getMinimumWidth();			
	    		_pictureHeight =d.getMinimumHeight();
				this.setBackgroundDrawable(d);
			}
			else
			{
				// -1 sizes tell onMeasure the picture size is unknown, so it keeps factor 1 and
				// the height from super.onMeasure.
				_pictureWidth = -1;			
	    		_pictureHeight = -1;
				this.setBackgroundColor(Color.WHITE);
			}
			
			_factor=1.0f;
		}
	}
	
	private void drawItem(Canvas canvas,XonePictureItemProperties item,Drawable icon)
	{
		float realx;
		float realy;		
		float realradius;
		float realheight;
		float realwidth;
		
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#FFFFFF"));
		// The view state, when present, carries the current zoom, which replaces _factor, so the
		// scaling below and getFactor follow the zoom.
		ImageViewState state = getState();
		
		
		if (state != null){
			_factor=state.getScale();
		}		
				
		realx=(float)(item.getOriginalX() * _factor);
		realy=(float)(item.getOriginalY() * _factor);

		// sourceToViewCoord also accounts for panning, so it overrides the plain scaled position
		// computed above.
		if (state !=null) {
			PointF p = sourceToViewCoord( 
					item.getOriginalX(), item.getOriginalY()); 
			realx = p.x; 
			realy = p.y; 
		}
		
		Bitmap bmp;
		
		// Radius items fit the icon into a square of side 2r-4 in view units, drawn from (x-(r-2),
		// y-(r-2)) so the square is centered on the point. E.g. radius 10 at zoom 2 gives r=20 and
		// a box of 36, so a 72x48 icon becomes 36x24 drawn from (x-18, y-18).
		if (item.getOriginalRadio()>0)
		{
			realradius=(float)(item.getOriginalRadio() * _factor);
			
			// The icon must be a BitmapDrawable, since both branches cast it.
			PointF pt=getIconSize(((BitmapDrawable)icon).getBitmap().getWidth(),
					((BitmapDrawable)icon).getBitmap().getHeight(),realradius * 2 - 4);

			bmp=Bitmap.createScaledBitmap(((BitmapDrawable)icon).getBitmap(), (int)pt.x, (int)pt.y, false);
			
			canvas.drawBitmap(bmp, realx - (realradius-2), realy - (realradius-2), paint);
		}
		else
		{
			// Without a radius the icon is scaled by the current factor and its top-left corner is
			// placed at the point.
			realwidth = (float)(((BitmapDrawable)icon).getBitmap().getWidth() * _factor);
			realheight = (float)(((BitmapDrawable)icon).getBitmap().getHeight() * _factor);

			bmp=Bitmap.createScaledBitmap(((BitmapDrawable)icon).getBitmap(), (int)realwidth, (int)realheight, false);
			canvas.drawBitmap(bmp, realx, realy, paint);

		}
	}
	
	
	private void drawTouchItem(Canvas canvas)
	{		
		if (_selectedItem>=0 && _selectedItem<_list.size())
		{
			XonePictureItemProperties item=_list.get(_selectedItem);
			
			// A touch icon takes precedence; otherwise a filled circle in the touch color, with
			// the item's radius scaled by the factor, is drawn at its point.
			if (item.getIconTouch()!=null)
			{
				drawItem(canvas,item,item.getIconTouch());	
			}
			else
			{		
			
				Paint paint = new Paint();
				paint.setColor(item.getTouchColor());
								
				ImageViewState state = getState();
				
				if (state != null){
					_factor=state.getScale();
				}
				
				float realx;
				float realy;		
				float realradius;
				
				realx=(float)(item.getOriginalX() * _factor);
				realy=(float)(item.getOriginalY() * _factor);
				
				if (state !=null) {
					PointF p = sourceToViewCoord( 
							item.getOriginalX(), item.getOriginalY()); 
					realx = p.x; 
					realy = p.y; 
				}
				
				realradius=(float)(item.getOriginalRadio() * _factor);
				canvas.drawCircle(realx, realy, realradius, paint);
			}
		}
	}
	
	/**
	 * Shared result holder for getIconSize; each call overwrites it, so callers must read the
	 * result before calling again.
	 */
	private static PointF auxPointF=new PointF();	 
	
	/**
	 * Scales (w, h) so the longer side equals maxSize while keeping the ratio; e.g. 30x60 with
	 * maxSize 20 gives 10x20.
	 */
	private static PointF getIconSize(int w,int h,float maxSize)
	{
		if (w>=h)
		{			
			auxPointF.x=maxSize;
			auxPointF.y=1.0f * h * (maxSize / w);
			return auxPointF;
		}
		else
		{			
			auxPointF.x=1.0f * w * (maxSize / h);
			auxPointF.y=maxSize;
			return auxPointF;
		}
	}
	
	private void drawLayer(Canvas canvas)
	{		
		if (_list!=null)
		{			
			for(int i=0;i<_list.size();i++)
			{
				XonePictureItemProperties item=_list.get(i);
				if (item.getIcon()!=null)
				{
					drawItem(canvas,item,item.getIcon());	
				}			
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// This order sets the stacking: base image first, then all markers, then the selected
		// highlight on top.
		super.onDraw(canvas);		
		drawLayer(canvas);
		drawTouchItem(canvas);	
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int w = getMeasuredWidth();
	
		if (_pictureWidth <0){
			_factor=1.0f;
		}
		else{
			// E.g. a measured width of 1080 over a 540-wide picture gives 2, so a 400-high picture
			// is measured 800 high.
			_factor=(double) w / _pictureWidth;
		}
		
		// With zero width or an unknown picture size, the size from super.onMeasure is kept.
		if (w > 0 && _pictureHeight >= 0){
			setMeasuredDimension(w, (int)(_pictureHeight * _factor));	
		}				
	}

	public double getFactor() {
		return _factor;
	}

	public int getPictureScaleHeight() {
		return (int)(_pictureHeight * this._factor);
	}

	public int getPictureHeight() {
		return  _pictureHeight;
	}

	public int getPictureWidth() {
		return _pictureWidth;
	}
	
	public void setSelectedItem(int value)
	{
		_selectedItem=value;
	}
	private int _InternalScrollX;
	private int _InternalScrollY;
	
	public void setInternalScrollX(int _internalScrollX) {
		this._InternalScrollX = _internalScrollX;
	}

	public int getInternalScrollX() {
		return _InternalScrollX;
	}

	public void setInternalScrollY(int _InternalScrollY) {
		this._InternalScrollY = _InternalScrollY;
	}

	public int getInternalScrollY() {
		return _InternalScrollY;
	}
	
}
