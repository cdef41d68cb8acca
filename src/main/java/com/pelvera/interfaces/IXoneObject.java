/*
 * Declares a data object. Values are read with get, GetPropertyValue and raw field getters, and
 * written with put, putVariables and SetPropertyValue. It also gives access to child collections
 * by index or name, runs script through ExecuteNode, and offers saving and a dirty flag.
 */
package com.pelvera.interfaces;

import com.pelvera.layout.XoneEvalData;
import com.pelvera.xml.XmlNode;

import java.util.Hashtable;

public interface IXoneObject extends IXoneDataCommon {

    IXoneCollection Contents(int index) throws Exception;

    IXoneCollection Contents(String ContentName) throws Exception;

    Object get(String name) throws Exception;

    Object getOldItem(String FieldName);

    IXoneCollection getOwnerCollection();

    Hashtable<String, XoneEvalData> getFormulas();

    @Override
    IXoneApp getOwnerApp();

    Object GetPropertyValue(String Property) throws Exception;

    void SetPropertyValue(String Key, Object value) throws Exception;

    boolean ExecuteNode(XmlNode OnEvent, Object[] Params) throws Exception;

    boolean ExecuteNode(String cod) throws Exception;

    boolean ExecuteNode(String cod, Object[] Params) throws Exception;

    boolean Save() throws Exception;

    String PrepareSqlString(String Text) throws Exception;

    void SetFieldPropertyValue(String Field, String Property, String value) ;

    /**
     * This returns an int, while GetLong returns a long, so larger numbers must be read through
     * GetLong.
     */
    int GetRawNumberField(String colName) throws Exception;

    String GetRawStringField(String colName) throws Exception;

    long GetLong(String sTemp) throws Exception;

    long getId();

    double GetDblVal(String colName) throws Exception;

    String GetObjectIdString() throws Exception;

    void put(String name, long val) throws Exception;

    boolean FieldExists(String name) throws Exception;

    /**
     * An int or long argument binds to put(String, long) by widening before boxing is tried.
     * put(name, 5) therefore never reaches this Object form, while put(name, Integer.valueOf(5))
     * does.
     */
    void put(String name, Object obj) throws Exception;

    void putVariables(String name, Object obj);

    XmlNode GetNode(String NodeName);

    boolean getDirty();
}
