package com.pelvera.android.javascript;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

/**
 * Wraps one script file and caches its text and compiled form until reset or dispose.
 */
public class JavascriptIncludeFile implements IDisposable
{
	private static final String NEWLINE = System.getProperty("line.separator");
	
	private File fIncludeScriptFile = null;
	private Script mCompiledScript = null;
	private String strCharsetEncoding = null;
	private StringBuilder strScriptText = null;
	
	public JavascriptIncludeFile(File fIncludeFile, String strCharsetEncoding)
	{
		// Both the file and the encoding are required. Either one null fails at construction.
		if(fIncludeFile == null || strCharsetEncoding == null)
		{
			throw new NullPointerException();
		}
		this.fIncludeScriptFile = fIncludeFile;
		this.strCharsetEncoding = strCharsetEncoding;
	}

	public File getFile() 
	{
		return fIncludeScriptFile;
	}
	
	/**
	 * Get the char encoding used by this javascript file.
	 * @return the char encoding used by this javascript file.
	 */
	public String getIncludeFileEncoding() 
	{
		return strCharsetEncoding;
	}
	
	/**
	 * Gets the javascript file name
	 * @return the javascript file name
	 */
	public String getName()
	{
		return fIncludeScriptFile.getName();
	}
	
	/**
	 * Gets the script text contained in this file and stores that on memory
	 * @return The script text of this file
	 * @throws IOException when there is not possible to read from file 
	 */
	public StringBuilder getScriptText() throws IOException 
	{
		// Cached text is reused. An empty file leaves the cache empty, so the file is read again
		// on every call.
		if(!TextUtils.isEmpty(strScriptText))
		{
			return strScriptText;
		}
		StringBuilder sFileText = new StringBuilder();
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try
		{
			fis = new FileInputStream(getFile());
			isr = new InputStreamReader(fis, getIncludeFileEncoding());
			br = new BufferedReader(isr);
			String sLine = null;
			while ((sLine = br.readLine()) != null) 
			{
				sFileText.append(sLine);
				// Every line gets the platform separator, so line endings are normalized and a
				// trailing separator is always added.
				sFileText.append(NEWLINE);
			}
		}
		finally
		{			
			Utils.closeSafely(fis,isr,br);
		}
		
		strScriptText = sFileText;
		return strScriptText;
	}
	
	/**
	 * Reset the state of this instance of a "naive" way
	 */
	public void reset()
	{
		if(mCompiledScript != null)
		{
			mCompiledScript = null;
		}
		// Clearing before dropping the reference also empties any builder already handed out by
		// getScriptText.
		if(!TextUtils.isEmpty(strScriptText))
		{
			strScriptText.setLength(0);
			strScriptText = null;
		}
	}
	
	/**
	 * Evaluates the contents of this file, read through a reader.
	 * @param mRhinoContext Rhino context to use to evaluate the script.
	 * @param mScope the scope to execute the script against
	 * @throws IOException if some failure related to the IO happened
	 */
	public void getEvaluateReader(Context mRhinoContext, Scriptable mScope) throws IOException
	{		
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try
		{
			fis = new FileInputStream(getFile());
			isr = new InputStreamReader(fis, getIncludeFileEncoding());
			br = new BufferedReader(isr);			
			// Reads straight from disk and bypasses both caches. Line numbering starts at 1.
			mRhinoContext.evaluateReader(mScope, br, getName(), 1, null);
		}
		finally
		{
			Utils.closeSafely(fis,isr,br);
		}
	}
	
	/**
	 * Gets a compiled script ready to be executed
	 * @param mRhinoContext Rhino context to use to compile the script.
	 * @return a compiled script ready to be executed
	 * @throws IOException
	 */
	public Script getCompiledScript(Context mRhinoContext) throws IOException
	{
		// Compiled once per instance. Later calls return the same script even when given a
		// different context.
		if(mCompiledScript != null)
		{
			return mCompiledScript;
		}
		
		// get the compiled script and store on memory.
		mCompiledScript = mRhinoContext.compileString(getScriptText().toString(), getName(), 1, null);
		return mCompiledScript;
	}
	
	/**
	 * Clean and dispose the resources used by this instance.
	 * @return true is success and false otherwise
	 */
	@Override
	public boolean dispose() 
	{
		boolean bResult = false;
		
		try
		{
			// Only references are dropped. Afterwards getName, or a fresh read of the text, fails
			// on the null file.
			this.mCompiledScript = null;
			this.fIncludeScriptFile = null;
			this.strCharsetEncoding = null;
			this.strScriptText = null;
			bResult = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return bResult;
	}
	
	/**
	 * Gets the line in base of a line number. The reading is very naive, is not suitable for large files
	 * @param nLineNumber The line number
	 * @return the line in base of a line number
	 */
	public String getLine(int nLineNumber) throws IOException
	{
		StringReader sr = null;
		BufferedReader br = null;
		try
		{
			sr = new StringReader(getScriptText().toString());
			br= new BufferedReader(sr);
			String sLine = null;
			
			// nLineNumber is 1-based. Zero, a negative number, a line past the end, or a blank
			// line returns null. Other lines are returned trimmed.
			for (int i=0; i<nLineNumber; ++i)
			{
				sLine = br.readLine();
			}
			
			if (TextUtils.isEmpty(sLine))
				return null;
			
			return sLine.trim();
		}
		finally
		{
			Utils.closeSafely(br,sr);
		}		
	}	
}
