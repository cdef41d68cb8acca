/*
 * Slide picker that lists the records of a mapped collection linked from a field and preselects
 * the one whose id the linked field holds. The constructor builds its content once through
 * createMapSlideItem, which reads the field's linkedfield, linkedto, mapcol, mapfld and filter
 * properties. It then applies the filter to the collection, refills _list through populateList and
 * feeds the list to a Gallery adapter. populateList applies macros, clears the collection and
 * browses it, returning the index of the matching record. Item clicks are handed to the hosting
 * EditView together with the data object and property name.
 */
package com.pelvera.android.framework.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.controls.dataloaders.XoneSlideListAdapter;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.ArrayList;
import java.util.List;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class XoneSlideControl extends LinearLayout {

    private xoneApp _app;
    private XoneDataObject _objItem;
    private List<PropData> _listPropData;
    private List<ListItemProperties> _list;
    private Context _context;
    private String[] _macros;

    public XoneSlideControl(final Context context, xoneApp app, final XoneDataObject objItem, final String sProp, final Boolean bDisableEdit) {
        super(context);
        _context = context;
        _objItem = objItem;
        this._app = app;

        addView(createMapSlideItem(context, objItem, sProp, bDisableEdit));
    }

    private View createMapSlideItem(Context context, XoneDataObject objItem, final String sProp, final Boolean bDisableEdit) {
        // Without a data object no view is built and null is returned to the constructor.
        if (objItem == null) {
            return null;
        }
        LinearLayout linearlayout = null;

        try {
            // disablevisible is evaluated as a formula against the object; true hides the whole
            // slide layout at the end.
            Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
            if (!bDisableEdit) {
                ControlsUtils.getDisableEdit(objItem, sProp);
            }

            String sStyle = objItem.FieldPropertyValue(sProp, "slide-orientation");
            // A missing slide-orientation defaults to horizontal; only horizontal adds a Gallery,
            // and any other value leaves the layout empty with vertical orientation.
            if (TextUtils.isEmpty(sStyle)) {
                sStyle = "horizontal";
            }
            linearlayout = new LinearLayout(context);

            String sLinkedField = _objItem.FieldPropertyValue(sProp, "linkedfield");
            String sLinkedTo = _objItem.FieldPropertyValue(sProp, "linkedto");
            // Each incomplete configuration returns the empty layout instead of null, so the
            // control still gets a child.
            if (StringUtils.IsEmptyString(sLinkedField) || StringUtils.IsEmptyString(sLinkedTo)) {
                return linearlayout;
            }

            String sMapCol = _objItem.FieldPropertyValue(sLinkedTo, "mapcol");
            String sMapFld = _objItem.FieldPropertyValue(sLinkedTo, "mapfld");
            String sFilter = _objItem.FieldPropertyValue(sLinkedTo, "filter", false);

            if (StringUtils.IsEmptyString(sMapCol) || StringUtils.IsEmptyString(sMapFld)) {
                return linearlayout;
            }

            // The linked field's value is the id of the record to preselect.
            long nID = objItem.GetLong(sLinkedTo);

            final XoneDataCollection coll = objItem.getOwnerCollection().getOwnerApp().GetCollection(sMapCol);

            if (coll == null) {
                return linearlayout;
            }

            // The filter is set on every build, which clears an earlier filter when none is
            // configured.
            if (!StringUtils.IsEmptyString(sFilter)) {
                coll.setFilter(objItem.PrepareSqlString(sFilter));
            } else {
                coll.setFilter(null);
            }

            if (_list == null) {
                _list = new ArrayList<ListItemProperties>();
            } else {
                _list.clear();
            }

            _listPropData = CollectionViewUtils.getListNodes(coll, Utils.MASK_DROPDOWN_VISIBLE);

            // -1 when the collection cannot be loaded; 0 when it loads but no record matches.
            int position = populateList(coll, _listPropData, nID);

            if (sStyle.equals("horizontal")) {
                linearlayout.setOrientation(LinearLayout.HORIZONTAL);
                Gallery gallery = new Gallery(context);
                gallery.setBackgroundColor(Color.TRANSPARENT);

                XoneSlideListAdapter adapter = new XoneSlideListAdapter(context, _app, coll, _list, _listPropData, position);
                gallery.setAdapter(adapter);
                gallery.setSelection(position, true);

                // The adapter highlight is set only for a valid position, while the gallery
                // selection above is requested regardless.
                if (position >= 0) {
                    adapter.setSelectedItem(position);
                }

                // context must be an EditView, since the click is forwarded by casting it.
                gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ((EditView) context).selectSlideItem((BaseAdapter) parent.getAdapter(), _objItem, sProp, position);
                    }
                });
                linearlayout.addView(gallery, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            } else {
                linearlayout.setOrientation(LinearLayout.VERTICAL);
            }

            if (bDisableVisible) {
                linearlayout.setVisibility(GONE);
            } else {
                linearlayout.setVisibility(VISIBLE);
            }

        } catch (Exception e) {
            // Any failure prints the trace and returns the layout built so far, which is still
            // null if the failure came before it was created.
            e.printStackTrace();
        }

        return linearlayout;
    }

    /**
     * Walks at most 100 records from the start of the browse, wrapping each in a
     * ListItemProperties. It returns the index of the record whose id equals nID, the last one if
     * ids repeat, or 0 if none match. E.g. ids 5, 7, 9 with nID 7 give 1.
     */
    private int loadItemsWithStartbrowse(XoneDataCollection coll, List<PropData> properties, long nID) throws Exception {
        int nRet = 0;
        coll.StartBrowse();
        try {
            for (int i = 0; coll.getCurrentItem() != null && i < 100; i++) {
                if (nID == coll.getCurrentItem().getId()) {
                    nRet = i;
                }
                _list.add(new ListItemProperties(_context, coll.getCurrentItem(), properties, 2));
                coll.MoveNext();
            }
        } finally {
            // EndBrowse in finally pairs with StartBrowse even when loading throws.
            coll.EndBrowse();
        }

        return nRet;
    }

    private int populateList(XoneDataCollection coll, List<PropData> properties, long nID) {

        int nRet = -1;

        if (coll == null) {
            _list.clear();
        } else {

            try {
                if (_list != null) {
                    _list.clear();
                }
                // Macros are applied before the collection is cleared and browsed again, so the
                // reload uses them.
                EvaluateMacros(_objItem, coll, _macros);
                coll.Clear();

                nRet = loadItemsWithStartbrowse(coll, properties, nID);
            }
            catch (Exception ex) {
                // The app's own error description is preferred over the exception message when one
                // is set.
                if (_app.appData() != null && _app.appData().getError() != null && !TextUtils.isEmpty(_app.appData().getError().getDescription())) {
                    _app.ShowMessageBox(-1, "Error", _app.appData().getError().getDescription(), "##DEFAULT##", "##DEFAULT##", 1);
                } else {
                    _app.ShowMessageBox(-1, "Error", ex.getMessage(), "##DEFAULT##", "##DEFAULT##", 1);
                }
            }
        }

        return nRet;
    }

    /**
     * Each entry has the form NAME(VALUE). A value is run through PrepareSqlString against the
     * object, an entry without one sets the macro to null, and empty entries are skipped. E.g.
     * M1(abc) sets M1 from abc, while M1 or M1() sets M1 to null.
     */
    private static void EvaluateMacros(XoneDataObject objItem, XoneDataCollection coll, String scolMacros[]) {
        if (scolMacros == null || scolMacros.length <= 0) {
            return;
        }
        try {
            for (int i = 0; i < scolMacros.length; i++) {
                String sMacro = getMacroName(scolMacros[i]);
                String sValue = getMacroValue(scolMacros[i]);

                if (sMacro != null && sValue != null) {
                    coll.setMacro(sMacro, objItem.PrepareSqlString(sValue));
                } else if (sMacro != null) {
                    coll.setMacro(sMacro, sValue);
                }
            }
        } catch (Exception e) {
            // One failing entry stops the remaining ones, and the error is only printed.
            System.out.print("Error: " + e.getMessage());
        }
    }

    /**
     * Text between the first '(' and the last ')', or to the end when no ')' follows; null when
     * there is no '(' or nothing in between. E.g. A(x gives x.
     */
    private static String getMacroValue(String sMacro) {
        String sRet = null;
        try {
            int iFind = sMacro.indexOf("(");
            if (iFind >= 0) {
                int iFindF = sMacro.lastIndexOf(")");
                if (iFindF < 0) {
                    iFindF = sMacro.length();
                }

                if (iFind + 1 < iFindF) {
                    sRet = sMacro.substring(iFind + 1, iFindF);
                }
            }
        } catch (Exception e) {
        }

        return sRet;
    }

    /**
     * Text before the first '(', or the whole string when there is none; empty input gives null.
     */
    private static String getMacroName(String sMacro) {
        try {
            if (TextUtils.isEmpty(sMacro)) {
                sMacro = null;
            } else {
                int iFind = sMacro.indexOf("(");
                if (iFind >= 0) {

                    if (iFind >= sMacro.length()) {
                        sMacro = null;
                    } else {
                        sMacro = sMacro.substring(0, iFind);
                    }
                }
            }
        } catch (Exception e) {
            sMacro = null;
        }
        return sMacro;
    }
}
