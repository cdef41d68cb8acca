/*
 * Gives scripts a single file handle for line-, field- and byte-level reading and writing. Invoke
 * dispatches on a case-insensitive function name to private helpers that share one File, at most
 * one open stream, a lazily built reader and an end-of-file flag. Open must come first: it closes
 * whatever was open, resolves the name against the app's execution path, and opens the file for
 * writing in mode 2 or for reading in any other mode. Read helpers then need the input stream and
 * write helpers the output stream; Close and Delete release them. Most helper failures surface as
 * XoneScriptException carrying the current script line.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneGenericException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneFileObject implements IRuntimeObject {
	/**
	 * Built over _inputstream by the line-reading helpers and cleared together with the streams.
	 */
	private BufferedReader _reader;
	private FileInputStream _inputstream;
	private FileOutputStream _outputstream;
	/**
	 * Set by Open and kept after Close, so LOF, DateCreated and Delete still act on the last
	 * opened file.
	 */
	private File _file;
	private Context _context;
	private IScriptRuntime m_runtime;
	/**
	 * Set by Open when the file is empty, updated by each read and reset to false by closeStreams.
	 */
	private boolean _eof;

	public XoneFileObject(Context c, IScriptRuntime iRuntime) {
		_context = c;
		m_runtime = iRuntime;
		_eof = false;
	}
	
	@Override
	public String getName() {
		return "File";
	}

	@Override
	public String getDefaultMethod() {
		return null;
	}

	@Override
	public IRuntimeScope getScope() {
		return null;
	}

	@Override
	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams)
			throws Exception {
		// An unknown name returns null instead of raising an error. FunctionType is never
		// consulted.
		if ("datecreated".compareToIgnoreCase(FunctionName) == 0) return InternalDateCreated();
		if ("open".compareToIgnoreCase(FunctionName) == 0) return InternalOpenFile(FunctionParams);		
		if ("lineprint".compareToIgnoreCase(FunctionName) == 0) return InternalLinePrint(FunctionParams);		
		if ("put".compareToIgnoreCase(FunctionName) == 0) return InternalPut(FunctionParams);		
		if ("writefields".compareToIgnoreCase(FunctionName) == 0) return InternalWriteFields(FunctionParams);		
		if ("lineinputstring".compareToIgnoreCase(FunctionName) == 0) return InternalLineInputString();		
		if ("input".compareToIgnoreCase(FunctionName) == 0) return InternalInput(FunctionParams);		
		if ("inputb".compareToIgnoreCase(FunctionName) == 0) return InternalInputB(FunctionParams);		
		if ("inputfields".compareToIgnoreCase(FunctionName) == 0) return Internalinputfields(FunctionParams);		
		if ("close".compareToIgnoreCase(FunctionName) == 0) return InternalCloseFile();		
		if ("delete".compareToIgnoreCase(FunctionName) == 0) return InternalDeleteFile();		
		if ("datelastaccessed".compareToIgnoreCase(FunctionName) == 0) return InternalDateCreated();		
		if ("eof".compareToIgnoreCase(FunctionName) == 0) return InternalEOF();		
		if ("loc".compareToIgnoreCase(FunctionName) == 0) return InternalLOC();		
		if ("lof".compareToIgnoreCase(FunctionName) == 0) return InternalLOF();		
		return null;
	}

	private Object InternalLOF() {
		// Returns the length in bytes as a Long, or an Integer 0 when no file has been opened.
		return (_file != null) ? (Object) _file.length() : 0; 
	}

	private Object InternalLOC() throws XoneScriptException {
		try {
			if (_inputstream == null && _outputstream == null) {
				throw new XoneScriptException("No file Open.", -2, m_runtime.getCurrentCodeLine());	
			}
			
			if (_inputstream != null) {
				// The read position is the file length minus the bytes the stream still reports as
				// available; a 100-byte file with 40 bytes available gives 60.
				return _file.length() - _inputstream.available();
			} else if (_outputstream != null) {
				// When writing, the file's current length is reported as the position.
				return _file.length();
			}
		} catch (Exception e) {
			throw new XoneScriptException("File.LOC Error.\r\n" + e.getMessage(), -2, m_runtime.getCurrentCodeLine());	
		}
		
		return -1;
	}

	private Object InternalEOF() throws XoneScriptException {
		try {
			if (_inputstream == null) {
				throw new XoneScriptException("No file Open.", -2, m_runtime.getCurrentCodeLine());	
			}

			return _eof;
		} catch (Exception e) {
			throw new XoneScriptException("File.EOF Error.\r\n" + e.getMessage(), -2, m_runtime.getCurrentCodeLine());	
		}
	}

	private void closeStreams() throws XoneScriptException {
		try {
			// The reader wraps the input stream, so it is closed first. The fields are cleared
			// only if every close succeeds.
			if (_reader != null) { _reader.close(); }
			if (_inputstream != null) { _inputstream.close(); }
			if (_outputstream != null) { _outputstream.close(); }
		} catch (Exception e) {
			throw new XoneScriptException("Close File Error.\r\n" + e.getMessage(), -2, m_runtime.getCurrentCodeLine());			
		}
		
		_reader = null;
		_inputstream = null;
		_outputstream = null;
		_eof = false;
	}
	
	private Object InternalDeleteFile() throws XoneScriptException {
		closeStreams();
		// Any open stream is closed before deleting. With no file, success is reported.
		return (_file != null) ? _file.delete() : true;
	}

	private Object InternalCloseFile() throws XoneScriptException {
		closeStreams();
		return true;
	}

	private Object InternalLineInputString() throws XoneScriptException {
		try {
			if (_inputstream == null) {
				throw new XoneScriptException("No file Open.", -2, m_runtime.getCurrentCodeLine());	
			}
		
			if (_reader == null) {
				// The reader is built once per opened stream and then reused, because a new reader
				// would lose characters the old one already buffered.
				_reader = new BufferedReader(new InputStreamReader(_inputstream));
			}
			String sOut = _reader.readLine();
			// At end of file an empty string is returned and the flag is set. An empty line inside
			// the file also returns an empty string but leaves the flag false.
			_eof = (sOut == null);
			return (sOut == null) ? "" : sOut;
		} catch (Exception e) {
			throw new XoneScriptException("LinePrint Error.\r\n" + e.getMessage(), -2, m_runtime.getCurrentCodeLine());	
		}
	}

	private Object Internalinputfields(Object[] FunctionParams) throws XoneScriptException {
		try {
			CheckNullParameters("File.LinePrint", FunctionParams);
			CheckIncorrectParamCount("File.LineInputString", FunctionParams, 1);

			if (_inputstream == null) {
				throw new XoneScriptException("No file Open.", -2, m_runtime.getCurrentCodeLine());	
			}
		
			if (_reader == null) {
				_reader = new BufferedReader(new InputStreamReader(_inputstream));
			}
			String sOut = _reader.readLine();
			_eof = (sOut == null);
			// A line comes back split on commas, so "a,b,,c" gives {"a","b","","c"}. At end of
			// file the result is an empty string rather than an array.
			return (sOut == null) ? "" : sOut.split(",");
		} catch (Exception e) {
			throw new XoneScriptException("LinePrint Error.\r\n" + e.getMessage(), -2, m_runtime.getCurrentCodeLine());	
		}
	}

	private Object InternalInputB(Object[] FunctionParams) throws XoneScriptException {
		try {
			CheckNullParameters("File.LinePrint", FunctionParams);
			CheckIncorrectParamCount("File.LineInputString", FunctionParams, 1);

			if (_inputstream == null) {
				throw new XoneScriptException("No file Open.", -2, m_runtime.getCurrentCodeLine());	
			}
		
			// Reads up to the requested count. Asking for 10 bytes with 4 left returns those 4 and
			// sets EOF, since the read was short.
			int BytesToRead= NumberUtils.SafeToInt(FunctionParams[0]);
			byte[] baOut = new byte[BytesToRead];
			int nRead = _inputstream.read(baOut,0, BytesToRead) ;
			_eof = (nRead < BytesToRead) || _inputstream.available() == 0;
			// The array is trimmed to the bytes actually read, and a -1 result from read becomes
			// an empty array.
			return Arrays.copyOf(baOut, Math.max(nRead, 0));
		} catch (Exception e) {
			throw new XoneScriptException("LinePrint Error.\r\n" + e.getMessage(), -2, m_runtime.getCurrentCodeLine());	
		}
	}
	
	private Object InternalInput(Object[] FunctionParams) throws XoneScriptException {
		try {
			CheckNullParameters("File.LinePrint", FunctionParams);
			CheckIncorrectParamCount("File.LineInputString", FunctionParams, 1);

			if (_inputstream == null) {
				throw new XoneScriptException("No file Open.", -2, m_runtime.getCurrentCodeLine());	
			}
		
			int BytesToRead= NumberUtils.SafeToInt(FunctionParams[0]);
			byte[] baOut = new byte[BytesToRead];
			int nRead = _inputstream.read(baOut,0, BytesToRead) ;
			_eof = (nRead < BytesToRead) || _inputstream.available() == 0;
			// Decodes the bytes read with the platform default charset instead of returning them
			// raw.
			return new String(baOut, 0, Math.max(nRead, 0));
		} catch (Exception e) {
			throw new XoneScriptException("LinePrint Error.\r\n" + e.getMessage(), -2, m_runtime.getCurrentCodeLine());	
		}
	}
	
	
	private Object InternalLinePrint(Object[] FunctionParams) throws XoneScriptException {
		try {
			CheckNullParameters("File.LinePrint", FunctionParams);
			CheckIncorrectParamCount("File.LinePrint", FunctionParams, 1);
			
			String sOutput=StringUtils.SafeToString(FunctionParams[0]);

			if (_outputstream == null) {
				throw new XoneScriptException("No file Open.", -2, m_runtime.getCurrentCodeLine());	
			}
			// Text is encoded with the default charset and followed by a single LF byte.
			_outputstream.write(sOutput.getBytes()) ;
			_outputstream.write(0x0A);
		} catch (Exception e) {
			throw new XoneScriptException("LinePrint Error.\r\n" + e.getMessage(), -2, m_runtime.getCurrentCodeLine());	
		}
		return true;
	}
	
	private Object InternalWriteFields(Object[] FunctionParams) throws XoneScriptException {
		try {
			CheckNullParameters("File.WriteFields", FunctionParams);
			CheckIncorrectParamCount("File.WriteFields", FunctionParams, 1);
						 
			if (_outputstream == null) {
				throw new XoneScriptException("No file Open.", -2, m_runtime.getCurrentCodeLine());	
			}
			
			// A String array is written as one comma-joined line ending in LF. Any other value is
			// written as its string form with no line ending.
			if (FunctionParams[0] instanceof String[]) {
				String aOutput[]=(String[])FunctionParams[0];
				String sOutput=TextUtils.join(",", aOutput);
				_outputstream.write(sOutput.getBytes()) ;
				_outputstream.write(0x0A);
			} else {
				String sOutput=StringUtils.SafeToString(FunctionParams[0]);
				_outputstream.write(sOutput.getBytes()) ;
			}
		} catch (Exception e) {
			throw new XoneScriptException("LinePrint Error.\r\n" + e.getMessage(), -2, m_runtime.getCurrentCodeLine());	
		}
		return true;
	}
	
	private Object InternalPut(Object[] FunctionParams) throws XoneScriptException {
		try {
			CheckNullParameters("File.Put", FunctionParams);
			CheckIncorrectParamCount("File.Put", FunctionParams, 1);
			
			if (_outputstream == null) {
				throw new XoneScriptException("No file Open.", -2, m_runtime.getCurrentCodeLine());	
			}
			
			String sOutput=StringUtils.SafeToString(FunctionParams[0]);
			// No terminator is added, so successive Put calls concatenate.
			_outputstream.write(sOutput.getBytes()) ;
		} catch (Exception e) {
			throw new XoneScriptException("Put Error.\r\n" + e.getMessage(), -2, m_runtime.getCurrentCodeLine());	
		}
		return true;
	}
	
	private Object InternalOpenFile(Object[] FunctionParams) throws XoneScriptException {
		try {
			// Closing first ensures a reopen never leaves an earlier stream open; _file is
			// replaced below.
			closeStreams();
			
			CheckNullParameters("File.LinePrint", FunctionParams);
			// The file name and the mode are both required. Further arguments are accepted but do
			// not change how the file is opened.
			if (FunctionParams.length<2) {
				throw new XoneGenericException(-92119, String.format("Error de ejecución. Número incorrecto de parámetros para '%s'", "File.LinePrint"));
			}
			
			String sFileName=StringUtils.SafeToString(FunctionParams[0]);
			int nType=NumberUtils.SafeToInt(FunctionParams[1]);
			// The application context must implement IXoneAndroidApp; a failed cast is reported as
			// an Open File Error.
			IXoneAndroidApp app = (IXoneAndroidApp) _context.getApplicationContext();
			_file=new File(Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sFileName));
			// Type 2 opens the file for output, anything else for input
			switch (FunctionParams.length) {
			case 2:
				
				if (nType==2) {
					// Opening for output truncates an existing file.
					_outputstream=new FileOutputStream(_file);
				} else {
					// A missing file makes this throw, which is reported as an Open File Error.
					_inputstream=new FileInputStream(_file);
				}
				break;
			default:
				if (nType==2) {
					_outputstream=new FileOutputStream(_file);
				} else {
					_inputstream=new FileInputStream(_file);
				}
			}
			// A file that is empty when opened counts as at end before any read.
			_eof = (_file.length() == 0);
		} catch (Exception e) {
			throw new XoneScriptException("Open File Error.\r\n" + e.getMessage(), -2, m_runtime.getCurrentCodeLine());
		}
		return true;
	}

	private Object InternalDateCreated() {
		// Returns the last-modified time in milliseconds since the epoch, or null before any Open.
		// Both datecreated and datelastaccessed return this value.
		return (_file != null) ? _file.lastModified() : null;
	}
	
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		XoneVBSTypeInfoHolder miTypeInfo = null;
		
		// Only open, lineprint, lineinputstring, close, delete, eof, loc and lof are described;
		// every other name gets null. The boolean flag is set only for Open's access parameter.
		if ("open".compareToIgnoreCase(ElementName) == 0) {
			miTypeInfo = new XoneVBSTypeInfoHolder("Open", RuntimeTypeInfoType.RTTI_FUNCTION);
			miTypeInfo.AddParam("file", 1, false);
			miTypeInfo.AddParam("mode", 2, false);
			miTypeInfo.AddParam("access", 2, true);
		}
		if ("lineprint".compareToIgnoreCase(ElementName) == 0) {
			miTypeInfo = new XoneVBSTypeInfoHolder("LinePrint", RuntimeTypeInfoType.RTTI_FUNCTION);
			miTypeInfo.AddParam("data", 1, false);
		}
		if ("lineinputstring".compareToIgnoreCase(ElementName) == 0) {
			miTypeInfo = new XoneVBSTypeInfoHolder("LineInputString", RuntimeTypeInfoType.RTTI_FUNCTION);
		}
		if ("close".compareToIgnoreCase(ElementName) == 0) {
			miTypeInfo = new XoneVBSTypeInfoHolder("Close", RuntimeTypeInfoType.RTTI_FUNCTION);
		}
		if ("delete".compareToIgnoreCase(ElementName) == 0) {
			miTypeInfo = new XoneVBSTypeInfoHolder("Delete", RuntimeTypeInfoType.RTTI_FUNCTION);
		}
		if ("eof".compareToIgnoreCase(ElementName) == 0) {
			miTypeInfo = new XoneVBSTypeInfoHolder("EOF", RuntimeTypeInfoType.RTTI_FUNCTION);
		}
		if ("loc".compareToIgnoreCase(ElementName) == 0) {
			miTypeInfo = new XoneVBSTypeInfoHolder("LOC", RuntimeTypeInfoType.RTTI_FUNCTION);
		}
		if ("lof".compareToIgnoreCase(ElementName) == 0) {
			miTypeInfo = new XoneVBSTypeInfoHolder("LOF", RuntimeTypeInfoType.RTTI_FUNCTION);
		}
		return miTypeInfo;
	}

	@Override
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams)
			throws XoneScriptException {
		// No properties are exposed; every operation goes through Invoke.
		return null;
	}
	private static void CheckIncorrectParamCount (String FunctionName, Object[] FunctionParams, int ExpectedCount) throws Exception {
		// Requires an exact count. Callers run CheckNullParameters first, because a null array
		// would throw here.
		if (FunctionParams.length != ExpectedCount) {
			throw new XoneGenericException(-92119, String.format("Error de ejecución. Número incorrecto de parámetros para '%s'", FunctionName));
		}
	}
	
	private static void CheckNullParameters (String FunctionName, Object[] FunctionParams ) throws Exception {
		// A null parameter array is reported with its own error code, separate from a wrong count.
		if (FunctionParams == null) { 
			throw new XoneGenericException(-92113, "Error de ejecución. Faltan parámetros para '" + FunctionName + "'");
		}
	}
}
