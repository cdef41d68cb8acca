/*
 * Loads rows of a collection on a background thread and adds them, in small batches, to a list
 * view's item list. doInBackground joins the collection's filter with the view's filter and picks
 * one of two paths. The load-all path loads every row and reads it by index. The browse path moves
 * to the view's saved position and reads at most one block of rows. Each path wraps the chosen
 * rows in ListItemCached and publishes them; onProgressUpdate appends them on the UI thread. The
 * view's saved position and end-of-data flag are shared state: onPreExecute may reset them, the
 * loaders advance them, and onPostExecute writes the end flag back and clears the refreshing and
 * executing flags.
 */
package com.pelvera.android.contentpageview;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.list.ListDataHolder;
import com.pelvera.list.ListItemCached;
import com.pelvera.list.interfaces.ICollectionListView;

import java.util.Arrays;
import java.util.Calendar;

import xone.utils.StringUtils;

/**
 * The Boolean parameters given to execute are never read; each progress call carries an Object
 * array whose non-null entries are ListItemCached items.
 */
public class PageDataAsyncTask extends AsyncTask<Boolean, Object, Void> {

    /**
     * If this is null, doInBackground returns at once and nothing is loaded.
     */
    private IXoneCollection _dataColl = null;
    /**
     * Style holder shared by every ListItemCached built in a run; when none is passed in, it is
     * created from the collection only if there is at least one row.
     */
    private ListDataHolder _collCSSHolder = null;

    private IXoneApp _appData;
    private IXoneAndroidApp _app;

    /**
     * Set to true when the browse reads past the last row, or after a full load; onPostExecute
     * copies it to the view.
     */
    private boolean _recordsEOF;
    /**
     * Limits only the browse path; the load-all path reads every row regardless of this value.
     */
    private int MAX_RECORDS_LOAD;

    /**
     * Position where the next browse starts; the constructor takes it from the view and
     * onPreExecute reads it again after a possible reset.
     */
    private int _lastIndexObject;
    private boolean _refresh;

    /**
     * Comma-separated row numbers to rebuild; when it is empty, every row read is built.
     */
    private String _refreshIndex;
    private String _RecFilter;

    private ICollectionListView _collView;

    /**
     * Set only when the collection's filter was replaced, so the finally block in doInBackground
     * puts the old filter back only in that case.
     */
    private boolean _restoreFilter;

    private boolean _isEditable;

    /**
     * The Boolean refresh is unboxed into a primitive field, so passing null throws a
     * NullPointerException; app must be non-null because appData() is called on it here.
     */
    public PageDataAsyncTask(ICollectionListView collView, IXoneAndroidApp app, IXoneCollection dataColl
            , Boolean refresh, String refreshIndex, int maxRecordBlock, ListDataHolder collCSSHolder, boolean isEditable) {
        _collCSSHolder = collCSSHolder;
        _isEditable = isEditable;
        _refresh = refresh;
        _collView = collView;
        _app = app;
        _refreshIndex = refreshIndex;
        _appData = _app.appData();
        _dataColl = dataColl;
        MAX_RECORDS_LOAD = maxRecordBlock;
        _lastIndexObject = collView.getlastIndexObjectView();
        _RecFilter = collView.getFilter();
    }

    /**
     * Copies the first nLength entries into a new array, so values can be cleared and reused
     * after a publish.
     */
    private static Object[] copyOf(Object[] o, int nLength){
        // nLength must not exceed o.length, or the loop throws ArrayIndexOutOfBoundsException.
        Object[] vOut = new Object[nLength];
        for(int i=0; i < vOut.length; i++) {
            vOut[i] = o[i];
        }
        return vOut;
    }

    /**
     * Returns true only when the collection has an owner object whose id string is empty. Setting
     * the "check-owner" property to false turns the check off; an error reading that property is
     * printed and the check still runs, and an error reading the id leaves the result false.
     */
    private static boolean checkIfNewContentObject(IXoneCollection coll){
        boolean res = false;

        if(coll != null) {
            try {
                if(!StringUtils.ParseBoolValue(coll.CollPropertyValue("check-owner"), true))
                    return res;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (coll.getOwnerObject() != null) {
                try {
                    res = TextUtils.isEmpty(coll.getOwnerObject().GetObjectIdString());
                } catch (Exception ex) {
                }
            }
        }

        return res;
    }

    /**
     * Like doFinish and doFinishWithException, this ends the browse and differs from them only in
     * its log text; an error from EndBrowse is printed and not thrown on.
     */
    private static void doCancel(IXoneCollection coll) {
        try {
            Utils.DebugLog("XoneAndroidFramework", "AsyncTask cancelada sin haber terminado, colección: " + coll.getName());
            coll.EndBrowse();
        } catch (Exception exCancel) {
            exCancel.printStackTrace();
        }
    }

    private static void doFinish(IXoneCollection coll){
        try {
            Utils.DebugLog("XoneAndroidFramework", "AsyncTask terminando, colección: " + coll.getName());
            coll.EndBrowse();
        } catch (Exception exFinish) {
            exFinish.printStackTrace();
        }
    }

    private static void doFinishWithException(IXoneCollection coll){
        try {
            Utils.DebugLog("XoneAndroidFramework", "AsyncTask terminando anormalmente, colección: " + coll.getName());
            coll.EndBrowse();
        } catch (Exception exFinish) {
            exFinish.printStackTrace();
        }
    }

    /**
     * Reads one block of rows from the saved position with StartBrowse, MoveTo and MoveNext. Each
     * cancel check calls doCancel and returns, so the browse is ended on every exit.
     */
    private void loadItemsWithStartbrowse(IXoneCollection coll) throws Exception {
        if(coll != null) {
            if(isCancelled()){
                doCancel(coll);
                return;
            }

            try {
                coll.StartBrowse();
            } catch (Exception ex1) {
                ex1.printStackTrace();

                // A null message cannot be matched against the known text, so the exception is
                // rethrown unchanged.
                if (ex1.getMessage() == null)
                    throw ex1;

                // Only the closed-object message leads to the single retry after a 3-second sleep
                // on the background thread. If the second StartBrowse fails, it is thrown to
                // doInBackground without the doFinishWithException call below.
                if (ex1.getMessage() != null) {
                    // The database object was closed underneath us; wait and retry once
                    if (ex1.getMessage().contains("MovePtr failed. attempt to re-open an already-closed object")) {
                        Utils.DebugLog("XoneAndroidFramework", "¡Objeto bd cerrado!");
                        Thread.sleep(3000);
                        coll.StartBrowse();
                    } else
                        throw ex1;
                }
            }

            boolean bCreateItem = true;

            // Wrapping both sides in commas stops partial matches: with "3,11" the text is
            // ",3,11,", so i=1 looks for ",1," and misses, while i=11 finds ",11,".
            final String refreshIndex = "," + _refreshIndex + ",";
            StringBuilder bld = new StringBuilder();

            try {
                if (isCancelled()) {
                    doCancel(coll);
                    return;
                }

                try{
                    // A failed MoveTo is ignored only when starting from position 0; from any
                    // later position it aborts the load.
                    coll.MoveTo(_lastIndexObject);
                }catch(Exception ex2){
                    ex2.printStackTrace();
                    if (_lastIndexObject > 0)
                        throw ex2;
                }

                if(isCancelled()){
                    doCancel(coll);
                    return;
                }

                int nDataIndex = 0;

                int i = 0;

                // Milliseconds after which the pending items are published even if fewer than six
                // are waiting.
                final int MAX_TIMEWAIT = 500;
                long startTime = Calendar.getInstance().getTimeInMillis();

                // Six slots: an item stored at slot 5 always fills the batch and triggers a
                // publish.
                final ListItemCached[] values = new ListItemCached[6];
                Arrays.fill(values, null);

                if(coll.getCurrentItem() != null && _collCSSHolder == null) {
                    _collCSSHolder = new ListDataHolder(_collView.getListViewContext(), coll, _collView.getlistPropData(), 2, false);
                }

                // Up to MAX_RECORDS_LOAD rows are read per run. With 20, that is 20 rows, counted
                // from the MoveTo position.
                while (coll.getCurrentItem() != null && i < MAX_RECORDS_LOAD) {
                    if(isCancelled()){
                        doCancel(coll);
                        return;
                    }

                    // When a refresh index list is given, only the listed rows are rebuilt
                    if(!TextUtils.isEmpty(_refreshIndex) ) {
                        bld.setLength(0);
                        bld.append(',');
                        bld.append(i);
                        bld.append(',');

                        // Here i counts rows from the MoveTo position, not from the start of the
                        // collection.
                        bCreateItem = (refreshIndex.indexOf(bld.toString()) >= 0);
                    }

                    if(bCreateItem) {
                        ListItemCached item = new ListItemCached(_collCSSHolder.getListPropCSS(), _collCSSHolder.getListFrameCSS(), coll.getCurrentItem(), _collView.getlistPropData(), 2);
                        values[nDataIndex] = item;

                        // Publish in small batches, or when too much time has passed since the last one
                        if(Calendar.getInstance().getTimeInMillis() - startTime > MAX_TIMEWAIT
                                || nDataIndex >= 5) {
                            startTime = Calendar.getInstance().getTimeInMillis();
                            // A copy is published because the array is cleared right after this
                            // call, while onProgressUpdate runs later on the UI thread.
                            publishProgress(copyOf(values, nDataIndex + 1));

                            Arrays.fill(values, null);
                            nDataIndex = 0;
                        } else {
                            nDataIndex++;
                        }
                    }

                    if(isCancelled()){
                        doCancel(coll);
                        return;
                    }

                    try{
                        coll.MoveNext();
                    }catch(Exception ex3){
                        // The rows read so far are published and the page position saved
                        // before the browse is ended and the error reported.
                        if(nDataIndex > 0)
                            publishProgress(copyOf(values, nDataIndex + 1));
                        // The +1 counts the row just read, because the increment below is skipped
                        // when MoveNext throws.
                        _collView.setlastIndexObjectView(_lastIndexObject + (TextUtils.isEmpty(_refreshIndex) ? 1 : 0));
                        throw ex3;
                    }

                    i++;

                    // With a refresh list the saved position stays where it was, so the next page
                    // starts from the same place.
                    if(TextUtils.isEmpty(_refreshIndex))
                        _lastIndexObject++;

                }

                if(isCancelled()){
                    doCancel(coll);
                    return;
                }

                // nDataIndex already points past the last stored item, so the copy ends with one
                // null slot, which onProgressUpdate skips.
                if(nDataIndex > 0 ) {
                    publishProgress(copyOf(values, nDataIndex + 1));
                }

                _collView.setlastIndexObjectView(_lastIndexObject);

                if(coll != null) {
                    // The end of data is reached only if the browse ran off the last row: with a
                    // block of 20 and 50 rows this stays false.
                    _recordsEOF = (coll.getCurrentItem() == null);

                    doFinish(coll);
                }
            } catch (Exception ex) {
                // Every failure ends the browse before it is rethrown to doInBackground, which
                // shows the message.
                doFinishWithException(coll);
                throw ex;
            }
        }else{
            Utils.DebugLog("XoneAndroidFramework", "LoadDataAsyncTask(): coll == null!");
        }
    }

    /**
     * LoadAll is called only when the collection is not already full, has no new-content owner and
     * "manual-load" is not true; otherwise the rows already in memory are read.
     */
    private void loadItemsWithLoadAll(IXoneCollection coll) throws Exception {
        boolean bLoadAll = coll.getFull() || checkIfNewContentObject(coll);

        if (!bLoadAll) {
            bLoadAll = StringUtils.ParseBoolValue(coll.CollPropertyValue("manual-load"), false);
        }

        if(!bLoadAll){
            coll.LoadAll();
        }

        long n = coll.getCount();
        int i;

        boolean bCreateItem = true;

        final String refreshIndex = "," + _refreshIndex + ",";
        StringBuilder bld = new StringBuilder();

        int nDataIndex = 0;

        final int MAX_TIMEWAIT = 500;
        long startTime = Calendar.getInstance().getTimeInMillis();

        final ListItemCached[] values = new ListItemCached[6];
        Arrays.fill(values, null);

        if(n > 0 && _collCSSHolder == null) {
            _collCSSHolder = new ListDataHolder(_collView.getListViewContext(), coll, _collView.getlistPropData(), 2, false);
        }

        // Reads every row by index from 0, ignoring the saved position and the block size.
        for(i=0; i < n; i++){
            if(!TextUtils.isEmpty(_refreshIndex)) {
                bld.setLength(0);
                bld.append(',');
                bld.append(i);
                bld.append(',');

                bCreateItem = (refreshIndex.indexOf(bld.toString()) >= 0);
            }

            if(bCreateItem){
                ListItemCached item = new ListItemCached(_collCSSHolder.getListPropCSS(), _collCSSHolder.getListFrameCSS(), coll.get(i), _collView.getlistPropData(), 2);
                values[nDataIndex] = item;

                if(Calendar.getInstance().getTimeInMillis() - startTime > MAX_TIMEWAIT
                        || nDataIndex >= 5) {
                    startTime = Calendar.getInstance().getTimeInMillis();
                    publishProgress(copyOf(values, nDataIndex + 1));

                    Arrays.fill(values, null);
                    nDataIndex = 0;
                }else{
                    nDataIndex++;
                }
            }

            // This path never starts a browse, so a cancel just returns, before the saved position
            // or end flag is set.
            if(isCancelled()){
                return;
            }
        }

        // Saving the row count as the position and setting the end flag marks the list as
        // complete.
        _lastIndexObject = (int)n;
        _collView.setlastIndexObjectView(_lastIndexObject);

        _recordsEOF = true;

        try {
            if (isCancelled()) {
                return;
            }
            if (nDataIndex > 0) {
                publishProgress(copyOf(values, nDataIndex + 1));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            _lastIndexObject = (int)n;
            _recordsEOF = true;
        }
    }

    /**
     * Runs on the UI thread before doInBackground. A refresh without an index list empties the
     * view's items and resets its position to 0 and its end flag to false; a refresh with a list
     * keeps the items.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Utils.DebugLog("XoneAndroidFramework", "Iniciando LoadDataAsyncTask...");
        try{
            if (!isCancelled()) {
                _collView.setIsListViewRefreshing(true);
                _collView.setisAsyncTaskExecuting(true);
                _collView.RefreshFooter(0);

                if(_refresh && TextUtils.isEmpty(_refreshIndex)) {
                    _collView.getListItems().clear();
                    _collView.setlastIndexObjectView(0);
                    _collView.setrecordsEOF(false);
                }
            }
            // Read again after the possible reset, so a full refresh browses from row 0 and not
            // from the constructor's earlier value.
            _lastIndexObject = _collView.getlastIndexObjectView();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);

        try{
            if (!isCancelled()) {
                // Entries that are not ListItemCached, such as the trailing null slot of a final
                // batch, are skipped.
                for(int i=0; i < values.length; i++) {
                    if (values[i] instanceof ListItemCached) {
                        _collView.getListItems().add((ListItemCached) values[i]);
                        // The footer is updated each time the list size reaches a multiple of 16,
                        // for example at 16 and 32 items.
                        if(_collView.getListItems().size() % 16 == 0) {
                            _collView.updateFooterState(0);
                        }
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCancelled(Void result) {
        // After a cancel, AsyncTask calls this on the UI thread in place of onPostExecute.
        super.onCancelled(result);
        finishTheTask();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        try {
            // After a cancel the view's end flag and refreshing state are left unchanged.
            if(!isCancelled()) {
                _collView.setrecordsEOF(_recordsEOF);

                _collView.setIsListViewRefreshing(false);
                _collView.RefreshFooter(1);
                _collView.setisAsyncTaskExecuting(false);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        finishTheTask();

        Utils.DebugLog("XoneAndroidFramework", "LoadDataAsyncTask ha terminado.");
    }

    private static void finishTheTask(){
    }

    /**
     * Runs on the worker thread. Errors from either load path are caught here and shown in a
     * message box, so none reach onPostExecute.
     */
    @Override
    protected Void doInBackground(Boolean... params) {
        IXoneCollection coll = null;
        String sOldFilter = null;

        try{
            _restoreFilter = false;
            _collView.setrecordsEOF(false);

            try{
                coll = _dataColl;

                if(coll == null)
                    return null;

                StringBuilder bldFilter = new StringBuilder();

                // Combine the collection's own filter with the view's filter; the original is restored afterwards
                sOldFilter = coll.getFilter();
                // Example: collection filter "A=1" and view filter "B=2" give "(A=1) AND (B=2)";
                // with no collection filter only "(B=2)" is used. The filter changes only when the
                // view's filter is non-empty.
                if (!TextUtils.isEmpty(sOldFilter)) {
                    bldFilter.append("(");
                    bldFilter.append(sOldFilter);
                    bldFilter.append(")");
                }

                if (!TextUtils.isEmpty(_RecFilter)) {
                    if(bldFilter.length() > 0) bldFilter.append(" AND ");
                    bldFilter.append("(");
                    bldFilter.append(_RecFilter);
                    bldFilter.append(")");

                    coll.setFilter(bldFilter.toString());
                    _restoreFilter = true;
                }

                if(isCancelled()){
                    return null;
                }

                long startMillis;
                long endMillis;

                // The "loadall" property or a new-content owner selects the full load; otherwise
                // one block is browsed.
                if(StringUtils.ParseBoolValue(coll.CollPropertyValue("loadall"), false) || checkIfNewContentObject(coll)) {
                    startMillis = System.currentTimeMillis();

                    loadItemsWithLoadAll(coll);

                    endMillis = System.currentTimeMillis();
                    // startMillis - endMillis is negative, so multiplying by -1 gives the elapsed
                    // milliseconds.
                    Utils.DebugLog("PerformanceTests", "Tiempo LoadAll(): " + (startMillis - endMillis) * -1 + " milisegundos.");
                }else{
                    // A collection that is not editable is cleared before the browse.
                    if(!_isEditable)
                        coll.Clear();

                    startMillis = System.currentTimeMillis();
                    loadItemsWithStartbrowse(coll);
                    endMillis = System.currentTimeMillis();
                    Utils.DebugLog("PerformanceTests", "Tiempo StartBrowse(): " + (startMillis - endMillis) * -1 + " milisegundos.");
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
                String message = ex.getMessage();

                if(message == null) message = "Error loading data";

                // The app's own error description takes precedence over the exception message;
                // "Error loading data" is used when both are missing.
                if (_appData.getError() != null
                        && !TextUtils.isEmpty(_appData.getError().getDescription())) {
                    _app.ShowMessageBox(-1, "Error", _appData
                            .getError().getDescription(), "##DEFAULT##",
                            "##DEFAULT##", 1);
                } else {
                    _app.ShowMessageBox(-1, "Error", message, "##DEFAULT##",
                            "##DEFAULT##", 1);
                }
            } finally {
                // The finally block also runs for the early returns above, so a cancelled task
                // still restores the old filter.
                if (coll != null) {
                    if(_restoreFilter){
                        coll.setFilter(sOldFilter);
                    }
                }
            }

        }catch (Exception ex) {
            // Catches failures outside the inner try, such as from setrecordsEOF before loading
            // starts or from restoring the filter.
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * The no-argument form adds nothing beyond the superclass call.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

}
