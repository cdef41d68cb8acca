/*
 * Runs an Android AsyncTask that fills a LinearLayout frame with one picture, taken from a data
 * object's field or from a CSS image item. onPreExecute sizes the frame and shows a spinner.
 * doInBackground makes sure the picture exists as a local file, downloading it from its own
 * http(s) URL or from the app's download server. onPostExecute then shows an ImageView loaded from
 * that file, or a text view with the error. _errMsg links the steps: background code sets it, and
 * the UI step reads it to choose what to show.
 */
package com.pelvera.android.asynctask;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSImage;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.format.FrameworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class LoadWebViewAsyncTask  extends AsyncTask<Boolean, Void, Void> {

	/**
	 * _context is cast to EditView when the frame is sized, so it must be that activity or the
	 * sizing is skipped.
	 */
	private Context _context; 
	private LinearLayout _frameview;
	private xoneApp _app;
	/**
	 * When true, no placeholder resource (0) is passed to the drawable loader instead of
	 * R.drawable.no_picture.
	 */
	private boolean _bhideshownopicture;
	
	private String _width;
	private String _height;
	
	/**
	 * _imgOriginal is the raw source (URL or relative name) and _imgPath is the local file it
	 * resolves to; doInBackground may replace _imgPath for http sources.
	 */
	private String _imgOriginal;
	private String _imgPath;
	/**
	 * Null or empty means success; any background failure stores its message here for
	 * onPostExecute.
	 */
	private String _errMsg;
	
	public LoadWebViewAsyncTask(Context context,
					xoneApp app,
					XoneDataObject objItem, 
					String sProp, 
					LinearLayout frameimg,
					boolean hideNoShowPicture) 
	{
		super();
		
		_context = context;
		_app = app;
		_bhideshownopicture = hideNoShowPicture;

		_frameview = frameimg;
		_frameview.setOrientation(LinearLayout.VERTICAL);
		_errMsg=null;
		
		// With a null objItem the paths and sizes stay null; the catch below leaves them null too
		// if resolving fails.
		if(objItem!=null){
			try{
				_imgOriginal = XoneCSS.getStringValueFromMultiplesValues( objItem.FieldPropertyValue(sProp,"path"), objItem.GetRawStringField(sProp) );
				_imgPath = FrameworkUtils.getAbsolutePath(context, app.getAppName(), app.getExecutionPath(), objItem, sProp, objItem.FieldPropertyValue(sProp,"path") );
	
				// "90%" and "50%" are passed as fallback values for width and height.
				_width = XoneCSS.getStringValueFromMultiplesValues( objItem.FieldPropertyValue(sProp,"width"),"90%");
				_height = XoneCSS.getStringValueFromMultiplesValues( objItem.FieldPropertyValue(sProp,"height"), "50%");
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	public LoadWebViewAsyncTask(Context context, 
							xoneApp app, 
							XoneCSSImage item,
							LinearLayout frameimg,
							boolean hideNoShowPicture)
	{
		super();
		_context = context;
		_app = app;
		_frameview = frameimg;
		_bhideshownopicture = hideNoShowPicture;
		
		_frameview.setOrientation(LinearLayout.VERTICAL);
		_errMsg=null;
		
		if(item!=null){
			try{
				_imgOriginal = item.src;
				_imgPath = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), item.src,false);
				
				_width = XoneCSS.getStringValueFromMultiplesValues( item.width,"90%");
				_height = XoneCSS.getStringValueFromMultiplesValues( item.height, "50%");
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try{
			// Runs on the UI thread before the background work, so the spinner is visible while
			// downloading.
			resizeLayout(_context, _frameview, _width, _height);
			
			ProgressBar pg = new ProgressBar(_context);
			pg.setIndeterminate(true);
			
			_frameview.removeAllViews();
			_frameview.addView( pg, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets only minimum sizes, so the frame keeps its space while the spinner shows.
	 */
	private static void resizeLayout(Context context, LinearLayout frame, String sWidth, String sHeight){
		try{
			
			int nMaxHeight = context.getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(((EditView)context).getWindow());
			int displaywidth = context.getResources().getDisplayMetrics().widthPixels;

			// The reference width is the screen width less 10dip of margin.
			int width = Utils.getDimensionFromString(sWidth, displaywidth - Utils.convertFromDIPtoPixel(context, 10));
			if( width < 0 ){
				width = displaywidth - 50;
			}

			int height = Utils.getDimensionFromString(sHeight, nMaxHeight);
			if( height < 0 ){
				// Fallback height scales 240 by the width ratio, e.g. display 1080 and width 540
				// give 240*1080/540 = 480.
				height = 240* displaywidth/width;
			}
			frame.setMinimumHeight(height);
			frame.setMinimumWidth(width);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the UI thread from onPostExecute, so the drawable is loaded there, not in the
	 * background.
	 */
	private void loadImagePicture(Context context, xoneApp app, String sWidth, String sHeight, String sImgPath, ImageView img){
		Drawable dr ;
		
		try{
			
			int nMaxHeight = context.getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(((EditView)context).getWindow());
			int displaywidth = context.getResources().getDisplayMetrics().widthPixels - Utils.convertFromDIPtoPixel(context, 10);

			int width = Utils.getDimensionFromString(sWidth, displaywidth);
			if( width < 0 ){
				width = displaywidth;
			}

			int height = Utils.getDimensionFromString(sHeight, nMaxHeight);
			if( height < 0 ){
				// E.g. a 1920px screen with a 60px status bar gives nMaxHeight 1860 and a fallback
				// height of 930.
				height = (int) (nMaxHeight* 0.5f  );
			}

			// The height passed to the loader is 0; the computed height is applied only as the
			// view's minimum height.
			dr = app.loadExternalFixedDrawableFile(context, sImgPath, _bhideshownopicture?0:R.drawable.no_picture, width, 0);
			if(dr==null){
				// At this point the ImageView is already in the frame, so this message is not
				// shown as text.
				_errMsg = "NO PICTURE";
			}else{
				img.setImageDrawable(dr);
				img.setMinimumHeight(height);
				img.setMinimumWidth(width);
			}
		}catch (Exception e){
			_errMsg = e.getMessage();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		try{
			// An empty _errMsg means the file is expected on disk at _imgPath.
			if(TextUtils.isEmpty(_errMsg)){
				ImageView img = new ImageView(_context);
				_frameview.removeAllViews();
				_frameview.addView( img, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				loadImagePicture(_context, _app, _width, _height, _imgPath, img);
				
			}else{
				TextView txt = new TextView(_context);
				_frameview.removeAllViews();
				_frameview.addView( txt, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				
				txt.setText(_errMsg);
				txt.setTextColor(Color.WHITE);
				// Converts 14dip to pixels and sets it with the pixel unit, so the text scales
				// with density.
				txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertFromDIPtoPixel(_context, 14));
				txt.setShadowLayer(3.0F, 3.0F, 3.0F , Color.BLACK);
				
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	private static String getUrlFromString(String value){
		StringBuilder sTmp =new StringBuilder( value);
		try{

			java.net.URI uri = new java.net.URI(value);
			if( TextUtils.isEmpty(uri.getAuthority()))
				if( !value.toLowerCase().trim().startsWith("http://")){
					sTmp  = new StringBuilder("http://");
					sTmp.append(value.trim());
				}

			if(!sTmp.toString().endsWith("/")) sTmp.append("/");

			value = sTmp.toString();
		}catch (Exception ex){
			ex.printStackTrace();
			value = null;
		}
		return value;
	}
	
	private void downloadOneFile(String filePath, String downloadServer){
		File file = null;
		try{
			if( !TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(downloadServer) ){
				file = new File( filePath );

				// An existing file is deleted before downloading; otherwise the parent folders are
				// created.
				if(file.exists()){
					file.delete(); 
				}else if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
			
				// Only the file name is appended to the server base, so any folders in filePath
				// are not part of the request. A null base makes this constructor throw, which the
				// outer catch stores in _errMsg.
				StringBuilder bld = new StringBuilder( getUrlFromString(downloadServer) );
				bld.append(file.getName()); 

				DefaultHttpClient client = new DefaultHttpClient(); 

				Thread.sleep(100);
				Thread.yield();

				try{
				//java.lang.IllegalArgumentException: Illegal character in path at index XX, peta si tiene blancos
				HttpGet request = new HttpGet(new java.net.URI(bld.toString()));
				HttpResponse response = client.execute(request);

				int code = response.getStatusLine().getStatusCode();
				// Any other status writes no file and stores the status in _errMsg.
				if( code == HttpStatus.SC_OK ){


					InputStream in =response.getEntity().getContent();
					try{

					FileOutputStream fstream = new FileOutputStream(file);

					try{
					response.getEntity().getContentLength();
					byte[] buffer = new byte[16384];

					int len;
					while(true){
						len = in.read(buffer);
						if( len <= 0 ) {
							break;
						}
						fstream.write(buffer,0, len);
						// Short sleeps between chunks slow the copy; the background thread holds
						// no UI work.
						Thread.sleep(50);
					}

					}finally{
						fstream.close();
					}
					}finally{
						in.close();
					}

					Thread.sleep(100);
					Thread.yield();
				}else{
					StringBuilder bldError = new StringBuilder("Error ");
					bldError.append(code);
					_errMsg = bldError.toString();
					
					Thread.sleep(50);
					Thread.yield();
				}
				}finally{
					// Shut down in finally so the connection is released for both success and
					// error codes.
					client.getConnectionManager().shutdown();
				}

			}
			
		}catch(HttpHostConnectException e){
			_errMsg = e.getMessage();
			// Deletes the partial file so a later run sees it as missing and tries again.
			if( file!=null && file.exists()) file.delete();
			
		}catch(UnknownHostException e){
			_errMsg = e.getMessage();
			if( file!=null && file.exists()) file.delete();
			
		}catch (Exception e) {
			_errMsg = e.getMessage();
			if( file!=null && file.exists()) file.delete();
			
		}
	}
	

	/**
	 * Copies the URL's stream straight to filePath; it shares downloadOneFile's
	 * delete-or-create-folder and cleanup rules.
	 */
	private void downloadURL( String filePath , URL url){
		File file = null;
		try{
			if( !TextUtils.isEmpty(filePath) && url!=null ){
				file = new File( filePath );

				if(file.exists()){
					file.delete(); 
				}else if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
			


				InputStream in = url.openConnection().getInputStream();
				try{

				FileOutputStream fstream = new FileOutputStream(file);

				try{
				url.openConnection().getContentLength();
				byte[] buffer = new byte[16384];

				int len;
				while(true){ 
					len = in.read(buffer);
					if( len <= 0 ) {
						break;
					}
					fstream.write(buffer,0, len);
					Thread.sleep(50);
				}

				}finally{
					fstream.close();
				}
				}finally{
					in.close();
				}

				Thread.sleep(100);
				Thread.yield();
				
			}
		}catch(HttpHostConnectException e){
			_errMsg = e.getMessage();
			if( file!=null && file.exists()) file.delete();
			
		}catch(UnknownHostException e){
			_errMsg = e.getMessage();
			if( file!=null && file.exists()) file.delete();
		}catch (Exception e) {
			_errMsg = e.getMessage();
			if( file!=null && file.exists()) file.delete();
		}
		
	}
	
	/**
	 * Splits on both / and \, so "img/../x.png" is rejected while "a..b.png" is not.
	 */
	private static boolean hasParentSegment(String path){
		if( path == null ) return false;
		for( String segment : path.split("[/\\\\]") ){
			if( "..".equals(segment) ) return true;
		}
		return false;
	}
	
	@Override
	protected Void doInBackground(Boolean... params) {
		URL url;
		try{
			try{
				url = new URL(_imgOriginal);
				// Both http and https match; other protocols such as file fall through to the
				// local-file branch below.
				if( url.getProtocol().startsWith("http")){
					String file = url.getFile();
					// url.getFile() keeps any query string, so "/img/a.png?x=1" becomes
					// "img/a.png?x=1" under the app folder.
					String sRelativePath = StringUtils.TrimFirstString(""+file, "/");
					// Checked before building the local path so the file cannot land outside the
					// app folder.
					if( hasParentSegment(sRelativePath) ){
						_errMsg = "Invalid image path.";
						return null;
					}
					_imgPath = Utils.getAbsolutePath(_app.getAppName(), _app.getExecutionPath(), sRelativePath, false);
					File filePath = new File(_imgPath );
					if(!filePath.exists()){
						downloadURL(_imgPath,url);
					}
					// A file already on disk is reused without being downloaded again.
					return null;
				}
				
			}catch( MalformedURLException e){
				// Not a URL: the image is fetched from the app's download server below
			}
			// Uses the _imgPath the constructor resolved, which stays null if resolving failed.
			File filePath = new File(_imgPath );
			if(!filePath.exists()){
				String sServerDownload = _app.appData().getDownloadFileURL();
				if(TextUtils.isEmpty(sServerDownload)){
					_errMsg = "No download URL defined.";
					return null;
				}
				
				downloadOneFile(_imgPath, sServerDownload);
			}
		}catch (Exception ex){
			_errMsg = ex.getMessage();
		}
		return null;
	}
	
	
}
