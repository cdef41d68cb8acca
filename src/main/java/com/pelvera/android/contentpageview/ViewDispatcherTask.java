/*
 * Loads images for paged views on a background thread: it downloads http sources into a local
 * cache folder, decodes each file to a bitmap sized from width and height strings, and hands the
 * bitmap to its image view on the UI thread. Callers queue actions per page with AddAction and set
 * the current page. While not cancelled, doInBackground drains the current page's queue first,
 * then neighbouring pages within _pageSize, alternating after and before it. Bitmaps set on views
 * are recorded in the caller's shared _bitmapList, which RemoveActions recycles. StopCycle,
 * LongStopCycle, changeCycle and StartCycle toggle _pauseCycle, with a Timer that can clear it
 * after 300 ms.
 */
package com.pelvera.android.contentpageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.StringUtils;

public class ViewDispatcherTask extends
		AsyncTask<Void, ImageActionStruct, Boolean> {

	// ********************************************************************
	// Private variables
	// ********************************************************************

	private Context _context = null;
	private IXoneAndroidApp _app;
	/**
	 * Pending actions per page, processed in insertion order. The map is created with the task.
	 */
	private ConcurrentHashMap<Integer, CopyOnWriteArrayList<ImageActionStruct>> _actions = new ConcurrentHashMap<Integer, CopyOnWriteArrayList<ImageActionStruct>>();
	/**
	 * Shared with the caller. Keys are page numbers and values are the bitmaps already set on that
	 * page's views, kept so RemoveActions can recycle them.
	 */
	private ConcurrentHashMap<Integer, CopyOnWriteArrayList<Bitmap>> _bitmapList = null;
	/**
	 * Holds each distinct page that received an action. doInBackground uses its size as the upper
	 * bound for following pages, so a page number is reached as a neighbour only if it is below
	 * the count of distinct pages added.
	 */
	private CopyOnWriteArrayList<Integer> _pages;
	private Integer _currentPage = 0;
	/**
	 * Sets how many neighbour pages on each side are loaded per pass. With 2 and current page 5,
	 * pages 6, 4, 7 and 3 are visited in that order.
	 */
	private int _pageSize = 1;
	/**
	 * Sets the batch size for publishProgress. Loaded actions accumulate until their count reaches
	 * this value. With 3, images reach the views in groups of three, and leftovers are flushed
	 * after the current page and again after the neighbours.
	 */
	private int _cols = 0;
	/**
	 * While true, the background loop idles and the page loops stop before their next action.
	 * changeCycle and LongStopCycle set it, and the timer from StartCycle clears it.
	 */
	private Boolean _pauseCycle = false;
	/**
	 * Set by LongStopCycle so that a pause raised while the current page is draining does not
	 * interrupt it. doInBackground resets it after each pass over the current page.
	 */
	private boolean _onlyCurrentPage = false;
	private int baseWidth;
	private int baseHeight;
	private int screenWidth;
	private int screenHeight;
	/**
	 * True while onProgressUpdate applies a batch. After publishProgress the background thread
	 * polls this flag before clearing the shared publish list.
	 */
	private boolean _isUIRunning;
	private boolean _isSoftCancel;
	/**
	 * Per instance, so StartCycle, changeCycle and LongStopCycle only cancel a resume scheduled
	 * by this instance.
	 */
	private Timer timer;
	/**
	 * Holds the last download error text, written by downloadURL.
	 */
	private String _errMsg;

	// ********************************************************************
	// Constructors
	// ********************************************************************

	// Constructor.
	public ViewDispatcherTask(Context context, IXoneAndroidApp app,
			ConcurrentHashMap<Integer, CopyOnWriteArrayList<Bitmap>> bitmapList,
			int pageSize, int cols, int screenWidth, int screenHeight) {
		this._context = context;
		this._app = app;
		this._pageSize = pageSize;
		this._cols = cols;
		this._bitmapList = bitmapList;
		// Base dimensions are read once here and used as the reference when loadBitmap resolves
		// width and height strings.
		this.baseWidth = app.getBaseWidth();
		this.baseHeight = app.getBaseHeight();
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		// Variables de control del ciclo
		this._pauseCycle = false;
		this._onlyCurrentPage = false;
		this._isSoftCancel = false;
	}

	// ********************************************************************
	// Public methods
	// ********************************************************************

	// Agrega una acción para la vista indicada.
	public synchronized void AddAction(Integer page, ImageActionStruct action) {

		// _pages is created lazily. doInBackground does no work until it exists, so the first
		// AddAction is what lets the loop start.
		if (this._pages == null)
			this._pages = new CopyOnWriteArrayList<Integer>();

		if (!this._pages.contains(page))
			this._pages.add(page);

		// Locking _actions keeps creating and appending to a queue from interleaving with
		// RemoveActions dropping that queue or a loader looking it up.
		synchronized (_actions) {
			if (!_actions.containsKey(page))
				_actions.put(page, new CopyOnWriteArrayList<ImageActionStruct>());

			// Actions are appended at the end and loaders always take index 0, so a page's actions
			// are processed in insertion order.
			_actions.get(page).add(action);
		}
	}

	// Libera y vacía la lista de bitmaps indicada
	private synchronized void cleanBitmapList(CopyOnWriteArrayList<Bitmap> bitmaps) {

		if (bitmaps != null) {

			// Each bitmap is recycled and the list is then emptied. The list object stays in
			// _bitmapList, so later loads for the page reuse it.
			for (Bitmap bitmap : bitmaps) {
				try {
					bitmap.recycle();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			bitmaps.clear();
		}
	}

	// Elimina todas las acciones de la vista indicada
	public synchronized void RemoveActions(Integer page) {

		if (this._pages == null)
			this._pages = new CopyOnWriteArrayList<Integer>();

		// Pages that never received an action are ignored.
		if (this._pages.contains(page)) {

			// actions
			synchronized (_actions) {

				// Dropping the queue makes the loaders' identity check against _actions fail, so a
				// loop draining this page stops after its current action. A later AddAction for
				// the page starts a fresh queue.
				if (_actions.containsKey(page))
					_actions.remove(page);
			}

			synchronized (_bitmapList) {
				cleanBitmapList(_bitmapList.get(page));
			}
		}
	}

	// Indica la vista actual.
	public synchronized void setCurrentPage(int page) {

		synchronized (_currentPage) {
			this._currentPage = page;
		}
	}

	// Set SoftCancel.
	public synchronized void setSoftCancel(boolean value) {
		_isSoftCancel = value;
	}

	/**
	 * Resolves the width and height strings to pixels with Utils.getDimensionFromString, then
	 * decodes the file at that size without caching. Any exception yields null, which leaves the
	 * view unchanged.
	 */
	private Bitmap loadBitmap(Context context, String imgPath,
			boolean fixedToImage, boolean keepAspectRatio, String sWidth,
			String sHeight, int baseWidth, int baseHeight, int parentWidth,
			int parentHeight, int screenWidth, int screenHeight) {

		Bitmap oBmp;
		int width;
		int height;

		try {

			width = 0;

			// Un porcentaje solo se calcula si se conoce el ancho del padre
			if (!TextUtils.isEmpty(sWidth) && sWidth.endsWith("%")) {

				if (parentWidth >= 0)
					width = Utils.getDimensionFromString(context, sWidth, baseWidth,
							parentWidth, screenWidth);
			} else
				width = Utils.getDimensionFromString(context, sWidth, baseWidth,
						parentWidth, screenWidth);

			if (width < 0)
				width = 0;

			height = 0;

			// Un porcentaje solo se calcula si se conoce el alto del padre
			if (!TextUtils.isEmpty(sHeight) && sHeight.endsWith("%")) {

				if (parentHeight >= 0)
					height = Utils.getDimensionFromString(context, sHeight,
							baseHeight, parentHeight, screenHeight);
			} else
				height = Utils.getDimensionFromString(context, sHeight,
						baseHeight, parentHeight, screenHeight);

			oBmp = PicturesUtils.getPictureNoCache(new File(imgPath), width,
					height, false);

		} catch (Exception ex) {
			ex.printStackTrace();
			oBmp = null;
		}

		return oBmp;
	}

	/**
	 * Creates the page's list on first use. It is called on the UI thread from onProgressUpdate.
	 */
	private void addBitmapToList(Integer key, Bitmap bmp) {

		CopyOnWriteArrayList<Bitmap> bitmaps;

		if (!this._bitmapList.containsKey(key)) {
			bitmaps = new CopyOnWriteArrayList<Bitmap>();
			this._bitmapList.put(key, bitmaps);
		} else
			bitmaps = this._bitmapList.get(key);

		bitmaps.add(bmp);
	}

	// **********************************************************************************************************************
	/**
	 * Updates the UI to insert the loaded bitmaps into their image views.
	 * 
	 * @param values
	 *            the actions whose bitmaps have been loaded.
	 * 
	 */
	@Override
	protected void onProgressUpdate(ImageActionStruct... values) {

		super.onProgressUpdate(values);

		try {

			_isUIRunning = true;

			if (values == null)
				return;

			for (ImageActionStruct struct : values) {
				try {
					// Without keepAspectRatio the image is stretched to fill the view.
					if (!struct.keepAspectRatio)
						struct.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

					if (struct.bitmap != null) {

						struct.imageView.setImageBitmap(struct.bitmap);
						
						// The view's minimum size becomes the bitmap's pixel size, so the view
						// does not shrink below the image.
						struct.imageView.setMinimumHeight(struct.bitmap.getHeight());
						struct.imageView.setMinimumWidth(struct.bitmap.getWidth());

						try {
							if (_bitmapList != null && struct.bitmap != null){
								// The bitmap is recorded under its page so RemoveActions can
								// recycle it later.
								addBitmapToList(struct.page, struct.bitmap);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					// The struct drops its references, while the view and _bitmapList still hold
					// the bitmap.
					struct.bitmap = null;
					struct.imageView = null;

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} finally {
			// Clearing the flag in finally releases the background wait loop even if applying a
			// bitmap throws.
			_isUIRunning = false;
		}
	}

	// ********************************************************************
	// Private methods
	// ********************************************************************

	// ********************************************************************
	// Recupera la url limpia de la imagen
	private static String getImageCleanPath(URL imgURL) {
		// Builds a lower-cased local path from a URL whose query names the image, in three cases.
		// If the path ends in a known extension, the path is returned. If the query contains an
		// extension, the result is path + "/" + query, cut right after that extension; extensions
		// are tried in array order, not by position. Otherwise the text after the last "=" is
		// appended to the path's directory. Example: path "/a/img" and query "f=pic.png&x=1" give
		// nIndex 5 and substring(0, 5+4+6+1=16), which is "/a/img/f=pic.png".
		String sFile = imgURL.getPath().toLowerCase();
		String sQuery = imgURL.getQuery().toLowerCase();

		String[] imgType = new String[4];
		imgType[0] = ".jpg";
		imgType[1] = ".png";
		imgType[2] = ".gif";
		imgType[3] = ".bmp";

		for (int i = 0; i < imgType.length; i++) {
			if (sFile.endsWith(imgType[i]))
				return sFile;
		}

		for (int i = 0; i < imgType.length; i++) {

			final int nIndex = sQuery.indexOf(imgType[i]);
			if (nIndex >= 0) {

				StringBuilder bld = new StringBuilder();
				bld.append(sFile).append("/").append(sQuery);

				sFile = Utils.getWellFormedFilePath(bld.toString().substring(0,
						nIndex + imgType[i].length() + sFile.length() + 1));
				return sFile;
			}
		}

		File fImg = new File(sFile);

		if (fImg.isFile())
			fImg = fImg.getParentFile();

		// Example for this case: path "/a/show" with query "id=3&name=pic" gives ".../a/show/pic".
		// A query with no "=" yields null.
		final int lastIndex = sQuery.lastIndexOf('=');
		if (lastIndex == -1)
			return null;

		String okFileName = sQuery.substring(lastIndex + 1);

		sFile = fImg.getAbsolutePath() + "/" + okFileName;
		return sFile;
	}

	// ********************************************************************
	/**
	 * Recupera la url limpia de la imagen
	 */
	public static String getWellFormedImagePath(String imgPath) {

		if (TextUtils.isEmpty(imgPath))
			return null;

		File file = new File(imgPath);
		URL url;
		try {
			// The "file:" prefix lets URL split off a "?query". getFile differs from getPath only
			// when a query exists, and only then is the path rewritten. Empty input or a malformed
			// URL returns null.
			url = new URL("file:" + imgPath);
		} catch (MalformedURLException e) {
			return null;
		}

		final String sURLFile = url.getFile();
		final String sURLPath = url.getPath();

		// Compruebo si queryStr != null
		if (!TextUtils.equals(sURLFile, sURLPath))
			imgPath = getImageCleanPath(url);

		return imgPath;
	}

	// ********************************************************************
	/**
	 * Recupera la url bien formada de una url.
	 */
	private static URL getWellFormedURL(URL url) {

		try {

			URI uri;
			// The multi-argument URI constructor quotes characters that are illegal in a URL, such
			// as spaces in the path or query. On failure the original URL is returned.
			uri = new URI(//
					url.getProtocol(),// protocol,
					url.getUserInfo(), // userInfo,
					url.getHost(), // host,
					url.getPort(), // port,
					url.getPath(), // path,
					url.getQuery(), // query,
					url.getRef() // fragment
					);

			return uri.toURL();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return url;
	}

	// ********************************************************************
	/**
	 * Downloads the content from the URL into the given file.
	 * 
	 * @param filePath
	 *            - The path to the file.
	 * @param inURL
	 *            - The URL.
	 */
	@SuppressWarnings("resource")
	private boolean downloadURL(String filePath, URL inURL) {

		InputStream is = null;
		FileOutputStream fos = null;
		URLConnection conn = null;
		File file = null;
		try {

			if (TextUtils.isEmpty(filePath) || inURL == null)
				return false;

			// 1.- Create File
			file = new File(filePath);
			// An existing file is deleted so it is rewritten. Otherwise the missing parent
			// directories are created.
			if (file.exists())
				file.delete();
			else {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();

					// Para garantizar que se crea el dir.
					try {
						Thread.sleep(100);
					} catch (Exception exNice) {
					}
				}
			}

			// Create Connection:
			conn = inURL.openConnection();

			// 2.- Create InputStream
			is = conn.getInputStream();

			// Cancellation is checked after connecting but before the output file is opened, so a
			// cancelled task creates no file.
			if (isCancelled()) {
				return false;
			}

			fos = new FileOutputStream(file);

			// Leemos el flujo
			int read;
			byte[] buffer = new byte[16384];
			// Copies in 16 KB chunks, pausing 50 ms after each chunk.
			while ((read = is.read(buffer)) > 0) {
				fos.write(buffer, 0, read);

				try {
					Thread.sleep(50);
				} catch (Exception exSide) {
				}
			}

			try {
				Thread.sleep(100);
			} catch (Exception Ex) {
			}

			Thread.yield();

			return true;

		} catch (FileNotFoundException fe) {
			_errMsg = "ViewDispatcherTask(): Fichero no encontrado";
			Utils.DebugLog("XoneAndroidFramework", _errMsg);
			return false;

		} catch (Exception ex) {
			ex.printStackTrace();
			_errMsg = ex.getMessage();
			if (TextUtils.isEmpty(_errMsg))
				_errMsg = "Exception";

			// A partly written file is removed, so a later call does not treat it as cached.
			if (file != null && file.exists()) {
				file.delete();
			}

			return false;
		} finally {

			// Desconectamos
			Utils.closeSafely(is, fos);
			// Streams are closed on every path, and HTTP connections are also disconnected.
			if (conn instanceof HttpURLConnection) {
				Utils.disconnectSafely((HttpURLConnection) conn);
			}
		}
	}

	// ********************************************************************
	/*
	 * TODO --> synchronizeis a bit too much. Watch how to handle synchronizing
	 * differently than this here.
	 */
	private String downloadImage(ImageActionStruct struct, String cache,
			String appName, String executionPath) {

		// Returns the absolute path of a readable local file, or null. For http or https URLs, the
		// cache path is the cache folder plus the URL's path and query, resolved against the app
		// and normalised by getWellFormedImagePath. The file is downloaded if missing or older
		// than cache_timeout minutes, and a negative timeout never expires. With 10, a file older
		// than 600000 ms is fetched again.
		try {

			URL inURL = null;

			// Localizando la imgURL.
			String imgPath = struct.imgPath;
			long cache_timeout = struct.cache_timeout;

			try {

				inURL = new URL(imgPath);

			} catch (Exception ex) {
			}

			// A string that does not parse as a URL, such as a plain path, is treated as local.
			boolean bIsURL = (inURL != null);

			if (bIsURL && inURL.getProtocol().startsWith("http")) {

				final StringBuilder bld = new StringBuilder();
				if (!TextUtils.isEmpty(cache)) {
					bld.append("/").append(cache);
				}

				bld.append(inURL.getFile());

				imgPath = StringUtils.TrimFirstString(bld.toString(), "/");
				imgPath = Utils.getAbsolutePath(appName, executionPath,
						imgPath, false);
				imgPath = getWellFormedImagePath(imgPath);

				File file = new File(imgPath);

				if (isCancelled()) {
					return null;
				}

				if (!file.exists()
						|| (cache_timeout >= 0 && file.lastModified() < (Calendar
								.getInstance().getTimeInMillis() - 60 * cache_timeout * 1000))) {

					if (!downloadURL(imgPath, getWellFormedURL(inURL)))
						return null;
				}

				// A veces se crea un archivo que luego no tiene datos; se
				// borra y se vuelve a descargar.
				if (file.length() == 0) {
					file.delete();
					if (!downloadURL(imgPath, getWellFormedURL(inURL)))
						return null;
				}

				if (isCancelled()) {
					return null;
				}

			} else

				// El destino puede ser una imgURL local.
				imgPath = Utils.getAbsolutePath(_app.getAppName(),
						_app.getExecutionPath(), imgPath, false);

			if (TextUtils.isEmpty(imgPath)) {

				Utils.DebugLog("XoneAndroidFramework",
						"ViewDispatcherTask(): imgPath == null");

				return null;

			} else {

				File file = new File(imgPath);
				// Null is returned unless the path is an existing regular file. The caller then
				// skips the action but still removes it from the queue.
				if (!file.exists() || !file.isFile())
					return null;

				return file.getAbsolutePath();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Holds the _actions lock only while looking up the page's queue, so AddAction and
	 * RemoveActions do not wait for the page's downloads.
	 */
	private void doPageContent(
			List<ImageActionStruct> publish,
			//
			int page) {

		CopyOnWriteArrayList<ImageActionStruct> structs;
		synchronized (this._actions) {
			if (this._actions == null || !this._actions.containsKey(page))
				return;

			structs = this._actions
					.get(page);
		}
			if (structs == null || structs.size() <= 0)
				return;

			// Loops while the queue is non-empty, the task is not cancelled, and the queue is
			// still the one registered for the page. RemoveActions ends the loop by replacing or
			// dropping it.
			while (structs.size() > 0 && !this.isCancelled()
					&& this._actions.get(page) == structs) {

				// A pause stops before taking the head, so that action stays queued for a later
				// pass.
				if (this._pauseCycle)
					break;

				ImageActionStruct action = structs.get(0);
				String imgPath = downloadImage(action, "cache/media",
						this._app.getAppName(), this._app.getExecutionPath());
				if (!TextUtils.isEmpty(imgPath)) {
					action.bitmap = loadBitmap(this._context, imgPath,
							action.fixedToImage, action.keepAspectRatio,
							action.sWidth, action.sHeight, this.baseWidth,
							this.baseHeight, action.parentWidth,
							action.parentHeight, this.screenWidth,
							this.screenHeight);
					action.page = page;
					publish.add(action);
				}

				if (publish.size() >= this._cols) {
					this.publishProgress(publish
							.toArray(new ImageActionStruct[publish.size()]));
					// Waits until the UI thread finishes applying a batch before the shared list
					// is cleared.
					while (_isUIRunning) {
						try {
							Thread.sleep(50);
							Thread.yield();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					publish.clear();
				}

				// The head is removed after processing whether or not it loaded, so a failed
				// download is not retried.
				structs.remove(0);
			}
	}

	/**
	 * Runs on the UI thread after background has been cancelled.
	 */
	@Override
	protected void onCancelled(Boolean result) {
		super.onCancelled(result);
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		List<ImageActionStruct> publish = new CopyOnWriteArrayList<ImageActionStruct>();

		// Created here only if missing, so actions added before execution starts are kept.
		if (this._actions == null)
			this._actions = new ConcurrentHashMap<Integer, CopyOnWriteArrayList<ImageActionStruct>>();
		int currentPage;
		// Runs until cancelled. While paused, or before any action is added, it spins without
		// sleeping.
		while (!isCancelled()) {
			if (!_pauseCycle && this._actions != null && this._pages != null) {

				// Cargar en primer lugar la página actual:
				currentPage = this._currentPage;

				// The lock is held only while looking up the page's queue, as in doPageContent.
				CopyOnWriteArrayList<ImageActionStruct> structs;
				synchronized (this._actions) {
					structs = this._actions.get(currentPage);
				}
						if (structs != null && structs.size() > 0) {

							while (structs.size() > 0 && !this.isCancelled()
									&& this._actions.get(currentPage) == structs) {

								// A pause interrupts the current page only when it was not set by
								// LongStopCycle.
								if (this._pauseCycle && !_onlyCurrentPage) {
									break;
								}

								ImageActionStruct action = structs.get(0);
								String imgPath = downloadImage(action, "cache/media",
										this._app.getAppName(),
										this._app.getExecutionPath());
								if (!TextUtils.isEmpty(imgPath)) {
									action.bitmap = loadBitmap(this._context, imgPath,
											action.fixedToImage, action.keepAspectRatio,
											action.sWidth, action.sHeight,
											this.baseWidth, this.baseHeight,
											action.parentWidth, action.parentHeight,
											this.screenWidth, this.screenHeight);
									action.page = currentPage;
									publish.add(action);
								}

								if (publish.size() >= this._cols) {
									this.publishProgress(publish
											.toArray(new ImageActionStruct[publish
													.size()]));

									while (_isUIRunning) {
										try {
											Thread.sleep(50);
											Thread.yield();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}

									publish.clear();
								}

								structs.remove(0);
							}
						}

				// Leftovers are flushed here so the current page appears before the neighbours
				// load.
				if (!isCancelled() && publish.size() > 0) {
					this.publishProgress(publish
							.toArray(new ImageActionStruct[publish.size()]));
					publish.clear();
				}

				// Ya se cargo la vista actual;

				_onlyCurrentPage = false;

				for (int i = 0; i < this._pageSize; i++) {

					// Después las páginas vecinas, alternando la siguiente y
					// la anterior.
					int page = this._currentPage + i + 1;
					// Following pages count only below the number of distinct pages in _pages, and
					// earlier pages count down to 0.
					if (page < this._pages.size())
						this.doPageContent(publish, page);

					page = this._currentPage - i - 1;
					if (page >= 0)
						this.doPageContent(publish, page);

					if (isCancelled())
						break;

					if (_pauseCycle)
						break;
				}

				if (!isCancelled() && publish.size() > 0) {
					this.publishProgress(publish
							.toArray(new ImageActionStruct[publish.size()]));
					publish.clear();
				}
			}
		}

		return null;
	}

	// ********************************************************************
	// Public methods
	// ********************************************************************
	public synchronized void StopCycle() {

		// Pauses now and schedules a resume 300 ms later. Each call cancels the previous timer, so
		// repeated calls keep pushing the resume back.
		changeCycle(true);
		StartCycle();
	}

	public synchronized void LongStopCycle() {

		// Cancelling any pending resume makes this pause last until changeCycle(false) or
		// StartCycle.
		try {
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
		} catch (Exception Ex) {
			Ex.printStackTrace();
		}

		_pauseCycle = true;
		_onlyCurrentPage = true;

		System.out.println("*** Dispatcher *** Long Stop cycle: ");
	}

	public synchronized void changeCycle(boolean bState) {

		// A pending resume is cancelled first, so it cannot override the state set here.
		try {
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		_pauseCycle = bState;
	}

	public synchronized void StartCycle() {

		try {
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// A cancelled Timer cannot be reused, so a new one is created each time. Its task calls
		// changeCycle(false) on the Timer's thread, which takes this object's lock.
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				changeCycle(false);
			}
		};

		timer.schedule(timerTask, 300);
	}

}
