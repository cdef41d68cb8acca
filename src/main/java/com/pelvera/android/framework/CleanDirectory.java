/*
 * Deletes everything inside a directory while keeping the directory itself. The first
 * doCleanDirectory resolves a name either under an xone folder in external storage or as a private
 * app directory; the second takes an absolute path. Both hand off to the recursive cleanData.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CleanDirectory {


	public static Boolean doCleanDirectory(Context context, String sName, Boolean isSDCard)
	{
		File origDirectory;
		
		if (isSDCard)
		{
			origDirectory =  new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/" + sName);
		}
		else
		{
			// getDir creates the directory if it does not exist, so this branch normally cleans an
			// existing, possibly empty, folder.
			origDirectory =  context.getDir(sName, Context.MODE_PRIVATE );
		}
		
		return cleanData(origDirectory);
	}

	public static Boolean doCleanDirectory(String sAbsolutepath)
	{
		File origDirectory = new File(sAbsolutepath);
		return cleanData(origDirectory);
	}
	
	/**
	 * Empties each subfolder before deleting it, since File.delete removes only empty directories.
	 * Failed single deletes are ignored, and the result is true once the loop finishes. A missing
	 * path or a plain file makes listFiles return null, so the loop throws and false is returned.
	 */
	private static Boolean cleanData(File sourceDirectory)
	{
		Boolean b = false;
		try
		{
			File[] files = sourceDirectory.listFiles();
			for (File f : files)
			{
			    if (f.isDirectory())
			    {
			    	cleanData(f);
			    	f.delete();
			    }
		    	else if (f.isFile())
		    	{
		    		f.delete();
		    	}
			}
			
			b = true;
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			b = false;
		}
		
		return b;
	}
}
