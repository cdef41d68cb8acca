/*
 * Pairs an icon file name with a Point position, both held in public mutable fields.
 */
package com.pelvera.android.framework.controls.dataloaders;

import android.graphics.Point;

public class XonePictureLayer
{
	public XonePictureLayer(String file, Point position)
	{
		iconName = file;
		this.position = position;
	}

    public String iconName;

	public Point position;

}
