/*
 * Shows a zoomable background picture with one marker per object of a linked data collection, and
 * turns taps into actions. The constructor reads the owning object's field properties (contents,
 * imgbk, width, height, bgcolor, scale, zoom), applies the collection's macros, loads the objects
 * into _list and sizes the view. On ACTION_UP, onTouchEvent maps the finger position to a marker,
 * stores it in _selectedItem and posts onItemClick, which runs the collection's "selecteditem"
 * node or opens an EditView for that object. onDraw paints the picture, then every marker icon,
 * then the selected marker on top. Single taps separately run the owner collection's "ontouch"
 * node with view and image coordinates. Refresh reloads markers and image, but the first call
 * after a selecteditem run only clears _isExecuting.
 */
package com.pelvera.android.framework.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelvera.android.asynctask.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.EditContentView;
import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneBaseActivity;
import com.pelvera.android.framework.controls.dataloaders.XonePictureItemProperties;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.pelvera.android.framework.controls.picturemap.XoneScaledView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.properties.PropData;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.runtime.core.XoneGenericException;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Registers itself as the gesture listener, so single taps reach executeXoneTouchEvent while item
 * hits are found in onTouchEvent on ACTION_UP.
 */
public class XonePictureView extends XoneScaledView implements XoneScaledView.OnGestureEventListener {

    /**
     * Object whose field properties under _propName configure this view and whose contents
     * collection supplies the markers.
     */
    private XoneDataObject _objItem;
    private Boolean _enable;
    private View _parent;
    /**
     * Set to true just before the selecteditem task starts; the next Refresh only resets it to
     * false and reloads nothing.
     */
    private  Boolean _isExecuting;
    private Handler _handler;
    private xoneApp _app;
    /**
     * Entries from the "macros" attribute of the contents node, split at ';', applied to the
     * collection before each load; null when there are none.
     */
    private String[] _macros;
    private String _contentsName;
    /**
     * One entry per loaded collection object; its index order is used by hit testing, drawing and
     * _selectedItem.
     */
    private List<XonePictureItemProperties> _list;
    private List<PropData> _listPropData;
    private String _propName;
    private Context _context;
    /**
     * Index into _list of the highlighted marker, or -1 for none; drawTouchItem checks the range
     * before using it.
     */
    private int _selectedItem;
    private int _screenWidth;
    private int _screenHeight;
    private int _parentWidth;
    private int _parentHeight;
    /**
     * Last background image name applied, "" when none; Refresh compares the new imgbk value with
     * it to detect a change.
     */
    private String _ImagenBk;
    private XoneBaseActivity _parentEdit;
    /**
     * Minimum dpi given to the scaled view; falls back to 160 when the "scale" property does not
     * parse as an integer.
     */
    private int nScale;

    /**
     * Any exception inside the main try block is printed and swallowed, so a failing step leaves
     * the steps after it (image, zoom, listener, layout) unapplied.
     */
    public XonePictureView(Context context, XoneBaseActivity parentEditView,View parent, Handler handler, int screenWidth, int screenHeight,XoneDataObject objItem,String propName,Boolean bEnable, int parentWidth, int parentHeight) {
        super(context);
        // White first; replaced below by bgcolor if set, or by transparent when imgbk is empty.
        this.setBackgroundColor(context.getResources().getColor(R.color.white));
        this._handler = handler;
        this._parentEdit = parentEditView;
		this._context = context;
		this._propName = propName;
		this._objItem = objItem;
        this._enable = bEnable;
        this._parent = parent;
        this._isExecuting = false;
        this._screenWidth = screenWidth;
        this._screenHeight = screenHeight;
        this._parentWidth = parentWidth;
        this._parentHeight = parentHeight;

        this._app = (xoneApp) parentEditView.getApplication();
        // Macros are read before populateList, which applies them to the collection before
        // loading.
        this._macros = XonePictureView.createMacrosArray(objItem, propName);
		try 
			{     	
			    _contentsName = getContentName(objItem,propName);
				// At construction both lists are still null, so fresh lists are created here.
				if (_list == null) this._list = new ArrayList<XonePictureItemProperties>();
				else _list.clear();
                if (_listPropData == null) this._listPropData = new ArrayList<PropData>();
                else _listPropData.clear();

                XoneDataCollection coll = this._objItem.Contents(this._contentsName);
				// Only the property nodes matching MASK_CONTENT_VISIBLE are kept; the same list is
				// handed to every marker built by populateList and Refresh.
				this._listPropData = CollectionViewUtils.getListNodes(coll, Utils.MASK_CONTENT_VISIBLE);
                // When the collection declares a selecteditem node, marker 0 starts highlighted;
                // drawTouchItem's range check covers an empty list.
                this._selectedItem = this.getSelectedItemNode() == null ? -1 : 0;

                populateList(coll, this._listPropData);

				this._ImagenBk = objItem.FieldPropertyValue(propName,"imgbk");
                if (this._ImagenBk == null) this._ImagenBk = "";

                Point parentSize = new Point(parentWidth,parentHeight);
                // A negative dimension result is treated below as MATCH_PARENT.
                Integer nWidth = Utils.getDimensionFromString(context,objItem.FieldPropertyValue(propName,"width"),xoneApp.getAndroidFrameworkApplication().getBaseWidth(),parentSize.x,screenWidth);
                Integer nHeight = Utils.getDimensionFromString(context,objItem.FieldPropertyValue(propName,"height"),xoneApp.getAndroidFrameworkApplication().getBaseHeight(),parentSize.y,screenHeight);

                try {
                    // Color.parseColor throws on a malformed string; this inner catch keeps that
                    // from skipping the image, zoom and layout steps.
                    String sBackgroundColor = objItem.FieldPropertyValue(propName,"bgcolor");
                    if(sBackgroundColor != null) {
                        this.setBackgroundColor(Color.parseColor(sBackgroundColor));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.nScale = NumberUtils.SafeToInt(objItem.FieldPropertyValue(propName, "scale"), 160);
                this.setMinimumDpi(this.nScale);

                createImageResource(this._app, this._ImagenBk);

                // Zoom stays on when the "zoom" property is missing or not a boolean.
                this.setZoomEnabled(StringUtils.ParseBoolValue(objItem.FieldPropertyValue(propName, "zoom"), true));
                this.setOnGestureEventListener(this);

                // A newly built view has no layout params, so the first branch normally runs and
                // uses nWidth and nHeight as they are, without the getZoom step.
                ViewGroup.LayoutParams ly = this.getLayoutParams();
		    	if (ly == null) ly = new ViewGroup.LayoutParams(nWidth,nHeight);
		        else {
		        	if (nWidth>=0) ly.width = Utils.getZoom(nWidth, 100);
					else ly.width = ViewGroup.LayoutParams.MATCH_PARENT;
			        if (nHeight>=0) ly.height = Utils.getZoom(nHeight, 100);
					else ly.height = ViewGroup.LayoutParams.MATCH_PARENT;
			    }
		        this.setLayoutParams(ly);
		    } 
		catch (Exception e) { 
			e.printStackTrace(); 	
		}
	}

    /**
     * A non-empty name is resolved against the app name and execution path and loaded as a URI; a
     * load failure is ignored and leaves the view without a picture. An empty name makes the
     * background transparent instead.
     */
    private void createImageResource(xoneApp app, String sImagenBK) {
        if(!StringUtils.IsEmptyString(sImagenBK)) {
            try {
                this.setImage(ImageSource.uri(Utils.getPathFromAllResources(app.getAppName(), app.getExecutionPath(), sImagenBK)));
            } catch(Exception ignored){ }
        } else {
            if(app.appData().isDebugMode())
                Utils.DebugLog("XoneUI.log", "imgbk is empty default parent size.");
            this.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Looks up the owner collection's "contents" node whose name equals the field's contents
     * property and splits its macros attribute; for example "A(x);B" gives ["A(x)", "B"]. Returns
     * null when the node, the attribute or the inputs are missing.
     */
    private static String[] createMacrosArray(XoneDataObject objItem, String propName) {
        String[] ss = null;
        if(objItem == null || propName == null) return null;
        try {
            String contentName = objItem.FieldPropertyValue(propName, "contents");

            XmlNode nd = objItem.getOwnerCollection().GetNode("contents", "name", contentName);
            if(nd != null) {
                String sMacros = nd.getAttrValue("macros");
                if(!TextUtils.isEmpty(sMacros))
                    ss = sMacros.split(";");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ss;
    }

	/**
	 * For "M(v)" the macro M gets PrepareSqlString("v"); for a bare "M" it gets null. The whole
	 * loop shares one try, so an exception stops the remaining macros.
	 */
	private static void EvaluateMacros(XoneDataObject objItem, XoneDataCollection coll, String[] macros) {        
        if(macros == null || macros.length <= 0) return;
	    try {
            for(int i = 0; i< macros.length; i++) {
                String sMacro = getMacroName(macros[i]);
                String sValue = getMacroValue(macros[i]);
                if(sMacro == null || sValue == null) { //Only non-null values are prepared as SQL
                    if(sMacro != null) {
                        coll.setMacro(sMacro, sValue);
                    }
                    continue;
                }
                String sCode = objItem.PrepareSqlString(sValue);
                coll.setMacro(sMacro, sCode);
            }
	    } catch (Exception e) { e.printStackTrace(); }      
	}

    /**
     * Takes the text between the first '(' and the last ')': "M(a(b))" gives "a(b)", "M(v" with no
     * ')' gives "v", and "M()" gives null because n+1 equals n1.
     */
    private static String getMacroValue(String macro) {
        String s = null;
        try {
            int n = macro.indexOf("(");
            if(n >= 0) {
                int n1 = macro.lastIndexOf(")");
                if(n1 < 0) n1 = macro.length();
                if(n+1 < n1)
                    s = macro.substring(n + 1, n1);
            }
        } catch(Exception e) { }
        return s;
    }

    /**
     * Returns the text before the first '(', the whole string when there is no '(', and null for
     * null or empty input; "(v)" yields an empty name.
     */
    private static String getMacroName(String macro) {
        String s = null;
        try {
            if(!TextUtils.isEmpty(macro)) {
                int n = macro.indexOf("(");
                if(n >= 0) {
                    if(n >= macro.length())
                        return null;
                    else
                        return macro.substring(0, n);
                }
                return macro;
            }
        } catch(Exception e) { }
        return s;
    }

    /**
     * Reads the "selecteditem" node from the contents collection's properties; null when the
     * collection or node is missing or the lookup throws.
     */
    private XmlNode getSelectedItemNode() {
        XmlNode node = null;
        try {
            XoneDataCollection coll = this._objItem.Contents(this._contentsName);
            if(coll != null) {
                node = coll.getProperties().SelectSingleNode("selecteditem");
            }
        } catch(Exception ignored){ }
        return node;
    }
	
	private static String getContentName(XoneDataObject objItem, String propName) throws Exception 
	{
		if (objItem == null || propName == null) return null;
		return objItem.FieldPropertyValue(propName,"contents");
	}
	
	/**
	 * Returns null when there is no data object or the contents name is empty, and also when
	 * Contents throws.
	 */
	public XoneDataCollection getContentCollection()
	{
		XoneDataCollection collection = null;
		try
			{
				if (this._objItem != null && !TextUtils.isEmpty(this._contentsName))
					collection = this._objItem.Contents(this._contentsName);
			}
		catch (XoneGenericException ignored){ }
		return collection;
	}

    /**
     * Example: a tap runs selecteditem and sets _isExecuting; the next Refresh only clears the
     * flag, and the one after that reloads markers, size and image.
     */
    public void Refresh() {
        try {
            if (this._isExecuting) this._isExecuting = false;
            else {
                XoneDataCollection coll = this._objItem.Contents(this._contentsName);
                // Reuses the visible property list captured at construction; it is not re-read
                // here.
                populateList(coll, this._listPropData);
                final String sImgbkValue = this._objItem.FieldPropertyValue(this._propName,"imgbk");
                final String sImgbk = sImgbkValue == null ? "" : sImgbkValue;
                Point parentSize = new Point(_parentWidth,_parentHeight);

                Integer nWidth = Utils.getDimensionFromString(this._context,this._objItem.FieldPropertyValue(this._propName,"width"),xoneApp.getAndroidFrameworkApplication().getBaseWidth(),parentSize.x,_screenWidth);
                Integer nHeight = Utils.getDimensionFromString(this._context,this._objItem.FieldPropertyValue(this._propName,"height"),xoneApp.getAndroidFrameworkApplication().getBaseHeight(),parentSize.y,_screenHeight);

                // Relies on the layout params set in the constructor; new params are applied only
                // when a dimension differs.
                ViewGroup.LayoutParams ly = this.getLayoutParams();
                if(ly.width != nWidth || ly.height != nHeight) {
                    if (nWidth>=0)
                        ly.width = Utils.getZoom(nWidth, 100);
                    else
                        ly.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    if (nHeight>=0)
                        ly.height = Utils.getZoom(nHeight, 100);
                    else
                        ly.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    this.setLayoutParams(ly);
                }

                // The picture is reloaded only for a non-empty name that differs from the last
                // one; otherwise invalidate redraws the reloaded markers over the current picture.
                if(!TextUtils.isEmpty(sImgbk) && !sImgbk.equals(this._ImagenBk)) {
                    createImageResource(this._app, sImgbk);
                } else {
                    this.invalidate();
                }

                // Selection is dropped when the picture name changed or when persist-selected-item
                // is false (it defaults to true).
                if(!sImgbk.equals(this._ImagenBk) || !StringUtils.ParseBoolValue(this._objItem.FieldPropertyValue(this._propName, "persist-selected-item"), true)) {
                    this._selectedItem = -1;
                }
                // Stored only after both comparisons above, which need the previous name.
                this._ImagenBk = sImgbk;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the collection with a cursor and stops after 100 objects, so a 250-row collection
     * yields 100 markers. EndBrowse sits in finally so the browse is closed even when building a
     * marker throws.
     */
    private void loadItemsWithStartbrowse(XoneDataCollection coll, List<PropData> properties) throws Exception {
        coll.StartBrowse();
        try {
            for(int i = 0; coll.getCurrentItem() != null && i < 100; i++) {
                this._list.add(new XonePictureItemProperties(this._context, coll.getCurrentItem(), properties));
                coll.MoveNext();
            }
        } finally {
            coll.EndBrowse();
        }
    }

    /**
     * LoadAll runs only when the collection is not yet full, its owner has an object id and
     * manual-load is not true; then every object in memory becomes a marker, with no 100 cap.
     */
    private void loadItemsInMemory(XoneDataCollection coll, List<PropData> properties) throws Exception {
        if (coll.getFull() == false && !checkIfNewContentObject(coll) && !StringUtils.ParseBoolValue(coll.CollPropertyValue("manual-load"), false)) {
            coll.LoadAll();
        }

        for(int i = 0; i < coll.getCount(); i++) {
            this._list.add(new XonePictureItemProperties(this._context, coll.get(i), properties));
        }
    }

    /**
     * True only when check-owner is not set to false and the owner object's id string is empty. If
     * reading check-owner throws, the id check still runs; any other failure gives false.
     */
    private static boolean checkIfNewContentObject(IXoneCollection coll) {
        if(coll == null) return false;
        try {
            if(!StringUtils.ParseBoolValue(coll.CollPropertyValue("check-owner"),true)){
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if(coll.getOwnerObject() != null) {
                return TextUtils.isEmpty(coll.getOwnerObject().GetObjectIdString());
            }
        } catch(Exception ignored){ }
        return false;
    }

    /**
     * A null collection just empties _list. Otherwise macros are applied first, then: loadall
     * false and owner with an id clears the collection and browses up to 100 rows; else objects
     * are loaded in memory. An exception leaves _list holding whatever was added before it.
     */
    private void populateList(XoneDataCollection coll, List<PropData> properties)
    {
        if(coll == null) {
            this._list.clear();
            return;
        }

        try {
            if (this._list != null) this._list.clear();
            EvaluateMacros(this._objItem, coll, this._macros);

            if (!StringUtils.ParseBoolValue(coll.CollPropertyValue("loadall"), false) && !checkIfNewContentObject(coll)) {
                coll.Clear();
                loadItemsWithStartbrowse(coll, properties);
            } else {
                loadItemsInMemory(coll, properties);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A String ID looks the object up by id, anything else is cast to Integer and used as an
     * index. Returns false when there is no selecteditem node, collection or object (letting
     * onItemClick open the edit view), and true once the task was launched or its launch error was
     * reported.
     */
    private Boolean ExecuteSelectedItem(Object nID)
    {
        Boolean bRet = false;
        try
        {
            XmlNode nd = this.getSelectedItemNode();
            if (nd == null) return bRet;

            XoneDataCollection coll = this._objItem.Contents(this._contentsName);
            if (coll== null) return bRet;
            XoneDataObject obj;

            if (nID instanceof String) obj = coll.get((String) nID);
            else obj = coll.get(((Integer)nID).intValue());
            if (obj==null) return bRet;

            try
            {
            	// Set before launching so the next Refresh is skipped, as described at Refresh.
            	this._isExecuting = true;
                ExecuteNodeAsyncTask theTask = new ExecuteNodeAsyncTask(
                        new WeakReference<XoneBaseActivity>(_parentEdit),
                        obj, this._handler, "selecteditem",_parentEdit.vLoadingScreen);

                // SERIAL_EXECUTOR runs queued tasks one at a time in submission order; older
                // platforms use plain execute with a true argument.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    theTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[]{});
                else
                    theTask.execute(new Boolean[] { true } );
                
                // If the first refresh-owner entry parses as an integer nothing is refreshed;
                // otherwise, for example "NAME", the parent view refreshes those fields.
                String[] srefresh  = Utils.getRefreshFields(nd.getAttrValue("refresh-owner"), false);
                if (srefresh != null && srefresh.length>0)
                {
                	try{ Integer.parseInt(srefresh[0]); }
                	catch (NumberFormatException e){ _parentEdit.Refresh(true,srefresh); }
                }  
                
                bRet = true;
            }
            catch (Exception e)
            {
                // _parent must be an EditContentView here; its handler shows the error.
                ErrorsJobs.ErrorMessage(((EditContentView)_parent).get_Handler(), "", e, _objItem.getOwnerApp());
                bRet = true;
            }

        }
        catch (Exception ignored){ }
        finally {
            // Runs on every exit path, including the early returns above, so a false
            // persist-selected-item clears the highlight even when nothing ran.
            try {
                if(!StringUtils.ParseBoolValue(this._objItem.FieldPropertyValue(this._propName, "persist-selected-item"),true)) {
                    this._selectedItem = -1;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return bRet;
    }

    /**
     * Truncates toward zero: 10 × 1.5 gives 15, 7 × 0.5 gives 3.
     */
    private static int convertToFactor(int value, double factor) {
        return (int) (value * factor);
    }

    /**
     * Returns the first marker in list order whose box contains the point, or -1 when none does or
     * getState returns null. A marker with a radius is its centre with a square box of radius ×
     * scale: radius 20 at scale 2 centred at (100,100) gives 60..140 on both axes. Other markers
     * use their point as the top-left corner and their stored size, or the bitmap size when that
     * is 0, times scale; markers with neither icon are skipped.
     */
    private int getTouchItem(float X,float Y) {
        Rect outRect = new Rect();
        getGlobalVisibleRect(outRect);
        ImageViewState state = getState();
        if(state != null) {
            float _factor = state.getScale();
            for(int i = 0; i < this._list.size(); i++) {
                XonePictureItemProperties item = this._list.get(i);
                float realx = item.getOriginalX() * _factor;
                float realy = item.getOriginalY() * _factor;
                {
                    if (state != null) {
                        // The scale-only position above is replaced by sourceToViewCoord, which
                        // also accounts for the current pan offset.
                        PointF p = sourceToViewCoord((float) item.getOriginalX(), (float) item.getOriginalY());
                        realx = p.x;
                        realy = p.y;
                    }
                }
                RectF rect;
                if(item.getOriginalRadio() > 0) {
                    // Averaging _factor with itself leaves the plain scale.
                    int radius = convertToFactor(item.getOriginalRadio(), (_factor + _factor) / 2);
                    rect = new RectF(realx - radius, realy - radius, radius + realx, radius + realy);
                } else {
                    Drawable icon;
                    if(item.getIcon() != null) {
                        icon = item.getIcon();
                    } else if(item.getIconTouch() != null) {
                        icon = item.getIconTouch();
                    } else {
                        continue;
                    }
                    // The icon must be a BitmapDrawable; any other drawable type throws
                    // ClassCastException here.
                    int realwidth = convertToFactor(item.getOriginalWidth() == 0 ? ((BitmapDrawable)icon).getBitmap().getWidth() : item.getOriginalWidth(), _factor);
                    int realheight = convertToFactor(item.getOriginalHeight() == 0 ? ((BitmapDrawable)icon).getBitmap().getHeight() : item.getOriginalHeight(), _factor);
                    rect = new RectF(realx, realy, realwidth + realx, realheight + realy);
                }
                // The touch coordinates are truncated to whole pixels before the test.
                if(rect.contains((int)X, (int)Y)) {
                    return i;
                }
            }
        }
        return -1;
    }

	@Override 
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only an ACTION_UP that hits a marker is consumed; every other event goes to the
		// superclass for panning, zooming and gesture detection.
		if (event.getAction() == MotionEvent.ACTION_UP)
			{
				int nsel = getTouchItem(event.getX(), event.getY());
				if (nsel >= 0)
					{
						// Posted to the parent's handler so the click runs after this touch
						// dispatch finishes; the runnable reads _selectedItem when it runs, not
						// when it was posted.
						this._selectedItem = nsel;
                        ((EditContentView) this._parent).get_Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                onItemClick(_list.get(_selectedItem));
                            }
                        });
                        this.invalidate();
						return true;	
					}
				return super.onTouchEvent(event);				
			}
		return super.onTouchEvent(event);
	}
	 
	/**
	 * _context must be an EditView. When nothing runs and the view is enabled, the item's edit
	 * view opens with request code ACTIVITY_EDIT_ITEM.
	 */
	public void onItemClick(XonePictureItemProperties item) {
        // The edit view opens only when ExecuteSelectedItem returns false and the view is enabled.
        // Any exception, including a failed cast of _context or _parent, is swallowed.
        try {
            if (item != null) {
                Object nID = item.getID();

                if (!ExecuteSelectedItem(nID) && _enable) {
                    ((EditView) _context).setViewSelected(this);
                    ((EditView) _context).setPropSelected(this._propName);
                    Intent intent = new Intent(_context, EditView.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.putExtra("contentName", _contentsName);
                    
                	// The parent activity id comes from the EditContentView's owning edit view.
                	intent.putExtra("parentID", ((EditContentView) _parent).getEditViewParent().getActivityID());
                    intent.putExtra("saveandquit", true);
                    // A String id travels as "ID"; an integer position travels as "index".
                    if (nID instanceof String)
                        intent.putExtra("ID", (String) nID);
                    else
                        intent.putExtra("index", (Integer) nID);
                    
                    ((EditView) _context).startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
                }
            }
        } catch(Exception ignored) { }
	}
	
	/**
	 * Circle markers scale the icon to fit a square of diameter minus 4 px and draw it inset 2 px:
	 * radius 10 at scale 2 gives realradius 20 and a 36 px box, so a 72×36 icon becomes 36×18
	 * drawn at (x−18, y−18). Other markers draw the bitmap at its size times scale from their
	 * top-left point. The icon must be a BitmapDrawable.
	 */
	private void drawItem(Canvas canvas,XonePictureItemProperties item,Drawable icon)
	{
		Paint paint = new Paint();
        paint.setColor(Color.parseColor("#FFFFFF"));

        ImageViewState state = getState();
        if(state != null) {
            float _factor = state.getScale();
            float realx = item.getOriginalX() * _factor;
            float realy = item.getOriginalY() * _factor;

            {
                if (state != null) {
                    PointF p = sourceToViewCoord((float)item.getOriginalX(), (float)item.getOriginalY());
                    realx = p.x;
                    realy = p.y;
                }
            }

            if (item.getOriginalRadio() > 0) {
                float realradius = item.getOriginalRadio() * _factor;
                PointF pt = getIconSize(((BitmapDrawable) icon).getBitmap().getWidth(), ((BitmapDrawable) icon).getBitmap().getHeight(),(2.0f*realradius)-4.0f);
                Bitmap bmp = Bitmap.createScaledBitmap(((BitmapDrawable) icon).getBitmap(),(int)pt.x,(int)pt.y,false);
                canvas.drawBitmap(bmp,realx-(realradius-2),realy-(realradius-2),paint);
            } else {
                float realwidth = ((BitmapDrawable) icon).getBitmap().getWidth() * _factor;
                float realheight = ((BitmapDrawable) icon).getBitmap().getHeight() * _factor;
                Bitmap bmp = Bitmap.createScaledBitmap(((BitmapDrawable) icon).getBitmap(), (int) realwidth, (int) realheight, false);
                canvas.drawBitmap(bmp, realx, realy, paint);
            }
        }
	}
	
	private void drawTouchItem(Canvas canvas) {
		// The range check covers an index left over after a reload shrank _list.
		if (this._selectedItem >= 0 && this._selectedItem < this._list.size()) {

			XonePictureItemProperties item = this._list.get(this._selectedItem);
			
			if (item.getIconTouch() != null) {
				drawItem(canvas,item,item.getIconTouch());
			} else {
				// Without a touch icon the highlight is a circle filled with the touch colour,
				// radius × scale around the marker point.
				Paint paint = new Paint();
		        paint.setColor(item.getTouchColor());
		        ImageViewState state = getState();
		        if(state != null) {
		        	float _factor = state.getScale();
	                float realx = item.getOriginalX() * _factor;
	                float realy = item.getOriginalY() * _factor;

	                {
	                    if (state != null) {
	                        PointF p = sourceToViewCoord((float)item.getOriginalX(), (float)item.getOriginalY());
	                        realx = p.x;
	                        realy = p.y;
	                    }
	                }

	                float realradius = item.getOriginalRadio() * _factor;
	                canvas.drawCircle(realx, realy, realradius, paint);
		        }
			}
		}	
	}

    /**
     * Fits the longer side to the given length and keeps the aspect ratio: 72×36 with 36 gives
     * 36×18, and 20×40 with 36 gives 18×36.
     */
    private static PointF getIconSize(int width, int height, float radius){
        if (width >= height) {
            return new PointF(radius,height*(radius/width));
        } else {
            return new PointF(width*(radius/height),radius);
        }
    }
	
	/**
	 * Markers without a normal icon are not drawn here; they appear only while selected, through
	 * drawTouchItem.
	 */
	private void drawLayer(Canvas canvas) {
		if (this._list != null) {
			for (int i = 0; i<this._list.size(); i++) {
				XonePictureItemProperties item = this._list.get(i);
				if (item.getIcon() != null) {
					drawItem(canvas,item,item.getIcon());
				}
			}
		}
	}

    /**
     * Order sets the layering: picture first, then all markers, then the selection highlight on
     * top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLayer(canvas);
        drawTouchItem(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onSingleTap(MotionEvent e) {
        return executeXoneTouchEvent(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    /**
     * The ontouch node is taken from the data object's owner collection, not from the contents
     * collection. Returns false when that collection or node is missing or an outer exception
     * occurs, true once the task was launched or its launch error was reported.
     */
    public boolean executeXoneTouchEvent(MotionEvent e) {
        try {
            XoneDataCollection coll = this._objItem.getOwnerCollection();
            if (coll == null) {
                return false;
            }
            XmlNode nd = coll.getProperties().SelectSingleNode("ontouch");
            if (nd == null) {
                return  false;
            }

            try {
                // Maps the tap into picture pixels, allowing for zoom and pan; at scale 2 with the
                // picture's corner at the view origin, (100, 60) becomes (50, 30).
                PointF pt = viewToSourceCoord(e.getX(),e.getY());

                // The node receives the property name, the view x and y, the picture x and y (all
                // truncated to int) and the current scale.
                ExecuteNodeAsyncTask theTask = new ExecuteNodeAsyncTask(
                        new WeakReference<XoneBaseActivity>(XonePictureView.this._parentEdit),
                        this._objItem, XonePictureView.this._handler, "ontouch", XonePictureView.this._parentEdit.vLoadingScreen,
                new Object[]{_propName,NumberUtils.SafeToInt(e.getX()),NumberUtils.SafeToInt(e.getY())
                        ,NumberUtils.SafeToInt(pt.x),NumberUtils.SafeToInt(pt.y),getScale()});

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    theTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[]{});
                else
                    theTask.execute(new Boolean[] { true } );

                // Same refresh-owner rule as for selecteditem: an integer first entry refreshes
                // nothing, any other text refreshes those fields.
                String[] srefresh  = Utils.getRefreshFields(nd.getAttrValue("refresh-owner"), false);
                if (srefresh != null && srefresh.length>0)
                {
                    try{ Integer.parseInt(srefresh[0]); }
                    catch (NumberFormatException ex){ _parentEdit.Refresh(true,srefresh); }
                }
                return true;
            }
            catch (Exception ex)
            {
                ErrorsJobs.ErrorMessage(((EditContentView)_parent).get_Handler(), "", ex, _objItem.getOwnerApp());

                return true;
            }

        } catch(Exception ignored){ }
        return false;
    }
}
