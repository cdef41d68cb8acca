/*
 * Declares a collection of IXoneObject items. It offers a cursor with move calls and a current
 * item, lookup by position or by name, filters, link filters and sort, macros and formulas, and
 * property, group and XML-node metadata, along with load, save, delete and action execution.
 * Operations that move, load, save, delete or execute declare throws Exception; the filter, sort
 * and macro accessors do not.
 */
package com.pelvera.interfaces;

import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;

public interface IXoneCollection extends IXoneDataCommon {

    String variantToString(Object data, int dataType);

    int ObjectIndex(IXoneObject object);

    String getName();

    String getObjectName();

    XmlNode getProperties();

    boolean AddItem(Object oNuevo) throws Exception;

    IXoneObject getCurrentItem();

    long getCount();

    boolean MoveFirst() throws Exception;

    /**
     * get has int and long index forms, while getCount returns long. get(5) binds to the int form
     * and get(5L) to the long form.
     */
    IXoneObject get(int posicion);

    IXoneObject get(long posicion);

    /**
     * Unlike the index forms, the name-based get overloads declare throws Exception.
     */
    IXoneObject get(String szName) throws Exception;

    IXoneObject get(String szName, Object vval) throws Exception;

    boolean MoveNext() throws Exception;

    /**
     * MoveTo takes an int while getCount returns a long, so it cannot reach positions beyond
     * Integer.MAX_VALUE.
     */
    boolean MoveTo(int nRegistro) throws Exception;

    boolean MoveLast() throws Exception;

    boolean Clear();

    IXoneObject CreateObject() throws Exception;

    IXoneCollection CreateClone() throws Exception;

    String getMacro(String name);

    String getMacro(int nIndex);

    void setMacro(String name, String value);

    void setMacro(int nIndex, String value);

    void setFilter(String sql);

    String getFilter();

    String getLinkFilter();

    void setLinkFilter(String sql);

    int getPropertyCount() throws Exception;

    /**
     * Hashtable methods are synchronized, and put throws NullPointerException for a null key or
     * value.
     */
    Hashtable<String, IFormulaParser> getFormulas();

    IXoneObject getOwnerObject();

    String CollPropertyValue(String Prop) throws Exception;

    String GroupPropertyValue(String Group, String Prop) throws Exception;

    int FieldPropValueCount(String szFieldName, String szPropName) throws Exception;

    int getGroupCount();

    boolean LoadAll() throws Exception;

    boolean SaveAll() throws Exception;

    String PropertyName(int nProp) throws Exception;

    boolean FieldExists(String szFieldName) throws Exception;

    IXoneCollection getParentCollection() throws Exception;

    boolean ExecuteCollAction(String szAction) throws Exception;

    boolean ExecuteCollAction(String Action, String Params) throws Exception;

    boolean ExecuteCollAction(String Action, String Params, Object[] ExecParams) throws Exception;

    boolean ExecuteAction(String Action) throws Exception;

    boolean getFull();

    boolean AddFormula(String szFormula);

    boolean DeleteItem(int nIndex) throws Exception;

    /**
     * The int overload is chosen for any int argument. An ID held as a number must be turned into
     * a String to reach this form.
     */
    boolean DeleteItem(String szID) throws Exception;

    XmlNode GetNode(String NodeName, String AttrName, String AttrValue);

    XmlNode GetNode(String NodeName);

    XmlNodeList GetNodeList(String NodeName, String AttributeName, String AttributeValue);

    XmlNodeList GetNodeList(String NodeName);

    String EvaluateAllMacros(String Expression, boolean numeric) throws Exception;

    String getFixedUpdateObjectName();

    HashSet<String> getEvalutedAttributes();

    Collection<String> getAttrsEvents(String AttrName, String EventName);

    boolean NodeExists(String NodeName, String AttrName);

    XoneViewLayoutV2 getViewLayout();

    XmlNode getData();

    String getSort();

    boolean RemoveItem(String nombre);

    /**
     * This overload declares throws Exception while RemoveItem(String) declares none, so only
     * index callers must handle it.
     */
    boolean RemoveItem(int Index) throws Exception;

    boolean StartBrowse() throws Exception;

    boolean EndBrowse() throws Exception;

    void setSort(String sort);

    String Group(int index);

    String PropVisibility(String Property) throws Exception;

    boolean getHasXlatProperties();

    String getDevelopedFilter() throws Exception;

    String getDevelopedLinkFilter() throws Exception;
}
