/*
 * Loads records from a data collection into a list view's item list on a background thread, either
 * a page at a time or all at once, and updates the list's footer on the UI thread. onPreExecute
 * marks the view busy, makes sure an item list exists and, on refresh, clears it and starts a
 * footer animation. doInBackground sets orientation conditions, then run merges the filters and
 * picks a loader by the "loadall" collection property. The loaders append items, advance the
 * view's last index and set its end-of-records flag, which onPostExecute reads to choose the
 * footer state. _State is shared between threads, and setDoneState or cancellation stops the
 * loaders between records.
 */
package com.pelvera.android.asynctask;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.ICollectionListView;

import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneDataCollection;
import xone.utils.StringUtils;

public class LoadCollectionAsyncTask extends AsyncTask<Boolean, String, Void> {

    /**
     * Values of _State; the loader loops continue only while it equals STATE_RUNNING.
     */
    public static final int STATE_RUNNING = 1;
    public static final int STATE_DONE = 0;

    public int getState() {
        return _State;
    }

    /**
     * Set to RUNNING when run starts and to DONE in its finally block; setDoneState and
     * onCancelled write it from outside the loaders, which read it once per record.
     */
    private int _State;

    /**
     * The constructor value decides in onPreExecute whether the list is cleared; doInBackground
     * then overwrites it with params[0], and run uses that value to reset the index.
     */
    private Boolean _refresh;
    private ICollectionListView _collView;
    private XoneDataCollection _dataColl;

    public LoadCollectionAsyncTask(ICollectionListView collView, XoneDataCollection dataCol, Boolean aToggle) {
        _refresh = aToggle;
        _collView = collView;
        _dataColl = dataCol;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        _collView.setisAsyncTaskExecuting(true);
        _collView.setIsListViewRefreshing(true);

        // Created here if missing so the loaders can add items without a null check; a
        // copy-on-write list lets the UI read it while the background thread appends.
        if (_collView.getListItems() == null) {
            _collView.setListItems(new CopyOnWriteArrayList<>());
        }

        // The refresh clears items on the UI thread before loading starts; run separately resets
        // the index and end flag when its argument is true.
        if (_refresh) {
            _collView.getListItems().clear();

            if (_collView.getfooterview() != null) {

                final ImageView imageview = _collView.getfooterview().findViewById(R.id.footerimg);
                if (imageview != null) {
                    // Moves the image from 36 pixels above to its place, repeating every 1000 ms,
                    // until onPostExecute detaches the animation.
                    Animation anim = new TranslateAnimation(0, 0, -36, 0);
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setDuration(1000);

                    imageview.setAnimation(anim);
                }

                final TextView loadmoretxt = _collView.getfooterview().findViewById(R.id.footertxt);
                if (loadmoretxt != null) {
                    loadmoretxt.setText(_collView.getListViewContext().getString(R.string.loading));
                }
            }
        }
        Thread.yield();
    }


    protected void onProgressUpdate(String... parametros) {
        super.onProgressUpdate(parametros);
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        try {
            // Three footer states: a last index of 0 means no record was added, so "no data" is
            // shown; end of records hides the footer; otherwise the footer stays visible at its
            // natural height.
            if (_collView.getlastIndexObjectView() == 0) {
                //agregamos al footer la descripcion de que no hay data

                if (_collView.getfooterview() != null) {

                    _collView.getfooterview().setVisibility(View.VISIBLE);

                    ImageView imageview = _collView.getfooterview().findViewById(R.id.footerimg);
                    if (imageview != null) {
                        if (imageview.getAnimation() != null) {
                            // The duration is set to 0 before detaching so the repeating animation
                            // ends.
                            imageview.getAnimation().setDuration(0);
                            imageview.setAnimation(null);
                        }
                        imageview.setVisibility(View.GONE);
                    }

                    final TextView loadmoretxt = _collView.getfooterview().findViewById(R.id.footertxt);
                    if (loadmoretxt != null) {
                        loadmoretxt.setText(_collView.getListViewContext().getString(R.string.nodata));
                    }
                }
            } else if (_collView.getrecordsEOF()) {
                // Ocultar footer porque ya terminamos de cargar.
                if (_collView.getfooterview() != null) {

                    _collView.getfooterview().setVisibility(View.GONE);

                    ViewGroup.LayoutParams footerProperties = _collView.getfooterview().getLayoutParams();
                    // Collapsed to 5 pixels, together with GONE, so the finished list leaves
                    // almost no footer space.
                    footerProperties.height = 5;

                    _collView.getfooterview().setLayoutParams(footerProperties);

                    ImageView imageview = _collView.getfooterview().findViewById(R.id.footerimg);
                    if (imageview != null) {
                        if (imageview.getAnimation() != null) {
                            imageview.getAnimation().setDuration(0);
                            imageview.setAnimation(null);
                        }
                    }
                }


            } else {
                if (_collView.getfooterview() != null) {
                    _collView.getfooterview().setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams footerProperties = _collView.getfooterview().getLayoutParams();
                    footerProperties.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    _collView.getfooterview().setLayoutParams(footerProperties);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even if a footer update throws, so the view never stays marked as busy.
            _collView.setIsListViewRefreshing(false);
            _collView.setisAsyncTaskExecuting(false);
        }
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        boolean bVerticalOrientation;

        // The orientation is published as a visual condition and the ##CURRENT_ORIENTATION## macro
        // before any record is read.
        bVerticalOrientation = (xoneApp.getAndroidFrameworkApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        if (bVerticalOrientation) {
            xoneApp.getAndroidFrameworkApplication().appData().SetVisualConditions("vertical", false);
            xoneApp.getAndroidFrameworkApplication().appData().setGlobalMacro("##CURRENT_ORIENTATION##", "vertical");
        } else {
            xoneApp.getAndroidFrameworkApplication().appData().SetVisualConditions("horizontal", false);
            xoneApp.getAndroidFrameworkApplication().appData().setGlobalMacro("##CURRENT_ORIENTATION##", "horizontal");
        }

        _refresh = params[0];
        run(params[0]);

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Stops any loader loop still running, closes the browse if a collection exists, and
        // always clears the busy flags in finally, even on the early return.
        try {
            setDoneState();
            if (_dataColl == null) return;

            _dataColl.EndBrowse();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _collView.setIsListViewRefreshing(false);
            _collView.setisAsyncTaskExecuting(false);
        }
    }

    /**
     * Wraps one string into the varargs array publishProgress expects; onProgressUpdate here only
     * passes it to the superclass.
     */
    private void WrapPublish(String i) {
        try {
            String[] idout = new String[1];
            idout[0] = i;
            publishProgress(idout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Browses from the view's last index and appends at most 21 records per call, because iRec
     * runs from 0 to 20 inclusive. For example, with the index at 40, records 40 to 60 are added
     * and the index ends at 61.
     */
    private void loadItemsWithStartbrowse(XoneDataCollection dataCollection) throws Exception {
        Vector<String> vTxtToShow = new Vector<>();

        if (dataCollection == null) {
            return;
        }

        try {
            dataCollection.StartBrowse();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

        try {

            // Paging works because each call resumes at the index that the previous call left
            // behind.
            dataCollection.MoveTo(_collView.getlastIndexObjectView());

            int iRec = 0;
            //TODO: Determinar cuando termina el thread
            while (dataCollection.getCurrentItem() != null && _State == STATE_RUNNING && iRec <= 20) {
                _collView.getListItems().add(new ListItemProperties(_collView.getListViewContext(), dataCollection.getCurrentItem(),
                        _collView.getlistPropData(), 2));

                // Checked after the current record is added, so the index counts it before the
                // browse is closed; this path neither sets the end flag nor publishes.
                if (_State == STATE_DONE || isCancelled()) {
                    _collView.setlastIndexObjectView(_collView.getlastIndexObjectView() + 1);
                    try {
                        dataCollection.EndBrowse();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                dataCollection.MoveNext();
                iRec++;
                _collView.setlastIndexObjectView(_collView.getlastIndexObjectView() + 1);
            }

            // True only if the loop stopped for lack of a record; stopping at the 21-record limit
            // leaves it false, so the footer stays visible for the next page.
            _collView.setrecordsEOF(dataCollection.getCurrentItem() == null);
            dataCollection.EndBrowse();
        } catch (Exception ex) {
            // The browse is closed on any failure before rethrowing to run's handler.
            dataCollection.EndBrowse();
            throw ex;
        }

        try {
            vTxtToShow.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!isCancelled()) WrapPublish("true");
    }

    private void loadItemsWithLoadAll(XoneDataCollection dataCollection) throws Exception {
        // Fetches the whole collection once unless it is already full, then appends every item in
        // order and marks the end of the records.
        if (!dataCollection.getFull()) {
            dataCollection.LoadAll();
        }

        for (int i = 0; i < dataCollection.getCount(); i++) {
            _collView.getListItems().add(new ListItemProperties(_collView.getListViewContext(), dataCollection.get(i),
                    _collView.getlistPropData(), 2));
            _collView.setlastIndexObjectView(_collView.getlastIndexObjectView() + 1);

            // On stop or cancel the collection is cleared and the method returns without setting
            // the end flag.
            if (_State == STATE_DONE || isCancelled()) {
                try {
                    dataCollection.Clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }

        _collView.setrecordsEOF(true);
        if (!isCancelled()) {
            WrapPublish("true");
        }
    }

    public void run(Boolean aClean) {
        _State = STATE_RUNNING;

        boolean bLoadAll;

        String sRecFilter = null;
        StringBuilder bldFilter = new StringBuilder();
        String sOldFilter = null;

        XoneDataCollection dataCollection = null;

        try {

            // A clean run starts at record 0 with the end flag reset, so the browse loader begins
            // from the top.
            if (aClean) {
                _collView.setlastIndexObjectView(0);
                _collView.setrecordsEOF(false);
            }

            dataCollection = _dataColl;
            if (dataCollection == null) {
                _State = STATE_DONE;
                return;
            }

            // Combines the collection's own filter with the view's filter. For example, "A=1" and
            // "B=2" give "(A=1) AND (B=2)"; if either one is empty, only the other is used in
            // parentheses; if both are empty, the result is empty.
            sRecFilter = _collView.getFilter();
            sOldFilter = dataCollection.getFilter();
            if (!TextUtils.isEmpty(sOldFilter)) {
                bldFilter.append("(");
                bldFilter.append(sOldFilter);
                bldFilter.append(")");
            }

            if (!TextUtils.isEmpty(sRecFilter)) {
                if (bldFilter.length() > 0) {
                    bldFilter.append(" AND ");
                }
                bldFilter.append("(");
                bldFilter.append(sRecFilter);
                bldFilter.append(")");
            }

            dataCollection.setFilter(bldFilter.toString());
            // Cleared after the combined filter is set and before either loader reads records.
            dataCollection.Clear();

            // Missing or unparseable "loadall" values count as false, which selects paged
            // browsing.
            bLoadAll = StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("loadall"), false);
            if (bLoadAll) {
                loadItemsWithLoadAll(dataCollection);
            } else {
                loadItemsWithStartbrowse(dataCollection);
            }

            _State = STATE_DONE;

        } catch (Exception ex) {
            // The application's error description is shown when it is present; otherwise the
            // exception message is shown instead.
            if (xoneApp.getAndroidFrameworkApplication().appData().getError() != null &&
                    !TextUtils.isEmpty(xoneApp.getAndroidFrameworkApplication().appData().getError().getDescription())) {
                xoneApp.getAndroidFrameworkApplication().ShowMessageBox(-1, "Error",
                        xoneApp.getAndroidFrameworkApplication().appData().getError().getDescription(), "##DEFAULT##", "##DEFAULT##", 1);

                _State = STATE_DONE;
                return;
            }

            xoneApp.getAndroidFrameworkApplication().ShowMessageBox(-1, "Error",
                    ex.getMessage(), "##DEFAULT##", "##DEFAULT##", 1);
        } finally {
            _State = STATE_DONE;

            // The original filter is restored so that the view's filter does not pile up on the
            // collection across runs.
            if (dataCollection != null)
                dataCollection.setFilter(sOldFilter);

        }
    }

    /**
     * Lets callers stop a load between records; because run sets RUNNING when it starts, a call
     * made before run has no lasting effect.
     */
    public void setDoneState() {
        _State = STATE_DONE;
    }
}
