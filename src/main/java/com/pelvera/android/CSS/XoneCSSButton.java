/*
 * Resolves the style settings of a button control from the property metadata of a single data
 * object or of a collection, and keeps them in public fields for the view that draws it. The
 * object constructor splits the reads into three jobs handed to the base class. It sets the shared
 * counter to three, and each job lowers it when it ends. The collection constructor reads
 * everything at once, always with the "grid-" prefix. updateAttribute later recomputes one group
 * of fields when a named attribute changes, and returns the new values as name/value pairs.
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
 * Style holder for a button. Wrapper fields (Boolean, Integer, Double) stay null until a
 * constructor or updateAttribute assigns them. Primitive fields start at 0 or false.
 */
public class XoneCSSButton extends XoneCSSBaseObject 
{
	/**
	 * Copy of the constructor mask, read by the second job to pick the grid label width.
	 */
	private int _mask;
	
	/**
	 * Plain holders set by the owner through the accessors below. label is also filled from the
	 * property title during construction.
	 */
	private String value;
	private String label;
	
	/**Indica si el label tiene caja**/
	public Boolean bLabelBox;
	
	/**Color del label**/
	public String sLabelForecolor;
	/**Color de fondo del label**/
	public String sLabelBGcolor;
	
	/**Indica si el label es bold**/
	public Boolean bLabelFontBold;
	/**Indica si el label es underline**/
	public Boolean bLabelFontUn;
	/**Indica si el label es italic**/
	public Boolean bLabelFontItalic;
	/**Indica el nombre de la fuente del label**/
	public String LabelFontName;
	/**Indica si el label tiene sombra**/
	public Boolean bLabelShadow;
	/**Tamaño de la fuente del label**/
	public Integer nLabelFontSize;
	
	/**Ancho del label**/
	public Integer nLabelWidth;
	/**Alineación del label**/
	public String LabelAlign;
	/**Ajuste de línea del label**/
	public Boolean LabelWrap;
	/**Tooltip del label**/
	public String Tooltip;
	/**Color del tooltip**/
	public String TooltipForecolor;
	
	/**Ancho del control**/
	public String sWidth; 
	/**Alto del control**/
	public String sHeight;
	/**Margenes**/
	public Double lMargin, tMargin, rMargin, bMargin;
	/**Padding**/
	public String lPadding,  tPadding, rPadding, bPadding;
	
	
	/**Número de líneas a mostrar - TextArea*/
	public int lines;
	/**Altura por cantidad de líneas**/
	public boolean fixedLines;
	
	/**Color del borde del label**/
	public String BorderColor;
	/**Ancho del borde del label**/
	public int BorderWidth;
	
	/**Indica si el textbox tiene borde**/
	public Boolean bTextBorder;
	/**Indica si hay borde izquierdo**/
	public Boolean bTextBorderLeft;
	/**Indica si hay borde arriba**/
	public Boolean bTextBorderTop;
	/**Indica si hay borde derecho**/
	public Boolean bTextBorderRight;
	/**Indica si hay borde abajo**/
	public Boolean bTextBorderBottom;
	
	
	/**Color de las letras en el textbox (enabled - normal)**/
	public String sTextForecolorEnable;
	/**Color de las letras en el textbox (disabled)**/
	public String sTextForecolorDisable;
	/**Color de las letras en el textbox (focus)**/
	public String sTextForecolorFocus;
		
	/**Color de fondo en el textbox (enabled - normal)**/
	public String sTextBGColorEnable;
	/**Color de fondo en el textbox (disabled)**/
	public String sTextBGColorDisable;
	/**Color de fondo en el textbox (focus)**/
	public String sTextBGColorFocus;
	
	/**Indica si el texto es bold**/
	public Boolean bTextFontBold;
	/**Indica si el texto es underline**/
	public Boolean bTextFontUn;
	/**Indica si el texto es italic**/
	public Boolean bTextFontItalic;
	/**Indica si el texto tiene sombra**/
	public Boolean bTextShadow;
	/**Tamaño de la fuente del texto**/
	public Integer nTextFontSize;
	/**Alineación**/
	public String TextAlign;
	
	/**Tamaño del control en modo normal**/
	public Integer nTextFieldSize;
	/**Tamaño del control en modo grilla**/
	public Integer nTextGridFieldSize;
	
	/**Left del label**/
	public Integer nLabelLeft;
	/**Top del label**/
	public Integer nLabelTop;
	
	/**Cantidad de líneas del label**/
	public Integer nLabelLines;
	
	 
	/**
	 * True only when the disablevisible formula of the object evaluates true. The collection
	 * constructor always sets it false.
	 */
	public boolean disableVisible;
	
	
	public String Name;
	/**
	 * Opaque value kept for the owner and never read by this class.
	 */
	private Object originalValue;
	
	/**
	 * Delegates to the object constructor using the property name of prop.
	 */
	public XoneCSSButton(IXoneObject objItem, PropData prop, int mask) throws Exception 
	{
		this(objItem, prop.getPropName(), mask);
	}
	
	/**
	 * Object constructor. The super call and getOwnerApp() sit outside the try block, so their
	 * exceptions propagate to the caller. Failures inside the try are printed and swallowed.
	 */
	public XoneCSSButton(final IXoneObject objItem, final String sProp, final int mask) throws Exception 
	{
		super(objItem.getOwnerApp().getThreadPool(), objItem, sProp, mask);
		
		try
		{
			_mask = mask;
			
			// mask 2 = grilla
			final String sPrefix = (mask == 2?"grid-":"");
			
			// Must equal the number of addJob calls below, since each job decrements the counter
			// exactly once. Adding or removing a job without changing this keeps the counter from
			// reaching zero.
			_count.set(3);
			// First job: label box, colours, font, alignment, wrap and border. BorderColor falls
			// back to sLabelForecolor, so both must stay in this job and keep this order.
			// Otherwise the fallback could read a field that is not yet set.
			addJob(new Runnable() 
			{
				@Override
				public void run() 
				{
					try{
				
						// Defaults to true, so a missing labelbox entry still draws the label box.
						bLabelBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "labelbox", sPrefix), true);
						// Falls back to "#FF000000" when the forecolor lookup yields nothing. The
						// label background below falls back to the empty string instead.
						sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "forecolor"), "#FF000000");
						sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix), "");
						// Passes both the label-specific name and the generic name, so either
						// spelling of the property can set bold. Underline and italic follow the
						// same pattern.
						bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-bold", "fontbold"), false);
						bLabelFontUn = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-underline", "fontunderline"), false);
						bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-italic", "fontitalic"), false);
						LabelFontName = XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-name", "fontname");
						bLabelShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "labelshadow", sPrefix), false);
						// Label font size defaults to 8 when neither labelfontsize nor fontsize is
						// set.
						nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfontsize", "fontsize"), "8");
						
						//alineación del texto
						LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "label-align", "align"), "center");
						LabelWrap = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "label-wrap", sPrefix), false);
						
						
						//border
						BorderColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "border-color"), sLabelForecolor);
						// Border width defaults to 1. The border colour above defaults to the
						// label forecolor just computed.
						BorderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "border-width"), "1");
						
					
					} catch(Exception ex){
						// The exception is printed and swallowed so the decrement below still
						// runs. Fields not reached keep their previous values.
						ex.printStackTrace();
					}
					// Placed after the try/catch so the counter drops even when a lookup throws.
					_count.decrementAndGet();
				}
			});
			
			addJob(new Runnable() 
			{
				@Override
				public void run() 
				{
					try{
				
						// Second job: line count, label position and width, title, tooltip,
						// margins, padding, size and the backstyle override.
						lines = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, sProp, "lines", sPrefix), "1");
						fixedLines = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "fixed-lines", sPrefix), false);
						
						//Position
						nLabelLeft = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "label-left"), "0");
						nLabelTop = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "label-top"), "0");
						
						
						// Reduces to "grid mode and grid-header true". For example, mask 2 with
						// grid-header "true" gives width 0. Mask 2 with no grid-header parses to
						// false and reads "grid-labelwidth". Mask 0 reads "labelwidth". The
						// default in both read cases is 8.
						if (_mask == 2 && (_mask != 2 || StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "grid-header"),false)))
						{
							nLabelWidth = 0;
						}
						else
						{
							nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, sProp, "labelwidth", sPrefix), "8");
						}
						// The label text is the title of the property, not a style attribute.
						setLabel(objItem.PropertyTitle(sProp));
						
						//Tooltip
						Tooltip = XoneCSS.getPropertyWithPrefix(objItem, sProp, "tooltip", sPrefix);
						//ToolTipForeColor
						TooltipForecolor = XoneCSS.getPropertyWithPrefix(objItem, sProp, "tooltip-forecolor", sPrefix);
						
						//medidas 
						//margenes
						lMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "lmargin", sPrefix), 0.0);
						// Margins parse as doubles and default to 0.0. Padding below stays as raw
						// strings, which may be null or empty.
						tMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "tmargin", sPrefix), 0.0);
						rMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "rmargin", sPrefix), 0.0);
						bMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "bmargin", sPrefix), 0.0);
						//padding
						lPadding = XoneCSS.getPropertyWithPrefix(objItem, sProp, "lpadding", sPrefix);
						tPadding = XoneCSS.getPropertyWithPrefix(objItem, sProp, "tpadding", sPrefix);
						rPadding = XoneCSS.getPropertyWithPrefix(objItem, sProp, "rpadding", sPrefix);
						bPadding = XoneCSS.getPropertyWithPrefix(objItem, sProp, "bpadding", sPrefix);
							
						
						//medidas 					
						sWidth = XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "width");
						sHeight = XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "height");
						

						// A backstyle of exactly "0" makes the control transparent. It turns off
						// the text border and label box, and sets all three text background states
						// to "#00000000". In this constructor these are the only assignments of
						// the text background fields.
						if ("0".equals(objItem.FieldPropertyValue(sProp, "backstyle")))
						{
							bTextBorder = false;
							bLabelBox = false;
							sTextBGColorEnable = "#00000000";
							sTextBGColorDisable = "#00000000";
							sTextBGColorFocus = "#00000000";
						}
						
					} catch(Exception ex){
						// Same pattern as the first job: print, swallow, then decrement.
						ex.printStackTrace();
					}
					_count.decrementAndGet();
				}
			});
			
			
			
			/**
			 * Evalúa la propiedad disablevisible si no está vacía y se guarda 
			 * como atributo para la regla de interfaz de usuario
			 */
			addJob(new Runnable() 
			{
				@Override
				public void run() 
				{
					try{
						// Reads the raw disablevisible entry, which holds a formula rather than a
						// fixed flag.
						String sDisable = objItem.FieldPropertyValue(sProp, "disablevisible", true);
						
						// TextUtils.isEmpty treats null and "" alike. An unset entry yields false
						// without calling the formula evaluator.
						if(!TextUtils.isEmpty(sDisable))
							disableVisible = FormulaUtils.evalFormula(objItem, sDisable);
						else
							disableVisible = false;					
					}
					catch(Exception ex)
					{
						// A failing formula leaves disableVisible at its previous value, which is
						// false for a new instance.
						ex.printStackTrace();
					}
					_count.decrementAndGet();
				}
			});
			
		
			// Called after all three jobs are queued.
			cleanWorkers();
		}
		catch(Exception ex)
		{
			// Fields assigned before the failure keep their values. The partly configured instance
			// is still returned.
			System.out.println(" *** XoneUI CSSBUtton: " + ex.getMessage());
		}
	}
	


	/**
	 * Delegates to the collection constructor using the property name of prop.
	 */
	public XoneCSSButton(IXoneCollection collData, PropData prop, int mask) throws Exception
	{
		this(collData, prop.getPropName(), mask);
	}

	/**
	 * Collection constructor. It runs on the calling thread and always uses the "grid-" prefix for
	 * prefixed reads. Many entries are read directly by name without the prefix.
	 */
	public XoneCSSButton(IXoneCollection collData, String sProp, int mask) throws Exception
	{
		super(collData.getOwnerApp().getThreadPool(), collData, sProp, mask);

		try
		{
			final String sPrefix = "grid-";
			
			// Read without the prefix, unlike the object constructor. It defaults to true.
			bLabelBox = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "labelbox"), true);
			sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(collData, sProp, "forecolor", sPrefix), "#FF000000");
			// The label background defaults to "#FFFFFF99" here, whereas the object constructor
			// defaults to an empty string.
			sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(collData, sProp, "bgcolor", sPrefix), "#FFFFFF99");
			bLabelFontBold = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "labelfont-bold"), false);
			bLabelFontUn = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "labelfont-underline"), false);
			bLabelFontItalic = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "labelfont-italic"), false);
			bLabelShadow = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "labelshadow"), false);
			// Font size is looked up with an empty prefix, so grid-specific font size entries are
			// not consulted here.
			nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromCollectionAttrs(collData, sProp, "", "labelfontsize", "fontsize"), "8");
			
			// Label width defaults to 12 for collections, versus 8 for objects.
			nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(collData, sProp, "labelwidth", sPrefix), "12");
			
			//alineación del texto
			LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(collData, sProp, sPrefix, "label-align", "align"), "center");
	       	LabelWrap = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(collData, sProp, "label-wrap", sPrefix), false);
			
			//LineHeight
			lines = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(collData, sProp, "lines", sPrefix), "1");
			fixedLines = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(collData, sProp, "fixed-lines", sPrefix), false);
			
			//border
			BorderColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(collData, sProp, sPrefix, "border-color"), sLabelForecolor);
			BorderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(collData, sProp, sPrefix, "border-width"), "1");
			
			
			setLabel(collData.PropertyTitle(sProp));
			
			// All five text border flags default to true, so a bare property draws a full border.
			bTextBorder = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "text-border"), true);
			bTextBorderLeft = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "text-border-left"), true);
			bTextBorderTop = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "text-border-top"), true);
			bTextBorderRight = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "text-border-right"), true);
			bTextBorderBottom = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "text-border-bottom"), true);
			
			sTextForecolorEnable = XoneCSS.getStringValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "text-forecolor"), "#000000");
			// Chain of fallbacks: text-forecolor-disabled, then text-forecolor, then "#000000".
			// The focus colour below uses the same chain with its own first name.
			sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "text-forecolor-disabled"), collData.FieldPropertyValue(sProp, "text-forecolor"), "#000000");
			sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "text-forecolor-focus"), collData.FieldPropertyValue(sProp, "text-forecolor"), "#000000");
			
			// Background chain: text-bgcolor, then bgcolor, then "#FFFFFF". The disabled and focus
			// variants put their specific name in front of this chain.
			sTextBGColorEnable = XoneCSS.getStringValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "text-bgcolor"), collData.FieldPropertyValue(sProp, "bgcolor"), "#FFFFFF");
			sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "text-bgcolor-disabled"), collData.FieldPropertyValue(sProp, "text-bgcolor"),
																				collData.FieldPropertyValue(sProp, "bgcolor"), "#FFFFFF");
			sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "text-bgcolor-focus"), collData.FieldPropertyValue(sProp, "text-bgcolor"), 
																			collData.FieldPropertyValue(sProp, "bgcolor"), "#FFFFFF");
			
			// Text style falls back to the matching label style, then to "false". For example,
			// only labelfont-bold "true" makes the text bold as well.
			bTextFontBold = XoneCSS.getBooleanValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "textfont-bold"), collData.FieldPropertyValue(sProp, "labelfont-bold"), "false");
			bTextFontUn = XoneCSS.getBooleanValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "textfont-underline"), collData.FieldPropertyValue(sProp, "labelfont-underline"), "false");
			bTextFontItalic = XoneCSS.getBooleanValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "textfont-italic"), collData.FieldPropertyValue(sProp, "labelfont-italic"), "false");
			// Reads the same labelshadow entry as bLabelShadow, so both shadows always match here.
			bTextShadow = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "labelshadow"), false);
			nTextFontSize = XoneCSS.getIntegerValueFromMultiplesValues(collData.FieldPropertyValue(sProp, "textfont-size"), collData.FieldPropertyValue(sProp, "fontsize"), "8");
			
			// Both text field sizes are fixed to 0 for collections.
			nTextFieldSize = 0;
			nTextGridFieldSize = 0;
			
			//margenes
			lMargin = Utils.getDoubleValue(collData.FieldPropertyValue(sProp, "lmargin"), 0.0);
			tMargin = Utils.getDoubleValue(collData.FieldPropertyValue(sProp, "tmargin"), 0.0);
			rMargin = Utils.getDoubleValue(collData.FieldPropertyValue(sProp, "rmargin"), 0.0);
			bMargin = Utils.getDoubleValue(collData.FieldPropertyValue(sProp, "bmargin"), 0.0);
			lPadding = collData.FieldPropertyValue(sProp, "lpadding");
			tPadding = collData.FieldPropertyValue(sProp, "tpadding");
			rPadding = collData.FieldPropertyValue(sProp, "rpadding");
			bPadding = collData.FieldPropertyValue(sProp, "bpadding");
			
			
			//medidas 					
			sWidth = XoneCSS.getStringValueFromObjectAttrs(collData, sProp, sPrefix, "width");
			sHeight = XoneCSS.getStringValueFromObjectAttrs(collData, sProp, sPrefix, "height");
			// Collections never evaluate the disablevisible formula.
			disableVisible = false;
		}
		catch(Exception ex)
		{
			// As in the object constructor, a failure after the super call is printed and the
			// partly filled instance is still returned.
			System.out.println(" *** XoneUI CSSTextBox: " + ex.getMessage());
		}
	}

	/**
	 * Passes only identifiers to the base class. No style is resolved, so every field keeps its
	 * Java default until updateAttribute runs.
	 */
	public XoneCSSButton(String sProp, String frame, String type, int mask) throws Exception
	{
		super(null, sProp, frame, type, mask);
	}

	/**
	 * Plain accessors with no validation. Null is stored and returned as given.
	 */
	public void setValue(final String value) 
	{
		this.value = value;
	}

	public String getValue() 
	{
		return value;
	}

	public void setLabel(String label) 
	{
		this.label = label;
	}

	public String getLabel() 
	{
		return label;
	}

	/**
	 * Stores whatever object the owner passes. No copy or conversion is made.
	 */
	public void setOriginalValue(Object originalValue) 
	{
		this.originalValue = originalValue;
	}

	public Object getOriginalValue() 
	{
		return originalValue;
	}
	/**
	 * Actualizar un atributo en particular para un control determinado 
	 */
	@Override
	public EvaluatedAttributes[] updateAttribute(  IXoneObject objItem
			                                     , String sProp
				                                 , String AttrName
				                                 , String sPrefix
			                                    )
	{
		// Stays null when AttrName is empty or matches no branch, which signals the caller that
		// nothing changed.
		EvaluatedAttributes[] lov = null;
		
		// Branches are chosen by suffix and tested in order. For example, "text-forecolor" and
		// "forecolor" both end in "forecolor" and recompute all four colours. "text-bgcolor-focus"
		// ends in "focus", matches nothing and yields null.
		if(!TextUtils.isEmpty(AttrName))
		{
			if(AttrName.endsWith("labelbox"))
			{
				lov = new EvaluatedAttributes[1];
				bLabelBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "labelbox", sPrefix), true);
				lov[0] = new EvaluatedAttributes("labelbox", bLabelBox);
			}
			else if(AttrName.endsWith("forecolor"))
			{
				// Four entries: the label colour plus the enabled, disabled and focus text
				// colours. Each text colour falls back through text-forecolor and forecolor.
				lov = new EvaluatedAttributes[4];
				
				sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "forecolor"), "#FF000000");
				lov[0] = new EvaluatedAttributes("forecolor", sLabelForecolor);
				
				// Color de las letras en el textbox (enabled)
				sTextForecolorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor", "forecolor"), "#000000");
				lov[1] = new EvaluatedAttributes("text-forecolor", sTextForecolorEnable);
				
				// Color de las letras en el textbox (disabled)
				sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
				lov[2] = new EvaluatedAttributes("text-forecolor-disabled", sTextForecolorDisable);
				
				// Color de las letras en el textbox (focus)
				sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");
				lov[3] = new EvaluatedAttributes("text-forecolor-focus", sTextForecolorFocus);
				
			}
			else if(AttrName.endsWith("bgcolor"))
			{
				lov = new EvaluatedAttributes[4];
				
				// Here the label background defaults to "#00000000", not to the empty string used
				// by the object constructor.
				sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix), "#00000000");
				lov[0] = new EvaluatedAttributes("bgcolor", sLabelBGcolor);
				
				// Color de fondo en el textbox (enabled)
				sTextBGColorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-bgcolor", "bgcolor", sPrefix), "#00000000");
				lov[1] = new EvaluatedAttributes("text-bgcolor", sTextBGColorEnable);
				
				// Color de fondo en el textbox (disabled)
				sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, sProp, "text-bgcolor-disabled", sPrefix), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix), (sPrefix.length() <=0?"#00000000":"#00000000"));
				lov[2] = new EvaluatedAttributes("text-bgcolor-disabled", sTextBGColorDisable);
				
				// Color de fondo en el textbox (focus)
				sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, sProp, "text-bgcolor-focus", sPrefix), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix), (sPrefix.length()<=0?"#AAE6E6FA":"#00000000"));
				lov[3] = new EvaluatedAttributes("text-bgcolor-focus", sTextBGColorFocus);
				
			}
			else if(AttrName.endsWith("fontbold"))
			{
				// Two entries: the label bold flag and the text bold flag, both driven by fontbold
				// when the specific names are unset. Underline and italic below follow the same
				// shape.
				lov = new EvaluatedAttributes[2];
				
				bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-bold", "fontbold"), false);
				lov[0] = new EvaluatedAttributes("fontbold", bLabelFontBold);
				
				//Textbox
				bTextFontBold = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-bold", "fontbold"), "false");
				lov[1] = new EvaluatedAttributes("textfont-bold", bTextFontBold);
			}
			else if(AttrName.endsWith("fontunderline"))
			{
				lov = new EvaluatedAttributes[2];
				
				bLabelFontUn = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-underline", "fontunderline"), false);
				lov[0] = new EvaluatedAttributes("fontunderline", bLabelFontUn);
				
				//Textbox
				bTextFontUn = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-underline", "fontunderline"), "false");
				lov[1] = new EvaluatedAttributes("textfont-underline", bTextFontUn);
			}
			else if(AttrName.endsWith("fontitalic"))
			{
				lov = new EvaluatedAttributes[2];
				
				bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-italic", "fontitalic"), false);
				lov[0] = new EvaluatedAttributes("fontitalic", bLabelFontItalic);
				
				//Textbox
				bTextFontItalic = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-italic", "fontitalic"), "false");
				lov[1] = new EvaluatedAttributes("textfont-italic", bTextFontItalic);
			}
			
			else if(AttrName.endsWith("fontname"))
			{
				lov = new EvaluatedAttributes[2];
				
				LabelFontName = XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfont-name", "fontname");
				lov[0] = new EvaluatedAttributes("fontname", LabelFontName);
				
				// The text font name is only returned to the caller and is not stored in a field.
				String sTextFontName = XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-name", "fontname");
				lov[1] = new EvaluatedAttributes("textfont-name", sTextFontName );
			}
			
			else if(AttrName.endsWith("fontsize"))
			{
				lov = new EvaluatedAttributes[2];
				
				nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "labelfontsize", "fontsize"), "8");
				lov[0] = new EvaluatedAttributes("fontsize", nLabelFontSize);
				
				/**Tamaño de la fuente del textbox**/
				nTextFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
				lov[1] = new EvaluatedAttributes("textfont-size", nTextFontSize);
			}
			
			else if(AttrName.endsWith("align"))
			{
				lov = new EvaluatedAttributes[2];
				
				// Label alignment defaults to "left" here, while both constructors default it to
				// "center".
				LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "label-align", "align"), "left");
				lov[0] = new EvaluatedAttributes("align", LabelAlign);
				
				// Text alignment defaults to an empty string, which leaves the choice to the
				// caller.
				TextAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-align", "align"), "");
				lov[1] = new EvaluatedAttributes("text-align", TextAlign );
			}			
			else if(AttrName.equals("img"))
			{
				lov = new EvaluatedAttributes[1];
				String sValue = XoneCSS.getPropertyWithPrefix(objItem, sProp, "img", sPrefix);
				
				lov[0] = new EvaluatedAttributes("img", sValue);
			}
			else if(AttrName.equals("img-sel"))
			{
				lov = new EvaluatedAttributes[1];
				
				String sValue = XoneCSS.getPropertyWithPrefix(objItem, sProp, "img-sel", sPrefix);
				lov[0] = new EvaluatedAttributes("img-sel", sValue);
			}
		}
		
		// Returns an array sized to the branch that ran: one, two or four entries, or null.
		return lov;
	}
	
	
	
}
