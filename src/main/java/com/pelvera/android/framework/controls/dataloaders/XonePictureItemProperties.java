/*
 * Reads one record's marker settings into a ListItemProperties subclass: x, y, width, height,
 * circle radius, touch color and two drawables. For each setting the constructor calls
 * findNodeWithValue to find the first property whose node has that attribute equal to "true". It
 * then reads the record's raw field of that name and converts it. All steps share one try, so an
 * exception at any step leaves every later field at its Java default of 0 or null. Width and
 * height have getters only; the other values also have setters.
 */
package com.pelvera.android.framework.controls.dataloaders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.DrawUtils;

import java.util.List;

import xone.runtime.core.XoneDataObject;

public class XonePictureItemProperties extends ListItemProperties
{
	private int _originalX;
	private int _originalY;
	private int _originalWidth;
	private int _originalHeight;

	private int _originalRadio;
	private int _touchColor;

	private Drawable _icon;
	private Drawable _iconTouch;

	/**
	 * Each icon step reassigns this, so once construction finishes it holds the icon-touch path,
	 * or null when that flag is absent.
	 */
	private String _iconPath;

	public XonePictureItemProperties(Context context, XoneDataObject objItem, List<PropData> listPropData)
	{

		super(context, objItem, listPropData, 2);

		try
		{
			String sPropName = findNodeWithValue(objItem, listPropData, "xcoord", "true");

			// Without a property flagged xcoord, x is -1. Otherwise the raw field goes through
			// Utils.getIntegerValue with -1 as its second argument. Y follows the same rule.
			if (TextUtils.isEmpty(sPropName))
				setOriginalX(-1);
			else
				setOriginalX(Utils.getIntegerValue(objItem.GetRawStringField(sPropName), -1));

			/* Coord Y */
			sPropName = findNodeWithValue(objItem, listPropData, "ycoord", "true");

			if (TextUtils.isEmpty(sPropName))
				setOriginalY(-1);
			else
				setOriginalY(Utils.getIntegerValue(objItem.GetRawStringField(sPropName), -1));

			/* Anchura */
			sPropName = findNodeWithValue(objItem, listPropData, "wcoord", "true");

			// Width and height use 0 both when no property is flagged and as the conversion
			// fallback, whereas x and y use -1.
			if (TextUtils.isEmpty(sPropName))
				_originalWidth = 0;
			else
				_originalWidth = Utils.getIntegerValue(objItem.GetRawStringField(sPropName), 0);

			/* Altura */
			sPropName = findNodeWithValue(objItem, listPropData, "hcoord", "true");

			if (TextUtils.isEmpty(sPropName))
				_originalHeight = 0;
			else
				_originalHeight = Utils.getIntegerValue(objItem.GetRawStringField(sPropName), 0);

			/* Radio del circulo */
			sPropName = findNodeWithValue(objItem, listPropData, "circle-radius", "true");

			// An unflagged radius is 0, while a flagged one is converted with -1 as the fallback
			// argument.
			if (TextUtils.isEmpty(sPropName))
				setOriginalRadio(0);
			else
				setOriginalRadio(Utils.getIntegerValue(objItem.GetRawStringField(sPropName), -1));

			/* Color de seleccion en el mapa */
			sPropName = findNodeWithValue(objItem, listPropData, "touchcolor", "true");

			// An unreadable color string makes Color.parseColor throw IllegalArgumentException.
			// The outer catch then ends construction before either icon is read.
			if (TextUtils.isEmpty(sPropName))
				setTouchColor(Color.parseColor("#88DD1111"));//default color for mark in red
			else
				setTouchColor(Color.parseColor(objItem.GetRawStringField(sPropName)));

			/* Icono principal para la image de Lista */
			sPropName = findNodeWithValue(objItem, listPropData, "icon-mark", "true");

			if (TextUtils.isEmpty(sPropName))
			{
				setIcon(null);
				_iconPath = null;
			}
			else
			{
				// The inner try keeps a failed main icon load from stopping the icon-touch step
				// that follows.
				try
				{
					_iconPath = objItem.GetRawStringField(sPropName);

					// An empty path leaves the icon null. A non-empty one is loaded through
					// DrawUtils with the app name and execution path, which needs the application
					// context to be an xoneApp.
					if (TextUtils.isEmpty(_iconPath))
						setIcon(null);
					else
						setIcon(DrawUtils.loadAllExternalResFile(context, ((xoneApp) context.getApplicationContext()).getAppName(), ((xoneApp) context.getApplicationContext()).getExecutionPath(), _iconPath, 0));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			/* Icono secundario para la vista de seleccion */
			sPropName = findNodeWithValue(objItem, listPropData, "icon-touch", "true");

			if (TextUtils.isEmpty(sPropName))
			{
				setIconTouch(null);
				_iconPath = null;
			}
			else
			{
				// This step has no inner try, so a load failure goes to the outer catch. Since it
				// is the last step, no other field is affected.
				_iconPath = objItem.GetRawStringField(sPropName);

				if (TextUtils.isEmpty(_iconPath))
					setIconTouch(null);
				else
					setIconTouch(DrawUtils.loadAllExternalResFile(context, ((xoneApp) context.getApplicationContext()).getAppName(), ((xoneApp) context.getApplicationContext()).getExecutionPath(), _iconPath, 0));
			}
		}
		catch (Exception ex){ex.printStackTrace();}
	}

	/**
	 * Scans listPropData in order and returns the first property name whose node attribute sAttr
	 * equals sAttrValue. It returns null if none match or either input is null. For example, props
	 * A and B with only A marked wcoord="true" give "A".
	 */
	private static String findNodeWithValue(XoneDataObject objItem, List<PropData> listPropData, String sAttr, String sAttrValue) throws Exception
	{
		String sPropName = null;
		String sValue;

		if ((objItem == null) || (listPropData == null))
			return null;

		for(int i=0; i < listPropData.size(); i++)
		{
			sValue = objItem.NodePropertyValue("prop", listPropData.get(i).getPropName(), sAttr);

			if (sAttrValue.equals(sValue)){
				sPropName = listPropData.get(i).getPropName();
				break;
			}
		}

		return sPropName;
	}

	public void setOriginalX(int originalX) {
		_originalX = originalX;
	}

	public int getOriginalX() {
		return _originalX;
	}

	public void setOriginalY(int originalY) {
		_originalY = originalY;
	}

	public int getOriginalY() {
		return _originalY;
	}

	public int getOriginalWidth() {
		return _originalWidth;
	}

	public int getOriginalHeight() {
		return _originalHeight;
	}

	public void setOriginalRadio(int originalRadio) {
		_originalRadio = originalRadio;
	}

	public int getOriginalRadio() {
		return _originalRadio;
	}

	public void setTouchColor(int touchColor) {
		_touchColor = touchColor;
	}

	public int getTouchColor() {
		return _touchColor;
	}

	public void setIcon(Drawable icon) {
		_icon = icon;
	}

	public Drawable getIcon() {
		return _icon;
	}

	public void setIconTouch(Drawable icon) {
		_iconTouch = icon;
	}

	public Drawable getIconTouch() {
		return _iconTouch;
	}
}
