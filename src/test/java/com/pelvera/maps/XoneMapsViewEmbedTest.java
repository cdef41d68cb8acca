package com.pelvera.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.pelvera.android.framework.EditView;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The embedded map of an edit screen (mapview-embedded) shows the rows of the field's
 * contents as markers at their coordinates, and the route button of a point in its drawer draws,
 * through RouteRetrievalTools, the route of the directions service's reply from the device's
 * position: one line per pair of the reply's overview points.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneMapsViewEmbedTest {

	// Three points, (38.5,-120.2) (40.7,-120.95) (43.252,-126.453): two lines
	static final String REPLY = "{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":"
			+ "{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}";

	@Test
	public void theEmbeddedMapShowsTheContentsRowsAsMarkers() throws Exception {
		MapsApp.load(MapsApp.MAP_EMBEDDED);
		XoneMapsViewEmbed embed = waitForMarkers(MapsApp.editRoute(), 2);

		List<Marker> lstMarkers = markers(embed.getMap());
		assertEquals(MapsApp.SOL_LAT, lstMarkers.get(0).getPosition().latitude, 1E-6);
		assertEquals(MapsApp.SOL_LON, lstMarkers.get(0).getPosition().longitude, 1E-6);
		assertEquals(MapsApp.RETIRO_LAT, lstMarkers.get(1).getPosition().latitude, 1E-6);
		assertEquals(MapsApp.RETIRO_LON, lstMarkers.get(1).getPosition().longitude, 1E-6);
	}

	@Test
	public void theEditScreenOfAnEmbeddedMapCanBeRecreated() throws Exception {
		MapsApp.load(MapsApp.MAP_EMBEDDED);
		ActivityController<EditView> edit = MapsApp.editRoute();
		waitForMarkers(edit, 2);

		// As after a rotation: the system makes the map fragment again, through its constructor
		// without arguments, and has it create its view.
		edit.recreate();
		MapsApp.idle();
		MapviewFragment fragment = null;
		for (Fragment f : edit.get().getSupportFragmentManager().getFragments())
			if (f instanceof MapviewFragment)
				fragment = (MapviewFragment) f;
		assertNotNull("the map fragment was not made again", fragment);
		assertNotNull("the map fragment has no view", fragment.getView());
	}

	@Test
	public void theRouteButtonOfAPointDrawsTheRouteOfTheDirectionsReply() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MapsApp.load(MapsApp.MAP_EMBEDDED);
		XoneMapsViewEmbed embed = waitForMarkers(MapsApp.editRoute(), 2);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(MapsApp.SOL_LAT);
		fix.setLongitude(MapsApp.SOL_LON);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		MapsApp.idle();

		try (DirectionsServer server = new DirectionsServer(REPLY)) {
			// The drawer's list: the map mode row, then one row per point
			ListView pois = (ListView) embed.getChildAt(1);
			View row = pois.getAdapter().getView(2, null, pois);
			row.findViewWithTag(2).performClick();
			long nEnd = System.currentTimeMillis() + 10000;
			while (polylines(embed.getMap()).size() < 2 && System.currentTimeMillis() < nEnd) {
				MapsApp.idle();
				MapsApp.sleep(10);
			}

			assertEquals(2, polylines(embed.getMap()).size());
			assertEquals(1, server.lstQueries.size());
			String sQuery = server.lstQueries.get(0);
			assertTrue(sQuery, sQuery.contains("origin=" + MapsApp.SOL_LAT + "," + MapsApp.SOL_LON));
			assertTrue(sQuery, sQuery.contains("destination=" + MapsApp.RETIRO_LAT + "," + MapsApp.RETIRO_LON));
		}
	}

	/**
	 * The edit screen's embedded map once it shows nCount markers (at most 10 s).
	 */
	private static XoneMapsViewEmbed waitForMarkers(ActivityController<EditView> edit, int nCount) throws Exception {
		XoneMapsViewEmbed embed = null;
		long nEnd = System.currentTimeMillis() + 10000;
		do {
			MapsApp.idle();
			MapsApp.sleep(10);
			embed = (XoneMapsViewEmbed) edit.get().getWindow().getDecorView().findViewWithTag("##ITEM##MAPAINT");
		} while ((embed == null || embed.getMap() == null || markers(embed.getMap()).size() < nCount)
				&& System.currentTimeMillis() < nEnd);
		assertNotNull("the edit screen has no embedded map", embed);
		assertNotNull("the embedded map was not created", embed.getMap());
		return embed;
	}

	/**
	 * The markers the map stand-in keeps (it lists them to its own package only).
	 */
	@SuppressWarnings("unchecked")
	private static List<Marker> markers(GoogleMap map) throws Exception {
		Method m = GoogleMap.class.getDeclaredMethod("getMarkers");
		m.setAccessible(true);
		return (List<Marker>) m.invoke(map);
	}

	@SuppressWarnings("unchecked")
	private static List<Polyline> polylines(GoogleMap map) throws Exception {
		Method m = GoogleMap.class.getDeclaredMethod("getPolylines");
		m.setAccessible(true);
		return (List<Polyline>) m.invoke(map);
	}
}
