/*
 * Exposes NFC operations to the app's script runtime and records each request in a private
 * shared-preferences file named by TAG, which the NFC activity reads when a tag is next
 * discovered. A call only arms a pending operation. The Classic read call stores the block list
 * and the callback node. The NDEF call stores the tag type and the node. The write call also
 * stores data for each entry and raises the CHECK flag last. ClearAllPendingOperations wipes every
 * stored key. Type information for the four functions is built in the constructor and looked up by
 * lower-case name.
 */
package com.pelvera.android.nfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;
import com.pelvera.interfaces.IXoneApp;

import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

public class XoneNFCRuntime implements IRuntimeObject{	
	/**
	 * Also the name of the preferences file, and the prefix of every stored key except NFCTYPE.
	 */
	public static final String TAG = "com.pelvera.nfc.ViewTag";
	/**
	 * "1" marks a pending write; the activity sets it back to "0" after a write succeeds.
	 */
	public static final String CHECK = TAG + ".check";
	public static final String CALLBACKNODE_TAG = TAG + ".CallBackNode";
	public static final String BLOCKS_TAG = TAG + ".blocks";
	public static final String DATA_TAG= TAG + ".data";
	/**
	 * Holds the class name of an android.nfc.tech type, which the activity compares to choose its
	 * read path.
	 */
	public static final String NFCTYPE = "com.pelvera.nfc.type";
	/**
	 * Bundle key under which the hex tag ID reaches the callback.
	 */
	public static final String TAG_ID_FIELD = "id";
	
	
	/**
	 * Output formats chosen by the '|' suffix of a block entry.
	 */
	public static final int STRING_FORMAT = 0;
	public static final int HEX_FORMAT = 1;
	public static final int BYTEARRAY_FORMAT = 2;
	
	private Context _context = null;
	
	private IXoneApp _app;
	private IScriptRuntime m_runtime;

	public XoneNFCRuntime(Context context, IXoneApp app) {
		this._context = context;
		_app = app;
		// The app object must also implement IScriptRuntime, or this cast throws
		// ClassCastException in the constructor.
		m_runtime = (IScriptRuntime)_app;
		
		this.CreateTypeInfoData();
	}
	
	/**
	 * commit saves synchronously, so the value is stored before the call returns; errors are
	 * printed and ignored.
	 */
	public static void setValue(Context context, String key, String strValue) {
		try {
			SharedPreferences preference = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			
			if (preference != null) {
				SharedPreferences.Editor edt = preference.edit();
				edt.putString(key, strValue);
				edt.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	/**
	 * The stored key is key + "." + index, so DATA_TAG with index 2 becomes
	 * "com.pelvera.nfc.ViewTag.data.2".
	 */
	public static void setValue(Context context, String key, String strValue, int index) {
		try {
			SharedPreferences preference = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			if (preference != null) {
				SharedPreferences.Editor edt = preference.edit();
				StringBuilder bld = new StringBuilder(key); 
				bld.append(".");
				bld.append(index);
				edt.putString(bld.toString(), strValue);
				edt.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}		

	/**
	 * Returns "" for a missing key or on any failure, never null, and callers rely on this when
	 * they compare.
	 */
	public static String getValue(Context context, String key) {
		String value = "";
		try {
			SharedPreferences preference = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			if (preference == null)
				return value;
			value = preference.getString(key, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Builds its key the same way as the indexed setValue, so DATA_TAG with index 0 reads
	 * "com.pelvera.nfc.ViewTag.data.0".
	 */
	public static String getValue(Context context, String key, int index) {
		String value = "";
		try {
			SharedPreferences preference = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			if (preference == null)
				return value;
			StringBuilder bld = new StringBuilder(key); 
			bld.append(".");
			bld.append(index);
			value = preference.getString(bld.toString(), "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
		
	
	private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;
	
	/**
	 * Keys are lower-cased names so that GetTypeInfo matches any casing; each holder lists the
	 * parameters that scripts pass, in order.
	 */
	private void CreateTypeInfoData()
	{
		m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo> ();
		XoneVBSTypeInfoHolder infoRead = new XoneVBSTypeInfoHolder ("ReadMiFareClassicAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
		infoRead.AddParam("ReadBlocks", 7, false);
		infoRead.AddParam("CallBackNode", 1, false);
		m_lstTypeInfoList.put(infoRead.getName().toLowerCase(), infoRead);

		XoneVBSTypeInfoHolder infoWrite = new XoneVBSTypeInfoHolder ("WriteMiFareClassicAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
		infoWrite.AddParam("WriteBlocks", 7, false);
		infoWrite.AddParam("WriteData", 7, false);
		infoWrite.AddParam("CallBackNode", 1, false);
		m_lstTypeInfoList.put(infoWrite.getName().toLowerCase(), infoWrite);

		XoneVBSTypeInfoHolder infoNDEFRead = new XoneVBSTypeInfoHolder ("ReadNDefMessageAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
		infoNDEFRead.AddParam("CallBackNode", 1, false);
		m_lstTypeInfoList.put(infoNDEFRead.getName().toLowerCase(), infoNDEFRead);

		XoneVBSTypeInfoHolder infoClearAll = new XoneVBSTypeInfoHolder ("ClearAllPendingOperations", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(infoClearAll.getName().toLowerCase(), infoClearAll);
	}   
	
	@Override
	public String getName() {
		return "NFCRuntime";
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	public IRuntimeScope getScope() {
        return (m_runtime == null)?
        		null:
        		m_runtime.getCurrentScope();
	}

	/**
	 * Dispatch ignores case, and an unknown name returns null. Exceptions from the wrappers are
	 * printed here and not passed on, so a script gets null, not an error.
	 */
	@Override
	public Object Invoke(String FunctionName, int FunctionType,
			Object[] FunctionParams) throws Exception {
		
		try {
			FunctionName = FunctionName.toLowerCase();
			if (FunctionName.equals("readmifareclassicasync"))
				return WrapReadMiFareClassicAsync(FunctionParams);
			else if (FunctionName.equals("readndefmessageasync"))
				return WrapReadNDefMessageAsync(FunctionParams);
			else if (FunctionName.equals("writemifareclassicasync"))
				return WrapWriteMiFareClassicAsync(FunctionParams);
			else if (FunctionName.equals("clearallpendingoperations"))
				return WrapClearAllPendingOperations();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Removes every key, CHECK, NFCTYPE and stored data included. With the blocks setting empty, a
	 * later tag is read by the Classic path and sends nothing until a new request is made.
	 */
	private Object WrapClearAllPendingOperations() {
		
		try {
			SharedPreferences preference = _context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			if (preference == null)
				return true;
			
			SharedPreferences.Editor e = preference.edit();
			// clear all values
			e.clear();
			e.commit();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		final String name = ElementName.toLowerCase();
        // Lower-cases the name to match the stored keys; an unknown name gives null.
        return m_lstTypeInfoList.containsKey(name)?
        		m_lstTypeInfoList.get(name) :
        		null;
	}
	
	@Override
	public Object GetPropertyManager(String PropertyName,
			Object[] PropertyParams) throws XoneScriptException {
		return null;
	}
    
	/**
	 * Takes the block list and the callback node. An IVariable's contents are joined with ';', so
	 * ["1(0,1)|hex", "2(0)"] is stored as "1(0,1)|hex;2(0)". Any other first argument stores
	 * "##ALL##". NFCTYPE is left unchanged, and with none stored the activity reads the tag as
	 * MIFARE Classic.
	 */
	private Object WrapReadMiFareClassicAsync(Object[] FunctionParams)
		throws Exception {

		try {
		        final String FunctionName = "ReadMiFareClassicAsync";
				Utils.CheckNullParameters(FunctionName, FunctionParams);
				Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
				
				Vector<Object> blocks = null;
				
				if (FunctionParams[0] instanceof IVariable) {
					IVariable v = (IVariable) FunctionParams[0];
					blocks = v.GetContents();
				}
				
				StringBuilder bld = new StringBuilder();
				if (blocks == null) {
					bld.append("##ALL##");
				} else {
					for (int i = 0; i < blocks.size(); i++) {
						if (bld.length() > 0)
							bld.append(";");
						bld.append(StringUtils.SafeToString(blocks.get(i)));
					}
				}
				XoneNFCRuntime.setValue(_context, BLOCKS_TAG, bld.toString());
	    					
				XoneNFCRuntime.setValue(_context, CALLBACKNODE_TAG, StringUtils.SafeToString(FunctionParams[1]));
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
	}
	
	/**
	 * The NDEF type is stored before the parameters are checked, so it changes even when the
	 * checks throw.
	 */
	private Object WrapReadNDefMessageAsync(Object[] FunctionParams)
			throws Exception {
		final String FunctionName = "ReadNDefMessageAsync";
		XoneNFCRuntime.setValue(_context, NFCTYPE, Ndef.class.getName());
		try {
			    
			Utils.CheckNullParameters(FunctionName, FunctionParams);
			Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
			
			XoneNFCRuntime.setValue(_context, CALLBACKNODE_TAG, StringUtils.SafeToString(FunctionParams[0]));
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
	}	
	
	/**
	 * Stores the type, the block list, the data for each entry and the node, and sets CHECK to "1"
	 * last, so the next tag is written to instead of read.
	 */
	private Object WrapWriteMiFareClassicAsync(Object[] FunctionParams)
			throws Exception {
		final String FunctionName = "ReadMiFareClassicAsync";
		XoneNFCRuntime.setValue(_context, NFCTYPE, MifareClassic.class.getName());
		try {
			    
			Utils.CheckNullParameters(FunctionName, FunctionParams);
			Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);
			
			Vector<Object> blocks = null;
			Vector<Object> data = null;
			
			if (FunctionParams[0] instanceof IVariable) {
				IVariable v = (IVariable) FunctionParams[0];
				blocks = v.GetContents();
			}

			if (FunctionParams[1] instanceof IVariable) {
				IVariable v = (IVariable) FunctionParams[1];
				data = v.GetContents();
			}
			
			StringBuilder bld = new StringBuilder();
			
			if (blocks == null) {
				bld.append("##ALL##");
			} else {
				for (int i = 0; i < blocks.size(); i++) {
					if (bld.length() > 0)
						bld.append(";");
					bld.append(StringUtils.SafeToString(blocks.get(i)));
				}
			}
			XoneNFCRuntime.setValue(_context, BLOCKS_TAG, bld.toString());
			
			// One data key is written for each block entry, and missing data becomes "". For
			// example, two entries with one data item store the item as data.0 and "" as data.1.
			// Data items beyond the block count are not stored.
			for (int i = 0; i < blocks.size(); i++) {
				if (data.size() > i)
					XoneNFCRuntime.setValue(_context, DATA_TAG, StringUtils.SafeToString(data.get(i)), i);
				else
					XoneNFCRuntime.setValue(_context, DATA_TAG, "", i);
			}

			XoneNFCRuntime.setValue(_context, CALLBACKNODE_TAG, StringUtils.SafeToString(FunctionParams[2]));
			XoneNFCRuntime.setValue(_context, XoneNFCRuntime.CHECK, "1");
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
	}	
	
}
