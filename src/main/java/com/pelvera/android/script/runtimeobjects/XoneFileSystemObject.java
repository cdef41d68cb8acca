/*
 * Exposes file operations to scripts under the name FileSystemObject: copying, moving, deleting
 * and listing files, reading a file's size or modification time, and creating or removing folders.
 * Scripts reach them either by name through Invoke, which matches case-insensitively, or through
 * the @ScriptAllowed varargs methods at the end, and both routes call the same private Internal*
 * methods. GetTypeInfo describes the parameters for each name that Invoke accepts. The only state
 * is the listing cursor that Dir keeps between calls, so the Dir calls on one instance form a
 * sequence.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.annotations.ScriptAllowed;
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

@ScriptAllowed
public class XoneFileSystemObject implements IRuntimeObject
{
	/**
	 * Used only to put the current script line into XoneScriptException errors.
	 */
	private IScriptRuntime m_runtime;
	/**
	 * Index into _fileList of the entry Dir returned last; it is reset to 0 whenever Dir lists a
	 * new folder.
	 */
	private int _currentFile;
	/**
	 * Entry names from the last folder Dir listed, or null after Dir was given a plain file; each
	 * parameterless Dir steps forward through it.
	 */
	private String[] _fileList;

	/**
	 * The context is not kept; only the runtime is stored.
	 */
	public XoneFileSystemObject(Context context, IScriptRuntime _runtime)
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
		// Names match regardless of case, so CopyFile and copyfile both copy; filecopy is an alias
		// of copyfile, and kill of deletefile.
		if ("copyfile".compareToIgnoreCase(FunctionName) == 0
				|| "filecopy".compareToIgnoreCase(FunctionName) == 0)
			return InternalCopyFile(FunctionParams);
		else if ("movefile".compareToIgnoreCase(FunctionName) == 0)
			return InternalMoveFile(FunctionParams);
		else if ("deletefile".compareToIgnoreCase(FunctionName) == 0)
			return InternalDeleteFile(FunctionParams);
		else if ("kill".compareToIgnoreCase(FunctionName) == 0)
			return InternalDeleteFile(FunctionParams);
		else if ("dir".compareToIgnoreCase(FunctionName) == 0)
			return InternalDir(FunctionParams);
		else if ("filelen".compareToIgnoreCase(FunctionName) == 0)
			return InternalFileLen(FunctionParams);
		else if ("filedatetime".compareToIgnoreCase(FunctionName) == 0)
			return InternalFileDateTime(FunctionParams);
		else if ("rmdir".compareToIgnoreCase(FunctionName) == 0)
			return InternalRemoveDirectory(FunctionParams);
		else if ("mkdir".compareToIgnoreCase(FunctionName) == 0)
			return InternalMakeDirectory(FunctionParams);
		// Any other name yields null rather than an error.
		return null;
	}

	private static Object InternalMakeDirectory(Object[] FunctionParams)
			throws Exception
	{
		CheckNullParameters("MkDir", FunctionParams);

		String sourcePath;
		// The switch has only a default branch, so just the first parameter is read and any extra
		// ones are ignored.
		switch (FunctionParams.length)
		{
		default:
			sourcePath = StringUtils.SafeToString(FunctionParams[0]);
			File fSource = new File(sourcePath);
			// mkdirs also creates missing parent folders; an existing path, whether a file or a
			// folder, is left as it is.
			if (!fSource.exists())
				fSource.mkdirs();
			break;
		}
		return null;
	}

	private static Object InternalRemoveDirectory(Object[] FunctionParams)
			throws Exception
	{
		CheckNullParameters("RmDir", FunctionParams);

		String sourcePath;
		switch (FunctionParams.length)
		{
		default:
			sourcePath = StringUtils.SafeToString(FunctionParams[0]);
			File fSource = new File(sourcePath);
			// File.delete only removes a folder when it is empty; its result is not reported, and
			// null is returned either way.
			if (fSource.exists())
				fSource.delete();
			break;
		}
		return null;
	}

	private static Object InternalFileDateTime(Object[] FunctionParams)
			throws Exception
	{
		CheckNullParameters("FileDateTime", FunctionParams);

		String sourcePath;
		switch (FunctionParams.length)
		{
		default:
			sourcePath = StringUtils.SafeToString(FunctionParams[0]);
			File fSource = new File(sourcePath);
			// lastModified is milliseconds since the epoch, boxed as a Long; a missing path falls
			// through and returns null.
			if (fSource.exists())
				return fSource.lastModified();
			break;
		}
		return null;
	}

	private static Object InternalMoveFile(Object[] FunctionParams)
			throws Exception
	{
		CheckNullParameters("CopyFile", FunctionParams);

		String sourcePath;
		// Only exactly two parameters move anything; any other count returns null without touching
		// files.
		switch (FunctionParams.length)
		{
		case 2:
			sourcePath = StringUtils.SafeToString(FunctionParams[0]);
			String destPath = StringUtils.SafeToString(FunctionParams[1]);
			File fSource = new File(sourcePath);
			if (fSource.exists())
			{
				File fDest = new File(destPath);
				// A move is a copy followed by deleting the source, so if copyFile throws, the
				// source stays in place.
				com.pelvera.android.utils.Utils.copyFile(fSource, fDest);
				fSource.delete();
			}
			break;
		}
		return null;
	}

	private Object InternalFileLen(Object[] FunctionParams) throws Exception
	{
		CheckNullParameters("FileLen", FunctionParams);
		// Exactly one parameter is required; any other count raises -92119.
		CheckIncorrectParamCount("FileLen", FunctionParams, 1);

		String strFilename = StringUtils.SafeToString(FunctionParams[0]);
		File f = new File(strFilename);
		// A missing file raises -1 instead of returning a length, so an existing empty file is the
		// only case that returns 0.
		if (!f.exists())
		{
			throw new XoneScriptException("File not found.", -1,
					m_runtime.getCurrentCodeLine());
		}
		return f.length();
	}

	/**
	 * Copies only when given two or three parameters; any other count returns null without copying.
	 * A missing source is skipped with no error, and so is an existing destination when the third
	 * parameter (overwrite) is false.
	 */
	private static Object InternalCopyFile(Object[] FunctionParams)
			throws Exception
	{
		CheckNullParameters("CopyFile", FunctionParams);

		String sourcePath;
		switch (FunctionParams.length)
		{
		case 2:
		case 3:
			sourcePath = StringUtils.SafeToString(FunctionParams[0]);
			String destPath = StringUtils.SafeToString(FunctionParams[1]);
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
	 * Unlike copy and move, a missing file is an error here (-2). Only a call with one or two
	 * parameters deletes; other counts do nothing.
	 */
	private Object InternalDeleteFile(Object[] FunctionParams) throws Exception
	{
		CheckNullParameters("DeleteFile", FunctionParams);

		String sourcePath;
		switch (FunctionParams.length)
		{
		case 1:
		case 2:
			sourcePath = StringUtils.SafeToString(FunctionParams[0]);
			File fSource = new File(sourcePath);
			if (!fSource.exists())
			{
				throw new XoneScriptException("File Not Found", -2,
						m_runtime.getCurrentCodeLine());
			}
			fSource.delete();
			break;
		}
		return null;
	}

	private Object InternalDir(Object[] FunctionParams) throws Exception
	{
		try
		{
			String result = "";
			// A null or empty parameter array continues the listing from the last Dir(path) call.
			if (FunctionParams == null || FunctionParams.length == 0)
			{
				if ((_fileList != null) && (_fileList.length != 0))
				{
					// Once the cursor sits on the last entry, every later call returns an empty
					// string and the cursor stays put. Example: for entries a, b, c, Dir(path)
					// gives a at index 0, then Dir() gives b (index 1), then c (index 2), and
					// after that only empty strings.
					if (_currentFile >= (_fileList.length - 1))
						result = "";
					else
					{
						_currentFile = (_currentFile + 1);
						result = _fileList[_currentFile];
					}
				}
				else
				{
					result = "";
				}
			}
			else
			{
				switch (FunctionParams.length)
				{
				// Two or more parameters return an empty string and leave the listing untouched.
				default:
					result = "";
					break;
				case 1:
					String sPath = (String) FunctionParams[0];
					// A null or empty path acts like a parameterless call and continues the
					// current listing.
					if (TextUtils.isEmpty(sPath))
					{
						if ((_fileList != null) && (_fileList.length != 0))
						{
							if (_currentFile >= (_fileList.length - 1))
								result = "";
							else
							{
								_currentFile = (_currentFile + 1);
								result = _fileList[_currentFile];
							}
						}
						else
						{
							result = "";
						}
					}
					else
					{
						File file = new File(sPath);
						// A path that does not exist raises -2, the same code used for a folder
						// that cannot be read.
						if (!file.exists())
						{
							throw new XoneScriptException(
									"Directory Not Found", -2, m_runtime.getCurrentCodeLine());
						}
						if (!file.isDirectory())
						{
							// A plain file clears the listing and yields its absolute path, so a
							// following parameterless Dir returns an empty string.
							_fileList = null;
							result = file.getAbsolutePath();
						}
						else
						{
							_currentFile = 0;
							// File.list returns bare entry names without the folder path, in no
							// guaranteed order, and null when the folder cannot be read.
							_fileList = file.list();
							if (_fileList == null)
							{
								throw new XoneScriptException(
										"Directory Not Readable", -2, m_runtime.getCurrentCodeLine());
							}
							// An empty folder yields an empty string, the same value that marks
							// the end of a listing.
							result = (_fileList.length > 0) ? _fileList[_currentFile]
									: "";
						}
					}
					break;
				}
			}

			return result;
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	public IRuntimeTypeInfo GetTypeInfo(String ElementName)
	{
		XoneVBSTypeInfoHolder ti = null;

		// Each branch describes one name that Invoke accepts; any other name returns null.
		if ("copyfile".compareToIgnoreCase(ElementName) == 0)
		{
			ti = new XoneVBSTypeInfoHolder("CopyFile",
					RuntimeTypeInfoType.RTTI_FUNCTION);
			ti.AddParam("source", 1, false);
			ti.AddParam("destination", 1, false);
			ti.AddParam("overwrite", 6, true);
		}
		else if ("deletefile".compareToIgnoreCase(ElementName) == 0)
		{
			ti = new XoneVBSTypeInfoHolder("DeleteFile",
					RuntimeTypeInfoType.RTTI_FUNCTION);
			ti.AddParam("filespec", 1, false);
			ti.AddParam("force", 6, true);
		}
		else if ("kill".compareToIgnoreCase(ElementName) == 0)
		{
			ti = new XoneVBSTypeInfoHolder("Kill",
					RuntimeTypeInfoType.RTTI_FUNCTION);
			ti.AddParam("filespec", 1, false);
		}
		else if ("dir".compareToIgnoreCase(ElementName) == 0)
		{
			ti = new XoneVBSTypeInfoHolder("Dir",
					RuntimeTypeInfoType.RTTI_FUNCTION);
			ti.AddParam("filespec", 1, true);
		}
		else if ("filelen".compareToIgnoreCase(ElementName) == 0)
		{
			ti = new XoneVBSTypeInfoHolder("FileLen",
					RuntimeTypeInfoType.RTTI_FUNCTION);
			ti.AddParam("filespec", 1, false);
		}
		// The other names Invoke serves, so scripts reach them too
		else if ("movefile".compareToIgnoreCase(ElementName) == 0
				|| "filecopy".compareToIgnoreCase(ElementName) == 0)
		{
			// The holder takes the name exactly as it was passed in, so its case follows the
			// caller's.
			ti = new XoneVBSTypeInfoHolder(ElementName, RuntimeTypeInfoType.RTTI_FUNCTION);
			ti.AddParam("source", 1, false);
			ti.AddParam("destination", 1, false);
		}
		else if ("filedatetime".compareToIgnoreCase(ElementName) == 0
				|| "mkdir".compareToIgnoreCase(ElementName) == 0
				|| "rmdir".compareToIgnoreCase(ElementName) == 0)
		{
			ti = new XoneVBSTypeInfoHolder(ElementName, RuntimeTypeInfoType.RTTI_FUNCTION);
			ti.AddParam("path", 1, false);
		}
		return ti;
	}

	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams)
			throws XoneScriptException
	{
		return null;
	}

	/**
	 * Reads FunctionParams.length, so callers must run CheckNullParameters first, as FileLen does.
	 */
	private static void CheckIncorrectParamCount(String FunctionName,
			Object[] FunctionParams, int ExpectedCount) throws Exception
	{
		if (FunctionParams.length != ExpectedCount)
		{
			throw new XoneGenericException(-92119, String.format(
					"Error de ejecución. Número incorrecto de parámetros para '%s'",
					new Object[]
					{ FunctionName }));
		}
	}

	private static void CheckNullParameters(String FunctionName,
			Object[] FunctionParams) throws Exception
	{
		// A null array raises -92113 before any length is read; Dir does not call this and handles
		// null itself.
		if (FunctionParams == null)
			throw new XoneGenericException(-92113,
					"Error de ejecución. Faltan parámetros para '"
							+ FunctionName + "'");
	}

	/**
	 * Copia un archivo
	 */
	@ScriptAllowed
	public Object copyFile(Object... FunctionParams) throws Exception
	{
		// Called from a script with no arguments, the varargs array is empty, so no copy happens
		// and null is returned.
		return InternalCopyFile(FunctionParams);
	}

	/**
	 * Borra un archivo por su nombre y ruta
	 */
	@ScriptAllowed
	public Object deleteFile(Object... FunctionParams) throws Exception
	{
		return InternalDeleteFile(FunctionParams);
	}

	/**
	 * Borra un archivo por su nombre y ruta
	 */
	@ScriptAllowed
	public Object kill(Object... FunctionParams) throws Exception
	{
		// Same behaviour as deleteFile; a missing file raises -2.
		return InternalDeleteFile(FunctionParams);
	}

	/**
	 * Devuelve un archivo de una ruta especificada
	 */
	@ScriptAllowed
	public Object dir(Object... FunctionParams) throws Exception
	{
		// Called with no arguments, it continues the listing held in _fileList.
		return InternalDir(FunctionParams);
	}

	/**
	 * Devuelve el tamaño de un archivo en Bytes
	 */
	@ScriptAllowed
	public Object fileLen(Object... FunctionParams) throws Exception
	{
		// Raises -92119 unless given exactly one argument.
		return InternalFileLen(FunctionParams);
	}
}
