/*
 * Shows a menu's child entries as a vertical list of 64dp rows, each with an icon and a caption,
 * over the parent entry's background image. The constructor captures the child list and the
 * parent's data, then calls init. init configures the list's appearance, attaches the adapter and
 * installs a click listener; both index the same captured list. A tap goes straight to
 * mainEntry.doAppWizardItemClick with the entry's collection name, mode and mask, rather than
 * through a handler message.
 */
package com.pelvera.android.framework.menus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.patches.OnOneOffItemClickListener;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

@SuppressLint("ViewConstructor") public class verticalListView extends ListView
{
	private ArrayList<MenuParentItem> mMenuParentItemList = null;
	private MenuItemData mMenuItemData = null;

	public verticalListView(Context mContext, MenuParentItem mMenuParentItem)
	{
		super(mContext);
		
		// May be null; getCount then reports zero rows, so getView and the click listener never
		// index it.
		mMenuParentItemList = mMenuParentItem.getMenuList();
		mMenuItemData = mMenuParentItem.getParentMenu();
		 		
		init();
	}
	
	public void init(){
		this.setId(R.id.verticlalistview);
		
		// Unlike the grid view, a missing image leaves no background at all, not a white one.
		String sBK = mMenuItemData.getImagenBKPath();		
		Drawable dr = xoneApp.getApplication().loadExternalResFile(getContext(), sBK, 0);
		if(dr == null){
			this.setBackgroundDrawable(null);
		}else{
			this.setBackgroundDrawable(dr);
		}
		
		// A transparent cache colour hint keeps the background image visible while the list
		// scrolls.
		this.setCacheColorHint(Color.TRANSPARENT);
		this.setDivider(null);
		
		// setOverscrollFooter exists only from API level 9, hence the version check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			this.setOverscrollFooter(null);
		}
		
		// setDivider(null) resets the divider height to zero, so this call must come after it.
		// With no divider drawn, the height only adds 4dp of empty space between rows.
		this.setDividerHeight(Utils.convertFromDIPtoPixel(getContext(), 4));
		
		this.setAdapter(new verticalListAdapter());
		
		this.setOnItemClickListener(new OnOneOffItemClickListener() {
			public void onOneOffItemClick(AdapterView<?> vParent, View vView, int nPosition, long nId) {
				MenuParentItem mMenuParentItem = mMenuParentItemList.get(nPosition);			
				MenuItemData mMenuItemData = null; 
				if(mMenuParentItem != null) {
					mMenuItemData = mMenuParentItem.getParentMenu();
				}
				
				if(mMenuItemData != null) {					
					String sCollName = mMenuItemData.getCollName();
					int nMode = mMenuItemData.getMode();
					int nMask = mMenuItemData.getMask();
										
					// The main entry is looked up from the application on each tap rather than
					// stored in the view.
					mainEntry mMainEntry = xoneApp.getApplication().getMainEntry();
					// Taps on entries without MenuItemData return before this call, so they never
					// reach reset().
					if(!mainEntry.doAppWizardItemClick(mMainEntry, sCollName, nMode, nMask)) {
						reset();
					}
				}
			}
		});						
	}
	
	public class verticalListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return (mMenuParentItemList==null) ? 0 : mMenuParentItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return mMenuParentItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int nPosition, View vConvertView, ViewGroup vParent) 
		{	
			RelativeLayout vRelativeLayout = null;
			
			if(mMenuParentItemList !=null)
			{
				MenuParentItem mMenuParentItem = mMenuParentItemList.get(nPosition);				
				MenuItemData mMenuItemData = mMenuParentItem.getParentMenu();
								
				// New rows get a fixed 64dp height. Recycled rows keep theirs and only have the
				// tag refreshed for the current entry.
				if (vConvertView == null) {
					vRelativeLayout = (RelativeLayout)inflate(getContext(), R.layout.menus_verticalmenuitem, null);
					vRelativeLayout.setTag(mMenuItemData.getCollName());
					
					ViewGroup.LayoutParams ly = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, Utils.convertFromDIPtoPixel(getContext(), 64));
					vRelativeLayout.setLayoutParams(ly);
				} else {  
					vRelativeLayout=(RelativeLayout)vConvertView;
					vRelativeLayout.setTag(mMenuItemData.getCollName());
				}
				
				ImageView vItemIcon = (ImageView)vRelativeLayout.findViewById(R.id.menusitemicon);
				// R.drawable.icon is the fallback, so every row shows an icon even when the
				// entry's icon path is null or fails to load.
				Drawable mDrawable = xoneApp.getApplication().loadExternalResFile(getContext(), mMenuItemData.getIconPath(), R.drawable.icon);				
				vItemIcon.setImageDrawable(mDrawable);
				
				TextView vItemText = (TextView)vRelativeLayout.findViewById(R.id.menusitemtext);
				vItemText.setText(mMenuItemData.getCaption());
				
			}
			
			return vRelativeLayout;
		}	
	}	
}
