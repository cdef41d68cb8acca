package com.pelvera.android.framework.datastructures;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.pelvera.android.asynctask.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.xml.XmlNode;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Vector;

import xone.runtime.core.XoneDataCollection;

/**
 * Class defining Activity Action Bar
 *
 */
public class ActionBarDefinition implements Serializable, IDisposable {
	
	private static final long serialVersionUID = -3659241382925515250L;
	
	/**
	 * ActionBar declaration <b>XmlNode</b>
	 */
	private XmlNode actionBarXmlNode = null;
	
	/**
	 * Boolean value for ActionBar presence
	 */
	private boolean bIsActionBarPresent = false;
	
	/**
	 * Xone Application DataCollection
	 */
	private XoneDataCollection _dataColl = null;
	
	/**
	 * ActionBar collection name 
	 */
	private String collName = null;
	
	/**
	 * ActionBar name 
	 */
	private String sName = null;
	
	/**
	 * ActionBar title
	 */
	private String sActionBarTitle = null;
	
	/**
	 * ActionBar Subtitle
	 */
	private String sActionBarSubtitle = null;
	
	/**
	 * ActionBar icon path
	 */
	private String sIconPath = null;
	
	/**
	 * ActionBar icon bitmap
	 */
	private Bitmap iconBitmap = null;
	
	/**
	 * ActionBar button method 
	 */
	private String sHomeButtonNode = null;
	
	private String sBGColor = null;
	
	private int nBGColor = 0;
	
	/**
	 * ActionBar option list items
	 */
	private ArrayList<ActionBarItem> optionsList = null;
	
	/**
	 * Class default Constructor <br>
	 * if action bar node is declared in any collection, load it otherwise, get company action bar (if present)
	 * @param _collName : the collection that could have a defined Action Bar, can be null
	 */
	public ActionBarDefinition(String _collName) {
		// Action bar read from the collection's "actionbar" node, with the "Empresas" collection
		// as the fallback. If appData() is null or any step throws, nothing is loaded and
		// isActionBarPresent() stays false.
		super();
		actionBarXmlNode = null;
		sName = null;
		sActionBarTitle = null;
		sActionBarSubtitle = null;
		sIconPath = null;
		sHomeButtonNode = null;
		sBGColor = null;
		nBGColor = 0;
		iconBitmap = null;
		optionsList = new ArrayList<ActionBarItem>(); 
		bIsActionBarPresent = false;
		if (xoneApp.getAndroidFrameworkApplication().appData() != null)
		{
			try
			{
				if (TextUtils.isEmpty(_collName))
				{
					setCompanyActionBarIfPresent();
				}
				else
				{
					_dataColl = xoneApp.getAndroidFrameworkApplication()
									   .appData().GetCollection(_collName);				
					actionBarXmlNode = _dataColl.GetNode("actionbar");
					
					if ( actionBarXmlNode == null )
					{						
						setCompanyActionBarIfPresent();
					} 
					else
					{
						//set the first collection that has a defined ActionBar.
						collName = _collName;
					}
				}
				// Applies to both the collection's own node and the company node. A node only
				// counts as present when it has a non-empty "name".
				if (actionBarXmlNode != null)
				{	
					sName = actionBarXmlNode.getAttrValue("name");
					if (TextUtils.isEmpty(sName))
					{
						Utils.DebugLog("XoneAndroidFramework", "ActionBarDefinition(): Error, no name defined.");
					}
					else
					{
						setActionBarContainer();
						createActionBarItems();
						disableHardwareMenuKeyCheck();
						// Set last, so any exception in the steps above leaves the bar marked
						// absent.
						bIsActionBarPresent = true;
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}			
		}
	}
	
	/**
	 * Set ActionBar title, subtitle, icon, home button action
	 * @throws Exception
	 */
	private void setActionBarContainer() throws Exception
	{
		//actionbar title:
		sActionBarTitle = _dataColl.NodePropertyValue("actionbar", sName, "title");
		//actionbar subtitle:
		sActionBarSubtitle = _dataColl.NodePropertyValue("actionbar", sName, "subtitle");
		//actionbar icon:
		sIconPath = _dataColl.NodePropertyValue("actionbar", sName, "icon");
		//actionbar method (home) button:
		sHomeButtonNode = _dataColl.NodePropertyValue("actionbar", sName, "method");
		//get BG Color:
		sBGColor = _dataColl.NodePropertyValue("actionbar", sName, "bgcolor");
		// An empty or unparsable bgcolor falls back to the company color. Color.parseColor throws
		// on anything it cannot read, such as a malformed hex value.
		if (TextUtils.isEmpty(sBGColor))
			nBGColor = xoneApp.getAndroidFrameworkApplication().getCompanyColor();
		else
		{
			try
			{
				nBGColor = Color.parseColor(sBGColor);
			}
			catch (Exception e)
			{
				nBGColor = xoneApp.getAndroidFrameworkApplication().getCompanyColor();
			}
		}
		// The icon path is made absolute before use. A bitmap is decoded only when that file
		// exists; otherwise iconBitmap stays null.
		if (!TextUtils.isEmpty(sIconPath))
		{
			sIconPath = Utils.getAbsolutePath(
								xoneApp.getAndroidFrameworkApplication().appData().getApplicationName(), 
								xoneApp.getAndroidFrameworkApplication().appData().getAppPath(),
								sIconPath, Utils.RESOURCES_PATH);
			File fIconPath = new File(sIconPath);
			if (fIconPath.exists())
				iconBitmap = BitmapFactory.decodeFile(getIconPath());
			else
				iconBitmap = null;
		}
	}
	
	/**
	 * Create ActionBar (overflow) items from collection
	 */
	private void createActionBarItems()
	{
		Vector<XmlNode> actionBarXmlNodeVector = actionBarXmlNode.getChildren();
		for (XmlNode currentNode: actionBarXmlNodeVector) {
			// Only "listoption" children become items, matched case-insensitively, in document
			// order. All other child nodes are ignored.
			if (currentNode.getName().compareToIgnoreCase("listoption") == 0) {
				ActionBarItem currentActionBarItem = new ActionBarItem(
						currentNode.getAttrValue("title"),
						ExecuteNodeAsyncTask.getNodeName(currentNode.getAttrValue("method")));
				optionsList.add(currentActionBarItem);
			}
		}	
	}
	
	/**
	 * Load the ActionBar node of the company collection
	 * @throws Exception
	 */
	private void setCompanyActionBarIfPresent() throws Exception
	{
		// collName becomes "Empresas" even when that collection has no "actionbar" node.
		_dataColl = xoneApp.getAndroidFrameworkApplication().appData().GetCollection("Empresas");
		actionBarXmlNode = _dataColl.GetNode("actionbar");
		collName = "Empresas";
	}
	
	/**
	 * Force the overflow menu to be shown even on devices with a hardware menu key
	 */
	@SuppressLint("NewApi")
	private static void disableHardwareMenuKeyCheck() {
		try	{
			ViewConfiguration config = ViewConfiguration.get(xoneApp.getAndroidFrameworkApplicationContext());
		    // Sets a private ViewConfiguration field through reflection so the overflow button
		    // shows even on devices with a menu key. It changes the shared configuration instance.
		    // If the field is missing, the failure is ignored.
		    Field overflowMenuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if (overflowMenuKeyField != null) {
		           overflowMenuKeyField.setAccessible(true);
		           overflowMenuKeyField.setBoolean(config, false);
		    }
		} catch (Exception e) {
			// ignored
		}
	}
	
	/**
	 * ActionBar presence
	 * @return boolean value for ActionBar presence
	 */
	public boolean isActionBarPresent()
	{
		return bIsActionBarPresent;
	}
	
	/**
	 * Check for ActionBar presence <br>
	 * if ActionBar belongs to Activity Main Collection, return true, <br>
	 * otherwise return false and Activity should use Company Main Collection ActionBar
	 * @param _collName : Activity Main Collection
	 * @return boolean value for local action bar
	 */
	public boolean isLocalActionBar(String _collName)
	{
		// Throws NullPointerException when collName is null, which is the case after dispose() or
		// when no collection was resolved.
		return (collName.compareTo(_collName) == 0);
	}
	
	/**
	 * Get Action Bar title
	 * @return String Action Bar title
	 */
	public String getActionBarTitle()
	{
		return sActionBarTitle;
	}
	
	/**
	 * Get Action Bar Subtitle
	 * @return String description
	 */
	public String getActionBarSubtitle() 
	{
		return sActionBarSubtitle;
	}
	
	public int getBGColor()
	{
		return nBGColor;
	}
	
	/**
	 * Get Action Bar icon path
	 * @return String Action Bar icon path
	 */
	public String getIconPath() 
	{
		return sIconPath;
	}
	
	/**
	 * Get Action Bar button (Action or Class)
	 * @return String Action Bar (home) button
	 */
	public String getHomeButtonNode() 
	{
		return sHomeButtonNode;
	}
	
	/**
	 * Get Action Bar options list
	 * @return overflow options items
	 */
	public ArrayList<ActionBarItem> getOptionsList()
	{
		return optionsList;
	}
	
	public Bitmap getIconBitmapDrawable()
	{
		return iconBitmap;
	}
	
	/**
	 * Create an Action Bar for an activity
	 * @param activity : Activity to be created with an Action Bar (honeycomb+)
	 */
	@SuppressLint("NewApi")
	public void createActionBar(Activity activity)
	{
		// The theme and the window feature must be requested before the activity's content is
		// added. requestWindowFeature throws once content exists.
		activity.setTheme(android.R.style.Theme_Translucent);
		activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionBar = activity.getActionBar();
		ImageView homeButton = (ImageView)activity.findViewById(android.R.id.home);
		//set Action Bar Title:
		String sActionBarTitle = getActionBarTitle();
		if (!TextUtils.isEmpty(sActionBarTitle))
		{
			actionBar.setTitle(sActionBarTitle);
		}
		else
		{
			// An empty string is used so no default label remains in the title.
			actionBar.setTitle("");
		}
		//set Action Bar Subtitle:
		String sActionBarSubtitle = getActionBarSubtitle();
		if (!TextUtils.isEmpty(sActionBarSubtitle))
		{
			actionBar.setSubtitle(sActionBarSubtitle);
		}
		else
		{
			actionBar.setSubtitle(null);
		}
		
		// A null bitmap clears the home icon.
		homeButton.setImageBitmap(this.getIconBitmapDrawable());
		actionBar.setBackgroundDrawable(new ColorDrawable(getBGColor()));
	}
	
	public static void changeOverflowButton(Activity activity)
	{
		try
		{
			activity.invalidateOptionsMenu();
			// Reaches the overflow button by fixed child indexes in the action bar's view tree. If
			// the layout differs, a cast or index fails, and the error is caught and logged.
			ViewGroup decorView = (ViewGroup) activity.findViewById(activity.getResources().getIdentifier("action_bar", "id", "android"));
	        View v1 = decorView.getChildAt(1);
	        decorView = (ViewGroup) v1;
	        View v2 = decorView.getChildAt(0);
	        ImageView image = (ImageView) v2;
	        image.setBackgroundColor(Color.RED);
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * ActionBar item object definition
	 *
	 */
	public class ActionBarItem implements Serializable
	{
		/**
		 * A non-static inner class, so serializing an item also serializes its enclosing
		 * ActionBarDefinition.
		 */
		private static final long serialVersionUID = -1622167132333460540L;
		
		private String itemName = null;
		private String nodeToExecute = null;
		
		/**
		 * Default Constructor
		 * @param itemName : ActionBar item title
		 * @param nodeToExecute : ActionBar item action
		 */
		public ActionBarItem(String itemName, String nodeToExecute) {
			super();
			this.itemName = itemName;
			this.nodeToExecute = nodeToExecute;
		}
		
		/**
		 * ActionBar item name
		 * @return String item name
		 */
		public String getItemName()
		{
			return itemName;
		}
		
		/**
		 * Get ActionBar item Id
		 * @return item Id
		 */
		public int getItemId()
		{
			// Built from the title's hash. Items with the same title get the same ID, and a null
			// title throws.
			return itemName.hashCode();
		}
		
		/**
		 * Get ActionBar item action
		 * @return String ActionBar item
		 */
		public String getNodeToExecute()
		{
			return nodeToExecute;
		}
	}

	/**
	 * Recycles the icon bitmap and clears the options. Afterwards the getters return null, and
	 * getOptionsList() also returns null.
	 */
	@Override
	public boolean dispose() 
	{
		try
		{
			actionBarXmlNode = null;
			sName = null;
			collName = null;
			sActionBarTitle = null;
			sActionBarSubtitle = null;
			sIconPath = null;
			sHomeButtonNode = null;
			sBGColor = null;
			if (iconBitmap != null)
			{
				if (!iconBitmap.isRecycled())
					iconBitmap.recycle();
				iconBitmap = null;
			}
			if (optionsList != null)
			{
				optionsList.clear();
				optionsList = null;
			} 
			_dataColl = null;
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}
	
}
