/*
 * Shows one row per property with ascending and descending buttons and a hidden check box, and
 * turns the chosen buttons into a sort string sent to the handler. The adapter keeps the choices
 * in _SortItems, rebuilds each recycled row from it, and after every button click updates the row,
 * the map and the opposite button, then sends the whole sort again. The nested gesture listener
 * scrolls the list by the vertical drag distance and consumes flings without moving.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.properties.PropData;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;


public class SortListView extends ListView{ 

	private List<PropData> _list;
	private Handler _handler;
	
	/**
	 * Maps property name to the id of its selected button (sortitemasc or sortitemdesc) in
	 * insertion order, which becomes the field order of the sort string; re-putting a key already
	 * present keeps its place, so switching a field from ASC to DESC does not move it.
	 */
	private LinkedHashMap<String,Integer> _SortItems;

		
	
	public SortListView(Context context, Handler handler, List<PropData> props) 
	{ 
		super(context); 
		_list = props;
		_handler=handler;
		_SortItems= new LinkedHashMap<String,Integer>();
		this.setAdapter(new SortListAdapter());
		this.setTextFilterEnabled(false);
		
        this.setOnItemClickListener(new OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) 
            {
            	String sID;
            	try{            		
            		sID=(String)v.getTag();  
            	}
            	catch(Exception e){}
            }
        });
	}// Constructor
	
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }
	
	
	public class SortListAdapter extends BaseAdapter implements OnClickListener, CompoundButton.OnCheckedChangeListener 
	{
    	/**
    	 * True only while onClick runs, so onCheckedChanged returns early when it is set off by
    	 * the setChecked call inside updateButtons.
    	 */
    	private Boolean _bisClickButton=false;
    	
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
		
		private View createView (int position, View convertView, ViewGroup parent)
		{			
			View v = null;			
			if (parent == null)
				return null;
			try
			{
				if (convertView == null)
				{	
	            	convertView = View.inflate(SortListView.this.getContext(), R.layout.sorttemplateitem, null);
	            	
				}
				// The row tag holds the property name used as the sort key; it is set each
				// time the row is bound to a position.
				convertView.setTag(_list.get(position).getPropName());
				// Reading the map on each bind restores the right button images when a recycled
				// row is reused for another property.
				Integer selId = _SortItems.get(_list.get(position).getPropName());
				v = convertView;
				ImageButton bt = (ImageButton) v.findViewById(R.id.sortitemasc);
				if (bt != null)
				{
					toggleButtons(bt, (selId != null && selId == R.id.sortitemasc) ? 1 : 0);
					bt.setOnClickListener(this);
				}

				bt = (ImageButton) v.findViewById(R.id.sortitemdesc);
				if (bt != null)
				{
					toggleButtons(bt, (selId != null && selId == R.id.sortitemdesc) ? 1 : 0);
					bt.setOnClickListener(this);
				}
					
				CheckBox chk = (CheckBox)  v.findViewById(R.id.sortitemcheck);
				if (chk != null)
				{
					chk.setVisibility(View.GONE);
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

		/**
		 * Selecting ascending on "name" and then descending on "date" builds "name ASC,date DESC";
		 * an empty map gives an empty string, which is still sent.
		 */
		private void applySort()
		{
			String sOut="";
			String itemName;
			Iterator<String> iterator = _SortItems.keySet().iterator();
			
		    while (iterator.hasNext())  
		    {
		    	itemName =  iterator.next(); 
		    	if (sOut.length() > 0)
		    		sOut += ",";
		    	sOut += itemName;
		    	if (_SortItems.get(itemName) == R.id.sortitemasc)
		    		sOut += " ASC";
		    	else
		    		sOut += " DESC";
		    }
			
			// The handler receives arg1 Utils.SORT_LISTVIEW and the sort string under the key "sort".
			Message msg = _handler.obtainMessage();
			msg.arg1=Utils.SORT_LISTVIEW;
			Bundle b = new Bundle();
			b.putString("sort", sOut);
			msg.setData(b);
			msg.arg1=Utils.SORT_LISTVIEW;
			_handler.sendMessage(msg);
		}
		
		// Toggles the button; returns true if it ends up selected
		private Boolean toggleButtons (View v)
		{
			return toggleButtons(v , -1);
		}

		// cmp: -1 toggles, 0 deselects, any other value selects; returns true if the button ends up selected
		private Boolean toggleButtons (View v, int cmp)
		{
			Boolean bRet;
			
			int vsel, vnosel;
			if (v.getId() == R.id.sortitemasc )
			{
				vsel = R.drawable.sortasc;
				vnosel = R.drawable.sortascnosel;
			}
			else
			{
				vsel = R.drawable.sortdesc;
				vnosel = R.drawable.sortdescnosel;
			}
			
			// Force the given state
			if (cmp != -1)
			{
				if (cmp == 0)
				{
					((ImageButton) v).setImageResource(vnosel);
					v.setTag(Integer.valueOf(0));
					bRet = false;
				}
				else
				{
					((ImageButton) v).setImageResource(vsel);
					v.setTag(Integer.valueOf(1));
					bRet = true;
				}
			}
			else
			{
				// In toggle mode the tag must already hold an Integer; createView always sets it
				// to 0 or 1 before the button can be clicked.
				if (Integer.valueOf((Integer) v.getTag()) == 1)
				{
					((ImageButton) v).setImageResource(vnosel);
					v.setTag(Integer.valueOf(0));
					bRet = false;
				}
				else
				{
					((ImageButton) v).setImageResource(vsel);
					v.setTag(Integer.valueOf(1));
					bRet = true;
				}
			}
			
			return bRet;
		}
		
		private void updateButtons (View v)
		{
			// The buttons' parent is taken to be the row view, which holds the check box and both
			// buttons and whose tag is the property name set in createView.
			CheckBox vCheck = (CheckBox) ((View) v.getParent()).findViewById(R.id.sortitemcheck);
			
			View vtoggle;
			if (v.getId() == R.id.sortitemasc)
				vtoggle = ((View) v.getParent()).findViewById(R.id.sortitemdesc);
			else
				vtoggle = ((View) v.getParent()).findViewById(R.id.sortitemasc);

			
			Boolean bval = toggleButtons(v);
			
			String ItemName = (String) ((View) v.getParent()).getTag();
			if (bval)
			{
				// A selected button stores its own id, so applySort can tell ASC from DESC for
				// this field.
				_SortItems.put(ItemName, v.getId());
			}
			else
			{
				if(_SortItems.containsKey(ItemName))
					_SortItems.remove(ItemName);
			}
			
			// Forcing the other direction off keeps at most one of ASC and DESC shown per row,
			// matching the single map entry per name.
			toggleButtons(vtoggle, 0);
		
			vCheck.setChecked ((Integer.valueOf((Integer) v.getTag()) == 1) );

			applySort();
		}
		
		public void onClick(View v) 
		{			
			_bisClickButton=true;
			int id = v.getId();
			if (id == R.id.sortitemasc || id == R.id.sortitemdesc)
			{
				updateButtons(v);					
			}
			_bisClickButton=false;
		}
		

	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	    {
	    	if (_bisClickButton)
	    		return;
	    	
	    	View vAsc = ((View) buttonView.getParent()).findViewById(R.id.sortitemasc);
	    	View vDesc = ((View) buttonView.getParent()).findViewById(R.id.sortitemdesc);

	    	// Both branches clear the row's buttons and remove the field from the map; only
	    	// unchecking sends the new sort.
	    	if (isChecked)
	    	{
				toggleButtons(vAsc , 0);
				toggleButtons(vDesc , 0);

				String ItemName = (String) ((View) vAsc.getParent()).getTag();
				if(_SortItems.containsKey(ItemName))
					_SortItems.remove(ItemName);

				ItemName = (String) ((View) vDesc.getParent()).getTag();
				if(_SortItems.containsKey(ItemName))
					_SortItems.remove(ItemName);
	    	}
	    	else
	    	{
				toggleButtons(vAsc, 0);
				toggleButtons(vDesc, 0);

				String ItemName = (String) ((View) vAsc.getParent()).getTag();
				if(_SortItems.containsKey(ItemName))
					_SortItems.remove(ItemName);

				ItemName = (String) ((View) vDesc.getParent()).getTag();
				if(_SortItems.containsKey(ItemName))
					_SortItems.remove(ItemName);

				applySort();
	    	}
		}		

	}
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener 
	{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,  
                float distanceY) 
		{
			// Scrolls the list directly by the vertical drag distance and reports the event as
			// handled.
			SortListView.this.scrollBy(0,  (int) distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  
				float velocityY) 
		{

			return true;
		}	
	}

}// Class
