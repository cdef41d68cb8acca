package com.pelvera.android.calendarcontent;

import android.graphics.Color;
import android.text.TextUtils;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.absclass.EvaluatedAttributes;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Style of a content calendar, read from the attributes of its prop: cell and selection colours,
 * borders, font sizes, the week day header, the date format and macro used to filter the records,
 * and how many pages the pager keeps aside.
 */
public class XoneCSSCalendar extends XoneCSSBaseObject {
	public String sDateFormat;
	public String sDateToMacro;
	public boolean bReplaceInLinkFilter;
	public int nOffPageLimit;

	public String sBGcolorSelected;
	public String sForecolorSelected;
	public String sCellBGcolor;
	public String sCellForecolor;
	public String sCellBorderColor;
	public int nFontSize;
	public int nBorderWidth;
	public int nBorderWidthSelected;
	public int nTheOtherMonthsColor;

	public String sWeekDaysAlign;
	public String sWeekDaysBGcolor;
	public String sWeekdaysForecolor;
	/** One colour per week day from Sunday, when weekdays-forecolor lists several. */
	public String[] sMultipleWeekDaysForecolor;
	public int nWeekDaysFontSize;
	public boolean bWeekDaysLongname;

	public XoneCSSCalendar(IXoneObject objItem, PropData prop) throws Exception {
		super(objItem.getOwnerApp().getThreadPool(), objItem, prop.getPropName(), 1);
		String sProp = prop.getPropName();

		sDateFormat = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "date-format"), "yyyy-MM-dd");
		sDateToMacro = objItem.FieldPropertyValue(sProp, "dateto-macro");
		bReplaceInLinkFilter = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "replace-in-linkfilter"), false);
		nOffPageLimit = NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "offpage-limit"), 1);

		sBGcolorSelected = objItem.FieldPropertyValue(sProp, "selected-bgcolor");
		sForecolorSelected = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "selected-forecolor"), "#0000FF");
		sCellBGcolor = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "cell-bgcolor"), "#483D8B,#6A5ACD");
		sCellForecolor = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "cell-forecolor"), "#FFFFFF");
		sCellBorderColor = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "cell-bordercolor"), "#000000");
		nFontSize = NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "fontsize"), 14);
		nBorderWidth = NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "border-width"), 1);
		nBorderWidthSelected = NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "border-width-selected"), 2);
		nTheOtherMonthsColor = UtilsColors.getintColor(objItem.FieldPropertyValue(sProp, "othermonths-color"), Color.DKGRAY);

		sWeekDaysAlign = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "weekdays-align"), "center");
		sWeekDaysBGcolor = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "weekdays-bgcolor"), "#00000000");
		String sWeekForecolor = objItem.FieldPropertyValue(sProp, "weekdays-forecolor");
		if (!TextUtils.isEmpty(sWeekForecolor) && sWeekForecolor.contains(",")) {
			sMultipleWeekDaysForecolor = sWeekForecolor.split(",");
			for (int i = 0; i < sMultipleWeekDaysForecolor.length; i++)
				sMultipleWeekDaysForecolor[i] = sMultipleWeekDaysForecolor[i].trim();
			sWeekdaysForecolor = sMultipleWeekDaysForecolor[0];
		} else {
			sWeekdaysForecolor = XoneCSS.getStringValueFromMultiplesValues(sWeekForecolor, "#FFFFFFFF");
		}
		nWeekDaysFontSize = NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "weekdays-fontsize"), 4);
		bWeekDaysLongname = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "weekdays-longname"), false);
	}

	/**
	 * The calendar style is read once, at creation; no attribute is evaluated again.
	 */
	@Override
	public EvaluatedAttributes[] updateAttribute(IXoneObject objItem, String sProp, String AttrName, String sPrefix) {
		return null;
	}
}
