/*
 * Finds or downloads the image for one property and shows it inside a given LinearLayout, with the
 * download done off the UI thread. Either constructor sets the source value, the local target
 * path, the size strings and the cache timeout. onPreExecute shows an indeterminate spinner while
 * the local file is missing. doInBackground then fetches network URLs into a cache path, or asks
 * the app's download server for missing files. onPostExecute puts an ImageView or an empty
 * TextView in the frame, depending on whether _errMsg was set; _imgPath is written by the
 * background step and read afterwards on the UI thread.
 */
package com.pelvera.android.contentpageview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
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

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import xone.localization.utils.XoneFileManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class LoadImageAsyncTask extends AsyncTask<Boolean,
														 Void,
														 Boolean> {
	private Context _context;
	private IXoneAndroidApp _app;
	/**
	 * Raw source value, which may be a network URL or a file path; only downloadImage tests
	 * whether it is a URL.
	 */
	private String _imgOriginal;
	private String _cache_path;
	/**
	 * Local file that is shown at the end; for http sources downloadImage replaces it with the
	 * cache location.
	 */
	private String _imgPath;
	private String sProp;
	private LinearLayout _frameview;
	private String _width, _height;
	/**
	 * Cache lifetime in minutes; a negative value means a cached file never expires and is only
	 * refetched when missing or empty.
	 */
	private long _cachetimeout;
	/**
	 * Stays null on success; any non-empty value makes onPostExecute show the text fallback
	 * instead of the image.
	 */
	private String _errMsg;
	private int _parentWidth;
	private int _parentHeight;
	private int _screenWidth;
	private int _screenHeight;
	private boolean _fixedToImage;
	private boolean _keepAspectRatio;

	/**
	 * Takes the source from the field's "src" property, falling back to "path". If that resolves
	 * to a file it is used as is; if it resolves to a directory the raw field value is appended to
	 * it; otherwise the raw field value alone is used. With a null objItem every path stays null.
	 */
	public LoadImageAsyncTask(Context _context, IXoneAndroidApp _app, IXoneObject objItem, String sProp, LinearLayout frameimg, String cache_path, boolean bFixedToImage, boolean keepAspectRatio, int parentWidth, int parentHeight, int screenWidth, int screenHeight) {
		this._context = _context;
		this._fixedToImage = bFixedToImage;
		this._keepAspectRatio=keepAspectRatio;
		
		this._app = _app;

		this._cache_path = cache_path;

		this.sProp = sProp;
		this._frameview = frameimg;
		this._frameview.setOrientation(LinearLayout.VERTICAL);
		this._parentWidth = parentWidth;
		this._parentHeight = parentHeight;
		this._screenWidth = screenWidth;
		this._screenHeight = screenHeight;

		_errMsg = null;
		try {
			if (objItem != null) {
				String sParentPath = objItem.FieldPropertyValue(sProp, "src");
				if (TextUtils.isEmpty(sParentPath))
					sParentPath = objItem.FieldPropertyValue(sProp, "path");
				if (!TextUtils.isEmpty(sParentPath)) {
					sParentPath = Utils.getAbsolutePath(objItem.getOwnerApp().getApplicationName(), objItem.getOwnerApp().getAppPath(), sParentPath);
					File file = new File(sParentPath);
					if (file.isFile())
						_imgOriginal = file.getAbsolutePath();
					else if (file.isDirectory())
						_imgOriginal = sParentPath + "/" + objItem.GetRawStringField(sProp);
					else
						_imgOriginal = objItem.GetRawStringField(sProp);
				} else
					_imgOriginal = objItem.GetRawStringField(sProp);
				// The local target comes from the "path" property on its own, so it can differ
				// from the source chosen above.
				_imgPath = FrameworkUtils.getAbsolutePath(_context, _app.getAppName(), _app.getExecutionPath(), objItem, sProp, objItem.FieldPropertyValue(sProp, "path"));
				_width = objItem.FieldPropertyValue(sProp, "width");
				// A missing width or height property becomes "0" and reaches the dimension helpers
				// as zero.
				if (_width == null)
					_width = "0";
				_height = objItem.FieldPropertyValue(sProp, "height");
				if (_height == null)
					_height = "0";
				// An absent or unparsable timeout becomes -1, so the cache never expires.
				_cachetimeout = NumberUtils.SafeToLong(objItem.FieldPropertyValue(sProp, "cache-timeout"), -1L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * When sValue is empty, the source, path and both size strings stay null.
	 */
	public LoadImageAsyncTask(Context _context, IXoneAndroidApp _app, String sProp, String sValue, LinearLayout frameimg, String width, String height, String sCachePath, long cachetimeout, boolean bFixedToImage, boolean keepAspectRatio, int parentWidth, int parentHeight, int screenWidth, int screenHeight) {
		this._context = _context;
		this._fixedToImage = bFixedToImage;
		this._keepAspectRatio=keepAspectRatio;
		this._cachetimeout = cachetimeout;

		this._app = _app;

		this._cache_path = sCachePath;

		this.sProp = sProp;
		this._frameview = frameimg;
		this._frameview.setOrientation(LinearLayout.VERTICAL);

		this._parentWidth = parentWidth;
		this._parentHeight = parentHeight;
		this._screenWidth = screenWidth;
		this._screenHeight = screenHeight;

		_errMsg = null;
		try {
			if (!TextUtils.isEmpty(sValue)) {
				this._imgOriginal = sValue;
				this._imgPath = Utils.getAbsolutePath(_app.getAppName(), _app.getExecutionPath(), sValue, false);
				this._width = width;
				this._height = height;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			String pathLocale = XoneFileManager.getLocaleFileName(_context, _app.getFormatPathFile(_imgPath), _app.useTranslation());
			if (pathLocale == null) {
				Utils.DebugLog("XoneAndroidFramework", "ImagenLoadThread invocado con path == null");
			} else {
				File file = new File(pathLocale);
				if (file.exists() == false) {
					// Space is reserved before the spinner is added, so the frame keeps a usable
					// size while the download runs.
					resizeLayout(_context, _frameview, _width, _height);
					ProgressBar pg = new ProgressBar(_context);
					pg.setIndeterminate(true);
					_frameview.removeAllViews();
					_frameview.addView(pg, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	
	@Override
	protected Boolean doInBackground(Boolean... params) {
		return downloadImage();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		try {
			// Only _errMsg decides the outcome, and the boolean result is ignored. A value that is
			// not a URL skips the direct download, so _imgPath is shown as a local file.
			if (TextUtils.isEmpty(_errMsg)) {
				ImageView img = new ImageView(_context);
				_frameview.removeAllViews();
				_frameview.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// No fade-in here, because the spinner has just been removed.
				loadImagePicture(_context, _app, _width, _height, _imgPath, img, _fixedToImage,_keepAspectRatio, false, _parentWidth, _parentHeight, _screenWidth, _screenHeight);
			} else {
				TextView txt = new TextView(_context);
				_frameview.removeAllViews();
				_frameview.addView(txt, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// The error text is never shown; it goes only to the debug log below.
				txt.setText(null);
				txt.setTextColor(Color.WHITE);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertFromDIPtoPixel(_context, 14));
				txt.setShadowLayer(3, 3, 3, Color.BLACK);
				Utils.DebugLog("XoneAndroidFramework", _errMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a valid network URL whose protocol starts with "http" uses the cache branch. For
	 * example, cache path "cache" and URL file "/img/a.png?x=1" give "cache/img/a.png?x=1", which
	 * is resolved against the execution path and then stripped of its query by
	 * getWellFormedImagePath.
	 */
	private boolean downloadImage() {
		try {
			URL url = null;
			if (URLUtil.isValidUrl(_imgOriginal) && URLUtil.isNetworkUrl(_imgOriginal))
				url = new URL(_imgOriginal);
			
			if (url != null && url.getProtocol().startsWith("http")) {
				StringBuilder bld = new StringBuilder();
				if (!TextUtils.isEmpty(_cache_path)) {
					bld.append("/");
					bld.append(_cache_path);
				}
				bld.append(url.getFile());
				_imgPath = getWellFormedImagePath(
						Utils.getAbsolutePath(_app.getAppName(), _app.getExecutionPath(), StringUtils.TrimFirstString(bld.toString(), "/"), false));
				// Any ".." segment in the resolved path is rejected before the file system is
				// touched.
				if (hasParentReference(_imgPath)) {
					_errMsg = "Invalid image path.";
					return false;
				}
				File file = new File(_imgPath);
				if (isCancelled())
					return false;
				// Download again when missing or older than the cache timeout (in minutes)
				if (!file.exists() || (_cachetimeout >= 0 && file.lastModified() < (Calendar.getInstance().getTimeInMillis() - _cachetimeout * 60 * 1000))) {
					// With a timeout of 30 the cutoff is now minus 1,800,000 ms, so a file last
					// modified 31 minutes ago is fetched again.
					return downloadURL(_imgPath, getWellFormedURL(url));
				} else if (file.length() == 0) {
					file.delete();
					return downloadURL(_imgPath, getWellFormedURL(url));
				} else if (isCancelled())
					return false;
			}
			// Reached for sources that are not http URLs, and for a fresh cache hit; in the second
			// case the file exists and nothing more happens.
			File file=new File(_imgPath);
			if (file.exists()==false) {
				String sServerDownload=_app.appData().getDownloadFileURL();
				if (TextUtils.isEmpty(sServerDownload)) {
					_errMsg="No download URL defined.";
					return false;
				}
				// The result comes back only through _errMsg, so this method still returns true
				// afterwards and onPostExecute decides the outcome.
				downloadOneFile(_imgPath, sServerDownload);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// When the exception carries no message, a fixed note is appended to whatever _errMsg
			// already held.
			if (e.getMessage() != null) 
				_errMsg = e.getMessage();
			else
				_errMsg = _errMsg + " LoadImageAsyncTask.java Check stack trace";
			return false;
		}

		return true;
	}

	/**
	 * Splits on both '/' and '\'; "a/../b" returns true, while "a..b" returns false because ".."
	 * must be a whole segment.
	 */
	private static boolean hasParentReference(String path) {
		if (path == null)
			return false;
		for (String part : path.split("[/\\\\]")) {
			if ("..".equals(part))
				return true;
		}
		return false;
	}

	private static String getUrlFromString(String value) {
		
		StringBuilder sTmp = new StringBuilder(value);
		String result=null;
		try {
			URI uri=new URI(value);
			if (TextUtils.isEmpty(uri.getAuthority())) {
				if (value.toLowerCase().trim().startsWith("http://")==false) {
					sTmp=new StringBuilder("http://");
					sTmp.append(value.trim());					
				}
			}
			if (sTmp.toString().endsWith("/")==false) {
				sTmp.append("/");
			}
			
			result=sTmp.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Requests the server base followed by the encoded file name and writes the body over
	 * filePath, creating parent directories first. Failures are reported only through _errMsg, and
	 * any partial file is deleted.
	 */
	private void downloadOneFile(String filePath, String downloadServer) 
	{
		File file=null;
		DefaultHttpClient client=null;
		InputStream in=null;
		FileOutputStream fstream=null;
		try {
			if  ((TextUtils.isEmpty(filePath)==false) && (TextUtils.isEmpty(downloadServer)==false)) {
				file = new File (filePath);
				if (file.exists()) 
					file.delete();
				else 
					if (file.getParentFile().exists()==false)
						file.getParentFile().mkdirs();
				
				// A null base from getUrlFromString makes this constructor throw, which lands in
				// the catch below with _errMsg set.
				StringBuilder bld=new StringBuilder(getUrlFromString(downloadServer));
				// Form encoding turns spaces into '+', so each '+' is replaced by "%20" to
				// request "my pic.png" as "my%20pic.png".
				bld.append(URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20"));
				client = new DefaultHttpClient();
				Thread.sleep(100);
				Thread.yield();
				HttpGet request=new HttpGet(new URI(bld.toString()));
				HttpResponse response = client.execute(request);
				int code=response.getStatusLine().getStatusCode();
				// Only a 200 response writes the file; any other status sets _errMsg.
				if (code==200) {					
					in = response.getEntity().getContent();
					fstream = new FileOutputStream(file);
					byte[] buffer = new byte[16384];
					int len; 
					while ((len = in.read(buffer)) > 0) {
						fstream.write(buffer, 0, len);
						Thread.sleep(50);
					}
					in.close();
					fstream.close();
					Thread.sleep(100);
					Thread.yield();
					return;
				}
				StringBuilder bldError=new StringBuilder("Error ");
				bldError.append(code);
				_errMsg=bldError.toString();
				Thread.sleep(50);
				Thread.yield();												
			}
		} catch (Exception e) {
			_errMsg=e.getMessage();
			if (TextUtils.isEmpty(_errMsg)) _errMsg="Exception";	 
			if (file!=null)
				if (file.exists()) 
					file.delete();			
		} finally {
			Utils.closeSafely(in, fstream);
			if (client!=null)
				client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Rebuilding the URL through the multi-argument URI constructor quotes illegal characters, so
	 * the path "/a b.png" becomes "/a%20b.png". On any failure the URL is returned unchanged.
	 */
	private static URL getWellFormedURL(URL url) {
		try {
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
					url.getPath(), url.getQuery(), url.getRef());
			url = uri.toURL();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Streams the URL body into filePath after deleting any old copy. It returns false for an
	 * empty path, a null URL, cancellation or any exception, and deletes a partial file on error.
	 */
	private boolean downloadURL(String filePath, URL url) {
		File file=null;
		InputStream in=null;
		FileOutputStream fstream=null;
		try {
			if (TextUtils.isEmpty(filePath)) 
				return false;
			if (url==null) 
				return false;			
			file=new File(filePath);
			if (file.exists()) 				
				file.delete();			
			else if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
			}
				
			in = url.openConnection().getInputStream();
			// Checked after the connection opens but before the output stream is created, so a
			// cancelled task writes no new file.
			if (isCancelled()) return false;
			fstream = new FileOutputStream(file);
			byte[] buffer = new byte[16384];
			int len; 
			while ((len = in.read(buffer)) > 0) {
				fstream.write(buffer, 0, len);
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
			}
			in.close();
			fstream.close();
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
			Thread.yield();
		} catch (Exception e) {
			e.printStackTrace();
			_errMsg = e.getMessage();
			if (TextUtils.isEmpty(_errMsg)) 
				_errMsg="Exception";	
			if (file!=null)
				if (file.exists()) 
					file.delete();
			return false;
		} finally {
			Utils.closeSafely(in, fstream);
		}
		return true;
	}

	/**
	 * Works on the lower-cased path and query. A path already ending in a known image extension is
	 * returned as is. Otherwise the query is searched for an extension and cut just after it: path
	 * "/img/get" with query "id=5&name=pic.png" finds ".png" at index 13, and 8+13+4+1 = 26
	 * characters keep all of "/img/get/id=5&name=pic.png". Failing that, the text after the last
	 * '=' becomes a file name in the path's directory, or null is returned when there is no '='.
	 */
	private  static String getImageCleanPath(URL imgURL) {
		String sFile = imgURL.getPath().toLowerCase();
		String sQuery = imgURL.getQuery().toLowerCase();

		String imgType[] = { ".jpg", ".png", ".gif", ".bmp" };
		int i = 0;
		for (i = 0; i < imgType.length; i = i + 1) {
			if (sFile.endsWith(imgType[i]))
				return sFile;
		}

		for (i = 0; i < imgType.length; i = i + 1) {
			int nIndex = sQuery.indexOf(imgType[i]);
			if (nIndex >= 0) {
				StringBuilder bld = new StringBuilder(sFile);
				bld.append("/");
				bld.append(sQuery);
				sFile = Utils.getWellFormedFilePath(bld.toString().substring(0, sFile.length() + nIndex + imgType[i].length() + 1));
				return sFile;
			}
		}

		File fImg = new File(sFile);
		if (fImg.isFile())
			fImg = fImg.getParentFile();
		
		int lastIndex = sQuery.lastIndexOf('=');
		if (lastIndex ==-1) {
			return null;
		}

		String okFileName = sQuery.substring(lastIndex + 1);
		sFile = fImg.getAbsolutePath() + "/" + okFileName;

		return sFile;
	}

	/**
	 * Converts the path to a file URL and cleans it only when the URL's file part differs from its
	 * path, meaning a query is present. For "cache/img/a.png?x=1" this returns the absolute
	 * lower-cased ".../cache/img/a.png"; a path with no query comes back unchanged.
	 */
	public static String getWellFormedImagePath(String imgPath) {
		if (TextUtils.isEmpty(imgPath)) return null;
		File file = new File(imgPath);
		URL url = null;
		try {
			url = file.toURL();
		} catch (MalformedURLException e) {
			return null;
		}
		if (!TextUtils.equals(url.getFile(), url.getPath())) {
			imgPath = getImageCleanPath(url);
		}
		return imgPath;
	}

	/**
	 * Width defaults to the screen width minus 10 dip, and a negative result becomes the screen
	 * width minus 50. Height defaults to the screen height, and a negative result is scaled from
	 * width: with a screen width of 1080 and a width of 540, height = 240*1080/540 = 480.
	 */
	private void resizeLayout(Context context, LinearLayout frame, String sWidth, String sHeight) {
		try {
			int nMaxHeight = _screenHeight;
			int width = 0, height = 0, displaywidth = _screenWidth;
			width = Utils.getDimensionFromString(sWidth, displaywidth - Utils.convertFromDIPtoPixel(context, 10));
			if (width < 0)
				width = displaywidth - 50;
			height = Utils.getDimensionFromString(sHeight, nMaxHeight);
			if (height < 0)
				height = (240 * displaywidth) / width;
			frame.setMinimumHeight(height);
			frame.setMinimumWidth(width);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sizes are resolved against the app's base size and the parent and screen sizes. A negative
	 * width is clamped to 0, and height is passed on only when positive, so 0 is sent otherwise.
	 * The drawable falls back to the no_picture resource, and false is returned when nothing
	 * loads. When fixed to the image, the bitmap's own dimensions become the view's minimum size.
	 */
	public static boolean loadImagePicture(Context context, IXoneAndroidApp _app, String sWidth, String sHeight, String sImgPath, ImageView img, boolean bfixedToImage, boolean keepAspectRatio, boolean bDoAnimation, int parentWidth, int parentHeight, int _screenWidth, int _screenHeight) {
		try {
			int fheight = 0;
			int width = Utils.getDimensionFromString(context, sWidth, _app.getBaseWidth(), parentWidth, _screenWidth);
			if (width < 0)
				width = 0;
			int height = Utils.getDimensionFromString(context, sHeight, _app.getBaseHeight(), parentHeight, _screenHeight);
			if (height > 0)
				fheight = height;
			BitmapDrawable dr = (BitmapDrawable) _app.loadExternalFixedDrawableFile(context, sImgPath, false, R.drawable.no_picture, width, fheight);
			if (dr == null)
				return false;
			if (bDoAnimation) {
				final AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(300);
				img.setAnimation(anim);
			}
			if (keepAspectRatio==false)
				img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setImageDrawable(dr);
			if (bfixedToImage==false)
				img.setMinimumHeight(fheight);
			else
				img.setMinimumHeight(dr.getBitmap().getHeight());
			if (bfixedToImage==false)
				img.setMinimumWidth(width);
			else
				img.setMinimumWidth(dr.getBitmap().getWidth());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
