/*
 * Pages a list of items through a ViewPager, putting up to rows × cols items on each page as a
 * GridLayout of MainListCollItem cells. getCount turns the item count into a page count;
 * instantiateItem, getView and CreateGridLayoutView then build or reuse a page's grid, finding it
 * again through a per-page tag. Building a page also asks the collection view for more records
 * when the page is near the last loaded item. destroyItem drops the page's queued dispatcher
 * actions and removes its views. Static and private helpers resolve image paths and load pictures
 * into views, either from local files or through an AsyncTask for http paths.
 */
package com.pelvera.android.contentpageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.list.interfaces.IListItem;
import com.pelvera.ui.format.FrameworkUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Holds the pager's geometry (rows, columns, parent and screen sizes, zoom), while the item list
 * itself is read live from _collView on every call, so page counts follow loaded records.
 */
public class PageContainerAdapterWithLayout extends PagerAdapter implements IPageContainerAdapter {
    private IXoneCollection _dataColl;
    private Context _context;
    private ICollectionListView _collView;
    private boolean _editInline;
    private XoneDataLayout _layout;
    /**
     * Prefix joined with the page index to tag each page grid, so a page can be found again inside
     * the container.
     */
    private static final String PAGE_TAG = "##PAGE_TAG##";    
    private IXoneActivity _editView;    
    private OnItemClickListener _onItemClick;
    private boolean notifyTheDataset;
    private int _cellWidth;
    private int _cellHeight;
    /**
     * Rows and columns fix the number of cells per page; when either is zero, getRealPagesCount
     * reports one page per item.
     */
    private int _cols;
    private int _rows;    
    /**
     * Absolute item index, not a page index; it is compared with each cell's item position to mark
     * the selected item.
     */
    private int _selectedItem;
    private Handler _handler;
    /**
     * Shared with every cell created here, keyed by page number, so destroyItem can cancel one
     * page's queued work.
     */
    private ViewDispatcherTask _viewDispatcher;    
    private IXoneAndroidApp _app;    
    /**
     * Parent size is the reference for percentage sizes and the upper bound when cell dimensions
     * are clamped.
     */
    private int _parentWidth;
    private int _parentHeight;

    private int _screenWidth;
    private int _screenHeight;

    /**
     * Zoom factors applied to every cell width and height after clamping.
     */
    private int _ZoomX;
    private int _ZoomY;


    public PageContainerAdapterWithLayout(Context _context, IXoneAndroidApp app, Handler handler, ViewDispatcherTask viewDispatcher, IXoneActivity editview,IXoneCollection dataColl,
                                          XoneDataLayout layout,ICollectionListView colView, int selectedItem, boolean editInline, int rows, int columns, int parentWidth, int parentHeight,
                                          int screenWidth, int screenHeight, int zoomX, int zoomY) {

        this._context = _context;
        this._app = app;
        this._viewDispatcher = viewDispatcher;
        this._selectedItem=selectedItem;
        this._dataColl=dataColl;
        this._collView=colView;
        this._editInline=editInline;
        this._layout=layout;
        if (_editInline)
            notifyTheDataset=false;

        this._cols=columns;
        this._rows=rows;

        this._handler=handler;
        this._editView=editview;
        
        this._parentWidth = parentWidth;
        this._parentHeight = parentHeight;

        this._screenWidth = screenWidth;
        this._screenHeight = screenHeight;

        this._ZoomX = zoomX;
        this._ZoomY = zoomY;
    }

    /**
     * Ceiling division of the item count by cells per page; with 10 items and 2 × 3 cells, 10 / 6
     * = 1 plus 1 for the remainder 4 gives 2 pages, while 12 items give exactly 2.
     */
    private int getRealPagesCount() {
        int nSize = _collView.getListItems().size();
        if (_rows != 0 && _cols != 0) {
            nSize = (nSize / (_rows * _cols)) + (nSize % (_rows * _cols) == 0 ? 0 : 1);
        }

        return nSize;
    }

    @Override
    public int getCount() {
        // A null item list counts as no pages.
        return _collView.getListItems() == null ? 0 :getRealPagesCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so identity with the
        // view is the match.
        return view == null ? false : view.equals(object);
    }

    @SuppressLint("NewApi")
	@Override
    public Object instantiateItem(ViewGroup container, int position)    {
        View retView = null;
        try {

            // First item index of the page; for page 2 with 2 × 3 cells this is 12.
            IListItem itm = _collView.getListItems().get(position * (_rows * _cols));
            retView = itm != null ? getView(position, container) : new LinearLayout(_context);
            if (itm == null)
                container.addView(retView);

        } catch (Exception e) {
            e.printStackTrace();
            retView = new FrameLayout(_context);
        }
        return retView;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only GridLayout pages carry this tag; placeholder pages are removed as the object passed
        // in. Pending dispatcher actions are dropped before the grid's views are removed.
        String pageTag = formatPageTag(position);
        View page = container.findViewWithTag(pageTag);
        if (page instanceof GridLayout) {
            // Queued dispatcher work for this page is cancelled first so it does not target cell
            // views that are about to be removed.
            _viewDispatcher.RemoveActions(position);
            ((GridLayout) page).removeAllViews();
            container.removeView(page);
        } else if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    /**
     * Page 3 becomes "##PAGE_TAG##3"; the same string is used when building, finding and
     * destroying the page.
     */
    private String formatPageTag(int position) {
        return PAGE_TAG + position;
    }

    /**
     * Turns the page index into its first item index, may prefetch more records, then reuses the
     * grid already in the parent under the page tag or builds a new one. Only a newly built view
     * is added to the parent, so a reused grid is never added twice.
     */
    public View getView(int position, ViewGroup parent)  {
        View convertView ;
        try {

            int oldPosition = position;
            // Index of the first item shown on this page
            position = position * (_rows *_cols);

            //Sólamente vamos a cargar más registros cuando mostremos solamente uno de los cuatro elementos
            try {
                // Loads more when the page starts within four pages of the last loaded item: with
                // 2 × 3 cells and last index 50, the threshold is 50 − 24 = 26, so a page starting
                // at 30 triggers a load, unless the end of records was reached or a refresh is
                // running.
                if (!_collView.getrecordsEOF() && (position > _collView.getlastIndexObjectView() - ((_rows *_cols) * 4)) && !_collView.getIsListViewRefreshing())
                    _collView.getMoreRecords();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            String pageTag = formatPageTag(oldPosition);

            convertView = parent.findViewWithTag(pageTag);

            if (convertView != null) {
                convertView = CreateGridLayoutView(oldPosition, pageTag, position, convertView, _rows, _cols);
            } else {
                // Past the end of the list this returns an empty LinearLayout, which is still
                // added to the parent.
                convertView = CreateGridLayoutView(oldPosition, pageTag, position, convertView, _rows, _cols);
                parent.addView(convertView);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Any failure yields an empty page rather than breaking the pager.
            convertView = new LinearLayout(_collView.getListViewContext());;
        }
        return convertView;
    }

    /**
     * A cell's group width and height are resolved against base, parent and screen sizes. When no
     * size is given, the fallback is MATCH_PARENT only for the literal "98%" width or "90%"
     * height, else WRAP_CONTENT.
     */
    private Point getDimensions(IListItem item) {
        int w = Utils.getDimensionFromString(_context, XoneCSS.getStringValueFromMultiplesValues(item.getGroupWidth(), String.valueOf(("98%".equals(item.getGroupWidth())) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT)), _app.getBaseWidth(), _parentWidth, _screenWidth);
        // A width reaching the parent width is trimmed to parent minus 4 dp, and a height likewise
        // to parent minus 2 dp, but only when the parent size is positive.
        if (w >= _parentWidth) {
            if (_parentWidth > 0)
                w = _parentWidth - Utils.convertFromDIPtoPixel(_context, 4);
        }
        int h = Utils.getDimensionFromString(_context, XoneCSS.getStringValueFromMultiplesValues(item.getGroupHeight(), String.valueOf(("90%".equals(item.getGroupHeight())) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT)), _app.getBaseHeight(), _parentHeight, _screenHeight);
        if (h >= _parentHeight) {
            if (_parentHeight > 0)
                h = _parentHeight - Utils.convertFromDIPtoPixel(_context, 2);
        }

        // Zoom is applied after clamping, so a zoomed size can again exceed the parent.
        w = Utils.getZoom(w, _ZoomX);
        h = Utils.getZoom(h, _ZoomY);

        return new Point(w, h);
    }

    /**
     * A percentage size with a negative parent size is left at 0 because there is no reference to
     * resolve it against. Negative results become 0, and a positive height is passed as the fixed
     * height. The loaded drawable is cast to BitmapDrawable, so any other drawable type ends in
     * the catch block.
     */
    private void loadImagePicture(Context context, IXoneAndroidApp app, String sWidth, String sHeight, String sImgPath, ImageView img, boolean fixedToImage, boolean keepAspectRatio, int parentWidth, int parentHeight)
    {
        try {
            int w = 0, h = 0;

            if (!TextUtils.isEmpty(sWidth) && sWidth.endsWith("%") && parentWidth < 0) {
            } else {
                w = Utils.getDimensionFromString(context, sWidth, _app.getBaseWidth(), parentWidth, _screenWidth);
            }
            if (w < 0)
                w = 0;
            int fheight = 0;
            if (!TextUtils.isEmpty(sHeight) && sHeight.endsWith("%") && parentHeight < 0) {
            } else {
                h = Utils.getDimensionFromString(context, sHeight, _app.getBaseHeight(), parentHeight, _screenHeight);
            }
            if (h > 0)
                fheight = h;
            BitmapDrawable dr = (BitmapDrawable) app.loadExternalFixedDrawableFile(context, sImgPath, R.drawable.no_picture, w, fheight);
            if (dr != null) {
                if (!keepAspectRatio)
                    img.setScaleType(ImageView.ScaleType.FIT_XY);

                img.setImageDrawable(dr);
                // Minimum sizes follow the decoded bitmap so the view does not collapse below the
                // image.
                img.setMinimumHeight(dr.getBitmap().getHeight());
                img.setMinimumWidth(dr.getBitmap().getWidth());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Path and query are lowercased. A path ending in a known image extension is returned as is.
     */
    private static String getImageCleanPath(URL imgURL) {
        String sFile = imgURL.getPath().toLowerCase();

        String sQuery = imgURL.getQuery().toLowerCase();
        String[] imgType = { ".jpg", ".png", ".gif", ".bmp" };

        int i;
        for (i = 0; i < imgType.length; i++) {
            if (sFile.endsWith(imgType[i]))
                return(sFile);
        }

        // For path "/img/get" and query "file=a.png&x=1", the extension is at index 6, so 8 + 6 +
        // 4 + 1 = 19 characters of "/img/get/file=a.png&x=1" are kept, giving
        // "/img/get/file=a.png".
        for (i = 0; i < imgType.length; i++) {
            int nIndex = sQuery.indexOf(imgType[i]);
            if (nIndex >= 0) {
                StringBuilder bld = new StringBuilder(sFile);
                bld.append("/");
                bld.append(sQuery);

                sFile = Utils.getWellFormedFilePath(bld.toString().substring(0, sFile.length() + nIndex + imgType[i].length() + 1));

                return (sFile);
            }
        }

        // With no extension anywhere, the text after the last '=' in the query is used as a file
        // name in the path's directory; a query without '=' yields null.
        File fImg = new File(sFile);
        if (fImg.isFile())
            fImg = fImg.getParentFile();

        int lastIndex = sQuery.lastIndexOf('=');
        if (lastIndex == -1)
            return null;

        String okFileName = sQuery.substring(lastIndex + 1);

        sFile = fImg.getAbsolutePath() + "/" + okFileName;

        return (sFile);
    }

    /**
     * An empty path gives null. A path whose file part differs from its bare path, as when a query
     * follows it, is rewritten through getImageCleanPath.
     */
    public static String getWellFormedImagePath(String imgPath)
    {
        if (TextUtils.isEmpty(imgPath))
            imgPath = null;
        else
        {
            File file = new File(imgPath);
            URL url;

            try {
                url = file.toURL();
            }
            catch (MalformedURLException e)
            {
                return (null);
            }

            if (!TextUtils.equals(url.getFile(), url.getPath()))
                imgPath = getImageCleanPath(url);
        }

        return (imgPath);
    }

    /**
     * Wraps one image property in a LinearLayout, choosing by path. A null path still gets an
     * ImageView loaded with the null path, a local path gets one only if the file exists, and an
     * http path is handed to LoadImageAsyncTask. Width and height default to "100%".
     */
    @SuppressLint("NewApi")
    private LinearLayout createOnlyImage(Context context, IXoneAndroidApp app, IXoneObject item, String sProp, int parentWidth, int parentHeight) {
        LinearLayout linear = new LinearLayout(context);
        try {

            String field =item.FieldPropertyValue(sProp,"path");

            String imgPath= FrameworkUtils.getAbsolutePath(context,app.getAppName(),app.getExecutionPath(),item,sProp, field);

            try {
                boolean fixedToImage = StringUtils.ParseBoolValue(item.FieldPropertyValue(sProp, "fixed-to-image"), false);
                boolean keepAspect = StringUtils.ParseBoolValue(item.FieldPropertyValue(sProp, "keep-ratio"), true);

                if (imgPath == null) {
                    ImageView image = new ImageView(context);

                    loadImagePicture(context, app, XoneCSS.getStringValueFromMultiplesValues(item.FieldPropertyValue(sProp, "width"), "100%"), XoneCSS.getStringValueFromMultiplesValues(item.FieldPropertyValue(sProp, "height"), "100%"), imgPath, image, fixedToImage, keepAspect, parentWidth, parentHeight);

                    linear.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                else
                if (!imgPath.startsWith("http"))
                {
                    File file = new File(imgPath);

                    if (file.exists()) {
                        ImageView image = new ImageView(context);

                        loadImagePicture(context, app, XoneCSS.getStringValueFromMultiplesValues(item.FieldPropertyValue(sProp, "width"), "100%"), XoneCSS.getStringValueFromMultiplesValues(item.FieldPropertyValue(sProp, "height"), "100%"), imgPath, image, fixedToImage, keepAspect, parentWidth, parentHeight);

                        linear.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }

                }
                else if (imgPath.startsWith("http")) {
                    // Cache timeout defaults to 1 when the property is missing or unparsable, and
                    // images are cached under "cache/media".
                    LoadImageAsyncTask thimagen = new LoadImageAsyncTask(context,app,sProp,item.GetRawStringField(sProp), linear, XoneCSS.getStringValueFromMultiplesValues(item.FieldPropertyValue(sProp, "width"), "100%"), XoneCSS.getStringValueFromMultiplesValues(item.FieldPropertyValue(sProp, "height"), "100%"),"cache/media",NumberUtils.SafeToLong(item.FieldPropertyValue(sProp, "cache-timeout"), 1),fixedToImage, keepAspect, parentWidth, parentHeight, _screenWidth, _screenHeight);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        // On Honeycomb and later the serial executor is named explicitly, so these
                        // loads run one at a time.
                        thimagen.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    } else {
                        thimagen.execute(true);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return linear;
    }

    /**
     * position is the page's first item index. Cells are filled row by row, each consuming one
     * item, and filling stops at the end of the list or at the first null item, leaving the rest
     * of the grid empty.
     */
    private View CreateGridLayoutView(int page, String pageTag, int position, View convertView, int rows, int cols) {
        View retView = null;
        try {

            if (position >= _collView.getListItems().size()) {
                retView = new LinearLayout(_collView.getListViewContext());
            } else {
                // convertView is either null or the grid found by page tag, so the cast holds for
                // reused pages.
                GridLayout grid = (GridLayout) convertView;
                if (grid == null) {
                    grid = new GridLayout(_context);
                    grid.setTag(pageTag);
                    grid.setColumnCount(cols);
                }

                int nViews = grid.getChildCount();

                // A grid holding more children than cells is returned unchanged. For a reused 2 ×
                // 3 grid with 4 children, cells 0 to 3 are skipped and cells 4 and 5 get items
                // first+4 and first+5.
                if (nViews <= rows * cols) {
                    outsideLoop:
                    for (int i = 0; i < rows; i++) {
                        boolean bBreak;
                        for (int j = 0; j < cols; j++) {

                            bBreak = position >= _collView.getListItems().size();
                            if (bBreak)
                                break outsideLoop;

                            IListItem item = _collView.getListItems().get(position);

                            bBreak = item == null;
                            if (bBreak)
                                break outsideLoop;

                            // Cells with i*cols+j below the existing child count are treated as
                            // already present. position still advances for them.
                            if ((i * cols + j) >= nViews) {
                                item.setisSelected(position == _selectedItem);

                                Point dimensions = getDimensions(item);
                                // The cell receives its page number for the dispatcher and its
                                // absolute item position, which click handling reports back.
                                MainListCollItem vitem = new MainListCollItem(_collView.getListViewContext(), _app, _viewDispatcher, page, _dataColl, item, _collView.getlistPropData(), position, dimensions.x, dimensions.y, _screenWidth, _screenHeight);
                                // Cells are tagged with the item ID, separate from the page tag
                                // used to find the grid.
                                vitem.setTag(item.getsID());
                                vitem.createVisualItem();
                                //Manejar el evento click para el griupo que se crea
                                vitem.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The listener is read at click time, so
                                        // setOnItemClickListener must have been called before the
                                        // first click.
                                        if (v instanceof MainListCollItem)
                                            _onItemClick.onItemClick(v, ((MainListCollItem)v).getItemPosition());
                                    }
                                });

                                // Explicit row and column specs keep each item at its computed
                                // cell even when earlier cells were skipped.
                                GridLayout.Spec rowSpec = GridLayout.spec(i);
                                GridLayout.Spec columnSpec = GridLayout.spec(j);

                                GridLayout.LayoutParams ly = new GridLayout.LayoutParams(rowSpec,columnSpec);
                                ly.width =dimensions.x;
                                ly.height=dimensions.y;

                                grid.addView(vitem, ly);

                            }
                            position++;
                        }
                    }
                    retView = grid;
                } else {
                    // Returned as found, with no new cells added.
                    retView = convertView;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            retView = new LinearLayout(_collView.getListViewContext());
        }

        return retView;
    }

    private View createEditInlineView(int position, View convertView) {
        // Returns a fresh empty LinearLayout whatever the position or convertView.
        return new LinearLayout(_context);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener onItemClick) {
        this._onItemClick = onItemClick;
    }
}
