/*
 * Resolves the label, text, border, margin and padding styling of one property into public fields,
 * reading either from a single object or from a collection. The object constructors pick an
 * optional "grid-" prefix from the mask and split the lookups into three jobs passed to addJob on
 * the owner app's thread pool. Each job decrements the shared _count when it finishes, and
 * cleanWorkers is then called. The collection constructors always use the "grid-" prefix and read
 * everything in sequence on the calling thread. Value, label and original value are plain holders
 * that other code sets after construction.
 */
package com.pelvera.android.CSS;

import android.text.TextUtils;

import com.pelvera.absclass.EvaluatedAttributes;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import xone.utils.StringUtils;

/**
 * Most style fields are boxed Boolean, Integer or Double, so any field whose lookup never ran, for
 * example after an exception in a constructor, stays null rather than holding a primitive default.
 */
public class XoneCSSLabelOnly extends XoneCSSBaseObject {

	//ancho de la etiqueta
	public String sLabelWidth;
	/**
	 * Parsed from sLabelWidth, falling back to 8 for objects and 12 for collections, and forced to
	 * 0 for a grid header.
	 */
	public Integer nLabelWidth;
	//Forecolor/bgcolor de los labels (en tema)
	public String sLabelForecolor;
	public String sLabelBGcolor;
		
	//abilitar label Box (LabelAbove)
	public Boolean bLabelBox;
	//bLabelFontBold (hereda debe de estar en el theme)
	public Boolean bLabelFontBold;
	public Boolean bLabelFontUn;
	public Boolean bLabelFontItalic;
	//Tipo de letra (hereda)
	public String LabelFontName;
	//Sombra de etiqueta si/no
	public Boolean bLabelShadow;
	/**
	 * Label font size read from labelfontsize or fontsize, with "8" passed as the last fallback.
	 */
	public Integer nLabelFontSize;
	
	//tipos de letra y tamaño de letra (texto)
	public String TextFontName;
	public Integer nTextFontSize;
	
	//Tamaño del campo (combos, editbox numticks)
	public Integer nTextFieldSize;
	public Integer nTextGridFieldSize;
	
	//
		// Margenes y paddings
		//
		public Double lMargin;
		/**
		 * All four margins are parsed with Utils.getDoubleValue, with 0.0 as the fallback.
		 */
		public Double tMargin;
		public Double rMargin;
		public Double bMargin;
		
		/**
		 * Paddings are kept as the raw attribute strings and are never parsed here.
		 */
		public String lPadding;
		public String tPadding;
		public String rPadding;
		public String bPadding;

	public String sWidth;
	
	// Character Width
	public boolean CharWidth;
	
	// Boolean properties
	public boolean fixedLines;
	public boolean autoFontsize;

	private String value;	
	private String label;
	private Object originalValue;
	
	/**
	 * Copy of the constructor mask, read later by the second job to detect the grid case.
	 */
	private int _mask;
	
	/**
	 * In the object path this holds the evaluated disablevisible formula; the collection path
	 * always sets it to false.
	 */
	public boolean disableVisible;
	
	public String type;
	public Boolean bTextBorder;
	public Boolean bTextBorderLeft;
	public Boolean bTextBorderTop;
	public Boolean bTextBorderRight;
	public Boolean bTextBorderBottom;
	public Boolean bTextShadow;
	
	public String sTextForecolorEnable;
	public String sTextForecolorDisable;
	public String sTextForecolorFocus;
	public String sTextBGColorEnable;
	public String sTextBGColorDisable;
	public String sTextBGColorFocus;
	
	public Boolean bTextFontBold;
	public Boolean bTextFontUn;
	public Boolean bTextFontItalic;
	
	public String LabelAlign;
	public Integer nLabelLines;
	public boolean LabelWrap;
	public String Name;
	public int lines;
	public boolean ForceOnchange;
	public String Tooltip;
	public String TooltipForecolor;
	public String TextAlign;
	
	public XoneCSSLabelOnly(IXoneObject objItem,
			PropData prop,
			int mask) throws Exception {
		// Delegates with the property name taken from PropData.
		this(objItem,
				prop.getPropName(),
				mask);
	}

	public XoneCSSLabelOnly(IXoneObject objItem,
			String sProp,
			final int mask) throws Exception {
		// The base class receives the owner app's thread pool, which the jobs queued below run on.
		super(objItem.getOwnerApp().getThreadPool(),
				objItem,
				sProp, 
				mask);

		try {
			final String sPrefix;

			// A mask of 2 selects the "grid-" prefix, so grid-specific attributes are looked up
			// for every prefixed read below.
			_mask = mask;

			// mask 2 = control shown inside a grid
			if(mask == 2)
				sPrefix = "grid-";
			else
				sPrefix = "";
		
			// Main Property 
			this.type =  XoneCSS.getPropertyWithPrefix(objItem,
					sProp,
					"type",
					sPrefix);
			
			// Character Width
			this.CharWidth = objItem.getOwnerApp().isCharWidthCompatiblity();
			
			// Number of pending jobs below
			_count.set(3);
			
			// _count is set to 3 just before this, matching the three jobs queued in this
			// constructor, and each job decrements it as its last step.
			addJob(new Runnable() {
				
				@Override
				public void run() {
					//Hay etiqueta? (LabelAbove)
					bLabelBox =  StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(objItem,
							sProp,
							"labelbox",
							sPrefix),
							true);
					// Label forecolor falls back to "#FF000000", an opaque black in Android's
					// #AARRGGBB notation, when the attribute lookup yields nothing.
					sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(
							XoneCSS.getStringValueFromObjectAttrs(	
							objItem,
							sProp,
							sPrefix,
							"forecolor"),
							"#FF000000");
					// Background falls back to "#00000000", whose zero alpha makes it fully
					// transparent.
					sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(
							XoneCSS.getPropertyWithPrefix(objItem,
									sProp,
									"bgcolor",
									sPrefix),
									"#00000000");
					// Both "labelfont-bold" and the general "fontbold" are given as candidate
					// names; if neither parses, the result is false.
					bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(	
							objItem,
							sProp,
							sPrefix,
							"labelfont-bold",
							"fontbold"),
							false);
					bLabelFontUn = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(	
							objItem,
							sProp,
							sPrefix,
							"labelfont-underline",
							"fontunderline"),
							false);
					bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(	
							objItem,
							sProp,
							sPrefix,
							"labelfont-italic",
							"fontitalic"),
							false);
					LabelFontName = XoneCSS.getStringValueFromObjectAttrs(
							objItem,
							sProp,
							sPrefix,
							"labelfont-name",
							"fontname");
					bLabelShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem,
							sProp, 
							"labelshadow",
							sPrefix), 
							false);
					// Label font size defaults to 8 when neither labelfontsize nor fontsize yields
					// a value.
					nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(
							objItem,
							sProp,
							sPrefix,
							"labelfontsize",
							"fontsize"),
							"8");
					LabelAlign = XoneCSS.getStringValueFromMultiplesValues(
							XoneCSS.getStringValueFromObjectAttrs(
									objItem, 
									sProp,
									sPrefix,
									"label-align",
									"align" ),
									"left");
					LabelWrap = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(objItem,
							sProp,
							"label-wrap", 
							sPrefix),
							false);					
					_count.decrementAndGet();
				}
			});
				
				addJob(new Runnable() {
					
					@Override
					public void run() {				
					 // The line count falls back to "0" when no lines attribute is found.
					 lines =  XoneCSS.getIntegerValueFromMultiplesValues( XoneCSS.getPropertyWithPrefix(objItem,
									sProp, 
									"lines",
									sPrefix),
									"0");
					 fixedLines =  StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(objItem,
							sProp, 
							"fixed-lines", 
							sPrefix), 
							false);
					autoFontsize =  StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(objItem,
							sProp, 
							"auto-fontsize", 
							sPrefix), 
							false);
					try {
						// The first test already requires mask 2, so the inner _mask != 2 can
						// never hold. The branch is taken only for a grid control whose
						// grid-header attribute parses true, and in that case the label width is
						// set to 0.
						if(_mask == 2 	// In grid
							&& (_mask != 2 || StringUtils.ParseBoolValue (objItem.FieldPropertyValue(sProp, "grid-header"), false))) // and project says that is a header
						{
							sLabelWidth = "0"; // Set Column width = 0px.
							nLabelWidth = 0;
						}
						else
						{
							sLabelWidth = XoneCSS.getPropertyWithPrefix(objItem,
									sProp,
									"labelwidth",
									sPrefix);

							// For example, a labelwidth of "20" gives 20, and a missing labelwidth
							// falls back to 8.
							nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues(
									sLabelWidth ,
									"8");
						}
					} catch (Exception e) {
						// The exception is caught inside the job, so the decrement below still
						// runs after a failed lookup.
						e.printStackTrace();
					}
					_count.decrementAndGet();
				}
				});
		
		// Runs on the constructor's own thread while the queued jobs may still be running. These
		// fields do not overlap, so there is no conflict.
		setLabel(objItem.PropertyTitle(sProp));
		
		//
		//Margenes y paddings
		//
		
					
		addJob(new Runnable() {			
			@Override
			public void run() {
				// Margins are parsed to doubles with 0.0 as the fallback. The padding strings that
				// follow are stored exactly as read.
				lMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(objItem,
						sProp, 
						"lmargin", 
						sPrefix),
						0.0);    	
				
				tMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(objItem,
						sProp, 
						"tmargin",
						sPrefix), 
						0.0);    	
				
				rMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(objItem,
						sProp, 
						"rmargin",
						sPrefix), 
						0.0);   
				
				bMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(objItem,
						sProp, 
						"bmargin", 
						sPrefix),
						0.0);
				
				lPadding = XoneCSS.getPropertyWithPrefix(objItem,
						sProp,
						"lpadding", 
						sPrefix);
				tPadding = XoneCSS.getPropertyWithPrefix(objItem,
						sProp,
						"tpadding",
						sPrefix);
				rPadding = XoneCSS.getPropertyWithPrefix(objItem,
						sProp,
						"rpadding", 
						sPrefix);
				bPadding = XoneCSS.getPropertyWithPrefix(objItem,
						sProp,
						"bpadding", 
						sPrefix);
				sWidth = XoneCSS.getStringValueFromObjectAttrs(			
						objItem,
						sProp,
						sPrefix, 
						"width");
								
				// A failed lookup leaves sDisable null, which then leads to disableVisible being
				// false.
				String sDisable = null; 
				
				try {
					sDisable = objItem.FieldPropertyValue(sProp, "disablevisible", true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The formula is evaluated against objItem only when an expression is present; an
				// empty or null value gives false.
				if(!TextUtils.isEmpty(sDisable))
					disableVisible = FormulaUtils.evalFormula(objItem, sDisable);
				else
					disableVisible = false;
					
				_count.decrementAndGet();
			}
		});
		
		
		
		// Called only after all three jobs have been queued.
		cleanWorkers();
		
		} catch (Exception e) {
			// Any exception is printed and swallowed, so the object is still built, and fields not
			// yet assigned keep their null or default values.
			System.out.println(" *** XoneUI CSSlabelOnly: " + e.getMessage());
		}
	}
	

	
	public XoneCSSLabelOnly(IXoneCollection collData,
			PropData prop,
			int mask) throws Exception {
		this(collData,
				prop.getPropName(),
				mask);
	}

	public XoneCSSLabelOnly(IXoneCollection collData,
			String sProp,
			int mask) throws Exception {
		// Collections are always treated as grid content, so the prefix is fixed to "grid-" below.
		super(collData.getOwnerApp().getThreadPool(), collData, sProp, mask);

		try {
			final String sPrefix;
			sPrefix = "grid-";
		
			// Main Property 
			this.type =  XoneCSS.getPropertyWithPrefix(collData,
					sProp,
					"type",
					sPrefix);
			
		//Hay etiqueta? (LabelAbove)
		bLabelBox =  StringUtils.ParseBoolValue( collData.FieldPropertyValue(sProp,	"labelbox"), 
				true);
		sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(
				XoneCSS.getPropertyWithPrefix(collData,
						sProp,
						"forecolor",
						sPrefix),
						"#FF000000");
		sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(
				XoneCSS.getPropertyWithPrefix(collData,
						sProp,
						"bgcolor",
						sPrefix),
						"#00000000");
		bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(	
				collData,
				sProp,
				sPrefix,
				"labelfont-bold",
				"fontbold"),
				false);
		bLabelFontUn = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(	
				collData,
				sProp,
				sPrefix,
				"labelfont-underline",
				"fontunderline"),
				false);
		bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(	
				collData,
				sProp,
				sPrefix,
				"labelfont-italic",
				"fontitalic"),
				false);
		LabelFontName = XoneCSS.getStringValueFromObjectAttrs(
				collData,
				sProp,
				sPrefix,
				"labelfont-name",
				"fontname");
		// Unlike the object path, labelshadow is read directly with no prefix.
		bLabelShadow = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "labelshadow"), false);
		// This is the only lookup that goes through getStringValueFromCollectionAttrs, and it
		// passes an empty prefix.
		nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromCollectionAttrs(
				collData,
				sProp,
				"",
				"labelfontsize",
				"fontsize"),
				"8");
			
			//ANcho de la etiqueta
		sLabelWidth = XoneCSS.getPropertyWithPrefix(collData,
				sProp,
				"labelwidth",
				sPrefix);
		
		// The collection default width of 12 differs from the object default of 8.
		nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues(sLabelWidth ,
				"12");
		
		setLabel(collData.PropertyTitle(sProp));
		
		//Forceonchange
		ForceOnchange = StringUtils.ParseBoolValue( XoneCSS.getPropertyWithPrefix(collData,
				sProp,
				"forceonchange",
				sPrefix),
				false);
		
		//
		//Fondos y mascara
		//
		bTextBorder = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "text-border"), true);
		
		// Each border side defaults to true when its attribute is absent or cannot be parsed.
		bTextBorderLeft = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "text-border-left"), true);
		bTextBorderTop = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "text-border-top"), true);
		bTextBorderRight = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "text-border-right"), true);
		bTextBorderBottom = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "text-border-bottom"),true);
		
		sTextForecolorEnable = XoneCSS.getStringValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "text-forecolor"),
				"#000000");
		
		// The disabled forecolor falls back to text-forecolor and then to "#000000". For example,
		// with only text-forecolor "#FF0000" set, the disabled color is "#FF0000".
		sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "text-forecolor-disabled"),
				collData.FieldPropertyValue(sProp, "text-forecolor"),				
				"#000000");
		
		sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "text-forecolor-focus"),
				collData.FieldPropertyValue(sProp, "text-forecolor"),				
				"#000000");
		
		
		sTextBGColorEnable = XoneCSS.getStringValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "text-bgcolor"), 
				collData.FieldPropertyValue(sProp, "bgcolor"),
				"#FFFFFF");
		
		// Falls back through text-bgcolor-disabled, then text-bgcolor, then bgcolor, and finally
		// "#FFFFFF".
		sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "text-bgcolor-disabled"),	
				collData.FieldPropertyValue(sProp, "text-bgcolor"),
				collData.FieldPropertyValue(sProp, "bgcolor"),
				"#FFFFFF");
		
		sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "text-bgcolor-focus"),
				collData.FieldPropertyValue(sProp, "text-bgcolor"),
				collData.FieldPropertyValue(sProp, "bgcolor"),
				"#FFFFFF");
		
		//
		//Fuentes
		//
		bTextFontBold = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(	
				collData,
				sProp,
				sPrefix,
				"textfont-bold",
				"fontbold"), "false");
		
		// Text fonts use getBooleanValueFromMultiplesValues with the string "false" as the
		// fallback, where the label fonts use ParseBoolValue instead.
		bTextFontUn = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(	
				collData,
				sProp,
				sPrefix,
				"textfont-underline",
				"fontunderline"),"false");					
		
		
		bTextFontItalic = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(	
				collData,
				sProp,
				sPrefix,
				"textfont-italic",
				"fontitalic"),"false");

		TextFontName = XoneCSS.getStringValueFromObjectAttrs(
				collData,
				sProp,
				sPrefix,
				"textfont-name",
				"fontname");
		
		
		// Text shadow is read from the same labelshadow attribute as bLabelShadow, so the two
		// always match.
		bTextShadow = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "labelshadow"), false);
		
		// Font size tries textfont-size, then fontsize, then "8".
		nTextFontSize = XoneCSS.getIntegerValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "textfont-size"),
				collData.FieldPropertyValue(sProp,	"fontsize"), "8");
		
		//
		//Tamaño del campo
		//
		nTextFieldSize = 0;
		// Field sizes are not read from attributes in this path and are fixed at 0.
		nTextGridFieldSize = 0;
		
		
		// Collection margins are read without the grid prefix.
		lMargin = Utils.getDoubleValue(collData.FieldPropertyValue(sProp, "lmargin"), 0.0);    	
		tMargin = Utils.getDoubleValue(collData.FieldPropertyValue(sProp, "tmargin"), 0.0);    	
		rMargin = Utils.getDoubleValue(collData.FieldPropertyValue(sProp, "rmargin"), 0.0);    	
		bMargin = Utils.getDoubleValue(collData.FieldPropertyValue(sProp, "bmargin"), 0.0);
		
		lPadding = XoneCSS.getPropertyWithPrefix(collData,
				sProp,
				"lpadding",
				sPrefix);
		tPadding = XoneCSS.getPropertyWithPrefix(collData,
				sProp,
				"tpadding",
				sPrefix);
		rPadding = XoneCSS.getPropertyWithPrefix(collData,
				sProp,
				"rpadding",
				sPrefix);
		bPadding = XoneCSS.getPropertyWithPrefix(collData,
				sProp,
				"bpadding",
				sPrefix);
			
		sWidth = XoneCSS.getStringValueFromObjectAttrs(
				collData, sProp, sPrefix, "width");
		
		// No visibility formula is evaluated for collections.
		disableVisible = false;
		
	} catch (Exception e) {
		// Exceptions are printed and swallowed here too, so fields after the failing lookup stay
		// unset.
		System.out.println(" *** XoneUI CSSTextBox: " + e.getMessage());
	}
		
		
	}
	
	/**
	 * The value is held only for callers; nothing in this class reads it.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
	
	public void setLabel(String value) {
		this.label = value;
	}

	public String getLabel() {
		return this.label;
	}
	public void setOriginalValue(Object o) {
		this.originalValue = o;
	}

	public Object getOriginalValue() {		
		return this.originalValue;
	}

	/**
	 * Always returns null, and no attribute is re-evaluated here.
	 */
	@Override
	public EvaluatedAttributes[] updateAttribute(IXoneObject objItem,
			String sProp, String AttrName, String sPrefix) {
		return null;
	}

}
