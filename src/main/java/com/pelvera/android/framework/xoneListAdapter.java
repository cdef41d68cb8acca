/*
 * Supplies rows for list, gallery and grid widgets from the items held by an ICollectionListView,
 * building read-only rows (MainListCollItem) or, when inline editing is on and bit 1 of the edit
 * mask is set, editable rows (XoneContentObjectView) bound to the matching object of the data
 * collection. getView also asks the list view for more records as the user nears the end of the
 * loaded items. Row sizes come from getDimensions, which resolves each item's group width and
 * height against parent and screen sizes and then applies the zoom percentages. The image helpers
 * load a local file at once or start a LoadImageAsyncTask for http paths. dispose drops the
 * references to the collection, list view, handler and activity.
 */
package com.pelvera.android.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.asynctask.LoadImageAsyncTask;
import com.pelvera.android.framework.controls.XoneContentView;
import com.pelvera.android.framework.mainlistviews.MainListCollItem;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.list.interfaces.IListItem;
import com.pelvera.ui.format.FrameworkUtils;

import java.io.File;

import xone.runtime.core.XoneDataCollection;
import xone.utils.NumberUtils;

public class xoneListAdapter extends BaseAdapter implements IDisposable {
	/**
	 * Position whose item is flagged as selected each time a row is built; it is compared with the
	 * position only, so it must be updated through setSelectedItem when the selection moves.
	 */
	private int _selectedItem;
	private IXoneCollection _dataColl;
	public boolean _editInline;
	private ICollectionListView _collView;
	private Handler _handler;
	private XoneBaseActivity _editView;
	private int _parentWidth;
	private int _parentHeight;
	private int _screenWidth;
	private int _screenHeight;
	private int _ZoomX;
	private int _ZoomY;
	/**
	 * Edit mask; only bit 1 is read, and only when _editInline is true, to choose the inline edit
	 * row over the plain row.
	 */
	private int _maskEdit = 0;
	/**
	 * Exact group width string that makes getDimensions fall back to MATCH_PARENT; any other width
	 * falls back to WRAP_CONTENT.
	 */
	private static final String GROUP_WIDTH_LIMIT_NINETY_EIGHT = "98%";
	/**
	 * Exact group height string that makes getDimensions fall back to MATCH_PARENT for the height.
	 */
	private static final String GROUP_WIDTH_LIMIT_NINETY = "90%";

	public xoneListAdapter(Handler handler, XoneBaseActivity editview,
			IXoneCollection dataColl, ICollectionListView colView, int selectedItem,
			boolean editInline, int parentWidth, int parentHeight,
			int screenWidth, int screenHeight, int ZoomX, int ZoomY, int maskEdit) {

		_selectedItem = selectedItem;
		_dataColl = dataColl;
		_collView = colView;
		_editInline = editInline;
		_handler = handler;
		_editView = editview;
		_parentWidth = parentWidth;
		_parentHeight = parentHeight;
		_screenWidth = screenWidth;
		_screenHeight = screenHeight;
		_ZoomX = ZoomX;
		_ZoomY = ZoomY;
		_maskEdit = maskEdit;
	}

	/**
	 * Short form with no parent bounds: both parent sizes become WRAP_CONTENT (a negative value),
	 * so the parent clamps in getDimensions never apply, zoom is 100 on both axes, and _maskEdit
	 * stays 0, so getView always builds plain rows even when editInline is true.
	 */
	public xoneListAdapter(Handler handler, XoneBaseActivity editview,
			XoneDataCollection dataColl, ICollectionListView colView, int selectedItem,
			boolean editInline, int screenWidth, int screenHeight) {

		_selectedItem = selectedItem;
		_dataColl = dataColl;
		_collView = colView;
		_editInline = editInline;
		_handler = handler;
		_editView = editview;
		_parentWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
		_parentHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		_screenWidth = screenWidth;
		_screenHeight = screenHeight;
		_ZoomX = 100;
		_ZoomY = 100;
	}

	public void setSelectedItem(int position) {
		_selectedItem = position;
	}

	public int getSelectedItem() {
		return _selectedItem;
	}

	@Override
	public boolean hasStableIds() {
		return super.hasStableIds();
	}

	@Override
	public boolean isEmpty() {

		// Unlike getCount, this does not check _collView for null, so it must not be called once
		// dispose has run.
		return _collView.getListItems() == null
				|| _collView.getListItems().size() == 0;
	}

	@Override
	public boolean isEnabled(int nPosition) {
		return super.isEnabled(nPosition);
	}

	@Override
	public int getCount() {
		// Zero when the list view is gone or has no item list yet, so a disposed adapter reports
		// no rows.
		return _collView != null && _collView.getListItems() != null ? _collView.getListItems()
				.size() : 0;
	}

	@Override
	public IListItem getItem(int position) {
		IListItem result = null;

		try {
			// Positions at or past the end give null instead of throwing; any other failure is
			// logged and also yields null.
			result = _collView.getListItems() == null ? null : _collView.getListItems().size() > position ? _collView.getListItems()
					.get(position) : null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	@Override
	public long getItemId(int nPosition) {
		// The position doubles as the id; hasStableIds keeps the BaseAdapter answer, which is
		// false, so ids are not expected to follow items.
		return nPosition;
	}

	@Override
	public View getView(int nPosition, View vConvertView, ViewGroup vParent) {
		// Check if we can add more items.
		try {
			// Paging trigger: with more records on the source and the requested row within the
			// last few loaded ones, e.g. last index 20 makes positions 17 and up ask for more; no
			// request is made while a refresh is already running.
			if (!_collView.getrecordsEOF()
					&& nPosition > _collView.getlastIndexObjectView() - 4) {
				if (!_collView.getIsListViewRefreshing()) {
					// Gets more records if necessary
					_collView.getMoreRecords();
				}
			}
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}

		try {
			if (_collView.getListItems() != null && _collView.getListItems().size() > nPosition) {
				// Plain rows are built unless inline editing is on and bit 1 of _maskEdit is set;
				// an exception from either builder is logged and falls through to the empty row
				// below.
				return (!_editInline ? createView(nPosition, vConvertView, vParent)
						: (_maskEdit & 1) > 0 ? createEditInlineView(nPosition, vConvertView)
								: createView(nPosition, vConvertView, vParent));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Fallback row for positions past the loaded items or after a failure, so the widget is
		// never handed a null view from this path.
		return new LinearLayout(_collView.getListViewContext());
	}

	/**
	 * Computes a row's pixel size: the group width or height string is resolved against base size,
	 * parent size and screen size, clamped below the parent when it would reach or pass it, and
	 * finally scaled by the zoom percentages.
	 */
	public Point getDimensions(IListItem mListItem) {
		xoneApp mApp = xoneApp.getApplication();

		String sGroupWidth = null;

		// A group width of 98% (or height of 90%) defaults to MATCH_PARENT,
		// any other value defaults to WRAP_CONTENT

		//Width
		if (mListItem.getGroupWidth().equals(GROUP_WIDTH_LIMIT_NINETY_EIGHT)) 
		{
			sGroupWidth = XoneCSS.getStringValueFromMultiplesValues(
					mListItem.getGroupWidth(), String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT));
		} else 
		{
			sGroupWidth = XoneCSS.getStringValueFromMultiplesValues(
					mListItem.getGroupWidth(), String.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		int nWidth = Utils.getDimensionFromString(mApp, sGroupWidth, mApp.getBaseWidth(), _parentWidth, _screenWidth);

		// A width that reaches the parent is pulled in by the value convertFromDIPtoPixel gives
		// for 4.0; if that is 8, a 720 parent turns 720 into 712. A non-positive parent (such as
		// WRAP_CONTENT) skips the clamp.
		if (nWidth >= _parentWidth && _parentWidth > 0) 
		{
			nWidth = _parentWidth - Utils.convertFromDIPtoPixel(mApp, 4.0F);
		}

		//Height
		if (mListItem.getGroupHeight().equals(GROUP_WIDTH_LIMIT_NINETY)) 
		{
			// sGroupWidth is reused here to hold the height string.
			sGroupWidth = XoneCSS.getStringValueFromMultiplesValues(
					mListItem.getGroupHeight(), String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT));
		} else 
		{
			sGroupWidth = XoneCSS.getStringValueFromMultiplesValues(
					mListItem.getGroupHeight(), String.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		int nHeight = Utils.getDimensionFromString(mApp, sGroupWidth, mApp.getBaseHeight(), _parentHeight, _screenHeight);

		// Same clamp for height with a 2.0 margin, applied only when the parent height is
		// positive.
		if (nHeight >= _parentHeight && _parentHeight > 0) 
		{
			nHeight = _parentHeight - Utils.convertFromDIPtoPixel(mApp, 2.0F);
		}

		// Zoom values are percentages; 100 keeps the size as computed.
		return new Point(Utils.getZoom(nWidth, _ZoomX),
				Utils.getZoom(nHeight, _ZoomY));
	}	

	/**
	 * Sets img to the drawable at sImgPath, sized from the width and height strings, with
	 * R.drawable.no_picture as the fallback resource; errors are logged and leave the view as it
	 * was.
	 */
	private void loadImagePicture(Context context, xoneApp app, String sWidth,
			String sHeight, String sImgPath, ImageView img, int parentWidth, int parentHeight) 
{
		int width = 0, height = 0, fheight = 0;

		try 
		{
			// A percentage width is resolved only when the parent width is known (non-negative);
			// otherwise width stays 0, as it does for a "100%" width under a WRAP_CONTENT parent.
			if (TextUtils.isEmpty(sWidth) || !sWidth.endsWith("%") || parentWidth >= 0)
			{
				width = Utils.getDimensionFromString(context, sWidth, xoneApp.getApplication().getBaseWidth(), parentWidth, _screenWidth);
			}

			if (width < 0)
				width = 0;

			if (TextUtils.isEmpty(sHeight) || !sHeight.endsWith("%") || parentHeight >= 0)
			{
				height = Utils.getDimensionFromString(context, sHeight, xoneApp.getApplication().getBaseHeight(), parentHeight, _screenHeight);
			}

			// Only a positive height is passed on; zero or negative values leave fheight at 0.
			if (height > 0)
				fheight = height;

			Drawable dr = app.loadExternalFixedDrawableFile(context, sImgPath,
					R.drawable.no_picture, width, fheight);
			if (dr != null) 
			{
				img.setImageDrawable(dr);
				// The minimum size follows the bitmap's pixel size so the view does not collapse
				// below the loaded image.
				if (dr instanceof BitmapDrawable) 
				{
					img.setMinimumHeight(((BitmapDrawable) dr).getBitmap().getHeight());
					img.setMinimumWidth(((BitmapDrawable) dr).getBitmap().getWidth());
				}
			}

		} catch (Exception e) 
		{			
			e.printStackTrace();	
		}
	}

	/**
	 * Builds a LinearLayout holding the picture named by property sProp of item; local images are
	 * added before returning, while http images are filled in later by LoadImageAsyncTask, so the
	 * returned layout may still be empty.
	 */
	@SuppressLint("NewApi")
	private LinearLayout createOnlyImage(Context context, xoneApp app,
			IXoneObject item, String sProp, int parentWidth, int parentHeight) 
			{

		LinearLayout linear = new LinearLayout(context);
		try {
			String field = item.FieldPropertyValue(sProp, "path");
			String imgPath = FrameworkUtils.getAbsolutePath(context, app.getAppName(),
					app.getExecutionPath(), item, sProp, field);

			// With no resolved path an ImageView is still added; loadImagePicture then relies on
			// its fallback resource.
			if (imgPath == null) 
			{				
				ImageView image = new ImageView(context);
				loadImagePicture(context, app, XoneCSS.getStringValueFromMultiplesValues(item
						.FieldPropertyValue(sProp, "width"), "100%"), XoneCSS.getStringValueFromMultiplesValues(item
								.FieldPropertyValue(sProp, "height"), "100%"), imgPath, image, parentWidth, parentHeight);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				linear.addView(image, lp);
			} else 
			{
				try 
				{
					// A local path whose file does not exist adds nothing, leaving the layout
					// empty.
					if (!imgPath.startsWith("http")) 
					{
						// Load file from local filesystem 
						if (new File(imgPath).exists()) 
						{
							ImageView image = new ImageView(context);
							loadImagePicture(context, app,
									XoneCSS.getStringValueFromMultiplesValues(item
											.FieldPropertyValue(sProp, "width"), "100%"),
											XoneCSS.getStringValueFromMultiplesValues(item
													.FieldPropertyValue(sProp, "height"), "100%"),
													imgPath, image, parentWidth, parentHeight);

							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							linear.addView(image, lp);
						}
					} else if (imgPath.startsWith("http")) 
					{
						// The raw field value, not the resolved path, is handed to the task, along
						// with the "cache/media" folder and a cache timeout that defaults to 1
						// when the property does not parse.
						LoadImageAsyncTask thimagen = new LoadImageAsyncTask(
								context, app, sProp,
								item.GetRawStringField(sProp), linear,
										XoneCSS.getStringValueFromMultiplesValues(
												item.FieldPropertyValue(sProp, "width"), "100%"),																
												XoneCSS.getStringValueFromMultiplesValues(
														item.FieldPropertyValue(sProp, "height"), "100%"),																
														/* cache dir */"cache/media", NumberUtils.SafeToLong(item.FieldPropertyValue(sProp, "cache-timeout"), 1), false, parentWidth, parentHeight, _screenWidth, _screenHeight);

						// From Honeycomb on, the task is queued on the serial executor with an
						// empty argument array; older releases use execute with a single true
						// argument.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
						{
							thimagen.executeOnExecutor(
									AsyncTask.SERIAL_EXECUTOR,
									new Boolean[] {});
						} else 
						{
							thimagen.execute(new Boolean[] { true });
						}
					}
				} catch (Exception e) 
				{
					e.printStackTrace();				
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();		
		}

		return linear;
	}

	/**
	 * Same loading as createOnlyImage but into an existing layout supplied by the caller; new
	 * image views are added to it, and existing children are left as they are.
	 */
	@SuppressLint("NewApi")
	private LinearLayout refreshOnlyImage(LinearLayout linear, Context context,
			xoneApp app, IXoneObject item, String sProp, int parentWidth, int parentHeight) 
			{

		String imgPath = null;

		try 
		{
			String field = item.FieldPropertyValue(sProp, "path");
			// When the "path" property is empty the raw field value itself is used as the path
			// instead of resolving one.
			if (!TextUtils.isEmpty(field)) 
			{
				imgPath = FrameworkUtils.getAbsolutePath(context, app.getAppName(),
						app.getExecutionPath(), item, sProp, field);
			} else 
			{
				imgPath = item.GetRawStringField(sProp);
			}
		} catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		try 
		{
			if (imgPath == null) 
			{
				ImageView image = new ImageView(context);
				loadImagePicture(context, app, XoneCSS.getStringValueFromMultiplesValues(item
						.FieldPropertyValue(sProp, "width"), "100%"), XoneCSS.getStringValueFromMultiplesValues(item
								.FieldPropertyValue(sProp, "height"), "100%"), imgPath, image, parentWidth, parentHeight);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				linear.addView(image, lp);

			} else if (!imgPath.startsWith("http")) 
			{
				// Load file from local filesystem
				if (new File(imgPath).exists()) 
				{
					ImageView image = new ImageView(context);
					loadImagePicture(context, app,
							XoneCSS.getStringValueFromMultiplesValues(item
									.FieldPropertyValue(sProp, "width"), "100%"),
									XoneCSS.getStringValueFromMultiplesValues(item
											.FieldPropertyValue(sProp, "height"), "100%"), imgPath,
											image,
											parentWidth,
											parentHeight);

					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					linear.addView(image, lp);
				}
			} else if (imgPath.startsWith("http")) 
			{
				LoadImageAsyncTask thimagen = new LoadImageAsyncTask(context,
						app, sProp, item.GetRawStringField(sProp), linear,
								XoneCSS.getStringValueFromMultiplesValues(item
										.FieldPropertyValue(sProp, "width"), "100%"),
										XoneCSS.getStringValueFromMultiplesValues(item
												.FieldPropertyValue(sProp, "height"), "100%"),
												/* cache dir */"cache/media", NumberUtils.SafeToLong(item
														.FieldPropertyValue(sProp, "cache-timeout"), 1),
														false, parentWidth, parentHeight, _screenWidth, _screenHeight);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
				{
					thimagen.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
							new Boolean[] {});
				} else 
				{
					thimagen.execute(new Boolean[] { true });
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return linear;
	}

	/**
	 * Builds or rebinds a read-only row: the item is flagged for selection, tagged with its string
	 * id or, when that is empty, its index, and given layout params chosen by the parent widget
	 * type.
	 */
	private View createView(int nPosition, View vConvertView, ViewGroup vParentView) 
	{
		View vItem=null;

		try 
		{
			if (nPosition >= _collView.getListItems().size()) 
			{
				vItem = new LinearLayout(_collView.getListViewContext());
			} else 
			{
				IListItem mListItem = _collView.getListItems().get(nPosition);

				// A null item yields a null view, which getView returns as is.
				if (mListItem == null) 
				{
					vItem = null;
				} else 
				{					
					mListItem.setisSelected(nPosition == _selectedItem);

					Point dimensions = getDimensions(mListItem);
					Object oId;

					if (TextUtils.isEmpty(mListItem.getsID())) 
					{
						oId = mListItem.getIndex();
					} else 
					{
						oId = mListItem.getsID();
					}
					// A recycled view is assumed to be a MainListCollItem; any other type makes
					// the cast fail, and the catch below replaces the row with an empty
					// LinearLayout.
					if (vConvertView == null) 
					{
						// Create
						int nWidth = _collView.getXOneWidth();
						int nHeight = _collView.getXOneHeight();

						MainListCollItem vNewItem = new MainListCollItem(_collView
								.getListViewContext(), _dataColl, mListItem,
								_collView.getlistPropData(), nWidth, nHeight, _screenWidth, _screenHeight);
						vNewItem.setTag(oId);
						vItem = vNewItem;
					} else 
					{
						((MainListCollItem) vConvertView).Refresh(mListItem,
								_collView.getlistPropData());

						vConvertView.setTag(oId);
						vItem = vConvertView;
					}

					// Set the dimensions to the concrete views
					if (vParentView instanceof Gallery)
					{
						vItem.setLayoutParams(new Gallery.LayoutParams(dimensions.x,
								dimensions.y));
					} else if (vParentView instanceof LinearLayout)
					{
						vItem.setLayoutParams(new AbsListView.LayoutParams(dimensions.x,
								dimensions.y));
					} else if (vParentView instanceof GridView)
					{
						vItem.setLayoutParams(new AbsListView.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
					} else if (vParentView instanceof XoneContentView) 
					{
						vItem.setLayoutParams(new AbsListView.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
					} else if (vParentView instanceof MainListViewCustom) 
					{
						// Set dimensions
						ViewGroup.LayoutParams thisViewLayoutParams = vItem.getLayoutParams();

						// Params already on a recycled row are changed in place and then set
						// again.
						if (thisViewLayoutParams != null) 
						{
							thisViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
							thisViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
						} else 
						{
							// If the ViewGroup (item) doesn't come with
							// LayoutParams, we create new ones.
							thisViewLayoutParams = new AbsListView.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT);
						}

						vItem.setLayoutParams(thisViewLayoutParams);
					} else
					{
						vItem.setLayoutParams(new AbsListView.LayoutParams(dimensions.x,
								dimensions.y));
					}
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			vItem = new LinearLayout(_collView.getListViewContext());		
		}

		return vItem;
	}	

	/**
	 * Builds or rebinds an editable row tied to the collection object for the item; a position
	 * past the loaded items throws, and getView catches it and shows an empty row.
	 */
	private XoneContentObjectView createEditInlineView(int nPosition, View vConvertView) throws Exception 
	{
		// Focus is cleared before the recycled row is rebound, so an EditText that held focus does
		// not keep it once the row shows another record.
		updateObjectIfScrolling(vConvertView);

		if (nPosition >= _collView.getListItems().size()) 
		{ 
			throw new IllegalArgumentException("Incorrect item list size");
		}

		IListItem mListItem = _collView.getListItems().get(nPosition);
		XoneContentObjectView vitem;

		if (mListItem == null) 
		{
			vitem = null;
		} else 
		{		

			mListItem.setisSelected(nPosition == _selectedItem);

			Object oId;

			if (TextUtils.isEmpty(mListItem.getsID()))
			{
				oId = mListItem.getIndex();
			}
			else 
			{
				oId = mListItem.getsID();
			}
			IXoneObject obj;

			// Items with a string id are looked up by id, the rest by their integer index.
			if (oId instanceof String) 
			{
				obj = _dataColl.get((String) oId);
			} else 
			{
				obj = _dataColl.get(((Integer) oId).intValue());
			}

			// Only a recycled XoneContentObjectView is reused; any other recycled view is ignored
			// and a new edit row is created, sized from the list view and the activity's maximum
			// screen size.
			if ((vConvertView == null)
					|| !(vConvertView instanceof XoneContentObjectView)) 
			{
				// Create
				int nWidth = _collView.getXOneWidth();
				int nHeight = _collView.getXOneHeight();
				vitem = new XoneContentObjectView(_editView, nWidth, nHeight,
						_screenWidth, _screenHeight);
				vitem.createView(_collView, _handler, new String(),
						_collView
						.getlistPropData(),
						obj, mListItem, _editView._MaxScreenWidth,
						_editView._MaxScreenHeight, false);

			} else 
			{
				vitem = (XoneContentObjectView) vConvertView;
				// Rebinding passes only the activity's maximum screen height, not its width.
				vitem.RefreshContentView(_collView.getlistPropData(), obj,
						mListItem, _editView._MaxScreenHeight);

			}
			vitem.setTag(oId);
		}
		return vitem;
	}

	private void updateObjectIfScrolling(View vConvertView) 
	{
		/* Clears the focus of an EditText inside a recycled view */
		if (vConvertView != null) 
		{
			// findFocus returns the focused view inside the recycled row, or the row itself, or
			// null when nothing there has focus.
			View vFocusedView = vConvertView.findFocus();

			if (vFocusedView instanceof EditText) 
			{
				// Clear EditText focus.
				vFocusedView.clearFocus();
			}
		}
	}	

	/**
	 * Drops the references held by the adapter and reports true; the try block only assigns nulls,
	 * so the false branch is not reached through these steps.
	 */
	@Override
	public boolean dispose() 
	{
		boolean result;
		try 
		{
			_dataColl = null;
			_collView = null;
			_handler = null;
			_editView = null;
			result = true;
		} catch (Exception ex) 
		{
			result = false;
			ex.printStackTrace();
		}
		return result;
	}
}
