/*
 * Builds the ordered list of PropData entries that says which collection properties a list or grid
 * row shows, and at what line and position. It also measures how tall a ListView must be to show
 * its rows without scrolling. getListNodes takes one of two paths. When any prop node is marked
 * listview-visible, line and position come from the listview-line and listview-position attributes
 * and the result is sorted. Otherwise every property is scanned in order, filtered by a visibility
 * mask, and lines are laid out from newline flags. Both paths can keep only properties whose given
 * attribute matches a wanted value.
 */
package com.pelvera.list;

import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.properties.PropData;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.Collections;

import xone.utils.StringUtils;

public class CollectionViewUtils {

	/**
	 * Calls the full overload with no attribute filter, so every property that passes the path's
	 * own visibility test is kept.
	 */
	public static ArrayList<PropData> getListNodes(IXoneCollection coll, int mask) {
		return getListNodes(coll, mask,null, null, null);
	}

	/**
	 * Returns null instead of throwing when any step fails, for example when Integer.decode cannot
	 * parse a visibility string, so callers must check for null. With AttrName set, a property is
	 * kept when its value equals attrValue, or when it has no value and attrValue equals
	 * attrDefault. Properties without the attribute therefore count as having the default.
	 */
	public static ArrayList<PropData> getListNodes(IXoneCollection coll, int mask, String AttrName, String attrValue, String attrDefault) {
		ArrayList<PropData> sNames;
		try {
			Integer nLastLine = 0;
			Integer nPosition = 0;
			sNames = new ArrayList<PropData>();

			XmlNodeList list = coll.getProperties().SelectNodes("prop",
					"listview-visible", "true", true);

			if (list.count() > 0) {
				for (int i = 0; i < list.count(); i++) {
					String sPropName = list.get(i).getAttrValue("name");
					String sLine = coll.FieldPropertyValue(sPropName,
							"listview-line");
					Integer nLine = parseIntOrDefault(sLine,nLastLine);
					nLastLine++;

					// A missing or bad listview-position defaults to 1.
					nPosition = parseIntOrDefault(coll.FieldPropertyValue(
							sPropName, "listview-position"),1);
					
					if (AttrName != null)
					{ 
						String sAttrRealValue = coll.FieldPropertyValue(sPropName, AttrName);

						if (StringUtils.StringsAreEqual(attrValue, sAttrRealValue) ||
								(StringUtils.IsEmptyString(sAttrRealValue) && StringUtils.StringsAreEqual(attrValue, attrDefault)))
						{				
							sNames.add(new PropData(sPropName, coll.PropertyTitle(sPropName),
									nLine, nPosition));
						}
					}
					else
					{
						sNames.add(new PropData(sPropName, coll.PropertyTitle(sPropName),
								nLine, nPosition));						
					}
				}

				// The final order comes from PropData's own comparison, not from the order of the
				// XML nodes.
				Collections.sort(sNames);
			} else {
				// Positions in this path start at 1.
				nPosition++;
				Boolean bFirstProp = true;
				
				// The scan runs only in four cases: no filter is given, no wanted value is given,
				// the wanted value equals the default (so unmarked properties can match), or at
				// least one prop node carries the wanted value. Otherwise the empty list is
				// returned.
				if (TextUtils.isEmpty(AttrName) || TextUtils.isEmpty(attrValue) || TextUtils.equals(attrValue, attrDefault)
						|| coll.getProperties().SelectSingleNode("prop", AttrName, attrValue) != null){
					int nProps = coll.getPropertyCount();
					for (int i = 0; i < nProps; i++) {
						String sPropName = coll.PropertyName(i);

						// Integer.decode accepts decimal and 0x hex strings. The property passes
						// when its visibility bits share any bit with mask.
						if ((Integer.decode(coll.PropVisibility(sPropName)) & mask) != 0) {
							Boolean bAddProp = AttrName == null;

							if (!bAddProp){
								String sAttrRealValue = coll.FieldPropertyValue(sPropName, AttrName);
								bAddProp = (StringUtils.StringsAreEqual(attrValue, sAttrRealValue) ||
										(StringUtils.IsEmptyString(sAttrRealValue) && StringUtils.StringsAreEqual(attrValue, attrDefault)));
							}

							if (bAddProp) {
								Boolean bNewLine;
								// For the list-visible mask, XoneCSS combines grid-newline with
								// newline. A missing value parses to true, so each property starts
								// a new line unless it says otherwise.
								if (mask == Utils.MASK_LIST_VISIBLE) {
									bNewLine = StringUtils.ParseBoolValue(XoneCSS
											.getStringValueFromMultiplesValues(
													coll.FieldPropertyValue(sPropName,
															"grid-newline"),
													coll.FieldPropertyValue(sPropName,
															"newline")), true);
								} else {
									bNewLine = StringUtils.ParseBoolValue(
											coll.FieldPropertyValue(sPropName, "newline"), true);
								}

								if (bNewLine || bFirstProp) {
									nLastLine++;
								} else {
									nPosition++;
								}

								sNames.add(new PropData(sPropName,
										coll.PropertyTitle(sPropName), nLastLine, nPosition));
								bFirstProp = false;

							}

						}
					}
				}
			}

		} catch (Exception e) {
			sNames = null;
		}

		return sNames;
	}

	// Parses an integer attribute value, falling back to the default when missing or malformed
	private static Integer parseIntOrDefault(String sValue, Integer nDefault) {
		try {
			// trim lets padded values such as " 3 " parse. A null value throws inside the try and
			// also yields the default.
			return Integer.valueOf(sValue.trim());
		} catch (Exception e) {
			return nDefault;
		}
	}
	

	public static int getListViewHeightBasedOnChildren(ListView listView) {
		return getListViewHeightBasedOnChildren(listView, -1);
	}
	
	/**
	 * A lines value of -1 means all rows, and a count above the adapter's is clamped to that
	 * count. Returns 0 when there is no adapter or when any step throws.
	 */
	public static int getListViewHeightBasedOnChildren(ListView listView, int lines) {
		int nResult = 0;
		try {
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter != null) {
				if (lines == -1 || lines > listAdapter.getCount())
					lines = listAdapter.getCount();

				int nTotalHeight = 0;
				for (int i = 0; i < lines; i++) {
					// Each row view is built fresh, with no view to recycle. measure(0, 0) uses
					// unspecified specs, so the height summed is the row's natural content height,
					// not bounded by the list's width.
					View listItem = listAdapter.getView(i, null, listView);
					listItem.measure(0, 0);
					nTotalHeight += listItem.getMeasuredHeight();
				}
				
				int dividerHeight = listView.getDividerHeight();
				// Dividers sit only between rows. Example: 3 rows of 40 px with a 2 px divider
				// give 120 + 2 × 2 = 124. Zero rows give 0.
				nResult = nTotalHeight + (dividerHeight * Math.max(lines - 1, 0));
			}
		} catch (Exception ex) {
		}
		return nResult;
	}
}
