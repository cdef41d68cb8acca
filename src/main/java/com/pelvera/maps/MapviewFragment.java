/*
 * Map fragment that keeps its GoogleMapOptions in the arguments bundle. Once the map view is
 * built, it notifies an optional listener. When a parent map is given, it either lays a "POIs"
 * button over the map to open the parent's start drawer, or locks that drawer closed. The button,
 * and on older API levels a transparent view, are added directly to the ViewGroup returned by the
 * base class.
 */
package com.pelvera.maps;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.pelvera.android.utils.Utils;

public class MapviewFragment extends SupportMapFragment {
	
	private final static String MAP_OPTIONS = "MapOptions";
	private OnMapCreatedListener mMapCreatedListener;
	private View mMainView;
	
	private XoneMapsViewEmbed mParentMap;
	
	/**
	 * onCreateView uses mParentMap only when it is set, and only the two-argument constructor sets it.
	 */
	public MapviewFragment() {
		
	}

	/**
	 * Only this constructor links the parent map; Android recreates fragments through the
	 * no-argument constructor, so a recreated instance shows a plain map.
	 */
	public MapviewFragment(GoogleMapOptions options, XoneMapsViewEmbed parentMap) {
		
		mParentMap = parentMap;
		
		Bundle arguments 	= new Bundle();
        arguments.putParcelable(MAP_OPTIONS, options);
        
        setArguments(arguments);
	}
	
	public static MapviewFragment newInstance() {
		return new MapviewFragment();
	}
	
	/**
	 * Builds the same options bundle as the two-argument constructor but with no parent map, so
	 * there is no POIs button and no drawer locking.
	 */
	public static MapviewFragment newInstance(GoogleMapOptions options) {
		
		MapviewFragment mapFragment = new MapviewFragment();
		
		Bundle arguments = new Bundle();
		arguments.putParcelable(MAP_OPTIONS, options);
		
	    mapFragment.setArguments(arguments);
	    
	    return mapFragment;
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		mMainView = super.onCreateView(inflater, container, savedInstanceState);
		
		// The listener is called every time the view is created, and only if it was set before
		// this point.
		if (mMapCreatedListener != null)
			mMapCreatedListener.OnMapCreated();
		
		/*
		 * Add a button to allow the user to show the marker list.
		 * If there are no POIs to show, lock the drawer closed.
		 */
		if (mParentMap == null)
			return mMainView;
		// If the parent has visible POIs, the button is added; otherwise the start drawer is
		// locked closed so it cannot be swiped open.
		if (mParentMap.arePoisVisible())
			addShowPoisButton();
		else
			mParentMap.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
				
		return mMainView;
	}
	
	/**
	 * Add a button used to show the POIs list
	 */
	private void addShowPoisButton() {
		
		Button btShowPois = new Button(mMainView.getContext());
		
		btShowPois.setBackgroundResource(R.drawable.map_style_bg);
		btShowPois.setTextColor(Color.parseColor("#777777"));
		btShowPois.setText("POIs");
		
		btShowPois.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The drawer can be locked after the button was added, so each click checks again
				// and only logs when it is locked closed.
				if (mParentMap.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
					Utils.DebugLog("XoneAndroidFramework", "MapViewEmbedded(): No POIs to show.");
				} else {
					mParentMap.openDrawer(GravityCompat.START);
				}
			}
		});
					
		// Sizes are given in dp and converted to pixels: at density 2.0 the 45 dp height becomes
		// 90 px, and the margins become 20 px and 18 px.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, mMainView.getContext().getResources().getDisplayMetrics()));
		int nLeftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mMainView.getContext().getResources().getDisplayMetrics());
		int nTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, mMainView.getContext().getResources().getDisplayMetrics());
					
		layoutParams.setMargins(nLeftMargin, nTopMargin, 0, 0);
					
		// The transparent view goes in first, so the button added after it is drawn on top.
		applyHack();
		 
		((ViewGroup)mMainView).addView(btShowPois, layoutParams);
	}
	
	/**
	 * On API levels below 19, add a transparent view covering the map.
	 */
	private void applyHack(){
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			
			Utils.DebugLog("XoneAndroidFramework", "MapView: API level is " + Build.VERSION.SDK_INT + ", applying transparent view hack");
			
			// The view covers the whole map at MATCH_PARENT and takes the activity as its context,
			// so the fragment must be attached.
			View vTransparentView = new View(getActivity());
			vTransparentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			((ViewGroup)mMainView).addView(vTransparentView);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Must be set before onCreateView runs to receive OnMapCreated.
	 */
	public void setMapCreatedListener(OnMapCreatedListener listener) {
		  mMapCreatedListener = listener;
	}
	
}
