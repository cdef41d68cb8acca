/*
 * Builds one row of a points-of-interest list for the embedded map: a transparent text button
 * showing the marker's address, and an image button next to it. Both buttons share one click
 * handler. It closes the map's drawers and animates the camera to the marker at zoom 17. The image
 * button also clears the previous route and starts a background task that draws a route to the
 * marker.
 */
package com.pelvera.maps;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.pelvera.android.utils.Res;
import com.pelvera.maps.asynctasks.DrawRouteAsyncTask;
import com.pelvera.maps.asynctasks.LoadMarkersAsyncTask;

public class PoisListButton extends LinearLayout implements View.OnClickListener
{
	private XoneMapsViewEmbed mParentMap = null;
	private LoadMarkersAsyncTask.MarkerData mData = null;
	private Button btGoToPoi = null;
	private Button btDrawPoiRoute = null;

	public PoisListButton(XoneMapsViewEmbed parentMap, LoadMarkersAsyncTask.MarkerData p_mData)
	{
		super(parentMap.getContext());
		
		// Missing data is rejected up front because init and onClick read address and location
		// from it without further checks.
		if (p_mData == null)
			throw new NullPointerException("mData == null");
		
		mParentMap = parentMap;
		mData = p_mData;
		init();
	}
	
	private void init()
	{
		android.widget.LinearLayout.LayoutParams mLayoutGoToPoi = new android.widget.LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mLayoutGoToPoi.weight = (float) 1.0;
		
		btGoToPoi = new Button(mParentMap.getContext());
		btGoToPoi.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		btGoToPoi.setText(mData.address);
		btGoToPoi.setLayoutParams(mLayoutGoToPoi);
		btGoToPoi.setOnClickListener(this);
		// The tags 1 and 2 are how onClick tells the two buttons apart; only tag 2 leads to route
		// drawing.
		btGoToPoi.setTag(1);
		addView(btGoToPoi);
		
		android.widget.LinearLayout.LayoutParams mLayoutDrawPoiRoute = new android.widget.LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mLayoutDrawPoiRoute.weight = (float) 3.0;
		mLayoutDrawPoiRoute.setMargins(0, 30, 30, 30);		
		
		btDrawPoiRoute = new Button(mParentMap.getContext());
		btDrawPoiRoute.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		btDrawPoiRoute.setBackgroundResource(Res.getDrawableId(mParentMap.getContext(), "location_draw_route"));
		btDrawPoiRoute.setLayoutParams(mLayoutDrawPoiRoute);
		btDrawPoiRoute.setOnClickListener(this);
		btDrawPoiRoute.setTag(2);
		
		addView(btDrawPoiRoute);		
	}
	
	@Override
	public void onClick(View v)
	{
		Integer nTag = (Integer) v.getTag();
		
		mParentMap.closeDrawers();
		
		CameraUpdate mNewCameraZoom = CameraUpdateFactory.newLatLngZoom(mData.location, 17);
		mParentMap.getMap().animateCamera(mNewCameraZoom);
		
		// Both buttons move the camera, but only tag 2 gets here. clearLastRoute is called before
		// the task is created, so the clear always runs before any drawing by the new task.
		if (nTag == 2)
		{
			mParentMap.clearLastRoute();
			new DrawRouteAsyncTask(mParentMap, mData.location).execute();
		}
	}
}
