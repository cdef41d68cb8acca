/*
 * Describes one cell of a collection list: its ID and layout, border and selection styling, hidden
 * state, evaluated attributes, size and colors. Child items are themselves IListItem, so cells can
 * nest into a tree, and CSS items can be looked up by tag or ID.
 */
package com.pelvera.list.interfaces;

import android.content.Context;

import com.pelvera.android.CSS.XoneCSSBaseObject;

import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IListItem {
	public String getsID();
	public Object getLayout();
	public int getSelectedBorderWidth();
	public int getSelectedBorderColor();
	public boolean isHidden();
	/**
	 * Takes the name of a property that decides whether the cell is hidden.
	 */
	public boolean isHidden(String sPropHidden);
	/**
	 * A Hashtable rejects null keys and values, so an attribute that evaluates to null cannot be
	 * stored as such.
	 */
	public Hashtable<String, Object> getEvaluatedAttrs();
	/**
	 * Held in a CopyOnWriteArrayList, so the children can be iterated while the list changes.
	 */
	public CopyOnWriteArrayList<IListItem> getChilds();
	public void setChilds(CopyOnWriteArrayList<IListItem> childs);
	public int getBorderWidth();
	/**
	 * Boxed Boolean, so the flag may be null as well as true or false.
	 */
	public Boolean getisSelected();
	public void setisSelected(Boolean isSelected);
	public int getIndex();
	public String getBorderColor();
	public int getCellHeight();
	public String getGroupHeight();
	/**
	 * Takes the base, relative and maximum sizes that the cell height is resolved against.
	 */
	public int getCellHeight(Context context,int baseSize, int relativeSize, int maxSize);
	public String getCollName();
	public String getColorView();
	public void setColorView(String sColorBK);
	public String getGroupWidth();
	XoneCSSBaseObject getItem(String sNameTag);
	public XoneCSSBaseObject getFrameItem(String sIdItem);
}
