/*
 * Groups a collection's visible properties into tabs off the UI thread and writes them into the
 * map and name list the caller passed in. getListNodes walks the properties by index, noting
 * unnamed indexes and names repeated within a group, and appends a PropData with line and position
 * numbers for each visible, grouped property. onPostExecute turns the recorded problems into a
 * logged error and a toast, sends the result code to the handler, and then disposes. The caller's
 * map and list are filled on the background thread before that message is sent.
 */
package com.pelvera.android.asynctask;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.properties.PropData;

import java.util.ArrayList;
import java.util.HashMap;

import xone.runtime.core.XoneDataCollection;

/**
 * Groups the visible properties of a collection by their "group" value into the caller's map and
 * name list, then tells the handler with arg1 LOAD_TABITEMS_FINISH on success or
 * FINISH_ACTIVITY_ERROR on failure.
 */
public class CreateTabsAsyncTask extends AsyncTask<Void, String, Boolean> implements IDisposable {
    private Handler mHandler;
    private XoneDataCollection mDataColl;
    private HashMap<String, ArrayList<PropData>> mHashMapGroups;
    private ArrayList<String> mListGroupsNames;
    /**
     * Holds names found more than once in the same group; it stays null until the first duplicate
     * is found.
     */
    private ArrayList<String> mRepeatedPropList;
    /**
     * Holds the indexes of properties whose name is empty, which cannot be grouped or looked up.
     */
    private ArrayList<Integer> mUnnamedPropList;
    private boolean bIsDebugMode;

    public CreateTabsAsyncTask(Handler handler, XoneDataCollection theCollection,
            HashMap<String, ArrayList<PropData>> theGroups,
            ArrayList<String> theGroupsNames, boolean isDebugMode) {

        mHandler = null;
        mDataColl = null;
        mHashMapGroups = null;
        mListGroupsNames = null;
        mRepeatedPropList = null;
        mUnnamedPropList = null;

        mHandler = handler;
        mDataColl = theCollection;
        mHashMapGroups = theGroups;
        mListGroupsNames = theGroupsNames;
        bIsDebugMode = isDebugMode;
    }

    /**
     * Returns true only if at least one visible property with a non-empty group was added and no
     * duplicate or unnamed property was seen. A visible property with an empty group is skipped
     * without error.
     */
    private Boolean getListNodes() {
        Boolean bResult = false;

        try {
            Integer nLastLine = 0;
            Integer nPosition = 0;

            if (bIsDebugMode) {
                Utils.DebugLog("XoneUI.log", "TabAsync:getListNodes");
            }

            // Both counters start at 1 and run across the whole collection; neither is reset for a
            // new group or a new line.
            nLastLine++;
            nPosition++;

            for (int i = 0, n = mDataColl.getPropertyCount(); i < n; i++) {
                String sPropName = mDataColl.PropertyName(i);

                if (TextUtils.isEmpty(sPropName)) {
                    if (mUnnamedPropList == null) {
                        mUnnamedPropList = new ArrayList<Integer>();
                        mUnnamedPropList.add(i);
                    }
                    else {
                        if (!mUnnamedPropList.contains(i)) {
                            mUnnamedPropList.add(i);
                        }
                    }
                }
                else {
                    // Only properties with the visibility bit 1 set
                    if ((Integer.decode(mDataColl.PropVisibility(sPropName)) & 1) != 0) {
                        String sGroup = mDataColl.FieldPropertyValue(sPropName, "group");
                        // An unparsable group number becomes 1 and a missing subgroup becomes -1.
                        Integer nGroup = Utils.getIntegerValue(sGroup, 1);
                        Integer nSubGroup = Utils.getIntegerValue(
                                mDataColl.FieldPropertyValue(sPropName, "subgroup"), -1);

                        // Last Line
                        if (!Utils.compareStrings(mDataColl.FieldPropertyValue(sPropName, "newline"),
                                "false")) {
                            nLastLine++;
                        }
                        else {
                            nPosition++;
                        }

                        if (!TextUtils.isEmpty(sGroup)) {
                            // The map key and the name list entry are added together, so the list
                            // keeps first-seen order without repeats.
                            if (!mHashMapGroups.containsKey(sGroup)) {
                                mHashMapGroups.put(sGroup, new ArrayList<PropData>());
                                mListGroupsNames.add(sGroup);
                            }

                            ArrayList<PropData> mPropDataList = mHashMapGroups.get(sGroup);
                            PropData mNewPropData = new PropData(sPropName, mDataColl.PropertyTitle(sPropName),
                                    nLastLine, nPosition, nGroup, nSubGroup);

                            // We check if the property is repeated.
                            for (PropData mCurrentPropData : mPropDataList) {
                                if (mCurrentPropData.getPropName().compareTo(sPropName) == 0) {
                                    if (mRepeatedPropList == null) {
                                        mRepeatedPropList = new ArrayList<String>();
                                        mRepeatedPropList.add(sPropName);
                                    }
                                    else {
                                        if (!mRepeatedPropList.contains(sPropName)) {
                                            mRepeatedPropList.add(sPropName);
                                        }
                                    }
                                }
                            }

                            mPropDataList.add(mNewPropData);
                            bResult = true;
                        }
                    }
                }
            }

            // Any recorded duplicate or unnamed property overrides success, even when groups were
            // built.
            if ((mRepeatedPropList != null) || (mUnnamedPropList != null)) {
                bResult = false;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            bResult = false;
        }

        return bResult;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean bResult = false;

        try {
            if (bIsDebugMode) {
                Utils.DebugLog("XoneUI.log", "StartTabAsync");
            }

            // With no collection there is nothing to walk, so the handler will receive the error
            // code.
            if (mDataColl == null) {
                bResult = false;
            }
            else {
                bResult = getListNodes();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            bResult = false;
        }

        return bResult;
    }

    @Override
    protected void onCancelled() {
        dispose();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Create a message to be sent to handler.
        Message msg = mHandler.obtainMessage();

        // False also covers a null collection or an exception. Then neither list is set, no toast
        // appears, and only arg1 FINISH_ACTIVITY_ERROR is sent.
        if (!result) {
            StringBuilder sErrorMessage = new StringBuilder();

            if (mRepeatedPropList != null) {
                addRepeatedPropMessage(sErrorMessage);
            }

            if (mUnnamedPropList != null) {
                addUnnamedPropMessage(sErrorMessage);
            }

            // Stays empty when neither list was recorded, which is the case after an exception or
            // a null collection.
            if (!TextUtils.isEmpty(sErrorMessage)) {
                Utils.DebugLogError("XoneAndroidFramework", sErrorMessage.toString());
                // The duration is given in milliseconds, 9 seconds here.
                Utils.showToastWithDuration(xoneApp.getContext(), sErrorMessage.toString(), 9000L);
            }

            msg.arg1 = Utils.FINISH_ACTIVITY_ERROR;
        }
        else {
            msg.arg1 = Utils.LOAD_TABITEMS_FINISH;
        }

        // Send message.
        mHandler.sendMessage(msg);
        // Runs only after the lists have been read and the message sent, because it nulls the
        // handler and the collection.
        dispose();
        super.onPostExecute(result);

        if (bIsDebugMode) {
            Utils.DebugLog("XoneUI.log", "EndTabAsync");
        }
    }

    /**
     * Lists the names separated by commas, for example "a, b" for two duplicates.
     */
    private void addRepeatedPropMessage(StringBuilder sErrorMessage) {
        sErrorMessage.append("Error, the following properties in collection ");
        sErrorMessage.append(mDataColl.getName());
        sErrorMessage.append(" have duplicated names: ");

        for (int i = 0; i < mRepeatedPropList.size(); i++) {
            String sRepeatedProp = mRepeatedPropList.get(i);

            if (i == 0) {
                sErrorMessage.append(sRepeatedProp);
            }
            else {
                sErrorMessage.append(", ").append(sRepeatedProp);
            }
        }
    }

    /**
     * Opens its own sentence if nothing was written yet; otherwise it continues the duplicate
     * message on a new line. Example output: "... indexes: 2, 5".
     */
    private void addUnnamedPropMessage(StringBuilder sErrorMessage) {
        if (sErrorMessage.length() == 0) {
            sErrorMessage.append("Error, there are properties in collection ");
            sErrorMessage.append(mDataColl.getName());
            sErrorMessage.append(" that do not have defined a name attribute in indexes: ");
        }
        else {
            sErrorMessage.append("\nThere are properties without a name defined in indexes: ");
        }

        for (int i = 0; i < mUnnamedPropList.size(); i++) {
            Integer sUnnamedProp = mUnnamedPropList.get(i);

            if (i == 0) {
                sErrorMessage.append(sUnnamedProp);
            }
            else {
                sErrorMessage.append(", ").append(sUnnamedProp);
            }
        }
    }

    @Override
    public boolean dispose() {
        boolean bResult = true;
        try {
            mHandler = null;
            mDataColl = null;
            mHashMapGroups = null;
            mListGroupsNames = null;

            if (mRepeatedPropList != null) {
                mRepeatedPropList.clear();
                mRepeatedPropList = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            bResult = false;
        }

        return bResult;
    }
}
