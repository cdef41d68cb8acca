/*
 * Copies each application folder bundled in the APK assets into the app's private data directory,
 * where a qualifying folder is any top-level asset folder that holds the license file.
 * doInBackground walks the top-level assets and copies each qualifying folder with the recursive
 * copyFilesFromAssets. It can then broadcast a launcher shortcut for the folder, and finally posts
 * a message to the handler naming the copied app, or tries the library start and reports on it.
 * The two file counters grow across the whole recursion and feed onProgressUpdate, which opens the
 * progress dialog on its first call. onPostExecute and onCancelled end with dispose, which nulls
 * the handler and activity, so nothing may use them after that.
 */
package com.pelvera.android.asynctask;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import xone.utils.IniFileHandler;

public class CreateAppFromAssetsAsyncTask extends AsyncTask<Void, Integer, Boolean> implements IDisposable {
	
    private Handler mHandler;    
    private Activity mActivity = null;   
    /**
     * Grows by each folder's entry count as the recursion reaches that folder, so the reported
     * maximum keeps rising while the copy runs.
     */
    private int _maxFilesCount;
    /**
     * Counts every entry visited, folders included, and is never reset between app folders.
     */
    private int _currentFileCount;
    
    /**
     * Lets onPostExecute dismiss the dialog only if a progress update actually opened it.
     */
    private boolean bIsAssetProgressDialogShown = false;
    /**
     * Joined directly to the asset path with no separator added, so any separator must already be
     * at its end.
     */
    private String sStoragePath = null;    
    private boolean bCreateShortcut = false;

	public CreateAppFromAssetsAsyncTask(Activity activity, Handler handler,
										String storagePath, boolean createShortcut) {
		mHandler = handler;
		mActivity = activity;
		sStoragePath = storagePath;
		bCreateShortcut = createShortcut;
	}	
	
	/**
	 * For example "app_demo" gives "demo", while "demo" is returned unchanged.
	 */
	private static String getAppNameFromFolder(String sName) {
			return sName.startsWith("app_") ? sName.substring(4): sName;    
	}

	/**
	 * True as soon as one entry in the folder's listing equals the license_file string resource.
	 */
	private static Boolean isAssetsApplicationFolder(String sFolder) throws IOException {
		Boolean bResult = false;
		String []sFolderContents = xoneApp.getContext().getAssets().list(sFolder);
		CharSequence sLicenseFile = xoneApp.getContext().getText(R.string.license_file);

		for(String sFile: sFolderContents) {
			if (TextUtils.equals(sFile, sLicenseFile)) {
				bResult = true;
				break;
			}
		}

		return bResult;		
	}

	/**
	 * Returns false after logging any exception, so callers see a failed copy as false and never
	 * as a thrown error.
	 */
	private static boolean copyFile(String sSource, String sDestination) {
		boolean bResult = true;

		try {
			Utils.DebugLog("XoneAndroidFramework", " +++ XoneUI: Copiando ->" + sSource + " hacia ->" + sDestination);

			// A license.ini that handleSpecialCases has already rewritten must not then be
			// overwritten by the raw asset bytes.
			if (!handleSpecialCases(sSource, sDestination)) {
				// The file isn't a special file, we just make a binary copy
				InputStream is = xoneApp.getContext().getAssets().open(sSource);
				FileOutputStream fos = null;
				byte[] mBuffer = new byte[1024];
				int nLen;

				try {
					fos = new FileOutputStream(sDestination);
					while ((nLen = is.read(mBuffer)) != -1) {
						// Writes only the nLen bytes read in this pass, so a short final read does
						// not copy leftover buffer data.
						fos.write(mBuffer, 0, nLen);
					}
				}
				finally {
					Utils.closeSafely(fos, is);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			bResult = false;
		}

		return bResult;
	}

	/**
	 * Handles the copy of tricky files that contain data that should not be
	 * simply overwritten.
	 * @param sSourceAssetsFile Source asset file to copy
	 * @param sDestinationPath File path where it will be copied
	 * @return true if its a special case file and its handled, false otherwise
	 * @throws IOException - if it cannot read or write the file.
	 */
	private static boolean handleSpecialCases(String sSourceAssetsFile,
											  String sDestinationPath) throws IOException {
		// Example: the existing license.ini has license=ABC and the asset copy has an empty
		// license, so the asset file is saved with license=ABC and true is returned. If the
		// existing file does not load, as when it is absent, false is returned and the caller
		// makes a plain copy.
		boolean bHandled = false;

		if (!TextUtils.isEmpty(sDestinationPath)) {
			// License files get special treatment
			if (sDestinationPath.endsWith("license.ini")) {
				File fDestination = new File(sDestinationPath);
				IniFileHandler ifhExistingLicense = new IniFileHandler();

				if (ifhExistingLicense.LoadFile(fDestination)) {
					IniFileHandler ifhAssetsLicense = new IniFileHandler();
					InputStream isSource = xoneApp.getContext().getAssets().open(sSourceAssetsFile);
					try {
						ifhAssetsLicense.LoadFile(isSource);
					} finally {
						Utils.closeSafely(isSource);
					}

					String strExistingLicense = ifhExistingLicense.getValue("license");
					String strAssetsLicense = ifhAssetsLicense.getValue("license");

					// Keep the existing license only if the one in assets is empty,
					// otherwise the assets file is copied as is.
					if (TextUtils.isEmpty(strAssetsLicense) && !TextUtils.isEmpty(strExistingLicense)) {
						// Updates the license value
						ifhAssetsLicense.setValue("license", strExistingLicense);
						// Saves the existing file with the final license content
						ifhAssetsLicense.Save(fDestination);
						bHandled = true;
					}
				}
			}
		}

		return bHandled;
	}

	/**
	 * Directories cannot be opened as streams, so a failed open marks the path as a folder; any
	 * other open failure, such as a missing path, is also read as a folder.
	 */
	private static boolean isAssetsFolder(String sPath) {
		boolean bResult = true;
		InputStream is = null;
		try {
			is = xoneApp.getContext().getAssets().open(sPath);
			bResult=false;
		} catch(Exception ex){
			bResult=true;
		}
        finally {
            Utils.closeSafely(is);
        }
		return bResult;
	}
	
	/**
	 * Stops and returns false at the first child that fails to copy, and leaves everything already
	 * copied in place.
	 */
	private boolean copyFilesFromAssets(String sFromPath, String sToPath) {	
		boolean bResult = false;
		
		try	{
			String[] sFilesLst = xoneApp.getContext().getAssets().list(sFromPath);
            _maxFilesCount+=sFilesLst.length;
			
			for (String sFile: sFilesLst) {
                _currentFileCount++;
                // onProgressUpdate reads only values[0], the current maximum.
                publishProgress(_maxFilesCount, _currentFileCount);
				boolean bISDirectory = isAssetsFolder(sFromPath + "/" + sFile);
				
				if (bISDirectory)
				{
					File fileDest;
					// A path with no "/" is the app folder itself. For example, with sFromPath
					// "app_demo" and sFile "files", the target is sStoragePath + "app_demo/files"
					// instead of a folder under sToPath.
					if (((sFile.toLowerCase().equals("files") && (sFromPath.indexOf("/") == -1)))){
						// Top-level files folder goes to the storage path
						fileDest = new File(sStoragePath + sFromPath + "/" + sFile);	
					}
					else{
						fileDest = new File(sToPath + "/" + sFile);
					}
					
					if (!fileDest.exists()) {
						// Create the directory in local filesystem
						if (!fileDest.mkdirs()) {
							throw new IOException("copyFilesFromAssets(): Error, cannot create directory " + fileDest.getAbsolutePath());
						}
					}

					if (!copyFilesFromAssets(sFromPath + "/" + sFile, fileDest.getAbsolutePath()))
						return bResult;
				}
				else{
                    // Top-level videos go to the storage path
                    if ((sFile.toLowerCase().endsWith(".3gp") || (sFile.toLowerCase().endsWith(".mp4"))) && (sFromPath.indexOf("/")==-1)) {
                        // Example: "app_demo/intro.mp4" lands at sStoragePath +
                        // "app_demo/intro.mp4". The result of this copy does not change the
                        // method's return value.
                        File fileDest = new File(sStoragePath + sFromPath);
                        if (!fileDest.exists() && !fileDest.mkdirs()) {
                            throw new IOException("copyFilesFromAssets(): Error, cannot create directory " + fileDest.getAbsolutePath());
                        }
                        copyFile(sFromPath + "/" + sFile, fileDest.getAbsolutePath() + "/" + sFile);
                    }
					 else if (!copyFile(sFromPath + "/" + sFile, sToPath + "/" + sFile))
                         return bResult;
				}
			}
			bResult = true;
		}
		

		catch (Exception ex) {
			ex.printStackTrace();
		}
	
		return bResult;
	}
	
	/**
	 * Starts mainEntry in a new task with the app name as the "appname" extra; a shortcut needs
	 * this intent to open the app.
	 */
	private static Intent getFrameworkIntent(String sAppName) {
		Intent mShortcutIntent = new Intent();
		mShortcutIntent.setClass(xoneApp.getContext(), mainEntry.class);
		mShortcutIntent.setAction(Intent.ACTION_MAIN);
		mShortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mShortcutIntent.putExtra("appname", sAppName);
		return mShortcutIntent;
	}	
	
	/**
	 * Returns true as soon as the broadcast is sent, and only when icon.png exists in the app
	 * root. The caption comes from Caption in app.ini, or from the app name when that is empty.
	 */
	private static Boolean createAppShortcut(String sAppRoot, String sAppName) {
        File fDirectory = new File(sAppRoot + "/icon.png");
        Boolean bCreated = false;

        if (fDirectory.exists())
        {
        	String sCaption = Utils.getFieldFromFile(sAppRoot,"app.ini","Caption"); 
	        if (TextUtils.isEmpty(sCaption)) {
	        	sCaption = sAppName;
	        }
	        
	        Intent mIntent = new Intent();
	        mIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
	        mIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Utils.getShortcutBitmap(xoneApp.getContext(), fDirectory));
	        mIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sCaption);
	        mIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getFrameworkIntent(sAppName));
	        // Set to false so the launcher is asked not to add a second copy of the same shortcut.
	        mIntent.putExtra("duplicate", false);
	        xoneApp.getContext().sendBroadcast(mIntent);
	        bCreated = true;
        }

        return bCreated;
	}
	
	@Override
    protected void onProgressUpdate(Integer... values) {        
        super.onProgressUpdate(values);
        if (!bIsAssetProgressDialogShown)
        {
        	mActivity.showDialog(Utils.ASSET_PROGRESS_DIALOG);
        	bIsAssetProgressDialogShown = true;
        }
         
        // The dialog's maximum is updated on every progress step because the maximum grows while
        // the recursion runs.
        Message msg = mHandler.obtainMessage();
        msg.what = Utils.UPDATE_ASSET_DIALOG;        
        Bundle mData = new Bundle();
        mData.putString("assettitle", "Copiando datos....");
        mData.putInt("assetmax", values[0]);	
        msg.setData(mData);
        mHandler.sendMessage(msg);
     }    
	
	@Override
	protected void onPostExecute(Boolean bResult) {
		super.onPostExecute(bResult);
		//Dismiss progress dialog
		if (bIsAssetProgressDialogShown) {
			// Both calls are needed: dismiss hides the dialog and remove drops the activity's
			// stored copy, so the next showDialog builds it anew.
			mActivity.dismissDialog(Utils.ASSET_PROGRESS_DIALOG);
            mActivity.removeDialog(Utils.ASSET_PROGRESS_DIALOG);
		}
		
		dispose();
	}
	
	@TargetApi(11)
	@Override
	protected void onCancelled(Boolean bResult) {
		super.onCancelled(bResult);
		dispose();
	}

	@Override
	protected Boolean doInBackground(Void... mParams) {
		// The parent of the files directory is the app's data directory; each app goes into its
		// own "app_<name>" folder there.
		String sWorkingDirectory = xoneApp.getContext().getFilesDir().getParent();
		Boolean bResult = true;
		String sAppName = "";
	
		try	{
			String[] sFilesLst = xoneApp.getContext().getAssets().list("");
				
			for (String sFile: sFilesLst) {
				if (isAssetsApplicationFolder(sFile)) {
					// Each qualifying folder overwrites sAppName, so the last folder processed
					// decides which message is sent at the end.
					sAppName = getAppNameFromFolder(sFile);
					
					if (!TextUtils.isEmpty(sAppName))
					{
						try{	
							File fileDest = new File(sWorkingDirectory + "/app_" + sAppName);
							if (!fileDest.exists()) {
								// Create the directory in local filesystem
								if (!fileDest.mkdirs()) {
									throw new IOException("doInBackground(): Error, cannot create directory " + fileDest.getAbsolutePath());
								}
							}
							
							if (!copyFilesFromAssets(sFile, fileDest.getAbsolutePath()))
							{
								// A failed copy clears the name, but a later folder that copies
								// successfully sets it again.
								sAppName = null;
							}
							else if (bCreateShortcut) {
								createAppShortcut(fileDest.getAbsolutePath(), sAppName);
							}							
						} catch(Exception ex) {
							ex.printStackTrace();
							sAppName = null;
						}
					}
				}
			}	
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			// If the top-level listing fails, the name is empty and the code falls through to the
			// library branch.
			sAppName = "";
		}
		
		// Example: the asset folder "app_demo" holds the license file and copies successfully, so
		// the handler gets CONTINUE_ON_CREATE with appname "demo" and the task returns true.
		if (!TextUtils.isEmpty(sAppName))
		{
			Message msg = mHandler.obtainMessage();
	        msg.what = Utils.CONTINUE_ON_CREATE;        
	        Bundle mData = new Bundle();
	        mData.putString("appname", sAppName);
	        msg.setData(mData);
	        mHandler.sendMessage(msg);
		}
		else
		{
			// We try to install and start the library.
			xoneApp.getApplication().startXOneLiveLibrary();
			
			// After the start attempt, only the presence check decides which of the two messages
			// the handler gets.
			if (xoneApp.getApplication().isXOneLiveLibraryPresent())
			{
				//Here we tell the main activity to switch apps
				Message msg = mHandler.obtainMessage();
				msg.what = 6;
				mHandler.sendMessage(msg);				
			}
			else
			{
				//Notify no apps found
		        Message msg = mHandler.obtainMessage();
		        msg.what = Utils.NOAPPINSTALLED;
		        mHandler.sendMessage(msg);
			}
			
			// False whenever no app name survived, even if the library branch posted a message.
			bResult = false;
		}
		return bResult;
	}

	@Override
	public boolean dispose() {
		boolean bResult = true;
		try {
			mHandler = null;
			mActivity = null;
			sStoragePath = null;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			bResult = false;
		}
		
		return bResult;
	}
}
