/*
 * Offers scripts two file operations, copying and deleting a file. They are reached by
 * case-insensitive name through Invoke, and GetTypeInfo describes their parameters. The object
 * reports the same name, FileSystemObject, as the full file-system object. Each operation first
 * rejects a null parameter array with -92113 and then acts only on the parameter counts it
 * recognises. The runtime is kept only to put the current script line into errors.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.interfaces.IScriptRuntime;

import java.io.File;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneGenericException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneFolderObject implements IRuntimeObject
{
	private IScriptRuntime m_runtime;

	public XoneFolderObject(Context context, IScriptRuntime _runtime)
	{
		this.m_runtime = _runtime;
	}

	public String getName()
	{
		return "FileSystemObject";
	}

	public String getDefaultMethod()
	{
		return null;
	}

	public IRuntimeScope getScope()
	{
		return null;
	}

	public Object Invoke(String FunctionName, int FunctionType,
			Object[] FunctionParams) throws Exception
	{
		if ("copyfile".compareToIgnoreCase(FunctionName) == 0)
			return InternalCopyFile(FunctionParams);
		if ("deletefile".compareToIgnoreCase(FunctionName) == 0)
			return InternalDeleteFile(FunctionParams);
		// Names other than copyfile and deletefile return null instead of raising an error.
		return null;
	}

	/**
	 * Copies only with two or three parameters. A missing source, or any other count, returns null
	 * silently, and so does an existing destination when the third parameter (overwrite) is false.
	 */
	private static Object InternalCopyFile(Object[] FunctionParams)
			throws Exception
	{
		CheckNullParameters("CopyFile", FunctionParams);
		String destPath;
		switch (FunctionParams.length)
		{
		case 3:
		case 2:
			String sourcePath = StringUtils.SafeToString(FunctionParams[0]);
			destPath = StringUtils.SafeToString(FunctionParams[1]);
			File fSource = new File(sourcePath);
			if (fSource.exists())
			{
				File fDest = new File(destPath);
				// Example: (a, b) always calls copyFile; (a, b, False) skips when b already
				// exists; (a, b, True) copies over it.
				if (FunctionParams.length < 3 || !fDest.exists() || NumberUtils.SafeToBool(FunctionParams[2], true))
					com.pelvera.android.utils.Utils.copyFile(fSource, fDest);
			}
			break;
		}
		return null;
	}

	/**
	 * One or two parameters delete; other counts fall through and do nothing. A missing file
	 * raises -2 at the current script line.
	 */
	private Object InternalDeleteFile(Object[] FunctionParams) throws Exception
	{
		CheckNullParameters("DeleteFile", FunctionParams);
		switch (FunctionParams.length)
		{
		case 2:
		case 1:
			String sourcePath = StringUtils.SafeToString(FunctionParams[0]);
			File fSource = new File(sourcePath);
			if (!fSource.exists())
			{
				throw new XoneScriptException("File Not Found", -2,
						m_runtime.getCurrentCodeLine());
			}
			// No break follows, but this is the last case, so control simply leaves the switch.
			fSource.delete();
		}
		return null;
	}

	public IRuntimeTypeInfo GetTypeInfo(String ElementName)
	{
		XoneVBSTypeInfoHolder ti = null;

		if ("copyfile".compareToIgnoreCase(ElementName) == 0)
		{
			ti = new XoneVBSTypeInfoHolder("CopyFile",
					RuntimeTypeInfoType.RTTI_FUNCTION);
			ti.AddParam("source", 1, false);
			ti.AddParam("destination", 1, false);
			ti.AddParam("overwrite", 6, true);
		}
		// This is not an else-if, but the two names differ, so at most one branch fills ti.
		if ("deletefile".compareToIgnoreCase(ElementName) == 0)
		{
			ti = new XoneVBSTypeInfoHolder("DeleteFile",
					RuntimeTypeInfoType.RTTI_FUNCTION);
			ti.AddParam("filespec", 1, false);
			ti.AddParam("force", 6, true);
		}
		return ti;
	}

	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams)
			throws XoneScriptException
	{
		return null;
	}

	private static void CheckNullParameters(String FunctionName,
			Object[] FunctionParams) throws Exception
	{
		// A null array raises -92113 before either operation reads its length.
		if (FunctionParams == null)
			throw new XoneGenericException(-92113,
					"Error de ejecución. Faltan parámetros para '"
							+ FunctionName + "'");
	}
}
