/*
 * Builds left and/or right navigation drawers for an activity from "navigationdrawer" XML nodes in
 * an edit-view collection, falling back side by side to the "Empresas" collection. The constructor
 * works out which node and collection serve each side and records whether any drawer exists.
 * createNavigationDrawer then adds one or two ListViews to the activity's FullDrawerLayout, styles
 * each one from its drawer node and fills it with Buttons built from the "prop" entries. Every
 * button property is read through WrapPropertyValue, and a click runs the configured method node
 * in an ExecuteNodeAsyncTask. The constructor must run before createNavigationDrawer, and dispose
 * clears all of this state.
 */
package com.pelvera.android.framework.datastructures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.asynctask.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneBaseActivity;
import com.pelvera.android.framework.controls.FullDrawerLayout;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

public class NavigationDrawerDefinition implements Serializable, IDisposable {
	private static final long serialVersionUID = -3659241382925515250L;
	
	/**
	 * Set in the constructor only when at least one side ended up with a drawer node.
	 */
	private boolean bIsNavigationDrawerPresent = false;
	private String collName = null;
	/**
	 * Name of the collection each side's node came from; isLocalNavigationDrawer compares it with
	 * the edit view's collection to choose the click context.
	 */
	private String navigationDrawerLeftCollName = null;
	private String navigationDrawerRightCollName = null;
	/**
	 * A null node means that side has no drawer; createNavigationDrawer and getDrawersCount rely
	 * on this.
	 */
	private XmlNode navigationDrawerXmlNodeLeft = null;
	private XmlNode navigationDrawerXmlNodeRight = null;
	
	/**
	 * Buttons built for each side, kept in order and handed as-is to the ListView adapter.
	 */
	private ArrayList<View> itemViewListLeft = null;
	private ArrayList<View> itemViewListRight = null;
	/**
	 * Collection used to read each side's property values; it stays null for a side without a
	 * node.
	 */
	private XoneDataCollection dataCollDrawerLeft  = null;
	private XoneDataCollection dataCollDrawerRight  = null;
	
	public NavigationDrawerDefinition(String editViewCollName) {
		
		collName = editViewCollName;
		// Both sides start as local, and setCompanyNavigationDrawerIfPresent switches a side to
		// "Empresas" only when it finds a node there.
		navigationDrawerLeftCollName = editViewCollName;
		navigationDrawerRightCollName = editViewCollName;
		navigationDrawerXmlNodeLeft = null;
		navigationDrawerXmlNodeRight = null;
		itemViewListLeft = new ArrayList<View>();
		itemViewListRight = new ArrayList<View>();
		bIsNavigationDrawerPresent = false;
		// Without app data nothing is looked up, so both nodes stay null and no drawer is
		// reported.
		if (xoneApp.getAndroidFrameworkApplication().appData()==null) {
			Utils.DebugLog("XoneAndroidFramework", "NavigationDrawerDefinition() error: appData() == null");
		} else {
		
			try {
				// An empty collection name means only the company drawers are considered.
				if (TextUtils.isEmpty(collName)) {
					setCompanyNavigationDrawerIfPresent();
				} else {
					dataCollDrawerLeft =  xoneApp.getAndroidFrameworkApplication().appData().GetCollection(collName);
					dataCollDrawerRight  =  xoneApp.getAndroidFrameworkApplication().appData().GetCollection(collName);
					if (dataCollDrawerLeft != null) {
						navigationDrawerXmlNodeLeft = dataCollDrawerLeft.GetNode("navigationdrawer", "orientation", "left");
					}
					if (dataCollDrawerRight!= null) {
						navigationDrawerXmlNodeRight = dataCollDrawerRight.GetNode("navigationdrawer", "orientation", "right");
					}
					// Missing drawers fall back to the company collection
					if (navigationDrawerXmlNodeLeft  == null || navigationDrawerXmlNodeRight == null) {
						if (navigationDrawerXmlNodeLeft  == null)
							dataCollDrawerLeft = null;
						if (navigationDrawerXmlNodeRight == null)
							dataCollDrawerRight = null;
						setCompanyNavigationDrawerIfPresent();
					}
				}
				// Any exception thrown above skips this line, so the definition then reports no
				// drawer.
				if (navigationDrawerXmlNodeLeft  != null || navigationDrawerXmlNodeRight != null)
					bIsNavigationDrawerPresent = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds one row Button for a prop child. When the prop has no name it returns an unstyled
	 * "DefaultButton" with no click handler. nGravity picks the side's collection; any value other
	 * than LEFT or RIGHT leaves it null.
	 */
	private View createNewDrawerItem(final XoneBaseActivity activity, final XmlNode navDrawerNode, final XmlNode childPropNode, final String editViewCollName, final int nGravity)
				throws Exception {
		Button mNavNewItem = null;
        		
		mNavNewItem = new Button(activity.getBaseContext());
		final xoneApp _app =  xoneApp.getAndroidFrameworkApplication();
		final String sName = childPropNode.getAttrValue("name");
		if (TextUtils.isEmpty(sName))  {
			Utils.DebugLog("XoneAndroidFramework", "createNewDrawerItem(): Error, name not defined. Creating default button.");
			mNavNewItem.setText("DefaultButton");
		} else {
			XoneDataCollection dataColl = null;
			final Button newButton = mNavNewItem;
			
			if (nGravity == Gravity.LEFT) {
				dataColl = dataCollDrawerLeft;
			} else if (nGravity == Gravity.RIGHT) {
				dataColl = dataCollDrawerRight;
			}
			
			// The prop's name (not its title) is the key for every property read below.
			String sTitle = WrapPropertyValue(dataColl, navDrawerNode, sName, "title");
			
			if (!TextUtils.isEmpty(sTitle))
				newButton.setText(sTitle);
			
			
			String sBGColor = WrapPropertyValue(dataColl, navDrawerNode, sName, "bgcolor");
			if (!TextUtils.isEmpty(sBGColor)) {
				try {
					// An unparsable colour is ignored and the button keeps its default background.
					newButton.setBackgroundColor(Color.parseColor(sBGColor));
				} catch (Exception ignore) {
                    //ignored
                }
			}
			String sImgPath = WrapPropertyValue(dataColl, navDrawerNode, sName, "img");
			
			Drawable drawableNormal = null;
			
			if (!TextUtils.isEmpty(sImgPath)) {
				try {
					// Image paths are resolved against the app's resources path, and only an
					// existing regular file is loaded.
					sImgPath  = Utils.getAbsolutePath(_app.getAppName(),_app.getExecutionPath(), sImgPath, false, Utils.RESOURCES_PATH);
					if (!TextUtils.isEmpty(sImgPath)) {
						File fImgPath = new File(sImgPath);
						if (fImgPath.exists() && fImgPath.isFile()) {
							drawableNormal = Drawable.createFromPath(sImgPath);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			Drawable drawableSelected = null;
			// "img-sel" is tried first and "imgsel" is accepted as the alternative spelling.
			String sImgPathSel = WrapPropertyValue(dataColl, navDrawerNode, sName, "img-sel");
			if (TextUtils.isEmpty(sImgPathSel))
				sImgPathSel = WrapPropertyValue(dataColl, navDrawerNode, sName, "imgsel");
			if (!TextUtils.isEmpty(sImgPathSel))  {
				try {
					sImgPathSel  = Utils.getAbsolutePath(_app.getAppName(),_app.getExecutionPath(), sImgPathSel, false, Utils.RESOURCES_PATH);
					if (!TextUtils.isEmpty(sImgPathSel)) {
						File fImgPathSel = new File(sImgPathSel);
						if (fImgPathSel.exists() && fImgPathSel.isFile()) {
							drawableSelected  = Drawable.createFromPath(sImgPathSel);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// The pressed image is used only if a normal image loaded: the unpressed state shows
			// the normal image and the pressed state shows the selected one.
			if (drawableNormal != null) {
				StateListDrawable drawables = new StateListDrawable();
				drawables.addState(new int[]{-android.R.attr.state_pressed}, 
						drawableNormal);
				if (drawableSelected != null)
					drawables.addState(new int[]{android.R.attr.state_pressed}, 
							drawableSelected);
				newButton.setBackgroundDrawable(drawables);
			}
			
			// FontSize
			String sFontsize =WrapPropertyValue(dataColl, navDrawerNode, sName, "fontsize");
			if (!TextUtils.isEmpty(sFontsize))
				newButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(sFontsize)-(8 - 16));

			// FontColor
			String sTextForecolor = WrapPropertyValue(dataColl, navDrawerNode, sName, "text-forecolor");
			if (!TextUtils.isEmpty(sTextForecolor)) {
				try {
					newButton.setTextColor(Color.parseColor(sTextForecolor));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Heigth
			final String sHeight = WrapPropertyValue(dataColl, navDrawerNode, sName, "height");
			
			if (!TextUtils.isEmpty(sHeight)) {
				// The height is applied in a posted runnable on the content root, so
				// activity._MaxScreenHeight is read when it runs rather than now. AbsListView
				// params are used because the button becomes a ListView row.
				final ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
				root.post(new Runnable() {

					public void run() {
						
						int _MaxHeight = activity._MaxScreenHeight;
						int nHeight = Utils.getDimensionFromString(_app,sHeight, _app.getBaseHeight(), _MaxHeight, _MaxHeight);
						newButton.setHeight(nHeight);
						newButton.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,nHeight));						
					}
				});
			}
			
			// Font 
			String sFontname = WrapPropertyValue(dataColl, navDrawerNode, sName, "fontname");
			// Boolean.parseBoolean is true only for "true" in any case; empty or other text gives
			// false.
			boolean bFontUnderline = Boolean.parseBoolean(WrapPropertyValue(dataColl, navDrawerNode, sName, "fontunderline"));
			boolean bFontBold = Boolean.parseBoolean(WrapPropertyValue(dataColl, navDrawerNode, sName, "fontbold"));
			boolean bFontItalic = Boolean.parseBoolean(WrapPropertyValue(dataColl, navDrawerNode, sName, "fontitalic"));
			// The underline, bold and italic flags take effect only when a font name is given.
			if (!TextUtils.isEmpty(sFontname)) {
				newButton.setTypeface(XoneCSS.setFont(newButton, _app.getAppName(), _app.getEntryPointCollection(), sFontname, bFontUnderline, bFontBold, bFontItalic ));   
			}
			
			// Without a method the button gets no click listener; the problem is only logged.
			final String sMethod = WrapPropertyValue(dataColl, navDrawerNode, sName, "method");
			if (!TextUtils.isEmpty(sMethod)) {
				newButton.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(View v) {
						// The side's collection is read from the fields again at click time, not
						// captured at build time.
						XoneDataCollection dataColl = null;
						
						if (nGravity == Gravity.LEFT) {
							dataColl = dataCollDrawerLeft;
						} else if (nGravity == Gravity.RIGHT) {
							dataColl = dataCollDrawerRight;
						}
						// Selection is recorded before the locked check, so a locked item still
						// becomes the activity's selected prop and view.
						activity.setPropSelected(sName);
						activity.setViewSelected(newButton);
						try {
							// A locked item, or a failure reading "locked", stops the click before
							// any method runs.
							if (Boolean.parseBoolean(WrapPropertyValue(dataColl, navDrawerNode, sName, "locked")))
									return;
						} catch (Exception ex) {
							ex.printStackTrace();
							return;
						}
						
						if (TextUtils.isEmpty(sMethod)) {
							String sErrorMessage = "Navigation drawer item selected but no node has been defined for it.";
							Utils.DebugLog("XoneAndroidFramework", sErrorMessage);
						} else {
							XoneDataObject objectContext = null; 
							XoneDataObject objectParam = null; 
							// A local drawer runs the method on the activity's current item. A
							// company drawer runs it on the current company and passes the item as
							// the single parameter.
							if (!isLocalNavigationDrawer(editViewCollName, nGravity)) {
								objectContext = xoneApp.getAndroidFrameworkApplication().appData().getCurrentCompany();
								objectParam = activity._objItem;
							} else {
								objectContext = activity._objItem;
							}
							if (objectContext == null) {
								Utils.DebugLog("XoneAndroidFramework", "Error, navigation drawer object clicked over objectContext == null");
							} else {
								ExecuteNodeAsyncTask selectedButton;
								
								if (objectParam != null) {
								 	selectedButton = new ExecuteNodeAsyncTask(
											new WeakReference<XoneBaseActivity>(activity),
											objectContext, 
											activity.handler, 
											sMethod, 
											activity.vLoadingScreen, new Object[]{objectParam});
								 	
								} else {
										selectedButton = new ExecuteNodeAsyncTask(
												new WeakReference<XoneBaseActivity>(activity),
												objectContext, 
												activity.handler, 
												sMethod, 
												activity.vLoadingScreen);
								}
									// From Honeycomb on, clicks go through the serial executor, so
									// methods from repeated clicks run one after another; older
									// versions call execute(true).
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
										selectedButton.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
									else
										selectedButton.execute(true);
							}
						}
					}
				});
			} else {
				Utils.DebugLog("XoneAndroidFramework", "Error, navigation drawer item with empty method attribute.");
			}
		}
	    return mNavNewItem;
	}
	
	/**
	 * With a drawer node, the prop is looked up under that node. With null (the flat layout), it
	 * is looked up by name at collection level. A null dataColl throws, which callers treat as a
	 * failed read.
	 */
	private String WrapPropertyValue(XoneDataCollection dataColl, XmlNode navDrawerNode, String sName, String propAttr)throws Exception{
		String sResult ="";
		if (navDrawerNode != null) {
	    	sResult = dataColl.NodePropertyValue(navDrawerNode, "prop", sName, propAttr);
	    } else {
	    	sResult = dataColl.NodePropertyValue("prop", sName, propAttr);
	    }
		return sResult;
	}
	
	public boolean isNavigationDrawerPresent() {
		return bIsNavigationDrawerPresent;
	}
	
	/**
	 * True only when the side's source collection has the given, non-empty name. For example, with
	 * edit view "Orders", a left drawer found in "Orders" is local but one from "Empresas" is not,
	 * unless the edit view is "Empresas" itself.
	 */
	private boolean isLocalNavigationDrawer(String collName, int nGravity) {
		boolean bResult = false;
		
		if (!TextUtils.isEmpty(collName)) {
			if (nGravity == Gravity.LEFT) {
				if (navigationDrawerLeftCollName.compareTo(collName) == 0)
					bResult = true;
			} else if (nGravity == Gravity.RIGHT) {
				if (navigationDrawerRightCollName.compareTo(collName) == 0)
					bResult = true;
			}
		}
		
		return bResult;
	}
	
	/**
	 * Fills only the sides whose node is still null, setting the side's collection name to
	 * "Empresas" when a node is found and clearing its collection otherwise.
	 */
	private void setCompanyNavigationDrawerIfPresent() throws Exception {
		if (navigationDrawerXmlNodeLeft == null) {
			dataCollDrawerLeft = xoneApp.getAndroidFrameworkApplication().appData().GetCollection("Empresas");
			navigationDrawerXmlNodeLeft = dataCollDrawerLeft.GetNode("navigationdrawer", "orientation", "left");
			if (navigationDrawerXmlNodeLeft != null)
				navigationDrawerLeftCollName = "Empresas";
			else 
				dataCollDrawerLeft = null;
		}
		if (navigationDrawerXmlNodeRight == null) {
			dataCollDrawerRight = xoneApp.getAndroidFrameworkApplication().appData().GetCollection("Empresas");
			navigationDrawerXmlNodeRight = dataCollDrawerRight.GetNode("navigationdrawer", "orientation", "right");
			if (navigationDrawerXmlNodeRight != null)
				navigationDrawerRightCollName = "Empresas";
			else 
				dataCollDrawerRight = null;
		}
	}
	
	/**
	 * Two nodes give two lists, one node gives one list, and no node adds nothing, which is also
	 * the case after dispose.
	 */
	public void createNavigationDrawer(XoneBaseActivity activity) {
		FullDrawerLayout mDrawerLayout = (FullDrawerLayout) activity.findViewById(R.id.drawer_layout );
		try {
			if (navigationDrawerXmlNodeLeft != null && navigationDrawerXmlNodeRight != null) {
				createTwoSimpleListViewDrawer(activity, mDrawerLayout);
			} else if (navigationDrawerXmlNodeLeft != null || navigationDrawerXmlNodeRight != null) {
				createOneSimpleListViewDrawer(activity, mDrawerLayout);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	private void createOneSimpleListViewDrawer(XoneBaseActivity activity, FullDrawerLayout mDrawerLayout)throws Exception {
		ListView firstNavList= createListViewForDrawer(activity.getBaseContext() );
		// The list is added before its params are cast below: addView makes the DrawerLayout
		// convert the LinearLayout params into DrawerLayout.LayoutParams.
		mDrawerLayout.addView(firstNavList);

		String sOrientation = "";
		
		if (navigationDrawerXmlNodeLeft != null) 
			sOrientation = navigationDrawerXmlNodeLeft.getAttrValue("orientation");
		else
			sOrientation = navigationDrawerXmlNodeRight.getAttrValue("orientation");

		// Any orientation other than "right" places the list on the left;
		// setNavigationDrawerContainer then sets START or END for the chosen side anyway.
		if (!TextUtils.isEmpty(sOrientation)) {
			DrawerLayout.LayoutParams drawerLayoutParams = (DrawerLayout.LayoutParams) firstNavList.getLayoutParams();
			if (sOrientation.compareTo("right") == 0) 
				drawerLayoutParams.gravity = Gravity.RIGHT;
			else
				drawerLayoutParams.gravity = Gravity.LEFT;
			firstNavList.setLayoutParams(drawerLayoutParams);
		}

		// The left node wins when it is present; otherwise the right node must be the one present.
		if (navigationDrawerXmlNodeLeft != null) {
			setNavigationDrawerContainer(navigationDrawerXmlNodeLeft, firstNavList, 
										   dataCollDrawerLeft, Gravity.LEFT);
			createNavigationDrawerItems(activity, navigationDrawerXmlNodeLeft, itemViewListLeft, Gravity.LEFT);
			setItems(firstNavList, itemViewListLeft);
			mDrawerLayout.setHasLeftDrawer(true);
		} else {
			setNavigationDrawerContainer(navigationDrawerXmlNodeRight, firstNavList, 
										   dataCollDrawerRight, Gravity.RIGHT);
			createNavigationDrawerItems(activity, navigationDrawerXmlNodeRight, itemViewListRight, Gravity.RIGHT);
			setItems(firstNavList, itemViewListRight);	
			mDrawerLayout.setHasRightDrawer(true);
		}
	}

	/**
	 * The first list always holds the left drawer and the second the right, and both are added to
	 * the layout before their params are touched.
	 */
	private void createTwoSimpleListViewDrawer(XoneBaseActivity activity, FullDrawerLayout mDrawerLayout)throws Exception {
		ListView firstNavList= createListViewForDrawer(activity.getBaseContext() );
		ListView secondNavList= createListViewForDrawer(activity.getBaseContext() );
		mDrawerLayout.addView(firstNavList);
		mDrawerLayout.addView(secondNavList);
		
		setNavigationDrawerContainer(navigationDrawerXmlNodeLeft, firstNavList, 
									   dataCollDrawerLeft, Gravity.LEFT);
		setNavigationDrawerContainer(navigationDrawerXmlNodeRight, secondNavList, 
									   dataCollDrawerRight, Gravity.RIGHT);
		
		createNavigationDrawerItems(activity, navigationDrawerXmlNodeLeft, itemViewListLeft, Gravity.LEFT);
		createNavigationDrawerItems(activity, navigationDrawerXmlNodeRight, itemViewListRight, Gravity.RIGHT);
		
		setItems(firstNavList, itemViewListLeft);	
		setItems(secondNavList, itemViewListRight);	
		
		mDrawerLayout.setHasLeftDrawer(true);
		mDrawerLayout.setHasRightDrawer(true);
	}
	
	/**
	 * Sets the list's START/END gravity, then styles it from the drawer's properties, read at
	 * collection level by the drawer node's name. Without a name, only the gravity is set.
	 */
	private static void setNavigationDrawerContainer(XmlNode navDrawerNode, ListView navList, 
												  XoneDataCollection dataColl, int nGravity)throws Exception{
		final xoneApp _app =  xoneApp.getAndroidFrameworkApplication();
		String sName = navDrawerNode.getAttrValue("name");
		if (nGravity == Gravity.LEFT) {
			((DrawerLayout.LayoutParams) navList.getLayoutParams()).gravity = Gravity.START;
		} else if (nGravity == Gravity.RIGHT) {
			((DrawerLayout.LayoutParams) navList.getLayoutParams()).gravity = Gravity.END;
		}
		
		
		if (TextUtils.isEmpty(sName)) {
			Utils.DebugLog("XoneAndroidFramework", "setNavigationDrawerContainer(): Error, navigation drawer does not have a name attribute");
		} else {
			// "imgbk" takes precedence: when it is set, "bgcolor" is never read, even if the image
			// file is missing.
			String sImgPath = dataColl.NodePropertyValue("navigationdrawer", sName, "imgbk");
			if (!TextUtils.isEmpty(sImgPath)) {
				sImgPath = Utils.getAbsolutePath(_app.getAppName(),_app.getExecutionPath(), sImgPath, false, Utils.RESOURCES_PATH);
				File fImgPath = new File(sImgPath);
				if (fImgPath.exists()  && fImgPath.isFile())  { 
					navList.setBackgroundDrawable(Drawable.createFromPath(sImgPath));
				}
			} else {
				String sBGColor = dataColl.NodePropertyValue("navigationdrawer", sName, "bgcolor");
				if (!TextUtils.isEmpty(sBGColor)) {
					try {
						navList.setBackgroundColor(Color.parseColor(sBGColor));
					} catch (Exception ignore) {
                        //ignored
                    }
				}
			}
			
			// A configured width replaces the 240 dip default, scaled against the app's base width
			// and the screen width in pixels.
			String sWidth = dataColl.NodePropertyValue("navigationdrawer", sName, "width");
			if (!TextUtils.isEmpty(sWidth)) {
				int _MaxWidth = _app.getResources().getDisplayMetrics().widthPixels;
				int nWidth = Utils.getDimensionFromString(_app,sWidth, _app.getBaseWidth(), _MaxWidth, _MaxWidth);
				ViewGroup.LayoutParams layoutParams= navList.getLayoutParams();
		        layoutParams.width=nWidth;
		        navList.setLayoutParams(layoutParams);
			}

		    // Only "true" hides the scrollbar; any other value leaves the list's default.
		    boolean bHideScrollbar =  Boolean.parseBoolean(dataColl.NodePropertyValue("navigationdrawer", sName, "hide-scrollbar"));
			
			if (bHideScrollbar)
				navList.setVerticalScrollBarEnabled(!bHideScrollbar);
		}
	}

	
	  /**
	   * Supports two layouts: prop elements nested inside the drawer node, or flat prop nodes
	   * linked to the drawer by its name. Items that throw while being built are skipped, and the
	   * rest keep their order.
	   */
	  private void createNavigationDrawerItems(XoneBaseActivity activity, XmlNode navDrawerNode,         		                                           ArrayList<View> itemViewList, int nGravity){
		  Vector<XmlNode> mChildrenHierarchized = navDrawerNode.getChildren();
		  if (mChildrenHierarchized != null && mChildrenHierarchized.size() > 0) {
			   for (XmlNode childPropNode : mChildrenHierarchized) {
					// Children other than prop (compared case-insensitively) are ignored.
					if (childPropNode.getName().compareToIgnoreCase("prop") == 0) { 
						try
						{
							// The edit view's collName is passed along so a click can tell a local
							// drawer from a company one.
							itemViewList.add(createNewDrawerItem(activity, navDrawerNode, childPropNode, collName, nGravity));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
	            	}
	           }
		   } else { // orientation but not prop hierarchized
			  XmlNodeList mChildrenPlain = null;
			  if (nGravity == Gravity.LEFT) {
				  mChildrenPlain = dataCollDrawerLeft.GetNodeList("prop", "navigationdrawer", navDrawerNode.getAttrValue("name"));
			  } else {
				  mChildrenPlain = dataCollDrawerRight.GetNodeList("prop", "navigationdrawer", navDrawerNode.getAttrValue("name"));
			  }
			   
			   for (XmlNode childPropNode : mChildrenPlain) {
				   if (childPropNode.getName().compareToIgnoreCase("prop") == 0) { 
						try
						{
							// A null drawer node makes WrapPropertyValue read each prop at
							// collection level, matching this flat layout.
							itemViewList.add(createNewDrawerItem(activity, null, childPropNode, collName, nGravity));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
	           		}
			   }
		   }
	  }
	
    /**
     * Defaults are 240 dip wide, full height, black, single-choice and without dividers; the width
     * and background may be overridden per drawer.
     */
    private static ListView createListViewForDrawer(Context context) {
    	
        ListView mNewListView = new ListView(context);
        
        LinearLayout.LayoutParams mListLayoutParams = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, 
        																	xoneApp.getAndroidFrameworkApplicationContext().getResources().getDisplayMetrics() ), 
        																	ViewGroup.LayoutParams.MATCH_PARENT);
        
        mNewListView.setLayoutParams(mListLayoutParams);
        mNewListView.setBackgroundColor(0xff000000);
        mNewListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mNewListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        mNewListView.setDividerHeight(0);
        
        return mNewListView;
    }
    
    private void setItems(ListView navList, ArrayList<View> itemViewList) {
    	// The adapter shows the prebuilt buttons directly, so the items must be created before
    	// this call.
    	ViewAdapter viewAdapter = new ViewAdapter(itemViewList);
    	navList.setAdapter(viewAdapter);
    }
    
    /**
     * Returns the stored view for each position and ignores convertView, so every row keeps its
     * own Button and listener. getItem and getItemId return fixed values because rows are not tied
     * to data.
     */
    private class ViewAdapter extends BaseAdapter {

           private ArrayList<View> itemViewList;
        	
           public ViewAdapter(ArrayList<View> itemViewList) {
               this.itemViewList = itemViewList;
        	
           }

           public int getCount() {

               return itemViewList.size();
           }

           public Object getItem(int position) {
               return null;
           }

           public long getItemId(int position) {
               return 0;
           }

           public View getView(int position, View convertView, ViewGroup parent) {

               return itemViewList.get(position);
           }
       }
    
    /**
     * Gives 0, 1 or 2 depending on which side nodes were found.
     */
    public int getDrawersCount () {
    	int nCount = 0;
    	if ( navigationDrawerXmlNodeLeft != null)
    		nCount++;
    	if ( navigationDrawerXmlNodeRight != null)
    		nCount++;
    	
    	return nCount;
    }

	/**
	 * Clears the item lists and drops every reference. It returns true unless an exception occurs.
	 */
	public boolean dispose() {
		boolean bResult = false;
		try {
			collName = null;
			navigationDrawerLeftCollName = null;
			navigationDrawerRightCollName = null;
			navigationDrawerXmlNodeLeft = null;
			navigationDrawerXmlNodeRight = null;
			if (itemViewListLeft != null) {
				itemViewListLeft.clear();
				itemViewListLeft = null;
			}
			if (itemViewListRight != null) {
				itemViewListRight.clear();
				itemViewListRight = null;
			}
			dataCollDrawerLeft = null;
			dataCollDrawerRight = null;	
			bResult = true;
			
		} catch (Exception ignore) {
            //ignored
        }
		return bResult;
	}
}
