/*
 * Loads one image into a LinearLayout frame, fetching it first when no local copy is present. A
 * constructor resolves the source value, the local file path, the requested size and the cache
 * settings. onPreExecute shows a spinner when the local file is missing, and doInBackground
 * downloads either from an http URL into a cache folder or from the app's download server by file
 * name. onPostExecute swaps in an ImageView or an error TextView, then dispose clears every
 * reference, so each instance serves one run.
 */
package com.pelvera.android.asynctask;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.controls.TouchImageView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.format.FrameworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import xone.localization.utils.XoneFileManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class LoadImageAsyncTask extends AsyncTask<Boolean, Void, Boolean> implements IDisposable
{
	private Context _context;
	private IXoneAndroidApp _app;
	private String sProp;
	private LinearLayout _frameview;
	
	private int _parentWidth;
	private int _parentHeight;
	private int _screenWidth;
	private int _screenHeight;
	
	/**
	 * Local file path; downloadImage replaces it with the cache path when the source is an http
	 * URL.
	 */
	private String _imgPath;
	private String _width;
	private String _height;
	
	/**
	 * Any non-empty value makes onPostExecute show the error view instead of the image.
	 */
	private String _errMsg;
	/**
	 * Cache lifetime in minutes; a negative value such as the -1 default means a cached file never
	 * expires.
	 */
	private long _cachetimeout;

	/**
	 * Source value as given, either a network URL or a file name or path.
	 */
	private String _imgOriginal;
	/**
	 * Subfolder placed in front of the URL's file part when building the cache path.
	 */
	private String _cache_path;
	/**
	 * When true, onPostExecute uses a TouchImageView instead of a plain ImageView.
	 */
	private boolean _widthZoom;
	/**
	 * When true and the drawable is a bitmap, loadImagePicture sizes the view to the bitmap rather
	 * than to the requested width and height.
	 */
	private boolean _fixedToImage;
	
	public LoadImageAsyncTask(Context context, xoneApp app, IXoneObject objItem, String thePropName, LinearLayout frameimg, String cache_path, int parentWidth, int parentHeight, int screenWidth, int screenHeight) {
		_context = context;
		_fixedToImage = false;
		_app = app;
		_cache_path = cache_path;
		sProp = thePropName;
		_frameview = frameimg;
		_frameview.setOrientation(LinearLayout.VERTICAL);
		_parentWidth = parentWidth;
		_parentHeight = parentHeight;
		_screenWidth = screenWidth;
		_screenHeight = screenHeight;
		_errMsg = null;
		
		try {
			// With a null item, or if a property lookup throws, the remaining fields stay null or
			// false.
			if (objItem != null) {
				String sParentPath = objItem.FieldPropertyValue(sProp, "src");
				
				if (TextUtils.isEmpty(sParentPath)) {
					sParentPath = objItem.FieldPropertyValue(sProp, "path");
				}
				
				if (!TextUtils.isEmpty(sParentPath)) {
					sParentPath = Utils.getAbsolutePath(objItem.getOwnerApp().getApplicationName(), objItem.getOwnerApp().getAppPath(), sParentPath);
					
					File file = new File(sParentPath);
					// A "src" or "path" that names a file is used directly; a directory is joined
					// with the field's raw value; anything else falls back to the raw value alone.
					if (file.isFile())
						_imgOriginal = file.getAbsolutePath();
					else if (file.isDirectory())
						_imgOriginal = sParentPath + "/" + objItem.GetRawStringField(sProp);
					else
						_imgOriginal = objItem.GetRawStringField(sProp);
				} else
					_imgOriginal = objItem.GetRawStringField(sProp);
				
				_imgPath = FrameworkUtils.getAbsolutePath(context, _app.getAppName(), 
						_app.getExecutionPath(), objItem, sProp, objItem.FieldPropertyValue(sProp, "path"));
				
				_width = objItem.FieldPropertyValue(sProp, "width");
				if (_width == null)
					_width = "0";
				
				_height = objItem.FieldPropertyValue(sProp, "height");
				if (_height == null)
					_height = "0";
				
				// A missing or non-numeric cache-timeout becomes -1, so the cached copy never
				// expires.
				_cachetimeout = NumberUtils.SafeToLong(objItem.FieldPropertyValue(sProp, "cache-timeout"), -1);
				_widthZoom = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "zoom"), false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public LoadImageAsyncTask(Context context, IXoneAndroidApp app, String thePropName, String sValue, LinearLayout frameimg, String sWidth, String sHeight, String cache_path, long cachetimeout, boolean bFixedToImage, int parentWidth, int parentHeight, int screenWidth, int screenHeight){
		_context = context;
		_fixedToImage = bFixedToImage;
		_cachetimeout = cachetimeout;
		_app = app;
		_cache_path = cache_path;
		sProp = thePropName;
		_frameview = frameimg;
		_frameview.setOrientation(LinearLayout.VERTICAL);
		_parentWidth = parentWidth;
		_parentHeight = parentHeight;
		_screenWidth = screenWidth;
		_screenHeight = screenHeight;
		_errMsg = null;
		
		try {
			// An empty value leaves _imgOriginal, _imgPath, _width and _height null.
			if (!TextUtils.isEmpty(sValue)) {
				_imgOriginal = sValue;
				
				_imgPath = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sValue,
						Boolean.valueOf(false));

				_width = sWidth;
				_height = sHeight;
				_widthZoom = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		
		try {
			// Resolves a locale-specific variant of the path; the spinner is shown only when that
			// file does not exist yet, so cached images appear without flicker.
			String pathLocale = XoneFileManager.getLocaleFileName(_context, _app.getFormatPathFile(_imgPath), 
					_app.useTranslation());
			
			if (pathLocale == null) {
				Utils.DebugLog("XoneAndroidFramework", "ImagenLoadThread invocado con path == null");
			} else {
				File file = new File(pathLocale); 
				if (!file.exists()) {
					resizeLayout(_context, _frameview, _width, _height);
		
					final ProgressBar pg = new ProgressBar(_context);
					pg.setIndeterminate(true);
					_frameview.removeAllViews();
					_frameview.addView(pg, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				}
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) 
	{
		super.onProgressUpdate(values);
	}

	@Override
	protected Boolean doInBackground(Boolean... params) 
	{
		// The Boolean parameters are ignored.
		return downloadImage();
	}
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCancelled(Boolean bResult) 
	{
		super.onCancelled(bResult);
		
		// Cancelled runs skip onPostExecute, so references are released here instead.
		dispose();
	}

	@Override
	protected void onPostExecute(Boolean result) 
	{
		super.onPostExecute(result);
		
		try {
			if (TextUtils.isEmpty(_errMsg)) {
				ImageView vImageView = null;
				
				if (_widthZoom)
					vImageView = new TouchImageView(_context);
				else
					vImageView = new ImageView(_context);
				
				_frameview.removeAllViews();
				_frameview.addView(vImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

				loadImagePicture(_context, _app, _width, _height, _imgPath, vImageView, 
						_fixedToImage, true, _parentWidth, _parentHeight, _screenWidth, _screenHeight);
			} else {
				TextView vText = new TextView(_context);
				_frameview.removeAllViews();
				_frameview.addView(vText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// The error text is only logged; the view shows an empty white label with a
				// shadow.
				vText.setText(null);

				vText.setTextColor(Color.WHITE);
				vText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertFromDIPtoPixel(_context, 14.0f));
				vText.setShadowLayer(3, 3, 3, Color.BLACK);

				Utils.DebugLog("XoneAndroidFramework", _errMsg);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Runs after either branch; the instance cannot be executed again once its fields are
		// null.
		dispose();
	}

	@SuppressWarnings("resource")
	private boolean downloadImage()
	{
		boolean z = false;
		
		try {
			URL url = null;
			// Only strings Android accepts as valid network URLs go down the download-and-cache
			// branch; everything else is treated as a local file name.
			if (URLUtil.isValidUrl(_imgOriginal) && URLUtil.isNetworkUrl(_imgOriginal)) {
				url = new URL(_imgOriginal);
			}

			if (url != null && url.getProtocol().startsWith("http")) {
				// A ".." segment in the URL or cache folder ends the task early, returning false
				// with no error message set.
				if (hasParentSegment(url.getFile()) || hasParentSegment(_cache_path)) {
					return false;
				}
				StringBuilder bld = new StringBuilder();
				if (!TextUtils.isEmpty(_cache_path)) {
					bld.append("/");
					bld.append(_cache_path);
				}
				// The cache path is "/" + cache folder + URL file part, including any query; the
				// leading "/" is trimmed before resolving it against the execution path.
				bld.append(url.getFile());
				_imgPath = getWellFormedImagePath(Utils.getAbsolutePath(_app.getAppName(),
						_app.getExecutionPath(), StringUtils.TrimFirstString(bld.toString(), "/"), Boolean.valueOf(false)));
				
				File file = new File(_imgPath);				
				if (isCancelled())
					return false;

				// Cache timeout is given in minutes
				if (!file.exists() || ((_cachetimeout >= 0) && 
						(file.lastModified() < Calendar.getInstance().getTimeInMillis() - _cachetimeout * 60 * 1000))) {
					
					z = downloadURL(_imgPath, getWellFormedURL(url));
					
					if (z)
						avoidAndroidGalleryScan(file);
					
					return z;
				}

				// A zero-length cached file is treated as a failed earlier download and is fetched
				// again.
				if (file.length() == 0) {
					file.delete();
					z = downloadURL(_imgPath, getWellFormedURL(url));
					
					if (z)
						avoidAndroidGalleryScan(file);
					
					return z;
				}

				if (isCancelled())
					return false;
			}

			// Reached for non-URL sources and for cached URL images that are fresh and non-empty,
			// in which case the existing file gives true.
			File file = new File(_imgPath);
			if (file.exists()) {
				return true;
			}
			
			String sServerDownload = _app.appData().getDownloadFileURL();

			if (TextUtils.isEmpty(sServerDownload)) {
				_errMsg = "No download URL defined.";
				return false;
			}

			// The server is asked for the file by name only; its directory part is not sent.
			z = downloadOneFile(_imgPath, sServerDownload);
			avoidAndroidGalleryScan(file);
		} catch (Exception ex) {
			ex.printStackTrace();
			
			if (ex.getMessage() != null)
				_errMsg = ex.getMessage();
			else
				_errMsg += " LoadImageAsyncTask.java Check stack trace";
				
			return false;
		}
		return z;
	}

	private static boolean hasParentSegment(String sPath)
	{
		if (TextUtils.isEmpty(sPath))
			return false;
		// Splits on '/', '\\' and '?', so "img/../x.png" yields the segment ".." and returns true,
		// while "a..b" does not.
		for (String sSegment : sPath.split("[/\\\\?]")) {
			if (sSegment.equals(".."))
				return true;
		}
		return false;
	}

	private static String getUrlFromString(String sValue)
	{
		StringBuilder sTmp = new StringBuilder(sValue);
		String s = null;
		
		try {
			URI uri = new URI(sValue);

			if (TextUtils.isEmpty(uri.getAuthority())) {				
				if (!sValue.toLowerCase().trim().startsWith("http://")) {
					sTmp = new StringBuilder("http://");
					sTmp.append(sValue.trim());
				}
			}

			if (!sTmp.toString().endsWith("/"))
				sTmp.append("/");

			s = sTmp.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return s;
	}

	@SuppressWarnings("resource")
	private boolean downloadOneFile(String filePath, String downloadServer)
	{
		File file = null;
		InputStream in = null;
		FileOutputStream fstream = null;
		
		try {
			if ((!TextUtils.isEmpty(filePath)) && (!TextUtils.isEmpty(downloadServer))) {
				file = new File(filePath);
				// An existing file is deleted first so a failed download cannot leave stale
				// content; otherwise missing parent folders are created.
				if (file.exists())
					file.delete();
				else if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}

				HttpClient mHttpClient = new DefaultHttpClient();
				// URLEncoder turns spaces into '+', so they are rewritten to %20; "my pic.png" is
				// requested as "my%20pic.png".
				String sUrl = getUrlFromString(downloadServer) + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
				URI mUri = new URI(sUrl);
				HttpGet request = new HttpGet(mUri);

				HttpResponse response = mHttpClient.execute(request);
				int nHttpStatusCode = response.getStatusLine().getStatusCode();

				if (nHttpStatusCode == HttpStatus.SC_OK) {

					in = response.getEntity().getContent();

					fstream = new FileOutputStream(file);

					byte[] buffer = new byte[16384];

					int len;

					// Copies in 16 KB chunks and checks cancellation after each write; a read of
					// zero or less ends the copy and returns true.
					do {
						len = in.read(buffer);
						if (len <= 0) {
							in.close();
							fstream.close();

							return true;
						}
						fstream.write(buffer, 0, len);
					} while (!isCancelled());

					// Cancelled: drop the partial file
					request.abort();
					fstream.close();
					// Both cancellation and exceptions remove the partly written file, so a later
					// run does not mistake it for a cached image.
					if (file.exists())
						file.delete();

					return false;
				}
				
				Utils.DebugLog("XoneAndroidFramework", "downloadOneFile(): HTTP status code " + nHttpStatusCode);
				return false;
			}

			return false;
		} catch (Exception e) {
			Utils.closeSafely(in, fstream);
			_errMsg = e.getMessage();
			if (TextUtils.isEmpty(_errMsg))
				_errMsg = "Exception";

			if ((file != null) && (file.exists()))
				file.delete();
		}

		return false;
	}

	private static URL getWellFormedURL(URL url)
	{
		try {
			// The multi-argument URI constructor quotes illegal characters such as spaces in the
			// path; if that fails the original URL is returned unchanged.
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url
					.getHost(), url.getPort(), url.getPath(),
					url.getQuery(), url.getRef());

			url = uri.toURL();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return url;
	}

	@SuppressWarnings("resource")
	private boolean downloadURL(String filePath, URL url)
	{
		File file = null;
		InputStream in = null;
		FileOutputStream fstream = null;

		try {
			if ((!TextUtils.isEmpty(filePath)) && (url != null)) {
				file = new File(filePath);
				if (file.exists())
					file.delete();
				else if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}

				in = url.openConnection().getInputStream();

				// Cancellation is checked once after connecting, before the output file is
				// created.
				if (isCancelled()) {
					Utils.closeSafely(in);
					return false;
				}

				fstream = new FileOutputStream(file);

				byte[] buffer = new byte[16384];

				int len;

				do {
					len = in.read(buffer);
					if (len <= 0) {
						in.close();
						fstream.close();

						return true;
					}
					fstream.write(buffer, 0, len);
				} while (!isCancelled());

				// Cancelled: drop the partial file
				Utils.closeSafely(in);
				fstream.close();
				if (file.exists())
					file.delete();

				return false;
			}

			return false;
		} catch (Exception e) {
			e.printStackTrace();
			Utils.closeSafely(in, fstream);
			_errMsg = e.getMessage();
			if (TextUtils.isEmpty(_errMsg))
				_errMsg = "Exception";

			if ((file != null) && (file.exists()))
				file.delete();
		}

		return false;
	}
	
	/**
	 * Path and query are lowercased; a path already ending in a known image extension is returned
	 * as is.
	 */
	private static String getImageCleanPath(URL imgURL)
	{
		String sFile = imgURL.getPath().toLowerCase();
		String sQuery = imgURL.getQuery().toLowerCase();
		String[] sExtensions = {".jpg", ".png", ".gif", ".bmp"};

		for (String sExtension : sExtensions) {
			if (sFile.endsWith(sExtension)) {
				return sFile;
			}
		}
		
		for (String sExtension : sExtensions) {
			// Extensions are tried in list order; for path "/a/b.php" and query "x=1.jpg", the
			// query is cut after ".jpg" and the result is "/a/b.php/x=1.jpg".
			int nIndex = sQuery.indexOf(sExtension);
			
			if (nIndex >= 0) {
				sFile = Utils.getWellFormedFilePath(sFile + "/" + sQuery.substring(0, nIndex + sExtension.length()));
				
				return sFile;
			}
		}
		
		// With no extension anywhere, the whole query is appended to the path, or to its parent
		// folder if the path is an existing file.
		File fImg = new File(sFile);
		if (fImg.isFile())
			fImg = fImg.getParentFile();
		
		sFile = fImg.getAbsolutePath() + "/" + sQuery;
		
		return sFile;
	}
	
	public static String getWellFormedImagePath(String imgPath)
	{
		String sNewPath = null;
		
		if (TextUtils.isEmpty(imgPath))
			return sNewPath;
		
		sNewPath = imgPath;
		File file = new File(imgPath);
		URL url = null;
		
		try {
			// File.toURL does not escape '?', so a path containing one parses with a query and
			// getFile differs from getPath; only then is the path rewritten.
			url = file.toURL();
		} catch (MalformedURLException e1) {
			return null;
		}
		
		if (!TextUtils.equals(url.getFile(), url.getPath())) {
			sNewPath = getImageCleanPath(url);
		}
		
		return sNewPath;
	}

	private void resizeLayout(Context context, LinearLayout frame, String sWidth, String sHeight) 
	{
		try {
			// A result below zero falls back to the screen width minus 50 pixels.
			int width = Utils.getDimensionFromString(sWidth, _screenWidth - Utils.convertFromDIPtoPixel(context, 10.0f));
			if (width < 0)
				width = _screenWidth - 50;

			int height = Utils.getDimensionFromString(sHeight, _screenHeight);
			if (height < 0) {
				// A negative height becomes _screenWidth * 240 / width. With width 1080 and a
				// frame width of 1060, that is 244.
				height = _screenWidth * 240 / width;
			}

			// Only minimum sizes are set, so the frame keeps room for the spinner while
			// downloading.
			frame.setMinimumHeight(height);
			frame.setMinimumWidth(width);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean loadImagePicture(Context context, IXoneAndroidApp app, String sWidth, String sHeight, String sImgPath, ImageView img, boolean bfixedToImage, boolean bDoAnimation, int parentWidth, int parentHeight, int _screenWidth, int _screenHeight)
	{
		try {

			// Negative widths are clamped to 0, and a height is used only when positive; otherwise
			// 0 goes to the loader.
			int width = Utils.getDimensionFromString(context, sWidth, app.getBaseWidth(), parentWidth, _screenWidth);
			if (width < 0)
				width = 0;

			int fheight = 0;
			int height = Utils.getDimensionFromString(context, sHeight, app.getBaseHeight(), parentHeight, _screenHeight);
			if (height > 0)
				fheight = height;

			// R.drawable.no_picture is passed as the fallback image; a null result makes this
			// method return false without touching the view.
			Drawable dr = app.loadExternalFixedDrawableFile(context, sImgPath, R.drawable.no_picture, width, fheight);

			if (dr == null) {			
				return false;
			}

			if (bDoAnimation) {
				// Fades the image in from transparent over 300 ms.
				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(300);
				img.setAnimation(anim);
			}
			
			img.setImageDrawable(dr);

			// Fixed-to-image sizing applies only to BitmapDrawable results; other drawable types
			// get no minimum size in that mode.
			if (!bfixedToImage)
				img.setMinimumHeight(fheight);
			else if (dr instanceof BitmapDrawable)
				img.setMinimumHeight(((BitmapDrawable) dr).getBitmap().getHeight());

			if (!bfixedToImage)
				img.setMinimumWidth(width);
			else if (dr instanceof BitmapDrawable)
				img.setMinimumWidth(((BitmapDrawable) dr).getBitmap().getWidth());

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	private static boolean avoidAndroidGalleryScan(File theFile)
	{
		boolean bFile = false;

		try {
			// Returns true only when it actually creates a new marker file.
			if (theFile == null || !theFile.exists() || theFile.isDirectory()) {
				return bFile;
			}

			// Only media cache folders get a .nomedia marker
			String sPath = theFile.getAbsolutePath().toLowerCase(Locale.US);

			// Only files whose lowercased absolute path contains "cache/media" get a ".nomedia"
			// marker in their folder, which keeps media scanners from indexing the cached images.
			if (!sPath.contains("cache/media")) {
				return bFile;
			}

			File theFile2 = new File(theFile.getParentFile(), ".nomedia");

			if (!theFile2.exists())
				bFile = theFile2.createNewFile();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bFile;
	}

	/**
	 * Clears every reference held by the task; onPostExecute and onCancelled both call it last, so
	 * nothing may use these fields afterwards.
	 */
	@Override
	public boolean dispose() 
	{		
		try {
			_context = null;
			_app = null;
			sProp = null;
			_frameview = null;
			_errMsg = null;
			_imgPath = null;
			_width = null;
			_height = null;
			_imgOriginal = null;
			_cache_path = null;
			
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}

}
