/*
 * Holds everything needed to load one image into an ImageView: the view, source path, cache
 * timeout, requested size strings, parent size and fit options. The page number and loaded bitmap
 * are set after construction.
 */
package com.pelvera.android.contentpageview;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageActionStruct {
	public ImageView imageView;
	public int page;
	public Bitmap bitmap;
	public String imgPath;
	public long cache_timeout;
	public String sWidth;
	public String sHeight;
	public int parentWidth;
	public int parentHeight;
	
	public boolean fixedToImage;
	public boolean keepAspectRatio;
	
	/**
	 * page and bitmap are not set here and keep their defaults, 0 and null, until set.
	 */
	public ImageActionStruct(ImageView imageView, String imgPath, long cache_timeout, boolean fixedToImage, boolean keepAspectRatio,
			String sWidth, String sHeight, int parentWidth, int parentHeight){
		this.imageView=imageView;
		this.imgPath=imgPath;
		this.cache_timeout=cache_timeout;
		this.fixedToImage=fixedToImage;
		this.keepAspectRatio=keepAspectRatio;
		this.sWidth=sWidth;
		this.sHeight=sHeight;
		this.parentWidth=parentWidth;
		this.parentHeight=parentHeight;
	}
}
