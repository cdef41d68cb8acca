/*
 * Loads the rows of a data collection into a list view on a background thread and sends the built
 * items to the view in small batches. Rows are read either one page at a time through a cursor or
 * all at once. The constructor takes a snapshot of the view's resume position and filter.
 * onPreExecute marks the view busy and, on a full refresh, empties it and rewinds that position.
 * doInBackground combines the collection's filter with the view's filter, chooses the load-all or
 * browse path, and puts the old filter back afterwards when it changed it. Both paths publish
 * through onProgressUpdate, which appends or replaces rows, and onPostExecute stores the
 * end-of-data flag and clears the busy state.
 */
package com.pelvera.android.xonegridpropcontent;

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

public class LoadDataAsyncTask extends AsyncTask<Boolean, Object, Void>{
	private IXoneCollection _dataColl=null;
	private ICollectionListView _collView=null;
	private ListDataHolder _collCSSHolder=null;
	private IXoneAndroidApp _app;
	private IXoneApp _appData;
	private boolean _recordsEOF;
	/**
	 * _refreshIndex holds comma-separated row positions to rebuild; when it is empty, every row is
	 * built and the paging position advances.
	 */
	private String _RecFilter, _refreshIndex;
	private boolean _refresh, _isEditable;
	/**
	 * _lastIndexObject is the collection position where the next page starts; it is read again in
	 * onPreExecute after a possible reset and written back to the view when a load completes.
	 * MAX_RECORDS_LOAD caps the rows read in one browse page.
	 */
	private int _lastIndexObject, MAX_RECORDS_LOAD;
	
	/**
	 * Set only when doInBackground replaced the collection filter, so the finally block knows it
	 * must restore the old one.
	 */
	private boolean _restoreFilter;
	
	/**
	 * Pairs a built item with its row position, so the load-all path can replace existing rows in
	 * place instead of appending.
	 */
	public class PublishObject {
		int index;
		ListItemCached value;
	}
	
	/**
	 * refresh is unboxed into a boolean field, so a null value throws here. The view's position is
	 * captured now and read again in onPreExecute.
	 */
	public LoadDataAsyncTask(ICollectionListView collView, IXoneAndroidApp app, IXoneCollection dataColl, Boolean refresh, String refreshIndex, int maxRecordBlock, ListDataHolder collCSSHolder, boolean isEditable) {
		_collCSSHolder=collCSSHolder;
		_isEditable=isEditable;
		_refresh=refresh;
		_collView=collView;
		_app=app;
		_refreshIndex=refreshIndex;
		_appData=_app.appData();
		_dataColl=dataColl;
		MAX_RECORDS_LOAD = maxRecordBlock;
		_lastIndexObject=collView.getlastIndexObjectView();
		_RecFilter=collView.getFilter();
	}

    /**
     * Copies the first length entries into a new Object array, so each publishProgress call gets
     * its own snapshot that the caller's later Arrays.fill does not clear. A length above
     * values.length throws ArrayIndexOutOfBoundsException.
     */
    private static Object[] copyOf(Object[] values, int length) {
        Object[] vOut=new Object[length];
        for (int i=0; i < vOut.length; i++)
        	vOut[i]=values[i];
        
        return vOut;
    }
    
    private static void finishTheTask() {
    }

    /**
     * Returns true only when the collection has an owner whose id string is empty. A check-owner
     * property that parses false (default true) turns the check off, while an error reading that
     * property is printed and the check goes on.
     */
    private static boolean checkIfNewContentObject(IXoneCollection coll)
    {
        boolean bOut=false;
        if (coll != null)
        {
        	try {
                if (!StringUtils.ParseBoolValue(coll.CollPropertyValue("check-owner"), true))
                	return bOut;
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}

        	if (coll.getOwnerObject() != null)
        	{
        		try {
        			bOut=TextUtils.isEmpty(coll.getOwnerObject().GetObjectIdString());
        		} catch (Exception ex) {
        			// Ignored, the owner is treated as an existing object
        		}
        	}
        }
        
        return bOut;
    }
    
	/**
	 * Each of these three helpers logs and calls EndBrowse, printing any failure instead of
	 * propagating it.
	 */
	private static void doCancel(IXoneCollection coll)
	{
		try {
			Utils.DebugLog("XoneAndroidFramework", "AsyncTask cancelada sin haber terminado, colección: " + coll.getName());
			coll.EndBrowse();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static void doFinish(IXoneCollection coll)
	{
		try {
			Utils.DebugLog("XoneAndroidFramework", "AsyncTask terminando, colección: " + coll.getName());
			coll.EndBrowse();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static void doFinishWithException(IXoneCollection coll)
	{
		try {
			Utils.DebugLog("XoneAndroidFramework", "AsyncTask terminando anormalmente, colección: " + coll.getName());
			coll.EndBrowse();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads one page of at most MAX_RECORDS_LOAD rows through a cursor, starting at
	 * _lastIndexObject, and publishes bare ListItemCached items that onProgressUpdate appends.
	 * Once StartBrowse succeeds, every exit goes through doCancel, doFinish or
	 * doFinishWithException, so the browse is ended. A null collection only logs.
	 */
	private void loadItemsWithStartbrowse(IXoneCollection coll) throws Exception
	{
		boolean bCreateItem=true;
		if (coll == null)
		{
			Utils.DebugLog("XoneAndroidFramework", "LoadDataAsyncTask(): coll == null!");
			return;
		}

		if (isCancelled())
		{
			doCancel(coll);
			return;
		}
		
		try
		{
			coll.StartBrowse();
		} catch (Exception ex)
		{
			ex.printStackTrace();
			
			// Any other failure, or one without a message, is rethrown to doInBackground.
			if (ex.getMessage() != null)
			{
				// A closed database object gets one more attempt after a short wait
				if (ex.getMessage().contains("MovePtr failed. attempt to re-open an already-closed object"))
				{
					Utils.DebugLog("XoneAndroidFramework", "¡Objeto bd cerrado!");
					Thread.sleep(3000);
					coll.StartBrowse();
				} else
				{
					throw ex;
				}
			} else
			{
				throw ex;
			}
		}
		
		// The commas let each row match only as a whole token. For "2,5" the text becomes ",2,5,",
		// so row 5 matches ",5," while row 1 or row 25 does not.
		String refreshIndex="," + _refreshIndex + ",";
		StringBuilder bld=new StringBuilder();
		
		try {
			if (isCancelled())
			{
				doCancel(coll);
				return;
			}
			
			try {
				// Resumes from the row where the previous page stopped. If the move past the
				// first row fails, the load ends with the error.
				coll.MoveTo(_lastIndexObject);
			} catch (Exception ex) {
				ex.printStackTrace();
				if (_lastIndexObject > 0)
					throw ex;
			}
			
			if (isCancelled())
			{
				doCancel(coll);
				return;
			}
	
			// index is the next free slot in values, not a row number.
			int index=0;
			int MAX_TIMEWAIT=500;
			long startTime = Calendar.getInstance().getTimeInMillis();
	        ListItemCached[] values=new ListItemCached[6];
	        ListItemCached item;
	        
	        Arrays.fill(values, null);
	        // The style holder is created only if none was passed in and the cursor has at least
	        // one row; it is then shared by every item built.
	        if (coll.getCurrentItem() != null && _collCSSHolder==null)
	        {
	        	_collCSSHolder=new ListDataHolder(_collView.getListViewContext(), coll, _collView.getlistPropData(), 2, false);
	        }
	            
	        // i counts rows from the resume position, so refresh indices on this path are relative
	        // to _lastIndexObject, not to the start of the collection.
	        for (int i=0; coll.getCurrentItem() != null && i < MAX_RECORDS_LOAD; i++)
	        {
	        	if (isCancelled())
				{
					doCancel(coll);
					return;
				}
	
	        	// When refreshing, only the rows listed in _refreshIndex are rebuilt
	        	if (!TextUtils.isEmpty(_refreshIndex)) {
	        		bld.setLength(0);
	        		bld.append(',');
	        		bld.append(i);
	        		bld.append(',');
	        		if (refreshIndex.indexOf(bld.toString()) >=0 )
	        			bCreateItem=true;
	        		else
	        			bCreateItem=false;
	        	}
	        	
	            if (bCreateItem)
	            {
	                item=new ListItemCached(_collCSSHolder.getListPropCSS(), _collCSSHolder.getListFrameCSS(),  coll.getCurrentItem(), _collView.getlistPropData(), 2);
	            
	                values[index]=item;
	                // Publish in batches of up to six items or every MAX_TIMEWAIT milliseconds
	                if (Calendar.getInstance().getTimeInMillis() - startTime > MAX_TIMEWAIT || index >= 5)
	                {
	                    startTime = Calendar.getInstance().getTimeInMillis();
	                    publishProgress(copyOf(values, index+1));
	                    index=0;
	                    Arrays.fill(values, null);
	                } else
	                {
	                	index++;
	                }
	
	            }
	            
	            if (isCancelled())
				{
					doCancel(coll);
					return;
				}
	
	            try {
	            	// A failing MoveNext still counts the current row and ends the page, so the
	            	// next page starts after that row.
	            	coll.MoveNext();
	            } catch (Exception ex) {
	            	if (TextUtils.isEmpty(_refreshIndex))
	            		_lastIndexObject++;
	            	break;
	            }

	            // Only full loads advance the paging position; refreshing selected rows leaves it
	            // where it was.
	            if (TextUtils.isEmpty(_refreshIndex))
	            	_lastIndexObject++;
	        }
		    
		    if (isCancelled())
			{
				doCancel(coll);
				return;
			}
		    
		    // Sends the items built since the last batch.
		    if (index > 0)
		    	publishProgress(copyOf(values, index+1));
		    
			_collView.setlastIndexObjectView(_lastIndexObject);
			
			if (coll != null) {
				// End of data is reached only when the cursor ran out of rows; stopping at
				// MAX_RECORDS_LOAD leaves the flag false.
				_recordsEOF= coll.getCurrentItem() == null;
			    doFinish(coll);
			}
			
			return;
		} catch (Exception ex)
		{
		    // Ends the browse before the error reaches doInBackground's message box.
		    doFinishWithException(coll);
			throw ex;
		}
	}
	
	/**
	 * Loads the whole collection into memory and publishes PublishObject entries that carry row
	 * positions, so each row replaces the existing list entry at that position or is appended past
	 * the end.
	 */
	private void loadItemsWithLoadAll(IXoneCollection coll) throws Exception
	{
		// LoadAll is skipped when the collection is already full, its owner is new, or manual-load
		// is true; the loop then uses whatever rows the collection already holds.
		if (!coll.getFull() && !checkIfNewContentObject(coll) && 
		        !(StringUtils.ParseBoolValue(coll.CollPropertyValue("manual-load"), false)))
		    coll.LoadAll();
		
		long n=coll.getCount();
		boolean bCreateItem=true;

		String refreshIndex="," + _refreshIndex + ",";
		StringBuilder bld=new StringBuilder();
		int index=0;
		int MAX_TIMEWAIT=500;
		long startTime = Calendar.getInstance().getTimeInMillis();
		PublishObject[] values=new PublishObject[6];
		
		Arrays.fill(values, null);
		if (n > 0 && _collCSSHolder==null)
		{
			_collCSSHolder=new ListDataHolder(_collView.getListViewContext(), coll, _collView.getlistPropData(), 2, false);
		}
		
		for (int i=0; i < n; i++)
		{			
			if (!TextUtils.isEmpty(_refreshIndex)) {
				bld.setLength(0);
				bld.append(',');
				bld.append(i);
				bld.append(',');
				if (refreshIndex.indexOf(bld.toString()) >=0 )
					bCreateItem=true;
				else
					bCreateItem=false;
			}
				
			if (bCreateItem)
			{
				ListItemCached item=new ListItemCached(_collCSSHolder.getListPropCSS(), _collCSSHolder.getListFrameCSS(), coll.get(i), _collView.getlistPropData(), 2);
				values[index]=new PublishObject();
				values[index].index=i;
				values[index].value=item;
				if (Calendar.getInstance().getTimeInMillis() - startTime > MAX_TIMEWAIT || index >= 5)
				{
					startTime = Calendar.getInstance().getTimeInMillis();
					publishProgress(copyOf(values, index+1));
					index=0;
					Arrays.fill(values, null);
				} else
				{
					index++;
				}
			}
			
			// Cancelling here leaves the position and end flag unchanged and drops the unpublished
			// batch.
			if (isCancelled()) {
				return;
			}
		}

		// Every row was read, so the next position is the row count and the end of data is
		// reached.
		_lastIndexObject=(int)n;
		_collView.setlastIndexObjectView(_lastIndexObject);
		_recordsEOF=true;
			
        try
		{
        	if (!isCancelled())
			{
				if (index > 0) {
					publishProgress(copyOf(values, index+1));
				}
			} 
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			_lastIndexObject=(int)n;
			_recordsEOF=true;
		}
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        Utils.DebugLog("XoneAndroidFramework", "Iniciando LoadDataAsyncTask...");
        try {
			if (!isCancelled())
			{
				_collView.setIsListViewRefreshing(true);
				_collView.setisAsyncTaskExecuting(true);
				_collView.RefreshFooter(0);
	
		    	// A full refresh, meaning refresh with no row list, empties the view and rewinds
		    	// its position; a partial refresh keeps the existing rows.
		    	if (_refresh) {
		    		
		    		if (TextUtils.isEmpty(_refreshIndex))
		    		{
		    			_collView.getListItems().clear();
		    			_collView.setlastIndexObjectView(0);
		    			_collView.setrecordsEOF(false);
		    		
		    		}		    		
		    	}
			}

	    	// Read again after the possible reset, because the constructor captured the value
	    	// before it.
	    	_lastIndexObject=_collView.getlastIndexObjectView();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
	
    /**
     * Runs on the UI thread with each array passed to publishProgress; entries of neither type,
     * null included, are skipped.
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        
    	ListItemCached mItem;
    	PublishObject currentPublish;
    	
    	try
    	{
	        if (!isCancelled())
			{
				for (int i=0; i < values.length; i++)
				{
					if (values[i] instanceof ListItemCached)
					{
						mItem=(ListItemCached)values[i];
						_collView.getListItems().add(mItem);
		                // The footer is updated whenever the list size reaches a multiple of 16,
		                // for example at 16, 32 and 48.
		                if (_collView.getListItems().size() % 16==0) {
		                    _collView.updateFooterState(0);
		                }
					} else if (values[i] instanceof PublishObject){
						// With 10 rows in the list, index 3 replaces row 3, while index 10 or
						// higher is appended at the end.
						currentPublish=(PublishObject)values[i];
	
						// Replace an existing row, or append when the index is beyond the list
						if (currentPublish.index >= 0 && currentPublish.index < _collView.getListItems().size())
						{
							_collView.getListItems().set(currentPublish.index, currentPublish.value);
	                    	_collView.updateFooterState(0);

						} else {
							_collView.getListItems().add(currentPublish.value);
			                if (_collView.getListItems().size() % 16==0) {
			                    _collView.updateFooterState(0);
			                }
						}
					}
				}
			}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * AsyncTask calls this overload on the UI thread instead of onPostExecute after a cancel. The
     * NewApi lint warning is suppressed because this overload was added in a later API level.
     */
    @SuppressLint("NewApi")
	@Override
    protected void onCancelled(Void result)
    {
    	super.onCancelled(result);
    	finishTheTask();
    }
    
    @Override
    protected void onPostExecute(Void result) {
    	super.onPostExecute(result);
    	try
    	{
			if (!isCancelled())
			{
		    	// Passes the end-of-data flag from the background run to the view and clears the
		    	// busy state set in onPreExecute.
		    	_collView.setrecordsEOF(_recordsEOF);
		    	_collView.setIsListViewRefreshing(false);
		    	_collView.RefreshFooter(1);
		    	_collView.setisAsyncTaskExecuting(false);
			}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	
        finishTheTask();
        
        Utils.DebugLog("XoneAndroidFramework", "LoadDataAsyncTask ha terminado.");
    }

    /**
     * Builds the effective filter, runs one load path and always returns null; errors are shown in
     * a message box instead of reaching onPostExecute.
     */
    @Override
	protected Void doInBackground(Boolean... params) {
		try
		{
	    	_restoreFilter=false;
	    	_collView.setrecordsEOF(false);
	    	String sOldFilter=null;
	    	IXoneCollection coll=_dataColl;
	    	
	    	if (coll==null) {
	    		return null;
	    	}
	    	
		    try {
		    	StringBuilder bldFilter=new StringBuilder();
	    		
	    		sOldFilter=coll.getFilter();
	    		
	    		// For an old filter a=1 and a view filter b=2, the result is (a=1) AND (b=2); with
	    		// no old filter it is just (b=2). With no view filter, the collection filter is
	    		// left as it was.
	    		if (!TextUtils.isEmpty(sOldFilter)) {
	    			bldFilter.append("(");
	    			bldFilter.append(sOldFilter);
	    			bldFilter.append(")");
	    		}
	    		
			    // The list filter is combined with the collection's own filter for this load only
			    if (!TextUtils.isEmpty(_RecFilter)) {
			    	 if (bldFilter.length() > 0)
			    		 bldFilter.append(" AND ");
			    	 
			    	 bldFilter.append("(");
		    		 bldFilter.append(_RecFilter);
		    		 bldFilter.append(")");
		    			    		 
		    		 coll.setFilter(bldFilter.toString());
		    		 _restoreFilter=true;
		    	}

    			if (isCancelled()) {
    				return null;
    	    	} else
    			{
    		    	// The load-all path is taken when loadall is true or the owner object is new;
    		    	// otherwise one browse page is read, after the collection is cleared when the
    		    	// list is not editable.
    		    	if (StringUtils.ParseBoolValue(coll.CollPropertyValue("loadall"), false)==true || checkIfNewContentObject(coll)) {
    		    		long startTime = System.currentTimeMillis();
    		    		
    		    		loadItemsWithLoadAll(coll);
    		    		
    		    		long endTime = System.currentTimeMillis();
    		    		// (startTime - endTime) * -1 is the elapsed time in milliseconds.
    		    		Utils.DebugLog("PerformanceTests", "Tiempo LoadAll(): " + (startTime - endTime) * -1 + " milisegundos.");
    		    	} else {
    		    		if (!_isEditable)
    		    			coll.Clear();
    		    		
    		    		long startTime = System.currentTimeMillis();
    		    		
    		    		loadItemsWithStartbrowse(coll);
    		    		
    		    		long endTime = System.currentTimeMillis();
    		    		Utils.DebugLog("PerformanceTests", "Tiempo StartBrowse(): " + (startTime - endTime) * -1 + " milisegundos.");
    		    	}
    			}
		    } catch (Exception ex) {
		    	ex.printStackTrace();
				String message="Error loading data";   	
				
				if (ex.getMessage() != null)
					message=ex.getMessage(); 
				
				// A non-empty application error description takes precedence over the exception
				// message, which falls back to a fixed text when it is null.
				if (_appData.getError() != null)
				{
					if (!TextUtils.isEmpty(_appData.getError().getDescription()))
					{
						_app.ShowMessageBox(-1, "Error", _appData.getError().getDescription(), "##DEFAULT##", "##DEFAULT##", 1);
						return null;
					}
				}

				_app.ShowMessageBox(-1, "Error", message, "##DEFAULT##", "##DEFAULT##", 1);
				
		    } finally
		    {

		    	// Runs whatever the outcome, so the collection gets its own filter back even after
		    	// an error or a cancel; sOldFilter may be null.
		    	if (coll != null && _restoreFilter)
		    	{
		    		coll.setFilter(sOldFilter);
		    	}
		    }
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}

    @Override
    protected void onCancelled() {
    	super.onCancelled();
    }
	
}
