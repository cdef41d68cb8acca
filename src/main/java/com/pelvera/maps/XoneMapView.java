package com.pelvera.maps;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.util.ArrayList;

import xone.localization.utils.XoneFileManager;

/**
 * Map screen of a "mapview" field, started by XoneBaseActivity and XoneMapBaseActivity with the extras "coords"
 * ("lat##lng" or null per point), "address", "descriptions" (the text, then "##ID##" and the row id when the points
 * are the rows of a contents collection), "contentname", "googlemap_key", "start-zoom", "marker-icon" and
 * "mypoint-icon". The three lists line up by index. The map is an XoneMapviewLayout: it shows the points as markers,
 * geocodes the addresses without coordinates and follows the device. Tapping a marker shows its balloon and tapping
 * the balloon runs the row's "selecteditem" node (BalloonItemizedOverlay reads sContentName for that). The bar above
 * the map lists the points, centres on the device, opens the navigation app, draws a route to the chosen point and
 * clears it.
 */
public class XoneMapView extends MapActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	protected static final int SETTINGS_ACTIVITY = 1000;
	// XoneMapviewLayout sends this message when the GPS provider is off.
	private static final int MSG_GPS_SETTINGS = 2019;

	/**
	 * Name of the collection whose rows are the markers ("contentname" extra), or null for plain points.
	 */
	public String sContentName;

	private XoneMapviewLayout _mapview;
	private ListView _lstPois;
	private Button _btRoute;
	private ImageButton _btClean;
	private XoneDrawPath _drawPath;
	private int _lastPOI;
	private final WeakHandler handler = new WeakHandler(this);

	static class WeakHandler extends WeakReferenceHandler<XoneMapView> {
		public WeakHandler(XoneMapView reference) {
			super(reference);
		}

		@Override
		protected void handleMessage(XoneMapView activity, Message msg) {
			if (msg.what == MSG_GPS_SETTINGS)
				activity.startGPSConfigActivity();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		sContentName = intent.getStringExtra("contentname");
		_lastPOI = 0;

		// XoneMapviewLayout clears the lists it gets when it stops, so it gets copies.
		ArrayList<String> lstCoords = copyOf(intent.getStringArrayListExtra("coords"));
		ArrayList<String> lstAddrs = copyOf(intent.getStringArrayListExtra("address"));
		ArrayList<String> lstDescs = copyOf(intent.getStringArrayListExtra("descriptions"));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(createActionBar(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		_lstPois = new ListView(this);
		_lstPois.setId(R.id.maplistpois);
		_lstPois.setBackgroundColor(Color.WHITE);
		_lstPois.setVisibility(View.GONE);
		_lstPois.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getPoiLabels(lstCoords, lstAddrs, lstDescs)));
		_lstPois.setOnItemClickListener(this);
		root.addView(_lstPois, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertFromDIPtoPixel(this, 200)));

		// The map's parent is a view of this activity: BalloonItemizedOverlay finds the activity through it.
		FrameLayout frame = new FrameLayout(this);
		frame.setId(R.id.mapviewframe);
		_mapview = new XoneMapviewLayout(this, intent.getStringExtra("googlemap_key"));
		_mapview.setId(R.id.mapview);
		_mapview.setClickable(true);
		frame.addView(_mapview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);

		Drawable marker = loadIcon(intent.getStringExtra("marker-icon"), "marker");
		Drawable mypoint = loadIcon(intent.getStringExtra("mypoint-icon"), "navigation");
		_mapview.createView(handler, this, lstCoords, lstAddrs, lstDescs, marker, mypoint, intent.getIntExtra("start-zoom", 16), false);
		fitPointsInView(lstCoords);
	}

	private static ArrayList<String> copyOf(ArrayList<String> lst) {
		return lst == null ? null : new ArrayList<String>(lst);
	}

	private View createActionBar() {
		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);

		bar.addView(createButton(R.id.mapactionpois, getStringSafe(R.string.points, "POIs")));
		bar.addView(createButton(R.id.mapactionmyposition, getStringSafe(R.string.mylocation, "My location")));
		bar.addView(createButton(R.id.item03, getStringSafe(R.string.navigation, "Navigation")));
		_btRoute = createButton(R.id.mapactionroute, getStringSafe(R.string.ruta, "Route"));
		// The route button shows once a point has been chosen in the list.
		_btRoute.setVisibility(View.GONE);
		bar.addView(_btRoute);

		_btClean = new ImageButton(this);
		_btClean.setId(R.id.mapactionclean);
		_btClean.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		_btClean.setContentDescription("Clean route");
		_btClean.setOnClickListener(this);
		_btClean.setVisibility(View.GONE);
		bar.addView(_btClean);
		return bar;
	}

	private Button createButton(int nId, String sText) {
		Button bt = new Button(this);
		bt.setId(nId);
		bt.setText(sText);
		bt.setOnClickListener(this);
		return bt;
	}

	private String getStringSafe(int nId, String sDefault) {
		try {
			return getString(nId);
		} catch (Exception ex) {
			return sDefault;
		}
	}

	/**
	 * One line per point: its address, else its description (without the "##ID##" part), else its coordinates.
	 */
	private static ArrayList<String> getPoiLabels(ArrayList<String> lstCoords, ArrayList<String> lstAddrs, ArrayList<String> lstDescs) {
		int nCount = Math.max(lstCoords == null ? 0 : lstCoords.size(), lstAddrs == null ? 0 : lstAddrs.size());
		ArrayList<String> lstLabels = new ArrayList<String>();
		for (int i = 0; i < nCount; i++) {
			String sLabel = lstAddrs != null && lstAddrs.size() > i ? lstAddrs.get(i) : null;
			if (TextUtils.isEmpty(sLabel) && lstDescs != null && lstDescs.size() > i && lstDescs.get(i) != null) {
				sLabel = lstDescs.get(i);
				int nIndexID = sLabel.indexOf("##ID##");
				if (nIndexID != -1)
					sLabel = sLabel.substring(0, nIndexID);
			}
			if (TextUtils.isEmpty(sLabel) && lstCoords != null && lstCoords.size() > i && lstCoords.get(i) != null)
				sLabel = lstCoords.get(i).replace("##", ", ");
			lstLabels.add(sLabel == null ? "" : sLabel);
		}
		return lstLabels;
	}

	/**
	 * The marker icon from the app's files, else the packaged drawable of that name; null when neither can be had,
	 * and the map then draws its own marker.
	 */
	private Drawable loadIcon(String sIcon, String sDefaultName) {
		try {
			IXoneAndroidApp app = (IXoneAndroidApp) getApplicationContext();
			String sFile = null;
			if (!TextUtils.isEmpty(sIcon)) {
				sFile = Utils.getAbsolutePath(this, app.getAppName(), app.getExecutionPath(), sIcon, false, 2);
				sFile = XoneFileManager.getLocaleFileName(this, sFile, app.useTranslation());
			}
			int nSize = Utils.convertFromDIPtoPixel(this, 62);
			return app.loadExternalFixedDrawableFile(this, sFile, Res.getId(getPackageName(), "drawable", sDefaultName), nSize, nSize);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Centres the map on the points that came with coordinates, once the map has its size.
	 */
	private void fitPointsInView(ArrayList<String> lstCoords) {
		int nMinLat = Integer.MAX_VALUE, nMinLong = Integer.MAX_VALUE;
		int nMaxLat = Integer.MIN_VALUE, nMaxLong = Integer.MIN_VALUE;
		for (int i = 0; lstCoords != null && i < lstCoords.size(); i++) {
			GeoPoint gp = _mapview.getPOI(i);
			if (gp == null)
				continue;
			nMinLat = Math.min(nMinLat, gp.getLatitudeE6());
			nMaxLat = Math.max(nMaxLat, gp.getLatitudeE6());
			nMinLong = Math.min(nMinLong, gp.getLongitudeE6());
			nMaxLong = Math.max(nMaxLong, gp.getLongitudeE6());
		}
		if (nMinLat > nMaxLat)
			return;
		final GeoPoint gpFrom = new GeoPoint(nMinLat, nMinLong);
		final GeoPoint gpTo = new GeoPoint(nMaxLat, nMaxLong);
		_mapview.post(new Runnable() {
			@Override
			public void run() {
				if (_mapview != null && !isFinishing())
					_mapview.fixInView(gpFrom, gpTo);
			}
		});
	}

	private void startGPSConfigActivity() {
		try {
			Toast.makeText(this, getStringSafe(R.string.activategps, "Please turn on the GPS"), Toast.LENGTH_SHORT).show();
			startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), SETTINGS_ACTIVITY);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			int nId = v.getId();
			if (nId == R.id.mapactionpois) {
				_lstPois.setVisibility(_lstPois.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			} else if (nId == R.id.mapactionmyposition) {
				if (_mapview.getMyPosition() == null)
					Toast.makeText(this, getStringSafe(R.string.nogpsfound, "No GPS position yet"), Toast.LENGTH_LONG).show();
				else
					_mapview.gotoMyPosition();
			} else if (nId == R.id.item03) {
				_mapview.navigateToPOI(this);
			} else if (nId == R.id.mapactionclean) {
				if (_drawPath != null) {
					_drawPath.setFinish(true);
					_drawPath = null;
				}
				_mapview.cleanRoute();
				_mapview.invalidate();
				v.setVisibility(View.GONE);
			} else if (nId == R.id.mapactionroute) {
				drawRoute();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws the route from the device to the point chosen last in the list (XoneDrawPath asks the directions
	 * service for it).
	 */
	private void drawRoute() {
		GeoPoint gpFrom = _mapview.getMyPosition();
		GeoPoint gpTo = _mapview.getPOI(_lastPOI);
		if (gpFrom == null) {
			Toast.makeText(this, getStringSafe(R.string.nogpsfound, "No GPS position yet"), Toast.LENGTH_LONG).show();
			return;
		}
		if (gpTo == null) {
			Toast.makeText(this, getStringSafe(R.string.nodestfound, "No destination found"), Toast.LENGTH_LONG).show();
			return;
		}
		_mapview.fixInView(gpFrom, gpTo);
		if (_drawPath != null)
			_drawPath.setFinish(true);
		_drawPath = (XoneDrawPath) new XoneDrawPath(gpFrom, gpTo, Color.BLUE, _mapview).execute();
		_btClean.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		_lastPOI = position;
		_lstPois.setVisibility(View.GONE);
		if (_mapview.gotoPois(position))
			_btRoute.setVisibility(View.VISIBLE);
		else
			Toast.makeText(this, getStringSafe(R.string.noaddrfound, "Address not found: ") + parent.getItemAtPosition(position), Toast.LENGTH_LONG).show();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return _drawPath != null;
	}

	@Override
	protected void onDestroy() {
		if (_drawPath != null) {
			_drawPath.setFinish(true);
			_drawPath = null;
		}
		super.onDestroy();
	}
}
