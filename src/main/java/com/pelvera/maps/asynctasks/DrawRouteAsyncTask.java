/*
 * Computes a route between two points off the UI thread and draws it on the parent map as a chain
 * of two-point polylines. onPreExecute fills in a missing source from the map's current location;
 * if there is no fix it cancels the task, and it opens the location settings when no provider is
 * enabled. doInBackground fetches the points with RouteRetrievalTools.getRoute, and onPostExecute
 * draws them. Both the finish and cancel paths end in dispose, which drops the map, the endpoints
 * and the route list.
 */
package com.pelvera.maps.asynctasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.maps.RouteRetrievalTools;
import com.pelvera.maps.XoneMapsViewEmbed;

import java.util.ArrayList;

public class DrawRouteAsyncTask extends
		AsyncTask<Void, Void, Void> implements IDisposable {

	private XoneMapsViewEmbed mParentMap = null;
	private LatLng mSource = null;
	private LatLng mDestination = null;
	private String sMode = null;
	/**
	 * Written by doInBackground and read by onPostExecute; null means getRoute found no route.
	 */
	private ArrayList<LatLng> lstPolylinesLatLng = null;
    private int nStrokeColor;

	/**
	 * A null source means "use the current location", resolved in onPreExecute; a null parent or
	 * destination throws at once. sMode goes unchanged to getRoute.
	 */
	public DrawRouteAsyncTask(XoneMapsViewEmbed mParent, LatLng mSource, LatLng mDestination,
			String sMode, int nStrokeColor) {
		super();

		if (mParent == null)
			throw new NullPointerException("mParentMap == null");

		if (mDestination == null)
			throw new NullPointerException("mDestination == null");

		this.mParentMap = mParent;
		this.mSource = mSource;
		this.mDestination = mDestination;
		this.sMode = sMode;
        this.nStrokeColor = nStrokeColor;
	}

	/**
	 * Uses a null mode and a blue stroke.
	 */
	public DrawRouteAsyncTask(XoneMapsViewEmbed mParentMap, LatLng mDestination) {
		// If source is null, takes as a source coordinates the actual position of user.
		this(mParentMap, null, mDestination, null, Color.BLUE);
	}

	@Override
	protected void onPreExecute() {		
		super.onPreExecute();

		if (mSource == null) {
			Location mLocation = mParentMap.getMap().getMyLocation();
			
			if (mLocation == null) {
				// Tries to know if GPS or Location services are active
				LocationManager mLocationManager = (LocationManager)mParentMap.getContext().getSystemService( Context.LOCATION_SERVICE );
		    	boolean bGpsLocationEnabled = mLocationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
		    	boolean bNetworkLocationEnabled = mLocationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
		    	
				if(!(bGpsLocationEnabled || bNetworkLocationEnabled)) {
					Utils.showToast(mParentMap.getContext(), "Por favor active los ajustes de localización en su dispositivo");
					Intent mLaunchIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
					mLaunchIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					mParentMap.getContext().getApplicationContext().startActivity( mLaunchIntent );					
				}

				// Cancelling here stops doInBackground from fetching a route, so the task ends
				// through onCancelled, which disposes it.
				cancel(false);
			} else
				mSource = new LatLng( mLocation.getLatitude(), mLocation.getLongitude());
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The country of the application locale is passed to getRoute along with the mode.
		String sCountryCode = mParentMap.getContext().getApplicationContext().getResources().getConfiguration().locale.getCountry();		
		lstPolylinesLatLng = RouteRetrievalTools.getRoute(sCountryCode, sMode, false, mSource, mDestination);
		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		dispose();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		// This must run before dispose, which nulls the map and the route list this method reads.
		drawRouteOnMap();	
		
		dispose();
	}

	@Override
	public boolean dispose() {
		boolean bResult = false;
		try {			
			mParentMap = null;
			mSource = null;
			mDestination = null;
			
			if (lstPolylinesLatLng != null) {
				lstPolylinesLatLng.clear();
				lstPolylinesLatLng = null;
			}
			bResult = true;
		} catch (Exception ex) {
		}
		
		return bResult;
	}
	
	/**
	 * With n points it draws n - 1 segments. For example, 4 points give segments 0-1, 1-2 and 2-3,
	 * while 0 or 1 points draw nothing. Each polyline is handed to addPointToRoute so the parent
	 * map keeps track of it.
	 */
	private void drawRouteOnMap() {		
		if (lstPolylinesLatLng == null) {
			Utils.showToast(mParentMap.getContext(), "No se pudo encontrar una ruta hacia el destino");
		}
		else {
			LatLng nextSourcePoint;
			LatLng nextDestinationPoint;
			for (int i = 0; i < lstPolylinesLatLng.size() - 1; i++ ) {
				nextSourcePoint = lstPolylinesLatLng.get(i);
				nextDestinationPoint = lstPolylinesLatLng.get(i + 1);
				
				PolylineOptions nextLine = new PolylineOptions()
											.add(nextSourcePoint, nextDestinationPoint)
											.width(5)
											.color(this.nStrokeColor)
											.geodesic(true);
				
				mParentMap.addPointToRoute(mParentMap.getMap().addPolyline(nextLine));
			}
		}		
	}
}
