/*
 * Builds the style record for a text box bound to one property of a data object or collection. It
 * reads the label and text colours, fonts, borders, margins, padding, sizes and tooltip through
 * the static XoneCSS helpers, and stores the results in public fields that other code reads
 * directly. The constructors and AsyncCSSTextBox split these reads into Runnable jobs handed to
 * addJob. They set the shared counter _count to the number of jobs, and each job decrements it as
 * its final statement. A mask of 2 makes every lookup use the "grid-" prefix. updateAttribute
 * later recomputes only the fields tied to one changed attribute name and returns them as
 * EvaluatedAttributes.
 */
package com.pelvera.android.CSS;

import static com.pelvera.android.CSS.XoneCSS.getBooleanValueFromMultiplesValues;
import static com.pelvera.android.CSS.XoneCSS.getIntegerValueFromMultiplesValues;
import static com.pelvera.android.CSS.XoneCSS.getPropertyWithPrefix;
import static com.pelvera.android.CSS.XoneCSS.getStringValueFromMultiplesValues;
import static com.pelvera.android.CSS.XoneCSS.getStringValueFromObjectAttrs;

import android.text.TextUtils;

import com.pelvera.absclass.EvaluatedAttributes;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import xone.utils.StringUtils;

/**
 * Holds the resolved style values for a text input and its label. The fields are public and
 * mutable: the setup jobs write them, updateAttribute overwrites them, and code outside this class
 * reads them.
 */
public class XoneCSSTextBox extends XoneCSSBaseObject {

    /**
     * Delegates to the string-keyed constructor, using the property name that PropData holds.
     */
    public XoneCSSTextBox(IXoneObject objItem, PropData prop, int mask) throws Exception {
        this(objItem, prop.getPropName(), mask);
    }

    /**
     * Initialises from a single data object. It queues three jobs that read the label, text and
     * layout attributes, then records the raw field string and the stored value on the calling
     * thread. sPrefix, objItem and sProp are final locals, so the anonymous jobs can still use
     * them after this constructor returns.
     */
    public XoneCSSTextBox(final IXoneObject objItem, final String sProp, int mask) throws Exception {
        super(objItem.getOwnerApp().getThreadPool(), objItem, sProp, mask );

        try {
            // _mask is stored before any job is queued, because the first job reads the field and
            // not the parameter when it decides how to set the label width.
            _mask = mask;
            // Mask 2 marks grid use, and every lookup below then passes "grid-" as its prefix
            // argument. Any other mask passes the empty string.
            final String sPrefix = (mask==2) ? "grid-" : "";

            // type is read on the constructing thread before any job is queued, so it is set once
            // the constructor returns, whenever the jobs run.
            type = getPropertyWithPrefix(objItem, sProp, "type", sPrefix );
            // CharWidth copies a flag from the owning application, not from a per-property
            // attribute, so every text box of the same app gets the same value.
            CharWidth = objItem.getOwnerApp().isCharWidthCompatiblity();

            // The counter starts at three, the number of jobs queued below. Each job decrements it
            // as its last statement, so it reaches zero only after every job has reached its end.
            // A job that stops early on an unchecked exception never decrements it.
            _count.set(3);

            addJob(new Runnable() {
                @Override
                public void run() {

                    // First job: label appearance. ParseBoolValue receives true as the default for
                    // labelbox and false for the shadow and font style flags. Where two attribute
                    // names are passed, the label-specific one, for example labelfont-bold, comes
                    // before the shared one, fontbold.
                    bLabelBox = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "labelbox", sPrefix), true);
                    sLabelForecolor = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "forecolor"), "#FF000000");
                    sLabelBGcolor = getStringValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix ), "#00000000");
                    bLabelFontBold = StringUtils.ParseBoolValue(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-bold", "fontbold"), false);
                    bLabelFontUn = StringUtils.ParseBoolValue(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-underline", "fontunderline"), false);
                    bLabelFontItalic = StringUtils.ParseBoolValue(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-italic", "fontitalic"), false);
                    LabelFontName = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-name", "fontname");
                    bLabelShadow = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "labelshadow", sPrefix), false);
                    // The label font size is looked up under labelfontsize then fontsize, with the
                    // literal "8" as default. Alignment is looked up under label-align then align,
                    // with "left" as default.
                    nLabelFontSize = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfontsize", "fontsize"), "8");
                    LabelAlign = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "label-align", "align"), "left");
                    LabelWrap = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "label-wrap", sPrefix), false);
                    // -1 is passed as the default corner radius. No other field in this class
                    // takes a negative default.
                    nCornerRadius = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "border-corner-radius"), "-1");

                    // The line count, the label offsets and the fixed-lines and auto-fontsize
                    // flags all fall back to 0 or false.
                    lines = getIntegerValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "lines", sPrefix), "0");
                    nLabelLeft = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "label-left"), "0");
                    nLabelTop = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "label-top"), "0");
                    fixedLines = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "fixed-lines", sPrefix), false);
                    autoFontsize = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "auto-fontsize", sPrefix), false);

                    // setLabel and the label-width choice share one try block. If PropertyTitle
                    // throws, the exception is printed and the label, sLabelWidth and nLabelWidth
                    // keep their Java defaults: null, null and 0.
                    try {
                        setLabel(objItem.PropertyTitle(sProp));
                        // The label width is read from labelwidth, with default 8, unless this is
                        // a grid (mask 2) whose unprefixed grid-header attribute parses true; then
                        // the width is forced to zero. For example, mask 2 with grid-header "true"
                        // gives sLabelWidth "0" and nLabelWidth 0, while mask 1 always reads
                        // labelwidth.
                        if ((_mask != 2) || ((_mask == 2 && !StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "grid-header"), false)))) {
                            sLabelWidth = getPropertyWithPrefix(objItem, sProp, "labelwidth", sPrefix);
                            nLabelWidth = getIntegerValueFromMultiplesValues(sLabelWidth, "8");
                        }else {
                            sLabelWidth = "0";
                            nLabelWidth = 0;
                        }
                    }catch( Exception ex ){
                        ex.printStackTrace();
                    }

                    _count.decrementAndGet();
                }
            });

            addJob(new Runnable() {

                @Override
                public void run() {
                    // Second job: text appearance and borders. forceonchange defaults to false.
                    // text-border and each of its four side flags default to true, so all sides
                    // show a border unless an attribute turns them off.
                    ForceOnchange = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "forceonchange", sPrefix), false);
                    bTextBorder = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "text-border", sPrefix), true);
                    bTextBorderLeft = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "text-border-left", sPrefix), true);
                    bTextBorderTop = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "text-border-top", sPrefix), true);
                    bTextBorderRight = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "text-border-right", sPrefix), true);
                    bTextBorderBottom = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "text-border-bottom", sPrefix), true);
                    // Each text forecolor passes its state-specific name first, then
                    // text-forecolor, then forecolor. The enabled and disabled colours share the
                    // default "#000000", and the focus colour defaults to "#FF0000FF".
                    sTextForecolorEnable = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor", "text-forecolor","forecolor"), "#000000");
                    sTextForecolorDisable = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor-disabled", "text-forecolor","forecolor"), "#000000");
                    sTextForecolorFocus = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor-focus", "text-forecolor","forecolor"), "#FF0000FF");
                    // The enabled background passes text-bgcolor and bgcolor as names, with
                    // "#00000000" as the literal default. It must be assigned before the next two
                    // lines, which take its value as one of their candidates.
                    sTextBGColorEnable = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-bgcolor", "bgcolor", sPrefix), "#00000000");
                    // The disabled background passes, in order: its own prefixed attribute, the
                    // enabled colour just computed, the prefixed bgcolor, and a literal default of
                    // "#00000000".
                    sTextBGColorDisable = getStringValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "text-bgcolor-disabled", sPrefix), sTextBGColorEnable, getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix ), sPrefix.length() > 0 ? "#00000000" : "#00000000");
                    // The focus background follows the same order as the disabled one, but its
                    // literal default depends on the mode: "#00000000" with the grid prefix and
                    // "#AAE6E6FA" without it.
                    sTextBGColorFocus = getStringValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "text-bgcolor-focus", sPrefix), sTextBGColorEnable, getPropertyWithPrefix(objItem, sProp, "bgcolor",  sPrefix ), sPrefix.length() > 0 ? "#00000000" : "#AAE6E6FA");
                    // The text font flags use getBooleanValueFromMultiplesValues with the string
                    // "false" as default, where the label flags above go through ParseBoolValue
                    // with a boolean default.
                    bTextFontBold = getBooleanValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-bold", "fontbold"), "false");
                    bTextFontUn = getBooleanValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-underline", "fontunderline"), "false");
                    bTextFontItalic = getBooleanValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-italic", "fontitalic"), "false");
                    TextFontName = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-name", "fontname");
                    // BorderColor passes the enabled text forecolor as its fallback, so this line
                    // must stay after sTextForecolorEnable is assigned in this same job.
                    // BorderWidth defaults to 1.
                    BorderColor = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "border-color"), sTextForecolorEnable);
                    BorderWidth = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "border-width"), "1");
                    bTextShadow = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "labelshadow", sPrefix ), false);

                    // The text font size accepts four spellings, textfont-size, textfontsize,
                    // text-font-size and fontsize, in that order, and defaults to 8.
                    nTextFontSize = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
                    // nTextFieldSize looks up text-fieldsize then fieldsize among the object
                    // attributes. nTextGridFieldSize reads only fieldsize through the prefix
                    // lookup. Both default to 12.
                    nTextFieldSize = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-fieldsize", "fieldsize"), "12");
                    nTextGridFieldSize = getIntegerValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "fieldsize", sPrefix ), "12");
                    // TextAlign's default is the empty string, unlike the label's "left".
                    TextAlign = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-align", "align"), "");
                    Tooltip = getPropertyWithPrefix(objItem, sProp, "tooltip", sPrefix );
                    TooltipForecolor = getPropertyWithPrefix(objItem, sProp, "tooltip-forecolor", sPrefix );
                    try {
                        // A backstyle of exactly "0" overrides values this job has just read. It
                        // turns off the text border and the label box, and sets all three text
                        // backgrounds to "#00000000". bLabelBox is also assigned by the first job.
                        // If FieldPropertyValue throws, the values read above stay in place.
                        if ("0".equals(objItem.FieldPropertyValue(sProp, "backstyle"))) {

                            bTextBorder = false;
                            bLabelBox = false;

                            sTextBGColorEnable = "#00000000";
                            sTextBGColorDisable = "#00000000";
                            sTextBGColorFocus = "#00000000";
                        }
                    }catch( Exception ex ){
                        ex.printStackTrace();
                    }

                    _count.decrementAndGet();
                }

            });

            addJob(new Runnable() {
                @Override
                public void run() {

                    // Third job: layout. The margins are parsed to doubles, with 0 as the
                    // fallback. The paddings, width, height and input-type stay as the raw
                    // attribute strings.
                    lMargin = Utils.getDoubleValue(getPropertyWithPrefix(objItem, sProp, "lmargin", sPrefix ), 0);
                    tMargin = Utils.getDoubleValue(getPropertyWithPrefix(objItem, sProp, "tmargin", sPrefix), 0);
                    rMargin = Utils.getDoubleValue(getPropertyWithPrefix(objItem, sProp, "rmargin", sPrefix), 0);
                    bMargin = Utils.getDoubleValue(getPropertyWithPrefix(objItem, sProp, "bmargin", sPrefix), 0);

                    lPadding = getPropertyWithPrefix(objItem, sProp, "lpadding", sPrefix);
                    tPadding = getPropertyWithPrefix(objItem, sProp, "tpadding", sPrefix);
                    rPadding = getPropertyWithPrefix(objItem, sProp, "rpadding", sPrefix);
                    bPadding = getPropertyWithPrefix(objItem, sProp, "bpadding", sPrefix);

                    sWidth = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "width");
                    sHeight = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "height");
                    sInputType = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "input-type");
                    // disablevisible is fetched with true as the extra argument. If the read
                    // throws, the exception is printed and sDisable stays null.
                    String sDisable = null;
                    try {
                        sDisable = objItem.FieldPropertyValue(sProp, "disablevisible", true);
                    }catch( Exception ex ){
                        ex.printStackTrace();
                    }

                    // A null or empty disablevisible gives false. Any other text is evaluated as a
                    // formula against objItem, and that result becomes disableVisible.
                    if( !TextUtils.isEmpty( sDisable )){
                        disableVisible = FormulaUtils.evalFormula(objItem, sDisable );
                    }else{
                        disableVisible = false;
                    }

                    _count.decrementAndGet();
                }
            });

            // The raw string value and the stored object for sProp are recorded on the
            // constructing thread, after all three jobs are queued and before cleanWorkers, which
            // is the last setup step.
            setValue( objItem.GetRawStringField( sProp ));
            setOriginalValue( objItem.get( sProp ));

            cleanWorkers();

        }catch( Exception ex ){
            System.out.println(" *** XoneUI CSSTextBox: " + ex.getMessage());
        }
    }


    /**
     * The property's stored object as returned by objItem.get. value keeps its raw string form
     * from GetRawStringField.
     */
    private Object originalValue;
    /**
     * The property title from PropertyTitle, set through setLabel.
     */
    private String label;
    private String value;


    /**
     * A copy of the mask for the jobs to read. Value 2 marks grid mode and selects the "grid-"
     * prefix.
     */
    private int _mask;
    public boolean CharWidth;
    public String Name;
    public String type;
    public boolean bLabelBox;
    public String sLabelForecolor;
    public String sLabelBGcolor;
    public String sTextForecolorEnable;
    public String sTextForecolorDisable;
    public String sTextForecolorFocus;
    public String sTextBGColorEnable;
    public String sTextBGColorDisable;
    public String sTextBGColorFocus;
    public String LabelFontName;
    public String BorderColor;
    public String TextFontName;
    public int nCornerRadius;
    public int lines;
    public Integer nLabelLeft;
    public Integer nLabelTop;
    public int BorderWidth;
    public boolean fixedLines;
    public boolean autoFontsize;
    public boolean disableVisible;
    public String Tooltip;
    public String TooltipForecolor;

    public boolean ForceOnchange;
    public boolean bLabelFontBold;
    public boolean bLabelFontUn;
    public boolean bLabelFontItalic;
    public int nLabelFontSize;
    public int nLabelLines;
    public boolean LabelWrap;
    public String LabelAlign;
    public boolean bTextFontBold;
    public boolean bTextFontUn;
    public boolean bTextFontItalic;
    public boolean bTextShadow;
    public int nTextFontSize;
    public String TextAlign;
    public boolean bTextBorder;
    public boolean bTHTML;

    public boolean bTextBorderLeft;
    public boolean bTextBorderTop;
    public boolean bTextBorderRight;
    public boolean bTextBorderBottom;

    /**
     * Margins are numeric, parsed with default 0. Paddings, on the next line, stay as unparsed
     * attribute strings.
     */
    public double lMargin, tMargin, rMargin, bMargin;
    public String lPadding, tPadding, rPadding, bPadding;


    public String sWidth;
    public String sHeight;

    public String sInputType;

    public int nTextFieldSize;
    public int nTextGridFieldSize;

    /**
     * sLabelWidth keeps the raw labelwidth text and nLabelWidth its integer form, default 8. For a
     * grid header they become "0" and 0.
     */
    public String sLabelWidth;
    public int nLabelWidth;
    public boolean bLabelShadow;

    /**
     * The collection form of the PropData constructor. isGridHeader is passed through unchanged.
     */
    public XoneCSSTextBox(IXoneCollection objItem, PropData prop, int mask, boolean isGridHeader) throws Exception {
        this(objItem, prop.getPropName(), mask, isGridHeader );
    }

    /**
     * Builds the same style fields from a collection instead of a single object, using the same
     * prefix rule and three jobs. Unlike the object constructor, it does not assign nCornerRadius,
     * BorderColor, BorderWidth, CharWidth's counterparts aside, or disableVisible, and it records
     * no value or original value. Those fields keep their Java defaults unless set elsewhere.
     */
    public XoneCSSTextBox(final IXoneCollection objItem, final String sProp, int mask, final boolean isGridHeader) throws Exception {

        super(objItem.getOwnerApp().getThreadPool(), objItem, sProp, mask );
        try {
            _mask = mask;
            final String sPrefix = (mask==2) ? "grid-" : "";
            type = getPropertyWithPrefix(objItem, sProp, "type", sPrefix );

            CharWidth = objItem.getOwnerApp().isCharWidthCompatiblity();
            // The three jobs queued below match this starting count.
            _count.set(3);

            addJob(new Runnable() {
                @Override
                public void run() {
                    bLabelBox = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "labelbox", sPrefix), true);
                    sLabelForecolor = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "forecolor"), "#FF000000");
                    sLabelBGcolor = getStringValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix), "#00000000");
                    bLabelFontBold = StringUtils.ParseBoolValue(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-bold", "fontbold"), false);
                    bLabelFontUn = StringUtils.ParseBoolValue(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-underline", "fontunderline"), false);
                    bLabelFontItalic = StringUtils.ParseBoolValue(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-italic", "fontitalic"), false);
                    LabelFontName = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-name", "fontname");
                    bLabelShadow = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "labelshadow", sPrefix), false);
                    nLabelFontSize = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfontsize", "fontsize"), "8");
                    LabelAlign = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "label-align", "align"), "left");
                    LabelWrap = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "label-wrap", sPrefix), false);

                    lines = getIntegerValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "lines", sPrefix), "0");
                    nLabelLeft = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "label-left"), "0");
                    nLabelTop = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "label-top"), "0");
                    fixedLines = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "fixed-lines", sPrefix), false);
                    autoFontsize = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "auto-fontsize", sPrefix), false);
                    try {
                        setLabel(objItem.PropertyTitle(sProp));
                        // Here isGridHeader being true also sends the code down the labelwidth
                        // branch. For example, mask 2 with isGridHeader true and grid-header
                        // "true" still reads labelwidth, default 8. Only isGridHeader false, mask
                        // 2 and grid-header true give "0" and 0.
                        if( (isGridHeader) || (_mask != 2) || ((_mask == 2 && !StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "grid-header"), false)))) {
                            sLabelWidth = getPropertyWithPrefix(objItem, sProp, "labelwidth", sPrefix);
                            nLabelWidth = getIntegerValueFromMultiplesValues(sLabelWidth, "8");
                        }else {
                            sLabelWidth = "0";
                            nLabelWidth = 0;
                        }
                    }catch( Exception ex ){
                        ex.printStackTrace();
                    }

                    _count.decrementAndGet();
                }
            });

            addJob(new Runnable() {

                @Override
                public void run() {
                    ForceOnchange = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "forceonchange", sPrefix), false);
                    bTextBorder = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "text-border", sPrefix), true);
                    bTextBorderLeft = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "text-border-left", sPrefix), true);
                    bTextBorderTop = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "text-border-top", sPrefix), true);
                    bTextBorderRight = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "text-border-right", sPrefix), true);
                    bTextBorderBottom = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "text-border-bottom", sPrefix), true);
                    sTextForecolorEnable = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor", "text-forecolor", "forecolor"), "#000000");
                    sTextForecolorDisable = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
                    sTextForecolorFocus = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor-focus", "text-forecolor","forecolor"), "#FF0000FF");
                    sTextBGColorEnable = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-bgcolor", "bgcolor", sPrefix), "#00000000");
                    sTextBGColorDisable = getStringValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "text-bgcolor-disabled", sPrefix), sTextBGColorEnable, getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix ), sPrefix.length() > 0 ? "#00000000" : "#00000000");
                    sTextBGColorFocus = getStringValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "text-bgcolor-focus", sPrefix), sTextBGColorEnable, getPropertyWithPrefix(objItem, sProp, "bgcolor",  sPrefix ), sPrefix.length() > 0 ? "#00000000" : "#AAE6E6FA");
                    bTextFontBold = getBooleanValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-bold", "fontbold"), "false");
                    bTextFontUn = getBooleanValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-underline", "fontunderline"), "false");
                    bTextFontItalic = getBooleanValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-italic", "fontitalic"), "false");
                    TextFontName = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-name", "fontname");
                    bTextShadow = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "labelshadow", sPrefix ), false);

                    nTextFontSize = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
                    nTextFieldSize = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-fieldsize", "fieldsize"), "12");
                    nTextGridFieldSize = getIntegerValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "fieldsize", sPrefix ), "12");
                    TextAlign = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-align", "align"), "");
                    Tooltip = getPropertyWithPrefix(objItem, sProp, "tooltip", sPrefix );
                    TooltipForecolor = getPropertyWithPrefix(objItem, sProp, "tooltip-forecolor", sPrefix );
                    try {
                        if ("0".equals(objItem.FieldPropertyValue(sProp, "backstyle"))) {

                            bTextBorder = false;
                            bLabelBox = false;

                            sTextBGColorEnable = "#00000000";
                            sTextBGColorDisable = "#00000000";
                            sTextBGColorFocus = "#00000000";
                        }
                    }catch( Exception ex ){
                        ex.printStackTrace();
                    }

                    _count.decrementAndGet();
                }

            });

            // The layout job for collections reads the same margins, paddings, width, height and
            // input-type as the object version. It evaluates no disablevisible formula.
            addJob(new Runnable() {
                @Override
                public void run() {

                    lMargin = Utils.getDoubleValue(getPropertyWithPrefix(objItem, sProp, "lmargin", sPrefix ), 0);
                    tMargin = Utils.getDoubleValue(getPropertyWithPrefix(objItem, sProp, "tmargin", sPrefix), 0);
                    rMargin = Utils.getDoubleValue(getPropertyWithPrefix(objItem, sProp, "rmargin", sPrefix), 0);
                    bMargin = Utils.getDoubleValue(getPropertyWithPrefix(objItem, sProp, "bmargin", sPrefix), 0);

                    lPadding = getPropertyWithPrefix(objItem, sProp, "lpadding", sPrefix);
                    tPadding = getPropertyWithPrefix(objItem, sProp, "tpadding", sPrefix);
                    rPadding = getPropertyWithPrefix(objItem, sProp, "rpadding", sPrefix);
                    bPadding = getPropertyWithPrefix(objItem, sProp, "bpadding", sPrefix);

                    sWidth = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "width");
                    sHeight = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "height");
                    sInputType = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "input-type");

                    _count.decrementAndGet();
                }
            });

            cleanWorkers();

        }catch( Exception ex ){
            System.out.println(" *** XoneUI CSSTextBox: " + ex.getMessage());
        }
    }

    /**
     * Creates an unfilled record from a property name, frame and type. It passes null to the base
     * where the other constructors pass a thread pool. AsyncCSSTextBox is the method here that
     * later reads the attributes into this record.
     */
    public XoneCSSTextBox( String sProp, String frame, String type, int mask ) throws Exception {
        super( null, sProp, frame, type, mask );
    }

    /**
     * Fills a record made by the four-argument constructor, using the base class's Mask and
     * PropName instead of parameters. The label reads are split into two jobs, so four jobs run in
     * all. The label is set on the calling thread, and the value and original value are recorded
     * as in the object constructor. CharWidth, nCornerRadius, BorderColor and BorderWidth are not
     * assigned on this path.
     */
    public void AsyncCSSTextBox( final IXoneObject objItem) throws Exception {
        try {
            // The thread pool is taken from objItem before any addJob call, because the
            // constructor for this path gave the base none.
            _threadPool = objItem.getOwnerApp().getThreadPool();

            // mask and sProp come from fields the base class holds, so this method depends on the
            // values given at construction.
            int mask = Mask;
            final String sProp = PropName;

            _mask = mask;
            final String sPrefix = (mask==2) ? "grid-" : "";

            type = getPropertyWithPrefix(objItem, sProp, "type", sPrefix );
            // Four jobs are queued below, so the counter starts at four and each job brings it
            // down by one.
            _count.set(4);

            addJob(new Runnable() {

                @Override
                public void run() {

                    bLabelBox = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "labelbox", sPrefix), true);
                    sLabelForecolor = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "forecolor"), "#FF000000");
                    sLabelBGcolor = getStringValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix), "#00000000");
                    bLabelFontBold = StringUtils.ParseBoolValue(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-bold", "fontbold"), false);
                    bLabelFontUn = StringUtils.ParseBoolValue(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-underline", "fontunderline"), false);
                    bLabelFontItalic = StringUtils.ParseBoolValue(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-italic", "fontitalic"), false);
                    LabelFontName = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-name", "fontname");
                    bLabelShadow = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "labelshadow", sPrefix), false);
                    nLabelFontSize = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfontsize", "fontsize"), "8");
                    LabelAlign = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "label-align", "align"), "left");
                    LabelWrap = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "label-wrap", sPrefix), false);
                    _count.decrementAndGet();
                }
            });

            addJob(new Runnable() {

                @Override
                public void run() {
                    // Second label job: line count, label offsets, the fixed-lines and
                    // auto-fontsize flags, and the label width. It uses the same grid-header rule
                    // as the object constructor.
                    lines = getIntegerValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "lines", sPrefix), "0");
                    nLabelLeft = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "label-left"), "0");
                    nLabelTop = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "label-top"), "0");
                    fixedLines = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "fixed-lines", sPrefix), false);
                    autoFontsize = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "auto-fontsize", sPrefix), false);

                    try {
                        if ((_mask != 2) ||
                                ((_mask == 2 &&
                                        !StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "grid-header"), false)))) {
                            sLabelWidth = getPropertyWithPrefix(objItem, sProp, "labelwidth", sPrefix);
                            nLabelWidth = getIntegerValueFromMultiplesValues(sLabelWidth, "8");
                        } else {
                            sLabelWidth = "0";
                            nLabelWidth = 0;
                        }
                    }catch( Exception ex ){
                        ex.printStackTrace();
                    }
                    _count.decrementAndGet();
                }
            });

            // The label is set on the calling thread between queuing the second and third jobs. If
            // PropertyTitle throws, the outer catch ends setup here, so the last two jobs are
            // never queued.
            setLabel(objItem.PropertyTitle(sProp));

            addJob(new Runnable() {

                @Override
                public void run() {
                    // Text job: identical lookups to the object constructor's second job, without
                    // BorderColor and BorderWidth. It ends with the same backstyle "0" override.
                    ForceOnchange = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "forceonchange", sPrefix), false);
                    bTextBorder = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "text-border", sPrefix), true);
                    bTextBorderLeft = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "text-border-left", sPrefix), true);
                    bTextBorderTop = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "text-border-top", sPrefix), true);
                    bTextBorderRight = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "text-border-right", sPrefix), true);
                    bTextBorderBottom = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "text-border-bottom", sPrefix), true);
                    sTextForecolorEnable = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor", "text-forecolor", "forecolor"), "#000000");
                    sTextForecolorDisable = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
                    sTextForecolorFocus = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");
                    sTextBGColorEnable = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-bgcolor", "bgcolor", sPrefix), "#00000000");
                    sTextBGColorDisable = getStringValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "text-bgcolor-disabled", sPrefix), sTextBGColorEnable, getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix), sPrefix.length() > 0 ? "#00000000" : "#00000000");
                    sTextBGColorFocus = getStringValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "text-bgcolor-focus", sPrefix), sTextBGColorEnable, getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix), sPrefix.length() > 0 ? "#00000000" : "#AAE6E6FA");
                    bTextFontBold = getBooleanValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-bold", "fontbold"), "false");
                    bTextFontUn = getBooleanValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-underline", "fontunderline"), "false");
                    bTextFontItalic = getBooleanValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-italic", "fontitalic"), "false");
                    TextFontName = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-name", "fontname");
                    bTextShadow = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "labelshadow", sPrefix), false);

                    nTextFontSize = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
                    nTextFieldSize = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-fieldsize", "fieldsize"), "12");
                    nTextGridFieldSize = getIntegerValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "fieldsize", sPrefix), "12");
                    TextAlign = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-align", "align"), "");
                    Tooltip = getPropertyWithPrefix(objItem, sProp, "tooltip", sPrefix);
                    TooltipForecolor = getPropertyWithPrefix(objItem, sProp, "tooltip-forecolor", sPrefix);
                    try {
                        if ("0".equals(objItem.FieldPropertyValue(sProp, "backstyle"))) {
                            bTextBorder = false;
                            bLabelBox = false;

                            sTextBGColorEnable = "#00000000";
                            sTextBGColorDisable = "#00000000";
                            sTextBGColorFocus = "#00000000";
                        }
                    }catch( Exception ex ){
                        ex.printStackTrace();
                    }
                    _count.decrementAndGet();

                }

            });

            addJob(new Runnable() {
                @Override
                public void run() {

                    // Layout job, including the disablevisible formula evaluation, as in the
                    // object constructor.
                    lMargin = Utils.getDoubleValue(getPropertyWithPrefix(objItem, sProp, "lmargin", sPrefix ), 0);
                    tMargin = Utils.getDoubleValue(getPropertyWithPrefix(objItem, sProp, "tmargin", sPrefix), 0);
                    rMargin = Utils.getDoubleValue(getPropertyWithPrefix(objItem, sProp, "rmargin", sPrefix), 0);
                    bMargin = Utils.getDoubleValue(getPropertyWithPrefix(objItem, sProp, "bmargin", sPrefix), 0);

                    lPadding = getPropertyWithPrefix(objItem, sProp, "lpadding", sPrefix);
                    tPadding = getPropertyWithPrefix(objItem, sProp, "tpadding", sPrefix);
                    rPadding = getPropertyWithPrefix(objItem, sProp, "rpadding", sPrefix);
                    bPadding = getPropertyWithPrefix(objItem, sProp, "bpadding", sPrefix);

                    sWidth = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "width");
                    sHeight = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "height");
                    sInputType = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "input-type");
                    String sDisable = null;
                    try {
                        sDisable = objItem.FieldPropertyValue(sProp, "disablevisible", true);
                    }catch( Exception ex ){
                        ex.printStackTrace();
                    }

                    if( !TextUtils.isEmpty( sDisable )){
                        disableVisible = FormulaUtils.evalFormula(objItem, sDisable );
                    }else{
                        disableVisible = false;
                    }

                    _count.decrementAndGet();
                }
            });

            // The value is recorded after all four jobs are queued and before cleanWorkers,
            // matching the order in the object constructor.
            setValue( objItem.GetRawStringField( sProp ));
            setOriginalValue( objItem.get( sProp ));

            cleanWorkers();
        }catch( Exception ex ){
            System.out.println(" *** XoneUI CSSTextBox: " + ex.getMessage());
        }
    }

    /**
     * Stores the raw string form of the property's value. Setup passes GetRawStringField's result
     * here.
     */
    public void setValue( String value ) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Stores the label text. Setup passes the property title.
     */
    public void setLabel( String label ) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Stores the property's value as an object. Setup passes objItem.get's result.
     */
    public void setOriginalValue( Object value ){
        this.originalValue = value;
    }

    public Object getOriginalValue( ) {
        return this.originalValue;
    }

    /**
     * Recomputes the fields tied to one changed attribute name and returns their new values. It
     * returns null when AttrName is empty or matches no branch. Each branch reruns the setup
     * lookup and default for those fields, assigns the fields, and pairs each result with a fixed
     * attribute name in the returned array. Branches are tested in order, and the first match
     * wins.
     */
    @Override
    public EvaluatedAttributes[] updateAttribute(final IXoneObject objItem, final String sProp, String AttrName, final String sPrefix){
        EvaluatedAttributes[] values = null;
        if (!TextUtils.isEmpty(AttrName)) {
            // Most branches match by suffix, so a prefixed name such as "grid-labelbox" reaches
            // the same branch as "labelbox". width and height at the end need an exact match
            // instead.
            if (AttrName.endsWith("labelbox")) {
                values = new EvaluatedAttributes[1];

                bLabelBox = StringUtils.ParseBoolValue(getPropertyWithPrefix(objItem, sProp, "labelbox", sPrefix), true);
                values[0] = new EvaluatedAttributes("labelbox", bLabelBox);
            } else if (AttrName.endsWith("forecolor")){
                values = new EvaluatedAttributes[4];

                sLabelForecolor = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "forecolor"), "#FF000000");
                values[0]= new EvaluatedAttributes("forecolor", sLabelForecolor);

                sTextForecolorEnable = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor", "forecolor"), "#000000");
                values[1]= new EvaluatedAttributes("text-forecolor", sTextForecolorEnable);

                sTextForecolorDisable = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
                values[2]= new EvaluatedAttributes("text-forecolor-disabled", sTextForecolorDisable);

                sTextForecolorFocus = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");
                values[3]= new EvaluatedAttributes("text-forecolor-focus", sTextForecolorFocus);
            } else if (AttrName.endsWith("bgcolor")) {
                values = new EvaluatedAttributes[4];

                sLabelBGcolor = getStringValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix ), "#00000000");
                values[0]= new EvaluatedAttributes("bgcolor", sLabelBGcolor);

                sTextBGColorEnable = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-bgcolor", "bgcolor", sPrefix), "#00000000");
                values[1]= new EvaluatedAttributes("text-bgcolor", sTextBGColorEnable);

                sTextBGColorDisable = getStringValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "text-bgcolor-disabled", sPrefix), sTextBGColorEnable, getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix ), sPrefix.length() > 0 ? "#00000000" : "#00000000");
                values[2]= new EvaluatedAttributes("text-bgcolor-disabled", sTextBGColorDisable);

                sTextBGColorFocus = getStringValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "text-bgcolor-focus", sPrefix), sTextBGColorEnable, getPropertyWithPrefix(objItem, sProp, "bgcolor",  sPrefix ), sPrefix.length() > 0 ? "#00000000" : "#AAE6E6FA");
                values[3]= new EvaluatedAttributes("text-bgcolor-focus", sTextBGColorFocus);
            } else if (AttrName.endsWith("fontbold")) {
                values = new EvaluatedAttributes[2];

                bLabelFontBold = StringUtils.ParseBoolValue(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-bold", "fontbold"), false);
                values[0]= new EvaluatedAttributes("fontbold", bLabelFontBold);

                bTextFontBold = getBooleanValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-bold", "fontbold"), "false");
                values[1]= new EvaluatedAttributes("textfont-bold", bTextFontBold);
            } else if (AttrName.endsWith("fontunderline")) {
                values = new EvaluatedAttributes[2];

                bLabelFontUn = StringUtils.ParseBoolValue(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-underline", "fontunderline"), false);
                values[0]= new EvaluatedAttributes("fontunderline", bLabelFontUn);

                bTextFontUn = getBooleanValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-underline", "fontunderline"), "false");
                values[1]= new EvaluatedAttributes("textfont-underline", bTextFontUn);
            } else if (AttrName.endsWith("fontitalic")) {
                values = new EvaluatedAttributes[2];

                bLabelFontItalic = StringUtils.ParseBoolValue(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-italic", "fontitalic"), false);
                values[0]= new EvaluatedAttributes("fontitalic", bLabelFontItalic);

                bTextFontItalic = getBooleanValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-italic", "fontitalic"), "false");
                values[1]= new EvaluatedAttributes("textfont-italic", bTextFontItalic);
            } else if (AttrName.endsWith("fontname")) {
                values = new EvaluatedAttributes[2];

                LabelFontName = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-name", "fontname");
                values[0]= new EvaluatedAttributes("fontname", LabelFontName);

                TextFontName = getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-name", "fontname");
                values[1]= new EvaluatedAttributes("textfont-name", TextFontName);
            } else if (AttrName.endsWith("fontsize")) {
                values = new EvaluatedAttributes[2];

                nLabelFontSize = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfontsize", "fontsize"), "8");
                values[0]= new EvaluatedAttributes("fontsize", nLabelFontSize);

                nTextFontSize = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
                values[1]= new EvaluatedAttributes("textfont-size", nTextFontSize);
            } else if (AttrName.endsWith("align")) {
                values = new EvaluatedAttributes[2];

                LabelAlign = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "label-align", "align"), "left");
                values[0]= new EvaluatedAttributes("align", LabelAlign);

                TextAlign = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-align", "align"), "");
                values[1]= new EvaluatedAttributes("text-align", TextAlign);
            } else if (AttrName.endsWith("text-forecolor-disabled")) {
                values = new EvaluatedAttributes[1];

                sTextForecolorDisable = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
                values[0]= new EvaluatedAttributes("text-forecolor-disabled", sTextForecolorDisable);
            } else if (AttrName.endsWith("text-forecolor-focus")) {
                values = new EvaluatedAttributes[1];

                sTextForecolorFocus = getStringValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");
                values[0]= new EvaluatedAttributes("text-forecolor-focus", sTextForecolorFocus);
            } else if (AttrName.endsWith("text-bgcolor-disabled")) {
                values = new EvaluatedAttributes[1];

                sTextBGColorDisable = getStringValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "text-bgcolor-disabled", sPrefix), sTextBGColorEnable, getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix ), sPrefix.length() > 0 ? "#00000000" : "#00000000");
                values[0]= new EvaluatedAttributes("text-bgcolor-disabled", sTextBGColorDisable);
            } else if (AttrName.endsWith("text-bgcolor-focus")) {
                values = new EvaluatedAttributes[1];

                sTextBGColorFocus = getStringValueFromMultiplesValues(getPropertyWithPrefix(objItem, sProp, "text-bgcolor-focus", sPrefix), sTextBGColorEnable, getPropertyWithPrefix(objItem, sProp, "bgcolor",  sPrefix ), sPrefix.length() > 0 ? "#00000000" : "#AAE6E6FA");
                values[0]= new EvaluatedAttributes("text-bgcolor-focus", sTextBGColorFocus);
            } else if (AttrName.endsWith("text-fieldsize") || AttrName.endsWith("fieldsize")) {
                values = new EvaluatedAttributes[1];

                nTextFieldSize = getIntegerValueFromMultiplesValues(getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-fieldsize", "fieldsize"), "12");
                values[0]= new EvaluatedAttributes("fieldsize", nTextFieldSize);
            } else if (AttrName.equals("width")) {
                values = new EvaluatedAttributes[1];

                sWidth = getPropertyWithPrefix(objItem, sProp, "width", sPrefix);
                values[0]= new EvaluatedAttributes("width", sWidth);
            } else if (AttrName.equals("height")) {
                values = new EvaluatedAttributes[1];

                sHeight = getPropertyWithPrefix(objItem, sProp, "height", sPrefix);
                values[0]= new EvaluatedAttributes("height", sHeight);
            }
        }

        // Either null or an array sized to the matched branch, with every slot filled.
        return values;
    }
}
