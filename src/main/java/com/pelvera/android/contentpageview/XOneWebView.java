/*
 * A WebView that records whether it was last loaded from a URL or from raw HTML, along with the
 * source string. It can lock out touch input, and it can inject a viewport meta tag into HTML data
 * so the content fits the width and height given at construction.
 */
package com.pelvera.android.contentpageview;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public class XOneWebView extends WebView {

	public static int TYPE_URL = 0;
	public static int TYPE_HTMLDATA = 1;

	private boolean bLocked = false;
	private boolean bIsScaleToFit = false;

	private int nLoadedFrom;
	public String sDataOrUrl = null;

	private int thePropWidth;
	private int thePropHeight;
	private Float nScale;

	public XOneWebView(Context context, int theWidth, int theHeight, int screenWidth, boolean bScaleToFit) {
		super(context);
		thePropWidth = theWidth;
		thePropHeight = theHeight;
		// The viewport initial-scale is the target width over the screen width, so 540 over 1080
		// gives 0.5.
		nScale = ((float) thePropWidth) / ((float) screenWidth);
		bIsScaleToFit = bScaleToFit;
	}

	public void setLocked(boolean val) {
		this.bLocked = val;
		// Locking also hides the vertical scrollbar.
		this.setVerticalScrollBarEnabled(!val);
	}

	public boolean getLocked() {
		return this.bLocked;
	}

	public int isLoadedFromURLOrData() {
		return nLoadedFrom;
	}

	public String getSourceOfData() {
		return this.sDataOrUrl;
	}

	@Override
	public void loadUrl(String url) {
		sDataOrUrl = url;
		nLoadedFrom = TYPE_URL;
		super.loadUrl(sDataOrUrl);
	}

	@Override
	public void loadData(String data, String mimeType, String encoding) {
		sDataOrUrl = data;
		nLoadedFrom = TYPE_HTMLDATA;
		if (bIsScaleToFit){
			// The tag is added only when none is present. Data without the exact literal "<html>"
			// is left unchanged.
			if (sDataOrUrl.indexOf("meta name=\"viewport\"")==-1){
				String addHeadTag = "<html><head><meta name=\"viewport\" content=\"initial-scale=" + nScale + ", width=" + thePropWidth + ", height=" + thePropHeight + "\"></head>";
				sDataOrUrl = sDataOrUrl.replaceFirst("<html>", addHeadTag);
			}
		}
		// Limpia el anterior contenido del buffer .. es como borrar.
		super.loadUrl("about:blank");
		super.loadData(sDataOrUrl, mimeType, encoding);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false reports the event as unhandled, so a locked view neither scrolls nor
		// passes touches to the page.
		if (bLocked) 
			return false;
		return super.onTouchEvent(event);
	}
}
