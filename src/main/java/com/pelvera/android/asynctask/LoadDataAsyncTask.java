/*
 * Loads the rows of a collection on a background thread and passes them to a list view in small
 * batches. doInBackground first ANDs the view's record filter into the collection filter. It then
 * picks one of two loaders: a full load that walks every row by position, or a paged browse that
 * starts at the view's last loaded index and reads one block. It restores the old filter at the
 * end. Both loaders wrap rows in ListItemCached and publish them through onProgressUpdate, which
 * appends them on the UI thread to a shared CopyOnWriteArrayList. onPreExecute and onPostExecute
 * set the view's refreshing, executing and footer state, and both onPostExecute and onCancelled
 * end in dispose, which nulls the view and collection references, so an instance is not reused.
 */
package com.pelvera.android.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvera.android.framework.controls.XoneContentView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.list.ListDataHolder;
import com.pelvera.list.ListItemCached;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.list.interfaces.IListItem;

import eu.erikw.PullToRefreshListView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneGenericException;
import xone.utils.StringUtils;

public class LoadDataAsyncTask extends
		AsyncTask<Boolean, IListItem, Void>
                        implements IDisposable {

	/**
	 * The view the task reads its start index and filter from and reports footer, refresh and
	 * end-of-records state to; nulled by dispose.
	 */
	private ICollectionListView _collView;
	private IXoneCollection _dataColl;
	private boolean _isEditable, _refresh;
	private ListDataHolder _collCSSHolder;
	private boolean _recordsEOF;
	/**
	 * _lastIndexObject is the row position browsing starts from. When no refresh index is given,
	 * it moves forward by one per row read and is written back to the view. MAX_RECORDS_LOAD is
	 * the most rows one browse pass reads.
	 */
	private int _lastIndexObject, MAX_RECORDS_LOAD;
	/**
	 * _refreshIndex, when not empty, is a comma-separated list of row positions. Only those rows
	 * get list items built; other rows are read but skipped.
	 */
	private String _RecFilter, _refreshIndex;

    /**
     * Receives every published item on the UI thread. The constructor replaces it with the
     * caller's list when one is given, so items can build up across several tasks.
     */
    private CopyOnWriteArrayList<IListItem> theListItems =
            new CopyOnWriteArrayList<IListItem>();
    /**
     * Set true when doInBackground starts. Only dispose sets it back to false, not the end of
     * doInBackground.
     */
    private boolean _isExecuting;

    public CopyOnWriteArrayList<IListItem> getTheLoadedListItems(){
		return theListItems;
	}

    private boolean bIgnoreSelection;
	/**
	 * The start index and filter are read from the view here. onPreExecute reads the start index
	 * again after it may have reset it to 0.
	 */
	public LoadDataAsyncTask(ICollectionListView collView,
			IXoneCollection dataColl, Boolean refresh, String refreshIndex,
			int maxRecordBlock, ListDataHolder collCSSHolder, boolean isEditable,
                             CopyOnWriteArrayList<IListItem> _theListItems){
        this._collCSSHolder = collCSSHolder;
		this._isEditable = isEditable;
		this._refresh = refresh;
		this._collView = collView;
		this._refreshIndex = refreshIndex;
		this._dataColl = dataColl;
		this.MAX_RECORDS_LOAD = maxRecordBlock;
		this._lastIndexObject = collView.getlastIndexObjectView();
		this._RecFilter = collView.getFilter();
        Utils.DebugLog("XoneAndroidFramework", "LoadDataAsyncTask isexecuting false");
        _isExecuting = false;
        if(_theListItems != null) theListItems = _theListItems;
	}

    public LoadDataAsyncTask(ICollectionListView collView,
                             IXoneCollection dataColl, Boolean refresh, String refreshIndex,
                             int maxRecordBlock, ListDataHolder collCSSHolder,
                             boolean isEditable, CopyOnWriteArrayList<IListItem> _theListItems,
			                 boolean bIgnoreSelection) {
        this(collView, dataColl, refresh, refreshIndex, maxRecordBlock, collCSSHolder, isEditable, _theListItems);
        this.bIgnoreSelection = bIgnoreSelection;
	}

    /**
     * nLength must not exceed the source length, or arraycopy throws. Callers pass at most 6, the
     * size of their batch arrays.
     */
    private static IListItem[] copyOf(IListItem[] mValues, int nLength) {
        IListItem[] vOut = new IListItem[nLength];
        System.arraycopy(mValues, 0, vOut, 0, vOut.length);
        return vOut;
    }
    /**
     * Returns true only when the collection exists, its check-owner property does not parse to
     * false (true is the default passed), and its owner object has an empty id string. If the
     * property read throws, the owner check still runs. If the id read throws, the result stays
     * false.
     */
    private static boolean checkIfNewContentObject(IXoneCollection mDataCollection){

        boolean bNewObject = false;
        if(mDataCollection != null){

            try {
                if (!StringUtils.ParseBoolValue(mDataCollection.CollPropertyValue("check-owner"), true))
                    return bNewObject;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            if (mDataCollection.getOwnerObject() != null) {
                try {
                    bNewObject = TextUtils.isEmpty(mDataCollection.getOwnerObject().GetObjectIdString());
                }
                catch (Exception ex){
                    //ignorar
                }
            }
        }
        return bNewObject;
    }

    /**
     * bEndBrowse is false when cancellation is seen before StartBrowse, since there is no browse
     * to end yet.
     */
    private static void doCancel(IXoneCollection mDataCollection, boolean bEndBrowse){
        try {
            Utils.DebugLog("XoneAndroidFramework", "AsyncTask cancelada sin haber terminado, coleccion: " + mDataCollection.getName());
            if (bEndBrowse) mDataCollection.EndBrowse();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

	/**
	 * Differs from doFinishWithException only in the log text. Both end the browse and swallow any
	 * error from doing so.
	 */
	private static void doFinish(IXoneCollection mDataCollection){
		try {
            Utils.DebugLog("XoneAndroidFramework", "AsyncTask terminando, coleccion: " + mDataCollection.getName());
			mDataCollection.EndBrowse();
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

    private static void doFinishWithException(IXoneCollection mDataCollection){
        try {
            Utils.DebugLog("XoneAndroidFramework", "AsyncTask terminando anormalmente, coleccion: " + mDataCollection.getName());
            mDataCollection.EndBrowse();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * nCount is the retry count; doInBackground passes 0. A StartBrowse failure whose message
     * reports a closed object sleeps 3 s and retries. So 0 retries with 1, 1 retries with 2, and
     * at 2 the method returns without throwing. In that case the view's index and _recordsEOF are
     * left unchanged.
     */
    private void loadItemsWithStartBrowse(final IXoneCollection mDataCollection,
                                          final int nCount)
            throws Exception {

        if(mDataCollection != null){

            if(isCancelled()){
                doCancel(mDataCollection, false);
                return;
            }
            else {

                try {
                    mDataCollection.StartBrowse();
                }
                catch (XoneGenericException ex){

                    if(ex.getMessage() != null){
                        // Other XoneGenericExceptions are rethrown. The later catch of Exception
                        // does not see them, because an exception thrown inside one catch block
                        // skips its sibling catches.
                        if(ex.getMessage().contains("MovePtr failed. attempt to re-open an already-closed object")){
                            Utils.DebugLog("XoneAndroidFramework", "Objeto bd cerrado!");
                            Thread.sleep(3000);
                            if(nCount <= 1) {
                                loadItemsWithStartBrowse(mDataCollection, nCount + 1);
                                return;
                            }
                            else {
                                Utils.DebugLog("XoneAndroidFramework", "Un reintentos ya no mas!");
                                return;
                            }
                        }
                        else{
                            ex.printStackTrace();
                            throw ex;
                        }
                    }
                    else {
                        throw ex;
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                    throw ex;
                }

                boolean bCreateItem = true;
                // Commas wrap both ends so each position is matched whole. For example, "1,12"
                // becomes ",1,12,", which contains ",12," but not ",2,".
                final String refreshIndex = "," + _refreshIndex + ",";
                final StringBuilder bld = new StringBuilder();

                try {

                    if(isCancelled()){
                        doCancel(mDataCollection, true);
                        return;
                    }

                    try {
                        // A failed MoveTo past the first row ends the load with the error, so
                        // rows already in the list are not read again.
                        mDataCollection.MoveTo(_lastIndexObject);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (_lastIndexObject > 0)
                            throw ex;
                    }

                    if(isCancelled()){
                        doCancel(mDataCollection, true);
                        return;
                    }

                    // Items are collected into an array of MAX_ITEMS + 1 = 6 slots. They are
                    // flushed when it fills or when more than 500 ms have passed since the last
                    // flush, so the UI gets rows without one call per row.
                    int nIndex = 0, MAX_ITEMS = 5;
                    int MAX_TIMEWAIT =  500;
                    long nStartTime = Calendar.getInstance().getTimeInMillis();

                    final ListItemCached[] theList =
                            new ListItemCached[MAX_ITEMS + 1];
                    Arrays.fill(theList, null);

                    // The style holder is built once, and only when there is at least one row.
                    // When the collection is empty and no holder was passed in, it stays null, but
                    // the loop below never runs.
                    if (mDataCollection.getCurrentItem() != null
                            && _collCSSHolder == null) {
                        _collCSSHolder = new ListDataHolder(
                                _collView.getListViewContext(), mDataCollection,
                                _collView.getlistPropData(),
                                2, false);
                    }

                    int i = 0;
                    // One pass reads up to MAX_RECORDS_LOAD rows. A block of 20 reads rows
                    // i = 0..19 from the start position.
                    while ((mDataCollection.getCurrentItem() != null)
                            && (i < MAX_RECORDS_LOAD)) {

                        if(isCancelled()){
                            doCancel(mDataCollection, true);
                            return;
                        }

                        if (!TextUtils.isEmpty(_refreshIndex)) {
                            bld.setLength(0);
                            bld.append(',').
                                    append(i).
                                    append(',');
                            // i counts rows from the start position, not from the collection's
                            // first row. With _refreshIndex "0,3", only the 1st and 4th rows of
                            // this pass get items.
                            bCreateItem = refreshIndex.contains(bld.toString());
                        }

                        if (bCreateItem) {
                            ListItemCached item = new ListItemCached(
                                    _collCSSHolder.getListPropCSS(),
                                    _collCSSHolder.getListFrameCSS(),
                                    mDataCollection.getCurrentItem(), _collView
                                    .getlistPropData(),
                                    2);

                            // The item goes into slot nIndex. nIndex is then either flushed back
                            // to 0 or moved to the next free slot.
                            theList[nIndex] = item;

                            long nCurrentTime = Calendar.getInstance()
                                    .getTimeInMillis();
                            // With nIndex 5, the sixth slot has just been filled, so all 6 items
                            // are sent. A timeout sends only the nIndex + 1 items stored so far.
                            if (((nCurrentTime - nStartTime) > MAX_TIMEWAIT)
                                    || (nIndex >= MAX_ITEMS)) {
                                nStartTime = Calendar.getInstance()
                                        .getTimeInMillis();
                                this.publishProgress(copyOf(theList,
                                        nIndex + 1));
                                nIndex = 0;
                                Arrays.fill(theList, null);
                            } else {
                                nIndex++;
                            }

                        }

                        if(isCancelled()){
                            doCancel(mDataCollection, true);
                            return;
                        }

                        // A failed MoveNext is taken as the end of the collection. The row just
                        // handled is still counted before the loop breaks.
                        try {
                            mDataCollection.MoveNext();
                        }
                        catch (Exception ex) {
                            //ignorar
                            //acabó de navegar la colección.
                            if(TextUtils.isEmpty(_refreshIndex))
                                _lastIndexObject++;
                            break;
                        }

                        i++;
                        if(TextUtils.isEmpty(_refreshIndex))
                            _lastIndexObject++;
                    }

                    if(isCancelled()){
                        doCancel(mDataCollection, true);
                        return;
                    }

                    // nIndex > 0 means items are waiting in slots 0..nIndex-1. The copy of nIndex
                    // + 1 slots carries one trailing null, which the instanceof check in
                    // onProgressUpdate skips.
                    if (nIndex > 0) {
                        publishProgress(copyOf(theList, nIndex + 1));
                    }

                    // Storing the index in the view lets the next task's MoveTo continue after the
                    // last row read. For example, a start of 40 and 20 rows read stores 60.
                    _collView.setlastIndexObjectView(_lastIndexObject);
                    // End of records is true only when the loop stopped because no current row
                    // remained, not because the block limit was hit.
                    _recordsEOF = (mDataCollection.getCurrentItem() == null);

                    doFinish(mDataCollection);

                }
                catch(Exception ex){
                    // The browse is ended before the error goes up to doInBackground, which shows
                    // the message box.
                    doFinishWithException(mDataCollection);
                    throw ex;
                }
            }
        }
        else {
            Utils.DebugLog("XoneAndroidFramework","LoadDataAsyncTask(): coll == null!");
        }
	}

    /**
     * LoadAll runs unless the collection is already full, its owner is new (then only rows already
     * in memory are listed), or manual-load is true. Rows are then read by position from 0 to
     * count - 1, with the same refresh-index filter and batching as the browse path.
     */
    private void loadItemsWithLoadAll(IXoneCollection coll) throws Exception {

            if (!coll.getFull() && !checkIfNewContentObject(coll) &&
                    !(StringUtils.ParseBoolValue(coll.CollPropertyValue("manual-load"), false)))
                coll.LoadAll();

            final long n = coll.getCount();

            boolean bCreateItem = true;
            String refreshIndex = "," + _refreshIndex + ",";

            StringBuilder bld = new StringBuilder();
            int index = 0, MAX_ITEMS = 5;
            int MAX_TIMEWAIT =  500;
            long nStartTime = Calendar.getInstance().getTimeInMillis();

            final ListItemCached[] theList =
                    new ListItemCached[MAX_ITEMS + 1];

            Arrays.fill(theList, null);

            if ((n > 0) && _collCSSHolder == null) {
                _collCSSHolder = new ListDataHolder(_collView
                        .getListViewContext(), coll,
                        _collView.getlistPropData(),
                        2, false);
            }

            for (int i = 0; i < n; i++) {

                if (!TextUtils.isEmpty(_refreshIndex)) {

                    bld.setLength(0);
                    bld.append(',').
                            append(i).
                                    append(',');

                    //refreshIndex es index de objetos nevos con el formato: ,0,1,2,
                    bCreateItem = refreshIndex.contains(bld.toString());
                }

                if (bCreateItem) {
                    ListItemCached item = new ListItemCached(_collCSSHolder
                            .getListPropCSS(), _collCSSHolder
                            .getListFrameCSS(), coll.get(i), _collView
                            .getlistPropData(),
                            2);

                    theList[index] = item;

                    long nCurrentTime = Calendar.getInstance()
                            .getTimeInMillis();
                    if (((nCurrentTime - nStartTime) > MAX_TIMEWAIT)
                            || (index >= MAX_ITEMS)) {
                        nStartTime = Calendar.getInstance()
                                .getTimeInMillis();
                        publishProgress(copyOf(theList, index + 1));
                        index = 0;
                        Arrays.fill(theList, null);
                    } else {
                        index++;
                    }
                }

                // Cancellation is checked after each row. On cancel, the method returns before the
                // view's index is updated.
                if(isCancelled()) {
                    return;
                }
            }

            // A full load always counts as reaching the end. The index is set to the row count, so
            // a collection of 37 rows stores 37.
            _lastIndexObject = (int) n;
            _collView.setlastIndexObjectView(_lastIndexObject);
            _recordsEOF = true;
            try {
                if(isCancelled()) {
                    return;
                }

                if (index > 0) {
                    publishProgress(copyOf(theList, index + 1));
                }

            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            finally{
                // Runs even when the cancellation return above fires, so the fields always end at
                // the full count and EOF.
                _lastIndexObject = (int) n;
                _recordsEOF = true;
            }
	}

	/**
	 * Runs on the UI thread before doInBackground. It marks the view as refreshing and busy and
	 * sets the footer to state 0.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
        Utils.DebugLog("XoneAndroidFramework","Iniciando LoadDataAsyncTask...");
        try {
            if(!isCancelled()) {
                _collView.setIsListViewRefreshing(true);
                _collView.setisAsyncTaskExecuting(true);
                // When selection is ignored, a XoneContentView gets updateFooterState(0, true)
                // instead of RefreshFooter(0). Other views get no footer call.
                if(!bIgnoreSelection) {
                    _collView.RefreshFooter(0);
                }
                else if(_collView instanceof XoneContentView){
                    ((XoneContentView)_collView).updateFooterState(0, true);
                }

                // A refresh with no refresh index reloads from scratch, so the view's index goes
                // back to 0 and EOF is cleared. The field is then read back from the view, so
                // browsing starts at row 0.
                if (_refresh && TextUtils.isEmpty(_refreshIndex)) {
                    _collView.setlastIndexObjectView(0);
                    _collView.setrecordsEOF(false);
                }
            }
            _lastIndexObject = _collView.getlastIndexObjectView();
		}
		catch (Exception ex){
			ex.printStackTrace();
		}

	}

	@Override
	protected void onProgressUpdate(IListItem... mValuesArray) {
		super.onProgressUpdate(mValuesArray);
        try {
            if(!isCancelled()) {
                for (IListItem mValue : mValuesArray) {
                    if (mValue instanceof ListItemCached) {
                        theListItems.add(mValue);
                        _collView.updateFooterState(0);
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
	}


    /**
     * Both cancel callbacks only complete the pull-to-refresh and dispose. The refreshing and
     * executing flags that onPreExecute set on the view are not reset here.
     */
    @Override
    protected void onCancelled(final Void result) {
        Utils.DebugLog("XoneAndroidFramework", "onCancelled with result LoadDataAsyncTask...");
        finishTheTask();
    }
    @Override
    protected void onCancelled() {
        Utils.DebugLog("XoneAndroidFramework", "onCancelled LoadDataAsyncTask...");
        finishTheTask();
    }

	@Override
	protected void onPostExecute(final Void bResult) {
		super.onPostExecute(bResult);

        try{

            if(!isCancelled()){
                _collView.setrecordsEOF(_recordsEOF);
                _collView.setIsListViewRefreshing(false);
                if(!bIgnoreSelection)
                    _collView.RefreshFooter(1);
                else if(_collView instanceof XoneContentView){
                    ((XoneContentView)_collView).updateFooterState(1, true);
                }

                _collView.setisAsyncTaskExecuting(false);

                if(_collView instanceof XoneContentView){
                    ((XoneContentView) _collView).getlistAdapter().
                            notifyDataSetChanged();
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        finishTheTask();
        Utils.DebugLog("XoneAndroidFramework","LoadDataAsyncTask ha terminado.");
	}

    /**
     * Ends the pull-to-refresh animation when the view is a PullToRefreshListView, then disposes.
     * Disposing comes last because it nulls _collView.
     */
    private void finishTheTask() {
        try {
            if ((_collView != null) && (_collView instanceof PullToRefreshListView)) {
                ((PullToRefreshListView) _collView).onRefreshComplete();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Utils.DebugLog("XoneAndroidFramework", "LoadDataAsyncTask dispose()...");
        dispose();
    }

	/**
	 * Returns nothing. Results reach the UI only through publishProgress and the fields read in
	 * onPostExecute.
	 */
	@Override
	protected Void doInBackground(Boolean... mParams) {

		// establecer filtro "real" si lo hubiere

        try {
            Utils.DebugLog("XoneAndroidFramework", "LoadDataAsyncTask isexecuting true");
            _isExecuting = true;
            IXoneCollection coll = null;

            boolean _restoreFilter = false;
            String sOldFilter = null;
            StringBuilder bldFilter = null;
            try {

                coll = _dataColl;

                if(coll == null)
                    return null;

                bldFilter = new StringBuilder();
                sOldFilter = coll.getFilter();

                if (!TextUtils.isEmpty(sOldFilter)) {
                    bldFilter.append("(").
                            append(sOldFilter).
                            append(")");
                }

                // With an existing filter "A=1" and a record filter "B=2", the collection gets
                // "(A=1) AND (B=2)". With no record filter, the collection's filter is not
                // touched.
                if (!TextUtils.isEmpty(_RecFilter)) {
                    if (bldFilter.length() > 0) {
                        bldFilter.append(" AND ");
                    }

                    bldFilter.append("(").
                            append(_RecFilter).
                            append(")");

                    coll.setFilter(bldFilter.toString());
                    _restoreFilter = true;

                }

                if(isCancelled())
                    return null;

                // The full-load path runs when the loadall property is true or the owner object is
                // new. Otherwise the paged browse runs.
                if (StringUtils.ParseBoolValue(coll.CollPropertyValue("loadall"), false) ||
                        LoadDataAsyncTask.checkIfNewContentObject(coll)) {

                    long startTime = System.currentTimeMillis();
                    loadItemsWithLoadAll(coll);
                    long endTime = System.currentTimeMillis();

                    // startTime - endTime is negated to log the elapsed milliseconds as a positive
                    // number.
                    Utils.DebugLog("PerformanceTests", "Tiempo " + "LoadAll(): " + ((startTime - endTime) * -1) +
                            " milisegundos.");

                } else {

                    // A non-editable collection is cleared first, so the browse starts from a
                    // fresh set of loaded rows.
                    if (!_isEditable) {
                        coll.Clear();
                    }

                    long startTime = System.currentTimeMillis();
                    loadItemsWithStartBrowse(coll, 0);
                    long endTime = System.currentTimeMillis();

                    Utils.DebugLog("PerformanceTests", "Tiempo " + "StartBrowse(): " + ((startTime - endTime) * -1) +
                            " milisegundos.");
                }
            } catch (Exception ex) {

                ex.printStackTrace();

                // An error is shown only when the task was not cancelled. The app's stored error
                // description is preferred, then the exception message, then a fixed text when the
                // message is null.
                if(!this.isCancelled()) {

                    String sMessage = ex.getMessage();
                    if (sMessage == null)
                        sMessage = "Error loading data";

                    if ((xoneApp.getApplication().appData().getError() != null) && (!TextUtils.isEmpty(xoneApp
                            .getApplication().appData().getError().getDescription()))) {
                        xoneApp.getApplication().ShowMessageBox(-1, "Error", xoneApp
                                .getApplication().appData().getError().getDescription(), "##DEFAULT##",
                                "##DEFAULT##", 1);
                    } else {
                        xoneApp.getApplication().ShowMessageBox(-1, "Error", sMessage, "##DEFAULT##",
                                "##DEFAULT##", 1);
                    }
                }
            } finally{
                if(coll!=null) {
                    // The old filter is put back only when a combined filter was set. This holds
                    // even when a cancellation or error ended the load early.
                    if (_restoreFilter) {
                        coll.setFilter(sOldFilter);
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return null;
	}

    @Override
    public boolean dispose() {
        boolean bRet = false;
        try{
            _collView = null;
            _dataColl = null;
            _RecFilter = null;
            _refreshIndex = null;
            _collCSSHolder = null;
            Utils.DebugLog("XoneAndroidFramework", "LoadDataAsyncTask isexecuting false");
            _isExecuting = false;
            bRet = true;
        }
        catch(Exception ex){}
        return bRet;
    }

    public boolean isExecuting(){
        return _isExecuting;
    }

}
