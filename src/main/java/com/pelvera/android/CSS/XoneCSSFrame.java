/*
 * Holds the visual settings of a frame: parent frame, alignment, colours, font flags, margins,
 * padding, size, border flags, corner radius and line-break flag. Apart from the fixed-default
 * constructor, each constructor reads these from the "frame" node properties of an object or
 * collection. Each lookup goes through XoneCSS.getPropertyWithPrefix and then a parser that
 * receives a literal default. The IXoneObject-with-mask constructor spreads its reads over three
 * jobs sharing the _count counter; the other constructors read everything on the calling thread.
 * updateAttribute later re-reads a single attribute, stores it in the matching field and returns
 * it to the caller.
 */
package com.pelvera.android.CSS;

import com.pelvera.absclass.EvaluatedAttributes;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import xone.utils.StringUtils;

/**
 * Every field is public and written directly by the constructors and updateAttribute. Different
 * constructors fill different subsets, so a field that a constructor skips keeps its Java default
 * (null, false or 0).
 */
public class XoneCSSFrame extends XoneCSSBaseObject
{
	/**
	 * Value of the "frame" attribute of the sProp node, read through the same prefix as the other
	 * properties; the first constructor takes it as a plain argument instead.
	 */
	public String ParentFrame;
	public boolean bFrameBox;
	public String Align;
	public String sBGColor;					// Color de Fondo
	public String sBordercolor;				// Color del Borde.

	public String sForecolor;				// Color de Fuente
	public boolean bFontBold;				// Fuente en Negrita.
	public boolean bFontUn;					// Fuente con subrayado
	/**
	 * Declared as Object, so the boolean values written here are stored boxed as Boolean.
	 */
	public Object bFontItalic;				// Fuente en Italics
	public boolean bShadow;					// Texto sombreado
	public Integer nFontSize;				// Tama#o de fuente

	public int borderWidth;					// Ancho del borde
	public int zorder;
	public String lMargin;					// Margen Izquierdo
	public String rMargin;					// Margen Derecho
	public String tMargin;					// Margen Superior
	public String bMargin;					// Margen Inferior

	public String lPadding;					// Espaciado Izquierdo
	public String rPadding;					// Espaciado Derecho
	public String tPadding;					// Espaciado Superior
	public String bPadding;					// Espaciado Inferior
	/**
	 * Only updateAttribute writes this field, and it sets it to the same string as
	 * imageBackground.
	 */
	public String sIMGBK;
	public String imageBackground;
	/**
	 * Kept as text, so it can hold "100%" from the defaults or whatever string the property lookup
	 * returns.
	 */
	public String width;
	public String height;

	public boolean bBorder;
	public boolean bBorderLeft;
	public boolean bBorderTop;
	public boolean bBorderRight;
	public boolean bBorderBottom;
	/**
	 * Derived value: it is true only when framebox is true and border is true, as computed in each
	 * reading constructor.
	 */
	public boolean bDrawBorder;
	public int nCornerRadius;
	public boolean newLine;



	/**
	 * Builds a frame from fixed defaults without reading any properties. It passes null for the
	 * thread pool and passes sProp where the other constructors pass the node's "frame" value.
	 */
	public XoneCSSFrame(final String sProp, final String parentFrame, final String sBackcolor, int nHeight)
			throws Exception
	{
		super(null, null, sProp, sProp);

		ParentFrame = parentFrame;
		bFrameBox = false;
		Align = "left";
		// An empty or absent back colour falls back to "#00000000", which in Android's #AARRGGBB
		// form has alpha 0.
		if (StringUtils.IsEmptyString(sBackcolor))
			sBGColor = "#00000000";
		else
			sBGColor = sBackcolor;

		sForecolor = "#FF000000";
		bFontBold = false;
		bFontUn = false;
		bFontItalic = false;
		bShadow = false;
		nFontSize = 8;

		borderWidth = 1;
		zorder = -1;

		lMargin = "0";
		rMargin = "0";
		tMargin = "0";
		bMargin = "0";

		lPadding = "0";
		rPadding = "0";
		tPadding = "0";
		bPadding = "0";

		imageBackground = null;
		width = "100%";
		height = "100%";
		// Only a positive height replaces "100%": nHeight 40 gives "40", while 0 or -5 keeps
		// "100%".
		if (nHeight > 0)
			height = String.valueOf(nHeight);

		bBorder = false;
		bBorderLeft = false;
		bBorderTop = false;
		bBorderRight = false;
		bBorderBottom = false;
		bDrawBorder = false;
		newLine = true;
	}

	/**
	 * Crea un XoneCSSFrame leyendo las propiedades definidas en Objitem.
	 *
	 * @param objItem Objeto al que son asociadas las propiedades
	 * @param sProp Nombre de la Propiedad a buscar
	 * @param mask 2 para usar el prefijo de grid
	 * @throws Exception Erro en Lectura de Propiedades
	 */

	public XoneCSSFrame(final IXoneObject objItem, final String sProp, final int mask)
            throws Exception
	{
		// The fourth argument to super is the value of the "frame" attribute on the sProp node,
		// taken from the object before any job runs.
		super (objItem.getOwnerApp().getThreadPool(), null, sProp, objItem.NodePropertyValue("frame", sProp, "frame"));
		// A mask of exactly 2 selects the "grid-" prefix; any other value, including 0 or 1, uses
		// no prefix. The same prefix is passed to every lookup below.
		String sPrefix = (mask == 2) ? "grid-" : "";
		// ParentFrame is read on the calling thread before the jobs are queued, so it does not
		// depend on when they run.
		ParentFrame = XoneCSS.getPropertyWithPrefix (objItem, "frame", sProp, "frame", sPrefix);

		// Las propiedades se leen en tres tareas; cada una decrementa el contador al terminar
		_count.set(3);

		// First job: reads framebox, alignment, background, foreground and border colours, border
		// width and z-order. Border width and z-order are parsed as integers with the fallbacks
		// "1" and "-1".
		addJob( new Runnable() {
			@Override
			public void run() {
				try
				{
					bFrameBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "framebox", sPrefix ), false);
					Align = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "align", sPrefix), "left");
					sBGColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "bgcolor", sPrefix), "#00000000");
					sForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "forecolor", sPrefix), "#FF000000");
					sBordercolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border-color", sPrefix), "#FF000000");
					borderWidth = XoneCSS.getIntegerValueFromMultiplesValues( XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border-width", sPrefix), "1");
					zorder = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "zorder", sPrefix), "-1");
				}
				catch (Exception ex)
				{
					// A failed lookup only prints the trace. Fields assigned before the failure
					// keep their new values, and the rest keep their Java defaults.
					ex.printStackTrace();
				}
				// The decrement sits after the try/catch, so this job lowers the counter even when
				// a lookup throws an Exception. The counter then still reaches zero after all
				// three jobs.
				_count.decrementAndGet();
			}
		});

		// Second job: reads the four margins and four paddings, each with "0" as the fallback,
		// then the background image.
		addJob( new Runnable() {
			@Override
			public void run()	{
				try
				{
					lMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "lmargin", sPrefix), "0");
					rMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "rmargin", sPrefix), "0");
					tMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "tmargin", sPrefix), "0");
					bMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "bmargin", sPrefix), "0");
					lPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "lpadding", sPrefix), "0");
					rPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "rpadding", sPrefix), "0");
					tPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "tpadding", sPrefix), "0");
					bPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "bpadding", sPrefix), "0");
					// The image name is taken as returned by the lookup, with no fallback string.
					imageBackground = XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "imgbk", sPrefix);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				_count.decrementAndGet();
			}
		});

		// Third job: reads the size, the border flags, the corner radius and the newline flag.
		addJob( new Runnable() {
			@Override
			public void run()	{
				try
				{
					// Width and height are stored raw, with no "100%" fallback as in the first
					// constructor.
					width = XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "width", sPrefix);
					height = XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "height", sPrefix);

					// Every border flag falls back to true, so borders are on unless the property
					// parses as false.
					bBorder = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border", sPrefix), true);
					bBorderLeft = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border-left", sPrefix), true);
					bBorderTop = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border-top", sPrefix), true);
					bBorderRight = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border-right", sPrefix), true);
					bBorderBottom = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border-bottom", sPrefix), true);
					// framebox is read again here, as bFrameBox is set by the first job. Since border defaults to
					// true, framebox alone decides unless border is set to false.
					bDrawBorder = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "framebox", sPrefix ), false) && bBorder;
					// The corner radius falls back to "0", meaning square corners unless the
					// property gives a number.
					nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border-corner-radius", sPrefix), "0");
					newLine = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "newline", sPrefix), true);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				_count.decrementAndGet();
			}
		});
		// Runs only after all three jobs have been handed to addJob. Code that needs the fields
		// set by the jobs relies on _count, which starts at 3 and drops to 0 once each job has
		// finished.
		cleanWorkers();
	}

	/**
	 * Same property names and empty prefix as the masked object constructor, but every read
	 * happens in order on the calling thread. Font fields, sBordercolor and sIMGBK are not read
	 * here.
	 */
	public XoneCSSFrame(final IXoneObject objItem, final String sProp) throws Exception	{

		super (objItem.getOwnerApp().getThreadPool(), null, sProp, objItem.NodePropertyValue("frame",
				sProp, "frame"));
		// The prefix is always "" here, so "grid-" properties are never consulted.
		ParentFrame = XoneCSS.getPropertyWithPrefix (objItem, "frame", sProp, "frame", "");
		bFrameBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "framebox", ""), false);
		Align = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "align", ""), "left");
		sBGColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "bgcolor", ""), "#00000000");
		sForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "forecolor", ""), "#FF000000");
		borderWidth = XoneCSS.getIntegerValueFromMultiplesValues( XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border-width", ""), "1");
		zorder = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "zorder", ""), "-1");
		lMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "lmargin", ""), "0");
		rMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "rmargin", ""), "0");
		tMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "tmargin", ""), "0");
		bMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "bmargin", ""), "0");
		lPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "lpadding", ""), "0");
		rPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "rpadding", ""), "0");
		tPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "tpadding", ""), "0");
		bPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "bpadding", ""), "0");
		imageBackground = XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "imgbk", "");
		width = XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "width", "");
		height = XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "height", "");

		bBorder = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border", ""), true);
		bBorderLeft = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border-left", ""), true);
		bBorderTop = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border-top", ""), true);
		bBorderRight = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border-right", ""), true);
		bBorderBottom = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border-bottom", ""), true);
		// Both inputs are already read on this thread, so bFrameBox can be reused. For example,
		// framebox "true" with border absent gives true && true, which is true.
		bDrawBorder = bFrameBox && bBorder;
		nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border-corner-radius", ""), "0");
		newLine = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "newline", ""), true);
	}

	/**
	 * Crea un XoneCSSFrame leyendo las propiedades definidas en Objitem.
	 *
	 * @param objItem Objeto al que son asociadas las propiedades
	 * @param sProp Nombre de la Propiedad a buscar
	 * @param mask 2 para usar el prefijo de grid
	 * @throws Exception Erro en Lectura de Propiedades
	 */

	public XoneCSSFrame(final IXoneCollection objItem, final String sProp, final int mask)
			throws Exception
	{
		// Collection variant: it reads the same layout properties plus font settings, but takes
		// border flags from the "text-border" names. It does not read zorder or border-color.
		super(objItem.getOwnerApp().getThreadPool(), null, sProp, objItem.NodePropertyValue("frame", sProp, "frame"));
		String sPrefix = "";
		// As in the object constructor, only mask 2 turns on the "grid-" prefix.
		if (mask == 2)
			sPrefix = "grid-";

        ParentFrame = XoneCSS.getPropertyWithPrefix (objItem, "frame", sProp, "frame", sPrefix);
		bFrameBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "framebox", sPrefix ), false);
		Align = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "align", sPrefix), "left");
		sBGColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "bgcolor", sPrefix), "#00000000");
		sForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "forecolor", sPrefix), "#FF000000");

		// Font flags come from "labelfont-" names and all default to false.
		bFontBold = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "labelfont-bold", sPrefix ), false);
		bFontUn = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "labelfont-underline", sPrefix), false);
		bFontItalic = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "labelfont-italic", sPrefix), false);
		bShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "labelshadow", sPrefix), false);
		// Both the labelfontsize and fontsize lookups are handed to the parser, with "8" as the
		// last fallback.
		nFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "labelfontsize", sPrefix), XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "fontsize", sPrefix), "8");
		borderWidth = XoneCSS.getIntegerValueFromMultiplesValues( XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border-width", sPrefix), "1");

		lMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "lmargin", sPrefix), "0");
		rMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "rmargin", sPrefix), "0");
		tMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "tmargin", sPrefix), "0");
		bMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "bmargin", sPrefix), "0");
		lPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "lpadding", sPrefix), "0");
		rPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "rpadding", sPrefix), "0");
		tPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "tpadding", sPrefix), "0");
		bPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "bpadding", sPrefix), "0");
		imageBackground = XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "imgbk", sPrefix);

		width = XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "width", sPrefix);
		height = XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "height", sPrefix);

		// The border flags use "text-border" property names here, unlike the "border" names in the
		// object constructors, and still default to true.
		bBorder = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "text-border", sPrefix), true);
		bBorderLeft = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "text-border-left", sPrefix), true);
		bBorderTop = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "text-border-top", sPrefix), true);
		bBorderRight = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "text-border-right", sPrefix), true);
		bBorderBottom = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "text-border-bottom", sPrefix), true);
		// Computed from bFrameBox read a few lines above, with the same rule as the other reading
		// constructors.
		bDrawBorder = bFrameBox && bBorder;
		nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "border-corner-radius", sPrefix), "0");
		newLine = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "newline", sPrefix), true);
	}

	/**
	 * Re-reads one attribute of an already built frame. It chooses the branch by the suffix of
	 * AttrName, updates that field, and returns a one-element array with the bare attribute name
	 * and the new value.
	 */
	@Override
	public EvaluatedAttributes[] updateAttribute(final IXoneObject objItem,
												 String sProp, String AttrName, final String sPrefix) {
		EvaluatedAttributes[] Res = null;
		// Strips everything up to and including the first "##". For example, "grp##main" becomes
		// "main"; a name without "##" is used unchanged.
		int n = sProp.indexOf("##");
		if (n >= 0)
			sProp = sProp.substring(n + 2);

		// The test uses endsWith, so prefixed names such as "grid-framebox" also match. The lookup
		// itself still uses the sPrefix argument, not the prefix found in AttrName.
		if (AttrName.endsWith("framebox"))
		{
			Res = new EvaluatedAttributes[1];
			Boolean b = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "framebox", sPrefix ), false);
			bFrameBox = b;
			// The result is labelled "framebox" whatever prefix AttrName carried.
			Res[0] = new EvaluatedAttributes("framebox", b);
		}
		else if (AttrName.endsWith("align"))
		{
			Res = new EvaluatedAttributes[1];
			// The same "left" fallback as the constructors; a name such as "text-align" would also
			// land in this branch.
			String s  = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame",sProp, "align", sPrefix), "left");
			Align = s;
			Res[0] = new EvaluatedAttributes("align", s);
		}
		else if (AttrName.endsWith("bgcolor"))
		{
			Res = new EvaluatedAttributes[1];
			// The transparent "#00000000" fallback matches the constructors.
			String s = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame",sProp, "bgcolor", sPrefix), "#00000000");
			sBGColor = s;
			Res[0] = new EvaluatedAttributes("bgcolor", s);
		}
		else if (AttrName.endsWith("imgbk"))
		{
			Res = new EvaluatedAttributes[1];
			// The fallback here is the empty string, so both image fields become "" rather than
			// null when no value is found.
			String s = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", sProp, "imgbk", sPrefix), "");
			sIMGBK = s;
			imageBackground = s;
			Res[0] = new EvaluatedAttributes("imgbk", s);
		}

		// Returns null when AttrName ends with none of the four handled suffixes. For example,
		// "width" returns null and no field changes, so callers must handle a null array.
		return Res;
	}
}
