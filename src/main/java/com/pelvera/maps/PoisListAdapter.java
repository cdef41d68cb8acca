/*
 * List adapter for the POIs drawer. Row 0 is a cached button that cycles the map type, and rows
 * 1..n show the stored marker data as PoisListButton views, so every position is one ahead of its
 * index in lstMarkerData. add and reset only change the list and do not notify observers.
 */
package com.pelvera.maps;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.pelvera.maps.asynctasks.LoadMarkersAsyncTask;

import java.util.ArrayList;
import java.util.Iterator;

public class PoisListAdapter extends BaseAdapter {

	private XoneMapsViewEmbed mParentMap = null;
	private Button btMapViewmode = null;
	
	private ArrayList<LoadMarkersAsyncTask.MarkerData> lstMarkerData = null;
	
	public PoisListAdapter(XoneMapsViewEmbed parentMap) {
		
		if (parentMap == null)
			throw new NullPointerException("mParentMap == null");
		
		mParentMap = parentMap;
		
		lstMarkerData = new ArrayList<LoadMarkersAsyncTask.MarkerData>();
		
	}
	
	@Override
	public int getCount() {
		// One extra row holds the map-mode button, so 3 markers give 4 rows.
		return lstMarkerData.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		
		// Row p maps to marker p-1, so callers must pass positions from 1 upward.
		return lstMarkerData.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The first row is the map mode button, the rest are the markers
		if (position == 0)
			return getMapViewmodeButton();
		
		return new PoisListButton(mParentMap, lstMarkerData.get(position - 1));
	}
	
	public void add(LoadMarkersAsyncTask.MarkerData data) {
		lstMarkerData.add(data);
	}
	
	public void reset() {
		lstMarkerData.clear();
	}
	
	public LoadMarkersAsyncTask.MarkerData findMarkerDataById(String sId) {
		
		LoadMarkersAsyncTask.MarkerData result = null;
		
		Iterator<LoadMarkersAsyncTask.MarkerData> iter = lstMarkerData.iterator();
		while(iter.hasNext()) {
			
			LoadMarkersAsyncTask.MarkerData data = iter.next();
			// Returns the first marker whose Google marker id equals sId exactly, or null when
			// none matches.
			if (data.sGoogleMarkerId.compareTo(sId) == 0) {
				result = data;
				break;
			}
		}
		
		return result;
	}
	
	private Button getMapViewmodeButton() {
			
		// The button is built once and then returned for every row-0 request.
		if (btMapViewmode != null)
			return btMapViewmode;
		
		btMapViewmode = new Button(mParentMap.getContext());
			    	
	    btMapViewmode.setBackgroundResource(R.drawable.map_style_bg);
	    btMapViewmode.setTextColor(Color.parseColor("#777777"));
	    btMapViewmode.setText(R.string.map_mode);
	   
	    btMapViewmode.setOnClickListener(new Button.OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		
				int nMapViewmode = mParentMap.getMap().getMapType();
				// Each click moves normal to satellite, satellite to terrain, terrain to hybrid
				// and hybrid back to normal; none jumps to normal, any other type is left alone,
				// and the drawers close in every case.
				switch (nMapViewmode) {
									
					case GoogleMap.MAP_TYPE_NORMAL:
							mParentMap.getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						break;
						
					case GoogleMap.MAP_TYPE_SATELLITE:
							mParentMap.getMap().setMapType(GoogleMap.MAP_TYPE_TERRAIN);
						break;
						
					case GoogleMap.MAP_TYPE_TERRAIN:
							mParentMap.getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
						break;
						
					case GoogleMap.MAP_TYPE_HYBRID:
							mParentMap.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
						break;
						
					case GoogleMap.MAP_TYPE_NONE:
						   mParentMap.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
					    break;
						
					default:
						break;
				}
				
				mParentMap.closeDrawers();
			}
	    }); 
	    
	    btMapViewmode.setLayoutParams(new AbsListView.LayoutParams(
			    	ListView.LayoutParams.MATCH_PARENT, 
			    	ListView.LayoutParams.MATCH_PARENT));

		return btMapViewmode;
	}
	
}
