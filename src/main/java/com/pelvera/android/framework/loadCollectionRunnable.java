/*
 * Fills a list view's item list from an XoneDataCollection on whatever thread runs it. run records
 * the screen orientation and, when refreshing, clears the list. It then temporarily ANDs the
 * view's filter onto the collection's own filter. Next it either loads every record at once or
 * browses one block starting at the view's last loaded index. The finally block restores the
 * original filter, resets the view's refreshing and executing flags, refreshes the footer and,
 * when one was given, notifies _mainListViewCustom. Errors appear in a message box.
 */
package com.pelvera.android.framework;

import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.list.ListDataHolder;
import com.pelvera.list.ListItemCached;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.ICollectionListView;

import java.util.Vector;

import xone.runtime.core.XoneDataCollection;
import xone.utils.StringUtils;

public class loadCollectionRunnable implements Runnable {
	static final int STATE_DONE = 0;
	static final int STATE_RUNNING = 1;

	/**
	 * Either passed in or created by loadItemsWithStartbrowse on the first record, then reused for
	 * each cached item.
	 */
	private ListDataHolder collCSSHolder = null;
	private MainListViewCustom _mainListViewCustom = null;
	private int _State;
    final Handler _handler;
    /**
     * When true, run empties the list and resets the last index and EOF flag before loading.
     */
    private Boolean _refresh;
    private ICollectionListView _collView;
    /**
     * The loop allows m < MAX_RECORDS_LOAD, so a block holds up to this many records: 20 loads 20.
     */
    private int MAX_RECORDS_LOAD;
    private XoneDataCollection _dataColl;


	public loadCollectionRunnable(Handler handler, ICollectionListView collView, XoneDataCollection dataCol, Boolean refresh, int maxRecordBlock, ListDataHolder collCSSHolder) {
		this.collCSSHolder = collCSSHolder;
		_handler = handler;
		_refresh = refresh;
		_collView = collView;
        _dataColl = dataCol;
		MAX_RECORDS_LOAD = maxRecordBlock;
	}
	
	public loadCollectionRunnable(Handler handler, ICollectionListView collView, XoneDataCollection dataCol, Boolean refresh, int maxRecordBlock, ListDataHolder collCSSHolder, MainListViewCustom mainListViewCustom) {
		this.collCSSHolder = collCSSHolder;
		_handler = handler;
		_refresh = refresh;
		_collView = collView;
        _dataColl = dataCol;
		MAX_RECORDS_LOAD = maxRecordBlock;
		_mainListViewCustom = mainListViewCustom;
	}
    

    /**
     * Resumes browsing at the view's last index and adds ListItemCached entries, advancing that
     * index once per item. For example, with a last index of 40 and a block of 20, up to 20 items
     * are added and the index ends at 60. If the collection runs out first, the loop stops early
     * and EOF is set. EndBrowse runs on every exit path.
     */
    private void loadItemsWithStartbrowse(XoneDataCollection coll) throws Exception
    {
		Vector<String>ids = new Vector<String>();

		if (coll != null)
		{
	        try {
		        coll.StartBrowse();
			} 
	        catch (Exception e) {
				e.printStackTrace();
				// A StartBrowse failure propagates to run, which shows it in a message box.
				throw e;
			}
			
	        try 
	        {
	        	coll.MoveTo(_collView.getlastIndexObjectView());
                int m = 0;
                // The holder is built only when at least one record exists and none was supplied.
                if(coll.getCurrentItem() != null && collCSSHolder == null)
                	collCSSHolder = new ListDataHolder(_collView.getListViewContext(), coll, _collView.getlistPropData(), Utils.MASK_LIST_VISIBLE, false);
                
                while(coll.getCurrentItem() != null && _State == STATE_RUNNING && m < MAX_RECORDS_LOAD)
                {
					_collView.getListItems().add(new ListItemCached(collCSSHolder.getListPropCSS(), 
                                                                  collCSSHolder.getListFrameCSS(), 
                                                                  coll.getCurrentItem(), 
                                                                  _collView.getlistPropData(), 
                                                                  Utils.MASK_LIST_VISIBLE));
                        
					if (_State == STATE_DONE || isCancelled())
					{
						try {
							coll.EndBrowse();
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
					coll.MoveNext();
					m++;
					_collView.setlastIndexObjectView(_collView.getlastIndexObjectView() + 1);
            	}
                
                if(coll != null)
                {
                	_collView.setrecordsEOF(coll.getCurrentItem() == null);
	                coll.EndBrowse();
                }
                
			}
	        catch (Exception e1) {
	        	// Closes the browse before rethrowing, so run's error handling sees the original
	        	// exception.
	        	if (coll != null) coll.EndBrowse();
	        	throw e1;
			}

			try {
				ids.clear();
				isCancelled();
			} 
			catch (Exception e1) {
				e1.printStackTrace();
			}
		}

    }

    /**
     * Returns true only when the "check-owner" property (default true) is on and the owner
     * object's id string is empty. A null collection, a null owner or an exception from
     * GetObjectIdString gives false.
     */
    private static boolean checkIfNewContentObject(XoneDataCollection coll)
    {
    	boolean blnNew = false;
    	
    	if (coll != null)
			if (StringUtils.ParseBoolValue(coll.CollPropertyValue("check-owner"), true))
		    	if (coll.getOwnerObject() != null)
					try {
						blnNew = TextUtils.isEmpty(coll.getOwnerObject().GetObjectIdString());
					} catch (Exception e) {
						//No devuelve getObjectIdString
					}
		
    	return blnNew;
    }
    
    /**
     * Calls LoadAll only when the collection is not already full, its owner does not have an empty
     * id, and "manual-load" is off. It then wraps every record in a ListItemProperties, sets the
     * last index to the record count and marks EOF. On stop it clears the collection instead.
     */
    private void loadItemsWithLoadAll(XoneDataCollection coll) throws Exception
    {
		if (!coll.getFull() && 
			!checkIfNewContentObject(coll) && 
			!StringUtils.ParseBoolValue(coll.CollPropertyValue("manual-load"), false))
			coll.LoadAll();
		
		long n = coll.getCount();
		int m = 0;
		while(m < n)
    	{
        	_collView.getListItems().add(new ListItemProperties(_collView.getListViewContext(), 
        			coll.get(m), 
        			_collView.getlistPropData(), 
        			Utils.MASK_LIST_VISIBLE));
			if (_State == STATE_DONE || isCancelled()) {
				try {
					coll.Clear();
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			
    	m++;
    	}
		
		_collView.setlastIndexObjectView((int) n);
		_collView.setrecordsEOF(true);

		try {
			isCancelled();
		} 
		catch (Exception e1) {
			e1.printStackTrace();
		}
		
    }

    private boolean isCancelled() {
		return (_State == STATE_DONE);
	}

	@Override
	public void run() {

		_State = STATE_RUNNING;

		try {
			// Orientation is recorded as a visual condition and as the ##CURRENT_ORIENTATION##
			// macro before loading. Failures here are ignored, so the load still runs.
			if (xoneApp.getAndroidFrameworkApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				xoneApp.getAndroidFrameworkApplication().appData().SetVisualConditions("vertical", false);
				xoneApp.getAndroidFrameworkApplication().appData().setGlobalMacro("##CURRENT_ORIENTATION##", "vertical");
			}
			else
			{
				xoneApp.getAndroidFrameworkApplication().appData().SetVisualConditions("horizontal", false);
				xoneApp.getAndroidFrameworkApplication().appData().setGlobalMacro("##CURRENT_ORIENTATION##", "horizontal");
			}
        } 
        catch (Exception e1) {
        }
		
		XoneDataCollection coll = null;
		String sOldFilter = null;
		
		try {
	        
			if(_refresh) {
				_collView.getListItems().clear();	
				_collView.setlastIndexObjectView(0);
				_collView.setrecordsEOF(false);
				
			}
			
			_collView.setIsListViewRefreshing(true);
			_collView.setisAsyncTaskExecuting(true);
			// The footer is refreshed with 0 at the start of a load and with 1 when it ends.
			_collView.RefreshFooter(0);

			coll = _dataColl;
			// A null collection ends the load early; the finally block still resets the view's
			// flags.
			if (coll == null){
				_State = STATE_DONE;
				return;
			}
			
			String sRecFilter = _collView.getFilter();
			StringBuilder bldFilter = new StringBuilder(); 			

			// Filters are combined with each part in parentheses. An old filter "A=1" and a view
			// filter "B=2" give "(A=1) AND (B=2)". With only one of them the result is that filter
			// in parentheses, and with neither it is the empty string.
			sOldFilter = coll.getFilter();
			if (!TextUtils.isEmpty(sOldFilter))
			{
				bldFilter.append("(");
				bldFilter.append(sOldFilter);
				bldFilter.append(")");
			}
			
			if (!TextUtils.isEmpty(sRecFilter))
			{
				if (bldFilter.length() > 0)
					bldFilter.append(" AND ");
				bldFilter.append("(");
				bldFilter.append(sRecFilter);
				bldFilter.append(")");
			}
			
			coll.setFilter(bldFilter.toString());

			
			// The full load is used when "loadall" is set or the owner has an empty id. Otherwise
			// the collection is cleared before browsing a block.
			if (StringUtils.ParseBoolValue(coll.CollPropertyValue("loadall"), false) || checkIfNewContentObject(coll))
				this.loadItemsWithLoadAll(coll);
			else
			{
				coll.Clear();
				this.loadItemsWithStartbrowse(coll);
			}
			
			_State = STATE_DONE;

		} 
		catch (Exception ex) {
			ex.printStackTrace();

			// Prefers the application's recorded error description over the exception's own
			// message.
			if (xoneApp.getAndroidFrameworkApplication().appData().getError() != null && !TextUtils.isEmpty(xoneApp.getAndroidFrameworkApplication().appData().getError().getDescription()) )
				xoneApp.getAndroidFrameworkApplication().ShowMessageBox(-1, "Error", xoneApp.getAndroidFrameworkApplication().appData().getError().getDescription(), 
									"##DEFAULT##", "##DEFAULT##", 1);
			else
				xoneApp.getAndroidFrameworkApplication().ShowMessageBox(-1, "Error", ex.getMessage(), 
									"##DEFAULT##", "##DEFAULT##", 1);
			
		}
		finally
		{
			_State = STATE_DONE;
			
			// Restoring the original filter, even when it is null, keeps the combined filter from
			// carrying over to the next run.
			if (coll != null)
				coll.setFilter(sOldFilter);

	    	_collView.setIsListViewRefreshing(false);
        	_collView.RefreshFooter(1);
	    	_collView.setisAsyncTaskExecuting(false);
	    	
	    	// Optional callback, present only when the second constructor was used.
	    	if(_mainListViewCustom != null)
	    		_mainListViewCustom.onRefreshComplete();
		}

	}

}
