/*
 * Declares what a collection list view exposes to its items and helpers: selection of a view and
 * its object, paging flags (refreshing, end of records, async task running), the item list and
 * last shown index, refreshes of one item, the current item, the footer and the adapter, and
 * setters that push date or data values into the current view. No call order is set here; each
 * implementation decides it.
 */
package com.pelvera.list.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface ICollectionListView {

	void setIsViewSelected(View view);
	/**
	 * The flag tells a selection the code made apart from one the user made.
	 */
	void setIsViewSelected(View view, boolean isAutoSelected);
	int getXOneWidth();
	int getXOneHeight();
	String getSelectedProperty();
	IXoneObject getSelectedObject();
	boolean getIsListViewRefreshing();
	void setIsListViewRefreshing(boolean isListViewRefreshing);
	boolean getrecordsEOF();
	void setrecordsEOF(boolean recordsEOF);
	boolean getisAsyncTaskExecuting();
	/**
	 * The argument is a boxed Boolean, so callers may pass null; the getter returns a primitive.
	 */
	void setisAsyncTaskExecuting(Boolean isAsyncTaskExecuting);
	
	/**
	 * A CopyOnWriteArrayList lets readers iterate a snapshot while another thread replaces or adds
	 * items, without ConcurrentModificationException.
	 */
	CopyOnWriteArrayList<IListItem> getListItems();
	int getlastIndexObjectView();
	void setlastIndexObjectView(int lastIndexObjectView);
	void RefreshItem(int index) throws Exception;
	void RefreshFooter(int index);
	void setListItems(CopyOnWriteArrayList<IListItem> listItems);
	void RefreshListAdapter();
	void RefreshCurrentItem() throws Exception;
	
	Context getListViewContext();
	List<PropData> getlistPropData();

	String getCellImgBK();
	Activity getParentActivity();
	void doResultMapColl(Intent data);
	void getMoreRecords();
	LinearLayout getfooterview();
	View getSelectedView();
	String getFilter();
	/**
	 * The date or time value goes to the named property of the named collection.
	 */
	void setCurrentDateTimeValue(String sCollName, String sPropertyName,Boolean bSelectedAttribute);
	void setCurrentViewDataValue(Object[] oProperties, Boolean bPostOnUpdate);
	/**
	 * Differs from the overload above only by the leading template XML string.
	 */
	void setCurrentViewDataValue(String sTemplateXml,Object[] oProperties, Boolean bPostOnUpdate);
	void updateFooterState(int currentFooterState);
}
