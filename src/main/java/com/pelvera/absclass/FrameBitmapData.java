/*
 * Holds a frame's view, name, width, height, execution path and background image path;
 * DispatcherStruc carries a list of these.
 */
package com.pelvera.absclass;

import android.view.View;

public class FrameBitmapData {

	public FrameBitmapData(View view, String frameName, String exPath, String imgBK, int width, int height){
		this.frameView = view;
		this.frameName = frameName;
		this.width = width;
		this.height = height;
		this.executionPath = exPath;
		this.imageBackground = imgBK;
	}
	public int width;
	public String frameName;
	public int height;
	public View frameView;
	public String executionPath;
	public String imageBackground;
}
