package com.pelvera.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.pelvera.android.framework.EditMapView;
import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.controls.ControlsApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import xone.runtime.core.XoneApplication;

/**
 * The map screen (XoneMapView) that the map button of an edit screen opens shows the rows
 * of the field's contents as markers at their coordinates; a tap on a marker shows its balloon, and
 * a tap on the balloon runs the row's "selecteditem" node, which opens the record. The map edit
 * screen opened with no collection closes, stores a size-limited photo in an embed field, and
 * stays free while the focus node of a tapped tab waits on a message box.
 * The selected field's postonchange runs once when a child edit screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneMapViewTest {

	@Test
	public void theMapScreenShowsTheContentsRowsAsMarkers() throws Exception {
		MapsApp.load(MapsApp.MAP_BUTTON);
		ActivityController<EditView> edit = MapsApp.editRoute();
		XoneMapView map = MapsApp.openMapScreen(edit.get()).get();

		assertEquals("Tiendas", map.sContentName);
		MyItemizedOverlay markers = markers((XoneMapviewLayout) map.findViewById(R.id.mapview));
		assertEquals(2, markers.size());
		assertMarker(markers.createItem(0), MapsApp.SOL_LAT, MapsApp.SOL_LON, "Sol##ID##1");
		assertMarker(markers.createItem(1), MapsApp.RETIRO_LAT, MapsApp.RETIRO_LON, "Retiro##ID##2");
	}

	@Test
	public void tappingAMarkerAndThenItsBalloonOpensTheRecord() throws Exception {
		MapsApp.load(MapsApp.MAP_BUTTON);
		ActivityController<EditView> edit = MapsApp.editRoute();
		XoneMapView map = MapsApp.openMapScreen(edit.get()).get();
		BalloonOverlayView balloon = tapMarker(map, 1);
		int[] loc = new int[2];
		assertEquals("2", balloon.sID);

		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		balloon.getLocationOnScreen(loc);
		MapsApp.tapOnScreen(map, loc[0] + balloon.getWidth() / 2, loc[1] + balloon.getHeight() / 2);
		Intent intent = MapsApp.waitForStartedActivity();
		assertNotNull("the balloon opened nothing", intent);
		assertEquals(EditView.class.getName(), intent.getComponent().getClassName());
		assertEquals("Tiendas", intent.getStringExtra("collname"));
		assertTrue(intent.getIntExtra("index", -1) >= 0);
	}

	@Test
	public void tappingTheCloseButtonOfABalloonClosesIt() throws Exception {
		MapsApp.load(MapsApp.MAP_BUTTON);
		ActivityController<EditView> edit = MapsApp.editRoute();
		XoneMapView map = MapsApp.openMapScreen(edit.get()).get();
		BalloonOverlayView balloon = tapMarker(map, 0);
		int[] loc = new int[2];

		View close = balloon.findViewById(R.id.close_img_button);
		close.getLocationOnScreen(loc);
		MapsApp.tapOnScreen(map, loc[0] + close.getWidth() / 2, loc[1] + close.getHeight() / 2);
		MapsApp.idleFor(500);
		assertEquals(View.GONE, balloon.getVisibility());
	}

	@Test
	public void aPointWithAnEmptyLongitudeIsLeftForItsAddress() throws Exception {
		// a point whose longitude is empty comes as "lat##": the map opens and geocodes its address
		MapsApp.load(MapsApp.MAP_BUTTON);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), XoneMapView.class);
		intent.putStringArrayListExtra("coords", new ArrayList<String>(Arrays.asList(MapsApp.SOL_LAT + "##")));
		intent.putStringArrayListExtra("address", new ArrayList<String>(Arrays.asList("Puerta del Sol, Madrid")));
		XoneMapView map = Robolectric.buildActivity(XoneMapView.class, intent).setup().get();
		ListView pois = (ListView) map.findViewById(R.id.maplistpois);
		assertEquals("Puerta del Sol, Madrid", pois.getAdapter().getItem(0));
	}

	@Test
	public void theMapEditScreenWithNoCollectionCloses() throws Exception {
		MapsApp.load(MapsApp.MAP_BUTTON);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditMapView.class);
		EditMapView edit = Robolectric.buildActivity(EditMapView.class, intent).setup().get();
		for (int i = 0; i < 500 && !edit.isFinishing(); i++)
			MapsApp.idleFor(20);
		assertTrue("the screen stayed open", edit.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aSizeLimitedPhotoOfAnEmbedFieldIsStoredInTheMapEditScreen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MapsApp.load("<prop name=\"FOTO\" type=\"PH\" title=\"Foto\" embed=\"true\" file-maxsize=\"100000\" group=\"1\"/>\n");
		EditMapView edit = openRoute().get();
		// as the field's camera button does: the field is selected and the camera given a file,
		// into which it writes the picture
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ph_camara.jpg");
		edit.setPropSelected("FOTO");
		edit.setPhotoPath(f.getAbsolutePath());
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		edit.startActivityForResult(camera, Utils.ACTIVITY_PHOTO_CAMERA);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent());
		ControlsApp.waitUntil(() -> edit.getCurrentXoneObject().get("FOTO") != null);
		assertNotNull("the photo was not stored", edit.getCurrentXoneObject().get("FOTO"));
	}

	@Test
	public void aTabWhoseFocusNodeShowsAMessageLeavesTheScreenFreeWhileTheMessageWaits() throws Exception {
		XoneApplication app = MapsApp.load("<group id=\"2\" name=\"Otra\" onfocus=\"saludo\"/>\n"
				+ "<prop name=\"NOTA\" type=\"T50\" title=\"Nota\" group=\"2\"/>\n"
				+ "<saludo><action name=\"runscript\"><script language=\"vbscript\">ui.MsgBox \"Hola\", \"Rutas\", 0</script></action></saludo>\n");
		EditMapView edit = openRoute().get();
		ViewGroup tabs = (ViewGroup) MapsApp.waitForView(edit, com.pelvera.android.framework.R.id.tabsheader);
		ControlsApp.waitUntil(() -> tabs.getChildCount() >= 2);
		assertEquals(2, tabs.getChildCount());
		XoneGlobalUI ui = (XoneGlobalUI) app.getUserInterface();

		tabs.getChildAt(1).performClick();
		// the message box waits for its answer while the screen (this thread) goes on
		assertTrue("the tap held the screen until the message box gave up", ControlsApp.waitUntil(ui::getIsExecuting));
		ui.setMessageBoxButtonClick(1);
		assertTrue("the focus node did not end", ControlsApp.waitUntil(() -> !edit.getisExeScript()));
	}

	@Test
	public void aFieldsPostonchangeRunsOnceWhenTheChildEditScreenCloses() throws Exception {
		MapsApp.load(MapsApp.MAP_BUTTON + "<prop name=\"VISTAS\" type=\"N\" title=\"Vistas\" group=\"1\" postonchange=\"executenode(contar)\"/>\n"
				+ "<contar><action name=\"runscript\"><script language=\"vbscript\">this(\"VISTAS\") = this(\"VISTAS\") + 1</script></action></contar>\n");
		ActivityController<EditMapView> edit = openRoute();
		IXoneObject obj = edit.get().getCurrentXoneObject();
		obj.put("VISTAS", 0);
		edit.get().setPropSelected("VISTAS");
		edit.get().editCustomObject(obj, 0);
		// the child edit screen covers this one, then closes
		edit.pause().stop().restart().resume();
		ControlsApp.waitUntil(() -> "1".equals(String.valueOf(obj.get("VISTAS"))));
		assertEquals("1", String.valueOf(obj.get("VISTAS")));
		// a later resume, with no child opened since
		edit.pause().stop().restart().resume();
		ControlsApp.runFor(2000);
		assertEquals("1", String.valueOf(obj.get("VISTAS")));
	}

	/** Opens the map edit screen on route 1 and waits until it has its object. */
	private static ActivityController<EditMapView> openRoute() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditMapView.class);
		intent.putExtra("collname", "Rutas");
		intent.putExtra("ID", "1");
		ActivityController<EditMapView> edit = Robolectric.buildActivity(EditMapView.class, intent).setup();
		ControlsApp.waitUntil(() -> edit.get().getCurrentXoneObject() != null);
		return edit;
	}

	/** Taps the marker of the given index and returns the balloon that it shows. */
	private static BalloonOverlayView tapMarker(XoneMapView map, int nIndex) {
		XoneMapviewLayout mapview = (XoneMapviewLayout) map.findViewById(R.id.mapview);
		MapsApp.idleFor(500);

		Point pt = mapview.getProjection().toPixels(markers(mapview).createItem(nIndex).getPoint(), null);
		int[] loc = new int[2];
		mapview.getLocationOnScreen(loc);
		MapsApp.tapOnScreen(map, loc[0] + pt.x, loc[1] + pt.y);
		MapsApp.idleFor(500);
		BalloonOverlayView balloon = null;
		for (int i = 0; i < mapview.getChildCount(); i++)
			if (mapview.getChildAt(i) instanceof BalloonOverlayView)
				balloon = (BalloonOverlayView) mapview.getChildAt(i);
		assertNotNull("the marker showed no balloon", balloon);
		assertEquals(View.VISIBLE, balloon.getVisibility());
		return balloon;
	}

	static MyItemizedOverlay markers(XoneMapviewLayout mapview) {
		for (Overlay overlay : mapview.getOverlays())
			if (overlay instanceof MyItemizedOverlay)
				return (MyItemizedOverlay) overlay;
		throw new AssertionError("the map has no markers");
	}

	private static void assertMarker(OverlayItem item, double dLat, double dLon, String sSnippet) {
		assertNotNull(item);
		GeoPoint gp = item.getPoint();
		assertEquals(dLat, gp.getLatitudeE6() / 1E6, 1E-6);
		assertEquals(dLon, gp.getLongitudeE6() / 1E6, 1E-6);
		assertEquals(sSnippet, item.getSnippet());
	}
}
