/*
 * Runs a named node on a data object and, if the node leaves an object on the owner app's value
 * stack, opens an edit screen for it. run exits early when
 * NotificationClickReceiver.runAppIfDead() returns true or no object is held, and shows any
 * failure as a long toast. dispose drops both references, after which run does nothing.
 */
package com.pelvera.android.framework;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvera.android.utils.UtilsColors;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneObject;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class RunnableExecuteNode implements Runnable,IDisposable
{
	private IXoneObject mObject=null;
	private String sNodeName=null;
	
	public RunnableExecuteNode(IXoneObject mObject,String sNodeName)
	{
		this.mObject=mObject;
		this.sNodeName=sNodeName;
	}
	
	public void run()
	{
		if(NotificationClickReceiver.runAppIfDead())
			return;
		
		if(mObject==null)
			return;
			
		try
		{
			mObject.ExecuteNode(sNodeName);
			// PopValue is read right after ExecuteNode, so it gets what the node pushed; a popped
			// value that is not an IXoneObject throws ClassCastException and ends in the toast
			// below.
			IXoneObject objFireEvent=(IXoneObject)mObject.getOwnerApp().PopValue();
			if(objFireEvent!=null) {
				editCustomObject(objFireEvent);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
			String sMessage = ex.getMessage();
			if (TextUtils.isEmpty(sMessage)) {
				sMessage = "Error, check stack trace for details.";
			}
			
			Toast.makeText(xoneApp.getContext(),sMessage, Toast.LENGTH_LONG).show();
		}
	}
	
	private void editCustomObject(IXoneObject mObjItem) 
	{
		if(mObjItem==null)
			return;
		
		try
		{					
			Intent mIntent=null;
			// The background-colour editor is chosen only when the owner collection has a bgcolor
			// that is neither empty nor transparent; in every other case the plain EditView is
			// used.
			if(mObjItem.getOwnerCollection()!=null&&!StringUtils.IsEmptyString(mObjItem.getOwnerCollection().CollPropertyValue("bgcolor"))&&!UtilsColors.checkIfTransparent(mObjItem.getOwnerCollection().CollPropertyValue("bgcolor"))) {
				mIntent=new Intent(xoneApp.getContext(), com.pelvera.android.framework.EditViewBGColor.class);
				try 
				{
					mIntent.putExtra("bgcolor", mObjItem.getOwnerCollection().CollPropertyValue("bgcolor"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				mIntent=new Intent(xoneApp.getContext(), EditView.class);
			}
			
			// FLAG_ACTIVITY_NEW_TASK lets startActivity launch from a context that is not an
			// Activity.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.putExtra("collname", mObjItem.getOwnerCollection().getName());
			mIntent.putExtra("saveandquit", true);
			mIntent.putExtra("index", mObjItem.getOwnerCollection().ObjectIndex(mObjItem));
			
	        if(mObjItem.getOwnerCollection().getOwnerObject()!=null)
	        {
	        	mIntent.putExtra("pushobject", true);
	        	// The item is stored under a random id and that id is sent as parentID, so the
	        	// opened screen can look up the pushed object.
	        	Integer objectId=xoneApp.getRandomNumberGenerator().nextInt();
	        	mIntent.putExtra("parentID",objectId);
	        	xoneApp.getApplication().pushObject((XoneDataObject)mObjItem,objectId);
	        }
			
	        xoneApp.getContext().startActivity(mIntent);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}


	@Override
	public boolean dispose() {
		mObject=null;
		sNodeName=null;
		return true;
	}
}
