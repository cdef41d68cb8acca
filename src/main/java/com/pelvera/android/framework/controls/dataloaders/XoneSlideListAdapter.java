/*
 * Adapts a list of ListItemProperties into ImageListCollItem rows, built with the xoneApp given at
 * construction and the last flag set to false. Only the row at _selectedItem is marked selected;
 * setSelectedItem takes effect when getView next runs. A recycled row is refreshed in place rather
 * than rebuilt. Each row is tagged with the item's sID, or with its index when getID() is null,
 * and its id is the position plus 100. Rows that fail to build are logged and replaced by an empty
 * layout.
 */
package com.pelvera.android.framework.controls.dataloaders;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.pelvera.android.framework.mainlistviews.ImageListCollItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;

import java.util.List;

import xone.runtime.core.XoneDataCollection;

public class XoneSlideListAdapter extends BaseAdapter
{
	private List<ListItemProperties> _listItems;
	private	List<PropData> _listPropData;
	private Context _context;
	private xoneApp _app;
	private int _selectedItem;
	private XoneDataCollection _dataColl;

	
	public XoneSlideListAdapter(Context context, xoneApp app, XoneDataCollection dataColl, List<ListItemProperties> list, List<PropData> listProp, int selectedItem)
	{
		_listItems = list;
		_listPropData = listProp;
		_context = context;
		_app = app;
		_selectedItem = selectedItem;
		_dataColl = dataColl;
	}

	public void setSelectedItem(int selectedItem)
	{
		_selectedItem = selectedItem;
	}
	
	@Override
	public int getCount()
	{
		return _listItems == null ? 0 : _listItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Unlike getCount, this does not guard against a null list.
		return _listItems.get(position); 
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return _listItems != null ? createView(position, convertView) : null;
	}
	
	private View createView(int position, View convertView)
	{
		View view;

		try
		{
			// Positions beyond the list get an empty LinearLayout, and null items get a null view.
			if (position >= _listItems.size())
				view = new LinearLayout(_context);
			else
			{
				ListItemProperties item = _listItems.get(position);

				if (item == null)
					view = null;
				else
				{
					// Every item shown is reset, so only the one at _selectedItem stays marked,
					// even when views are reused.
					item.setisSelected( position == _selectedItem? true : false );

					if (convertView == null)
					{
						view = new ImageListCollItem(_context, _app, _dataColl, item, _listPropData, false);

						if (item.getID() == null)
							view.setTag(item.getIndex());
						else
							view.setTag(item.getsID());

						view.setId(position + 100);
					}
					else
					{
						// The cast needs recycled rows to be ImageListCollItem instances. A failed
						// cast ends in the catch below.
						view = convertView;
						((ImageListCollItem)view).Refresh(_context, _app, item, _listPropData);

						if (item.getID() == null)
							view.setTag(item.getIndex());
						else
							view.setTag(item.getsID());

						// The tag and id are reset on reuse so they match the new position;
						// position 5 gets id 105.
						view.setId(position + 100);
					}
				}
			}

			return view;
		}
		catch(Exception ex)
		{
			// Errors are logged and an empty LinearLayout is returned, so a bad item shows as a
			// blank row rather than reaching the caller.
			Log.e("XoneSlideListAdapter", "Cannot create list item view", ex);
		}

		return new LinearLayout(_context);
	}
}
