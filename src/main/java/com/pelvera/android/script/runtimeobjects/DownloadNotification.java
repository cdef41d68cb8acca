/*
 * Downloads one URL to a file in the background while showing an ongoing notification whose custom
 * layout holds a title and a progress bar. The constructor and init prepare the builder and
 * RemoteViews. setAcceptedMimeType and setUnzip configure the download and must be called before
 * begin, which posts the notification under a random id and starts DownloadFileAsyncTask. The task
 * reads the whole response into memory, writes it out, optionally unzips it and reports progress
 * through onProgressUpdate, which re-posts the notification. When the task ends or is cancelled it
 * calls dispose, which removes the notification and clears the fields, so an instance runs one
 * download.
 */
package com.pelvera.android.script.runtimeobjects;

import android.app.Notification;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import xone.utils.ByteArrayBuffer;

public class DownloadNotification implements IDisposable {

	private NotificationCompat.Builder mBuilder;
	private Context mContext;
	private NotificationManagerCompat mNotificationManager;
	private Notification mNotification;
	private RemoteViews vRemoteViews;
	/**
	 * Random id chosen in begin; dispose cancels the notification by it.
	 */
	private int nNotificationId;
	
	/**
	 * Read only when begin starts the task, so changing it afterwards does not affect a running
	 * download.
	 */
	private boolean bUnzip = false;
	
	private String sUrlToDownload;
	private String sDestination;
	private String sParentFile;
	private String sTitle;
	/**
	 * Read by the background task straight from this field; null or empty skips the content-type
	 * check.
	 */
	private String sAcceptedMimeType;
	

	/**
	 * Params are URL, destination, working directory and unzip flag, in the order begin passes
	 * them. The result is true only after the file was written and, when unzipping was asked for a
	 * zip file, extracted.
	 */
	private class DownloadFileAsyncTask extends AsyncTask<Object, Object, Boolean>{

		@Override
		protected Boolean doInBackground(Object... mParams) {

			// These locals shadow the outer fields of the same names, so rewriting the destination
			// below leaves the outer field untouched.
			String sUrlToDownload = (String)mParams[0];
			String sDestination = (String)mParams[1];
			String sParentFile = (String)mParams[2];
			boolean bUnzip = (Boolean)mParams[3];
			
	        HttpURLConnection mHttpUrlConnection = null;
	        InputStream mInputStream = null;
	        FileOutputStream mFileOutputStream = null;
			BufferedInputStream mBufferedInputStream = null;			
			
	        try {

	            // Only http and https URLs are accepted; the prefix check is case-sensitive.
	            if (!sUrlToDownload.startsWith("http://") && !sUrlToDownload.startsWith("https://")) {

		            runCallback(false);
	            	return false;
	            }
	            
	            Utils.DebugLog("XoneAndroidFramework", "Downloading file " + sUrlToDownload + " to " + sDestination + "...");
	            
	            URL mUrl = new URL(sUrlToDownload);
	            mHttpUrlConnection = (HttpURLConnection) mUrl.openConnection();
	            mInputStream = mHttpUrlConnection.getInputStream();                
				
				int nHttpStatusCode = mHttpUrlConnection.getResponseCode();
				if (nHttpStatusCode != HttpURLConnection.HTTP_OK){

		            Utils.DebugLog("XoneAndroidFramework", "Downloading file failed, http status code: " + nHttpStatusCode);
	                return false;
	            }

				if (!TextUtils.isEmpty(sAcceptedMimeType)){
				
					//Rápida comprobación mime-type
					String sResponseMimeType = mHttpUrlConnection.getContentType();
					if (TextUtils.isEmpty(sResponseMimeType)){

						Utils.DebugLog("XoneAndroidFramework", "Downloading file failed, response mime type is null");
						return false;
					}
					else{
						
						// Exact, case-sensitive comparison against the whole Content-Type value,
						// so a header carrying parameters such as a charset differs from a bare
						// type.
						if (sAcceptedMimeType.compareTo(sResponseMimeType) != 0){

							Utils.DebugLog("XoneAndroidFramework", "Downloading file failed, response mime type is not an accepted one");
							return false;
						}
					}
				}
                
	            // -1 means the server sent no length; the bar is then set to indeterminate and
	            // stays so, because no numbered steps follow.
	            int nFileLength = mHttpUrlConnection.getContentLength();
	            if (nFileLength == -1)
	            	publishProgress(0, true);
	            else
	                publishProgress(0, false);
								
                // With no file name given, one is guessed from the URL, the Content-Disposition
                // header and the URL's extension.
                if (TextUtils.isEmpty(sDestination)) {
    				String contentDisposition = mHttpUrlConnection.getHeaderField("Content-Disposition");
    		        sDestination = URLUtil.guessFileName(sUrlToDownload, contentDisposition , MimeTypeMap.getFileExtensionFromUrl(sUrlToDownload));
                }
                
                // When a working directory is given, the file name is resolved under it.
                if (!TextUtils.isEmpty(sParentFile))
                	sDestination = new File(sParentFile,sDestination).getAbsolutePath();
                
				mBufferedInputStream = new BufferedInputStream(mInputStream);
				
				ByteArrayBuffer oByteArrayBuffer = new ByteArrayBuffer(100);
				int nCurrentByteCount = 0;
				int nCurrentStep = 0;
				// One step per length/100 bytes: a 250000-byte body steps every 2500 bytes and
				// reaches 100 at the end. A body under 100 bytes, or an unknown length (-1 / 100
				// is 0), gives 0 and no intermediate steps.
				int nPartialProgress = nFileLength  / 100;
	            
	            while(true) {
	                  
	                // Reads one byte at a time and keeps the whole body in memory; the file is
	                // created only after the stream ends.
	                int nRead = mBufferedInputStream.read();
	                if(nRead == -1)
	                    break;
		            
	                nCurrentByteCount++;
	                oByteArrayBuffer.append((byte)nRead);
	                
	                // Testing nPartialProgress first avoids a modulo by zero.
	                if (nPartialProgress != 0 && nCurrentByteCount % nPartialProgress == 0){

	                	nCurrentStep++;
	                    publishProgress(nCurrentStep, false);
	                }
	            }
	            
				File mFile = new File(sDestination);
				File mParentFile = mFile.getParentFile();
				// getParentFile is null for a bare file name, in which case no directories are
				// made.
				if (mParentFile != null)                
					mParentFile.mkdirs();
				mFile.createNewFile();
				
	            mFileOutputStream = new FileOutputStream(mFile);
	            mFileOutputStream.write(oByteArrayBuffer.toByteArray());            

	            // Re-posts the last step once the bytes are on disk, for known lengths only.
	            if (nFileLength != -1)
	            	publishProgress(nCurrentStep, false);
        	}
	        catch (FileNotFoundException mFNFE) {

	            // HttpURLConnection raises this for a 404 response, and FileOutputStream does so
	            // when the destination cannot be opened.
	            Utils.DebugLog("XoneAndroidFramework", "Download failed!");
	            runCallback(false);
	            return false;
	        } catch (Exception ex) {

	        	Utils.DebugLog("XoneAndroidFramework", "Download failed!");
	            ex.printStackTrace();
	            runCallback(false);
	            return false;
	        }
	        finally{
	        	
	        	// Runs on every exit from the try, early returns included, so connection and
	        	// streams are closed before the unzip step.
	        	Utils.disconnectSafely(mHttpUrlConnection);
	        	Utils.closeSafely(mFileOutputStream, mInputStream, mBufferedInputStream);
	        }
			
            Utils.DebugLog("XoneAndroidFramework", "Download OK!");            
            
			try
			{
				if (bUnzip){
					
					File fZippedFile = new File(sDestination);
					// A download that is not a zip file is left as is and still counts as success.
					if (Utils.isZippedFile(fZippedFile)){
						
			            Utils.DebugLog("XoneAndroidFramework", "Unzipping file...");
			            
			            if (Utils.unzipFile(fZippedFile)){
			            	
			                Utils.DebugLog("XoneAndroidFramework", "Unzip OK!");
			                runCallback(true);
			                return true;
			            }
			            else
			            {	
			                Utils.DebugLog("XoneAndroidFramework", "Unzip failed!");
			                runCallback(false);
			                return false;
			            }				
					}
		            else
		            	Utils.DebugLog("XoneAndroidFramework", "Downloaded file is not zipped.");
				}
			}
			catch(Exception oException)
			{
				oException.printStackTrace();
				runCallback(false);
				return false;	
			}
			
			runCallback(true);
			return true;
		}

		private void runCallback(boolean bSuccessful)	{
			// No completion callback is attached yet
		}

		@Override
		protected void onProgressUpdate(Object... mValues) {

            // values[0] is the step (0 to 100) and values[1] the indeterminate flag. RemoteViews
            // changes show only when the notification is posted again, hence the rebuild and
            // notify.
            vRemoteViews.setProgressBar(Res.getId(mContext,"downloadnotificationprogressbar"), 100, (Integer)mValues[0], (Boolean)mValues[1]);
			mNotificationManager.notify(nNotificationId, mBuilder.build());
			super.onProgressUpdate(mValues);
		}

		@Override
		protected void onCancelled() {

			// Both ends of the task call dispose, so the notification goes away after success,
			// failure or cancellation.
			dispose();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {

			dispose();
			super.onPostExecute(result);
		}
	}

	public DownloadNotification(Context ctx, String sUrl, String sFileName, String sWorkingDir){

		mBuilder = new NotificationCompat.Builder(ctx);
		mContext = ctx;
        mNotificationManager = NotificationManagerCompat.from(mContext);
		sUrlToDownload = sUrl;
		sDestination = sFileName;
		sParentFile = sWorkingDir;

		init();
	}
	
	private void init() {

		mBuilder.setTicker("");		
		mBuilder.setSmallIcon(Res.getSystemDrawableId("stat_sys_download"));
		
		if (TextUtils.isEmpty(sTitle))
			sTitle = "Downloading...";
		
		// The body of the notification is this custom layout, looked up by name at runtime; its
		// progress bar has a maximum of 100, matching the steps the task publishes.
		vRemoteViews = new RemoteViews(mContext.getPackageName(), Res.getLayoutId(mContext,"downloadnotification"));
		// Ongoing keeps the notification from being swiped away until dispose cancels it.
		mBuilder.setOngoing(true);				
		mBuilder.setContent(vRemoteViews);
        vRemoteViews.setProgressBar(Res.getId(mContext,"downloadnotificationprogressbar"), 100, 0, false);
	}
	
	public int begin(){

		// The id may be any int, negative ones included; it is returned so the caller can refer to
		// this notification.
		nNotificationId = (new Random()).nextInt();
		mNotification = mBuilder.build();
	    mNotificationManager.notify(nNotificationId, mNotification);
        vRemoteViews.setProgressBar(Res.getId(mContext,"downloadnotificationprogressbar"), 100, 75, false);
	    // The current unzip flag is copied into the task's parameters here.
	    new DownloadFileAsyncTask().execute(sUrlToDownload, sDestination, sParentFile, bUnzip);
		return nNotificationId;
	}
	
	public void setTitle(String sTitle){

		this.sTitle = sTitle;
		// Changes only the RemoteViews; the new title shows when the notification is next posted,
		// by begin or a progress update.
		vRemoteViews.setTextViewText(Res.getId(mContext,"downloadnotificationtitle"), this.sTitle);
	}

	public void setAcceptedMimeType(String sMimeType){

		sAcceptedMimeType = sMimeType;
	}
		
	public void setUnzip(boolean bUnzip){
		
		this.bUnzip = bUnzip;
	}

	@Override
	public boolean dispose() {

		try {

			// After this the instance holds no context, builder or views, so begin and setTitle
			// cannot run on it again.
			mNotificationManager.cancel(nNotificationId);
			
			mContext = null;			
			mNotificationManager = null;			
			mBuilder = null;				
			mNotification = null;		
			vRemoteViews = null;
			sUrlToDownload = null;				
			sDestination = null;
			sParentFile = null;
			sTitle = null;
		}
		catch(Exception oException){

			oException.printStackTrace();
			// Returns false only if cancelling or clearing throws; the exception is printed, not
			// rethrown.
			return false;
		}
		
		return true;
	}	
	
}
