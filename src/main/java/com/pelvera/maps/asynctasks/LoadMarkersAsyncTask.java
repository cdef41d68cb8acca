/*
 * Loads the records of a data collection off the UI thread and turns each one into a map marker
 * and an entry in a points-of-interest list adapter. doInBackground reads from the collection's
 * property XML which fields hold the address, latitude, longitude, description and icon. It then
 * clears and loads the collection and builds a MarkerData per record, taking coordinates from the
 * latitude/longitude fields or, failing that, by geocoding the address. Built records are
 * published in batches of up to six, or sooner once 500 ms pass, and onProgressUpdate adds them to
 * the GoogleMap and the adapter on the UI thread. onPostExecute locks or unlocks the drawer
 * depending on whether the adapter has entries and, on a first load, zooms to the collected
 * coordinates.
 */
package com.pelvera.maps.asynctasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.PoisListAdapter;
import com.pelvera.maps.XoneMapsViewEmbed;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.StringUtils;

/**
 * Progress values are PublishObject batches; the Boolean result is true only when loading ran to
 * the end without an exception.
 */
public class LoadMarkersAsyncTask extends AsyncTask<Void, LoadMarkersAsyncTask.PublishObject, Boolean> {

	private XoneMapsViewEmbed mParentView;
	private PoisListAdapter mPoisListAdapter;
	private GoogleMap mMap;
	private IXoneAndroidApp _app;
	private IXoneCollection _dataColl;
	/**
	 * Filled in the background with each located record's coordinates and read by onPostExecute
	 * for the zoom; records without a location are not added.
	 */
	private ArrayList<LatLng> lstLatLng;
	/**
	 * These field names are filled by doInBackground from the collection properties before any
	 * record is read, and the loading helpers depend on them being set first.
	 */
	private String _propAddr;
	private String _propLat;
	private String _propLong;
	/**
	 * Every matching description prop node; addDescription reads one field per node.
	 */
	private XmlNodeList _propDesc;
	private String _propMarkerIcon;
	private boolean bIsFirstLoad = false;

	/**
	 * Geocoding request prefix shared by all instances; it is built once from the manifest API key
	 * and reused, with the encoded address appended per request.
	 */
	private static String sGeocoderJsonHttpsUrl = null;

	/**
	 * Per-record result handed from the background thread to the UI thread; sGoogleMarkerId is set
	 * only after onProgressUpdate has added the marker.
	 */
	public static class MarkerData {

		public IXoneObject mDataObject;
		public LatLng location;
		public String address;
		public String description; // Multiline description.
		public File fMarkerIcon; // Null or not.
		public String sGoogleMarkerId;
	}

	/**
	 * Wraps one MarkerData in a progress batch; onProgressUpdate skips null entries in a batch.
	 */
	public static class PublishObject {

		MarkerData mMarkerData;
	}

	public LoadMarkersAsyncTask(XoneMapsViewEmbed mParentView,
			PoisListAdapter mPoisListAdapter,
            IXoneAndroidApp app, IXoneCollection dataColl,
			GoogleMap map,
			boolean bIsFirstLoad) {

		this.mParentView = mParentView;
		this.mPoisListAdapter = mPoisListAdapter;
		this.mMap = map;
		this._app = app;
		this._dataColl = dataColl;
		this.lstLatLng = new ArrayList<LatLng>();
		this.bIsFirstLoad = bIsFirstLoad;
	}

	/**
	 * Returns the first nLength entries of mValues; nLength must not exceed mValues.length or
	 * arraycopy throws.
	 */
	private static PublishObject[] copyOf(PublishObject[] mValues, int nLength) {

		PublishObject[] vOut = new PublishObject[nLength];
		System.arraycopy(mValues, 0, vOut, 0, vOut.length);
		return vOut;
	}

	/**
	 * True only when check-owner is on (default true) and the collection has an owner whose object
	 * id string is empty. A failure reading check-owner is logged and treated as on, and a failure
	 * reading the id gives false.
	 */
	private static boolean checkIfNewContentObject(IXoneCollection mDataCollection) {

		boolean bOut = false;
		if (mDataCollection != null) {

			try {

				boolean checkOwner = StringUtils
						.ParseBoolValue(mDataCollection
								.CollPropertyValue("check-owner"), true);

				if (!checkOwner)
					return bOut;

			} catch (Exception ex1) {

				ex1.printStackTrace();
			}

			if (mDataCollection.getOwnerObject() != null) {

				try {
					bOut = TextUtils.isEmpty(mDataCollection.getOwnerObject()
							.GetObjectIdString());
				} catch (Exception ex6) {
					bOut = false;
				}
			}
		}

		return bOut;
	}

	/**
	 * Loads the collection unless it is already full, its owner is new, or manual-load is set. It
	 * then builds and publishes one MarkerData per item in index order and stops early when
	 * cancelled.
	 */
	private void loadItemsWithLoadAll(IXoneCollection mDataCollection) throws Exception {

		if (!mDataCollection.getFull() && !checkIfNewContentObject(mDataCollection)) {

			boolean manualLoad = StringUtils.ParseBoolValue(
					mDataCollection
							.CollPropertyValue("manual-load"), false);

			if (!manualLoad) {

				mDataCollection.LoadAll();
			}
		}

		long n = mDataCollection.getCount();

		int index = 0;
		final int MAX_TIMEWAIT = 500; // Milliseconds.
		long startTime = Calendar.getInstance().getTimeInMillis();

		// Six slots, so a batch holds at most six items: index runs 0..5, and reaching index 5
		// forces a publish.
		PublishObject[] mValues = new PublishObject[6];
		Arrays.fill(mValues, null);

		for (int i = 0; i < n; i++) {

			mValues[index] = new PublishObject();

			MarkerData mData = new MarkerData();
			mData.mDataObject = mDataCollection.get(i);
			// Address vs Latitude,Longitude.

			findLocationByLatitudeLongitude(mData);
			if (mData.location == null) {

				findLocationByAddress(mData);
			}
			addMarkerIcon(mData);
			addDescription(mData);

			mValues[index].mMarkerData = mData;
			long currentTime = Calendar.getInstance().getTimeInMillis();

			// Publishes when half a second has passed since the last publish or the batch is full.
			// For example, with fast items, items 0-5 go out as one batch of six, while a slow
			// geocoded item can flush a batch of one.
			if (currentTime - startTime > MAX_TIMEWAIT
					|| index >= 5) {
				// We should publish here...

				startTime = Calendar.getInstance().getTimeInMillis();
				// A copy is published because the array is cleared and reused right after, while
				// the UI thread reads the batch later.
				publishProgress(copyOf(mValues, index + 1));

				// Set all markers to null.
				index = 0;
				Arrays.fill(mValues, null);

			} else
				index++;

			// Only items with a location count for zoomToCoverAllMarkers.
			if (mData.location != null)
				lstLatLng.add(mData.location);

			if (isCancelled())
				return;
		} // end for.

		// Flushes what remains: slots 0..index-1 are filled and slot index is null, so index + 1
		// entries are copied and the null one is skipped on the UI side; index 0 means nothing is
		// pending.
		try {
			if (!isCancelled())
				if (index > 0)
					publishProgress(copyOf(mValues, index + 1));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	} // end loadItemsWithLoadAll.

	// Loading methods.
	private void findLocationByLatitudeLongitude(MarkerData mData) throws Exception {

		// The address field is always copied so findLocationByAddress can fall back to it. A
		// location is set only when both coordinate fields are configured and both values are
		// non-zero, so a stored latitude of exactly 0 leaves the record to the address path.
		IXoneObject mDataObject = mData.mDataObject;

		mData.address = mDataObject.GetRawStringField(_propAddr);

		if (!TextUtils.isEmpty(_propLat)
				&& !TextUtils.isEmpty(_propLong)) {

			Double nLatitude = mDataObject.GetDblVal(_propLat);
			Double nLongitude = mDataObject.GetDblVal(_propLong);

			if (nLatitude != 0 && nLongitude != 0)
				mData.location = new LatLng(nLatitude, nLongitude);
		}
	}

	/**
	 * A non-empty address that cannot be geocoded throws, which aborts the whole load and surfaces
	 * the message through doInBackground's error box; an empty address leaves the record without a
	 * location.
	 */
	private void findLocationByAddress(MarkerData mData) {

		if (!TextUtils.isEmpty(mData.address)) {

			mData.location = getLatLngWithGeocoder(mData.address);
			if (mData.location == null)
				throw new NullPointerException(
						"Error, cannot find coordinates for address " + mData.address);
		} else {

			mData.location = null;
		}
	}

	/**
	 * Resolves the icon field's value to an absolute path with Utils.getAbsolutePath; whether that
	 * file exists is only checked on the UI thread.
	 */
	private void addMarkerIcon(MarkerData mData) throws Exception {

		if (!TextUtils.isEmpty(_propMarkerIcon)) {

			final String sIconName = StringUtils.SafeToString(mData.mDataObject
					.GetRawStringField(_propMarkerIcon));
			final String sMarkerPath = Utils.getAbsolutePath(
					_app.appData().getApplicationName(), _app.appData()
							.getAppPath(), sIconName, false,
					2);

			if (!TextUtils.isEmpty(sMarkerPath))
				mData.fMarkerIcon = new File(sMarkerPath);
		}
	}

	/**
	 * Joins one field per description prop with newlines, e.g. fields holding "Shop" and "Open
	 * 9-5" become "Shop\nOpen 9-5"; with no description props the text is empty.
	 */
	private void addDescription(MarkerData mData) throws Exception {

		StringBuilder nDesc = new StringBuilder();
		for (int j = 0; j < _propDesc.count(); j++) {

			if (nDesc.length() > 0)
				nDesc.append("\n");

			String sField = XmlUtils.GetNodeAttr(_propDesc.get(j), "name");
			nDesc.append(mData.mDataObject.GetRawStringField(sField));
		}

		mData.description = nDesc.toString();
	}

	/**
	 * Uses the platform Geocoder when it is present on Gingerbread or later, and the HTTP
	 * geocoding service otherwise. An IOException from Geocoder yields null, and only the first
	 * match is used.
	 */
	private LatLng getLatLngWithGeocoder(String sAddress) {
		LatLng mOutLatLng = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				if (!Geocoder.isPresent())
					mOutLatLng = getLatLngWithGeocoderHttpRequest(sAddress);
				else {
					Geocoder geoCoder = new Geocoder(this.mParentView
							.getContext());
					List<Address> lstAddresses = geoCoder.getFromLocationName(
							sAddress, 1);

					if (lstAddresses != null && lstAddresses.size() != 0) {
						Address location = lstAddresses.get(0);
						mOutLatLng = new LatLng(location.getLatitude(), location
								.getLongitude());
					}
				}
			} else {
				mOutLatLng = getLatLngWithGeocoderHttpRequest(sAddress);
			}
		} catch (IOException ex2) {
			ex2.printStackTrace();
		}

		return mOutLatLng;
	}

	private LatLng getLatLngWithGeocoderHttpRequest(String sAddress) {
		LatLng mOutLatLng = null;
		// Built once per process from the API key in the application's manifest meta-data; if the
		// package cannot be found, the method returns null without caching anything.
		if (TextUtils.isEmpty(LoadMarkersAsyncTask.sGeocoderJsonHttpsUrl)) {
			Context mContext = mParentView.getContext();
			int FLAGS = PackageManager.GET_META_DATA;
			PackageManager pm = mContext.getPackageManager();
			ApplicationInfo mApplicationInfo;
			try {
				mApplicationInfo = pm.getApplicationInfo(mContext
						.getPackageName(), FLAGS);
			} catch (PackageManager.NameNotFoundException ex1) {
				ex1.printStackTrace();
				return null;
			}
			Bundle mBundle = mApplicationInfo.metaData;
			String sApiKey = (String) mBundle.get("xone.browser.apikey");

			LoadMarkersAsyncTask.sGeocoderJsonHttpsUrl = "https://maps.googleapis.com/maps/api/geocode/json?key="
					+ sApiKey + "&address=";
		}

		if (TextUtils.isEmpty(LoadMarkersAsyncTask.sGeocoderJsonHttpsUrl))
			return mOutLatLng;

		InputStream is = null;
		HttpsURLConnection mConnection = null;
		String sCharset = "UTF-8";
		InputStreamReader is_reader = null;
		BufferedReader reader = null;
		try {
			// The address is user data, encode it as a query parameter value.
			final String sUrl = LoadMarkersAsyncTask.sGeocoderJsonHttpsUrl
					+ URLEncoder.encode(sAddress, sCharset);

			URL url = new URL(sUrl);
			mConnection = (HttpsURLConnection) url.openConnection();
			mConnection.setDoOutput(false);

			mConnection.setRequestProperty("Accept-Charset", sCharset);
			mConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=" + sCharset);

			is = mConnection.getInputStream();

			int nStatus = mConnection.getResponseCode();
			// Accepts 200 through 300 inclusive.
			if (nStatus >= 200
					&& nStatus <= 300) {

				is_reader = new InputStreamReader(is);
				reader = new BufferedReader(is_reader);
				StringBuilder sResult = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sResult.append(line);
					sResult.append('\n');
				}

				JSONObject mJsonResponse = new JSONObject(sResult.toString());
				String sStatus = mJsonResponse.getString("status");

				// Any status other than OK, compared case-insensitively, yields null; with OK, the
				// lat and lng of the first result's geometry.location become the coordinates.
				if (!TextUtils.isEmpty(sStatus)
						&& (sStatus.compareToIgnoreCase("OK") == 0)) {

					JSONArray mResults = mJsonResponse
							.getJSONArray("results");
					// We only read the first result.
					JSONObject mFirstResult = mResults.getJSONObject(0);
					JSONObject mFirstResultGeometry = mFirstResult
							.getJSONObject("geometry");
					JSONObject mFirstResultLocation = mFirstResultGeometry
							.getJSONObject("location");

					mOutLatLng = new LatLng(mFirstResultLocation
							.getDouble("lat"), mFirstResultLocation
							.getDouble("lng"));

					return mOutLatLng;
				} else {
					return mOutLatLng;
				}
			}

		} catch (IOException ex2) {
			ex2.printStackTrace();
		} catch (JSONException ex3) {
			ex3.printStackTrace();
		} finally {

			// Runs on every exit, including the returns above, so the streams and the connection
			// are released.
			Utils.closeSafely(is, is_reader, reader);
			Utils.disconnectSafely(mConnection);
		}

		return mOutLatLng;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

		Utils.DebugLog("XoneAndroidFramework",
				"Iniciando MapView LoadDataAsyncTask...");

		try {

			// Empties the list adapter on the UI thread before any batch arrives, so a reload
			// starts without the previous entries.
			mPoisListAdapter.reset();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on the UI thread for each published batch: it adds one marker per MarkerData, stores
	 * the marker id back into it and appends it to the adapter. An exception stops the rest of
	 * that batch.
	 */
	@Override
	protected void onProgressUpdate(PublishObject... mValues) {

		super.onProgressUpdate(mValues);

		if (!this.isCancelled()) {

			try {

				for (PublishObject mPublishValue : mValues) {

					if (mPublishValue == null)
						continue;

					MarkerData mMarkerData = mPublishValue.mMarkerData;

					LatLng location = mMarkerData.location;
					MarkerOptions mnextMarkerOptions = new MarkerOptions();
					if (location != null) {

						mnextMarkerOptions.position(location);
					} else {

						// A marker with no location is still added, hidden at a placeholder
						// position, so the list entry gets a marker id like the others.
						mnextMarkerOptions.position(new LatLng(0, 0));
						mnextMarkerOptions.visible(false);
					}

					// The icon is applied only when the path names an existing regular file;
					// otherwise the map's default marker is kept.
					if (mMarkerData.fMarkerIcon != null
							&& mMarkerData.fMarkerIcon.exists()
							&& mMarkerData.fMarkerIcon.isFile()) {

						BitmapDescriptor mIcon = BitmapDescriptorFactory
								.fromPath(mMarkerData.fMarkerIcon
										.getAbsolutePath());
						mnextMarkerOptions.icon(mIcon);
					}

					Marker nextMarker = mMap.addMarker(mnextMarkerOptions);
					mMarkerData.sGoogleMarkerId = nextMarker.getId();

					mPoisListAdapter.add(mMarkerData);
				}
			} catch (Exception ex) {

				ex.printStackTrace();
			}

		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCancelled(Boolean bResult) {

		super.onCancelled(bResult);
	}

	/**
	 * Runs on the UI thread after doInBackground, whatever its result; nothing changes when the
	 * task was cancelled.
	 */
	@Override
	protected void onPostExecute(Boolean bResult) {

		super.onPostExecute(bResult);

		try {

			if (!this.isCancelled()) {

				boolean bAnyData = mPoisListAdapter.getCount() > 0;

				if (bAnyData) {

					// Unlocked drawer.
					mParentView
							.setDrawerLockMode(0);
					mPoisListAdapter.notifyDataSetChanged();
				} else {

					// Drawer locked closed.
					mParentView
							.setDrawerLockMode(1);
				}

				// Only the first load moves the camera, and later loads leave it where it is;
				// lstLatLng holds only located records.
				if (bIsFirstLoad)
					mParentView.zoomToCoverAllMarkers(lstLatLng);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Utils.DebugLog("XoneAndroidFramework", "LoadDataAsyncTask ha terminado.");
	}

	@Override
	protected Boolean doInBackground(Void... mParams) {

		try {

			// Returns false when there is no collection or the task was cancelled before loading
			// started.
			if (_dataColl == null) {

				return false;
			}

			if (this.isCancelled())
				return false;

			// Each lookup yields the name attribute of the prop node selected by its mapview-*
			// flag; these names must be set before loadItemsWithLoadAll runs.
			XmlNode mProperties = this._dataColl.getProperties();
			_propAddr = XmlUtils.GetNodeAttr(mProperties.SelectSingleNode(
					"prop", "mapview-address", "true"), "name");
			_propLat = XmlUtils.GetNodeAttr(mProperties.SelectSingleNode("prop",
					"mapview-latitude", "true"), "name");
			_propLong = XmlUtils
					.GetNodeAttr(mProperties.SelectSingleNode("prop",
							"mapview-longitude", "true"), "name");
			_propDesc = mProperties.SelectNodes("prop", "mapview-description",
					"true");
			_propMarkerIcon = XmlUtils.GetNodeAttr(mProperties.SelectSingleNode(
					"prop", "mapview-marker-icon", "true"), "name");

			// Clearing first makes loadItemsWithLoadAll start from an empty collection.
			_dataColl.Clear();

			long StartTime = System.currentTimeMillis();
			loadItemsWithLoadAll(_dataColl);
			long stopTime = System.currentTimeMillis();
			// Negating start minus stop gives the elapsed milliseconds, e.g. a start of 1000 and a
			// stop of 1350 logs 350.
			Utils.DebugLog("PerformanceTests", "Tiempo LoadAll(): "
					+ ((StartTime - stopTime) * -1L) + " milisegundos.");

			return true;
		} catch (Exception ex) {

			ex.printStackTrace();

			// Shows the exception's message, such as a failed geocode, unless the app holds an
			// error with a description, which takes precedence; either way the task returns false.
			String sErrorMessage = ex.getMessage();
			if (sErrorMessage == null)
				sErrorMessage = "Error loading data";

			try {

				IXoneError mError = _app.appData().getError();

				if (mError != null
						&& !TextUtils.isEmpty(mError.getDescription())) {

					_app.ShowMessageBox(-1, "Error",
							mError.getDescription(),
							"##DEFAULT##",
							"##DEFAULT##",
							1);
					return false;
				}

				_app.ShowMessageBox(-1, "Error",
						sErrorMessage, "##DEFAULT##",
						"##DEFAULT##",
						1);

				return false;
			} catch (Exception ex2) {

				ex2.printStackTrace();
			}
		}

		return false;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

}
