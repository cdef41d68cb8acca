package com.pelvera.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.google.android.maps.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * On the map screen, choosing a point and the route button draws, through XoneDrawPath,
 * the route of the directions service's reply from the device's position to the point: one
 * segment per pair of the reply's polyline points.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneDrawPathTest {

	// Three points, (38.5,-120.2) (40.7,-120.95) (43.252,-126.453): two segments
	static final String REPLY = "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"steps\":["
			+ "{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}]}]}";

	@Test
	public void theRouteButtonDrawsTheRouteOfTheDirectionsReply() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MapsApp.load(MapsApp.MAP_BUTTON);
		XoneMapView map = MapsApp.openMapScreen(MapsApp.editRoute().get()).get();
		XoneMapviewLayout mapview = (XoneMapviewLayout) map.findViewById(R.id.mapview);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(MapsApp.SOL_LAT);
		fix.setLongitude(MapsApp.SOL_LON);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		MapsApp.idle();

		try (DirectionsServer server = new DirectionsServer(REPLY)) {
			ListView pois = (ListView) map.findViewById(R.id.maplistpois);
			pois.performItemClick(null, 1, 1);
			map.findViewById(R.id.mapactionroute).performClick();
			long nEnd = System.currentTimeMillis() + 10000;
			while (routeSegments(mapview) < 2 && System.currentTimeMillis() < nEnd) {
				MapsApp.idle();
				MapsApp.sleep(10);
			}

			assertEquals(2, routeSegments(mapview));
			assertEquals(1, server.lstQueries.size());
			String sQuery = server.lstQueries.get(0);
			assertTrue(sQuery, sQuery.contains("origin=" + MapsApp.SOL_LAT + "," + MapsApp.SOL_LON));
			assertTrue(sQuery, sQuery.contains("destination=" + MapsApp.RETIRO_LAT + "," + MapsApp.RETIRO_LON));
		}
	}

	private static int routeSegments(XoneMapviewLayout mapview) {
		int n = 0;
		for (Overlay overlay : mapview.getOverlays().toArray(new Overlay[0]))
			if (overlay instanceof MapRouteOverlay)
				n++;
		return n;
	}
}
