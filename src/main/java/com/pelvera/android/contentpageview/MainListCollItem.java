/*
 * Builds and refreshes one cell of a list as a vertical stack of horizontal rows, one widget per
 * property in the given property list. The constructor only stores its inputs. createVisualItem
 * then walks the properties in order and routes each to a row through getRealViewLine, which may
 * create nested frames tagged with createCorrectFrameTag. On that row it adds an image container,
 * a web view or a label-plus-text layout. Refresh later finds those same views by tag and rewrites
 * their values and formats, so it expects createVisualItem to have run first. Image loads are not
 * done inline; they are queued on the shared dispatcher task under this cell's page number.
 */
package com.pelvera.android.contentpageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSImage;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.interfaces.IListItem;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@SuppressLint("NewApi")
public class MainListCollItem extends LinearLayout {
	
	/**
	 * Pairs the top-level row of the cell (mainViewLine) with the row that should receive the next
	 * view (currentLine). Inside a frame these differ: currentLine is a row within the frame,
	 * while mainViewLine stays the cell row that holds the frame.
	 */
	public class ViewLines {
		public LinearLayout mainViewLine;
		public LinearLayout currentLine;
		
		public ViewLines (LinearLayout originalLine, LinearLayout eachLine) {
			this.mainViewLine = originalLine;
			this.currentLine = eachLine;
		}
	}

	/**
	 * Everything stored here is read later by createVisualItem, which takes no arguments and
	 * builds the whole cell from these fields.
	 */
	private Context _context;
	private IXoneAndroidApp _app;
	private IListItem _objItem;
	private List<PropData> _list;
	
	/**
	 * The parent and screen sizes are passed to the Utils dimension and margin helpers, which
	 * resolve width, height and margin strings against them.
	 */
	private int _screenWidth, _screenHeight, _parentWidth, _parentHeight, _itemPosition;
	private IXoneCollection _dataColl;
	/**
	 * Image loads are handed to this task keyed by _page rather than run here; see the end of
	 * setImgItem.
	 */
	private ViewDispatcherTask  _viewDispatcherTask;
	private int _page;
	
	/**
	 * Names of the frames created while building this cell, added in getLineFromFrame, so that
	 * refreshFrame can find and reformat each one later.
	 */
	private List<String> _frameList;
	
	public MainListCollItem (Context context, IXoneAndroidApp app, ViewDispatcherTask viewDispatcherTask, int page,
			IXoneCollection dataColl, IListItem objItem, List<PropData> list, int itemPosition,
			int parentWidth, int parentHeight, int screenWidth, int screenHeight) {
		super (context);
		this.setOrientation(LinearLayout.VERTICAL);
		// Default padding of 3, 2, 3, 3 dip. applyFormatToCell later replaces it with the border
		// width on every side.
		this.setPadding(Utils.convertFromDIPtoPixel(context, 3),
				Utils.convertFromDIPtoPixel(context, 2),
				Utils.convertFromDIPtoPixel(context, 3),
				Utils.convertFromDIPtoPixel(context, 3));
		
		this._frameList = new ArrayList<String>();
		
		this._dataColl = dataColl;
		this._viewDispatcherTask = viewDispatcherTask;
		this._page = page;
		
		this._screenWidth = screenWidth;
		this._screenHeight = screenHeight;
		this._parentWidth = parentWidth;
		this._parentHeight = parentHeight;
		this._itemPosition = itemPosition;
		
		this._context = context;
		this._app = app;
		this._objItem = objItem;
		this._list = list;
	}
	
	/**
	 * Inflates a fresh single-line label from the template and styles it from the CSS item. A
	 * label width of exactly 0 hides it. Any exception is logged and yields null, which
	 * addElementToLayout then passes to addView.
	 */
	private TextView createLabelItem (Context context, XoneCSSTextBox item) {
		TextView label = null;
		if (item == null) {
			return null;
		}
		try {
			String sLabel = item.getLabel();
			Integer nLabelWidth = item.nLabelWidth;

			label = (TextView) View.inflate(context, R.layout.textviewtemplate, null);
			XoneCSS.applyFormatToLabel(label, item, _app.isEmsCompatibilityMode(), _app.isScaleFontsize());
			// nLabelWidth is an Integer compared with equals, so a null width throws here and
			// lands in the catch.
			if (nLabelWidth.equals(0))
				label.setVisibility (View.GONE);
			else {
				label.setVisibility (View.VISIBLE);
				label.setMaxLines(1);	
				label.setText(sLabel);
			}
		} catch (Exception ex){
			ex.printStackTrace();
			label = null;
		}
		return label;
	}
	
	/**
	 * Builds the tag used to find a frame view, e.g. collection "Orders" and frame "f1" give
	 * "##FRAME##|Orders|f1". If reading the collection name throws, the bare frame name is used
	 * instead. Every lookup must go through this method so that creation and lookup agree on the
	 * tag.
	 */
	private static String createCorrectFrameTag (IListItem item, String sFrame) {
		try {
			return "##FRAME##|" + item.getCollName() + "|" + sFrame;
		} catch (Exception ex2) {
			return sFrame;
		}
	}
	
	@SuppressWarnings ("deprecation")
	@SuppressLint("NewApi")
	private void DrawCheckIcon (TextView txt, boolean bCheck) {
		try {
			Bitmap bmp;
			if (bCheck) {
				bmp = BitmapFactory.decodeResource(
						getResources(), R.drawable.chk_check2);
			}
			else {
				bmp = BitmapFactory.decodeResource(
						getResources(), R.drawable.chk_uncheck2);
			}
			int height = txt.getLineHeight();
			
			txt.setEms(1);
			txt.setMinHeight(height);
			txt.setMinWidth(height);
	 		txt.setMaxHeight(height);
	 		txt.setMaxWidth(height);
	 			
	 		BitmapDrawable dr = new BitmapDrawable (getResources(), Bitmap.createScaledBitmap (bmp, height, height, false));
	 		txt.setBackgroundDrawable(dr);
	 		txt.setVisibility (View.VISIBLE);
	 		txt.setText(" ");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reuses a view already tagged with the property name inside parent, or creates and tags a new
	 * one, then formats and fills it by property type. Types are "THTML" for HTML, "NC" for a
	 * check icon, "N" plus an optional digit count for numbers, and "D…" for dates already
	 * formatted by the caller. Any exception makes the method return null.
	 */
	private TextView createTextItem (Context context, IXoneAndroidApp app, View parent, String sText, String spropname,
			IListItem listItem, XoneCSSTextBox item) {
		TextView txt = null;
		try {
			txt = (TextView) parent.findViewWithTag (spropname);
			if (txt == null)
			{
				txt = new TextView (context);
				txt.setTag(spropname);
			}
			String sType = item.PropType;
			// A missing type counts as plain text "T", so the text-box formatter is used.
			if (TextUtils.isEmpty(sType))
				sType = "T";
			if (!sType.equals("NC"))
				XoneCSS.applyFormatToTextBox(context, txt, item, listItem.getEvaluatedAttrs(), false, false,  _app.isEmsCompatibilityMode(), _app.isScaleFontsize());
			else
				XoneCSS.applyFormatToCheckBox(txt, item, false, false, _app.isScaleFontsize());
			
			if (sType.equals("THTML"))
				txt.setText(Html.fromHtml(sText));
			else if (sType.equals("NC"))
				DrawCheckIcon(txt, StringUtils.ParseBoolValue(sText, false));
			else if (sType.startsWith("N")) {
				// Plain "N" shows the raw text. "N2" takes "2" as the digit count, so "1234.5"
				// shows as "1,234.50" under an English default locale. A suffix that is not a
				// number, such as "Nx", makes Integer.valueOf throw and the raw text is shown.
				if (!"N".equals(sType)) {
					String sDecimal;
					String sValue;
					try {
						sDecimal = sType.substring(1);
						Integer nDecimal = Integer.valueOf(sDecimal);
						DecimalFormat frt = (DecimalFormat) DecimalFormat
								.getInstance();
						frt.setMinimumFractionDigits(nDecimal);
						frt.setMaximumFractionDigits(nDecimal);

						sValue = frt.format(NumberUtils.SafeToDouble(sText));
					} catch (Exception ex) {
						sValue = sText;
					}
					txt.setText(sValue);
				} else {
					txt.setText(sText);
				}
			}
			else if (sType.startsWith("D")) {
				txt.setText(sText);
			} else {
				txt.setText(sText);
			}
			// disableVisible uses GONE, so a hidden field takes no space in its row.
			if (item.disableVisible) {
				txt.setVisibility(View.GONE);
			} else {
				txt.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			txt = null;
		}
		return txt;
	}
	
	/**
	 * Same type dispatch as createTextItem, but it only updates a view that already exists, found
	 * as the first view under this cell tagged with the property name. Exceptions are printed and
	 * swallowed, so one failing field does not stop Refresh from handling the rest.
	 */
	private void refreshTextItem (Context context, IXoneAndroidApp app, String sText, String spropname,
			IListItem listItem, XoneCSSTextBox item) {
		try {
			TextView txt = (TextView) Utils.getViewFirstTag(this, spropname);
			if (txt != null)
			{
				String sType = item.PropType;
				if (TextUtils.isEmpty(sType))
					sType = "T";
				if (!sType.equals("NC"))
					XoneCSS.applyFormatToTextBox(context, txt, item, listItem.getEvaluatedAttrs(), false, false,  _app.isEmsCompatibilityMode(), _app.isScaleFontsize());
				else
					XoneCSS.applyFormatToCheckBox(txt, item, false, false, _app.isScaleFontsize());
				
				if (sType.equals("THTML"))
					txt.setText(Html.fromHtml(sText));
				else if (sType.equals("NC"))
					DrawCheckIcon(txt, StringUtils.ParseBoolValue(sText, false));				
				else if (sType.startsWith("N")) {
					if (!"N".equals(sType)) {
						String sDecimal;
						String sValue;
						try {
							sDecimal = sType.substring(1);
							Integer nDecimal = Integer.valueOf(sDecimal);
							DecimalFormat frt = (DecimalFormat) DecimalFormat
									.getInstance();
							frt.setMinimumFractionDigits(nDecimal);
							frt.setMaximumFractionDigits(nDecimal);

							sValue = frt.format(NumberUtils.SafeToDouble(sText));
						} catch (Exception ex) {
							sValue = sText;
						}
						txt.setText(sValue);
					} else {
						txt.setText(sText);
					}
				}
				else if (sType.startsWith("D")) {
					txt.setText(sText);
				} else {
					txt.setText(sText);
				}
			}
			if (item.disableVisible) {
				txt.setVisibility(View.GONE);
			} else {
				txt.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}
		
	/**
	 * Instancia un layout custom contenedor de LABEL y TEXTFIELD
	 * @param context
	 * @return
	 */
	private static LinearLayout createLayout (Context context) {
		// Inflates the row template with no parent, so the caller supplies the layout params when
		// it adds the result.
		return (LinearLayout) ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( R.layout.listviewlinearlayout, null);
	}
	
	/**
	 * Wraps one text property in its own layout: an optional label followed by the formatted
	 * value. The layout's tag holds an Integer running width, which starts at 0 and gets this
	 * field's nTextFieldSize added to it. Returns null only when the context is null.
	 */
	private LinearLayout addElementToLayout (Context context, IXoneAndroidApp app, IListItem listItem, PropData oData) 
			throws NumberFormatException, Exception {
		if (context == null)
			return null;
		
		LinearLayout ly = null;
		Boolean bisNewLine = false;
		ly = createLayout (context);
		
		//Ancho acumulado:
		ly.setTag (0);
		// bisNewLine is always true at this point, so the left padding below falls back to 3 when
		// no left margin is set.
		bisNewLine = true;
		
		String propName = oData.getPropName();
		
		XoneCSSTextBox item = (XoneCSSTextBox) listItem.getItem(propName);
		
		LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		newly.weight = 1;

		//Añadir a la linea el ancho acumulado:		
			Integer nTotal = (Integer) ly.getTag();
			Integer nFieldSize = item.nTextFieldSize;
			nTotal = nTotal + nFieldSize;				
			ly.setTag(nTotal);	
		
		String sType = item.PropType; 
		// The collection property "label-ongrid" controls labels for the whole grid and defaults
		// to true when missing or unparseable. A label also needs a positive label width.
		Boolean bWithLabel = StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("label-ongrid"), true);
		
		View vStartView = null;
		if (bWithLabel && (item.nLabelWidth > 0))
		{
			vStartView = createLabelItem (context, item);
			ly.addView (vStartView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		// Type "TL" is label-only: no value view is added and the layout keeps its template
		// padding.
		if (!sType.equals("TL")) {
			String sText;
			// Date properties are read as raw values and formatted by type. All other types use
			// the raw string field.
			if (sType.startsWith("D")) {
				sText = Utils.getStringFromDateValue(context,
						((IXoneObject)listItem).get(propName), sType);
			}
			else {
				sText = ((IXoneObject)listItem).GetRawStringField (propName);
			}

			TextView txt = createTextItem (context, app, ly, sText, propName, listItem, item);
			
			ly.addView (txt, newly);
			if (vStartView != null) {
				if (vStartView.getVisibility() == View.VISIBLE) {
					
				}
			}
			// Each margin falls back to a default when the CSS margin gives none: 3 on the left,
			// and the text view's own padding for top, right and bottom.
			ly.setPadding(Utils.getMarginFixed (context, item.lMargin, bisNewLine ? 3 : 6), 
					Utils.getMarginFixed (context, item.tMargin, txt.getPaddingTop()),
					Utils.getMarginFixed (context, item.rMargin, txt.getPaddingRight()), 
					Utils.getMarginFixed (context, item.bMargin, txt.getPaddingBottom()));
		}  
		return ly;
	}
	
	/**
	 * Resolves an image path against the app. An empty sResPath falls back to the CSS src, and
	 * null results in null. "##app##/img.png" becomes "./img.png", paths starting with "./" or "/"
	 * are passed as they are, and a bare "logo.png" becomes "files/logo.png" before
	 * app.getFormatPathFile formats it.
	 */
	public static String getAbsolutePathfromCSS (Context context, IXoneAndroidApp app, XoneCSSImage item, String sResPath) throws Exception {
	
		if ((app == null) || (item == null) || (context == null))
			return null;
		
		String sValue = sResPath;
		if (StringUtils.IsEmptyString(sValue)) {
			sValue = item.src;
		}
		
		if (sValue == null)
			return null;
		
		sValue = Utils.fixPath (sValue, true);
		
		if (sValue.startsWith("##app##")) {
			return app.getFormatPathFile(sValue.replace("##app##", "."));
		}
		else if (sValue.startsWith("./") || sValue.startsWith("/")) {
			return app.getFormatPathFile(sValue);
		} else {
			return app.getFormatPathFile("files/" + sValue);
		}
	}
	
	/**
	 * Fills or creates the image container tagged sProp: child 0 is its label and child 1 is the
	 * frame that holds the image. The method resizes the frame, works out which image to show,
	 * places an empty ImageView and queues an ImageActionStruct for the dispatcher to load into
	 * it. Any exception is logged and the container, possibly only partly set up, is still
	 * returned.
	 */
	private View setImgItem (Context context, IXoneAndroidApp app, ViewGroup parent, IXoneObject listItem, XoneCSSImage item, String sProp) {
		if (item == null) {
			return null;
		}
		LinearLayout theIMGLinearLayout = null;
		try {
			String sLabel = null;
			Integer nLabelWidth = 0;
			Boolean bDisableVisible = item.disableVisible;
			
			// findViewWithTag also matches the parent itself. When Refresh passes the container as
			// the parent, that same container is reused instead of a new one being inflated.
			theIMGLinearLayout = (LinearLayout)parent.findViewWithTag(sProp);
			if (theIMGLinearLayout == null) 
			{
				theIMGLinearLayout = (LinearLayout)ViewGroup.inflate(context, R.layout.editimgtemplate, null);
				theIMGLinearLayout.setTag(sProp);
			}			
			try {
				// Margins are resolved against base, parent and screen sizes. If resolving fails,
				// a 1-pixel padding is used instead.
				theIMGLinearLayout.setPadding(Utils.getMarginFromString(getContext(), String.valueOf(item.lMargin), app.getBaseWidth(), _parentWidth, _screenWidth), 
						Utils.getMarginFromString(getContext(), String.valueOf(item.tMargin), app.getBaseHeight(), _parentHeight , _screenHeight),
						Utils.getMarginFromString(getContext(), String.valueOf(item.rMargin), app.getBaseWidth(), _parentWidth, _screenWidth),
						Utils.getMarginFromString(getContext(), String.valueOf(item.bMargin), app.getBaseHeight(), _parentHeight, _screenHeight));
			} catch (Exception ex) {
				theIMGLinearLayout.setPadding(1, 1, 1, 1);
			}
				
			TextView label = (TextView)theIMGLinearLayout.getChildAt(0);
			// nLabelWidth is fixed at 0 in this method, so the label child is hidden on this path.
			if (nLabelWidth.equals(0)) 
				label.setVisibility(View.GONE);
			else 
			{
				label.setVisibility (View.VISIBLE);
				label.setText (sLabel);
			}
			if (bDisableVisible) {
				theIMGLinearLayout.setVisibility(View.GONE);
			} else {
				theIMGLinearLayout.setVisibility(View.VISIBLE);

				resizeLayout(context, app, (LinearLayout)((ViewGroup)theIMGLinearLayout).getChildAt(1), 
						item.width, item.height,
						_parentWidth, _parentHeight, _screenWidth, _screenHeight);
				
				try {				
					((LinearLayout)theIMGLinearLayout.getChildAt(1)).removeAllViews();
				} catch (Exception ex) {
				}
				
				// A non-empty viewmode changes where the image comes from. "barcode" draws one
				// from the field value, and any other viewmode is only logged, which leaves the
				// load path null.
				String sViewMode = listItem.FieldPropertyValue(sProp, "viewmode");
				String sImageToLoadPath = null;
				
				if (!TextUtils.isEmpty(sViewMode)) {
					if (sViewMode.compareToIgnoreCase("barcode") == 0) {
						String sType = listItem.FieldPropertyValue(sProp, "barcode-type");
						if (sType != null) {
							String barcodesType[] = null;
							int i;
							Class cls;
							// The barcode generator is looked up by name at run time. If the class
							// is missing, an exception with a Spanish message is thrown, caught by
							// the outer catch, and the image is skipped.
							try {
								cls = Class.forName("com.pelvera.barcode.BarcodeGenerator");
							} catch (ClassNotFoundException e) {
								throw new Exception ("No se ha encontrado el plugin generador de códigos de barras en el framework");
							}

							Field barcodesTypeField = cls.getDeclaredField("BARCODES_TYPE");
							barcodesType = (String[])barcodesTypeField.get(barcodesType);
						    Class[] params = new Class[3];
						    params[0] = Integer.TYPE;
						    params[1] = String.class;
						    params[2] = android.graphics.Canvas.class;
						    Method mGenerate = cls.getDeclaredMethod("generate", params);
						    
						    sType = sType.toLowerCase();
						    String data = StringUtils.SafeToString (listItem.GetPropertyValue(sProp));
						    
						    int nWidth = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(item.width, "0"), app.getBaseWidth(), _parentWidth, _screenWidth);
						    int nHeight = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(item.height, "0"), app.getBaseHeight(), _parentHeight, _screenHeight);

    						// Searches the generator's type table for the lower-cased
    						// barcode-type. If it is not among the first 25 entries, or the size
    						// is not positive, index 0 is used.
    						for (i = 0; ((i < 25) && (sType.compareTo (barcodesType[i]) != 0)); i++) {
    						}
    						if (i == 25 || (nWidth <= 0 ) || (nHeight <= 0)) {
   								i = 0;
    						}
    						//Crear bitmap con el tamaño correcto
    						Bitmap bmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
			                Canvas objCanvas = new Canvas(bmp);

			                Object params2[] = new Object [3];
						    params2[0] = Integer.valueOf(i);
						    params2[1] = data;
						    params2[2] = objCanvas;
						    // The generator draws into the canvas backed by bmp. The bitmap is
						    // then written to a temporary PNG, and that file's absolute path
						    // becomes the image to load.
						    mGenerate.invoke(null, params2[0], (String)params2[1], (Canvas)params2[2]);
						    File fTmpFile = File.createTempFile("tempbarcodeimage", null);

					        FileOutputStream ostream = new FileOutputStream(fTmpFile);
			                bmp.compress(Bitmap.CompressFormat.PNG, 100, ostream);
					        ostream.close();

					        sImageToLoadPath = fTmpFile.getAbsolutePath();
						} else {
							Utils.DebugLog("XoneAndroidFramework", "viewmode=\"barcode\" requiere del atributo barcode-type=\"tipo\"");
						}
					}
					else {
						Utils.DebugLog("XoneAndroidFramework", "type=\"IMG\" viewmode " + sViewMode + " desconocido");
					}
				} else {
					// Without a viewmode, a fixed CSS src wins over the field's own value as the
					// image path.
					if (!TextUtils.isEmpty(item.src)) {
						sImageToLoadPath = item.src;
					} else {
						sImageToLoadPath = listItem.GetRawStringField (sProp);
					}
				}

				// cache-timeout is in minutes and defaults to 1440, which is one day. keep-ratio
				// defaults to true and fixed-to-image to false.
				long cache_timeout = NumberUtils.SafeToLong
						(listItem.FieldPropertyValue(sProp, "cache-timeout"), 1440);
				boolean fixedToImage = StringUtils.ParseBoolValue(listItem.FieldPropertyValue(sProp, "fixed-to-image"), false);
				boolean keepAspect = StringUtils.ParseBoolValue(listItem.FieldPropertyValue(sProp, "keep-ratio"), true);

				ImageView imageView = new ImageView(context);

				((ViewGroup) theIMGLinearLayout.getChildAt(1)).removeAllViews();
				((ViewGroup) theIMGLinearLayout.getChildAt(1)).addView(
						imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				
				// The ImageView is placed empty first. The queued action carries the target view,
				// the path, the cache settings and the raw width and height strings, and loads the
				// image later on the dispatcher.
				ImageActionStruct action = new ImageActionStruct(imageView, sImageToLoadPath, cache_timeout, 
						fixedToImage, keepAspect, XoneCSS.getStringValueFromMultiplesValues(item.width, "0"), 
						XoneCSS.getStringValueFromMultiplesValues(item.height, "0"), _parentWidth, _parentHeight);
				_viewDispatcherTask.AddAction(_page, action);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return theIMGLinearLayout;
	}		
	
	
	/**
	 * Rebuilds an image in place. The first view tagged with the property name is the image
	 * container, and passing it as the parent lets setImgItem reuse it.
	 */
	private void refreshImageItem (Context context, IXoneAndroidApp app, IXoneObject listItem, XoneCSSBaseObject obj) 
			throws Exception {
		LinearLayout frame = (LinearLayout) Utils.getViewFirstTag (this, obj.PropName);
		if (frame != null)
			setImgItem (context, app, frame, listItem, (XoneCSSImage)obj, obj.PropName);
	}

	/**
	 * Reloads a web view from the current field value, using the same rule as setWebViewItem: a
	 * valid URL is loaded as a page, and anything else is shown as inline UTF-8 HTML.
	 */
	private void refreshXOneWebItem (IXoneObject item, XoneCSSBaseObject obj) 
			throws Exception {
		XOneWebView theView = (XOneWebView) Utils.getViewFirstTag (this, obj.PropName);
		if (theView != null) {
			if (URLUtil.isValidUrl(item.GetRawStringField(obj.PropName)))
				theView.loadUrl (item.GetRawStringField (obj.PropName));
			else
				theView.loadData(item.GetRawStringField (obj.PropName), "text/html; charset=utf-8", null);
		}
	}

	/**
	 * Sets the frame's width and height from CSS strings. A negative resolved width becomes the
	 * stored screen width minus 50 pixels, and a negative height becomes WRAP_CONTENT. The
	 * screenWidth argument is only passed to the dimension helper. Exceptions, such as a frame
	 * with no layout params yet, are printed and the size is left unchanged.
	 */
	private void resizeLayout (Context context, IXoneAndroidApp app, LinearLayout frame, String sWidth, String sHeight, 
			int parentWidth, int parentHeight, int screenWidth, int screenHeight) 
	{
		try {
			int displaywidth = _screenWidth;
			
			int width = Utils.getDimensionFromString(context, sWidth, app.getBaseWidth(), parentWidth, screenWidth);
			if (width < 0)
				width = displaywidth - 50;
			
			int fheight;
			int height = Utils.getDimensionFromString(context, sHeight, app.getBaseHeight(), parentHeight, screenHeight);
			if (height < 0)
				fheight = ViewGroup.LayoutParams.WRAP_CONTENT;
			else
				fheight = height;
			
			ViewGroup.LayoutParams ly = frame.getLayoutParams();
			ly.width = width;
			ly.height = fheight;
			frame.setLayoutParams(ly);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a web view for the property, sized from its width and height attributes, which
	 * default to "90%" and "50%". JavaScript is turned off and the view is made non-clickable,
	 * non-focusable and disabled, so it only displays content. Returns null for a null object or
	 * property name, and a partly set-up view if a step throws.
	 */
	private XOneWebView setWebViewItem (Context context, IXoneObject objItem, String sProp, 
			int viewID, int _baseWidth, int _baseHeight) {
		if ((objItem == null) || (sProp == null)) {
			return null;
		}
		XOneWebView theXOneWebView = null;
		try {
			String sValue = objItem.GetRawStringField(sProp);
			String sWidth = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "width"), "90%");
			String sHeight = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "height"), "50%");
			boolean bIsScaleToFit = Boolean.parseBoolean(objItem.FieldPropertyValue(sProp, "scales-to-fit"));
			
			int nWidth = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(sWidth, "0"), _baseWidth, _parentWidth, _screenWidth);
			int nHeight = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(sHeight, "0"), _baseHeight, _parentHeight, _screenHeight);
			
			theXOneWebView = new XOneWebView(context, nWidth, nHeight, _screenWidth, bIsScaleToFit);
			theXOneWebView.setTag(sProp);
			if (URLUtil.isValidUrl(sValue))
				theXOneWebView.loadUrl (sValue);
			else
				theXOneWebView.loadData(sValue, "text/html; charset=utf-8", null);
			WebSettings wset = theXOneWebView.getSettings();
			wset.setJavaScriptEnabled(false);
			wset.setJavaScriptCanOpenWindowsAutomatically(false);
			wset.setUseWideViewPort(StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "web-viewport"), false));
			wset.setLoadWithOverviewMode(true);
			theXOneWebView.setClickable(false);
			theXOneWebView.setFocusable(false);
			theXOneWebView.setFocusableInTouchMode(false);
			theXOneWebView.setEnabled(false);
			
			theXOneWebView.setId(viewID);
			// Links open inside the same view. When a page finishes on that exact mobile URL, the
			// view steps back by its current history index, which returns it to the first history
			// entry.
			theXOneWebView.setWebViewClient(new WebViewClient(){
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url){
			        view.loadUrl(url);
			        return true;
			    }

			    @Override
			    public void onPageFinished(WebView view, String url) {
			        super.onPageFinished(view, url);
			        
			        if (!TextUtils.isEmpty(url) && 
			        		TextUtils.equals(url, "https://mobile.twitter.com/")) {
			        	view.goBackOrForward(view.copyBackForwardList().getCurrentIndex() * -1);
			        }
			    }
			});
			LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams (nWidth, nHeight);
			theXOneWebView.setLayoutParams(newly);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return theXOneWebView;
	}

	/**
	 * Returns a usable local path for an image URL, or null when the image must be downloaded
	 * again. A string that is not a valid URL gives null, and a URL whose protocol does not start
	 * with "http" is returned unchanged. For http(s), the URL's file part is mapped under
	 * "cache/media" in the app's execution path.
	 */
	private String checkIfIsFileImage (IXoneAndroidApp app, String sImageToLoadPath, long cache_timeout) throws Exception {
		if (!URLUtil.isValidUrl(sImageToLoadPath)) {
			return null;			
		} else {
			StringBuilder bld = new StringBuilder();
			if (!TextUtils.isEmpty("cache/media"))
				bld.append("/").append("cache/media");
			
			URL url = new URL(sImageToLoadPath);
			String protocol = url.getProtocol();
			if (protocol.startsWith("http")) {
				bld.append(url.getFile());
				
				String localPath = LoadImageAsyncTask.getWellFormedImagePath(
						Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(),
								StringUtils.TrimFirstString(bld.toString(), "/"), false));
				
				File f = new File(localPath);
				// The file is stale when missing, or when it is older than now minus cache_timeout
				// minutes. For example, 1440 gives a 86,400,000 ms cutoff. A negative timeout
				// turns off age checks. A zero-length file also counts as stale.
				if (!f.exists() || 
						(cache_timeout >= 0 && f.lastModified() < Calendar.getInstance().getTimeInMillis() - (cache_timeout * 60 * 1000))) {
					//Necesita refrescarse
					return null;
				} else {
					if (f.length() == 0) {
						//Necesita refrescarse
						return null;
					}
				}
				return localPath;
			} else {
				return sImageToLoadPath;
			}
		}
	}

	/**
	 * Builds the cell background: a top-to-bottom gradient with rounded corners and a border,
	 * placed in the default state of a mutated copy of the platform list selector. Padding is then
	 * set to the border width. Errors are logged and leave the previous background in place.
	 */
	private void applyFormatToCell (IXoneAndroidApp app, IListItem item) {
		try {
            Vector<Integer> list = new Vector<Integer> ();
			String[] sColors;
			int nColor;
			
			String sValue = item.getColorView();
			// Without an item color, the cell uses the collection's selected color when selected,
			// and the company colors otherwise. With an item color, the selected color still
			// replaces it when the item is selected and that color is set.
			if (TextUtils.isEmpty(sValue)) {
				sValue = _dataColl.CollPropertyValue("cell-selected-bgcolor");
				if (item.getisSelected() && !TextUtils.isEmpty(sValue)) {
					sColors = sValue.split(",");
				} else {
					sColors = app.getStringCompanyColor().split(",");
				}
			} else {
				String sValueSelected = _dataColl.CollPropertyValue("cell-selected-bgcolor");
				if (item.getisSelected() && !TextUtils.isEmpty(sValueSelected)) {
					sValue = sValueSelected;
				}
				sColors = sValue.split(",");
			}
			
			int borderColor = app.getCompanyColor();
			if (!TextUtils.isEmpty(item.getBorderColor())) {
				borderColor = Color.parseColor(item.getBorderColor());
			}
			 
            // The parse stops at the first bad color, which then adds WHITE. For example,
            // "#FF0000,bad" gives [red, white].
            try {
                for (int i = 0; i < sColors.length; i++) {
                	nColor = Color.parseColor(sColors[i]);
                    list.add(nColor);
                }
            } catch (Exception e) {
            	list.add(Color.WHITE);
            }
            
            if (list.size() == 0)
            	list.add(Color.WHITE);
            
            // A gradient needs two colors. A single color such as "#FF0000" is paired with the
            // company extra color, or with itself so the fill is solid.
            if (list.size() == 1) {
            	if (TextUtils.isEmpty(app.getCompanyExtraColor()))
            		list.add(list.get(0));
            	else
            		list.add(Color.parseColor(app.getCompanyExtraColor()));
            }
                    
            int[] nColors = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
            	nColors[i] = list.get(i);
            }
            
            int borderWidth = item.getBorderWidth();
            
			GradientDrawable shape =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, nColors);
			// A selected cell overrides the border color and width, including one given by the
			// item's own border color.
			if (item.getisSelected()) {
				borderColor = item.getSelectedBorderColor();
				borderWidth = item.getSelectedBorderWidth();
			}
			shape.setCornerRadii(new float[]{4, 4, 4, 4, 4, 4, 4, 4});
			shape.setCornerRadius(4);
			shape.setShape (GradientDrawable.RECTANGLE);
	        shape.setStroke(borderWidth, borderColor);	
	        		
			StateListDrawable stateListDrawable = (StateListDrawable)getResources().getDrawable(
				    android.R.drawable.list_selector_background).mutate();
			stateListDrawable.addState(new int[] {}, shape);
			setBackgroundDrawable(stateListDrawable);			
			this.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reapplies frame formatting to each frame recorded while building. Frames whose tagged view
	 * is no longer in this cell are skipped.
	 */
	private void refreshFrame (Context context, IXoneAndroidApp app, IListItem item) {
		try {
			for (String sFrame : _frameList) {
				String sTag = createCorrectFrameTag(item, sFrame);
				LinearLayout actualFrame = (LinearLayout)findViewWithTag(sTag);
				if (actualFrame != null) {
					XoneCSSFrame cssframe = (XoneCSSFrame) item.getFrameItem(sFrame);
					XoneCSS.applyFormatToFrame(context, app.getExecutionPath(), app.getStringCompanyColor(), actualFrame, cssframe, true, 
							false, false, app.getBaseWidth(), app.getBaseHeight());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}



	
	/**
	 * Refresca los marcos, los valores y el formato de la celda
	 */
	public void Refresh (Context context, IXoneAndroidApp app, IListItem item, List<PropData> list) {
		try {
			refreshFrame (context, app, item);

			for (PropData oData : list) {
				String propName = oData.getPropName();
				XoneCSSBaseObject currentCSSObject = item.getItem(propName);
				
				if (isImageItem (currentCSSObject)) {
					refreshImageItem (context, app, (IXoneObject)item, currentCSSObject);
					continue;
				}
				else if (isWebViewItem (currentCSSObject)) {
					refreshXOneWebItem ((IXoneObject)item, currentCSSObject);
					continue;
				}
				
				XoneCSSTextBox obj = (XoneCSSTextBox)currentCSSObject;

				String sType = currentCSSObject.PropType;
				String sText;
				if (sType.startsWith("D")) {
					sText = Utils.getStringFromDateValue(context,
							((IXoneObject)item).get(propName), sType);
				}
				else {
					sText = ((IXoneObject)item).GetRawStringField (propName);
				}
				
				this.refreshTextItem(context, app, sText, oData.getPropName(), item, obj);
			}
			applyFormatToCell(app, item);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds frame layout params. Sizes and margins resolve against the parent frame's layout
	 * width and height when that frame exists in this cell, and against maxWidth and maxHeight
	 * otherwise. A missing width or height becomes the string form of WRAP_CONTENT, "-2".
	 */
	private LinearLayout.LayoutParams getFrameLayoutParams (Context context, XoneCSSFrame objCss, int maxWidth, int maxHeight) {
		String wrap = String.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		int parentWidth = maxWidth;
		int parentHeight = maxHeight;
		if (!TextUtils.isEmpty(objCss.ParentFrame)) {
			LinearLayout vParent = (LinearLayout)findViewWithTag(createCorrectFrameTag(_objItem, objCss.ParentFrame));
			if (vParent != null) {
				parentWidth = vParent.getLayoutParams().width; 
				parentHeight = vParent.getLayoutParams().height;
			}
		}
		
		int width = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(objCss.width, wrap), parentWidth);
		int height = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(objCss.height, wrap), parentHeight);
        
        LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(width, height);
        ly.setMargins(
        		Utils.getMarginFromString(getContext(), objCss.lMargin, parentWidth),
    			Utils.getMarginFromString(getContext(), objCss.tMargin, parentHeight),
    			Utils.getMarginFromString(getContext(), objCss.rMargin, parentWidth),
    			Utils.getMarginFromString(getContext(), objCss.bMargin, parentHeight));
        return ly;
	}
	
	/**
	 * Returns the row that a frame should be added to: the last child of its parent frame, found
	 * by tag, or the last row of this cell when it has no parent frame. Returns null when the
	 * parent frame view is not found or a cast fails.
	 */
	private LinearLayout getParentFrame (IListItem item, XoneCSSFrame cssframe) {
		LinearLayout ret = null;
		try {
			String sParentFrame = cssframe.ParentFrame;
			
			if (!TextUtils.isEmpty(sParentFrame)) {
				String stag = createCorrectFrameTag(item, sParentFrame);
				View v = findViewWithTag(stag);
				
				if (v != null) {
					// Rows are added to the end of a frame, so its last child is the row currently
					// open.
					int n = ((LinearLayout)v).getChildCount() - 1;
					ret = (LinearLayout)((LinearLayout)v).getChildAt(n);
				} else
					ret = null;
			} else {
				ret = (LinearLayout) this.getChildAt(this.getChildCount() - 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Finds or creates the frame sFrame and returns the row inside it where the next view goes. A
	 * new frame is padded, formatted and placed either on a fresh cell row, in its parent's open
	 * row, or in the row returned by a recursive call for a nested parent frame. Any exception
	 * falls back to plain cell rows.
	 */
	private ViewLines getLineFromFrame (Context context, IXoneAndroidApp app, LinearLayout originalLine,
			String sFrame, boolean bnewline, int index, IListItem item, String PropName, int nHeight, int level) {
		try {
			int displaywidth = context.getResources().getDisplayMetrics().widthPixels;
			
			if (!TextUtils.isEmpty(sFrame)) {
				XoneCSSFrame cssframe = (XoneCSSFrame) item.getFrameItem (sFrame);
				String sTagFrame = createCorrectFrameTag(item, sFrame);
				boolean bNewFrame = false;
				boolean bNewLineFromFrame = cssframe.newLine;
				LinearLayout actualFrame = (LinearLayout)findViewWithTag(sTagFrame);
				// The frame is created only on first use. Its name is recorded so that
				// refreshFrame can restyle it.
				if (actualFrame == null) {
					_frameList.add(sFrame);
					bNewFrame = true;
					actualFrame = (LinearLayout) ViewGroup.inflate(context, R.layout.editcustomframe, null);
					actualFrame.setTag(sTagFrame);
					
					try {
						// Horizontal padding resolves against the display width and vertical
						// padding against the display height. If that fails, the padding is 1
						// pixel on each side.
						actualFrame.setPadding (Utils.getMarginFromString(getContext(), cssframe.lPadding, getContext().getResources().getDisplayMetrics().widthPixels), 
							Utils.getMarginFromString(getContext(), cssframe.tPadding, getContext().getResources().getDisplayMetrics().heightPixels),
							Utils.getMarginFromString(getContext(), cssframe.rPadding, getContext().getResources().getDisplayMetrics().widthPixels),
							Utils.getMarginFromString(getContext(), cssframe.bPadding, getContext().getResources().getDisplayMetrics().heightPixels));
					} catch (Exception ex) {
						actualFrame.setPadding(1, 1, 1, 1);
					}
					XoneCSS.applyFormatToFrame(context, app.getExecutionPath(), app.getStringCompanyColor(), actualFrame, cssframe, true, 
							false, false, app.getBaseWidth(), app.getBaseHeight());
						
					String sFrameInFrame;
					sFrameInFrame = cssframe.ParentFrame;
					if (TextUtils.isEmpty(sFrameInFrame)) {
						// A top-level frame marked newLine always starts a fresh cell row.
						// Otherwise it joins the open row, or a new one if the cell has no rows
						// yet.
						if (bNewLineFromFrame) {
							originalLine = getLineFromNewLineProperty(context, originalLine, bNewLineFromFrame, index).currentLine;
							originalLine.addView(actualFrame, getFrameLayoutParams(context, cssframe, displaywidth, nHeight));
						} else {
							originalLine = getParentFrame(item, cssframe);
							if (originalLine == null) {
								originalLine = getLineFromNewLineProperty(context, originalLine, bNewLineFromFrame, index).currentLine;
							}
							originalLine.addView(actualFrame, getFrameLayoutParams(context, cssframe, displaywidth, nHeight));
						}
					} else {
						// For a nested frame, the parent frame is found or created first by
						// recursion, and this frame goes into the row returned by that call.
						ViewLines lines = getLineFromFrame(context, app, getParentFrame(item, cssframe), 
								sFrameInFrame, bNewLineFromFrame, index, item, PropName, nHeight, level+1);
						lines.currentLine.addView(actualFrame, getFrameLayoutParams(context, cssframe, displaywidth, nHeight));
					}
				}

				// A new frame or a line break opens a new horizontal row inside the frame, aligned
				// by the frame's Align. Otherwise the frame's last row is reused.
				if (bnewline || bNewFrame) {
					LinearLayout eachLine = new LinearLayout (context);
					eachLine.setOrientation(LinearLayout.HORIZONTAL);
					if (cssframe != null) {
						ControlsUtils.applyGravityToView(eachLine, cssframe.Align); 
					}
					actualFrame.addView(eachLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					return new ViewLines (originalLine, eachLine);
				} else {
					// Se reutiliza la última línea del marco
					return new ViewLines (originalLine, (LinearLayout)actualFrame.getChildAt(actualFrame.getChildCount()-1));
				}
			} else {
				return getLineFromNewLineProperty (context, originalLine, bnewline, index);				
			}
		} catch (Exception ex) {
			return getLineFromNewLineProperty (context, originalLine, bnewline, index);			
		}
	}
	
	/**
	 * Opens a new horizontal row on the cell for a line break, for the first property (index 1),
	 * or when there is no row yet. Otherwise it returns the current row as both the main row and
	 * the current row.
	 */
	private ViewLines getLineFromNewLineProperty (Context context, LinearLayout originalLine, boolean bnewline, int index) {
		try {
			LinearLayout eachLine; 
			if (bnewline || (index == 1) || (originalLine == null)) {
				eachLine = new LinearLayout (context);
				eachLine.setOrientation(LinearLayout.HORIZONTAL);
				this.addView(eachLine, new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				return new ViewLines (eachLine, eachLine);
			}
			return new ViewLines (originalLine, originalLine);
		} catch (Exception ex) {
			return new ViewLines (originalLine, originalLine);			
		}		
	}
	
	/**
	 * Obtiene la línea principal y la línea actual donde se añade la propiedad
	 */
	private ViewLines getRealViewLine (Context context, IXoneAndroidApp app, LinearLayout originalLine, 
			int index, IListItem item, String PropName, boolean bnewline) {
		try {
			String sFrame = item.getItem(PropName).PropFrame;
			if (TextUtils.isEmpty(sFrame)) {
				return getLineFromNewLineProperty (context, originalLine, bnewline, index);
			} else {
				return getLineFromFrame(context, app, originalLine, sFrame, bnewline, index, item, PropName, -2, 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return new ViewLines (originalLine, originalLine);
		}
	}
	
	/**
	 * Builds the cell's views from the stored fields. It is synchronized so that two calls on the
	 * same cell do not add rows at the same time. Calling it twice adds a second set of rows to
	 * the cell.
	 */
	public synchronized void createVisualItem () {
		try {
			Context context = _context;
			IXoneAndroidApp app = _app;
			IListItem item = _objItem;
			List<PropData> list = _list;
			
			// A negative cell height means the minimum height is 0 pixels.
			if (item.getCellHeight() >= 0) {
				this.setMinimumHeight(item.getCellHeight()); 
			} else {
				this.setMinimumHeight(Utils.convertFromDIPtoPixel(context, 0));
			}
            this.setGravity (Gravity.CENTER_VERTICAL);
            // The cell is tagged with the item's ID.
            setTag(item.getsID());
			
			applyFormatToCell(app, item);

			//Creamos una linea por cada dataset del registro; Un registro ->N filas (Dataset)			
			PropData oData = null;
			PropData oBefore = null;
			
			LinearLayout originalLine = null;
			ViewLines lines;
			int idStart = 1000;
			int i = 0;
			for (PropData oPropData : list) {
				oData = oPropData;
				i++;
				String propName = oData.getPropName();
				boolean bnewline = false;
				int nLineBefore = 0; 
				if (oBefore != null) {
					nLineBefore = oBefore.getRelativeLine();
				}
				if (oData.getRelativeLine() > nLineBefore) {
					bnewline = true;					
				}
				lines = getRealViewLine(context, app, originalLine, i, item, propName, bnewline);
				LinearLayout eachLine = lines.currentLine;
				// Keeps the top-level row for the next property, so framed properties don't
				// replace the cell row that later unframed properties join.
				if (lines.mainViewLine != null) {
					originalLine = lines.mainViewLine;
				} else {
					originalLine = lines.currentLine;
				}

				// Images and web views get their own IDs starting at 1000 and rising by one each.
				// Text layouts get no ID.
				if (isImageItem (item.getItem(propName))) {
					View img = setImgItem (context, app, eachLine, (IXoneObject)item, (XoneCSSImage)item.getItem(propName), oData.getPropName());
					img.setId(idStart);
					LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					eachLine.addView(img, newly);
					idStart++;
				} else if (isWebViewItem (item.getItem(propName))) {
					XOneWebView theXOneWebView = setWebViewItem (context, (IXoneObject)item, propName, idStart, app.getBaseWidth(), app.getBaseHeight());
					eachLine.addView(theXOneWebView);
					idStart++;
				}
				else {
					LinearLayout lyLine = addElementToLayout (context, app, item, oData);
					LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					eachLine.addView(lyLine, newly);
				}
				oBefore = oData;						
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * "IMG" and "PH" types are both shown as images. A null item or type throws.
	 */
	private static Boolean isImageItem (XoneCSSBaseObject item) throws Exception {
		if (item.PropType.equals("IMG") || item.PropType.equals("PH")) {
			return true;
		}
		return false;
	}

	/**
	 * Only the "WEB" type is shown as a web view. A null item or type throws.
	 */
	private static Boolean isWebViewItem (XoneCSSBaseObject item) throws Exception {
		if (item.PropType.equals("WEB"))
			return true;
		return false;
	}
	
	/**
	 * The position is stored as given and not used in building the cell, so callers can keep it in
	 * step with the list.
	 */
	public int getItemPosition() {
		return _itemPosition;
	}

	public void setItemPosition(int _itemPosition) {
		this._itemPosition = _itemPosition;
	}
}
