/*
 * Shows a set of points of interest on a map, tracks the device position as a rotated arrow, and
 * hands navigation off to Google Maps. createView first resets everything through stopAll. It then
 * parses coordinate strings into _addressPoint, keyed by list index, registers location listeners
 * and calls startActions. startActions installs the overlays and starts AddressAsyncTask to
 * geocode entries that have no point. Each geocoded result reaches the UI thread through
 * onProgressUpdate, which stores it, widens the shared bounds and adds a marker; a double tap or
 * the end of the task zooms to those bounds. showPOIs and navigateToPOI share _lastShowPoi, so
 * navigation targets the point last cycled to.
 */
package com.pelvera.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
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
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.XonePackageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class XoneMapviewLayout extends MapView implements
		GestureDetector.OnGestureListener {

	/**
	 * Request code passed to startActivityForResult in navigateToPOI, so the activity can
	 * recognise the return from navigation.
	 */
	protected static final int NAVIGATION_ACTION = 10003;
	/**
	 * Scheme of the navigation URI; navigateToPOI appends ":q=" and the destination as "lat,lng".
	 */
	private static String NAVIGATION_URI = "google.navigation";
	/**
	 * Checked with XonePackageManager to choose between the navigation URI and a directions URL
	 * opened in the Maps activity below.
	 */
	private static String NAVIGATION_ACTIVITY = "com.google.android.maps.driveabout.app.NavigationActivity";
	private static String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";
	private static String GOOGLE_MAPS_ACTIVITY = "com.google.android.maps.MapsActivity";
	
	/**
	 * Called only on the first location fix after createView sets _FirstTime, with that fix's
	 * point.
	 */
	public interface OnCurrentPositionChangedListener {
		void OnCurrentPositionChanged(GeoPoint geopoint);
	}

	/**
	 * Progress payload of AddressAsyncTask: the list index of an address and its geocoded point,
	 * or null when the lookup found nothing.
	 */
	public class geoPointData {
		public int index;
		public GeoPoint geopoint;
		public boolean isaddress;
		public geoPointData(int index, GeoPoint geopoint) {
			this.index = index;
			this.geopoint = geopoint;
		}
	}
	
	/**
	 * One instance is registered with both the network and GPS providers; every fix updates
	 * _lastGeoPoint and the bearing that MapOverlay.draw reads.
	 */
	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			
			if (loc != null) {

				if (loc.hasBearing()) {
					// A fix without a bearing leaves the previous angle, so the arrow keeps its
					// last direction.
					_lastDirPoint = loc.getBearing();
					System.out.println(_lastDirPoint);
				}
				

				// Degrees are scaled to the microdegrees GeoPoint uses, so 41.38 becomes 41380000;
				// the int cast truncates toward zero.
				_lastGeoPoint = new GeoPoint((int) (loc.getLatitude() * 1E6),
						(int) (loc.getLongitude() * 1E6));

				try {
					// The camera pans only for the first fix or after _gotoPosition is set, and
					// the flag is cleared, so later fixes don't move the map.
					if (_gotoPosition || _FirstTime) {
						_mc.animateTo(_lastGeoPoint);
						_gotoPosition = false;
					}
					if (_FirstTime) {
						// Zooming and notifying happen once, because _FirstTime is cleared here.
						_mc.setZoom(16);
						_FirstTime = false;
						if (_currentPositionListener != null)
							_currentPositionListener.OnCurrentPositionChanged(_lastGeoPoint);
					}
				} catch (Exception e) {

				}
				// Redraw so MapOverlay moves the position arrow to the new fix.
				if (XoneMapviewLayout.this != null)
					XoneMapviewLayout.this.invalidate();
			}

		}

		@Override
		public void onProviderDisabled(String provider) {
			// Only the GPS provider clears this flag; disabling the network provider leaves it as
			// it is.
			if (TextUtils.equals(provider, LocationManager.GPS_PROVIDER))
				_bGPSProvider = false;
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	}


	/**
	 * Point per list index, from lstCoords or from geocoding; a null value means no coordinates
	 * were given or the lookup failed.
	 */
	private HashMap<Integer,GeoPoint> _addressPoint;
	/**
	 * Same list object passed to createView and handed to AddressAsyncTask; its indexes match
	 * _addressPoint keys.
	 */
	private ArrayList<String> _addressOriginal;
	private ArrayList<String> _addressSelected;
	private ArrayList<String> _descriptions;
	private LocationManager _lm;	
	private Drawable _marker;
	/**
	 * Bounds in microdegrees of points added by the geocoding task; they count as empty while max
	 * is below min.
	 */
	private int _maxLat;
	private int _minLat;
	private int _maxLong;
	private int _minLong;
	/**
	 * Counts failures to register GPS updates in startActions.
	 */
	private int _nErrors;
	private LocationListener _locationListener;
	private MyItemizedOverlay _itemizedOverlay;
	private Drawable _mypoint;
	private int _zoom;
	private MapController _mc = null;
	public boolean _FirstTime;
	/**
	 * Set to true so the next location fix recentres the map once.
	 */
	public boolean _gotoPosition;
	public boolean _autoRoute;
	private GeoPoint _lastGeoPoint;
	public float _lastDirPoint = 0f;
	private boolean _bGPSProvider;
	/**
	 * Index of the point last shown by showPOIs; navigateToPOI navigates to it.
	 */
	private int _lastShowPoi;
	private OnCurrentPositionChangedListener _currentPositionListener = null;
	private GestureDetector _gesture;
	private AddressAsyncTask _AsyncTask;
	
	public XoneMapviewLayout(Context context, String apiKey) {
			super(context, apiKey);
	}

	/**
	 * Undoes createView, so the view can be rebuilt and detaching releases the location listener.
	 * cancel(true) may interrupt the geocoding thread; the 50 ms sleep and yield give it a moment
	 * to observe cancellation before the lists it reads are cleared.
	 */
	private void stopAll() {

		if (_AsyncTask != null && !_AsyncTask.isFinish()) {
			try {
				_AsyncTask.cancel(true);
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Thread.yield();
		}

		try {
			if (_lm != null && _locationListener != null)
				_lm.removeUpdates(_locationListener);
		} catch (Exception e) {

		}

		try {
			if (_itemizedOverlay != null)
				_itemizedOverlay.clearOverlay();
		} catch (Exception e) {

		}

		// Clearing reaches the caller's lists, since _addressOriginal and _descriptions are the
		// objects passed to createView.
		if (_addressPoint != null)
			_addressPoint.clear();
		if (_descriptions != null)
			_descriptions.clear();
		if (_addressOriginal != null)
			_addressOriginal.clear();
		if (_addressSelected != null)
			_addressSelected.clear();

		_addressPoint = null;
		_descriptions = null;
		_addressOriginal = null;
		_addressSelected = null;
		_itemizedOverlay = null;
		_locationListener = null;
		_gesture = null;
		_lm = null;
		_mc = null;
		_marker = null;
		_mypoint = null;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAll();
	}

	/**
	 * Must run before any other use: it sets _mc through startActions and _gesture, which
	 * onTouchEvent calls. lstCoords, lstAddrs and lstDescriptions are parallel by index, and
	 * mHandler must be non-null when GPS is disabled.
	 */
	public void createView(Handler mHandler, Context context,
			ArrayList<String> lstCoords, ArrayList<String> lstAddrs,
			ArrayList<String> lstDescriptions, Drawable marker,
			Drawable mypoint, int zoom, boolean autoroute) {

		stopAll();

		_marker = marker;
		_mypoint = mypoint;
		_zoom = zoom;
		_FirstTime = true;
		_gotoPosition = false;
		_autoRoute = autoroute;
		// Bounds start inverted so the first setLimitPos sets all four values, and max >= min
		// later tells whether any point was added.
		_minLat = _minLong = Integer.MAX_VALUE;
		_maxLat = _maxLong = Integer.MIN_VALUE;

		_addressPoint = new HashMap<Integer,GeoPoint>();

		// Keys follow list positions 0..n-1, matching lstAddrs and lstDescriptions. An entry
		// without "##", or with an empty part beside it, stores null and is left for geocoding.
		if (lstCoords != null)
			for (int i = 0; i < lstCoords.size(); i++)
				_addressPoint.put(i, getPointFromXoneCoord(lstCoords.get(i)));
	
		// _descriptions is only assigned when addresses are given; otherwise it stays null from
		// stopAll.
		_addressOriginal = lstAddrs;

		if (_addressOriginal != null) {
			_addressSelected = new ArrayList<String>();
			_descriptions = lstDescriptions;
		}
		
		_lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		_locationListener = new MyLocationListener();

		_bGPSProvider = false;
		// Network updates with 0 ms and 0 m thresholds deliver every change and give an early
		// first fix; GPS updates are added in startActions.
		if (_lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			_lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
					_locationListener);
			_bGPSProvider = false;
		}

		if (!_lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Ask the handler to show the GPS configuration
			Message msg = mHandler.obtainMessage();
			// Sent only when the GPS provider is disabled; the handler must recognise what ==
			// START_GPS_CONFIG.
			msg.what = Utils.START_GPS_CONFIG;
			mHandler.sendMessage(msg);
		}

		// startActions reads _lm, _locationListener and _addressPoint, so it has to come after
		// they are set above.
		startActions(context);
		
		// This view is the gesture listener, but only the double-tap listener below acts.
		_gesture = new GestureDetector(this);

		_gesture.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Frames all geocoded points: latitudes 41000000..42000000 give a span of 1000000
				// centred at 41500000. Nothing happens while the bounds are still inverted.
				if (_maxLat >= _minLat) {
				_mc.zoomToSpan(Math.abs(_maxLat - _minLat), Math.abs(_maxLong
						- _minLong));
				_mc.animateTo(new GeoPoint((_maxLat + _minLat) / 2,
						(_maxLong + _minLong) / 2));
				}
				return false;
			}
		});

	}

	/**
	 * Always returns true, so touches are routed to this view's onTouchEvent, and asks the parent
	 * chain not to intercept the rest of the gesture, so drags reach the map.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		this.getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}

	public void setOnCurrentPositionChangedListener(
			OnCurrentPositionChangedListener listener) {
		_currentPositionListener = listener;
	}

	/**
	 * Last fix received, or null before any fix arrives.
	 */
	public GeoPoint getMyPosition() {
		return _lastGeoPoint;
	}

	/**
	 * Null when createView hasn't run, the index has no entry or the entry was never located.
	 */
	public GeoPoint getPOI(int pos) {
		GeoPoint geo = null;
		try {
			if ( _addressPoint != null)
			{
				if ( _addressPoint.size() == 0 )
					geo = null;
				else if ( !_addressPoint.containsKey(pos) )
					geo = null;
				else
					geo = _addressPoint.get(pos);
			}
		} catch (Exception e) {
			System.out.println("showPOIs: " + e.getMessage());
		}
		return geo;
	}

	/**
	 * Removes every MapRouteOverlay; i-- after a removal keeps the index on the element that
	 * shifted into the freed slot.
	 */
	public void cleanRoute() {
		try {
			List<Overlay> lst = this.getOverlays();
			if (lst != null)
			{
				for (int i = 0; i < lst.size(); i++)
				{
					if (lst.get(i) instanceof MapRouteOverlay)
					{
						if (lst.get(i) instanceof MapRouteOverlay)
							lst.remove(i--);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Frames two points by their latitude and longitude differences, centred on the midpoint; _mc
	 * must already be set by createView.
	 */
	public void fixInView(GeoPoint gpfrom, GeoPoint gpto) {
		int maxLat = Math.max(gpfrom.getLatitudeE6(), gpto.getLatitudeE6());
		int maxLong = Math.max(gpfrom.getLongitudeE6(), gpto.getLongitudeE6());
		int minLat = Math.min(gpfrom.getLatitudeE6(), gpto.getLatitudeE6());
		int minLong = Math.min(gpfrom.getLongitudeE6(), gpto.getLongitudeE6());
		_mc.zoomToSpan(Math.abs(maxLat - minLat), Math.abs(maxLong - minLong));
		_mc.animateTo(new GeoPoint((maxLat + minLat) / 2,
				(maxLong + minLong) / 2));
	}

	public void gotoMyPosition() {
		if (_lastGeoPoint != null) {
			_mc.setZoom(16);
			_mc.animateTo(_lastGeoPoint);
		}
	}
	
	
	/**
	 * Returns true only when a located point exists at pos, after zooming to level 16 centred on
	 * it.
	 */
	public boolean gotoPois(int pos)
	{
		GeoPoint gp;
		boolean bretval = false;
		
		try {
			if ( _addressPoint != null )
			{
				if ( _addressPoint.size() == 0 )
					return false;

				if ( !_addressPoint.containsKey(pos) )
					return false;

				gp = _addressPoint.get(pos);

				if ( gp != null )
				{
					_mc.setZoom(16);
					_mc.animateTo(gp);
					bretval = true;
				}
			}
					
		} catch (Exception e) {
			System.out.println("showPOIs: " + e.getMessage());
			bretval = false;
		}
		
		return bretval;
	} 

	/**
	 * The title falls back to "POS: lat , long" in degrees, so 41380000 becomes 41.38; the snippet
	 * falls back to "NO INFO". The marker overlay is created and attached on first use.
	 */
	private void showOverlay(int index, GeoPoint geopoint, String sAddr,
			String sDescription) {

		String sDesc = TextUtils.isEmpty(sDescription) ? "NO INFO"
				: sDescription;
		String sAddress = TextUtils.isEmpty(sAddr) ? "POS: "
				+ (geopoint.getLatitudeE6() / 1E6) + " , "
				+ (geopoint.getLongitudeE6() / 1E6) : sAddr;
		OverlayItem overlayItem = new OverlayItem(geopoint, sAddress, sDesc);

		if (_itemizedOverlay == null) {
			_itemizedOverlay = new MyItemizedOverlay(_marker, this);
			this.getOverlays().add(_itemizedOverlay);
		}

		_itemizedOverlay.addOverlay(overlayItem);

		try {
			// Runs on the calling thread, so startActions pauses 50 ms per point it shows.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		Thread.yield();
	}

	/**
	 * Re-fetches the controller, requests GPS updates, rebuilds the overlay list and starts
	 * geocoding the addresses.
	 */
	public void startActions(Context context) {
		_mc = this.getController();
		this.setBuiltInZoomControls(true);
		_mc.setZoom(_zoom);

		try {
			// A failure is only counted in _nErrors; _bGPSProvider is set to true either way.
			_lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					_locationListener);
		} catch (Exception e) {
			_nErrors++;
			e.printStackTrace();
		}
		_bGPSProvider = true;

		MapOverlay mapOverlay = new MapOverlay();
		
		List<Overlay> listOfOverlays = this.getOverlays();
		
		// Clearing drops earlier route and marker overlays; MapOverlay goes first, so the marker
		// overlay created by showOverlay is added after it.
		listOfOverlays.clear();
		listOfOverlays.add(mapOverlay);

		if ( _addressPoint != null && _addressPoint.size()>0 )
		{
			// Assumes keys 0..size-1 as createView builds them; entries without a point get their
			// marker later from the geocoding task.
			for ( int i = 0; i < _addressPoint.size(); i++ )
			{
				GeoPoint gp = _addressPoint.get(i);
				if ( gp != null )
				{
					String sAddrs = null;
					String sDesc = null;
					if ( _addressOriginal != null && _addressOriginal.size() > i )
						sAddrs = _addressOriginal.get(i);
					if ( _descriptions != null && _descriptions.size() > i )
						sDesc = _descriptions.get(i);
					showOverlay(i,gp,sAddrs,sDesc);
				}
			}
		}
		
		if (_addressOriginal != null) {

			// The task is kept in _AsyncTask so stopAll can cancel it; it geocodes only indexes
			// whose point is missing.
			if (_addressOriginal.size() > 0)
				_AsyncTask= (AddressAsyncTask) new AddressAsyncTask(context, _addressOriginal)
						.execute();
		}
	}

	// Coordinates come as "latitude##longitude"
	private GeoPoint getPointFromXoneCoord(String sCoord) {
		// "41.38##2.17" gives (41380000, 2170000). Without the separator, or with an empty part
		// beside it, the result is null. A non-numeric part throws NumberFormatException out of
		// createView.
		GeoPoint gp = null;
		if (sCoord != null){
			
			int sep = sCoord.indexOf("##");
			if (sep > 0 && sep < sCoord.length() - 2) {

				Double lat = Double.valueOf(sCoord.substring(0, sep));
				Double lng = Double.valueOf(sCoord.substring(sep+2, sCoord.length()));
				
				gp = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			}
			
		}
		
		return gp;
	}
	
	/**
	 * Draws the device position as a navigation arrow rotated by the last bearing and centred on
	 * the projected point.
	 */
	class MapOverlay extends Overlay {
		
		private void DrawPOI(Canvas canvas, MapView mapv) {
			if (_addressOriginal != null)
				if (_addressPoint != null)
					for (int i = 0; i < _addressOriginal.size(); i++) {
						try {
							GeoPoint geopoint = _addressPoint.get(i);
							if (geopoint != null) {
								Point screenPts = new Point();
								mapv.getProjection().toPixels(geopoint,
										screenPts);
								Bitmap bmp = BitmapFactory.decodeResource(
										getResources(),
										Res.getId(mapv.getContext().getPackageName(),"drawable", "spinball"));
								Bitmap bmpscaled = Bitmap
										.createScaledBitmap(bmp, 12, 12, true);
								canvas.drawBitmap(bmpscaled,
										screenPts.x - bmpscaled.getWidth() / 2,
										screenPts.y - bmpscaled.getHeight() / 2,
										null);
							}
						} catch (Exception e) {

						}
					}
		}

		/**
		 * Rotates about the bitmap's centre. When a new bitmap results, the source is recycled, so
		 * callers must not reuse b; for 0 degrees or null the input is returned unchanged.
		 */
		public Bitmap rotate(Bitmap b, float degrees) {
			if (degrees != 0 && b != null) {
				Matrix m = new Matrix();
				m.setRotate(degrees, (float) b.getWidth() / 2,
						(float) b.getHeight() / 2);
				try {
					Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
							b.getHeight(), m, true);
					if (b != b2) {
						b.recycle();
						b = b2;
					}
				} catch (OutOfMemoryError ex) {
					throw ex;
				}
			}
			return b;
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow);

			if (_lastGeoPoint != null) {

				Point screenPts = new Point();

				mapView.getProjection().toPixels(_lastGeoPoint, screenPts);
								
				// The "navigation" drawable is looked up by name in the app's package on every
				// draw.
				Bitmap bmp = BitmapFactory.decodeResource(
						getResources(),
						Res.getId(mapView.getContext().getPackageName(),
								"drawable",
								"navigation"));
				
				Bitmap bmpnew = rotate(bmp, _lastDirPoint);
				
				// Scaled to 32x32 and offset by half its size (16 px), so the arrow's centre sits
				// on the position.
				Bitmap bmpscaled = Bitmap.createScaledBitmap(bmpnew, 32, 32,
						true);

				canvas.drawBitmap(bmpscaled,
						screenPts.x - bmpscaled.getWidth() / 2,
						screenPts.y - bmpscaled.getHeight() / 2, null);
			}

			// Returning true asks the map to keep calling draw for this overlay.
			return true;
		}
	}

	/**
	 * Geocodes addresses on a background thread. Each result is published and then handled on the
	 * UI thread, where it is stored, widens the bounds and gets a marker. The constructor resets
	 * the bounds, so they cover only this run's points.
	 */
	public class AddressAsyncTask extends AsyncTask<Void, geoPointData, Void> {

		private Context _context = null;

		private ArrayList<String> _addresses = null;

		private Boolean _isSelectItem;
		/**
		 * Becomes true in onCancelled or onPostExecute; stopAll reads it to decide whether to
		 * cancel.
		 */
		private boolean _finish;
		static final int STATE_DONE = 0;
		static final int STATE_RUNNING = 1;
		int mState;

		public AddressAsyncTask(Context context,
				ArrayList<String> addresses) {
			_addresses = addresses;
			_context = context;
			setFinish(false);
			_minLong = Integer.MAX_VALUE;
			_minLat = Integer.MAX_VALUE;
			_maxLong = Integer.MIN_VALUE;
			_maxLat = Integer.MIN_VALUE;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			setFinish(true);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The bounds cover only addresses geocoded by this task. Entries that came with
			// coordinates are skipped in run and never reach setLimitPos. With none geocoded the
			// bounds are still empty and the camera stays where it is.
			if (_maxLat >= _minLat) {
			_mc.zoomToSpan(Math.abs(_maxLat - _minLat), Math.abs(_maxLong
					- _minLong));
			_mc.animateTo(new GeoPoint((_maxLat + _minLat) / 2,
					(_maxLong + _minLong) / 2));
			}
			setFinish(true);
		}

		@Override
		protected void onProgressUpdate(geoPointData... values) {
			super.onProgressUpdate(values);
			// getRealAddress publishes one value per call, so only the first element is handled.
			addGeoPointToList(values[0].index, values[0].geopoint);
		}

		@Override
		protected Void doInBackground(Void... params) {
			run();
			return null;
		}

		/**
		 * Visits each index in order, checking cancellation first, and geocodes only entries
		 * without a point that have a non-empty address. Any exception ends the loop without a
		 * result.
		 */
		private void run() {
			mState = STATE_RUNNING;
			try {
				if (_addresses != null) {

					for (int i = 0; i < _addresses.size(); i++) {
						if (this.isCancelled())
							break;
						if (needsPoint(i)) {
							 if
							 (!TextUtils.isEmpty( _addresses.get(i)))
								 getRealAddress(_context, _addresses.get(i),i);
						}
					}

				}
			} catch (Exception e) {
			}
		}

		protected List<Map<String, Object>> getAddressChoice(
				List<Address> address) {
			List<Map<String, Object>> listaddress = new ArrayList<Map<String, Object>>();

			if (address != null) {

				try {

					for (int i = 0; i < address.size(); i++) {

						if (this.isCancelled())
							return null;

						Address add = address.get(i);
						StringBuilder sOut = new StringBuilder();

						for (int e = 0; e < add.getMaxAddressLineIndex(); e++) {
							sOut.append(add.getAddressLine(e));
						}

						Map<String, Object> temp = new HashMap<String, Object>();
						temp.put("title", sOut.toString());
						temp.put("position", i);
						listaddress.add(temp);

						try {
							// Let this Thread sleep for a little while
							Thread.sleep(50);
						} catch (Exception e) {
						}

						Thread.yield();

					}

				} catch (Exception e) {
					return null;
				}
			}

			return listaddress;

		}

		private void showMessage(List<Address> address, int index) {

		}

		/**
		 * Runs on the UI thread through onProgressUpdate. The address comes from the task's list
		 * and entries with an empty address get no marker; a missing or out-of-range description
		 * becomes "NO INFO". It returns early once cancelled.
		 */
		private void showOverlay(int index, GeoPoint geopoint) {

			String sAddr = _addresses.get(index);
			if ( !TextUtils.isEmpty(sAddr) )
			{
				String sDescription = null;
				
				try
				{
					sDescription = _descriptions.get(index);
				}
				catch (Exception e)
				{}
				
				if ( isCancelled() )
					return;
				
				String sDesc = TextUtils.isEmpty(sDescription) ? "NO INFO"
						: sDescription;
				String sAddress = TextUtils.isEmpty(sAddr) ? "POS: "
						+ (geopoint.getLatitudeE6() / 1E6) + " , "
						+ (geopoint.getLongitudeE6() / 1E6) : sAddr;
				
				try
				{
					sDescription = _descriptions.get(index);
				}
				catch (Exception e)
				{}
				
				if ( isCancelled() )
					return;

				sDesc = TextUtils.isEmpty(sDescription) ? "NO INFO"
						: sDescription;
				
				OverlayItem overlayItem = new OverlayItem(geopoint, sAddress, sDesc);

				if (_itemizedOverlay == null) {
					_itemizedOverlay = new MyItemizedOverlay(_marker, XoneMapviewLayout.this);
					XoneMapviewLayout.this.getOverlays().add(_itemizedOverlay);
				}

				_itemizedOverlay.addOverlay(overlayItem);

				if ( !isCancelled() )
					
				{
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					Thread.yield();
				}
			}
			
		}

		/**
		 * True when there is no point map, no entry for i, or a null entry, so failed lookups are
		 * retried on a later run.
		 */
		private synchronized boolean needsPoint(int i) {
			return _addressPoint == null || !_addressPoint.containsKey(i)
					|| _addressPoint.get(i) == null;
		}

		/**
		 * Widens the bounds: from the inverted start, the point (41380000, 2170000) sets both min
		 * and max to those values.
		 */
		private void setLimitPos(GeoPoint geopoint) {
			try {
				_maxLat = Math.max(geopoint.getLatitudeE6(), _maxLat);
				_maxLong = Math.max(geopoint.getLongitudeE6(), _maxLong);
				_minLat = Math.min(geopoint.getLatitudeE6(), _minLat);
				_minLong = Math.min(geopoint.getLongitudeE6(), _minLong);
			} catch (Exception e) {
			}
		}

		/**
		 * An index that already holds a point keeps it, and that point gets the bounds and marker;
		 * the new value is ignored. Otherwise the new value is stored, even null, so a failed
		 * lookup leaves a null entry and no marker.
		 */
		private synchronized void addGeoPointToList(int index, GeoPoint geopoint) {

			if (_addressPoint != null) {

				GeoPoint gp = null;
				if (_addressPoint.size() > index
						&& _addressPoint.get(index) != null)
					gp = _addressPoint.get(index);

				if (gp != null) {
					setLimitPos(gp);
					showOverlay(index, gp);
				} else {
					_addressPoint.put(index, geopoint);
					if (geopoint == null)
						return;
					setLimitPos(geopoint);
					showOverlay(index, geopoint);
				}

			}

		}

		private GeoPoint getPointFromAddress(Address addr) {
			GeoPoint geopoint = new GeoPoint((int) (addr.getLatitude() * 1E6),
					(int) (addr.getLongitude() * 1E6));
			return geopoint;
		}

		/**
		 * Asks the Geocoder for up to 5 matches and publishes the first. A null or empty list, or
		 * an IOException, publishes null for the index, and cancellation before or after the
		 * blocking lookup publishes nothing.
		 */
		@SuppressWarnings("deprecation")
		private void getRealAddress(Context context, String sDesc, int index) {

			Geocoder mGeocoder = new Geocoder(context, Locale.getDefault());

			if (!TextUtils.isEmpty(sDesc)) {
				try {
					if (isCancelled())
						return;

					List<Address> address = mGeocoder
							.getFromLocationName(sDesc,5);

					if (isCancelled())
						return;

					if (address != null)
						if (address.size() > 0) {
							if (address.size() > 1)
								publishProgress(new geoPointData(index,
										getPointFromAddress(address.get(0))));
							else
								publishProgress(new geoPointData(index,
										getPointFromAddress(address.get(0))));
							return;
						}

				} catch (IOException e) {
				}
				publishProgress(new geoPointData(index, null));
			}
		}

		public void setFinish(boolean _finish) {
			this._finish = _finish;
		}

		/**
		 * Read by stopAll before cancelling.
		 */
		public boolean isFinish() {
			return _finish;
		}

	}
	
	/**
	 * The gesture detector sees each event first so double taps are caught, then MapView handles
	 * panning; _gesture is null until createView runs.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		_gesture.onTouchEvent(e);
		return super.onTouchEvent(e);
	}

	/**
	 * The plain gesture callbacks all return false and do nothing; only the double-tap listener in
	 * createView acts.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * Navigates from the current fix to the point at _lastShowPoi, after zooming the map to it. A
	 * point at 41380000, 2170000 becomes the destination "41.38,2.17". Without a fix, points or a
	 * located target, a toast is shown instead.
	 */
	public void navigateToPOI(MapActivity act)
	{
		try
		{

		if ( _addressPoint != null && _addressPoint.size() != 0 )
		{
			if ( _lastGeoPoint == null )
				Toast.makeText(act, act.getString(R.string.nogpsfound), Toast.LENGTH_LONG).show();
			else
			{
				// Wraps to 0 once the index reaches the point count, so this targets the point last
				// shown by showPOIs, or index 0 before any call.
				if ( _lastShowPoi < 0 || _lastShowPoi >= getPoiCount() )
					_lastShowPoi = 0;

				GeoPoint gp = _addressPoint.get(_lastShowPoi);
				
				if ( gp != null )
				{
					_mc.setZoom(16);
					_mc.animateTo(gp);
					String sDestination = (gp.getLatitudeE6() / 1E6) + "," + (gp.getLongitudeE6() / 1E6);
					Intent intent = null; 
					// When the navigation activity is present its URI gets only the destination;
					// otherwise a directions URL with source and destination is opened in the Maps
					// activity.
					if (XonePackageManager.getInstalledApps(act, GOOGLE_MAPS_PACKAGE, NAVIGATION_ACTIVITY) == true) {
						intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(NAVIGATION_URI + ":q=" + sDestination));
					}
				    else {
				        String sSource = (_lastGeoPoint.getLatitudeE6() / 1E6) + "," + (_lastGeoPoint.getLongitudeE6() / 1E6);
			        	intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + sSource + "&daddr=" + sDestination));
			        	intent.setClassName(GOOGLE_MAPS_PACKAGE, GOOGLE_MAPS_ACTIVITY);
				    }
					act.startActivityForResult(intent, NAVIGATION_ACTION);
				}
				else
					Toast.makeText(act, act.getString(R.string.noaddrfound) + _addressOriginal.get(_lastShowPoi) , Toast.LENGTH_LONG).show();
					
			}
		}
		else
			Toast.makeText(act, act.getString(R.string.nodestfound), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			System.out.println("navigateToPOI: " + e.getMessage());
		}
	}
	
	/**
	 * The larger of the point count and the address count, so cycling also reaches addresses that
	 * have no entry in the map: 3 coordinates and 5 addresses give 5.
	 */
	private int getPoiCount() {
		int n = _addressPoint.size();
		if (_addressOriginal != null && _addressOriginal.size() > n)
			n = _addressOriginal.size();
		return n;
	}

	/**
	 * The index is advanced before showing, and it starts at 0, so the first call shows index 1;
	 * with three points calls show 1, 2, 0, 1. A missing point shows a toast with its address.
	 */
	public void showPOIs(MapActivity act) {
		GeoPoint gp;
		
		try
		{
		if ( _addressPoint != null )
		{
			if ( _addressPoint.size() == 0 )
				return;

			_lastShowPoi++;
			
			if ( _lastShowPoi >= getPoiCount() )
				_lastShowPoi = 0;

			gp = _addressPoint.get(_lastShowPoi);
			
			if ( gp != null )
			{
				_mc.setZoom(16);
				_mc.animateTo(gp);
			}
			else
				Toast.makeText(act, "No se encontró localizacón para la dirección:\n" + _addressOriginal.get(_lastShowPoi) , Toast.LENGTH_LONG).show();
				
		}
		} catch (Exception e) {
			System.out.println("showPOIs: " + e.getMessage());
		}
	}
}
