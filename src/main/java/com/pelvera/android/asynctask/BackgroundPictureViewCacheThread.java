/*
 * Loads rows of a data collection on a background thread and hands them to a list view as
 * ListItemCached entries. doInBackground narrows the collection's filter with the view's own
 * filter and then takes one of two paths. One is a full load that walks every row by position. The
 * other is a browse cursor that resumes at the view's last index and reads one block of rows.
 * Items go out through publishProgress in batches of up to six, or sooner once 500 ms pass, and
 * onProgressUpdate appends them on the UI thread. The fields _State, _lastIndexObject and
 * _recordsEOF are written during loading and read by the loops and by onPostExecute, which passes
 * the end-of-records flag to the view.
 */
package com.pelvera.android.asynctask;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.list.ListDataHolder;
import com.pelvera.list.ListItemCached;
import com.pelvera.list.interfaces.ICollectionListView;

import java.util.Arrays;
import java.util.Calendar;

import xone.utils.StringUtils;

public class BackgroundPictureViewCacheThread extends AsyncTask<Boolean, Object, Void> {

	final Handler _handler;
	private ICollectionListView _collView;
	private xoneApp _app;
	private IXoneCollection _dataColl;
	private IXoneApp _appData;

	/**
	 * Position of the next row to read. It is read from the view and written back after each load,
	 * so the next run continues from there.
	 */
	private int _lastIndexObject;
	private String _RecFilter;
	/**
	 * Comma-separated row offsets. When non-empty, only those offsets produce items and
	 * _lastIndexObject is not advanced.
	 */
	private String _refreshIndex;
	private boolean _restoreFilter;
	private boolean _recordsEOF;
	private boolean _refresh;
	private boolean _finish;
	/**
	 * Set to STATE_RUNNING while doInBackground works; STATE_DONE makes the browse loop and every
	 * cancel check stop.
	 */
	private int _State;
	private int MAX_RECORDS_LOAD;
	private ListDataHolder collCSSHolder = null;
	private boolean _isEditable;

	static final int STATE_DONE = 0;
	static final int STATE_RUNNING = 1;

	public BackgroundPictureViewCacheThread(Handler handler,
			ICollectionListView collView, xoneApp app,
			IXoneCollection dataColl, Boolean refresh, String refreshIndex,
			int maxRecordBlock, ListDataHolder collCSSHolder, boolean isEditable) {
		
		this.collCSSHolder = collCSSHolder;
		_isEditable = isEditable;
		_handler = handler;
		_refresh = refresh;
		_collView = collView;
		_app = app;
		_refreshIndex = refreshIndex;
		_appData = _app.appData();
		_dataColl = dataColl;
		MAX_RECORDS_LOAD = maxRecordBlock;
		_lastIndexObject = collView.getlastIndexObjectView();
		_RecFilter = collView.getFilter(); //Obtiene el filtro que tenga asociado en la vista.
		_finish = false;
	}

	/**
	 * Copies the first n entries into a new array of length n. Callers pass at most 6, the size of
	 * the batch array.
	 */
	private static Object[] copyOf(Object[] v, int n) {
		Object[] vOut = new Object[n];
		for (int i = 0; i < vOut.length; i++)
			vOut[i] = v[i];
		return vOut;
	}

	/**
	 * Ends the browse so the cursor is closed before an early return; a failure here is only
	 * printed.
	 */
	private static void DoCancel(IXoneCollection coll) {
		try {
			Utils.DebugLog("XoneAndroidFramework", "AsyncTask cancelando...");
			coll.EndBrowse();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadItemsWithStartbrowse(IXoneCollection coll)
			throws Exception {
		if (coll == null)
			return;

		boolean bCreateItem = true;

		try {
			if (_State == STATE_DONE || this.isCancelled()) {
				DoCancel(coll);
				return;
			}
			coll.StartBrowse();
		} catch (Exception ex) {
			// A failure whose message mentions reopening an already-closed cursor ends this load
			// quietly. Any other failure is rethrown to doInBackground's error handling.
			if (ex.getMessage() != null
					&& ex.getMessage().indexOf(
							"re-open an already-closed") > -1) {
			} else {
				ex.printStackTrace();
				throw ex;
			}
			return;
		}
		StringBuilder bld;
		bld = new StringBuilder();

		// Wrapping in commas lets each offset match whole: "2,5" becomes ",2,5,", so i = 2 finds
		// ",2," while i = 1 finds nothing.
		String refreshIndex = "," + _refreshIndex + ",";
		try {

			if (_State == STATE_DONE || this.isCancelled()) {
				DoCancel(coll);
				return;
			}
			// A failed MoveTo is ignored, and the browse continues from the cursor's current row.
			try {
				coll.MoveTo(_lastIndexObject);
			} catch (Exception ex) {

			}
			if (_State == STATE_DONE || this.isCancelled()) {
				DoCancel(coll);
				return;
			}

			int index = 0;
			// Si existe un valor, no iremos cargando el browse
			// segun un lapso no mayor a MAX_TIMEWAIT
			int MAX_TIMEWAIT = 500;
			int i = 0;
			long startTime = Calendar.getInstance().getTimeInMillis();
			ListItemCached[] values = new ListItemCached[6];
			Arrays.fill(values, null);
			if (coll.getCurrentItem() != null) {
				// The style holder is built only when there is at least one row, and it is kept
				// for later runs.
				if (collCSSHolder == null)
					collCSSHolder = new ListDataHolder(_collView
							.getListViewContext(), coll, _collView
							.getlistPropData(),
							2, false);
			}

			// i starts at 0 and the test is <, so one run reads up to MAX_RECORDS_LOAD rows, e.g.
			// 20 for a block of 20.
			while (coll.getCurrentItem() != null && _State == STATE_RUNNING
					&& i < MAX_RECORDS_LOAD) {
				if (_State == STATE_DONE || this.isCancelled()) {
					DoCancel(coll);
					return;
				}
				if (!TextUtils.isEmpty(_refreshIndex)) {
					// Busca con ambas comas para que detecte unicamente
					// el valor puesto entre comas.
					bld.setLength(0);
					bld.append(',');
					bld.append(i);
					bld.append(',');
					if (refreshIndex.indexOf(bld.toString()) >= 0)
						bCreateItem = true;
					else
						bCreateItem = false;
				}
				if (bCreateItem) {
					ListItemCached item = new ListItemCached(collCSSHolder
							.getListPropCSS(), collCSSHolder
							.getListFrameCSS(), coll.getCurrentItem(), _collView
							.getlistPropData(),
							2);
					values[index] = item;
					// A batch goes out at its sixth item (index 5), or once 500 ms have passed
					// since the last batch. The array is then cleared and refilled from slot 0.
					if (Calendar.getInstance().getTimeInMillis() - startTime > MAX_TIMEWAIT
							|| index >= 5) {
						startTime = Calendar.getInstance().getTimeInMillis();
						publishProgress(copyOf(values, index + 1));
						index = 0;
						Arrays.fill(values, null);
					} else
						index++;
				}
				if (_State == STATE_DONE || this.isCancelled()) {
					DoCancel(coll);
					return;
				}
				try {
					coll.MoveNext();
				} catch (Exception ex) {
					// When MoveNext fails, the current row still counts as read before the loop
					// stops.
					if (TextUtils.isEmpty(_refreshIndex))
						_lastIndexObject++;
					break;
				}
				i++;
				// Si es la primera vez q se carga la pagina,
				// es decir, si viene vacio el refreshindex
				// varia la posicion.
				if (TextUtils.isEmpty(_refreshIndex))
					_lastIndexObject++;
			}
			if (_State == STATE_DONE || this.isCancelled()) {
				DoCancel(coll);
				return;
			}
			if (index > 0)
				publishProgress(copyOf(values, index + 1));

			_collView.setlastIndexObjectView(_lastIndexObject);

			if (coll != null) {
				// EOF is set only when no current row remains; stopping at the block limit leaves
				// it false.
				_recordsEOF = (coll.getCurrentItem() == null ? true : false);
				coll.EndBrowse();
			}
		} catch (Exception ex) {
			if ((coll != null))
				coll.EndBrowse();
			throw ex;
		}
	}

	/**
	 * Returns true only when two conditions hold: the check-owner property parses true, with true
	 * passed as ParseBoolValue's fallback, and the owner object exists with an empty object id. A
	 * failure while reading that id leaves the result false.
	 */
	private static boolean checkIfNewContentObject(IXoneCollection coll) {
		boolean bLoadMode = false;
		if (coll != null) {

			try {
				if (!StringUtils.ParseBoolValue(coll
						.CollPropertyValue("check-owner"), true))
					return bLoadMode;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (coll.getOwnerObject() != null) {
				try {
					bLoadMode = TextUtils.isEmpty(coll.getOwnerObject()
							.GetObjectIdString());
				} catch (Exception ex) {

				}
			}
		}
		return bLoadMode;
	}

	private void loadItemsWithLoadAll(IXoneCollection coll) throws Exception {
		// LoadAll runs only when the collection is not already full, the owner is not new and
		// manual-load is not true. The loop then walks getCount() rows by index through
		// coll.get(i).
		if (!coll.getFull()
				&& !checkIfNewContentObject(coll)
				&& !(StringUtils.ParseBoolValue(coll.CollPropertyValue(
						"manual-load"), false)))
			coll.LoadAll();

		long n = coll.getCount();
		boolean bCreateItem = true;
		String refreshIndex = "," + _refreshIndex + ",";
		StringBuilder bld = new StringBuilder();

		int index = 0;
		// Si existe un valor, no iremos cargando el browse
		// segun un lapso no mayor a MAX_TIMEWAIT
		int MAX_TIMEWAIT = 500;
		long startTime = Calendar.getInstance().getTimeInMillis();
		ListItemCached[] values = new ListItemCached[6];
		Arrays.fill(values, null);
		if (n > 0) {
			if (collCSSHolder == null)
				collCSSHolder = new ListDataHolder(_collView
						.getListViewContext(), coll, _collView
						.getlistPropData(), 2,
						false);
		}

		for (int i = 0; i < n; i++) {
			if (!TextUtils.isEmpty(_refreshIndex)) {
				bld.setLength(0);
				// Busca con ambas comas para que detecte unicamente
				// el valor puesto entre comas.
				bld.append(',');
				bld.append(i);
				bld.append(',');
				if (refreshIndex.indexOf(bld.toString()) >= 0)
					bCreateItem = true;
				else
					bCreateItem = false;
			}
			if (bCreateItem) {
				ListItemCached item = new ListItemCached(collCSSHolder
						.getListPropCSS(), collCSSHolder.getListFrameCSS(), coll.get(i),
						_collView.getlistPropData(),
						2);

				values[index] = item;

				if (Calendar.getInstance().getTimeInMillis() - startTime > MAX_TIMEWAIT
						|| index >= 5) {
					startTime = Calendar.getInstance().getTimeInMillis();
					publishProgress(copyOf(values, index + 1));
					index = 0;
					Arrays.fill(values, null);
				} else
					index++;

			}
			// Cancellation is checked only after each row here. Returning early leaves
			// _lastIndexObject, _recordsEOF and any pending batch untouched.
			if (_State == STATE_DONE || this.isCancelled())
				return;
		}
		// After a full walk the next index is the row count (40 rows give 40), and no records
		// remain.
		_lastIndexObject = (int) n;
		_collView.setlastIndexObjectView(_lastIndexObject);
		_recordsEOF = true;

		try {
			if (this.isCancelled())
				return;
			if (index > 0) {
				publishProgress(copyOf(values, index + 1));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_lastIndexObject = (int) n;
			_recordsEOF = true;
		}
	}

	protected void onPreExecute() {
		super.onPreExecute();
		try {
			if (!this.isCancelled ()){
				_collView.setIsListViewRefreshing(true);
				_collView.setisAsyncTaskExecuting(true);
				_collView.RefreshFooter(0);
				// A refresh with no refresh index restarts the list: items are cleared, the index
				// goes to 0 and end-of-records is turned off. A refresh with an index keeps the
				// existing items.
				if (_refresh) {
					if (TextUtils.isEmpty(_refreshIndex))
					{
						_collView.getListItems().clear();
						_collView.setlastIndexObjectView(0);
						_collView.setrecordsEOF(false);
					}
				}
			}
			// Re-read after the possible reset, so a full refresh makes the background work start
			// from 0.
			_lastIndexObject = _collView.getlastIndexObjectView();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		try {
			if (!this.isCancelled()){
				for (int i = 0; i < values.length; i++) {
					if (values[i] instanceof ListItemCached)
					{
						_collView.getListItems().add(
								(ListItemCached) values[i]);
						_collView.updateFooterState(0);
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void onPostExecute(Void e) {
		super.onPostExecute(e);
		try {
			if (!this.isCancelled()){
				_collView.setrecordsEOF(_recordsEOF);
				_collView.setIsListViewRefreshing(false);
				_collView.RefreshFooter(1);
				_collView.setisAsyncTaskExecuting(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			} finally {
			// This is in finally so that isFinish reports completion even when updating the view
			// throws.
			this.setFinish(true);
		}
	}

	protected Void doInBackground(Boolean... params) {
		try {
			_State = STATE_RUNNING;
			_restoreFilter = false;
			IXoneCollection coll = null;
			String sOldFilter = null;
			try {
				System.out.println("AsyncTask iniciando...");
				coll = _dataColl;
				if (coll == null) {
					_State = STATE_DONE;
					return null;
				}
				
				// Both filters are parenthesised and joined, so "A" and "B" give "(A) AND (B)".
				// The collection filter changes only when the view has its own filter, and the
				// finally block restores it.
				StringBuilder bldFilter = new StringBuilder();
				sOldFilter = coll.getFilter();
				if (!TextUtils.isEmpty(sOldFilter))
				{
					bldFilter.append("(");
					bldFilter.append(sOldFilter);
					bldFilter.append(")");
				}
				if (!TextUtils.isEmpty(_RecFilter))
				{
					if (bldFilter.length() > 0)
						bldFilter.append(" AND ");
					bldFilter.append("(");
					bldFilter.append(_RecFilter);
					bldFilter.append(")");
					coll.setFilter(bldFilter.toString());
					_restoreFilter = true;
				}
				if (this.isCancelled())
					return null;
				// The full-load path runs when the loadall property is true or the owner object is
				// new. Otherwise a non-editable collection is cleared before browsing.
				if (StringUtils.ParseBoolValue(coll.CollPropertyValue("loadall"),
						false)
						|| checkIfNewContentObject(coll))
					loadItemsWithLoadAll(coll);
				else {
					if (_isEditable == false)
						coll.Clear();
					loadItemsWithStartbrowse(coll);
				}
				_State = STATE_DONE;

			} catch (Exception ex) {
				// The application's error description, when present, takes precedence over the
				// exception message in the error box.
				if (_appData.getError() != null
						&& !TextUtils.isEmpty(_appData.getError()
								.getDescription()))
					_app.ShowMessageBox(-1, "Error", _appData.getError()
							.getDescription(), "##DEFAULT##", "##DEFAULT##",
							1);
				else
					_app.ShowMessageBox(-1, "Error", ex.getMessage(),
							"##DEFAULT##", "##DEFAULT##",
							1);
				return null;
			} finally {
				_State = STATE_DONE;
				if (coll != null && _restoreFilter == true)
					coll.setFilter(sOldFilter);
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so completion is marked
	 * here as well.
	 */
	@Override
	protected void onCancelled() {

		super.onCancelled();
		this.setFinish(true);
	}

	public void setFinish(boolean _finish) {
		this._finish = _finish;
	}

	public boolean isFinish() {
		return _finish;
	}

	public void setCollCSSHolder(ListDataHolder collCSSHolder) {
		this.collCSSHolder = collCSSHolder;
	}

	public ListDataHolder getCollCSSHolder() {
		return collCSSHolder;
	}
}
