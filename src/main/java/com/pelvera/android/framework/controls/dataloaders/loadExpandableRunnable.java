/*
 * Loads records of a XoneDataCollection into a shared item list for an expandable list view,
 * either a page at a time or all at once. run() marks the view busy and narrows the collection's
 * filter with the view's filter. It then clears the collection and picks the loader from the
 * collection's "loadall" property. The view's last index and end-of-records flag carry paging
 * state between runs: the page loader resumes from the index and advances it per record, while the
 * load-all path sets it to the record count. The finally block always restores the old filter and
 * clears the busy flags.
 */
package com.pelvera.android.framework.controls.dataloaders;

import android.os.Handler;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.list.interfaces.IExpandableListView;
import com.pelvera.list.interfaces.IListItem;
import com.pelvera.properties.PropData;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneDataCollection;
import xone.utils.StringUtils;

public class loadExpandableRunnable implements Runnable
{
	/**
	 * run() sets STATE_RUNNING on entry and STATE_DONE when work ends. Both loaders stop adding
	 * items once they read STATE_DONE.
	 */
	final static int STATE_DONE = 0;
	final static int STATE_RUNNING = 1;

	final Handler _handler;
	private Boolean _refresh;
	private ICollectionListView _collView = null;
	private int _State;
	
	private CopyOnWriteArrayList<IListItem> _listItems;
	private List<PropData> _propData;
	private XoneDataCollection _dataColl;

	/**
	 * This is the limit on items added per loadItemsWithStartbrowse call; loadItemsWithLoadAll
	 * does not read it.
	 */
	private int MAX_RECORDS_LOAD;

	public loadExpandableRunnable(Handler handler, IExpandableListView collView, CopyOnWriteArrayList<IListItem> listItems, List<PropData> propData, XoneDataCollection dataColl, Boolean refresh, int maxRecordBlock)
	{
		super();
		
		_listItems = listItems;
		_propData = propData;
		_handler = handler;
		_refresh = refresh;
		_collView = collView;
		_dataColl = dataColl;
		MAX_RECORDS_LOAD = maxRecordBlock;
	}

	/**
	 * The loop adds records while readRecords is 0 through MAX_RECORDS_LOAD - 1, so a limit of 50
	 * reads up to 50 records.
	 */
	private void loadItemsWithStartbrowse(XoneDataCollection coll) throws Exception
	{
		Vector<String> ids = new Vector<String>();

		if (coll == null)
			return;

		try{
	   		coll.StartBrowse();
    	}
		catch(Exception ex)
    	{
			ex.printStackTrace();
			throw ex;
	   	}

		try
		{
			int readRecords = 0;

			// Paging resumes at the view's last index. With index 50 and a limit of 50, this reads
			// records 50 to 99 and leaves the index at 100.
			coll.MoveTo(_collView.getlastIndexObjectView());

			while ((coll.getCurrentItem() != null) && (_State == STATE_RUNNING))
			{
				if (readRecords >= MAX_RECORDS_LOAD)
					break;

				_listItems.add(new ListItemProperties(_collView.getListViewContext(), coll.getCurrentItem(), _propData, 2));

				if ((isCancelled()) || (_State == STATE_DONE)){
					try
					{
						coll.EndBrowse();
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
					return;
				}

				coll.MoveNext();
				readRecords++;
				_collView.setlastIndexObjectView(_collView.getlastIndexObjectView() + 1);
			}

			if (coll != null)
			{
				// End of records is flagged only when the cursor ran out, not when the loop
				// stopped at the limit, so a later run can continue.
				_collView.setrecordsEOF((coll.getCurrentItem() == null));
				coll.EndBrowse();
			}

		}
		catch(Exception ex)
		{
			// EndBrowse runs before rethrowing, so the browse opened above is closed on failure
			// too.
			if (coll != null)
				coll.EndBrowse();

			throw ex;
        }

		try
		{
			ids.clear();

			if (isCancelled())
				return;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private void loadItemsWithLoadAll(XoneDataCollection coll) throws Exception
	{
		// LoadAll runs only when the collection is not already full.
		if (!coll.getFull())
			coll.LoadAll();

		long recCount = coll.getCount();

		for(int i=0; i < recCount; i++)
		{
			_listItems.add(new ListItemProperties(_collView.getListViewContext(), coll.get(i), _propData, 2));

			if ((isCancelled()) || (_State == STATE_DONE)){
				try
				{
					coll.Clear();
				}
				catch(Exception ex){
					ex.printStackTrace();
				}

                return;
			}
		}

		// Setting the index to the count and EOF to true means no further page is requested after
		// a full load. For example, 30 records give an index of 30.
		_collView.setlastIndexObjectView((int)recCount);
		_collView.setrecordsEOF(true);

		try
		{
			if (isCancelled())
				return;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
    }

    private boolean isCancelled()
    {
        return _State == STATE_DONE;
    }

	@Override
	public void run()
	{
		_State = STATE_RUNNING;

		// We have started to refresh the list, notify the listView
		_collView.setIsListViewRefreshing(true);
		_collView.setisAsyncTaskExecuting(true);
		_collView.RefreshFooter(0);

		String sRecFilter = null;
		StringBuilder bldFilter = null;
		String sOldFilter = null;

		XoneDataCollection coll = null;

		try
		{
			// A refresh discards loaded items and resets paging, so loading starts again from
			// record 0.
			if(_refresh)
			{
				_listItems.clear();
				_collView.setlastIndexObjectView(0);
				_collView.setrecordsEOF(false);
			}

			coll = _dataColl;

			// Returning here still runs finally, which clears the busy flags. The filter restore
			// there is skipped because coll is null.
			if(coll == null) {
				_State = STATE_DONE;
				return;
			}

			sRecFilter = _collView.getFilter();
			bldFilter = new StringBuilder();

			sOldFilter = coll.getFilter();

			// Example: an old filter a=1 and a view filter b=2 give (a=1) AND (b=2). With only one
			// of them set, it is wrapped alone; with neither, the filter becomes an empty string.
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

			coll.Clear();

			// The loadall property is parsed with false as the default argument, so without it the
			// paged loader is used.
			if (StringUtils.ParseBoolValue(coll.CollPropertyValue("loadall"), false))
				loadItemsWithLoadAll(coll);
			else
				loadItemsWithStartbrowse(coll);

			_State = STATE_DONE;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			// The application's stored error description is shown when present; otherwise the
			// exception's own message is shown.
			if ((xoneApp.getAndroidFrameworkApplication().appData().getError() != null) && (!TextUtils.isEmpty(xoneApp.getAndroidFrameworkApplication().appData().getError().getDescription())))
				xoneApp.getAndroidFrameworkApplication().ShowMessageBox(-1, "Error", xoneApp.getAndroidFrameworkApplication().appData().getError().getDescription(), "##DEFAULT##", "##DEFAULT##", 1);
			else
				xoneApp.getAndroidFrameworkApplication().ShowMessageBox(-1, "Error", ex.getMessage(), "##DEFAULT##", "##DEFAULT##", 1);
		}
		finally
		{
			// Restoring sOldFilter undoes the combined filter set above, whether loading finished,
			// stopped early or failed.
			_State = STATE_DONE;

			if (coll != null)
				coll.setFilter( sOldFilter );

			// We're finished so notify the listView
			_collView.setIsListViewRefreshing(false);
			_collView.RefreshFooter(1);
			_collView.setisAsyncTaskExecuting(false);
		}
	}
}
