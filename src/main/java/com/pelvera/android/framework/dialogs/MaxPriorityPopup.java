/*
 * Full-screen overlay that shows a message with one button per label above other windows,
 * including the lock screen. It is built from a positional argument array: data object, node name,
 * title, message, title icon, background and text colors, button labels, button icons and optional
 * left margins. The constructor copies these into parallel per-button lists, init builds the
 * views, and show attaches the overlay through the WindowManager. The first button click runs the
 * named node on the data object with the button's index, then dispose removes the overlay and
 * clears its state.
 */
package com.pelvera.android.framework.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import xone.runtime.core.XoneDataObject;
import xone.runtime.scripting.XoneVBSVariable;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class MaxPriorityPopup extends RelativeLayout implements IDisposable, View.OnClickListener
{
	private String sNodeToExecute;
	private String sTitle;
	private String sMessage;
	private File fTitleIcon;
	private String sBackgroundColor;
	private String sTextColor;
	/**
	 * Labels, icons and left margins are parallel lists: entry i of each describes button i, and
	 * the icon and margin lists are padded to the label count.
	 */
	private ArrayList<String> lstButtons = new ArrayList<String>();
	private ArrayList<File> lstButtonsIcons = new ArrayList<File>();
	private ArrayList<Integer> lstLeftMargins = new ArrayList<Integer>();
	private Object[] mFunctionParams;
	private XoneDataObject mObject;
	/**
	 * Set by the first click so that later clicks are ignored and the node runs at most once.
	 */
	private boolean bClicked;
	public MaxPriorityPopup(Object[] FunctionParams) throws Exception
	{
		super(xoneApp.getContext());
		
		mFunctionParams = FunctionParams;
		mObject = (XoneDataObject)mFunctionParams[0];
		
		sNodeToExecute = (String)mFunctionParams[1]; 
		sTitle = StringUtils.SafeToString(mFunctionParams[2]); 
		sMessage = StringUtils.SafeToString(mFunctionParams[3]);
		fTitleIcon = new File(Utils.getAbsolutePath(xoneApp.getApplication().getAppName(),
				xoneApp.getApplication().getExecutionPath(), StringUtils.SafeToString(mFunctionParams[4]),false, Utils.RESOURCES_PATH));
		sBackgroundColor = StringUtils.SafeToString(mFunctionParams[5]);
		sTextColor = StringUtils.SafeToString(mFunctionParams[6]);
		
		XoneVBSVariable buttonList = (XoneVBSVariable)mFunctionParams[7];
		XoneVBSVariable buttonIconList = (XoneVBSVariable)mFunctionParams[8];
		XoneVBSVariable buttonLeftMarginList = (XoneVBSVariable)mFunctionParams[9];
		
		// Title, message, node name, button labels and button icons are required; any missing one
		// aborts construction with NullPointerException.
		if (mFunctionParams == null || mObject == null || TextUtils.isEmpty(sNodeToExecute) ||
			TextUtils.isEmpty(sTitle) || TextUtils.isEmpty(sMessage) || buttonList == null || 
			buttonIconList == null)
		{
			throw new NullPointerException();
		}
		
		Vector<Object> mContents = buttonList.GetContents();
		
		for (Object str : mContents)
			lstButtons.add((String)str);			 
			
		mContents = buttonIconList.GetContents();
			
		// Icons are read by button index. When the icon list is shorter than the label list,
		// Vector.get throws and the missing entry becomes the root directory, which fails the
		// later isFile test and so gets the default button background. A null entry becomes an
		// empty path with the same result.
		for (int i=0; i<lstButtons.size(); i++)
		{
			try
			{				
				String str = (String)mContents.get(i);
								
				if (str == null)
					str = "";
				else
					str = Utils.getAbsolutePath(xoneApp.getApplication().getAppName(),
						xoneApp.getApplication().getExecutionPath(), str,false, Utils.RESOURCES_PATH);				
				
				lstButtonsIcons.add(new File(str));
			}
			catch(ArrayIndexOutOfBoundsException ex)
			{
				lstButtonsIcons.add(new File("/"));
			}
		}
		
		// The margin list is optional; without it, or past its end, a button gets a margin of 0.
		mContents = buttonLeftMarginList != null ? buttonLeftMarginList.GetContents() : new Vector<Object>();
			
		for (int i=0; i<lstButtons.size(); i++)
		{
			try
			{
				Object mValue = mContents.get(i);		
				lstLeftMargins.add(NumberUtils.SafeToInt(mValue));
			}
			catch(ArrayIndexOutOfBoundsException ex)
			{
				lstLeftMargins.add(0);
			}
		}
		
		init();
	}

	private void init()
	{
		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
		setLayoutParams(mLayoutParams);
		// Half-transparent black (alpha 127 of 255) dims whatever lies behind the popup.
		setBackgroundColor(Color.argb(127, 0, 0,  0));

		initMessageContainer();
	}
	
	private void initMessageContainer()
	{
		inflate(getContext(), Res.getId(getContext().getPackageName(), "layout", "maxprioritypopup"), this);	
		
		LinearLayout vLayout = (LinearLayout)findViewById(Res.getId(getContext(), "mbframe"));
		
		// Color.parseColor rejects unknown strings with an exception, which is only printed, so
		// the frame keeps its layout color.
		if (!TextUtils.isEmpty(sBackgroundColor))
		{
			try
			{
				vLayout.setBackgroundColor(Color.parseColor(sBackgroundColor));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
		}
		
		TextView mTitle = ((TextView)findViewById(Res.getId(getContext().getPackageName(), "id", "mbtitle")));	
		TextView mMessage = ((TextView)findViewById(Res.getId(getContext().getPackageName(), "id", "mbmessage")));	
	
		mTitle.setTextColor(StringUtils.SafeToColor(sTextColor, Color.BLACK));
		mMessage.setTextColor(StringUtils.SafeToColor(sTextColor, Color.BLACK));
	
		mTitle.setText(sTitle);
		
		mMessage.setText(sMessage);

		addButtons();
	}

	private void addButtons()
	{
		LinearLayout vButtonContainer = (LinearLayout)findViewById(Res.getId(getContext(), "buttoncontainer"));
		ImageView vImageView = (ImageView)findViewById(Res.getId(getContext(), "mbtitleicon"));
		
		// A title icon is used only when its path names an existing regular file; otherwise the
		// bundled info drawable is shown.
		if (fTitleIcon.exists() && fTitleIcon.isFile())
			vImageView.setBackgroundDrawable(Drawable.createFromPath(fTitleIcon.getAbsolutePath()));
		else
			vImageView.setBackgroundResource(Res.getDrawableId(getContext(), "info"));
		
		for (int i=0; i<lstButtons.size(); i++)
		{
			String sButtonName = lstButtons.get(i);

			Button vNewButton = new Button(getContext());
			// The view id is the button's list index; onClick passes it to the node, so the node
			// sees 0 for the first label, 1 for the second, and so on.
			vNewButton.setId(i);
			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()), LinearLayout.LayoutParams.WRAP_CONTENT); 
			// Widths and margins are in dp: at a density of 2.0, a margin of 10 becomes 20 pixels
			// and the 100 dp width becomes 200 pixels.
			mLayoutParams.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lstLeftMargins.get(i), getResources().getDisplayMetrics());
			
			vNewButton.setLayoutParams(mLayoutParams);
			vNewButton.setText(sButtonName);
			vNewButton.setTextColor(Color.BLACK);
			vNewButton.setOnClickListener(this);
			
			File fIcon = lstButtonsIcons.get(i);
			if (fIcon.exists() && fIcon.isFile())
				vNewButton.setBackgroundDrawable(Drawable.createFromPath(fIcon.getAbsolutePath()));
			else
				vNewButton.setBackgroundResource(Res.getDrawableId(getContext(), "buttontemplate"));

			vButtonContainer.addView(vNewButton);
		}
	}

	public void show()
	{
		WindowManager mWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		// Full-screen system-error window that lays out over the whole screen, shows above the
		// lock screen, turns the screen on and dismisses the keyguard; the translucent format lets
		// the dimmed background show through.
		WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR 
				, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.TRANSLUCENT);
		mWindowManager.addView(this, mLayoutParams);
	}
	
	@Override
	public void onClick(View v) 
	{
		if (bClicked)
			return;
		bClicked = true;
		final Object[] mParams = new Object[1];
		mParams[0] = v.getId();
		
		// The node runs on a new thread rather than the UI thread, and dispose follows in finally,
		// so the overlay is removed whether the node succeeds or throws.
		new Thread(new Runnable()
		{
			public void run() 
			{
				try 
				{
					mObject.ExecuteNode(sNodeToExecute, mParams);						
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					dispose();
				}
			}
		}).start();
	}

	@Override
	public boolean dispose() 
	{
		// Returns true only when the view removal and all the clearing finish without an
		// exception.
		boolean bRet = false;

		try
		{
			WindowManager mWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			if(mWindowManager != null)
				mWindowManager.removeView(this);
			
			mFunctionParams = null;
			mObject = null;
			sNodeToExecute = null;
			sTitle = null;
			sMessage = null;
			fTitleIcon = null;
			sBackgroundColor = null;
			sTextColor = null;
			
			if (lstButtons != null)
			{
				lstButtons.clear();
				lstButtons = null;
			}
			
			if (lstButtonsIcons != null)
			{
				lstButtonsIcons.clear();
				lstButtonsIcons = null;
			}
			
			if (lstLeftMargins != null)
			{
				lstLeftMargins.clear();
				lstLeftMargins = null;
			}
			
			bRet = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return bRet;
	}

}
