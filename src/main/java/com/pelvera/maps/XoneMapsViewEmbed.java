/*
 * Embeds a Google Map fragment in a drawer layout whose side list shows points of interest taken
 * from a data collection, which is named by the "contents" attribute of the bound property.
 * createView reads the size and map options, checks that Google Play Services is available, and
 * adds the map fragment to the inner frame. Once the map is ready, OnMapCreated stores the
 * GoogleMap and starts LoadMarkersAsyncTask, which fills both the map and the shared
 * PoisListAdapter. Refresh and refresh clear the map and reload markers, so they expect
 * OnMapCreated to have run first. A marker click runs the collection's "selecteditem" node, and
 * route drawing through XoneDrawPath targets the POI index held in _lastPOI.
 */
package com.pelvera.maps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.maps.GeoPoint;
import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.maps.asynctasks.ExecuteSelectedItemNodeAsyncTask;
import com.pelvera.maps.asynctasks.LoadMarkersAsyncTask;
import com.pelvera.properties.PropData;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import xone.localization.utils.XoneFileManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneMapsViewEmbed extends DrawerLayout implements IXoneView, View.OnClickListener,
        AdapterView.OnItemClickListener
        , OnMapCreatedListener, GoogleMap.OnMyLocationChangeListener
        , GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener {

    private static int MAX_DISTANCE = 500;
    /**
     * Threshold in metres, as returned by Location.distanceTo: a new fix moves the camera only
     * when it is farther than this from the last stored location.
     */
    private static int MAX_DISTANCE_TOSEARCH = 50000;
    /**
     * Pixel size computed in createView; it is reused for the drawer width and as the viewport
     * size in zoomToCoverAllMarkers.
     */
    private int nHeight;

    private int nWidth;

    private IEditBaseContent _parent;
    private IXoneAndroidApp _app;
    private Location _lastLocation;
    /**
     * Container that receives the map fragment; createView gives it an id from the app so the
     * fragment transaction can target it.
     */
    private FrameLayout innerFrameLayout = null;
    private ListView navList = null;
    private DrawerLayout.LayoutParams navListDrawerLayoutParams = null;
    /**
     * Shared with LoadMarkersAsyncTask, which fills it, and with onMarkerClick, which maps a
     * marker id back to its data row.
     */
    private PoisListAdapter mPoisListAdapter = null;
    /**
     * Polylines of the route currently drawn; clearLastRoute removes them from the map and
     * addPointToRoute appends to the list.
     */
    private ArrayList<Polyline> lstCurrentRoutePolylines = null;
    private String sPropName = null;
    private IXoneCollection _dataColl;
    /**
     * Defaults to true and is overwritten from the "zoom-to-my-location" attribute in createView.
     */
    private boolean bZoomToMyLocation = true;
    private boolean bShowPois = false;
    private IXoneObject _objItem;
    private FragmentActivity _fragmentActivity;
    private GoogleMap mMap;
    private MapviewFragment mMapFragment;
    /**
     * At most one marker load is kept; LoadMarkers cancels the previous task before it starts a
     * new one.
     */
    private LoadMarkersAsyncTask _loadTask;
    /**
     * Running route-drawing task; it is told to finish before a replacement starts and when the
     * view is detached.
     */
    private XoneDrawPath _drawPath;
    /**
     * Set true by createMapViewFromContent and cleared on the first position update, so the
     * automatic route starts only once.
     */
    private boolean _FirstTime;
    /**
     * Index of the POI that the route button targets; onItemClick sets it from the tapped list
     * row.
     */
    private int _lastPOI;
    /**
     * Layout searched by resource id for the POI list and the action buttons.
     */
    private LinearLayout _linear;
    private boolean _externalEnabled;
    /**
     * Reported by isCreated; set true only in the createView paths, after the Play Services check
     * has passed.
     */
    private boolean _isCreated;

    /**
     * init builds the child views; _lastPOI starts at 0, so a route before any list selection
     * targets the first POI.
     */
    public XoneMapsViewEmbed(Context context) {
        super(context);
        init();
        _lastPOI = 0;
        _externalEnabled = true;
        _isCreated = false;
    }

    /**
     * The frame is added first as the drawer's content view and the list second; the list becomes
     * a sliding drawer once createView gives it layout params with START gravity.
     */
    private void init() {

        this.innerFrameLayout = new FrameLayout(getContext());

        this.navList = new ListView(this.getContext());
        this.navList.setBackgroundColor(Color.WHITE);

        mPoisListAdapter = new PoisListAdapter(this);

        this.navList.setAdapter(mPoisListAdapter);

        // add the views: the map container at full size, then the drawer list
        this.addView(this.innerFrameLayout, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        this.addView(this.navList);
    }

    /**
     * Returns the "contents" attribute of the property, or null when the object or the property
     * name is null.
     */
    public String getContentName(IXoneObject objItem, String propName) throws Exception {
        if (objItem != null && propName != null)
            return objItem.FieldPropertyValue(propName, "contents");
        else
            return null;
    }

    /**
     * Loads the whole collection and builds three parallel lists: coordinates as "lat##long" or
     * null, addresses, and newline-joined descriptions. It then clears the collection, shows the
     * addresses in the POI list, loads both icons, installs the auto-route listener and hands
     * everything to map.createView.
     */
    public void createMapViewFromContent(final Handler handler, final Context context, final IXoneAndroidApp app, IXoneObject objItem, String propName, final XoneMapviewLayout map) {
        try {
            String contentName = getContentName(objItem, propName);
            if (!(TextUtils.isEmpty(contentName))) {
                IXoneCollection coll = objItem.Contents(contentName);

                if (coll == null) {
                    Utils.DebugLog("XoneUI", "Collection " + contentName + " not found in CreateMapViewFromContent.");
                } else {
                    ArrayList<String> addrs = new ArrayList<String>();
                    ArrayList<String> coords = new ArrayList<String>();
                    ArrayList<String> desc = new ArrayList<String>();

                    // Resolves the field names of the collection properties flagged as
                    // mapview-address, latitude and longitude; several fields may be flagged as
                    // description.
                    String spropAddr = XmlUtils.GetNodeAttr(coll.getProperties().SelectSingleNode("prop", "mapview-address", "true"), "name");

                    String spropLat = XmlUtils.GetNodeAttr(coll.getProperties().SelectSingleNode("prop", "mapview-latitude", "true"), "name");

                    String spropLong = XmlUtils.GetNodeAttr(coll.getProperties().SelectSingleNode("prop", "mapview-longitude", "true"), "name");

                    XmlNodeList spropDesc = coll.getProperties().SelectNodes("prop", "mapview-description", "true");

                    // Loading every row first makes getCount cover the whole collection, not just
                    // a loaded page.
                    if (!coll.getFull()) coll.LoadAll();
                    for (int i = 0; i < coll.getCount(); i++) {

                        // Every row adds exactly one entry to each list, null when it has no
                        // coordinate fields, so index i names the same row in coords, addrs and
                        // desc.
                        if (!(TextUtils.isEmpty(spropLat)) && !(TextUtils.isEmpty(spropLong))) {

                            Double dlat = coll.get(i).GetDblVal(spropLat);
                            Double dlong = coll.get(i).GetDblVal(spropLong);

                            // A zero latitude or longitude counts as no position; for example 40.4
                            // and 0.0 gives a null entry rather than "40.4##0.0".
                            if (dlat != 0 && dlong != 0)
                                coords.add(dlat.toString() + "##" + dlong.toString());
                            else
                                coords.add(null);
                        } else
                            coords.add(null);

                        addrs.add(coll.get(i).GetRawStringField(spropAddr));

                        // With two description fields holding "Shop" and "Open 9-5", the newline
                        // is added only between them, giving "Shop\nOpen 9-5".
                        StringBuilder descBuilder = new StringBuilder();
                        for (int j = 0; j < spropDesc.count(); j++) {

                            if (descBuilder.length() > 0)
                                descBuilder.append("\n");

                            descBuilder.append(coll.get(i).GetRawStringField(XmlUtils.GetNodeAttr(spropDesc.get(j), "name")));
                        }
                        desc.add(descBuilder.toString());
                    }

                    // Runs after the row values have been copied into the lists.
                    coll.Clear();

                    ListView lst = (ListView) _linear.findViewById(Res.getId(context.getPackageName(), "id", "maplistpois"));

                    String[] saddr = addrs.toArray(new String[addrs.size()]);

                    lst.setAdapter(new ArrayAdapter<String>(context, Res.getId(context.getPackageName(), "layout", "simple_list_item_1_small"), saddr));

                    String sZoom = objItem.FieldPropertyValue(propName, "start-zoom");
                    // Falls back to zoom 16 when "start-zoom" is missing or not an integer.
                    int zoom = NumberUtils.SafeToInt(sZoom, 16);

                    String astart = objItem.FieldPropertyValue(propName, "autoroute");
                    final boolean autoRoute = StringUtils.ParseBoolValue(astart, false);

                    // Arms the listener below so that the first position update can start the
                    // automatic route.
                    _FirstTime = true;

                    // The "marker-icon" path is resolved against the app's execution path,
                    // localised, then loaded at 62 dp square, passing the bundled "marker"
                    // drawable id; "mypoint-icon" follows the same steps with "navigation".
                    String sfile_dc = Utils.getAbsolutePath(context, app.getAppName()
                            , app.getExecutionPath(), objItem.FieldPropertyValue(propName, "marker-icon"), false,
                            2);

                    Drawable marker = null;
                    Drawable mypoint = null;

                    sfile_dc = XoneFileManager.getLocaleFileName(context, sfile_dc, app.useTranslation());

                    marker = app.loadExternalFixedDrawableFile(context, sfile_dc, Res.getId(context.getPackageName(), "drawable", "marker"),
                            Utils.convertFromDIPtoPixel(context, 62), Utils.convertFromDIPtoPixel(context, 62));

                    sfile_dc = Utils.getAbsolutePath(context, app.getAppName(), app.getExecutionPath(), objItem.FieldPropertyValue(propName, "mypoint-icon"), false, 2);

                    sfile_dc = XoneFileManager.getLocaleFileName(context, sfile_dc, app.useTranslation());

                    mypoint = app.loadExternalFixedDrawableFile(context, sfile_dc, Res.getId(context.getPackageName(), "drawable", "navigation"),
                            Utils.convertFromDIPtoPixel(context, 62),
                            Utils.convertFromDIPtoPixel(context, 62));

                    // On the first position update with autoroute on, frames the current position
                    // and POI 0 together and starts drawing a route between them.
                    map.setOnCurrentPositionChangedListener(new XoneMapviewLayout.OnCurrentPositionChangedListener() {

                        @Override
                        public void OnCurrentPositionChanged(GeoPoint currentPosition) {

                            // The target is reset to the first POI only for the automatic route,
                            // which runs to POI 0 once, because _FirstTime is cleared.
                            if (autoRoute && _FirstTime)
                                _lastPOI = 0;

                            try {
                                if (autoRoute && _FirstTime) {
                                    _FirstTime = false;

                                    if (_lastPOI >= 0) {

                                        if (map != null) {

                                            GeoPoint gp = map.getPOI(_lastPOI);

                                            if (gp != null) {

                                                map.fixInView(currentPosition, gp);

                                                // A running path task is told to finish and dropped,
                                                // and a 100 ms pause gives it time to stop before
                                                // the new task starts.
                                                if (_drawPath != null) {
                                                    _drawPath.setFinish(true);
                                                    _drawPath = null;
                                                    try {
                                                        Thread.sleep(100);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                // Draws the route in blue from the current position
                                                // to the POI and shows the clean button so the user
                                                // can remove it.
                                                _drawPath = (XoneDrawPath) new XoneDrawPath(currentPosition, gp, Color.BLUE, map).execute();

                                                ((ImageButton) _linear.findViewById(Res.getId(getContext().getPackageName()
                                                        , "id", "mapactionclean"))).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    map.createView(handler, context, coords, addrs, desc, marker, mypoint, zoom, autoRoute);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Resolves the collection from the property's "contents" attribute and returns early when the
     * attribute is empty. It then reads the options and size, checks Play Services, registers with
     * the parent and adds the map fragment. When Play Services is missing, the error dialog is
     * shown and the view is not marked created.
     */
    @Override
    public void createView(Context context, IXoneAndroidApp xoneApp, IEditBaseContent parent, IXoneObject objItem, XoneDataLayout layout
            , Boolean firstInLine, Boolean lastInLine, Boolean sameLevel, Boolean expand
            , IXoneCSSBaseObject cssItem, int wParent, int hParent, int baseWidth, int baseHeight
            , int layout_bg_color, List<FrameBitmapData> bitmaps, int ZoomX, int ZoomY) {

        sPropName = layout.getPropData().getPropName();

        this.innerFrameLayout.removeAllViews();

        _parent = parent;
        _app = xoneApp;
        _objItem = objItem;

        this.setTag(sPropName);

        String contentName="";

        try {
            // If this throws, the exception is only printed and _dataColl keeps any earlier value.
            contentName = getContentName(_objItem, sPropName);
            if (TextUtils.isEmpty(contentName))
                return;

            _dataColl = _objItem.Contents(contentName);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (_dataColl == null) {
            Utils.DebugLog("XoneUI", "Collection " + contentName + " not found in CreateMapViewFromContent.");
        } else {

            // Map configuration

            try {
                // Both flags default to true when the attribute is absent or not a boolean.
                bZoomToMyLocation = NumberUtils.SafeToBool(objItem.FieldPropertyValue(sPropName, "zoom-to-my-location"), true);

                bShowPois = NumberUtils.SafeToBool(objItem.FieldPropertyValue(sPropName, "show-pois"), true);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // set width and height
            try {
                // Width and height come from the "width" and "height" attributes, scaled against
                // the app's base size and the parent's size.
                nWidth = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(sPropName, "width"), this._app.getBaseWidth(), wParent, baseWidth);
                nHeight = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(sPropName, "height"), this._app.getBaseHeight(), hParent, baseHeight);

                LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(nWidth, nHeight);

                setLayoutParams(mLayoutParams);

                // The drawer is two thirds of the map width, so nWidth 900 gives 600 px, and START
                // gravity makes DrawerLayout treat the list as a drawer.
                navListDrawerLayoutParams = new DrawerLayout.LayoutParams((int) (nWidth / 1.5), nHeight);
                navListDrawerLayoutParams.gravity = Gravity.START;
                navList.setLayoutParams(navListDrawerLayoutParams);

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (parent.getXoneActivity() instanceof FragmentActivity) {
                _fragmentActivity = (FragmentActivity) parent.getXoneActivity();
                try {
                    // The frame needs an id before showMapForOffice so the fragment transaction
                    // can place the map into it.
                    innerFrameLayout.setId(xoneApp.getId());
                    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                    if (status != ConnectionResult.SUCCESS) {
                        // Request code 10 is passed to the Play Services error dialog.
                        int requestCode = 10;
                        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, (Activity) parent.getXoneActivity(), requestCode);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                        dialog.show();
                        return;
                    }

                    // The view is registered in the parent's content list before the map fragment
                    // is added.
                    parent.addViewToContentList(this);
                    this.showMapForOffice(parent);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached even when an exception was caught in the block above, but not after the
                // early return for missing Play Services.
                _isCreated = true;

            }

        }
    }

    /**
     * Works like the other createView, but tags the view with "##ITEM##" before the property name,
     * lets getContentName exceptions reach the caller, and throws when the collection is missing.
     */
    public void createView(Context context, IXoneAndroidApp xoneApp, IEditBaseContent parent, IXoneObject objItem, PropData mProp,
                           Boolean firstInLine, Boolean lastInLine, Boolean sameLevel,
                           Boolean expand, IXoneCSSBaseObject cssItem,
                           int wParent, int hParent, int screenWidth, int screenHeight, int layout_bg_color, int ZoomX, int ZoomY)

            throws Exception {

        sPropName = mProp.getPropName();

        innerFrameLayout.removeAllViews();
        innerFrameLayout.setId(xoneApp.getId());

        this.setTag("##ITEM##" + sPropName);

        _parent = parent;
        _app = xoneApp;
        _objItem = objItem;

        String contentName = getContentName(_objItem, sPropName);
        if (TextUtils.isEmpty(contentName))
            return;

        _dataColl = _objItem.Contents(contentName);

        if (_dataColl == null) {
            String sMessage = "XoneMapsViewEmbed(): collection " + contentName + " not found.";
            Utils.DebugLog("XoneUI", sMessage);
            throw new Exception(sMessage);
        }

        // Map configuration

        try {
            bZoomToMyLocation = NumberUtils.SafeToBool(objItem.FieldPropertyValue(sPropName, "zoom-to-my-location"), true);
            bShowPois = NumberUtils.SafeToBool(objItem.FieldPropertyValue(sPropName, "show-pois"), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // set width and height
        try {
            // This overload passes the parent size a second time to getDimensionFromString.
            nWidth = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(sPropName, "width"), this._app.getBaseWidth(), wParent, screenWidth, wParent);
            nHeight = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(sPropName, "height"), this._app.getBaseHeight(), hParent, screenHeight, hParent);

            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(nWidth, nHeight);

            setLayoutParams(mLayoutParams);

            navListDrawerLayoutParams = new DrawerLayout.LayoutParams((int) (nWidth / 1.5), nHeight);
            navListDrawerLayoutParams.gravity = Gravity.START;
            navList.setLayoutParams(navListDrawerLayoutParams);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (parent.getXoneActivity() instanceof FragmentActivity) {
            _fragmentActivity = (FragmentActivity) parent.getXoneActivity();
            try {

                // Check that Google Play Services are available
                int nStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (nStatus != ConnectionResult.SUCCESS) {
                    int nRequestCode = 10;
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(nStatus, (Activity) parent.getXoneActivity(), nRequestCode);
                    dialog.show();
                    return;
                }

                parent.addViewToContentList(this);
                this.showMapForOffice(parent);

            } catch (Exception e) {
                e.printStackTrace();
            }

            _isCreated = true;
        }
    }

    /**
     * Creates the map fragment once and reuses it on later calls. The map is normal type with zoom
     * controls and rotate gestures, and without a compass or tilt; this view is the fragment's
     * map-created listener.
     */
    private void showMapForOffice(IEditBaseContent parent) {
        if (mMapFragment == null) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                    .compassEnabled(false)
                    .zoomControlsEnabled(true)
                    .rotateGesturesEnabled(true)
                    .tiltGesturesEnabled(false)
                    .useViewLifecycleInFragment(true);
            mMapFragment = new MapviewFragment(options, this);
            mMapFragment.setMapCreatedListener(this);

        }

        FragmentFactory.addFragment(((FragmentActivity) parent.getXoneActivity()).getSupportFragmentManager(),
                this.innerFrameLayout.getId(), mMapFragment, false,
                "");

    }

    /**
     * Replaces only the bound object and reloads markers; the other arguments are not used.
     */
    @Override
    public void Refresh(Context context, IXoneAndroidApp xoneApp, IEditBaseContent parent,
                        IXoneObject objItem, XoneDataLayout layout, Boolean sameLevel,
                        IXoneCSSBaseObject cssItem, int wParent, int hParent,
                        int hBase, int wBase, int layout_bg_color, List<FrameBitmapData> bitmaps, int ZoomX, int ZoomY) {

        this._objItem = objItem;

        this.commonCreate();
    }

    public void refresh(Context context, IXoneObject objItem) {

        this._objItem = objItem;

        this.commonCreate();

    }

    /**
     * Clears everything from the map, then starts a marker reload that is not flagged as the first
     * load; getMap() is null until OnMapCreated has run.
     */
    private void commonCreate() {

        this.getMap().clear();

        this.LoadMarkers(false);
    }

    /**
     * Stops any route drawing when the view leaves the window, so the task does not keep drawing
     * onto a detached map.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (_drawPath != null)
            _drawPath.setFinish(true);

        _drawPath = null;
    }

    // Listeners
    @Override
    public void onClick(View v) {

        try {

            if (v.getId() == Res.getId(v.getContext().getPackageName(), "id", "mapactionpois")) {

                ListView lst = (ListView) _linear.findViewById(Res.getId(v.getContext().getPackageName(), "id", "maplistpois"));

                if (lst.getVisibility() == View.VISIBLE)
                    lst.setVisibility(View.GONE);
                else
                    lst.setVisibility(View.VISIBLE);

            }

            else if (v.getId() == Res.getId(v.getContext().getPackageName(), "id", "mapactionmyposition")) {

                // The first child of the frame is expected to be a map layout; anything else
                // produces a toast.
                View view = innerFrameLayout.getChildAt(0);

                if (view instanceof XoneMapviewLayout) {

                    XoneMapviewLayout map = (XoneMapviewLayout) view;

                    if (map != null)
                        map.gotoMyPosition();

                } else {
                    Toast.makeText(getContext(), "Only one map per activity allowed.", Toast.LENGTH_LONG).show();
                }

            }

            else if (v.getId() == Res.getId(v.getContext().getPackageName(), "id", "mapactionclean")) {

                XoneMapviewLayout map = (XoneMapviewLayout) innerFrameLayout.getChildAt(0);

                if (map != null)
                    map.cleanRoute();

                // The clean button hides itself once the route is removed.
                v.setVisibility(View.GONE);
            }

            else if (v.getId() == Res.getId(v.getContext().getPackageName(), "id", "mapactionroute")) {

                // Frames the user's position together with the selected POI, stops any earlier
                // path task, then starts a new blue route between the two points.
                if (_lastPOI >= 0) {

                    XoneMapviewLayout map = (XoneMapviewLayout) innerFrameLayout.getChildAt(0);

                    if (map != null) {

                        map.fixInView(map.getMyPosition(), map.getPOI(_lastPOI));

                        if (_drawPath != null) {
                            _drawPath.setFinish(true);
                            _drawPath = null;
                            Thread.sleep(100);
                        }

                        _drawPath = (XoneDrawPath) new XoneDrawPath(map.getMyPosition(), map.getPOI(_lastPOI), Color.BLUE, map).execute();

                        ((ImageButton) _linear.findViewById(Res.getId(v.getContext().getPackageName(), "id", "mapactionclean"))).setVisibility(View.VISIBLE);

                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the tapped row as the route target, moves the map to that POI and makes the route
     * button visible.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        _lastPOI = position;

        XoneMapviewLayout map = (XoneMapviewLayout) innerFrameLayout.getChildAt(0);

        if (map != null) {
            map.gotoPois(position);

            Button btroute = (Button) _linear.findViewById(Res.getId(view.getContext().getPackageName(), "id", "mapactionroute"));

            if (btroute != null) {
                if (btroute.getVisibility() != View.VISIBLE)
                    btroute.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean isCreated() {
        return _isCreated;
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
        _externalEnabled = enabled;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    @Override
    public Object getObjectId() {
        return null;
    }

    @Override
    public void setObjectId(Object objectId) {
    }

    /**
     * Does nothing when no location is known yet.
     */
    private void showMyLocation() {

        if (_lastLocation == null)
            showLocation(null);

        else {
            showLocation(new LatLng(_lastLocation.getLatitude(), _lastLocation.getLongitude()));
        }

    }

    /**
     * The camera animation is posted to the activity's UI thread at zoom level 14; a null location
     * leaves the camera unchanged.
     */
    private void showLocation(final LatLng mLocation) {

        if (mLocation != null) {

            _fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLocation, 14));
                }
            });
        }
    }

    /**
     * Cancels any running load before creating a new task, so two tasks never fill the same
     * adapter at once; bIsFirstLoad is true only when called from OnMapCreated.
     */
    private void LoadMarkers(boolean bIsFirstLoad) {
        try {
            if (_loadTask != null)
                _loadTask.cancel(true);

            _loadTask = new LoadMarkersAsyncTask(this, mPoisListAdapter, _app,
                    _dataColl, mMap, bIsFirstLoad);


            executeDownloadTask(_loadTask, true);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On Honeycomb and later the executor is chosen explicitly: the serial executor runs tasks one
     * after another, and the thread pool runs them in parallel. Older versions use execute();
     * LoadMarkers always asks for serial.
     */
    @SuppressLint("NewApi")
    public static void executeDownloadTask(LoadMarkersAsyncTask task, boolean serial) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(serial ? AsyncTask.SERIAL_EXECUTOR : AsyncTask.THREAD_POOL_EXECUTOR);
        else

            task.execute();
    }

    /**
     * mMap must be set before LoadMarkers because the task receives it. The last known location
     * may be null before a fix, and in that case the camera is only moved later by
     * onMyLocationChange.
     */
    @Override
    public void OnMapCreated() {

        mMap = mMapFragment.getMap();

        mMap.setMyLocationEnabled(true);
        mMap.setOnMyLocationChangeListener(this);

        _lastLocation = mMap.getMyLocation();

        // We load the markers here
        this.LoadMarkers(true);

        if (_lastLocation != null) {
            showLocation(new LatLng(_lastLocation.getLatitude(), _lastLocation.getLongitude()));
        }

        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        mMap.setOnMapClickListener(this);

        // When the flag is set and a location was known, this animates to the same point that was
        // shown just above.
        if (bZoomToMyLocation) {
            showMyLocation();
        }
    }

    @Override
    public void onMapClick(LatLng position) {

    }

    /**
     * Looks up the marker's data row in the adapter and runs the selected-item action for it. It
     * returns false on every path, so the map still applies its default marker handling.
     */
    @Override
    public boolean onMarkerClick(final Marker mClickedMarker) {

        LoadMarkersAsyncTask.MarkerData mClickedMarkerData = mPoisListAdapter.findMarkerDataById(mClickedMarker.getId());

        if (mClickedMarkerData != null && mClickedMarkerData.mDataObject != null) {

            if (ExecuteSelectedItem(mClickedMarkerData.mDataObject))
                return false;
        }
        return false;
    }

    @Override
    public void onMyLocationChange(Location location) {

        try {
            if (bZoomToMyLocation && (location != null)) {
                // The first fix always moves the camera; after that a fix 60 km away (60000 >
                // 50000) moves it, while one 2 km away is only stored.
                if ((_lastLocation == null) || (location.distanceTo(_lastLocation) > MAX_DISTANCE_TOSEARCH)) {
                    showLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            }
            // The location is stored even when zooming is off, so later distance checks use the
            // newest fix.
            _lastLocation = location;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    ////////////////////////////////////////////////////
    // Ejecucion de nodes seleccionado
    ////////////////////////////////////////////////////

    private boolean ExecuteSelectedItem(IXoneObject obj) {

        try {
            if (_objItem == null || TextUtils.isEmpty(sPropName))
                return false;

            String sContentsName = null;

            sContentsName = _objItem.FieldPropertyValue(sPropName, "contents");

            if (TextUtils.isEmpty(sContentsName))
                return false;

            IXoneCollection coll = _objItem.Contents(sContentsName);

            if (coll == null)
                return false;

            XmlNode nd = coll.getProperties().SelectSingleNode("selecteditem");

            if (nd == null)
                return false;

            // The parent must be a View whose context implements IXoneActivity; otherwise the cast
            // throws, the exception is printed and false is returned.
            ExecuteSelectedItemNodeAsyncTask theTask = new ExecuteSelectedItemNodeAsyncTask(this._app, new WeakReference<IXoneActivity>((IXoneActivity) ((View) this._parent).getContext()), obj,
                    ((IXoneActivity) ((View) this._parent).getContext()).getHandler());

            // API 11 and later use the serial executor with no arguments; older versions pass
            // Boolean.TRUE to execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                theTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[0]);
            else
                theTask.execute(new Boolean[]{Boolean.TRUE});

            String szRefresh = nd.getAttrValue("refresh-owner");

            // Here we update the refresh information for the owner fields.
            String[] sRefresh = Utils.getRefreshFields(szRefresh, false);

            // setRefreshFields is invoked only when the first entry is not an integer; for example
            // "3" skips it, while "name" triggers it.
            if (sRefresh != null && sRefresh.length > 0)
                try {
                    Integer.parseInt(sRefresh[0]);
                } catch (NumberFormatException e) {
                    // Si llego hasta aca quiere decir que no es entero y
                    // llamo al metodo.
                    invokeSetRefreshField(sRefresh);
                }

            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * getDeclaredMethod finds setRefreshFields only when the activity's own class declares it, not
     * when it is inherited; any failure is printed and ignored.
     */
    private void invokeSetRefreshField(String[] sRefresh) {

        try {
            IXoneActivity mActivity = (IXoneActivity) ((View) this._parent).getContext();

            Method mSetRefreshFields = mActivity.getClass().getDeclaredMethod("setRefreshFields", String[].class);

            mSetRefreshFields.invoke(mActivity, (Object) sRefresh);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public GoogleMap getMap() {
        return mMap;
    }

    public boolean arePoisVisible() {
        return bShowPois;
    }

    /**
     * Removes each polyline of the current route from the map and empties the list, or creates the
     * list on first use.
     */
    public void clearLastRoute() {

        if (lstCurrentRoutePolylines != null) {
            for (Polyline mOldRouteCurrentLine : lstCurrentRoutePolylines)
                mOldRouteCurrentLine.remove();

            lstCurrentRoutePolylines.clear();
        } else
            lstCurrentRoutePolylines = new ArrayList<Polyline>();
    }

    /**
     * Creates the list lazily, so it can be called before clearLastRoute.
     */
    public void addPointToRoute(Polyline mPolyline) {
        if (lstCurrentRoutePolylines == null)
            lstCurrentRoutePolylines = new ArrayList<Polyline>();

        lstCurrentRoutePolylines.add(mPolyline);
    }

    /**
     * Fits every point in the list on screen with 100 px padding. The explicit nWidth and nHeight
     * let this work before the map view has been laid out. The list must hold at least one point,
     * because LatLngBounds.Builder.build throws IllegalStateException when nothing was included.
     */
    public void zoomToCoverAllMarkers(ArrayList<LatLng> lstLatLng) {

        LatLngBounds.Builder mBuilder = LatLngBounds.builder();

        for (LatLng mLatLng : lstLatLng)
            mBuilder.include(mLatLng);

        LatLngBounds mBounds = mBuilder.build();

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mBounds, nWidth, nHeight, 100);

        mMap.moveCamera(cu);
    }
}
