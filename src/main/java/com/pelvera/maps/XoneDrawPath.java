/*
 * Draws a route on a legacy MapView as a chain of short line overlays, running as an AsyncTask.
 * The constructor removes any MapRouteOverlay already on the map. doInBackground then requests
 * directions over HTTP and walks the first route's legs and steps. It decodes each step polyline
 * with decodePoints and publishes one MapRouteOverlay per pair of consecutive points.
 * onProgressUpdate, which AsyncTask runs on the UI thread, inserts those segments into the overlay
 * list. setFinish stops publishing early, because the flag is checked between points, steps and
 * legs.
 */
package com.pelvera.maps;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.ByteArrayBuffer;

public class XoneDrawPath extends AsyncTask<Void, MapRouteOverlay, Void>
{
	private MapView _mapview = null;
	private GeoPoint _src = null;
	private GeoPoint _dest = null;
	private int _color;
	/**
	 * Written through setFinish and read by the background thread; volatile makes a stop request
	 * visible there without locking.
	 */
	private volatile boolean _isFinish = false;

	public XoneDrawPath(GeoPoint src, GeoPoint dest, int color, MapView mapview)
	{
		_src = src;
		_dest = dest;
		_color = color;
		_mapview = mapview;
		_isFinish = false;
		try
		{
			// Removes every MapRouteOverlay from the list; idx is stepped back after each removal
			// because the next element shifts into the same index. Any exception here is ignored
			// and construction completes.
			List<Overlay> lst = _mapview.getOverlays();
			if (lst != null)
			{
				for (int idx = 0; idx < lst.size(); idx++)
				{
					if (lst.get(idx) instanceof MapRouteOverlay)
					{
						lst.remove(idx);
						idx--;
					}
				}
			}
		}
		catch (Exception ee)
		{
		}
	}

	public void setFinish(boolean bFinish)
	{
		_isFinish = bFinish;
	}

	@Override
	protected void onProgressUpdate(MapRouteOverlay... values)
	{
		super.onProgressUpdate(values);
		final List<Overlay> overList = _mapview.getOverlays();
		// Insertion at index 1 keeps the overlay at index 0 first. An empty list takes the
		// segments at index 0.
		overList.addAll(Math.min(1, overList.size()), new ArrayList<MapRouteOverlay>(Arrays.asList(values)));
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		DrawPath(_src, _dest, _color, _mapview);
		return null;
	}

	private void doSteps(JSONArray steps, int color)
	{
		if (steps != null)
		{
			// lastPoint starts null on each call, so the first point of a leg produces no segment.
			// Every later point connects to the one before it, across step boundaries within the
			// leg. For example, steps decoding to [A,B] and [C] publish A-B and B-C.
			GeoPoint lastPoint = null;
			for (int i = 0; i < steps.length(); i++)
			{
				try
				{
					JSONObject obj = steps.getJSONObject(i);
					JSONObject polyLine = obj.getJSONObject("polyline");
					if (polyLine != null)
					{
						String points = polyLine.getString("points");
						List<GeoPoint> lst = decodePoints(points);
						for (int j = 0; j < lst.size(); j++)
						{
							if (_isFinish)
								return;
							if (lastPoint != null)
							{
								MapRouteOverlay rn = new MapRouteOverlay(lastPoint, lst.get(j), 2, color);
								publishProgress(rn);
							}
							if (_isFinish)
								return;
							lastPoint = lst.get(j);
						}
					}

					if (_isFinish)
						return;
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private void doLegs(JSONArray legs, int color)
	{
		if (legs != null)
		{
			for (int i = 0; i < legs.length(); i++)
			{
				try
				{
					JSONObject obj = legs.getJSONObject(i);
					JSONArray arrSteps = obj.getJSONArray("steps");
					doSteps(arrSteps, color);
					if (_isFinish)
						return;
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private void DrawPath(GeoPoint src, GeoPoint dest, int color, MapView mapView)
	{
		StringBuilder urlString = new StringBuilder();
		urlString.append("http://maps.googleapis.com/maps/api/directions/json?");
		urlString.append("&origin=");
		// GeoPoint holds integer microdegrees, so dividing by 1.0E6 gives degrees; for example,
		// 40416775 becomes 40.416775.
		urlString.append(Double.toString((double) src.getLatitudeE6() / 1.0E6));
		urlString.append(",");
		urlString.append(Double.toString((double) src.getLongitudeE6() / 1.0E6));
		urlString.append("&destination=");
		urlString.append(Double.toString((double) dest.getLatitudeE6() / 1.0E6));
		urlString.append(",");
		urlString.append(Double.toString((double) dest.getLongitudeE6() / 1.0E6));
		urlString.append("&sensor=false");
		Log.d("xxx", "URL=" + urlString.toString());
		try
		{
			URL url = new URL(urlString.toString());
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			ByteArrayBuffer db = null;
			try
			{
				int status = urlConnection.getResponseCode();
				// Any status other than HTTP_OK leaves db null, so nothing is parsed or drawn.
				if (status == HttpURLConnection.HTTP_OK)
				{
					InputStream input = urlConnection.getInputStream();
					try
					{
						db = new ByteArrayBuffer(0);
						int chunk = 0;
						byte[] data = new byte[255];
						while (-1 != (chunk = input.read(data)))
						{
							db.append(data, 0, chunk);
						}
					}
					finally
					{
						input.close();
					}
				}
			}
			finally
			{
				urlConnection.disconnect();
			}
			try
			{
				// Nothing was read when the server did not answer with HTTP 200
				if (db != null)
				{
					// Drawing happens only when the status field is "OK" and at least one route
					// exists; only the first route is used.
					JSONObject jmain = new JSONObject(new String(db.buffer()));
					String sts = jmain.getString("status");
					if ("OK".equals(sts))
					{
						JSONArray arrRoutes = jmain.getJSONArray("routes");
						if (arrRoutes.length() > 0)
						{
							JSONObject route = arrRoutes.getJSONObject(0);
							JSONArray arrLegs = route.getJSONArray("legs");
							doLegs(arrLegs, color);
						}
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns GeoPoints in microdegrees. The decoded sums are in 1e-5 degree units, so the factor
	 * of 10 converts them; for example, 3850000 becomes 38500000. It uses the same 5-bit chunk
	 * scheme as decodePoly.
	 */
	public static List<GeoPoint> decodePoints(String encoded_points)
	{
		int index = 0;
		int lat = 0;
		int lng = 0;
		final List<GeoPoint> out = new ArrayList<GeoPoint>();
		try
		{
			while (index < encoded_points.length())
			{
				// decode 'delta' latitude
				{
					int result = 0;
					int shift = 0;
					int b;
					do
					{
						b = encoded_points.charAt(index++) - 63;
						result |= (b & 0x1F) << shift;
						shift += 5;
					}
					while (b >= 0x20);
					lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
				}
				// decode 'delta' longitude
				{
					int result = 0;
					int shift = 0;
					int b;
					do
					{
						b = encoded_points.charAt(index++) - 63;
						result |= (b & 0x1F) << shift;
						shift += 5;
					}
					while (b >= 0x20);
					lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
				}

				out.add(new GeoPoint(lat * 10, lng * 10));
			}
		}
		catch (Exception e)
		{
			// A string cut off inside a value throws from charAt. The catch keeps the points
			// decoded so far, and they are returned.
			e.printStackTrace();
		}
		return out;
	}
}
