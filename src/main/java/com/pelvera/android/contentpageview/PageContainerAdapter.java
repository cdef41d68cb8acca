/*
 * Supplies the pages of a pager from a list view's items, with each page a GridLayout of rows by
 * cols item cells at fixed pixel sizes. instantiateItem maps a page position to its first item and
 * hands off to getView. getView may ask the list view for more records, then reuses or creates the
 * page's grid, found by its string tag. CreateGridLayoutView adds the missing cells and records
 * the tags of full pages in _nonDirtyTags, which isDirtyObject reads. destroyItem drops the
 * dispatcher's actions for a page before removing its grid, and cell clicks go to the listener
 * stored by setOnItemClickListener.
 */
package com.pelvera.android.contentpageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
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
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.list.interfaces.IListItem;
import com.pelvera.ui.format.FrameworkUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class PageContainerAdapter extends PagerAdapter implements IPageContainerAdapter {
	/**
	 * Prefix of every page tag: formatPageTag appends the page number, so page 3 is tagged
	 * "##PAGE_TAG##3", and getView and destroyItem use that tag to find an existing grid in the
	 * container.
	 */
	private static final String PAGE_TAG="##PAGE_TAG##";
	
	private IXoneAndroidApp _app;
	private IXoneCollection _dataColl;
	private ICollectionListView _collView;
	
	private IXoneActivity _editView;
	private Context _context;
	private boolean _editInline;
	private boolean notifyTheDataset;
	private int _cols;
	private int _rows;
	private int _parentWidth,
		 _parentHeight,
		 _screenWidth,
		 _screenHeight;
	private Handler _handler;
	private int _ZoomX;
	private int _ZoomY;
	
	private ViewDispatcherTask _viewDispatcher;
	/**
	 * Tags of pages whose grid already holds all its cells; a tagged view whose tag is missing
	 * here counts as dirty.
	 */
	private CopyOnWriteArrayList<String> _nonDirtyTags;
    private OnItemClickListener _onItemClick;
    /**
     * Item index drawn as selected: a newly created cell is marked selected when its item index
     * equals this value.
     */
    private int _selectedItem;

	public PageContainerAdapter(Context context,
								IXoneAndroidApp app,
								Handler handler,
								ViewDispatcherTask viewDispatcher,
								IXoneActivity editview,
								IXoneCollection dataColl,
								ICollectionListView colView,
								int selectedItem,
								boolean editInline,
								int rows,
								int columns,
								int parentWidth,
								int parentHeight,
								int screenWidth,
								int screenHeight,
								int ZoomX,
								int ZoomY) {
		_context = context;
		_app = app;
		_viewDispatcher = viewDispatcher;
		_selectedItem = selectedItem;
		_dataColl = dataColl;
		_collView = colView;
		_editInline = editInline;
		
		if (_editInline)
			notifyTheDataset=false;
		
		_cols=columns;
		_rows=rows;
		_handler = handler;
		_editView = editview;
		_parentWidth = parentWidth;
		_parentHeight = parentHeight;
		_screenWidth = screenWidth;
		_screenHeight = screenHeight;
		_ZoomX = ZoomX;
		_ZoomY = ZoomY;
		
		_nonDirtyTags = new CopyOnWriteArrayList<String>();
	}
	/**
	 * Ceiling division of the item count by cells per page: 10 items with 2 rows and 3 cols give
	 * 10/6 = 1, plus 1 for the remainder, so 2 pages. With rows or cols at zero, each item is its
	 * own page. An empty list also clears the full-page tags, so grids built before are no longer
	 * treated as complete.
	 */
	private int getRealPagesCount()
	{
		int nSize = _collView.getListItems().size();
		if (nSize == 0)
			_nonDirtyTags.clear();
		
		if (_rows == 0 || _cols == 0) return nSize;
		
	
		int n = nSize
			/ (_rows * _cols)
			+ ((nSize % (_rows * _cols) == 0)? 0:1);
			
		return n;
	}
	
	@Override
	public int getCount() {
		// A null item list counts as zero pages, so getRealPagesCount runs only when the list
		// exists.
		return _collView.getListItems() == null?0:getRealPagesCount();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		if (view == null) return false;
		
		return view.equals(object);
	}
	/**
	 * True only for a View whose tag is a String absent from _nonDirtyTags. Non-views, views
	 * without a String tag and any exception all give false.
	 */
	public boolean isDirtyObject(Object object)
	{
		boolean bResult = false;
		try {
			if (object instanceof View)
			{
				Object oTag = ((View)object).getTag();
				if (oTag instanceof String)
				{
					bResult = !_nonDirtyTags.contains((String)oTag);
				}
			}
		
			return bResult;
		}
		catch(Exception e)
		{
			bResult = false;
		}
		return bResult;
	}
    
	@SuppressLint("NewApi")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View pageView=null;
		
		try
		{
			// Index of the page's first item: with 2x3 cells, page 2 starts at item 12. With a
			// zero dimension, the position itself is used.
			int nFirst = (_rows == 0 || _cols == 0) ? position : position * (_rows * _cols);
			IListItem item = _collView.getListItems().get(nFirst);
				
			// A null first item gets an empty layout added to the container in place of a grid. On
			// an exception, a FrameLayout is returned without being added to the container.
			if (item == null) {
				pageView = new LinearLayout(_context);
				container.addView(pageView);
			}
			else {
				pageView = getView(position, container);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			pageView = new FrameLayout(_context);
		}
		
		return pageView;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
    {
		// A grid page is found by its position tag and torn down, its pending dispatcher actions
		// dropped before its children. Any other page is removed as the object passed in.
		String pageTag = formatPageTag(position);
		
		View convertView = container.findViewWithTag(pageTag);
		
		if (convertView instanceof GridLayout)
		{
			_viewDispatcher.RemoveActions(position);
			((GridLayout)convertView).removeAllViews();
			container.removeView(convertView);
		}
		else if (object instanceof View)
			container.removeView((View)object);
    }
    private String formatPageTag(int page)
    {
        return PAGE_TAG + page;
    }
	/**
	 * Returns the page's grid. A grid already in the parent under the page tag is refilled in
	 * place, and only a newly created view is added to the parent.
	 */
	public View getView(int page, ViewGroup parent) {
		View convertView = null;
		int nX;
		
		try
		{
			nX = page * (_rows * _cols);
			
			try
			{
				// Fetches more records when data has not ended, no refresh is running, and this
				// page's first index is within four pages of the last loaded index. With 2x3 cells
				// and a last index of 40, page 6 starts at 36, which is above 40 - 24 = 16, so it
				// triggers a fetch. A failure here is only printed, so the page is still built.
				if (
					!_collView.getrecordsEOF() 
					&& nX > _collView.getlastIndexObjectView() - _rows * _cols * 4
					&& !_collView.getIsListViewRefreshing()
					)
				{
					_collView.getMoreRecords();
				}
			}
			catch (Exception ex) { ex.printStackTrace(); }
	
			String pageTag = formatPageTag(page);
			
			convertView = parent.findViewWithTag(pageTag);		
			if (convertView != null)
			{
				convertView = CreateGridLayoutView(page, pageTag, nX, convertView, _rows, _cols);
			}
			else
			{
				convertView = CreateGridLayoutView(page, pageTag, nX, convertView, _rows, _cols);
				
		        parent.addView(convertView);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			
			// On failure an empty LinearLayout is returned, and it is not added to the parent.
			convertView = new LinearLayout(_collView.getListViewContext());
		}

		return convertView;
	}
	/**
	 * Cell size in pixels: the parent size split evenly over cols and rows, then scaled by the
	 * zoom values. For example, a width of 900 with 3 cols gives 300 before Utils.getZoom.
	 */
	private Point getDimensions(IListItem item, int cols, int rows)
	{
		return new Point(Utils.getZoom(_parentWidth/cols, _ZoomX),
						 Utils.getZoom(_parentHeight/rows, _ZoomY)); 
	}
	/**
	 * Resolves the width and height strings against the app base size, the parent and the screen,
	 * loads a drawable of that size with no_picture as fallback, and sets it on the view. The
	 * bitmap's size becomes the view's minimum size. A percentage with a negative parent dimension
	 * resolves to 0, as does a negative width, and a non-positive height is passed as 0. Without
	 * keepAspectRatio the image is stretched with FIT_XY.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void loadImagePicture(
			Context context, 
			IXoneAndroidApp app,
			String sWidth, 
			String sHeight, 
			String sImgPath, 
			ImageView img,
			boolean fixedToImage,
			boolean keepAspectRatio,
			int parentWidth,
			int parentHeight)
	{
	
		try {
			int width,height;
			BitmapDrawable dr;
			
			if (!TextUtils.isEmpty(sWidth) && sWidth.endsWith("%") && parentWidth < 0)
				width=0;
			else
				width = Utils.getDimensionFromString(context, sWidth, _app.getBaseWidth(), parentWidth, _screenWidth);
	
			if (width < 0) width = 0;
			
			if (!TextUtils.isEmpty(sHeight) && sHeight.endsWith("%") && parentHeight < 0)
				height = 0;
			else
				height = Utils.getDimensionFromString(context, sHeight, _app.getBaseHeight(), parentHeight, _screenHeight);
			
			int fheight = 0;
			if (height > 0)
				fheight = height;
			
			dr = (BitmapDrawable)app.loadExternalFixedDrawableFile(context, 
									sImgPath, 
									R.drawable.no_picture, 
									width,
									fheight);
			if (dr != null) {
				if (!keepAspectRatio)
					img.setScaleType(ImageView.ScaleType.FIT_XY);
				
				img.setImageDrawable(dr);
				img.setMinimumHeight(dr.getBitmap().getHeight());
				img.setMinimumWidth(dr.getBitmap().getWidth());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Derives a lower-cased local path from a URL. A path that ends in a known image extension is
	 * returned as is. Otherwise, the first extension found in the query cuts the query right after
	 * it and is joined to the path: path "/img" with query "f=a.png&x=1" gives "/img/f=a.png"
	 * before getWellFormedFilePath. Failing that, the text after the query's last '=' is put in
	 * the path's directory, and a query without '=' gives null.
	 */
	private static String getImageCleanPath(URL imgURL) {
		String sFile = imgURL.getPath().toLowerCase();
		String sQuery = imgURL.getQuery().toLowerCase();
		String []imgType = new String[] { ".jpg", ".png", ".gif", ".bmp" };
		
		for (int i = 0; i < imgType.length; i++)
		{
			if (sFile.endsWith(imgType[i]))
				return sFile;
		}
		for (int i = 0; i < imgType.length; i++)
		{
			int nIndex = sQuery.indexOf(imgType[i]);
			if (nIndex >= 0)
			{
				StringBuilder bld = new StringBuilder(sFile);
				bld.append("/");
				bld.append(sQuery);
				
				sFile = Utils.getWellFormedFilePath(bld.toString().substring(0, sFile.length() + nIndex + imgType[i].length() + 1));
				
				return sFile;
			}
		}
		
		
		File fImg = new File(sFile);
		if (fImg.isFile())
			fImg = fImg.getParentFile();
		
		int lastIndex = sQuery.lastIndexOf(61);//'='
		if (lastIndex == -1) return null;
		
		String okFileName = sQuery.substring(lastIndex+1);
		sFile = fImg.getAbsolutePath() + "/" + okFileName;
		
		return sFile;
	}

	/**
	 * Empty input gives null. The path is turned into a URL, and when its file part equals its
	 * path, meaning there is no query, the input is returned unchanged; otherwise
	 * getImageCleanPath builds the path from the query.
	 */
	public static String getWellFormedImagePath(String imgPath)
	{
		if (TextUtils.isEmpty(imgPath))
			return null;
		File file = new File(imgPath);
		URL url = null;
		try {
			url = file.toURL();
		} catch (MalformedURLException e1) {
			return null;
		}
		
		//Si es igual al path, no es una URL
		if (TextUtils.equals(url.getFile(), url.getPath()))
			return imgPath;
		
		return getImageCleanPath(url);
	}

	
	/**
	 * Builds a layout holding the image of field sProp, whose path is resolved through
	 * FrameworkUtils. A null path still goes through loadImagePicture, and an existing local file
	 * is loaded at once. A local path with no file leaves the layout empty. An http path is loaded
	 * into the layout by LoadImageAsyncTask into "cache/media", with a cache timeout defaulting to
	 * 1. Width and height default to "100%".
	 */
	@SuppressLint("NewApi")
	private LinearLayout createOnlyImage(Context context, 
										IXoneAndroidApp app, 
										IXoneObject item,
										String sProp, 
										int parentWidth, 
										int parentHeight) {
	
        LinearLayout linear = new LinearLayout(context);
        
		try {
			
			String field = item.FieldPropertyValue( sProp,"path");
			String imgPath = FrameworkUtils.getAbsolutePath(
										context,
										app.getAppName(),
										app.getExecutionPath(),
										item,
										sProp,
										field);
			{
				try {
					boolean fixedToImage = StringUtils.ParseBoolValue(item.FieldPropertyValue(sProp,"fixed-to-image"),false);
					boolean keepAspect = StringUtils.ParseBoolValue(item.FieldPropertyValue(sProp,"keep-ratio"),true);
					
					if (imgPath == null)
					{
						ImageView image = new ImageView(context);
						this.loadImagePicture(
							context,
							app, 
							XoneCSS.getStringValueFromMultiplesValues(item.FieldPropertyValue(sProp, "width"), "100%"), 
							XoneCSS.getStringValueFromMultiplesValues(item.FieldPropertyValue(sProp,  "height"), "100%"), 
							imgPath,
							image,
							fixedToImage,
							keepAspect,
							parentWidth,
							parentHeight);
					linear.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 
					}
					else
					if (!imgPath.startsWith("http"))
				    {
				        File imgFile = new File(imgPath);
				        if(imgFile.exists())
						{
				            ImageView image = new ImageView(context);
				            this.loadImagePicture(
										context,
										app, 
										XoneCSS.getStringValueFromMultiplesValues(item.FieldPropertyValue(sProp, "width"), "100%"), 
										XoneCSS.getStringValueFromMultiplesValues(item.FieldPropertyValue(sProp,  "height"), "100%"), 
										imgPath,
										image,
										fixedToImage,
										keepAspect,
										parentWidth,
										parentHeight);
						    linear.addView(image,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT); 
						 }
				    }   else
				    if (imgPath.startsWith("http")) { 
				    	
				    	LoadImageAsyncTask thimagen = new LoadImageAsyncTask(
				    			context, 
				    			app, 
				    			sProp, 
				    			item.GetRawStringField(sProp),
				    			linear,
								XoneCSS.getStringValueFromMultiplesValues(item.FieldPropertyValue(sProp, "width"),"100%"), 
								XoneCSS.getStringValueFromMultiplesValues(item.FieldPropertyValue(sProp,  "height"),"100%"), 
								"cache/media",
								NumberUtils.SafeToLong(item.FieldPropertyValue(sProp, "cache-timeout"), 1L),
								fixedToImage,
								keepAspect,
								parentWidth,
								parentHeight,
								_screenWidth, 
								_screenHeight);
				    	
					    // From API 11, SERIAL_EXECUTOR runs these loads one after another; older
					    // versions use execute.
					    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
							thimagen.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				    	else thimagen.execute(true);
						}
					}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return linear;     	
		
	}
	
	/**
	 * A first index past the loaded items gives an empty LinearLayout. Otherwise the caller's
	 * tagged view is used as the grid, or a new grid is tagged and given cols columns. Cells whose
	 * index i*cols+j is below the current child count are skipped, so only trailing missing cells
	 * are created, while nX still advances past the skipped ones. Any exception yields an empty
	 * LinearLayout.
	 */
	private View CreateGridLayoutView(int page, String pageTag, int nX, View convertView, int rows, int cols) {
		
		View returnView = null;

		try
		{
			boolean createLayout;
			int i,j;
			IListItem item;
			View view;
	
			if (nX >= _collView.getListItems().size()) {
				returnView = new LinearLayout(_collView.getListViewContext());
			}
			else
			{
				GridLayout grid = (GridLayout)convertView;
				if (grid == null)
				{
					grid = new GridLayout(_context);
					grid.setTag(pageTag);
					grid.setColumnCount(cols);
				}
		        
				int nViews = grid.getChildCount();
				
		        // A grid with more children than cells is marked complete and returned without
		        // changes.
		        if (nViews > rows * cols)
		        {
					if (!_nonDirtyTags.contains(pageTag))	
						_nonDirtyTags.add(pageTag);
					
		        	return grid;
		        }
		        
				for (i = 0; i < rows; i++) {
					for(j = 0; j<cols; j++) {
						// These breaks leave only the column loop; the row loop goes on and checks
						// again.
						if (nX >= _collView.getListItems().size()) break;
		
						createLayout = true;
						if ((item = _collView.getListItems().get(nX)) == null) break;
										
						// La celda ya existe en la rejilla
						if ((i * cols + j) < nViews) {
							createLayout = false;
						}						
						
						if (createLayout) 
						{
							if (TextUtils.isEmpty(item.getColorView()))
								item.setColorView("#00000000");
							
		
			            	// Selection and size are set only on newly created cells, so an
			            	// existing cell keeps its state.
			            	item.setisSelected(nX == _selectedItem);
				            Point dimensions =  getDimensions(item, cols, rows);
				            				         
		            		//layout aun no creado
				            MainListCollItem vitem = 		new MainListCollItem(
				            									_collView.getListViewContext(),
				            									_app,
				            									_viewDispatcher, 
				            									page, 
				            									this._dataColl, 
				            									item, 
				            									_collView.getlistPropData(), 
				            									nX,
				            									dimensions.x,
				            									dimensions.y,
				            									_screenWidth, 
				            									_screenHeight				            									
				            									);
				            // The cell's tag is the item's ID, separate from the page tag on its
				            // grid.
				            vitem.setTag(item.getsID());
				            view = vitem;
		
					        vitem.createVisualItem();
		
			                // A click passes the clicked cell's item position to the stored
			                // item-click listener.
			                vitem.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if (v instanceof MainListCollItem)
									{
										MainListCollItem item = (MainListCollItem)v;
										_onItemClick.onItemClick(v, item.getItemPosition());
									}
									
								}
							});
							
				        	// Each cell is placed at row i, column j with the fixed pixel size
				        	// from getDimensions.
				        	GridLayout.Spec rowSpec = GridLayout.spec(i);
				            GridLayout.Spec columnSpec = GridLayout.spec(j);	 					            
				            GridLayout.LayoutParams ly = new GridLayout.LayoutParams(rowSpec, columnSpec);
				            ly.width = dimensions.x;
				            ly.height = dimensions.y;
				            grid.addView(view, ly);
						}
						nX++;
					}
				}
					
				//Pagina completa: ya no esta sucia
				if (grid.getChildCount() >= rows * cols)
				{
					_nonDirtyTags.add(pageTag);
				}
	            
	            returnView = grid;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			returnView = new LinearLayout(_collView.getListViewContext());
		}
		
		return returnView;
	}
    
	/**
	 * Returns an empty LinearLayout whatever the arguments are.
	 */
	private View createEditInlineView(int nX, View convertView) {
		return new LinearLayout(_context);
	}
	@Override
	public void setOnItemClickListener(OnItemClickListener onItemClick) {
		this._onItemClick = onItemClick;
		
	}

}
