/*
 * Shows the child entries of one MenuParentItem as a grid of icon-and-caption cells over the
 * parent entry's background image. The constructor sets up the layout, the background, the adapter
 * and the click listener. The inner adapter and the click listener both index the child list that
 * the constructor captured once, so cell positions and clicked positions refer to the same
 * entries.
 */
package com.pelvera.android.framework.menus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

/**
 * Grid of a menu's child entries. A tap never acts directly: it posts message ITEM_CLICK
 * carrying collname, mode and mask to the supplied handler.
 */
public class MenuGridView extends GridView
{
    /**
     * Used by both the constructor and the adapter to load image files into drawables.
     */
    private xoneApp _app = null;
    private Context _context = null;
    private ArrayList<MenuParentItem> _list = null;
    private MenuParentItem _items = null;
    private Handler _handler = null;
	
	public MenuGridView(Context context, MenuParentItem list, Handler handler, xoneApp app, int mode) {
		super(context);
		_app = app;
		_context = context;
		_items = list;
		// May be null: getCount then reports zero cells, so neither getView nor the click listener
		// is reached.
		_list = _items.getMenuList();
		_handler = handler;
		this.setId(R.id.verticlalistview);
		
		// Example: mode 0 gives three columns that stretch to fill the width; mode 1 or any other
		// value gives a single column at its natural width.
		if(mode==0){
			this.setNumColumns(3); 
			this.setStretchMode(STRETCH_COLUMN_WIDTH); 
		}else{
			this.setNumColumns(1);
			this.setStretchMode(NO_STRETCH); 
		}
		this.setVerticalSpacing(Utils.convertFromDIPtoPixel(context, 4));
		
		MenuItemData it = list.getParentMenu();
		String sBK = it.getImagenBKPath();
		// The fallback argument here is 0, and a null result is handled by clearing any background
		// resource and painting plain white instead.
		Drawable dr = app.loadExternalResFile(getContext(), sBK, 0);
		if(dr == null){
			this.setBackgroundResource(0);
			this.setBackgroundColor(Color.WHITE);
		}else{
			this.setBackgroundDrawable(dr);
		}
		this.setHorizontalSpacing(Utils.convertFromDIPtoPixel(_context, 4));
		
		this.setAdapter(new verticalListAdapter());
		
		this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				// The message is taken from the handler's pool on every tap, but it is only sent
				// when the tapped entry has MenuItemData.
				Message msg = _handler.obtainMessage();
				Bundle b = new Bundle();
				MenuParentItem item = _list.get(position);
				MenuItemData menu = null; 
				if(item != null)
					menu = item.getParentMenu();
				if(menu != null)
				{
					msg.what = Utils.ITEM_CLICK;
					b.putString("collname", menu.getCollName());
					b.putInt("mode", menu.getMode());
					b.putInt("mask", menu.getMask());
					msg.setData(b);
					_handler.sendMessage(msg);
				}
				
			}
		});
	}
	
	public class verticalListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (_list==null) ? 0 : _list.size();
		}

		@Override
		public Object getItem(int position) {
			return _list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,	ViewGroup parent) 
		{
			LinearLayout rl = null;
			// getView is only called for positions below getCount, so a null list never reaches
			// this point and the null return is not used.
			if(_list !=null)
			{
				MenuParentItem item = _list.get(position);
				MenuItemData menu = item.getParentMenu();
				// Recycled cells keep their old tag, so the tag is set again on both branches to
				// the current entry's collection name.
				if (convertView == null) {
					rl = (LinearLayout)inflate(getContext(), R.layout.menus_gridmenuitem, null);
					rl.setTag(menu.getCollName());
					rl.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.WRAP_CONTENT));
				} else {  
					rl = (LinearLayout)convertView;  
					rl.setTag(menu.getCollName());
				}
				ImageView i = (ImageView)rl.findViewById(R.id.menusitemicon);
				// Passes R.drawable.icon where the background load passes 0, so each cell gets an
				// icon even when the entry's icon file does not load.
				i.setImageDrawable(_app.loadExternalResFile(_context, menu.getIconPath(), R.drawable.icon));
	
				TextView txt = (TextView)rl.findViewById(R.id.menusitemtext);
				txt.setText(menu.getCaption());
				
			}
			return rl;
		}	
	}
	
}
