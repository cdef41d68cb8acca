package xone.runtime.core;

import android.os.Parcel;
import android.os.Parcelable;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.ParcelableUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;

import xone.interfaces.IRuntimeObject;
import xone.utils.StringUtils;

@ScriptAllowed
	public class XoneDataObject  implements IRuntimeObject, IXoneObject, Parcelable
{
	protected ConcurrentHashMap<String, CopyOnWriteArrayList<BaseFunction>> _eventsJavascript;
	protected ConcurrentHashMap<String, CopyOnWriteArrayList<String>> _eventsVbscript;
	protected boolean m_bReadOnly;
	protected long m_lObjectId;
	protected String m_strObjectId;
	private final int UNIQUE_ID;
	protected boolean m_bNewObject;
	protected ConcurrentHashMap<String, Object> m_lstNormalProperties;
	protected XoneObjectList m_lstOldValues;
	protected Vector<String> m_lstDirtyProperties;
	protected Vector<String> m_lstXlatProperties;
	protected Vector<String> m_lstDevelopedXlatProperties;
	protected boolean m_bPropagateDirty;
	protected Vector<LinkData> m_lstLinkItems;
	protected XoneObjectList m_lstVariables;
	protected Hashtable<String, XoneDataCollection> m_lstContents;
	protected Vector<String> m_lstDevelopingFields;
	protected Hashtable<String, String> m_lstCachedAttributes;
	private long mMapSysOrder;

	@Override
	@ScriptAllowed
	public String toString()
	{
		// Example: an object named Foo with hash 255 gives "Object.Foo.@ff".
		return "Object." + getName() + ".@" + Integer.toHexString(hashCode());
	}
	    
	/**
	 * Devuelve el valor de la propiedad FieldName convertido para su uso desde el script.
	 * @param FieldName El nombre de la propiedad a obtener
	 * @return El valor de la propiedad FieldName
	 */
    @ScriptAllowed
	public Object getValue(String FieldName) throws Exception
	{
		// The raw property value is converted before it is handed to script code.
		return TypeConverter.toJavascript(get(FieldName));
	}
	/**
	 * Establece el valor de la propiedad FieldName.
	 * @param field El nombre de la propiedad a establecer.
	 * @param value El nuevo valor de la propiedad
	 */
	@ScriptAllowed
	public void setValue(String field, Object value) throws Exception {
		// Script values are converted to Java types before they are stored.
		put(field, TypeConverter.toJava(value));
	}
	
	/**
	 *  Salva este objeto.
	 */
	@ScriptAllowed
	public boolean save() throws Exception {
		return Save();
	}
	/**
	 * Devuelve una colección hija de este objeto.
	 * @param FunctionParams Los parámetros que identifican la colección hija
	 * @return Colección hija del objeto actual
	 */
	@ScriptAllowed
	public Object contents(Object... FunctionParams)
	throws Exception {
		return WrapContents(FunctionParams); 
	}
	
	/**
	 * Devuelve una colección hija de este objeto.
	 * @param FunctionParams Los parámetros que identifican la colección hija
	 * @return Colección hija del objeto actual
	 */
	@ScriptAllowed
	public Object getContents(Object... FunctionParams)
	throws Exception {
		return WrapContents(FunctionParams); 
	}
	
	/**
	 * Borra este objeto.
	 */
	@ScriptAllowed
	public Object deleteObject(Object... FunctionParams)
	throws Exception {
		return DeleteObject(); 
	}
	/**
	 * Ejecuta un nodo sobre este objeto.
	 * @param FunctionParams Los parámetros de la ejecución del nodo
	 * @return Valor arbitrario que devuelve el nodo
	 */
	@ScriptAllowed
	public Object executeNode(Object... FunctionParams)
	throws Exception {
		return WrapExecuteNode(FunctionParams); 
	}

	@ScriptAllowed
	public Object fieldPropertyValue(Object... FunctionParams)
	throws Exception
	{
		String FunctionName = "fieldPropertyValue";
    	return WrapFieldPropertyValue(FunctionName, 2, FunctionParams); 
	}

	@ScriptAllowed
	public Object getFieldPropertyValue(Object... FunctionParams)
	throws Exception
	{
		String FunctionName = "getFieldPropertyValue";
    	return WrapFieldPropertyValue(FunctionName, 2, FunctionParams); 
	}
	
	@ScriptAllowed
	public Object setFieldPropertyValue(Object... FunctionParams)
	throws Exception
	{
		String FunctionName = "setFieldPropertyValue";
    	return WrapFieldPropertyValue(FunctionName, 1, FunctionParams); 
	}

@ScriptAllowed
public Object setOwnerCollection(Object... FunctionParams) throws XoneGenericException 
{
	    return WrapSetOwnerColl(FunctionParams);
}

private Object WrapBindFunction(Object[] FunctionParams) throws Exception
{ //bind vbscript
	CheckNullParameters("bind", FunctionParams);
	// Needs exactly three non-null parameters. Parameters 0 and 1 are passed to generateEventKey
	// in swapped order.
	CheckIncorrectParamCount("bind", FunctionParams, 3);
	if (_eventsVbscript == null)
		_eventsVbscript = new ConcurrentHashMap<>();
	String key = Utils.generateEventKey((String)FunctionParams[1],(String)FunctionParams[0]);
	CopyOnWriteArrayList<String> callBacks;
	if (!_eventsVbscript.containsKey(key))
	{
		callBacks = new CopyOnWriteArrayList<>();
		_eventsVbscript.put(key, callBacks);
	} else 
		callBacks = _eventsVbscript.get(key);
	// Duplicates are kept. Binding the same script twice to one key adds it twice.
	callBacks.add( (String)FunctionParams[2]); 	
	return true;
}

@ScriptAllowed
	/**
	 * Rellena un objeto desde un String o un JSONObject.
	 */
public XoneDataObject loadFromJson(Object... FunctionParams)throws Exception
{
	final String FunctionName = "loadFromJson";
	Utils.CheckNullParameters(FunctionName, FunctionParams);
	Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
	JSONObject jsonObject = null;
	String sJsonObject = "";

	// A JSONObject is used as given. Any other value is turned into a string and parsed, so
	// invalid JSON throws here.
	if(FunctionParams[0] instanceof JSONObject)
		jsonObject = (JSONObject) FunctionParams[0];
	else{
		sJsonObject = StringUtils.SafeToString(FunctionParams[0]);
		jsonObject = new JSONObject(sJsonObject);
	}
	
	loadFromJsonObject(this, jsonObject);
	
	// Returns this so calls can be chained from script.
	return this;
}

private void loadFromJsonObject(XoneDataObject dataObject, JSONObject jsonObject) throws Exception
{
	Iterator<String> iterator = jsonObject.keys();

	while(iterator.hasNext())
	{
		String sPropertyName = iterator.next();
		Object propertyValue = null;

		propertyValue = jsonObject.get(sPropertyName);

		// Arrays are read as child collections with the same name as the key. A missing collection
		// aborts the load, and earlier keys stay applied. Any other value, including a nested
		// JSONObject, is stored as a property.
		if(propertyValue instanceof JSONArray)
		{
			XoneDataCollection contentCollection = dataObject.Contents(sPropertyName);
			if(contentCollection == null)
				throw new Exception("loadFromJson(): Content collection " + sPropertyName +
						" not found");
			loadFromJsonArray(contentCollection, (JSONArray)propertyValue);
		}
		else
			dataObject.put(sPropertyName, propertyValue);
	}
}

private static void loadFromJsonArray(XoneDataCollection collection, JSONArray jsonArray) throws Exception
{
	for(int i=0; i< jsonArray.length(); i++)
	{
		XoneDataObject itemDataObject = new XoneDataObject(collection);
		Object rawItem = jsonArray.get(i);
		// Every array element must be a JSONObject, or this cast throws.
		JSONObject item = (JSONObject)rawItem;
		Iterator<String> iterator = item.keys();

		while(iterator.hasNext())
		{
			String sPropertyName = iterator.next();
			Object propertyValue = null;
			propertyValue = item.get(sPropertyName);

			if(propertyValue instanceof JSONArray)
			{
				XoneDataCollection contentCollection = itemDataObject.Contents(sPropertyName);
				if(contentCollection == null)
					throw new Exception("loadFromJson(): Content collection " + sPropertyName +
							" not found");
				// Recurses for arrays nested inside items, to any depth.
				loadFromJsonArray(contentCollection, (JSONArray)propertyValue);
			}
			else
				itemDataObject.put(sPropertyName, propertyValue);
		}
		// The item is added only after all its properties and children are filled, at index i. If
		// a later element fails, items already added remain in the collection.
		collection.AddItem(itemDataObject, i); 
	}
}


@ScriptAllowed
public void bind(Object... FunctionParams) throws Exception 
{ //bind javascript
	// Unlike the vbscript bind, parameters are not checked. Fewer than three, or a wrong type,
	// fails on the index or cast. Parameter 2 must be a BaseFunction.
	if (_eventsJavascript == null)
		_eventsJavascript = new ConcurrentHashMap<>();
	String key = Utils.generateEventKey((String)FunctionParams[1],(String)FunctionParams[0]);
	CopyOnWriteArrayList<BaseFunction> callBacks;
	if (!_eventsJavascript.containsKey(key))
	{
		callBacks = new CopyOnWriteArrayList<>();
		_eventsJavascript.put(key, callBacks);
	} else 
		callBacks = _eventsJavascript.get(key);
	callBacks.add((BaseFunction)FunctionParams[2]);
}


/**
 * Devuelve una copia de este objeto.
 * @param FunctionParams Si el primer parámetro es true, también se copia el id del objeto
 * @return Una copia de este objeto
 */
@ScriptAllowed
public XoneDataObject clone(Object... FunctionParams)
throws Exception {
	XoneDataObject object = null;
	
	if (FunctionParams != null && FunctionParams.length > 0) // Si se ha especificado el parámetro, puede valer true o false
	{
		// A value that does not parse as a boolean counts as false, so the id is not copied.
		boolean bClone = StringUtils.ParseBoolValue(StringUtils.SafeToString(FunctionParams[0]), false);
		object = Clone(bClone); 
	}
	else
		object = Clone(); 
	
	return object;
}


	@Override
	public int describeContents() {
		// No file descriptors are written, so 0.
		return 0;
	}
	
	
	
	private void readFromParcel(Parcel source) {
		// Expects exactly the three-element array written by writeToParcel. A shorter array makes
		// these reads throw.
		boolean[] bools = source.createBooleanArray();
		m_bNewObject = bools[0];
		m_bPropagateDirty = bools[1];
		m_bReadOnly = bools[2];
		m_lObjectId = source.readLong();
		m_strObjectId = source.readString();
		m_lstNormalProperties = (ConcurrentHashMap<String, Object>)
				ParcelableUtils.readValuesConcurrentMap(source, new ConcurrentHashMap<String,Object>());
		// Old values, link items, contents and cached attributes are not parcelled. They come back
		// empty, and mMapSysOrder is reset to -1.
		m_lstOldValues = new XoneObjectList();
		m_lstDirtyProperties = new Vector<String>(source.createStringArrayList());
		m_lstXlatProperties = new Vector<String>(source.createStringArrayList());
		m_lstDevelopedXlatProperties = new Vector<String>(source.createStringArrayList());
		m_lstLinkItems = new Vector<LinkData>();
		m_lstVariables = (XoneObjectList) source.readParcelable(XoneObjectList.class.getClassLoader());
		m_lstContents = new Hashtable<String, XoneDataCollection>();
		m_lstDevelopingFields = new Vector<String>(source.createStringArrayList());
		m_lstCachedAttributes = new Hashtable<String, String>();
		mMapSysOrder = -1;
		
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match readFromParcel field for field. The leading UNIQUE_ID int is not
		// read back there, so readFromParcel starts at the boolean array and expects that int
		// already consumed.
		dest.writeInt(UNIQUE_ID);
		// Fixed index order: 0 is m_bNewObject, 1 is m_bPropagateDirty, 2 is m_bReadOnly.
		// readFromParcel reads the same indexes.
		dest.writeBooleanArray(new boolean[] {m_bNewObject, m_bPropagateDirty, m_bReadOnly});
		dest.writeLong(m_lObjectId);
		dest.writeString(m_strObjectId);
		ParcelableUtils.writeValuesConcurrentMap(dest,flags,m_lstNormalProperties);
		dest.writeStringList(m_lstDirtyProperties);
		dest.writeStringList(m_lstXlatProperties);
		dest.writeStringList(m_lstDevelopedXlatProperties);
		dest.writeParcelable(m_lstVariables, flags);
		dest.writeStringList(m_lstDevelopingFields);
	}
	
	
	public void ClearCaches()
	{
		// Locks the table itself, so other code that locks the same table cannot interleave with
		// the clear.
		synchronized(m_lstCachedAttributes)
		{
			m_lstCachedAttributes.clear();
		}
		
	}

	
}
