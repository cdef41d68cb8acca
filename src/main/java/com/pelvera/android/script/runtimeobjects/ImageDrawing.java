/*
 * Lets a script compose a bitmap image and save it as a PNG: create a white canvas, paint a
 * background image or colour, choose font, size and style, draw text and images at coordinates,
 * then save. Invoke maps case-insensitive function names onto the public methods, which all share
 * mBitmap and mCanvas plus a lazily built textPaint and textTypeface. Create must run first, since
 * every drawing method checks isBitmapCreated. Save recycles the bitmap after writing, so drawing
 * again needs a new Create. Any exception escaping Invoke disposes the whole object before it is
 * rethrown.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class ImageDrawing implements IRuntimeObject, IDisposable {
    /**
     * Keys are lower-cased names, so GetTypeInfo lookups ignore case, e.g. "ADDTEXTSETXY" finds
     * the AddTextSetXY entry.
     */
    private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;
    /**
     * -1 means not set yet; create fills both values and setBackground scales images to them.
     */
    private int nWidth = -1, nHeight = -1;
    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    /**
     * textPaint and textTypeface are built on first use and kept, so font settings carry over to
     * every later AddTextSetXY call.
     */
    private Paint textPaint = null;
    private Typeface textTypeface = null;
    /**
     * Holds the application context, which is later cast to IXoneAndroidApp for the app name,
     * execution path and last edit view, so the application object must implement that interface
     * or those casts throw ClassCastException.
     */
    private Context context = null;

    public ImageDrawing(Context context, IXoneApp app) {
	this.context = context.getApplicationContext();
	CreateTypeInfoData();
    }

    private void CreateTypeInfoData() {
	m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

	XoneVBSTypeInfoHolder ti;

	ti = new XoneVBSTypeInfoHolder("Create",
		RuntimeTypeInfoType.RTTI_FUNCTION);
	ti.AddParam("width", 2, false);
	ti.AddParam("height", 2, false);
	m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

	ti = new XoneVBSTypeInfoHolder("SetBackground",
		RuntimeTypeInfoType.RTTI_FUNCTION);
	ti.AddParam("backgroundimage", 1, false);
	m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

	ti = new XoneVBSTypeInfoHolder("SetBackgroundColor",
		RuntimeTypeInfoType.RTTI_FUNCTION);
	ti.AddParam("backgroundcolor", 1, false);
	m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

	ti = new XoneVBSTypeInfoHolder("SetFont",
		RuntimeTypeInfoType.RTTI_FUNCTION);
	ti.AddParam("font", 1, false);
	m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

	ti = new XoneVBSTypeInfoHolder("SetFontSize",
		RuntimeTypeInfoType.RTTI_FUNCTION);
	ti.AddParam("size", 2, false);
	m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

	ti = new XoneVBSTypeInfoHolder("SetFontStyle",
		RuntimeTypeInfoType.RTTI_FUNCTION);
	ti.AddParam("style", 1, false);
	m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

	ti = new XoneVBSTypeInfoHolder("AddTextSetXY",
		RuntimeTypeInfoType.RTTI_FUNCTION);
	ti.AddParam("text", 1, false);
	ti.AddParam("xpos", 2, false);
	ti.AddParam("ypos", 2, false);
	m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

	ti = new XoneVBSTypeInfoHolder("AddImageSetXY",
		RuntimeTypeInfoType.RTTI_FUNCTION);
	ti.AddParam("path", 1, false);
	ti.AddParam("xpos", 2, false);
	ti.AddParam("ypos", 2, false);
	m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

	ti = new XoneVBSTypeInfoHolder("Save",
		RuntimeTypeInfoType.RTTI_FUNCTION);
	ti.AddParam("destinationfile", 1, true);
	m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
    }

    @Override
    public String getName() {
	return ImageDrawing.class.getSimpleName();
    }

    @Override
    public String getDefaultMethod() {
	return null;
    }

    @Override
    public IRuntimeScope getScope() {
	return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
	return m_lstTypeInfoList.get(ElementName.toLowerCase());
    }

    @Override
    public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException {

	return null;
    }

    @Override
    public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception {
	try {
	    String FunctionNameLower = FunctionName.toLowerCase();

	    // A name equal to create, addtextsetxy, addimagesetxy or save, or ending in one of the
	    // four setter names, is dispatched; any other name returns null without error.
	    // setbackgroundcolor does not end in setbackground, and setfontsize and setfontstyle do
	    // not end in setfont, so each name reaches only its own method.
	    return ((FunctionNameLower.equals("create")) ? create(FunctionParams) :
		    (FunctionNameLower.endsWith("setbackground")) ? setBackground(FunctionParams) :
		    (FunctionNameLower.endsWith("setbackgroundcolor")) ? setBackgroundColor(FunctionParams) :
		    (FunctionNameLower.endsWith("setfont")) ? setFont(FunctionParams) :
		    (FunctionNameLower.endsWith("setfontsize")) ? setFontSize(FunctionParams) :
		    (FunctionNameLower.endsWith("setfontstyle")) ? setFontStyle(FunctionParams) :
		    (FunctionNameLower.equals("addtextsetxy")) ? addTextSetXY(FunctionParams) :
		    (FunctionNameLower.equals("addimagesetxy")) ? addImageSetXY(FunctionParams) :
		    (FunctionNameLower.equals("save")) ? save(FunctionParams) :
			    null);
	} catch (Exception ex) {
	    // A failing call discards the bitmap, paint and type info, so the script must start again
	    // with Create.
	    dispose();
	    throw ex;
	}
    }

    @ScriptAllowed
    public Object create(Object... FunctionParams) throws Exception {
	final String FunctionName = "Create";

	Utils.CheckNullParameters(FunctionName, FunctionParams);
	Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);

	// SafeToInt yields -1 for values it cannot convert, so an explicit -1 is rejected too. Zero or
	// other negative sizes pass this check, and Bitmap.createBitmap then throws
	// IllegalArgumentException.
	nWidth = NumberUtils.SafeToInt(FunctionParams[0], -1);
	nHeight = NumberUtils.SafeToInt(FunctionParams[1], -1);

	if( nWidth == -1 || nHeight == -1) {
	    throw new Exception("Create(): Error, width or height not set");
	}

	// ARGB_8888 uses four bytes per pixel, so 800 x 600 takes 1,920,000 bytes.
	mBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
	mCanvas = new Canvas(mBitmap);

	// The canvas starts opaque white, so areas never drawn on come out white rather than
	// transparent in the PNG.
	mCanvas.drawColor(Color.WHITE);

	return null;
    }

    @ScriptAllowed
    public Object setBackground(Object... FunctionParams) throws Exception {
	final String FunctionName = "SetBackground";

	Utils.CheckNullParameters(FunctionName, FunctionParams);
	Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

	isBitmapCreated(FunctionName);

	// The name is resolved by Utils.getAbsolutePath against the app's resources folder, not the
	// files folder used for AddImageSetXY and Save.
	File fBackgroundImage = new File(Utils.getAbsolutePath(((IXoneAndroidApp) context).getAppName(),
		((IXoneAndroidApp) context).getExecutionPath(),
		StringUtils.SafeToString(FunctionParams[0]), false, Utils.RESOURCES_PATH));

	if( fBackgroundImage.exists() == false || fBackgroundImage.isFile() == false ) {
	    throw new Exception("Error SetBackground(): File does not exist");
	}

	Bitmap mBackgroundBitmap = BitmapFactory.decodeFile(fBackgroundImage.getAbsolutePath());
	if( mBackgroundBitmap == null ) {
	    throw new Exception("Error SetBackground(): Cannot decode image");
	}
	// The image is stretched to the exact canvas size without keeping its aspect ratio, e.g. a 400
	// x 300 image on an 800 x 800 canvas is scaled 2x across and about 2.67x down; filter false
	// means no smoothing.
	Bitmap mScaledBackgroundBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, nWidth, nHeight, false);
	// Drawn at 0,0 over the full canvas, it covers everything drawn so far.
	mCanvas.drawBitmap(mScaledBackgroundBitmap, 0, 0, null);

	// createScaledBitmap can return the source object itself when sizes already match, so the
	// isRecycled checks keep the same bitmap from being recycled twice.
	if( mScaledBackgroundBitmap.isRecycled() == false ) {
	    mScaledBackgroundBitmap.recycle();
	}

	if( mBackgroundBitmap.isRecycled() == false ) {
	    mBackgroundBitmap.recycle();
	}

	return null;
    }

    @ScriptAllowed
    public Object setBackgroundColor(Object... FunctionParams) throws Exception {
	final String FunctionName = "SetBackgroundColor";

	Utils.CheckNullParameters(FunctionName, FunctionParams);
	Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

	isBitmapCreated(FunctionName);

	try {
	    // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a colour name; its
	    // IllegalArgumentException is replaced by the message below.
	    int nColor = Color.parseColor(StringUtils.SafeToString(FunctionParams[0]));
	    // drawColor blends over existing pixels, so a half-transparent colour such as #80FF0000
	    // tints the current image instead of replacing it.
	    mCanvas.drawColor(nColor);

	} catch( Exception e ) {
	    throw new Exception("Error SetBackgroundColor(): Invalid color");
	}

	return null;
    }

    @ScriptAllowed
    public Object setFont(Object... FunctionParams) throws Exception {
	final String FunctionName = "SetFont";

	Utils.CheckNullParameters(FunctionName, FunctionParams);
	Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

	isBitmapCreated(FunctionName);

	// Font files are resolved against the app's fonts folder.
	File fFont = new File(Utils.getAbsolutePath(((IXoneAndroidApp) context).getAppName(),
		((IXoneAndroidApp) context).getExecutionPath(),
		StringUtils.SafeToString(FunctionParams[0]), false, Utils.FONTS_PATH));

	if(fFont.exists() == false || fFont.isFile() == false) {
	    throw new Exception("Error SetFont(): File does not exist");
	}

	if( textPaint == null ) {
	    textPaint = getDefaultTextPaint();
	}

	// Replacing textTypeface drops any style chosen earlier, so SetFontStyle must come after
	// SetFont to keep bold or italic.
	textTypeface = Typeface.createFromFile(fFont);
	textPaint.setTypeface(textTypeface);

	return null;
    }

    @ScriptAllowed
    public Object setFontSize(Object... FunctionParams) throws Exception {
	final String FunctionName = "SetFontSize";

	Utils.CheckNullParameters(FunctionName, FunctionParams);
	Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

	isBitmapCreated(FunctionName);

	// Zero and negative sizes other than -1 get through here; the size is in pixels and affects
	// only text drawn afterwards.
	int nFontSize = NumberUtils.SafeToInt(FunctionParams[0], -1);

	if(nFontSize == -1) {
	    throw new Exception("Error SetFontSize(): Invalid font size");
	}

	if( textPaint == null ) {
	    textPaint = getDefaultTextPaint();
	}

	textPaint.setTextSize(nFontSize);

	return null;
    }

    @ScriptAllowed
    public Object setFontStyle(Object... FunctionParams) throws Exception {
	final String FunctionName = "SetFontStyle";

	Utils.CheckNullParameters(FunctionName, FunctionParams);
	Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

	isBitmapCreated(FunctionName);

	String sFontStyle = StringUtils.SafeToString(FunctionParams[0]);

	if( TextUtils.isEmpty(sFontStyle) ) {
	    throw new Exception("Error SetFontStyle(): Invalid font style");
	}

	int nFontStyle = -1;

	// Matching ignores case, so "BOLD" and "Bold" both work. Styles replace rather than combine:
	// Bold then Italic gives plain italic, and "bolditalic" is needed for both.
	if( sFontStyle.compareToIgnoreCase("normal") == 0 ) { nFontStyle = Typeface.NORMAL; }
	else if( sFontStyle.compareToIgnoreCase("bold") == 0 ) { nFontStyle = Typeface.BOLD; }
	else if( sFontStyle.compareToIgnoreCase("italic") == 0 ) { nFontStyle = Typeface.ITALIC; }
	else if( sFontStyle.compareToIgnoreCase("bolditalic") == 0 ) { nFontStyle = Typeface.BOLD_ITALIC; }

	if( nFontStyle == -1 ) {
	    throw new Exception("Error SetFontStyle(): Invalid font style");
	}

	// Without an earlier SetFont the style is applied to sans serif.
	if( textTypeface == null ) {
	    textTypeface = getDefaultTextTypeface();
	}

	if( textPaint == null ) {
	    textPaint = getDefaultTextPaint();
	}

	// Typeface.create derives the styled variant from the current family, so it works on both a
	// loaded font file and the default.
	textTypeface = Typeface.create(textTypeface, nFontStyle);
	textPaint.setTypeface(textTypeface);

	return null;
    }

    @ScriptAllowed
    public Object addTextSetXY(Object... FunctionParams) throws Exception {
	final String FunctionName = "AddTextSetXY";

	Utils.CheckNullParameters(FunctionName, FunctionParams);
	Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);

	isBitmapCreated(FunctionName);

	String sText = StringUtils.SafeToString(FunctionParams[0]);
	int xPos = NumberUtils.SafeToInt(FunctionParams[1], -1);
	int yPos = NumberUtils.SafeToInt(FunctionParams[2], -1);

	if( TextUtils.isEmpty(sText) ) {
	    throw new Exception("AddTextSetXY(): Error, sText is empty");
	}

	if( xPos == -1 ) {
	    throw new Exception("AddTextSetXY(): Error, xPos == -1");
	}

	if( yPos == -1 ) {
	    throw new Exception("AddTextSetXY(): Error, yPos == -1");
	}

	if( textPaint == null ) {
	    textPaint = getDefaultTextPaint();
	}

	// Canvas.drawText treats yPos as the text baseline, so text at y 0 falls almost entirely above
	// the canvas; with the default size of 18, a yPos of about 18 places one line at the top.
	mCanvas.drawText(sText, xPos, yPos, textPaint);

	return null;
    }

    @ScriptAllowed
    public Object addImageSetXY(Object... FunctionParams) throws Exception {
	final String FunctionName = "AddImageSetXY";

	Utils.CheckNullParameters(FunctionName, FunctionParams);
	Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);

	isBitmapCreated(FunctionName);

	// Images are resolved against the app's files folder, like the Save destination.
	File fImage = new File(Utils.getAbsolutePath(((IXoneAndroidApp) context).getAppName(),
		((IXoneAndroidApp) context).getExecutionPath(),
		StringUtils.SafeToString(FunctionParams[0]),
		false, Utils.FILES_PATH));

	int xPos = NumberUtils.SafeToInt(FunctionParams[1], -1);
	int yPos = NumberUtils.SafeToInt(FunctionParams[2], -1);

	if( fImage.exists() == false || fImage.isFile() == false ) {
	    throw new Exception("AddImageSetXY(): Error, file does not exist");
	}
	if( xPos == -1 ) {
	    throw new Exception("AddImageSetXY(): Error, xPos == -1");
	}

	if( yPos == -1 ) {
	    throw new Exception("AddImageSetXY(): Error, yPos == -1");
	}

	if( textPaint == null ) {
	    textPaint = getDefaultTextPaint();
	}

	Bitmap bitmapImage = BitmapFactory.decodeFile(fImage.getAbsolutePath());
	if( bitmapImage == null ) {
	    throw new Exception("AddImageSetXY(): Error, cannot decode image");
	}
	// The image is drawn at its natural size with its top-left corner at xPos,yPos, and parts
	// beyond the canvas are clipped.
	mCanvas.drawBitmap(bitmapImage, xPos, yPos, null);
	// Recycled at once because only its pixels, now on the canvas, are needed.
	bitmapImage.recycle();

	return null;
    }

    @ScriptAllowed
    public Object save(Object... FunctionParams) throws Exception {
	final String FunctionName = "Save";

	String sDestinationFilePath = null;

	// The parameter is optional: a null array leaves the path empty so a name is generated below,
	// while a non-null array must hold exactly one element.
	if( FunctionParams != null ) {
	    if( FunctionParams.length != 1 ) {
		throw new Exception("Error de ejecuci\u00ef\u00bf\u00bdn. N\u00ef\u00bf\u00bdmero incorrecto de par\u00ef\u00bf\u00bdmetros para '" + FunctionName + "'");
	    }

	    sDestinationFilePath = Utils.getAbsolutePath(((IXoneAndroidApp) context).getAppName(),
		    ((IXoneAndroidApp) context).getExecutionPath(),
		    StringUtils.SafeToString(FunctionParams[0]),
		    false, Utils.FILES_PATH);
	}

	isBitmapCreated(FunctionName);

	// Saving needs a last edit view; without one this throws, and through Invoke that also
	// disposes the object.
	IXoneActivity mCurrentXOneActivity = (IXoneActivity) ((IXoneAndroidApp) context).getLastEditView();

	if(mCurrentXOneActivity == null) {
	    throw new Exception("Save(): Error, mCurrentXOneActivity == null");
	}

	// Failures while writing are caught, printed and reported as a null return instead of an
	// exception, so callers must check the result.
	try {
	    if( TextUtils.isEmpty(sDestinationFilePath) ) {
		// The default name is the current time in milliseconds, with no file extension.
		sDestinationFilePath = Utils.getAbsolutePath(((IXoneAndroidApp) context).getAppName(),
			((IXoneAndroidApp) context).getExecutionPath(),
			String.valueOf(System.currentTimeMillis()),
			false, Utils.FILES_PATH);
	    }

	    if(flushBitmapToPngFile(sDestinationFilePath) == false) {
		throw new Exception("Save(): Error flushing draw cache to file");
	    }
	} catch( Exception ex ) {
	    ex.printStackTrace();
	    sDestinationFilePath = null;
	}

	// On success the absolute path of the written PNG is returned.
	return sDestinationFilePath;
    }

    /**
     * Checks that Create has run and that the bitmap has not yet been recycled by a Save.
     */
    private void isBitmapCreated(String FunctionName) throws Exception{
	if( mBitmap == null || mCanvas == null ) {
	    throw new Exception(FunctionName + "(): Error, bitmap is not created");
	}

	if( mBitmap.isRecycled() ) {
	    throw new Exception(FunctionName + "(): Error, bitmap is recycled");
	}
    }

    private static Typeface getDefaultTextTypeface() {
	return Typeface.SANS_SERIF;
    }

    /**
     * Default text is anti-aliased, 18 pixels high and uses the Paint's default typeface until
     * SetFont or SetFontStyle changes it.
     */
    private static Paint getDefaultTextPaint() {
	Paint newTextPaint = new Paint();
	newTextPaint.setAntiAlias(true);
	newTextPaint.setTextSize(18);

	return newTextPaint;
    }

    private boolean flushBitmapToPngFile(String sDestinationPath) {
	boolean bRet = true; //True if there are no exceptions raised and compression succeeds
	FileOutputStream fos = null;

	try {
	    fos = new FileOutputStream(sDestinationPath);

	    // PNG is lossless, so the quality value 100 has no effect; compress returns false if
	    // encoding fails.
	    bRet = mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	} catch( Exception ex ) {
	    ex.printStackTrace();
	    // If the file cannot be opened, for example because its folder is missing, the method
	    // returns false.
	    bRet = false;
	} finally {
	    try {
		if( fos != null ) {
		    fos.close();
		    fos = null;
		}

		// The bitmap is recycled whether or not writing succeeded, so even a failed Save uses up
		// the image.
		mBitmap.recycle();
		mBitmap = null;

	    } catch( Exception ex ) {
		ex.printStackTrace();
	    }
	}

	return bRet;
    }

    @Override
    public boolean dispose() {
	boolean bRet = true;

	try {
	    if( m_lstTypeInfoList != null ) {
		m_lstTypeInfoList.clear();
		m_lstTypeInfoList = null;
	    }

	    mCanvas = null;

	    if( mBitmap != null ) {
		if( mBitmap.isRecycled() == false ) {
		    mBitmap.recycle();
		}

		mBitmap = null;
	    }

	    textPaint = null;
	    textTypeface = null;

	} catch (Exception ex) {
	    ex.printStackTrace();
	    bRet = false;
	}

	return bRet;
    }
}
