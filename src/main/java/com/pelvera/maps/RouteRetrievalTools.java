/*
 * Fetches directions between two coordinates from the Google Directions web service and turns them
 * into a list of LatLng points. getRoute builds the request with getDirectionsUrl, downloads it
 * with downloadJSON, and takes the first route. It then decodes either that route's overview
 * polyline or every step polyline of every leg through decodePoly. Any failure along the way,
 * including an empty or unreadable response, makes getRoute return null rather than throw.
 */
package com.pelvera.maps;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteRetrievalTools 
{  
	private static final String RESPONSE_JSON_KEY_OVERVIEW_POLYLINE = "overview_polyline";
	private static final String RESPONSE_JSON_KEY_POINTS = "points";
	private static final String RESPONSE_JSON_KEY_POLYLINE = "polyline";
	private static final String RESPONSE_JSON_KEY_STEPS = "steps";
	private static final String RESPONSE_JSON_KEY_ROUTES = "routes";
	private static final String RESPONSE_JSON_KEY_LEGS = "legs";
		
	/**
	 * With bMaxPrecision true, the result joins the decoded step polylines of all legs in order,
	 * giving a denser path; false decodes only the route's single overview polyline.
	 */
	public static ArrayList<LatLng> getRoute(String sCountryCode, String sMode, boolean bMaxPrecision, LatLng mOrigin, LatLng mDestination)
	{
		ArrayList<LatLng> mResult = null;
		
		try
		{
			String sUrl = getDirectionsUrl(sCountryCode, sMode, mOrigin, mDestination);
			// downloadJSON never returns null: on a network or parse failure it yields an empty
			// object, so the getJSONArray call below throws and the catch turns that into a null
			// result.
			JSONObject mResponseJSON = downloadJSON(sUrl);
			JSONArray  mResponseJSONRoutesArray = mResponseJSON.getJSONArray(RESPONSE_JSON_KEY_ROUTES);
			// Only the first route is used; an empty routes array throws here and also ends in
			// null.
			JSONObject mResponseJSONRoute = mResponseJSONRoutesArray.getJSONObject(0);
			
			if (bMaxPrecision)
			{
				JSONArray mResponseJSONLegsArray = mResponseJSONRoute.getJSONArray(RESPONSE_JSON_KEY_LEGS);
				int nLengthLegs = mResponseJSONLegsArray.length();
				
				mResult = new ArrayList<LatLng>();
				
				for (int i = 0; i < nLengthLegs; i++)
				{
					JSONObject mResponseJSONCurrentLeg = mResponseJSONLegsArray.getJSONObject(i);
					JSONArray mResponseJSONStepsArray = mResponseJSONCurrentLeg.getJSONArray(RESPONSE_JSON_KEY_STEPS);				
					int nLengthSteps = mResponseJSONStepsArray.length();
				
					for (int j = 0; j < nLengthSteps; j++)
					{
						JSONObject mCurrentStep = mResponseJSONStepsArray.getJSONObject(j);
						JSONObject mCurrentPolyline = mCurrentStep.getJSONObject(RESPONSE_JSON_KEY_POLYLINE);
						String sEncodedPolyline = mCurrentPolyline.getString(RESPONSE_JSON_KEY_POINTS);
						mResult.addAll(decodePoly(sEncodedPolyline));
					}
				}
			}
			
			else
			{
				JSONObject overviewPolylines = mResponseJSONRoute.getJSONObject(RESPONSE_JSON_KEY_OVERVIEW_POLYLINE);
						 
				String encodedString = overviewPolylines.getString(RESPONSE_JSON_KEY_POINTS);
				mResult = decodePoly(encodedString);
			}
		}
		
		catch (Exception ex)
		{
			ex.printStackTrace();
			mResult = null;
		}
		
		return mResult;
	}	
	
	public static String getDirectionsUrl(String sCountryCode, String sMode, LatLng mOrigin, LatLng mDestination) 
	{		
		StringBuilder sParameters = new StringBuilder();
		
		sParameters.append("https://maps.googleapis.com/maps/api/directions/json?origin=");
		sParameters.append(mOrigin.latitude);
		sParameters.append(',');
		sParameters.append(mOrigin.longitude);
		
		sParameters.append("&destination=");
		sParameters.append(mDestination.latitude);
		sParameters.append(',');
		sParameters.append(mDestination.longitude);

		// A null or empty mode defaults to driving. Any other mode is lowercased and kept only if
		// it is walking, driving or transit; for example "Bicycling" adds no mode parameter at
		// all.
		if (TextUtils.isEmpty(sMode))
		{
			sParameters.append("&mode=driving");
		}

		else
		{
			String s = sMode.toLowerCase(Locale.US);
					
			if ((s.compareTo("walking") == 0) || (s.compareTo("driving") == 0) || (s.compareTo("transit") == 0))
			{
				sParameters.append("&mode=");
				sParameters.append(s);
			}	
		}
		
		sParameters.append("&sensor=false&language=");

		// Example: a null country code gives "&language=es", and "EN" gives "&language=en".
		if (TextUtils.isEmpty(sCountryCode))
		{
			sParameters.append("es");
		}

		else
		{			
			sParameters.append(sCountryCode.toLowerCase(Locale.US));
		}
		
		return sParameters.toString();
	}
			 
	public static JSONObject downloadJSON(String strUrl) 
	{
		
		JSONObject mResult = null;
        InputStream iStream = null;
        HttpsURLConnection urlConnection = null;
        
        try
        {
            URL url = new URL(strUrl);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
    
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb  = new StringBuffer();
            String line = "";
            
            // readLine drops line breaks, so lines are joined directly; JSON treats newlines only
            // as whitespace between tokens, so parsing is unaffected.
            while( ( line = br.readLine())  != null)
                sb.append(line);
            
            String sData = sb.toString();
            br.close();
            mResult = new JSONObject(sData);
        }
        
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        
        
        finally
        {
            // The stream and connection are released whether or not reading and parsing succeeded.
            Utils.closeSafely(iStream);
            Utils.disconnectSafely(urlConnection);
        }
        
        if (mResult == null)
        	mResult = new JSONObject();
        	
        return mResult;
	}	 

	/**
	 * Each point in the encoded polyline is a pair of signed deltas from the previous point, in
	 * units of 1e-5 degrees, which are summed in lat and lng.
	 */
	public static ArrayList<LatLng> decodePoly(String encoded)
	{

		ArrayList<LatLng> poly = new ArrayList<LatLng>();
		// A string that ends inside a value makes charAt throw StringIndexOutOfBoundsException;
		// getRoute's catch turns that into null.
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;

		while (index < len)
		{
			int b, shift = 0, result = 0;
			
			do
			{
				// Each character minus 63 carries 5 data bits. A value of 0x20 or more means
				// another chunk follows, and chunks are stacked least significant first through
				// shift.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			}

			while (b >= 0x20);

			// The lowest bit marks a negative value: "@" gives 1, which is odd, so dlat = ~0 = -1;
			// "A" gives 2, which is even, so dlat = 1.
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			
			do
			{
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			}

			while (b >= 0x20);

			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			// Example: an accumulated lat of 3850000 becomes 38.5 degrees.
			LatLng p = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
			poly.add(p);
		}

		return poly;
	}
}
