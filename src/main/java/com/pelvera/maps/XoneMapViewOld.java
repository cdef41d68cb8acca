/*
 * Shows a map with the device's position and a list of destination points, which come either as
 * "coords" extras or are geocoded in the background from "address" extras. onCreate reads the
 * extras and starts network location updates. If GPS is off it opens the security settings, and
 * onActivityResult then calls startActions; otherwise it calls startActions directly. startActions
 * binds the map, registers for GPS, draws the known points and starts AddressAsyncTask for any
 * addresses. That task hands each result back to the UI thread, which stores it in _addressPoint
 * and adds a marker. The options menu cycles through the points in _addressPoint and hands the
 * chosen one to a navigation app.
 */
package com.pelvera.maps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.XonePackageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class XoneMapViewOld extends MapActivity {
	/**
	 * SETTINGS_ACTIVITY and NAVIGATION_ACTION are request codes for startActivityForResult, but
	 * onActivityResult acts only on SETTINGS_ACTIVITY; RESTART_ACTION travels in Message.arg1 to
	 * the handler.
	 */
	protected static final int SETTINGS_ACTIVITY = 1000;
	protected static final int MULTIPLE_ADDRESS_CHOICE = 10001;
	protected static final int RESTART_ACTION = 10002;
	protected static final int NAVIGATION_ACTION = 10003;
	/**
	 * The running geocoding task; startActions cancels an unfinished one before starting another,
	 * and onDestroy cancels it too.
	 */
	private AddressAsyncTask _AsyncTask;
		private MapView _mapview;
		private MapController _mc;
		private LocationManager _lm;
		private LocationListener _locationListener;
		/**
		 * The latest fix from either provider in E6 units; it stays null until the first fix, and
		 * navigateToPOI refuses to navigate while it is null.
		 */
		private GeoPoint _lastGeoPoint;
		/**
		 * Set when the user asks to center before any fix exists; the listener then animates to
		 * the next fix and clears it.
		 */
		private Boolean _gotoPosition;
		/**
		 * Points keyed by their position in the coords or address list. A key mapped to null means
		 * the coordinate could not be parsed or geocoding failed, and a missing key means the
		 * address is not resolved yet.
		 */
		private HashMap<Integer, GeoPoint> _addressPoint;
		private ArrayList<String> _addressOriginal;
		private ArrayList<String> _addressSelected;
		private ArrayList<String> _descriptions;
		private HashMap<String, ArrayList<String>> _data;
		private MyItemizedOverlay _itemizedOverlay;
		/**
		 * Index of the point last centered from the menu, with -1 meaning none; showPOIs
		 * increments it before use, so the first press shows index 0.
		 */
		private int _lastShowPoi;
		private int _lastAddressPosition;
		/**
		 * Stays true until a fix has been applied to the map; that first fix both centers the map
		 * and sets zoom 16.
		 */
		private Boolean _FirstTime;
		/**
		 * Failed GPS registrations in startActions; retries stop once this reaches 100.
		 */
		private int _nErrors;
		private Boolean _bGPSProvider;
		private ArrayList<Parcelable> _addressChoice;

		//Navigation URI
	 private static String NAVIGATION_URI = "google.navigation";
	 private static String NAVIGATION_ACTIVITY = "com.google.android.maps.driveabout.app.NavigationActivity";
	 private static String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";
	 private static String GOOGLE_MAPS_ACTIVITY = "com.google.android.maps.MapsActivity";
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainmapview);
        _nErrors = 0;
        _lastShowPoi = -1;
        _lastAddressPosition = -1;
        _FirstTime = true;
        _gotoPosition = false;
        _addressPoint = new HashMap<Integer, GeoPoint>();
        if(getIntent().getStringArrayListExtra("coords") != null)
        {
        	ArrayList<String> lst = getIntent().getStringArrayListExtra("coords");
        	// Each coordinate is stored under its list index, so point i lines up with address i
        	// and description i.
        	for (int i=0; i < lst.size(); i++)
        	{
        		_addressPoint.put(i, getPointFromXoneCoord(lst.get(i)));
        	}
        }
        _addressOriginal = null;
        if(getIntent().getStringArrayListExtra("address") != null)
        {
           _addressOriginal = (ArrayList<String>)getIntent().getStringArrayListExtra("address").clone();
        }
        if(_addressOriginal != null)
        {
        	_addressSelected = new ArrayList<String>();
            if(getIntent().getStringArrayListExtra("descriptions") != null)
            {
               _descriptions = (ArrayList<String>)getIntent().getStringArrayListExtra("descriptions").clone();
            }
            _lastAddressPosition = 0;
        }

        _lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        _locationListener = new MyLocationListener();
        _bGPSProvider = false;
        // Network updates start at once with zero minimum time and distance, so a position can
        // show before GPS is on; GPS registration waits for startActions.
        if(_lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
        	_bGPSProvider = false;
        	_lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, _locationListener);        	
        }
        
        // When GPS is off, startActions is deferred to onActivityResult, which calls it on return
        // from settings whether or not the user enabled GPS.
        if (!_lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
        	startGPSConfigActivity();
        	Toast.makeText(getBaseContext(), getString(R.string.activategps),  Toast.LENGTH_SHORT).show();
			}
			else
				startActions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.mapviewopt, menu);
        MenuItem item;
		// Icons are set by position in the inflated menu, so reordering mapviewopt changes which
		// item gets which icon.
		item = menu.getItem(0);
		if(item != null){
			item.setIcon(android.R.drawable.ic_menu_mylocation);
			item.setVisible(true);
		}
		item = menu.getItem(1);
		if(item != null){
			item.setIcon(android.R.drawable.ic_menu_myplaces);
			item.setVisible(true);
		}

		item = menu.getItem(2);
		if(item != null){
			item.setIcon(android.R.drawable.ic_dialog_map);
			item.setVisible(true);
		}

        return true;
    }
	
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) 
      {
	  boolean bRetVal = true;
	
	  if(item.getItemId() == R.id.item01){
		  //Center you position on map
		  _lastShowPoi = -1;
		  if(_lastGeoPoint != null){
			  _mc.setZoom(16);
			  _mc.animateTo(_lastGeoPoint);
			  _gotoPosition = false;
		  }else{
			  _gotoPosition = true;
		  }
		  
		
		  }else if(item.getItemId() == R.id.item02){
			  //Show the next address on map
			  showPOIs();
		  }else if(item.getItemId() == R.id.item03){
			  //Navigate to address
			  navigateToPOI();
		  }else{
	  		bRetVal = super.onOptionsItemSelected(item);
	  	}
  	return bRetVal;
		
			
      }

  /**
   * Navigates to the point last shown by showPOIs rather than advancing: after showPOIs showed
   * index 2, this targets index 2, and with no point shown yet it targets index 0.
   */
  private void navigateToPOI(){
	  try{
	  if (_addressPoint == null || _addressPoint.size() == 0) {
		Toast.makeText(this, getString(R.string.nodestfound), Toast.LENGTH_LONG).show();;
		return;
	  }
	  if (_lastGeoPoint == null) {
		  Toast.makeText(this, getString(R.string.nogpsfound), Toast.LENGTH_LONG).show();
		  return;
	  }
          
          // -1 means no point shown yet and the point count means the cycle ran past the last
          // index, so both restart at 0. Points are keyed by list position, and an empty address
          // has no key, so the address list counts too.
          if (_lastShowPoi < 0 || _lastShowPoi >= Math.max(_addressPoint.size(), _addressOriginal == null ? 0 : _addressOriginal.size()))
        	  _lastShowPoi = 0;
          
          GeoPoint gp = _addressPoint.get(_lastShowPoi);
          
          if (gp != null) {
        	  _mc.setZoom(16);
        	  _mc.animateTo(gp);
		      // E6 integers are divided back to degrees, e.g. 40416775 becomes 40.416775.
		      String location = gp.getLatitudeE6() / 1E6 + "," + gp.getLongitudeE6() /1E6;
		      Intent intent = null;
		      // go to driving, use google-navigation: prefix and specify destination
		      if(XonePackageManager.getInstalledApps(this, GOOGLE_MAPS_PACKAGE, NAVIGATION_ACTIVITY) == true){
			      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(NAVIGATION_URI + ":q=" + location));
		      }
		      else{
		          String currentPoint = _lastGeoPoint.getLatitudeE6() / 1E6 + "," + _lastGeoPoint.getLongitudeE6() /1E6;
			      intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("http://maps.google.com/maps?saddr=" + currentPoint + "&daddr=" + location));
			      intent.setClassName(GOOGLE_MAPS_PACKAGE, GOOGLE_MAPS_ACTIVITY);
		      }
		      startActivityForResult(intent, NAVIGATION_ACTION);
          }
          else{
        	  Toast.makeText(this, getString(R.string.noaddrfound) + _addressOriginal.get(_lastShowPoi), Toast.LENGTH_LONG).show();;
          }
	  }catch(Exception e){
		  System.out.println("navigateToPOI: " + e.getMessage());
	  }
  }
  
	private void showPOIs(){
		try{

	  if (_addressPoint == null || _addressPoint.size() == 0) return;
          
          _lastShowPoi++;
          // The bound counts addresses because keys appear only as geocoding finishes: with 3
          // addresses and only indexes 0 and 2 resolved, size is 2 but the bound is 3, so index 2
          // stays reachable and index 1 yields the not-found toast.
          if (_lastShowPoi >= Math.max(_addressPoint.size(), _addressOriginal == null ? 0 : _addressOriginal.size())) _lastShowPoi = 0;
          
          GeoPoint gp = _addressPoint.get(_lastShowPoi);
          if (gp != null)
          {
        	  _mc.setZoom(16);
        	  _mc.animateTo(gp);
          } else
          {
        	  Toast.makeText(this, "No se encontró localizacón para la dirección:\n" + _addressOriginal.get(_lastShowPoi), Toast.LENGTH_LONG).show();
          }
		}catch(Exception e){
			  System.out.println("showPOIs: " + e.getMessage());
		}
	}

    private void startGPSConfigActivity() {
        Intent intent = null;
        try {
            // Settings.System.getInt throws SettingNotFoundException when that key is absent,
            // which selects the generic security settings screen instead.
            Settings.System.getInt(getContentResolver(), "android.settings.SECURITY_SETTINGS_SETUPWIZARD");
            intent = new Intent("android.settings.SECURITY_SETTINGS_SETUPWIZARD");
        } catch (Settings.SettingNotFoundException snfe) {
            intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        }
        startActivityForResult(intent, SETTINGS_ACTIVITY);
    }
    
    private GeoPoint getPointFromAddress(Address addr)
    {
    	// Degrees become E6 integers by truncating the cast, e.g. 40.41677591 becomes 40416775.
    	return new GeoPoint((int)(addr.getLatitude() * 1E6), (int)(addr.getLongitude() * 1E6));
    }

    // Coordinates come as "lat##lng"
    private GeoPoint getPointFromXoneCoord(String coord)
    {
    	GeoPoint point = null;
        	if(coord != null){
        		int n = coord.indexOf("##");
        		// n of -1 (no separator) or 0 (empty latitude) is rejected, as is a separator at
        		// the end that leaves no longitude; for "40.4##-3.7", n is 4 and the longitude is
        		// "-3.7".
        		if(n <= 0 || n >= coord.length() - 2){
        			return point;
        		}
        		
    			// Non-numeric parts make Double.valueOf throw, and this method does not catch
    			// that.
    			Double lat = Double.valueOf(coord.substring(0, n));
    			Double lng = Double.valueOf(coord.substring(n+2, coord.length()));

        		point = new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6));
        	}
    	return point;
    }
    
	private class MyLocationListener implements LocationListener 
	{
		
		@Override
		public void onLocationChanged(Location loc) 
		{
			if (loc != null) 
			{
				_lastGeoPoint = new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6));
				// _mc stays null until startActions runs, so these calls can throw earlier; the
				// catch swallows that and _FirstTime stays true, so the first fix after the map is
				// ready still centers it.
				try
				{
					if (_gotoPosition || _FirstTime)
					{
						_mc.animateTo(_lastGeoPoint);
						_gotoPosition= false;
					}
					if (_FirstTime)
					{
						_mc.setZoom(16);
						_FirstTime = false;
					}
				}catch(Exception e){}
				// The redraw lets MapOverlay move the position bullet to the new fix.
				if (_mapview != null) _mapview.invalidate();
			}
		}

		@Override
		public void onProviderDisabled(String provider) 
		{
			if(TextUtils.equals(provider, LocationManager.GPS_PROVIDER)){
				_bGPSProvider = false;
			}
		}
		@Override
		public void onProviderEnabled(String provider){
			// A re-enabled GPS reruns startActions, which rebuilds the overlays and restarts
			// geocoding.
			if(TextUtils.equals(provider, LocationManager.GPS_PROVIDER)){
				startActions();
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}
		class MapOverlay extends Overlay 
		{
	        private void DrawPOI(Canvas canvas, MapView mapView)
	        {
		          if (_addressOriginal == null || _addressPoint == null) return;
		          for(int i=0; i < _addressOriginal.size(); i++)
		          {
		        	  try{
		        		  GeoPoint gp = _addressPoint.get(i);
		        		  if (gp != null)
		        		  {
		                                 Point screenPts = new Point();
					              mapView.getProjection().toPixels(gp, screenPts);
		                             Bitmap poi = BitmapFactory.decodeResource(getResources(), R.drawable.spinball);
		                             poi = Bitmap.createScaledBitmap(poi, 12, 12, true);
					              canvas.drawBitmap(poi, screenPts.x-6, screenPts.y-6, null);		        			  
		                  }
			          }catch(Exception ex){}
		          }

	        }
	        @Override
		        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) 
	        {
	                 // The shadow flag is passed through, so the bullet is drawn on both overlay
	                 // passes.
	                 super.draw(canvas, mapView, shadow);                    
			     if (_lastGeoPoint != null) 
			     {
	                    Point screenPts = new Point();
		                 mapView.getProjection().toPixels(_lastGeoPoint, screenPts);
		              Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bullet);
		              bmp = Bitmap.createScaledBitmap(bmp, 32, 32, true);
		                 // Offsetting by 16, half the 32-pixel size, centers the bullet on the
		                 // fix.
		                 canvas.drawBitmap(bmp, screenPts.x-16, screenPts.y-16, null);
			     }
				return true;
		    }
		}
		
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// Cancelling makes the background loop stop at its next isCancelled check.
		if(_AsyncTask != null && !_AsyncTask.isFinish()){
			try {
				_AsyncTask.cancel(true);
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Thread.yield();
		}

		if(_lm != null && _locationListener != null){
			// Removing updates stops location callbacks from reaching this destroyed activity.
			_lm.removeUpdates(_locationListener);
		}
		
		if(_itemizedOverlay != null){
			_itemizedOverlay.clearOverlay();
		}
	}
	
	/**
	 * Adds one marker labelled with the address, or "POS: lat , lng" when the address is empty,
	 * and with the description or "NO INFO". The shared itemized overlay is created on first use
	 * and added to the map after MapOverlay.
	 */
	private void showOverlay(int index, GeoPoint gp, String sAddrs, String sDesc){

		String s = TextUtils.isEmpty(sDesc)?"NO INFO":sDesc;

		String sDirTxt = sAddrs;
		if(TextUtils.isEmpty(sAddrs)){
			sDirTxt = "POS: " + gp.getLatitudeE6() / 1E6 + " , " + gp.getLongitudeE6() /1E6;
		}

		OverlayItem overlayItem = new OverlayItem(gp, sDirTxt, s);
		if (_itemizedOverlay == null)
		{
			Drawable drawable = this.getResources().getDrawable(Res.getId(getPackageName(), "drawable", "marker"));
			_itemizedOverlay = new MyItemizedOverlay(drawable, _mapview);
			_mapview.getOverlays().add(_itemizedOverlay);
		}

		_itemizedOverlay.addOverlay(overlayItem);
		
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Thread.yield();
	}
	
	public void startActions()
	{
		// Can run several times (from onCreate, on return from settings, on a handler retry, or
		// when GPS is enabled), so each run clears the map overlays and drops _itemizedOverlay
		// before rebuilding them.
		_mapview = (MapView)findViewById(R.id.mapview);
		_mc = _mapview.getController();
		_mapview.setBuiltInZoomControls(true);
		try{
			_lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _locationListener);
		}catch(Exception e)
		{
			_nErrors++;
			e.printStackTrace();
			// A failed registration retries after 5 seconds through the handler; after 100
			// failures it gives up and the map keeps no overlays.
			if (_nErrors < 100)
			{
			Message msg = handler.obtainMessage();
			msg.arg1 = RESTART_ACTION;
			handler.sendMessageDelayed(msg, 5000); 
			}
			return;
		}

		_bGPSProvider = true;
		MapOverlay mapOverlay = new MapOverlay();
		List<Overlay> listOfOverlays = _mapview.getOverlays();
		listOfOverlays.clear();
		listOfOverlays.add(mapOverlay);
		_itemizedOverlay = null;
		
		if(_addressPoint != null && _addressPoint.size() > 0){
			// Reads keys 0 to size-1, which covers every point when they were stored contiguously
			// from the coords list; null points get no marker.
			for (int i=0; i<_addressPoint .size();i++)
			{

				GeoPoint gp = _addressPoint.get(i);
				String sAddrs = null;
				String sDesc = null;
				if(gp != null){
					if(_addressOriginal != null && _addressOriginal.size() > i)
						sAddrs = _addressOriginal.get(i);
					if(_descriptions != null && _descriptions.size() > i)
						sDesc = _descriptions.get(i);
					
					showOverlay(i, gp, sAddrs, sDesc);
				}
			}
		}
				
		// The task geocodes only the indexes that still lack a non-null point.
		if(_addressOriginal != null && _addressOriginal.size() > 0)
		{
			if(_AsyncTask != null && !_AsyncTask.isFinish()){
				_AsyncTask.cancel(true);
			}
			_AsyncTask = (AddressAsyncTask) new AddressAsyncTask(handler, _addressOriginal).execute();
		}
	}

	/**
	 * Created on the UI thread with that thread's looper, so a RESTART_ACTION message runs
	 * startActions on the UI thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case RESTART_ACTION:
				startActions();
				break;
			}
		}
	};

	/**
	 * doInBackground geocodes on a worker thread, while onProgressUpdate applies each result on
	 * the UI thread, the only place _addressPoint and the markers change. _finish becomes true on
	 * completion or cancellation and tells startActions and onDestroy whether the task is still
	 * running.
	 */
	public class AddressAsyncTask extends AsyncTask<Void, geoPointData, Void> {

		private ArrayList<String> _addresses;
		private boolean _finish;
		private Boolean _isSelectItem;
		public AddressAsyncTask(Handler handler, ArrayList<String> addresses) {
			mHandler = handler;
			_addresses = addresses;
			setFinish(false);
		}

		public void setHandler(Handler handler) {
			mHandler = handler;
		}

        @Override
        protected void onCancelled() {
                super.onCancelled();
                setFinish(true);
        }

        @Override
        protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                setFinish(true);
        }

        @Override
        protected void onProgressUpdate(geoPointData... values) {
                super.onProgressUpdate(values);
                addGeoPointToList(values[0].index, values[0].geopoint);
        }
        
        @Override
        protected Void doInBackground(Void... params) {
                run();
                return null;
        }

		private void run() {
			mState = STATE_RUNNING; 
			
			if(_addresses == null) return;
			
			try{			
			for (int i=0; i< _addresses.size() && isCancelled() == false; i++){
				// Indexes with no key or a null point are looked up again, so a rerun retries
				// earlier failures and skips resolved points.
				if(_addressPoint == null || _addressPoint.containsKey(i) == false || _addressPoint.get(i) == null){
					if(!TextUtils.isEmpty(_addresses.get(i))){
						getRealAddress(_addresses.get(i), i);
					}
				}
			}
			}catch(Exception e){}
		}

		/**
		 * Builds SimpleAdapter rows whose "title" is the concatenated address lines and whose
		 * "position" is the list index. Returns null on cancellation or on any exception, and an
		 * empty list for null input.
		 */
		protected List<Map<String, Object>> getAddressChoice(List<Address> address)
		{		
			List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();
			if (address == null) return lst;
			try{
				for (int i=0; i<address.size(); i++) 
				{
					if(this.isCancelled())return null;
					Address addr = address.get(i);
					StringBuilder sOut = new StringBuilder();
					for (int j=0; j<addr.getMaxAddressLineIndex(); j++) 
					{
						sOut.append(addr.getAddressLine(j));
					}
					Map<String, Object> temp = new HashMap<String, Object>();
					temp.put("title", sOut.toString());
					temp.put("position", i);
					lst.add(temp);
					try {
						Thread.sleep(50);
					} catch (Exception e) {
					}
					Thread.yield();
				}
			}catch(Exception e){
				lst = null;
			}
				return lst;
		}
		
		/**
		 * Shows the candidates as a single-choice dialog; picking a row publishes that candidate's
		 * point for index, and cancelling clears the candidate list.
		 */
		private void showMessage(final List<Address> address, final int index){
			AlertDialog alert = new AlertDialog.Builder(XoneMapViewOld.this)
			.setTitle(getResources().getString(R.string.address_choice))
			.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
		        @Override public void onCancel(DialogInterface dialog) 
		        {
					if(address != null){
						address.clear();
					}
					dialog.dismiss();
		        }
		    })
			.setSingleChoiceItems(
					new SimpleAdapter(
							XoneMapViewOld.this,
							getAddressChoice(address), 
							R.layout.simple_list_item_1,
							new String[]{"title"},
							new int[]{android.R.id.text1}
							),
					-1,
					new DialogInterface.OnClickListener(){
							  public void onClick(DialogInterface dialog, int which){
								  try {
									  AddressAsyncTask.this.publishProgress(new geoPointData(index, getPointFromAddress(address.get(which))));
									  dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							  }       
							}
							)
			.create();
			alert.show();
		}

		/**
		 * Runs on the UI thread through onProgressUpdate and returns early for an empty address. A
		 * missing description (null list or index out of range) is caught and becomes "NO INFO".
		 */
		private void showOverlay(int index, GeoPoint gp){
			String sAddr = _addresses.get(index);
			if(TextUtils.isEmpty(sAddr))return;
			
			String sDesc = null;
			try{
				sDesc = _descriptions.get(index);
			}catch(Exception e){
				
			}
			
			if(isCancelled())return;
			if(TextUtils.isEmpty(sDesc)) sDesc = "NO INFO";

			if(TextUtils.isEmpty(sAddr)){
				sAddr = "POS: " + gp.getLatitudeE6() / 1E6 + " , " + gp.getLongitudeE6() /1E6;
			}
				
			try{
				sDesc = _descriptions.get(index);
			}catch(Exception e){
				
			}

			if(isCancelled())return;
			if(TextUtils.isEmpty(sDesc)) sDesc = "NO INFO";
			OverlayItem overlayItem = new OverlayItem(gp, sAddr, sDesc);
			if (_itemizedOverlay == null)
			{
				Drawable drawable1 = getResources().getDrawable(R.drawable.marker);
				_itemizedOverlay = new MyItemizedOverlay(drawable1, _mapview);
				_mapview.getOverlays().add(_itemizedOverlay);
			}

			_itemizedOverlay.addOverlay(overlayItem);
			if(isCancelled())return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Thread.yield();
			}
		
		/**
		 * A point already stored at index wins and the new one is dropped; otherwise gp is stored,
		 * even when null, which records a failed lookup that the menu reports as not found.
		 */
		private void addGeoPointToList(int index, GeoPoint gp)
		{
			GeoPoint gpPoint = null;
			if(_addressPoint != null)
			{
				if(_addressPoint.size() > index){
					if(_addressPoint.get(index) != null){
						gpPoint = _addressPoint.get(index);
					}
				}
				if (gpPoint != null){
					showOverlay(index, gpPoint);
				}
				else
				{
					_addressPoint.put(index, gp);
					if (gp != null) showOverlay(index, gp);
				}
			}
		}
		

		/**
		 * Requests up to 5 matches with a blocking Geocoder call on the worker thread, checking
		 * for cancellation before and after it. Both branches publish the first match.
		 */
		private void getRealAddress(String sOriginal, int index)
		{
		  Geocoder geoCoder = new Geocoder(
			  getBaseContext(), Locale.getDefault());
		  if(TextUtils.isEmpty(sOriginal))return;
		  try 
		  {
			  if(isCancelled())return;
		    List<Address> addresses = geoCoder.getFromLocationName(sOriginal, 5);
			  if(isCancelled())return;
		    if (addresses.size() > 0) 
		    {
		    	if (addresses.size() > 1)
		    	{
		    		AddressAsyncTask.this.publishProgress(new geoPointData(index, getPointFromAddress(addresses.get(0))));
		    		return;
		    	}
		    	    AddressAsyncTask.this.publishProgress(new geoPointData(index, getPointFromAddress(addresses.get(0))));
					return;

		    }
		  } catch (Exception e) {}
		  // An exception or an empty result maps this index to null, which the menu actions
		  // report as not found.
		  AddressAsyncTask.this.publishProgress(new geoPointData(index, null));
		}
		
		public void setFinish(boolean finish) {
			this._finish = finish;
		}

		public boolean isFinish() {
			return _finish;
		}
		int mState;
		Handler mHandler;
		static final int STATE_DONE = 0;
		static final int STATE_RUNNING = 1;

	}
	/**
	 * Carries an index and its point from the worker thread to onProgressUpdate.
	 */
	public class geoPointData{
		public int index;
		public GeoPoint geopoint;
		public boolean isaddress;
		
		public geoPointData(int i, GeoPoint g){
			index = i;
			geopoint = g;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SETTINGS_ACTIVITY) {
			startActions();
		}
	}	

}
