/*
 * Shows a dimmed, title-less popup listing the collection names passed in the intent extra
 * "notifycollections". Each name is turned into one menu entry. First the user's menu tree is
 * searched for an item whose collection matches the name taken from the "notify_coll" property.
 * Failing that, an entry is built from the collection's notify_* properties. Rows are counted from
 * _collList but drawn from _menuList, which gets exactly one entry per name in the same order.
 * Tapping a row opens either a list screen or a new-object edit screen and closes the popup. The
 * activity finishes at once when either list is missing or empty.
 */
package com.pelvera.android.framework.notify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.MainListCollection;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.menus.MenuItemData;
import com.pelvera.android.framework.menus.MenuParentItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

import xone.runtime.core.XoneDataCollection;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneNotifyActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Collection names from the intent; their count sets the adapter's row count.
     */
    private ArrayList<String> _collList;
    /**
     * Built fresh by createMenuFromCollList with one entry per name in _collList, so a row
     * position indexes both lists.
     */
    private ArrayList<MenuItemData> _menuList;
    
    public class xoneNotifyAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return _collList == null ? 0 : _collList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return _collList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses convertView when given, otherwise inflates a row. It then sets the icon and the
         * caption of the entry at this position. Exceptions are printed and whatever row was
         * obtained is returned.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LinearLayout ly = null;
            
            try
            {
                if (convertView == null)
                    ly = (LinearLayout)ViewGroup.inflate(XoneNotifyActivity.this, R.layout.notifyitem, null);
                else
                    ly = (LinearLayout)convertView;
                
                if (ly != null)
                {
                    xoneApp app = (xoneApp)getApplication();
                    // With no icon path the background is cleared, so a reused row does not keep
                    // the previous row's icon.
                    if (TextUtils.isEmpty(_menuList.get(position).getIconPath()) == false)
                    {
                        ImageView img = (ImageView)ly.findViewById(R.id.ntitemimg);
                        if (img != null)
                        {
                            // The icon is loaded at 48dp by 48dp in pixels.
                            img.setBackgroundDrawable(app.loadExternalFixedDrawableFile(XoneNotifyActivity.this, _menuList.get(position).getIconPath(), R.drawable.notify, Utils.convertFromDIPtoPixel(XoneNotifyActivity.this, 48), Utils.convertFromDIPtoPixel(XoneNotifyActivity.this, 48)));
                        }    
                    }
                    
                    else
                    {
                        ImageView img = (ImageView)ly.findViewById(R.id.ntitemimg);
                        if (img != null)
                            img.setBackgroundDrawable(null);
                    }

                    TextView txt = (TextView)ly.findViewById(R.id.ntitemtext);
                    if (txt != null)
                        txt.setText(_menuList.get(position).getCaption());
                }    
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }    
            
            return ly;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The no-title feature is requested before setContentView, because window features cannot
        // be requested after content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifylayout);
        // Blurs and dims the screen behind the popup; a dim amount of 0.50 darkens it by half.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        getWindow().getAttributes().dimAmount = (float)0.50;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        Utils.hideNotification(this);
        
        // A missing extra or an empty list finishes the activity without building anything.
        _collList = getIntent().getStringArrayListExtra("notifycollections");
        if (_collList == null)
        {
            finish();
        }
        else if (_collList.size() <= 0)
        {
            finish();
        }
        else
        {
            createMenuFromCollList(_collList);
            if (_menuList == null)
            {
                finish();
            }
            else if (_menuList.size() <= 0)
            {
                finish();
            }
            else
            {
                Button bt = (Button)findViewById(R.id.notifyhidebt);
                if (bt != null)
                    bt.setOnClickListener(this);

                FrameLayout fr = (FrameLayout)findViewById(R.id.framelist);
                if (fr != null)
                {
                    ViewGroup.LayoutParams lp = fr.getLayoutParams();
                    // Example: 5 entries give a frame 3 × 72dp high and the list scrolls, while 2
                    // entries give 144dp.
                    int n = _menuList.size();
                    if (n > 3)
                        n = 3;

                    lp.height = Utils.convertFromDIPtoPixel(this, 72) * n;
                    fr.setLayoutParams(lp);
                }
                
                ListView lst = (ListView)findViewById(R.id.notifylist);
                if (lst != null)
                {
                    lst.setAdapter(new xoneNotifyAdapter());
                    lst.setOnItemClickListener(this);
                }    
            }    
        }    
    }
    
    /**
     * Returns the collection's "notify_coll" property when it is not empty; otherwise returns the
     * given name. A null app, an unknown collection or any exception also leaves the given name.
     */
    static private String getNameFromColl(xoneApp app, String collName)
    {
        try
        {
            if (app != null)
            {
                XoneDataCollection col = app.appData().GetCollection(collName);
                if (col != null)
                {
                    String title = StringUtils.SafeToString(col.CollPropertyValue("notify_coll"));
                    if (TextUtils.isEmpty(title) == false)
                        collName = title;
                }    
            }    
        }
        catch(Exception ex)
        {
        }
        
        return collName;
    }

    /**
     * Reads "notify_title" and falls back to "title" when that is empty. Once the collection is
     * found, the name is replaced by whichever value was read; a null app, an unknown collection
     * or an exception keeps the name.
     */
    static private String getCaptionFromColl(xoneApp app, String collName)
    {
        try
        {
            if (app != null)
            {
                XoneDataCollection col = app.appData().GetCollection(collName);
                if (col != null)
                {
                    String title = StringUtils.SafeToString(col.CollPropertyValue("notify_title"));
                    if (TextUtils.isEmpty(title))
                        title = StringUtils.SafeToString(col.CollPropertyValue("title"));
                    collName = title;
                }    
            }    
        }
        catch(Exception ex)
        {
        }
        
        return collName;
    }
    
    /**
     * Returns the "notify_icon" property, or null when the app is null, the collection is not
     * found or an exception occurs.
     */
    static private String getIconFromColl(xoneApp app, String collName)
    {
        String s = null;
        try
        {
            if (app != null)
            {
                XoneDataCollection col = app.appData().GetCollection(collName);
                if (col != null)
                    s = StringUtils.SafeToString(col.CollPropertyValue("notify_icon"));
            }    
        }
        catch(Exception ex)
        {
        }
        
        return s;
    }
    
    /**
     * Reads "notify_mode" with 0 passed as the default. The result is also 0 when the collection
     * is not found or an exception occurs.
     */
    static private int getModeFromColl(xoneApp app, String collName)
    {
        int i = 0;
        try
        {
            if (app != null)
            {
                XoneDataCollection col = app.appData().GetCollection(collName);
                if (col != null)
                    i = NumberUtils.SafeToInt(col.CollPropertyValue("notify_mode"), 0);
            }    
        }
        catch(Exception ex)
        {
        }
        
        return i;
    }

    /**
     * Reads "notify_mask" with 0 passed as the default. The result is also 0 when the collection
     * is not found or an exception occurs.
     */
    static private int getMaskFromColl(xoneApp app, String collName)
    {
        int i = 0;
        try
        {
            if (app != null)
            {
                XoneDataCollection col = app.appData().GetCollection(collName);
                if (col != null)
                    i = NumberUtils.SafeToInt(col.CollPropertyValue("notify_mask"), 0);
            }    
        }
        catch(Exception ex)
        {
        }
        
        return i;
    }

    /**
     * Appends exactly one entry per name, in order, keeping positions aligned with _collList for
     * the adapter and onItemClick.
     */
    private void createMenuFromCollList(ArrayList<String> colls)
    {
        if (_menuList == null)
            _menuList = new ArrayList<MenuItemData>();

        xoneApp app = (xoneApp)getApplication();

        for (int i =0; i < colls.size(); i++)
        {
            // The menu search uses the mapped name. Example: if "A" has notify_coll "B", the menu
            // tree is searched for "B". Without a match, the entry is keyed and launched as "B",
            // but its mode, mask, title and icon are read from "A".
            String collName = getNameFromColl(app, colls.get(i));
            
            // Buscamos si existe en los menus
            MenuItemData nd = findNodeFromColl(app.getMenusItem(app.appData().getUser()), collName);
            if (nd != null)
            {
                _menuList.add(nd);
            }    
            else
            {
                // No lo encuentra, lo macheamos con las propiedades de la coleccion
                String orgColl = colls.get(i);
                
                int mode = getModeFromColl(app, orgColl);
                int mask = getMaskFromColl(app, orgColl);
                String title = getCaptionFromColl(app, orgColl);
                String icon = getIconFromColl(app, orgColl);
                _menuList.add(new MenuItemData(app, this, collName, title, icon, collName, false, mode, mask));
            }    
        }    
    }

    /**
     * Depth-first search of the menu tree. Each child is compared before its own children are
     * searched, so the first match in that order wins. A null menu or a null child list gives
     * null.
     */
    private MenuItemData findNodeFromColl(MenuParentItem menu, String collName)
    {
        MenuItemData data = null;
        
        if (menu == null)
        {
            data = null;
        }
        else if (menu.getMenuList() == null)
        {
            data = null;        
        }    
        else
        {
            for (int i=0; i < menu.getMenuList().size(); i++)
            {
                MenuParentItem item = menu.getMenuList().get(i);
                if (item != null)
                {
                    if (StringUtils.StringsAreEqual(collName, item.getParentMenu().getCollName()) == true)
                        return item.getParentMenu();
                    else    
                    {
                        data = findNodeFromColl(item, collName);
                        if (data != null)
                            return data;
                    }    
                }    
            }                        
        }    
        
        return data;
    }    
    
    public void onClick(View v)
    {
        // Only the hide button closes the popup here; clicks from other views are ignored.
        if (v.getId() == R.id.notifyhidebt)
        {
            finish();
        }    
    }

    /**
     * Mode 0 opens the collection list, and any other mode opens the edit screen with "newobject"
     * set. Both pass collname, mode and mask. The new-task flag is set, the notification is hidden
     * again, and the popup finishes once the screen is started.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        MenuItemData item = _menuList.get(position);
        if (item != null)
        {
            Intent intent = null;
            int mode = item.getMode();
            int mask = item.getMask();
            String sCollName = item.getCollName();
            
            if (mode == 0)
            {
                intent = new Intent(this, MainListCollection.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.putExtra("collname", sCollName);
                intent.putExtra("mode", mode);
                intent.putExtra("mask", mask);
            }
            else
            {
                intent = new Intent(this, EditView.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.putExtra("collname", sCollName);
                intent.putExtra("newobject", true);
                intent.putExtra("mode", mode);
                intent.putExtra("mask", mask);
            }    
            
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Utils.hideNotification(this);
            startActivity(intent);
            finish();
        }    
    }    
}
