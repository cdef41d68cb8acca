/*
 * Keeps outgoing SMS in an SQLite queue table and drives their sending. addNewSms stores rows as
 * ready; sendUnsentSms sends every ready or failed row and marks it sending; SmsSentResult later
 * calls deleteSentSms on success or setRetryByErrorStatus on failure; resetSendingSmsStatus
 * returns rows stuck in sending to ready. Every public method is static synchronized on the class,
 * shares the one helper instance, and opens and closes the database within the call, so these
 * methods never run at the same time within the process.
 */
package com.pelvera.android.framework.sms;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.SmsManager;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

public class SmsDatabase extends SQLiteOpenHelper
{
	private static SmsDatabase mInstance = null;
	
	/**
	 * The helper is built on xoneApp.getContext(), so the application context must be available
	 * before the first queue call.
	 */
	private SmsDatabase()
	{
		// CursorFactory = null (default).
		super(xoneApp.getContext(), SmsConstants.DATABASE_FILE_NAME, null, SmsConstants.DATABASE_VERSION);
	}

	/**
	 * Synchronized so concurrent first calls cannot create two helpers; the instance lives for the
	 * rest of the process.
	 */
	static synchronized private SmsDatabase getInstance()
	{
		if (mInstance != null)
		{
			return mInstance;
		}
		else
		{
			mInstance = new SmsDatabase();

			return mInstance;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String sCreateTableCommand = "CREATE TABLE " + SmsConstants.TABLE_NAME + 
				"(" + 
	    			SmsConstants.KEY_DATABASE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	    			SmsConstants.KEY_DATABASE_PHONE_NUMBER + " TEXT, " +
	    			SmsConstants.KEY_DATABASE_SMS_TEXT + " TEXT, " +
	    			SmsConstants.KEY_DATABASE_STATUS + " INTEGER" +
				")";
		db.execSQL(sCreateTableCommand);
	}

	/**
	 * Any version change drops the table and recreates it empty, so queued messages do not survive
	 * an upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS " + SmsConstants.TABLE_NAME);

		onCreate(db);
	}

	/**
	 * Inserts one row in the ready state; SQLiteDatabase.insert reports failure by returning -1
	 * rather than throwing, and that value is not checked here.
	 */
	static synchronized public void addNewSms(String sPhoneNumber, String sMessage)
	{
	    final SQLiteDatabase db = getInstance().getWritableDatabase();
	    
	    try
	    {
		    final ContentValues mValues = new ContentValues();
		    mValues.put(SmsConstants.KEY_DATABASE_PHONE_NUMBER, sPhoneNumber);
		    mValues.put(SmsConstants.KEY_DATABASE_SMS_TEXT, sMessage);
		    mValues.put(SmsConstants.KEY_DATABASE_STATUS, SmsConstants.VALUE_DATABASE_STATUS_READY_TO_SEND);
	
		    db.insert(SmsConstants.TABLE_NAME, null, mValues);
	    }
	    catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	    finally
	    {
		    Utils.closeSQLiteDatabaseSafely(db);
	    }
	}
	
	static synchronized public void sendUnsentSms()
	{
        final SQLiteDatabase db = getInstance().getWritableDatabase();
        Cursor mUnsentSmsCursor = null;
        
        try
        {
	        // The clause reads "STATUS = 0 OR STATUS = -1", so rows in sending (1) are skipped and
	        // a message awaiting its result is not handed to SmsManager again.
	        final String sWhere = SmsConstants.KEY_DATABASE_STATUS + " = " + SmsConstants.VALUE_DATABASE_STATUS_READY_TO_SEND + " OR " +
	        					SmsConstants.KEY_DATABASE_STATUS + " = " + SmsConstants.VALUE_DATABASE_STATUS_ERROR; 
			mUnsentSmsCursor = db.query(SmsConstants.TABLE_NAME, null, sWhere, null, null, null, null);
			
			if (mUnsentSmsCursor.moveToFirst())
			{
				do
				{
					// The ID is read as text and used both as the PendingIntent request code,
					// through Integer.parseInt, and in the update clause.
					final String sId = mUnsentSmsCursor.getString(mUnsentSmsCursor.getColumnIndex(SmsConstants.KEY_DATABASE_ID));
					final String sPhoneNumber = mUnsentSmsCursor.getString(mUnsentSmsCursor.getColumnIndex(SmsConstants.KEY_DATABASE_PHONE_NUMBER));
					final String sSmsText = mUnsentSmsCursor.getString(mUnsentSmsCursor.getColumnIndex(SmsConstants.KEY_DATABASE_SMS_TEXT));
					
				    final SmsManager mSmsManager = SmsManager.getDefault();
				    
		            // The single-message limit depends on the encoding the text needs. Texts that
		            // SmsManager divides into more than one part are sent as a multipart message.
		            if (mSmsManager.divideMessage(sSmsText).size() <= 1)
		            {
		        	    final Intent mSmsSentResultIntent = new Intent(xoneApp.getContext(), SmsSentResult.class);
		        	    mSmsSentResultIntent.putExtra(SmsConstants.KEY_INTENT_ID, sId);
		             	
		        	    // The row ID as request code gives each message its own PendingIntent;
		        	    // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same
		        	    // code.
		        	    final PendingIntent mSmsSentResultPendingIntent = PendingIntent.getBroadcast(xoneApp.getContext(), Integer.parseInt(sId), mSmsSentResultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		 				mSmsManager.sendTextMessage(sPhoneNumber, null, sSmsText, mSmsSentResultPendingIntent, null);
		            }
		            else
		            {	
		                final ArrayList<String> lstSmsList = mSmsManager.divideMessage(sSmsText);
		          
		                final ArrayList<PendingIntent> lstPendingIntentList = new ArrayList<PendingIntent>();
		                
		                for (int i=0; i< lstSmsList.size(); i++)
		                {
		            	    final Intent mSmsSentResultIntent = new Intent(xoneApp.getContext(), SmsSentResult.class);
		            	    mSmsSentResultIntent.putExtra(SmsConstants.KEY_INTENT_ID, sId);
		                 	
		            	    // Every part uses the same request code and intent, so all parts share
		            	    // one PendingIntent and each part's result reaches SmsSentResult with
		            	    // the same ID.
		            	    final PendingIntent mSmsSentResultPendingIntent = PendingIntent.getBroadcast(xoneApp.getContext(), Integer.parseInt(sId), mSmsSentResultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		                	lstPendingIntentList.add(mSmsSentResultPendingIntent);
		                }
		                
		                mSmsManager.sendMultipartTextMessage(sPhoneNumber, null, lstSmsList, lstPendingIntentList, null);
		            }
		            
	    		    // The row is marked sending as soon as it is handed to SmsManager, before any
	    		    // result arrives; a row left in this state is returned to the queue only by
	    		    // resetSendingSmsStatus.
	    		    final ContentValues mValues = new ContentValues();
	    		    mValues.put(SmsConstants.KEY_DATABASE_STATUS, SmsConstants.VALUE_DATABASE_STATUS_SENDING);

		    	    // The ID comes from the INTEGER primary key column, which is why it can be
		    	    // concatenated into the clause.
		    	    db.update(SmsConstants.TABLE_NAME, 
		    	    		mValues,
		    	    		"ID = " + sId,
		    	    		null);
				} 
				while (mUnsentSmsCursor.moveToNext());
			}
			else
        	{
        		SmsSenderService.DebugLog("No queued messages to send.");
        	}
        }
        catch (Exception e) 
        {
			e.printStackTrace();
        }
        finally
        {
	        // The cursor is closed before the database it reads from.
	        Utils.closeCursorSafely(mUnsentSmsCursor);
	        Utils.closeSQLiteDatabaseSafely(db);
        }
	}

	/**
	 * Moves every row in sending (1) back to ready (0) so the next sendUnsentSms picks it up; the
	 * count is logged only when it is non-zero.
	 */
	static synchronized public void resetSendingSmsStatus()
	{
        final SQLiteDatabase db = getInstance().getWritableDatabase();
        
        try
        {
	        final ContentValues mValues = new ContentValues();
	        mValues.put(SmsConstants.KEY_DATABASE_STATUS, SmsConstants.VALUE_DATABASE_STATUS_READY_TO_SEND);
	        
	        final String sWhere = SmsConstants.KEY_DATABASE_STATUS + " = " + SmsConstants.VALUE_DATABASE_STATUS_SENDING;
	        
	        final int nCount = db.update(SmsConstants.TABLE_NAME, 
	        		mValues, 
	        		sWhere, 
	        		null);
	        
	        if (nCount != 0)
	        {
	        	SmsSenderService.DebugLog("resetSendingSmsStatus(): " + nCount + " rows affected.");
	        }
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        finally
        {
        	Utils.closeSQLiteDatabaseSafely(db);
        }
	}
	
	/**
	 * Called on a successful send result; a count of 0 means the row was already gone, for example
	 * when a second part of the same message reports success.
	 */
	static synchronized public void deleteSentSms(String sId)
	{
        final SQLiteDatabase db = getInstance().getWritableDatabase();
        
        try
        {
			final int nCount = db.delete(SmsConstants.TABLE_NAME, 
				SmsConstants.KEY_DATABASE_ID + " = ?", 
				new String[] { sId });
	
			if (nCount == 1)
			{
				SmsSenderService.DebugLog("deleteSentSms(): Sms deleted correctly");
			}
			else
			{
				SmsSenderService.DebugLog("deleteSentSms(): Rows affected: " + nCount);
			}
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        finally
        {
	        Utils.closeSQLiteDatabaseSafely(db);
        }
	}
	
	/**
	 * Marks the row failed (-1), which sendUnsentSms selects just like ready rows, so the next
	 * send pass resends the whole message.
	 */
	static synchronized public void setRetryByErrorStatus(String sId)
	{
        final SQLiteDatabase db = getInstance().getWritableDatabase();
        
        try
        {
	        final ContentValues mValues = new ContentValues();
	        mValues.put(SmsConstants.KEY_DATABASE_STATUS, SmsConstants.VALUE_DATABASE_STATUS_ERROR);

	        final int nCount = db.update(SmsConstants.TABLE_NAME, 
	        		mValues,
		        	SmsConstants.KEY_DATABASE_ID + " = ?",
		        	new String[] { sId });

			if (nCount == 1)
			{
				SmsSenderService.DebugLog("setRetryByErrorStatus(): Sms set to retry correctly");
			}
			else
			{
				SmsSenderService.DebugLog("setRetryByErrorStatus(): Error, rows affected: " + nCount);
			}
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        finally
        {
	        Utils.closeSQLiteDatabaseSafely(db);
        }
	}
}
