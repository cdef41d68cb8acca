/*
 * Holds a property list and an adapter that draws one row per property with ascending and
 * descending toggle buttons. Selections live in two identity sets inside the adapter;
 * bindSortButton rebuilds each row's buttons from those sets, and onClick flips a button and
 * updates the matching set. Nothing here builds a sort string or notifies anyone of a change.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.properties.PropData;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import xone.utils.StringUtils;

public class SortListViewLayout extends LinearLayout
{

	private List<PropData> _list;

	public SortListViewLayout(Context context, List<PropData> props) 
	{ 
		super(context); 
		_list = props;
	}// Constructor
	
	
	public class SortListAdapter extends BaseAdapter implements OnClickListener
	{
		/**
		 * Identity sets compare PropData by reference, so two equal but distinct items are tracked
		 * apart; the two sets are independent, so one item can be selected both ascending and
		 * descending.
		 */
		private final Set<PropData> _ascSel = Collections.newSetFromMap(new IdentityHashMap<PropData, Boolean>());
		private final Set<PropData> _descSel = Collections.newSetFromMap(new IdentityHashMap<PropData, Boolean>());

		/**
		 * Restores a button from whether the item is in sel: the image, a "1"/"0" string tag that
		 * onClick reads, and the item itself under the keyed tag R.id.sortitemtext so a click
		 * knows its row; a keyed tag must use a resource id, which R.id values are.
		 */
		private void bindSortButton(ImageButton bt, PropData item, Set<PropData> sel, int onRes, int offRes)
		{
			boolean on = sel.contains(item);
			bt.setImageResource(on ? onRes : offRes);
			bt.setTag(on ? "1" : "0");
			bt.setTag(R.id.sortitemtext, item);
			bt.setOnClickListener(this);
		}
		public int getCount() 
		{
			return _list.size();
		}

		public Object getItem(int position) {
			return _list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Unlike SortListView, the row tag is never set; the button images and tags are restored
		 * from the item's selection each time.
		 */
		private View createView (int position, View convertView, ViewGroup parent)
		{			
			View v = null;			
			if (parent == null)
				return null;
			try
			{
				if (convertView == null)
				{	
	            	convertView = View.inflate(SortListViewLayout.this.getContext(), R.layout.sorttemplateitem, null);
				}
				v = convertView;
				PropData item = _list.get(position);
				ImageButton bt = (ImageButton) v.findViewById(R.id.sortitemasc);
				if (bt != null)
					bindSortButton(bt, item, _ascSel, R.drawable.sortasc, R.drawable.sortascnosel);
				bt = (ImageButton) v.findViewById(R.id.sortitemdesc);
				if (bt != null)
					bindSortButton(bt, item, _descSel, R.drawable.sortdesc, R.drawable.sortdescnosel);
					
				CheckBox chk = (CheckBox)  v.findViewById(R.id.sortitemcheck);
				if (chk != null)
				{
					// The check box shares the click listener, but onClick changes nothing for it
					// because it skips the sortitemcheck id.
					chk.setOnClickListener(this);
				}

				TextView txt = (TextView)  v.findViewById(R.id.sortitemtext);
				if (txt != null)
				{
					txt.setText (_list.get(position).getPropTitle());
					txt.setClickable(false);
				}
			}
			catch(Exception ex)
			{
				v = null;
			}
			
			
			return v;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if (_list != null)
				return createView(position, convertView, parent);
			else
				return null;
		}

		// Toggles the sort buttons between selected ("1") and not selected ("0")
		public void onClick(View v) 
		{			
			int id = v.getId();
			// Reads back the item stored by bindSortButton, so the set that changes belongs to the
			// row that was clicked, even after the row view has been recycled.
			PropData item = (PropData) v.getTag(R.id.sortitemtext);
			if (id != R.id.sortitemcheck)
			{
				if (id == R.id.sortitemasc)
				{
					if (StringUtils.StringsAreEqual((String) v.getTag(), "1"))
					{
						((ImageButton) v).setImageResource(R.drawable.sortascnosel);
						v.setTag("0");
						_ascSel.remove(item);
					}
					else
					{
						((ImageButton) v).setImageResource(R.drawable.sortasc);
						v.setTag("1");
						_ascSel.add(item);
					}
				}
				else if (id == R.id.sortitemdesc)
				{
					if (StringUtils.StringsAreEqual((String) v.getTag(), "1"))
					{
						((ImageButton) v).setImageResource(R.drawable.sortdescnosel);
						v.setTag("0");
						_descSel.remove(item);
					}
					else
					{
						((ImageButton) v).setImageResource(R.drawable.sortdesc);
						v.setTag("1");
						_descSel.add(item);
					}
				}
			}
		}
		

	}
	
	

}// Class
