/*
 * Adapts the item list held by an IExpandableListView to an Android expandable list: each
 * top-level list item becomes a group row, and its getChilds() entries become that group's child
 * rows. Group and child rows are both built by createView. It reuses convertView only when that
 * view is already a MainListCollItem, and otherwise builds a new one sized from the stored screen
 * dimensions. Drawing a group near the end of the loaded items asks the view for more records.
 */
package com.pelvera.android.framework.controls.dataloaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;

import com.pelvera.android.framework.mainlistviews.MainListCollItem;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.IExpandableListView;
import com.pelvera.properties.PropData;

import java.util.List;

import xone.runtime.core.XoneDataCollection;

public class xoneExpandableListAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Compared against the position passed to createView to flag the selected row; set by the
	 * constructor or setSelectedItem.
	 */
	private int _selectedItem = 0;
	private IExpandableListView _collView = null;
	private XoneDataCollection _dataColl;
	private int _screenWidth;
	private int _screenHeight;
	
	public xoneExpandableListAdapter(XoneDataCollection dataColl,
			IExpandableListView collView,int selectedItem, int screenWidth, int screenheight) {
		this._selectedItem = selectedItem;
		this._dataColl = dataColl;
		this._collView = collView;
		this._screenWidth = screenWidth;
		this._screenHeight = screenheight;		
	}
	
	public void setSelectedItem(int position){
		_selectedItem = position;
	}

	/**
	 * Null and empty lists both count as empty, matching getGroupCount returning 0 for both.
	 */
	@Override
	public boolean isEmpty() {
		return _collView.getListItems() == null
				|| _collView.getListItems().size() == 0;
	}
	
	private View createView(XoneDataCollection coll,
			ListItemProperties item,List<PropData> props, int position, View vConvertView) {
		try {
			if (item == null)
				return null;
			
			// Group rows pass their own position here, while getChildView passes groupPosition, so
			// every child of the selected group is flagged as selected too.
			item.setisSelected(position==_selectedItem);
			if (!(vConvertView instanceof MainListCollItem)) {
				MainListCollItem ch = new MainListCollItem(
							_collView.getListViewContext(), coll, item, props,
							ViewGroup.LayoutParams.WRAP_CONTENT, 
							ViewGroup.LayoutParams.WRAP_CONTENT, _screenWidth, _screenHeight);
				ch.setTag(item.getsID());
				return ch;
			}
			((MainListCollItem)vConvertView).Refresh(item,props);
			vConvertView.setTag(item.getsID());
			return vConvertView;
		} catch (Exception e) {
			// A failed build or refresh yields an empty LinearLayout, so the list still gets a
			// view; only a null item returns null.
			return new LinearLayout(_collView.getListViewContext());
		}
	}

	@Override
	public int getGroupCount() {
		return _collView.getListItems() == null ? 0 : _collView
				.getListItems().size();
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return _collView.getListItems() == null ? 0 : _collView
					.getListItems().size() >= groupPosition &&  _collView.getListItems().get(groupPosition).getChilds() != null
						? _collView.getListItems()
							.get(groupPosition).getChilds().size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return _collView.getListItems()
				.size() >= groupPosition ?  
						_collView.getListItems().get(groupPosition) : null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// Request more records when approaching the end of the loaded items
		try
		{
			// Example: with getlastIndexObjectView() at 20, drawing group 17 or later triggers
			// getMoreRecords. The fetch is skipped once records reach EOF or while a refresh is
			// running.
			if (!_collView.getrecordsEOF() &&
					(groupPosition > (_collView.getlastIndexObjectView() - 4))
					&& !_collView.getIsListViewRefreshing())
				_collView.getMoreRecords();				
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try
		{
			// Positions at or past the list size get an empty LinearLayout instead of a row.
			return _collView.getListItems() != null 
					&& _collView.getListItems().size() > groupPosition
					
					? createView(_dataColl,
					(ListItemProperties)_collView.getListItems().get(groupPosition),
					_collView.getlistPropData(),groupPosition, convertView) 
					: new LinearLayout(_collView.getListViewContext());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return new LinearLayout(_collView.getListViewContext());
		}
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		try
		{
			// Child rows are bound to the collection named by the child item's getCollName, looked
			// up through the owning app, and always use the first entry of getChildsPropData.
			return _collView.getListItems() != null 
					&& _collView.getListItems().size() > groupPosition
					&& _collView.getListItems().get(groupPosition).getChilds() != null
					&& _collView.getListItems().get(groupPosition).getChilds().size() >= childPosition 
						? createView(
							_dataColl.
							getOwnerApp()
							.GetCollection(_collView.getListItems().get(groupPosition).getChilds().get(childPosition).getCollName()), 
							(ListItemProperties)_collView.getListItems().get(groupPosition).getChilds().get(childPosition),
							_collView.getChildsPropData().get(0), 
							groupPosition, 
							convertView)
						: new LinearLayout(_collView.getListViewContext());
						
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return new LinearLayout(_collView.getListViewContext());
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}	

}
