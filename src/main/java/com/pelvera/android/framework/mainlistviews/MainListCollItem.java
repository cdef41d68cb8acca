/*
 * Builds and refreshes one row of a data list as a vertical LinearLayout that holds horizontal
 * lines of controls. The constructor runs init once: each property in the given order becomes an
 * image, a web view or a label-plus-text block. Each control goes into a horizontal line chosen
 * from its relative line number and the frame it belongs to, and frames can nest inside other
 * frames. Views are tagged with the property name or a frame tag so that Refresh can find them
 * again and rewrite their content in place, without inflating new views. _frameList records the
 * frames created, so refreshFrame can reformat them, and applyFormatToCell paints the gradient
 * background and border at build time and again on every refresh.
 */
package com.pelvera.android.framework.mainlistviews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSImage;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.asynctask.LoadImageAsyncTask;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.controls.PropertyFactory;
import com.pelvera.android.framework.controls.XOneWebView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IDisposable;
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import xone.localization.utils.XoneFileManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * A list cell whose child views are built from per-property CSS objects and kept for reuse.
 * Refresh must get the same item type and property list as the constructor, because every lookup
 * goes by the tags set during init.
 */
@SuppressLint("NewApi")
public class MainListCollItem extends LinearLayout implements IDisposable
{

    /**
     * Names of the frames this cell has created, in creation order. refreshFrame turns each name
     * back into a view tag to reformat that frame.
     */
    private List<String> _frameList;
    /**
     * Collection the row belongs to. applyFormatToCell reads its collection property
     * "cell-selected-bgcolor".
     */
    private IXoneCollection _dataColl;
    /**
     * Screen and parent sizes in pixels. They are the reference values
     * Utils.getDimensionFromString and getMarginFromString use to resolve relative widths, heights
     * and margins.
     */
    private int _screenWidth;
    private int _screenHeight;
    private int _parentWidth;
    private int _parentHeight;

    /**
     * Pairs the row to keep using at the cell level (mainViewLine) with the horizontal row that
     * the next control goes into (currentLine). Inside a frame, currentLine is a row within the
     * frame while mainViewLine stays the outer row.
     */
    public class ViewLines
    {
        public LinearLayout mainViewLine;
        public LinearLayout currentLine;

        public ViewLines(LinearLayout originalLine, LinearLayout eachLine)
        {
            mainViewLine = originalLine;
            currentLine = eachLine;
        }
    }

    /**
     * Sets up the vertical container and its padding and stores the sizes before init, because
     * init and all the sizing helpers read these fields.
     */
    public MainListCollItem(Context context, IXoneCollection dataColl, IListItem mObjItem, List<PropData> lstPropData, int parentWidth, int parentHeight, int screenWidth, int screenHeight)
    {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(Utils.convertFromDIPtoPixel(context, 3.0f), Utils.convertFromDIPtoPixel(context, 2.0f), Utils.convertFromDIPtoPixel(context, 3.0f), Utils.convertFromDIPtoPixel(context, 3.0f));
        _frameList = new ArrayList<String>();
        _dataColl = dataColl;
        _screenWidth = screenWidth;
        _screenHeight = screenHeight;
        _parentWidth = parentWidth;
        _parentHeight = parentHeight;
        init(mObjItem, lstPropData);
    }

    /**
     * Returns null when there is no CSS object or when inflating or formatting fails. A label
     * width of 0 hides the label; any other width shows its text on one line. A null nLabelWidth
     * throws inside the try and also yields null.
     */
    private static TextView createLabelItem(Context mContext, XoneCSSTextBox mCssTextBoxItem, IListItem listItem)
    {
        TextView vLabel;
        if (mCssTextBoxItem == null)
            vLabel = null;
        else
        {
            vLabel = null;

            try
            {
                String sLabel = mCssTextBoxItem.getLabel();
                Integer nLabelWidth = mCssTextBoxItem.nLabelWidth;

                // Inflated with a null root, so the label has no layout params until the caller
                // adds it.
                vLabel = (TextView) View.inflate(mContext, R.layout.textviewtemplate, null);
                XoneCSS.applyFormatToLabel(vLabel, mCssTextBoxItem, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize(), listItem.getEvaluatedAttrs());

                if (nLabelWidth.equals(0))
                    vLabel.setVisibility(View.GONE);
                else
                {
                    vLabel.setVisibility(View.VISIBLE);
                    vLabel.setMaxLines(1);
                    vLabel.setText(sLabel);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                vLabel = null;
            }
        }
        return vLabel;
    }

    /**
     * Builds the tag that identifies a frame inside this cell, for example collection "Orders" and
     * frame "f1" give "##FRAME##|Orders|f1". getLineFromFrame, getParentFrame and refreshFrame all
     * build it the same way, so they find the same view. If reading the collection name throws,
     * the bare frame name is returned.
     */
    private static String createCorrectFrameTag(IListItem mListItem, String sFrame)
    {
        try
        {
            sFrame = "##FRAME##|" + mListItem.getCollName() + "|" + sFrame;
        } catch (Exception ex)
        {
        }
        return sFrame;
    }

    /**
     * Turns a text view into a square check or uncheck icon sized to one text line. For example, a
     * line height of 40 px gives a 40 x 40 px scaled bitmap set as the background. The
     * single-space text gives the view content, so the background is drawn. Errors are only
     * printed.
     */
    private void DrawCheckIcon(TextView vTextView, boolean bCheck)
    {
        try
        {
            Bitmap mCheckBitmap;

            if (bCheck)
                mCheckBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chk_check2);
            else
                mCheckBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chk_uncheck2);

            int nSize = vTextView.getLineHeight();

            vTextView.setEms(1);
            vTextView.setMinHeight(nSize);
            vTextView.setMinWidth(nSize);
            vTextView.setMaxHeight(nSize);
            vTextView.setMaxWidth(nSize);


            BitmapDrawable dr = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(mCheckBitmap, nSize, nSize, false));
            vTextView.setBackgroundDrawable(dr);
            vTextView.setVisibility(View.VISIBLE);
            vTextView.setText(" ");
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reuses a view already tagged with the property name under vParentView, or creates and tags a
     * new one. It then formats it and sets its text according to the property type, and returns
     * null if any step throws. Type codes: THTML renders HTML, NC draws a check icon, N followed
     * by digits fixes the decimal places, and D types arrive already formatted by the caller.
     */
    private TextView createTextItem(Context mContext, View vParentView, String sText, String sPropName, IListItem mListItem, XoneCSSTextBox mCssItem, boolean bCompatibilityMode)
    {
        TextView vTextView = null;
        try
        {
            vTextView = (TextView)vParentView.findViewWithTag(sPropName);
            if (vTextView == null)
            {
                vTextView = new TextView(mContext);
                vTextView.setTag(sPropName);
            }

            String sType = mCssItem.PropType;
            // A missing type is treated as plain text "T", so the type checks below never see
            // null.
            if (TextUtils.isEmpty(sType))
                sType = "T";

            // In compatibility mode no CSS formatting is applied here. Otherwise NC checkboxes get
            // checkbox formatting and every other type gets text box formatting, because the else
            // pairs with the inner if.
            if (!bCompatibilityMode)
                if (!sType.equals("NC"))
                    XoneCSS.applyFormatToTextBox(mContext, vTextView, mCssItem, mListItem.getEvaluatedAttrs(), false, false, xoneApp.getApplication().isEmsCompatibilityMode(), xoneApp.getApplication().isScaleFontsize());
                else
                    XoneCSS.applyFormatToCheckBox(vTextView, mCssItem, false, false, xoneApp.getApplication().isScaleFontsize());

            if (sType.equals("THTML"))
                vTextView.setText(Html.fromHtml(sText));
            else if (sType.equals("NC"))
                DrawCheckIcon(vTextView, StringUtils.ParseBoolValue(sText, false));
            else if (sType.startsWith("N"))
            {
                // The suffix after N is the number of decimals. For example "N2" with text
                // "1234.5" formats to "1,234.50" in an English locale, since
                // NumberFormat.getInstance follows the default locale. A suffix that is not an
                // integer, such as "NX", makes Integer.valueOf throw and the raw text is shown.
                if (!"N".equals(sType))
                {
                    String sValue;
                    try
                    {
                        String sDecimal = sType.substring(1);
                        Integer nDecimal = Integer.valueOf(sDecimal);
                        DecimalFormat frt = (DecimalFormat) NumberFormat.getInstance();
                        frt.setMinimumFractionDigits(nDecimal);
                        frt.setMaximumFractionDigits(nDecimal);

                        sValue = frt.format(NumberUtils.SafeToDouble(sText));
                    } catch (Exception ex)
                    {
                        sValue = sText;
                    }
                    vTextView.setText(sValue);
                } else
                    vTextView.setText(sText);
            } else if (sType.startsWith("D"))
            {
                vTextView.setText(sText);
            } else
                vTextView.setText(sText);

            if (mCssItem.disableVisible)
                vTextView.setVisibility(View.GONE);
            else
                vTextView.setVisibility(View.VISIBLE);

            // Only positive results are applied, so a width or height that resolves to zero or a
            // negative value leaves the view at its current size.
            int nWidth = Utils.getDimensionFromString(getContext(), mCssItem.sWidth, xoneApp.getApplication().getBaseWidth(), _parentWidth, _screenWidth);
            int nHeight = Utils.getDimensionFromString(getContext(), mCssItem.sHeight, xoneApp.getApplication().getBaseHeight(), _parentHeight, _screenHeight);

            if (nWidth > 0 || nHeight > 0)
            {
                if (nWidth > 0)
                    vTextView.setWidth(nWidth);
                if (nHeight > 0)
                    vTextView.setHeight(nHeight);
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
            vTextView = null;
        }
        return vTextView;
    }

    /**
     * Refresh counterpart of createTextItem. It looks up the existing view by property tag within
     * this cell and rewrites its format and text with the same type rules. If no view has the tag,
     * the resulting exception is caught and printed, and the cell keeps its old content.
     */
    private void refreshTextItem(String sText, String sPropName, IListItem mListItem, XoneCSSTextBox mCssItem, boolean bCompatibilityMode)
    {
        try
        {
            TextView vTextView = (TextView) Utils.getViewFirstTag(this, sPropName);

            // A view whose gravity contains the RIGHT bit is set back to LEFT before the format is
            // applied again.
            if ((vTextView.getGravity() & Gravity.RIGHT) != 0)
                vTextView.setGravity(Gravity.LEFT);

            String sType = mCssItem.PropType;
            if (TextUtils.isEmpty(sType))
                sType = "T";

            if (!bCompatibilityMode)
                if (!sType.equals("NC"))
                    XoneCSS.applyFormatToTextBox(getContext(), vTextView, mCssItem, mListItem.getEvaluatedAttrs(), false, false, xoneApp.getApplication().isEmsCompatibilityMode(), xoneApp.getApplication().isScaleFontsize());
                else
                    XoneCSS.applyFormatToCheckBox(vTextView, mCssItem, false, false, xoneApp.getApplication().isScaleFontsize());

            // Unlike createTextItem, D types have no branch of their own here and fall through to
            // the plain text case, with the same result.
            if (sType.equals("THTML"))
                vTextView.setText(Html.fromHtml(sText));
            else if (sType.equals("NC"))
                DrawCheckIcon(vTextView, StringUtils.ParseBoolValue(sText, false));
            else if (sType.startsWith("N"))
            {
                if (!"N".equals(sType))
                {
                    String sValue;
                    try
                    {
                        String sDecimal = sType.substring(1);
                        Integer nDecimal = Integer.valueOf(sDecimal);
                        DecimalFormat frt = (DecimalFormat) NumberFormat.getInstance();
                        frt.setMinimumFractionDigits(nDecimal);
                        frt.setMaximumFractionDigits(nDecimal);

                        sValue = frt.format(NumberUtils.SafeToDouble(sText));
                    } catch (Exception ex)
                    {
                        sValue = sText;
                    }
                    vTextView.setText(sValue);
                } else
                    vTextView.setText(sText);
            } else
                vTextView.setText(sText);

            if (mCssItem.disableVisible)
                vTextView.setVisibility(View.GONE);
            else
                vTextView.setVisibility(View.VISIBLE);

            int nWidth = Utils.getDimensionFromString(getContext(), mCssItem.sWidth, xoneApp.getApplication().getBaseWidth(), _parentWidth, _screenWidth);
            int nHeight = Utils.getDimensionFromString(getContext(), mCssItem.sHeight, xoneApp.getApplication().getBaseHeight(), _parentHeight, _screenHeight);

            if (nWidth > 0 || nHeight > 0)
            {
                if (nWidth > 0)
                    vTextView.setWidth(nWidth);
                if (nHeight > 0)
                    vTextView.setHeight(nHeight);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Inflates the row template that wraps one label and text pair. It has no parent, so layout
     * params come from the caller's addView.
     */
    private static LinearLayout createLayout(Context mContext)
    {
        return (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listviewlinearlayout, null);
    }

    /**
     * Builds the block for one text-like property: an optional label, then the value view, inside
     * a fresh row layout. Returns null without a context. Exceptions, for example from a CSS
     * object that is not a text box, propagate to init, whose single try around the loop then
     * stops adding the remaining properties.
     */
    private LinearLayout addElementToLayout(IListItem listItem, PropData mPropData, boolean bCompatibilityMode) throws Exception
    {
        LinearLayout vLayout;

        if (getContext() == null)
            vLayout = null;
        else
        {
            vLayout = createLayout(getContext());
            // The tag holds a running total of text field sizes. Since the layout is new, it
            // starts at 0 and ends equal to this property's nTextFieldSize.
            vLayout.setTag(0);

            String sPropName = mPropData.getPropName();
            XoneCSSTextBox item = (XoneCSSTextBox) listItem.getItem(sPropName);
            String sText;

            // Weight 1 lets the value view take the free width left beside the label.
            LayoutParams newly = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            newly.weight = 1;

            Integer nTotal = (Integer) vLayout.getTag();
            Integer nFieldSize = item.nTextFieldSize;
            nTotal = nTotal + nFieldSize;
            vLayout.setTag(nTotal);

            String sType = item.PropType;
            // The label is built only for a positive label width, so createLabelItem's
            // hidden-label branch is not reached from here.
            if (item.nLabelWidth > 0)
            {
                View vStartView = createLabelItem(getContext(), item, listItem);
                vLayout.addView(vStartView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            // Type "TL" shows only the label; every other type adds a value view.
            if (!sType.equals("TL"))
            {
                // Date types go through Utils.getStringFromDateValue with the type code, which
                // selects the format. Other types use the raw stored string.
                if (sType.startsWith("D"))
                    sText = Utils.getStringFromDateValue(getContext(), ((IXoneObject) listItem).get(sPropName), sType);
                else
                    sText = ((IXoneObject) listItem).GetRawStringField(sPropName);

                TextView vTextView = createTextItem(getContext(), vLayout, sText, sPropName, listItem, item, bCompatibilityMode);
                vLayout.addView(vTextView, newly);

                // A missing left margin falls back to 3; the other sides fall back to the value
                // view's own padding.
                vLayout.setPadding(
                        Utils.getMarginFixed(getContext(), item.lMargin, 3),
                        Utils.getMarginFixed(getContext(), item.tMargin, vTextView.getPaddingTop()),
                        Utils.getMarginFixed(getContext(), item.rMargin, vTextView.getPaddingRight()),
                        Utils.getMarginFixed(getContext(), item.bMargin, vTextView.getPaddingBottom())
                );
            }
        }
        return vLayout;
    }

    /**
     * The frame lookup returns the image wrapper tagged with the property name. findViewWithTag on
     * that wrapper matches the wrapper itself, so setImgItem reloads the image into the existing
     * view rather than inflating a new one.
     */
    private void refreshImageItem(IXoneObject mListItem, XoneCSSBaseObject mCssObj) throws Exception
    {
        LinearLayout vFrame = (LinearLayout) Utils.getViewFirstTag(this, mCssObj.PropName);
        if (vFrame != null)
        {
            setImgItem(vFrame, mListItem, (XoneCSSImage) mCssObj, mCssObj.PropName);
        }
    }

    /**
     * A field value that URLUtil accepts as a URL is loaded from the network. Any other value is
     * loaded as inline UTF-8 HTML.
     */
    private void refreshXOneWebItem(IXoneObject mListItem, XoneCSSBaseObject mCssObj) throws Exception
    {
        XOneWebView theView = (XOneWebView) Utils.getViewFirstTag(this, mCssObj.PropName);
        if (theView != null)
        {
            if (URLUtil.isValidUrl(mListItem.GetRawStringField(mCssObj.PropName)))
                theView.loadUrl(mListItem.GetRawStringField(mCssObj.PropName));
            else
                theView.loadData(mListItem.GetRawStringField(mCssObj.PropName), "text/html; charset=utf-8", null);
        }
    }

    /**
     * Resolves the CSS size strings against parent and screen sizes. A negative width becomes the
     * screen width minus 50, so 1080 px gives 1030. A negative height becomes WRAP_CONTENT. The
     * frame must already have layout params from its template; if it has none, the exception is
     * printed and the frame keeps its size.
     */
    private void resizeLayout(LinearLayout vFrame, String sWidth, String sHeight, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight)
    {
        try
        {
            IXoneAndroidApp mApp = (IXoneAndroidApp) getContext().getApplicationContext();
            int nWidth = Utils.getDimensionFromString(getContext(), sWidth, mApp.getBaseWidth(), nParentWidth, nScreenWidth);
            if (nWidth < 0)
                nWidth = _screenWidth - 50;

            int nAux = Utils.getDimensionFromString(getContext(), sHeight, mApp.getBaseHeight(), nParentHeight, nScreenHeight);
            int nHeight = nAux < 0 ? LayoutParams.WRAP_CONTENT : nAux;

            ViewGroup.LayoutParams ly = vFrame.getLayoutParams();
            ly.width = nWidth;
            ly.height = nHeight;
            vFrame.setLayoutParams(ly);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Creates and tags a web view for the property and loads its value either as a URL or as
     * inline HTML, like refreshXOneWebItem. It returns null when the object or property is null or
     * when construction throws.
     */
    private XOneWebView setWebViewItem(IXoneObject mObjItem, String sProp)
    {
        XOneWebView vXOneWebView = null;

        if (mObjItem != null && sProp != null)
            try
            {
                String sValue = mObjItem.GetRawStringField(sProp);
                vXOneWebView = new XOneWebView(getContext(), mObjItem, sProp, _screenWidth, _screenHeight, _parentWidth, _parentHeight, false);
                vXOneWebView.setTag(sProp);

                if (URLUtil.isValidUrl(sValue))
                    vXOneWebView.loadUrl(sValue);
                else
                    vXOneWebView.loadData(sValue, "text/html; charset=utf-8", null);

            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

        return vXOneWebView;
    }

    /**
     * Builds a button wrapped in the edit-button template, where the button is child 0, and
     * returns the wrapper. Size, visibility, image or colors and the enabled state come from field
     * properties of the data object, not from a CSS object. When an image is set, the context must
     * be an Activity, because its Application is used to load the drawable.
     */
    private View setButtonItem(Context mContext, IXoneObject mObjItem, final PropData mPropData, Boolean bDisableEdit)
    {
        IXoneAndroidApp mApp = (IXoneAndroidApp) mContext.getApplicationContext();
        LinearLayout vLayout = null;

        if (mObjItem != null && mPropData != null)
            try
            {
                String sProp = mPropData.getPropName();
                String sLabel = mObjItem.PropertyTitle(sProp);
                // A missing or unreadable labelwidth becomes -1, meaning the label width is not
                // set.
                Integer nLabelWidth = Utils.getIntegerValue(mObjItem.FieldPropertyValue(sProp, "labelwidth"), -1);
                Boolean bDisableVisible = FormulaUtils.evalFormula(mObjItem, mObjItem.FieldPropertyValue(sProp, "disablevisible"));

                // A caller-supplied true wins; otherwise the object's own disable-edit rule
                // decides.
                if (!bDisableEdit)
                    bDisableEdit = ControlsUtils.getDisableEdit(mObjItem, sProp);

                vLayout = (LinearLayout) View.inflate(mContext, R.layout.editbuttontemplate, null);

                int nWidth = Utils.getDimensionFromString(mContext, mObjItem.FieldPropertyValue(sProp, "width"), mApp.getBaseWidth(), _parentWidth, _screenWidth);
                int nHeight = Utils.getDimensionFromString(mContext, mObjItem.FieldPropertyValue(sProp, "height"), mApp.getBaseHeight(), _parentHeight, _screenHeight);

                Button bt = (Button) vLayout.getChildAt(0);
                ViewGroup.LayoutParams ly = bt.getLayoutParams();

                // Measures one "M" in the button's font and size to turn a width in characters
                // into pixels.
                Rect mCharRect = Utils.getTextSize("M", Paint.Align.LEFT, bt.getTextSize(), bt.getTypeface());

                // An explicit width wins. Otherwise the width is labelwidth characters of about
                // one "M" plus 2 px each. For example, 10 characters with an "M" 20 px wide give
                // 10 * 22 = 220 px.
                if (nWidth >= 0)
                    ly.width = nWidth;
                else if (nLabelWidth >= 0)
                    ly.width = nLabelWidth * (mCharRect.width() + 2);

                if (nHeight >= 0)
                    ly.height = nHeight;

                if (bDisableVisible)
                {
                    if (bt.getVisibility() != View.GONE)
                        bt.setVisibility(View.GONE);
                } else
                {
                    if (bt.getVisibility() != View.VISIBLE)
                        bt.setVisibility(View.VISIBLE);
                }

                String sImagen = mObjItem.FieldPropertyValue(sProp, "img");
                if (!TextUtils.isEmpty(sImagen))
                {
                    xoneApp app = (xoneApp) ((Activity) mContext).getApplication();
                    Drawable dr = app.loadExternalFixedDrawableFile(mContext, XoneFileManager.getLocaleFileName(mContext, Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sImagen, false, Utils.RESOURCES_PATH), app.useTranslation()), 0, ly.width, ly.height);
                    if (dr != null)
                        bt.setBackgroundDrawable(dr);
                } else
                {
                    bt.setClickable(true);
                    bt.setBackgroundResource(R.drawable.buttontemplate);
                    // The text color defaults to black, and a color string that Color.parseColor
                    // rejects is ignored and keeps black.
                    String sForeColor = mObjItem.FieldPropertyValue(sProp, "forecolor");
                    int nForecolor = Color.BLACK;
                    if (!TextUtils.isEmpty(sForeColor))
                        try
                        {
                            nForecolor = Color.parseColor(sForeColor);
                        } catch (Exception e)
                        {
                        }

                    bt.setTextColor(nForecolor);
                    bt.setText(sLabel);
                }

                // Runs after both branches above and decides the final text: the title shows only
                // for a positive label width, otherwise the text is cleared.
                if (nLabelWidth > 0)
                    bt.setText(sLabel);
                else
                    bt.setText(null);

                bt.setPadding(0, 0, 0, 0);
                bt.setEnabled(!bDisableEdit);
                bt.setTag(sProp);
                bt.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Toast.makeText(v.getContext(), "hola", Toast.LENGTH_LONG).show();
                    }
                });

                bt.setLayoutParams(ly);

                // Inside padding is reset only when both dimensions are set explicitly.
                if (nWidth > 0 && nHeight > 0)
                    PropertyFactory.setInsidePadding(mContext, bt, "0", "0", "0", "0", _parentWidth, _parentHeight, _screenWidth, _screenHeight);


            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

        return vLayout;
    }

    /**
     * Builds or reuses the image wrapper tagged with the property name under parent, then fills
     * its image container, which is child 1. The source is a generated barcode, a local file, a
     * cached download or a new asynchronous download. Returns null for a null CSS object. Any
     * exception is printed and the wrapper is returned in whatever state it reached.
     */
    private View setImgItem(ViewGroup parent, final IXoneObject listItem, XoneCSSImage mCssImageItem, String sProp)
    {
        LinearLayout vLayout = null;
        if (mCssImageItem == null)
            vLayout = null;
        else
        {
            IXoneAndroidApp mApp = (IXoneAndroidApp) getContext().getApplicationContext();
            try
            {
                Integer nLabelWidth = 0;

                Boolean bDisableVisible = mCssImageItem.disableVisible;

                vLayout = (LinearLayout) parent.findViewWithTag(sProp);

                if (vLayout == null)
                {
                    vLayout = (LinearLayout) View.inflate(getContext(), R.layout.editimgtemplate, null);
                    vLayout.setTag(sProp);
                }
                try
                {
                    // Margins are resolved against base, parent and screen sizes; if resolving any
                    // of them throws, 1 px padding on every side is used.
                    vLayout.setPadding(Integer.valueOf(Utils.getMarginFromString(getContext(), String.valueOf(mCssImageItem.lMargin), mApp.getBaseWidth(), _parentWidth, _screenWidth)),
                            Integer.valueOf(Utils.getMarginFromString(getContext(), String.valueOf(mCssImageItem.tMargin), mApp.getBaseHeight(), _parentHeight, _screenHeight)),
                            Integer.valueOf(Utils.getMarginFromString(getContext(), String.valueOf(mCssImageItem.rMargin), mApp.getBaseWidth(), _parentWidth, _screenWidth)),
                            Integer.valueOf(Utils.getMarginFromString(getContext(), String.valueOf(mCssImageItem.bMargin), mApp.getBaseHeight(), _parentHeight, _screenHeight)));
                } catch (Exception ex)
                {
                    vLayout.setPadding(1, 1, 1, 1);
                }

                // The template's child 0 is the label and child 1 is the image container.
                // nLabelWidth is fixed at 0 here, so the label is always hidden.
                TextView label = (TextView) vLayout.getChildAt(0);
                if (nLabelWidth == 0)
                {
                    label.setVisibility(View.GONE);
                } else
                {
                    label.setVisibility(View.VISIBLE);
                    label.setText(null);
                }

                // A hidden image is not loaded at all, so the container keeps whatever it held
                // before.
                if (bDisableVisible)
                    vLayout.setVisibility(View.GONE);
                else
                {
                    vLayout.setVisibility(View.VISIBLE);
                    resizeLayout((LinearLayout) vLayout.getChildAt(1), mCssImageItem.width, mCssImageItem.height, _parentWidth, _parentHeight, _screenWidth, _screenHeight);
                    try
                    {
                        ((LinearLayout) vLayout.getChildAt(1)).removeAllViews();
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    String sImageToLoadPath = null;
                    File fBarcodeFile = null;
                    // The "viewmode" field property selects generation. Only "barcode" (any case)
                    // is handled; any other value only logs and loads no image.
                    String sViewMode = listItem.FieldPropertyValue(sProp, "viewmode");
                    if (!TextUtils.isEmpty(sViewMode))
                    {
                        if (sViewMode.compareToIgnoreCase("barcode") == 0)
                        {
                            Class<?> clsBarcodeGenerator;
                            Method mGenerate;
                            Field fBarcodesType;
                            String[] sBarcodesType;

                            String sType = listItem.FieldPropertyValue(sProp, "barcode-type");
                            if (sType != null)
                            {
                                // The barcode generator is an optional plugin, so it is reached through reflection
                                try
                                {
                                    clsBarcodeGenerator = Class.forName("com.pelvera.barcode.BarcodeGenerator");

                                } catch (ClassNotFoundException e)
                                {
                                    throw new Exception("No se ha encontrado el plugin generador de codigos de barras en el framework");
                                }

                                // BARCODES_TYPE lists the supported type names. Its position in
                                // the array is the type index passed to generate(int, String,
                                // Canvas).
                                fBarcodesType = clsBarcodeGenerator.getDeclaredField("BARCODES_TYPE");
                                sBarcodesType = (String[]) fBarcodesType.get(null);
                                mGenerate = clsBarcodeGenerator.getDeclaredMethod("generate", new Class[]{int.class, String.class, Canvas.class});

                                sType = sType.toLowerCase();
                                String data = StringUtils.SafeToString(listItem.GetPropertyValue(sProp));
                                Bitmap bmp;
                                Canvas objCanvas;

                                // The bitmap size comes from the CSS width and height, with "0" as
                                // the default when none is set.
                                int nWidth = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(mCssImageItem.width, "0"), mApp.getBaseWidth(), _parentWidth, _screenWidth);
                                int nHeight = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(mCssImageItem.height, "0"), mApp.getBaseHeight(), _parentHeight, _screenHeight);

                                // Searches the first 25 entries for the lowercased type. With no
                                // match, or with a non-positive size, index 0 is used.
                                int i = 0;
                                for (; i < 25; i++)
                                    if (sType.compareTo(sBarcodesType[i]) == 0)
                                        break;

                                if (i == 25 || nWidth <= 0 || nHeight <= 0)
                                    i = 0;

                                // The barcode is drawn into an in-memory ARGB bitmap and saved as
                                // a PNG temp file. Its absolute path has no URL scheme, so it
                                // takes the local-file branch below, which deletes the file after
                                // the load call.
                                bmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
                                objCanvas = new Canvas(bmp);
                                mGenerate.invoke(null, i, data, objCanvas);

                                File fTmpFile = File.createTempFile("tempbarcodeimage", null);
                                FileOutputStream ostream = new FileOutputStream(fTmpFile);
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                                ostream.close();

                                sImageToLoadPath = fTmpFile.getAbsolutePath();
                                fBarcodeFile = fTmpFile;
                            } else
                                Utils.DebugLog("XoneAndroidFramework", "viewmode=\"barcode\" requiere del atributo barcode-type=\"tipo\"");
                        } else
                            Utils.DebugLog("XoneAndroidFramework", "type=\"IMG\" viewmode " + sViewMode + " desconocido");
                    } else
                    {
                        // Source priority: the CSS src, then the field's raw value, then the
                        // "path" field property.
                        if (!TextUtils.isEmpty(mCssImageItem.src))
                            sImageToLoadPath = mCssImageItem.src;
                        else
                            sImageToLoadPath = listItem.GetRawStringField(sProp);
                        if (TextUtils.isEmpty(sImageToLoadPath))
                            sImageToLoadPath = listItem.FieldPropertyValue(sProp, "path");
                    }

                    // Anything that is not a valid URL is treated as a path relative to the app's
                    // execution path and loaded straight into a new ImageView that fills the
                    // container.
                    if (!URLUtil.isValidUrl(sImageToLoadPath))
                    {
                        ImageView img = new ImageView(getContext());
                        String sWidth = XoneCSS.getStringValueFromMultiplesValues(mCssImageItem.width, "0");
                        String sHeight = XoneCSS.getStringValueFromMultiplesValues(mCssImageItem.height, "0");
                        LoadImageAsyncTask.loadImagePicture(getContext(), mApp, sWidth, sHeight, Utils.getAbsolutePath(mApp.getAppName(), mApp.getExecutionPath(), sImageToLoadPath, false), img, false, false, _parentWidth, _parentHeight, _screenWidth, _screenHeight);
                        if (fBarcodeFile != null)
                            fBarcodeFile.delete();
                        ((ViewGroup) vLayout.getChildAt(1)).removeAllViews();
                        ((ViewGroup) vLayout.getChildAt(1)).addView(img, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    } else
                    {
                        URL url = new URL(sImageToLoadPath);
                        // Only protocols starting with "http" are loaded; a URL with any other
                        // scheme leaves the container empty.
                        if (url.getProtocol().startsWith("http"))
                        {
                            String sCacheFile = StringUtils.TrimFirstString("/cache/media" + url.getFile(), "/");
                            String _imgPath = LoadImageAsyncTask.getWellFormedImagePath(Utils.getAbsolutePath(mApp.getAppName(), mApp.getExecutionPath(), sCacheFile, false));

                            File fImgPath = new File(_imgPath);

                            if (fImgPath.exists())
                            {
                                ImageView img = new ImageView(getContext());
                                String sWidth = XoneCSS.getStringValueFromMultiplesValues(mCssImageItem.width, "0");
                                String sHeight = XoneCSS.getStringValueFromMultiplesValues(mCssImageItem.height, "0");
                                LoadImageAsyncTask.loadImagePicture(getContext(), mApp, sWidth, sHeight, fImgPath.getAbsolutePath(), img, false, false, _parentWidth, _parentHeight, _screenWidth, _screenHeight);
                                ((ViewGroup) vLayout.getChildAt(1)).removeAllViews();
                                ((ViewGroup) vLayout.getChildAt(1)).addView(img, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            } else
                            {
                                // On a cache miss, the task downloads into the container and
                                // caches under "cache/media". cache-timeout defaults to 1 when it
                                // is missing or not a number.
                                LoadImageAsyncTask mLoadImageTask = new LoadImageAsyncTask(getContext(), mApp, sProp, sImageToLoadPath, (LinearLayout) vLayout.getChildAt(1), XoneCSS.getStringValueFromMultiplesValues(mCssImageItem.width, "0"), XoneCSS.getStringValueFromMultiplesValues(mCssImageItem.height, "0"), "cache/media", NumberUtils.SafeToLong(listItem.FieldPropertyValue(sProp, "cache-timeout"), 1L), false, _parentWidth, _parentHeight, _screenWidth, _screenHeight);
                                // From Honeycomb on, the serial executor is named explicitly, so
                                // downloads from all cells run one after another.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    mLoadImageTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[0]);
                                else
                                    mLoadImageTask.execute(true);
                            }
                        }
                    }

                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return vLayout;
    }

    /**
     * Paints the cell background as a top-to-bottom gradient with rounded corners and a border,
     * and sets padding equal to the border width so the children sit inside the stroke. Called
     * from init and again from each Refresh, so selection changes update the look.
     */
    private void applyFormatToCell(IListItem mListItem)
    {
        try
        {
            IXoneAndroidApp mApp = (IXoneAndroidApp) getContext().getApplicationContext();
            Vector<Integer> lstColors = new Vector<Integer>();
            String[] sColors;
            String sValue = mListItem.getColorView();

            // Without an item color, a selected row uses the collection's selected color when it
            // is set. Otherwise compatibility mode uses plain white and normal mode uses the app's
            // company colors.
            if (TextUtils.isEmpty(sValue))
            {
                sValue = _dataColl.CollPropertyValue("cell-selected-bgcolor");
                if (mListItem.getisSelected() && !TextUtils.isEmpty(sValue))
                    sColors = sValue.split(",");
                else
                {
                    if (mApp.getCompatibilityMode())
                        sColors = new String[] { "#FFFFFF" };
                    else
                        sColors = mApp.getStringCompanyColor().split(",");
                }
            } else
            {
                // With an item color, the selected color still replaces it for a selected row when
                // the collection defines one.
                String sValueSelected = _dataColl.CollPropertyValue("cell-selected-bgcolor");
                if (mListItem.getisSelected() && !TextUtils.isEmpty(sValueSelected))
                    sValue = sValueSelected;
                sColors = sValue.split(",");
            }


            int borderColor = mApp.getCompanyColor();
            if(!TextUtils.isEmpty(mListItem.getBorderColor()))
                borderColor = Color.parseColor(mListItem.getBorderColor());

            // Colors are comma separated. A bad entry ends parsing and adds white after the colors
            // already parsed, so "#FF0000,bad,#00FF00" gives red then white.
            try
            {
                for (String sColor : sColors)
                {
                    lstColors.add(Color.parseColor(sColor));
                }
            } catch (Exception ex)
            {
                lstColors.add(Color.WHITE);
            }

            if (lstColors.size() == 0)
                lstColors.add(Color.WHITE);

            // A single color is doubled, or paired with the company extra color when one is set,
            // so the gradient always has at least two stops.
            if (lstColors.size() == 1)
                if (TextUtils.isEmpty(mApp.getCompanyExtraColor()))
                    lstColors.add(lstColors.get(0));
                else
                    lstColors.add(Color.parseColor(mApp.getCompanyExtraColor()));

            int[] nColors = new int[lstColors.size()];
            for (int i =0; i < lstColors.size();i++)
                nColors[i] = lstColors.get(i);

            int nSize = mListItem.getBorderWidth();
            GradientDrawable mShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, nColors);
            // Selection replaces the border color and width chosen above with the item's selected
            // border values.
            if (mListItem.getisSelected())
            {
                borderColor = mListItem.getSelectedBorderColor();
                nSize = mListItem.getSelectedBorderWidth();
            }

            // A 4 px radius on every corner; setCornerRadius then sets the same uniform radius.
            mShape.setCornerRadii(new float[]{4f, 4f, 4f, 4f, 4f, 4f, 4f, 4f});
            mShape.setCornerRadius(4f);
            mShape.setShape(GradientDrawable.RECTANGLE);

            mShape.setStroke(nSize, borderColor);

            setBackgroundDrawable(mShape);
            setPadding(nSize, nSize, nSize, nSize);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reapplies frame CSS to every frame this cell created, looking each one up by its frame tag.
     * Frames not found are skipped, and any exception ends the pass and is printed.
     */
    private void refreshFrame(IListItem item)
    {
        try
        {
            IXoneAndroidApp mApp = (IXoneAndroidApp) getContext().getApplicationContext();

            for (String sFrame : _frameList)
            {
                String sTag = createCorrectFrameTag(item, sFrame);
                LinearLayout actualFrame = (LinearLayout) findViewWithTag(sTag);
                if (actualFrame != null)
                {
                    XoneCSSFrame cssframe = (XoneCSSFrame) item.getFrameItem(sFrame);
                    XoneCSS.applyFormatToFrame(getContext(), mApp.getExecutionPath(), mApp.getStringCompanyColor(), actualFrame, cssframe, true, false, false, mApp.getBaseWidth(), mApp.getBaseHeight());
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Updates an already built cell in place: frames first, then each property by type, then the
     * background. lstPropData must name the same properties used at construction, because every
     * view is found by its property tag. An exception from an image or web item ends the loop, and
     * the remaining properties keep their old values.
     */
    public void Refresh(IListItem mListItem, List<PropData> lstPropData)
    {
        try
        {
            XoneCSSBaseObject currentCSSObject;
            IXoneAndroidApp mApp = (IXoneAndroidApp) getContext().getApplicationContext();
            refreshFrame(mListItem);

            for (PropData mPropData : lstPropData)
            {
                String sPropName = mPropData.getPropName();
                currentCSSObject = mListItem.getItem(sPropName);
                if (isImageItem(currentCSSObject))
                    refreshImageItem((IXoneObject) mListItem, currentCSSObject);
                else
                    if (isWebViewItem(currentCSSObject))
                        refreshXOneWebItem((IXoneObject)mListItem, currentCSSObject);
                        else
                        {
                            // Every type that is neither image nor web is handled as a text box,
                            // which needs a XoneCSSTextBox for the cast to succeed.
                            XoneCSSTextBox obj = (XoneCSSTextBox) currentCSSObject;

                            String sType = currentCSSObject.PropType;
                            String sText;

                            if (sType.startsWith("D"))
                                sText = Utils.getStringFromDateValue(getContext(), ((IXoneObject) mListItem).get(sPropName), sType);
                            else
                                sText = ((IXoneObject) mListItem).GetRawStringField(sPropName);

                            refreshTextItem(sText, mPropData.getPropName(), mListItem, obj, mApp.getCompatibilityMode());
                        }
            }

            applyFormatToCell(mListItem);

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Layout params for a frame. Width and height default to WRAP_CONTENT, and margins resolve
     * against the given maxima. The maxima are replaced by the layout params of a view tagged
     * "##FRAME##" followed directly by the parent frame name, when one exists.
     */
    private LayoutParams getFrameLayoutParams(XoneCSSFrame objCss, int maxWidth, int maxHeight)
    {
        String wrap = String.valueOf(LayoutParams.WRAP_CONTENT);
        int parentWidth = maxWidth;
        int parentHeight = maxHeight;

        if (!TextUtils.isEmpty(objCss.ParentFrame))
        {
            LinearLayout vParent = (LinearLayout) findViewWithTag("##FRAME##" + objCss.ParentFrame);
            if (vParent != null)
            {
                parentWidth = vParent.getLayoutParams().width;
                parentHeight = vParent.getLayoutParams().height;
            }
        }
        String sWidth = XoneCSS.getStringValueFromMultiplesValues(objCss.width, wrap);
        String sHeight = XoneCSS.getStringValueFromMultiplesValues(objCss.height, wrap);
        int nWidth = Utils.getDimensionFromString(getContext(), sWidth, xoneApp.getApplication().getBaseWidth(), parentWidth, _screenWidth);
        int nHeight = Utils.getDimensionFromString(getContext(), sHeight, xoneApp.getApplication().getBaseHeight(), parentHeight, _screenHeight);

        LayoutParams ly = new LayoutParams(nWidth, nHeight);
        ly.setMargins(
                Utils.getMarginFromString(getContext(), objCss.lMargin, xoneApp.getApplication().getBaseWidth(), parentWidth, _screenWidth),
                Utils.getMarginFromString(getContext(), objCss.tMargin, xoneApp.getApplication().getBaseHeight(), parentHeight, _screenHeight),
                Utils.getMarginFromString(getContext(), objCss.rMargin, xoneApp.getApplication().getBaseWidth(), parentWidth, _screenWidth),
                Utils.getMarginFromString(getContext(), objCss.bMargin, xoneApp.getApplication().getBaseHeight(), parentHeight, _screenHeight));

        return ly;
    }

    /**
     * Finds the row a new frame should go into. With a parent frame, that is the last child of the
     * parent frame's view (its current row), or null when the parent view is not found. Without
     * one, it is this cell's last child, and ViewGroup.getChildAt gives null when there are no
     * children yet.
     */
    private LinearLayout getParentFrame(IListItem mListItem, XoneCSSFrame mCssFrame)
    {
        LinearLayout vParentFrame;

        try
        {
            String sParentFrame = mCssFrame.ParentFrame;
            if (!TextUtils.isEmpty(sParentFrame))
            {
                String stag =createCorrectFrameTag(mListItem, sParentFrame);
                View vFrame = findViewWithTag(stag);
                if (vFrame != null)
                {
                    int n = ((LinearLayout) vFrame).getChildCount() - 1;
                    vParentFrame = (LinearLayout)((LinearLayout) vFrame).getChildAt(n);
                }
                else
                    vParentFrame = null;
            }
            else
                vParentFrame = (LinearLayout) getChildAt(getChildCount() - 1);
        } catch (Exception ex)
        {
            ex.printStackTrace();
            vParentFrame = null;
        }
        return vParentFrame;
    }

    /**
     * Returns the row that the next control goes into when its property belongs to frame sFrame,
     * creating the frame on first use. A frame nested in another frame makes a recursive call that
     * first makes sure the parent frame exists, then places this frame in the parent's current
     * row. Any exception falls back to plain row handling without frames.
     */
    private ViewLines getLineFromFrame(LinearLayout vOriginalLine, String sFrame, boolean bIsNewline,  int nIndex, IListItem mListItem, int nHeight, int level)
    {
        ViewLines lines;
        try
        {
            xoneApp mApp = xoneApp.getApplication();


            int displaywidth = getContext().getResources().getDisplayMetrics().widthPixels;

            LinearLayout vActualFrame;


            if (!TextUtils.isEmpty(sFrame))
            {


                XoneCSSFrame mCssFrame = (XoneCSSFrame) mListItem.getFrameItem(sFrame);
                String sTagFrame = createCorrectFrameTag(mListItem, sFrame);
                boolean bNewLineFromFrame = mCssFrame.newLine;
                boolean bNewFrame = false;
                vActualFrame = (LinearLayout) findViewWithTag(sTagFrame);

                // First use of the frame: record it for refreshFrame, inflate and tag it, set
                // padding against display pixels, falling back to 1 px, and apply the frame CSS.
                if (vActualFrame == null)
                {
                    _frameList.add(sFrame);
                    bNewFrame = true;

                    vActualFrame = (LinearLayout) View.inflate(getContext(), R.layout.editcustomframe, null);
                    vActualFrame.setTag(sTagFrame);

                    try
                    {
                        vActualFrame.setPadding(Integer.valueOf(Utils.getMarginFromString(getContext(), mCssFrame.lPadding, getContext().getResources().getDisplayMetrics().widthPixels)),
                                Integer.valueOf(Utils.getMarginFromString(getContext(), mCssFrame.tPadding, getContext().getResources().getDisplayMetrics().heightPixels)),
                                Integer.valueOf(Utils.getMarginFromString(getContext(), mCssFrame.rPadding, getContext().getResources().getDisplayMetrics().widthPixels)),
                                Integer.valueOf(Utils.getMarginFromString(getContext(), mCssFrame.bPadding, getContext().getResources().getDisplayMetrics().heightPixels)));
                    } catch (Exception ex)
                    {
                        vActualFrame.setPadding(1, 1, 1, 1);
                    }

                    XoneCSS.applyFormatToFrame(getContext(), mApp.getExecutionPath(), mApp.getStringCompanyColor(), vActualFrame, mCssFrame, true, false, false, xoneApp.getApplication().getBaseWidth(), xoneApp.getApplication().getBaseHeight());

                    String sFrameInFrame = mCssFrame.ParentFrame;

                    if (TextUtils.isEmpty(sFrameInFrame))
                    {
                        // A top-level frame with newLine gets a new row in the cell. Otherwise it
                        // joins the cell's last row, or a newly created row when the cell is still
                        // empty.
                        if (bNewLineFromFrame)
                        {
                            vOriginalLine = getLineFromNewLineProperty(vOriginalLine, true, nIndex).currentLine;
                        }
                        else
                        {
                            vOriginalLine = getParentFrame(mListItem, mCssFrame);

                            if (vOriginalLine == null)
                                vOriginalLine = getLineFromNewLineProperty(null, false, nIndex).currentLine;
                        }

                        vOriginalLine.addView(vActualFrame, getFrameLayoutParams(mCssFrame, displaywidth, nHeight));
                    }
                    else
                    {
                        ViewLines parentFrameLines;

                        // The child's newLine flag is what the recursive call receives as
                        // bIsNewline, so it decides whether the parent frame opens a new inner
                        // row.
                        parentFrameLines = getLineFromFrame(
                            getParentFrame(mListItem, mCssFrame),
                            sFrameInFrame,
                            bNewLineFromFrame,
                            nIndex,
                            mListItem, nHeight, level+1
                        );
                        LinearLayout vParentFrameView = (LinearLayout) findViewWithTag(createCorrectFrameTag(mListItem, sFrameInFrame));
                        // The child is sized against the parent frame's layout params when
                        // available, otherwise against the display width and the given height.
                        if (vParentFrameView != null && vParentFrameView.getLayoutParams() != null)
                            parentFrameLines.currentLine.addView(vActualFrame, getFrameLayoutParams(mCssFrame, vParentFrameView.getLayoutParams().width, vParentFrameView.getLayoutParams().height));
                        else
                            parentFrameLines.currentLine.addView(vActualFrame, getFrameLayoutParams(mCssFrame, displaywidth, nHeight));
                    }
                }

                // A new frame always gets its first inner row, and a newline request adds another.
                // Otherwise controls keep filling the frame's last row. Each inner row takes the
                // frame's Align gravity.
                if (bIsNewline || bNewFrame)
                {
                    LinearLayout vEachLine = new LinearLayout(getContext());
                    vEachLine.setOrientation(LinearLayout.HORIZONTAL);
                    ControlsUtils.applyGravityToView(vEachLine, mCssFrame.Align);

                    vActualFrame.addView(vEachLine, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    lines = new ViewLines(vOriginalLine, vEachLine);
                }
                else
                    lines = new ViewLines(vOriginalLine, (LinearLayout) vActualFrame.getChildAt(vActualFrame.getChildCount() - 1));
            }
            else
                lines = getLineFromNewLineProperty(vOriginalLine, bIsNewline, nIndex);

        } catch (Exception ex)
        {
            lines = getLineFromNewLineProperty(vOriginalLine, bIsNewline, nIndex);
        }
        return lines;
    }

    /**
     * Gives the row for a property outside any frame. A new horizontal row is appended to the cell
     * for a newline, for the first property (index 1) or when there is no row yet. Otherwise the
     * existing row is reused for both fields of the result.
     */
    private ViewLines getLineFromNewLineProperty(LinearLayout originalLine, boolean bnewline, int index)
    {
        ViewLines lines;
        try
        {
            if (bnewline || index==1 || originalLine == null)
            {
                LinearLayout eachLine = new LinearLayout(getContext());
                eachLine.setOrientation(LinearLayout.HORIZONTAL);
                addView(eachLine, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                lines = new ViewLines(eachLine, eachLine);
            }
            else
                lines = new ViewLines(originalLine, originalLine);
        } catch (Exception ex)
        {
            lines = new ViewLines(originalLine, originalLine);
        }
        return lines;
    }

    /**
     * Picks frame-aware or plain row handling depending on whether the property's CSS names a
     * frame. If the lookup throws, the original line is returned as both rows.
     */
    private ViewLines getRealViewLine(LinearLayout vOriginalLine, int nIndex, IListItem mListItem, String sPropName, boolean bNewLine)
    {
        ViewLines lines;
        try
        {
            String sFrame = mListItem.getItem(sPropName).PropFrame;
            if (TextUtils.isEmpty(sFrame))
            {
                lines = getLineFromNewLineProperty(vOriginalLine, bNewLine, nIndex);
            }
            else
            {
                lines = getLineFromFrame(vOriginalLine, sFrame, bNewLine, nIndex, mListItem, LayoutParams.WRAP_CONTENT, 0);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
            lines = new ViewLines(vOriginalLine, vOriginalLine);
        }
        return lines;
    }

    /**
     * Builds the whole cell once: minimum height, gravity, id tag and background, then one control
     * per property in list order. nIdStart hands out view ids from 1000. Everything runs in one
     * try, so the first failing property stops the build and leaves the rows made so far.
     */
    private void init(IListItem mListItem, List<PropData> lstPropData)
    {
        LinearLayout vOriginalLine;
        int nIdStart = 1000;

        try
        {
            IXoneAndroidApp mApp = (IXoneAndroidApp) getContext().getApplicationContext();

            // A non-negative cell height is resolved against base, parent and screen height;
            // otherwise the minimum height is 0.
            if (mListItem.getCellHeight() >= 0)
                setMinimumHeight(mListItem.getCellHeight(getContext(), mApp.getBaseHeight(), _parentHeight, _screenHeight));
            else
                setMinimumHeight(Utils.convertFromDIPtoPixel(getContext(), 0));

            setGravity(Gravity.CENTER_VERTICAL);
            setTag(mListItem.getsID());

            applyFormatToCell(mListItem);

            vOriginalLine = null;
            PropData mPropDataBefore = null;

            int i = 0;
            for (PropData mPropData : lstPropData)
            {
                i++;

                String sPropName = mPropData.getPropName();
                LinearLayout eachLine;
                boolean bNewLine = false;

                int nLineBefore = 0;
                if (mPropDataBefore != null)
                    nLineBefore = mPropDataBefore.getRelativeLine();

                if (mPropData.getRelativeLine() > nLineBefore)
                    bNewLine = true;

                ViewLines lines = getRealViewLine(vOriginalLine, i, mListItem, sPropName, bNewLine);
                eachLine = lines.currentLine;
                // Keeps track of the outer row, so later properties without a frame continue on it
                // even after a control was placed inside a frame.
                if (lines.mainViewLine != null)
                    vOriginalLine = lines.mainViewLine;
                else
                    vOriginalLine = lines.currentLine;

                if (isImageItem(mListItem.getItem(sPropName)))
                {
                    View img = setImgItem(eachLine, (IXoneObject) mListItem, (XoneCSSImage) mListItem.getItem(sPropName), mPropData.getPropName());
                    // Image wrappers get sequential ids; web views advance the counter without
                    // receiving an id.
                    img.setId(nIdStart);
                    LayoutParams newly = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                    eachLine.addView(img, newly);

                    nIdStart++;
                }
                else if (isWebViewItem(mListItem.getItem(sPropName)))
                {
                    XOneWebView theXOneWebView = setWebViewItem((IXoneObject) mListItem, sPropName);
                    eachLine.addView(theXOneWebView);

                    nIdStart++;
                }
                else
                {
                    LinearLayout lyLine = addElementToLayout(mListItem, mPropData, mApp.getCompatibilityMode());
                    LayoutParams newly = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    eachLine.addView(lyLine, newly);
                }

                mPropDataBefore = mPropData;
            }


        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * IMG and PH are both shown as images. A null PropType throws NullPointerException to the
     * caller.
     */
    private static Boolean isImageItem(XoneCSSBaseObject mCssItem) throws Exception
    {
        return (mCssItem.PropType.equals("IMG") || mCssItem.PropType.equals("PH")) ? true : false;
    }

    /**
     * B marks a button property.
     */
    private static Boolean isButtonItem(XoneCSSBaseObject mCssItem) throws Exception
    {
        return (mCssItem.PropType.equals("B")) ? true : false;
    }

    /**
     * WEB marks a property rendered in a web view.
     */
    private static Boolean isWebViewItem(XoneCSSBaseObject mCssItem) throws Exception
    {
        return (mCssItem.PropType.equals("WEB")) ? true : false;
    }

    /**
     * Empties and drops the frame list and releases the collection reference. Returns false only
     * if that throws. After this, refreshFrame has no frames to reformat.
     */
    @Override
    public boolean dispose()
    {
        boolean z;
        try
        {
            if (_frameList != null)
            {
                _frameList.clear();
                _frameList = null;
            }
            _dataColl = null;
            z = true;
        } catch (Exception ex)
        {
            ex.printStackTrace();
            z = false;
        }
        return z;
    }
}
