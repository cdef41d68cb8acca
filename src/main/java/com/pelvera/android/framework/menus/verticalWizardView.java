/*
 * Builds a menu panel with two parts: a header strip and a horizontal scroll area. The header has
 * a text switcher showing the caption of the selected child menu, plus previous and next image
 * buttons. The scroll area holds one page per child menu, either a list or a grid depending on the
 * mode. A button click posts MOVE_PREV or MOVE_NEXT to this instance's own handler, which clamps
 * _currentSelect and refreshes the header caption and button visibility; the same click also
 * smooth-scrolls the content by the view's width. ITEM_CLICK messages from the pages pass through
 * the same handler and are forwarded to the handler given to the constructor. The header is looked
 * up again by a tag built from the root menu's name, so the layout must be built before the
 * caption or the button visibility can be updated.
 */
package com.pelvera.android.framework.menus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneHorizontalScrollView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;

import java.util.ArrayList;
import java.util.Vector;

public class verticalWizardView extends mainWizardView implements ViewSwitcher.ViewFactory
{
    /**
     * Content area with one page per child menu. It is created only while the layout is built, so
     * setCurrentSelect and the button listeners rely on that having happened first.
     */
    private XoneHorizontalScrollView _scroll;
    /**
     * Index into getMenuList().getMenuList(). The handler clamps it to 0..size-1 on each move,
     * while the constructor and setCurrentSelect store the value exactly as given.
     */
    private int _currentSelect;
    /**
     * Looked up by id inside the inflated header once the layout exists. It stays null if the
     * header has no such view, and every use checks for null.
     */
    private ImageButton btMenuPreviousTab = null;
    private ImageButton btMenuNextTab = null;
    
    /**
     * Root menu name, used as the suffix of the header and content tags. Being static, it holds
     * the name set by the most recently built instance.
     */
    private static String _Name;
    /**
     * Target for forwarded ITEM_CLICK messages. Being static, it is the handler of the most
     * recently constructed instance, shared by all instances.
     */
    private static Handler _mainHandler;
    
    /**
     * Given to the scroll view, the grid pages and the navigation buttons, so their messages reach
     * WeakHandler.handleMessage with this view as the reference argument.
     */
    final Handler handler = new verticalWizardView.WeakHandler(this);
    
    static class WeakHandler extends WeakReferenceHandler <verticalWizardView>
    {
        public WeakHandler(verticalWizardView reference) 
        {
            super(reference);
        }

        @Override
        protected void handleMessage(verticalWizardView reference, Message msg) 
        {
            try
            {
                switch (msg.what)
                {
                    // Forwards collname, mode and mask in a new Bundle to the static main handler,
                    // keeping code ITEM_CLICK.
                    case Utils.ITEM_CLICK:
                    {
                        Message msgMain = _mainHandler.obtainMessage();
                        Bundle b = new Bundle();
                    
                        String dt = msg.getData().getString("collname");
                        msgMain.what = Utils.ITEM_CLICK;
                        b.putString("collname", dt);
                        b.putInt("mode", msg.getData().getInt("mode"));
                        b.putInt("mask", msg.getData().getInt("mask"));
                        msgMain.setData(b);
                        _mainHandler.sendMessage(msgMain);
                    }
                    break;
                    
                    case Utils.XONE_GRIDVIEW_MOVE_PREV:
                        // Example: at index 0, PREV gives -1, which is reset to 0, so the first
                        // caption stays shown.
                        reference._currentSelect--;
                        if (reference._currentSelect < 0)
                            reference._currentSelect = 0;
                        
                        reference.changeTabText();
                    break;
                    
                    case Utils.XONE_GRIDVIEW_MOVE_NEXT:
                        // Example: with 3 children at index 2, NEXT gives 3, which is not below
                        // size 3, so it steps back to 2.
                        reference._currentSelect++;    
                        if (reference._currentSelect >= reference.getMenuList().getMenuList().size())
                            reference._currentSelect--;
                        
                        reference.changeTabText();
                    break;    
                }
            }
            catch (Exception ex)
            {
                // An exception from any case, such as an index the child list cannot resolve
                // inside changeTabText, is printed and the message is dropped.
                ex.printStackTrace();
            }            
        }
    }

    /**
     * The selected index is stored before the layout is built because building it scrolls to that
     * index and sets the header caption. The buttons live in the inflated header, so they can only
     * be found after the layout exists.
     */
    public verticalWizardView(Context context, MenuParentItem list, Handler mainHandler, int mode, int selected, int width)
    {
        super(context, list);
        this.setId(R.id.appwizard_view);
        // Replaces the static handler for every existing instance.
        _mainHandler = mainHandler;
        
        _currentSelect = selected;
        createTopOrientedRelativeLayout(mode, width);
        btMenuPreviousTab = (ImageButton)this.findViewById(R.id.menusprevtab);
        btMenuNextTab = (ImageButton)this.findViewById(R.id.menusnexttab);

        setNavigationButtons();
        updateNavigationButtonsVisibility(); 
    }
    
    /**
     * Takes the parent item caption of the selected child and sets it on the header's
     * TextSwitcher, which fades the old text out and the new text in. Button visibility is
     * refreshed only when both the header and the switcher are found.
     */
    private void changeTabText()
    {
        MenuParentItem item = this.getMenuList().getMenuList().get(_currentSelect);
        if (item != null) 
        {
            ViewGroup v = (ViewGroup)this.findViewWithTag("##TABHEADER##" + _Name);
            if (v != null) 
            {
                TextSwitcher txt = (TextSwitcher)v.findViewById(R.id.menustexttab);
                if (txt != null) 
                {
                    txt.setText(item.getParentMenu().getCaption());
                    updateNavigationButtonsVisibility();
                }    
            }    
        }   
    }

    public int getCurrentSelect()
    {
        return _currentSelect;
    }
    
    /**
     * Moves the content to the given index using the supplied width. Unlike a handler move, it
     * changes neither the header text nor the button visibility.
     */
    public void setCurrentSelect(int nCurrentSelect, int width)
    {
        _currentSelect = nCurrentSelect;
        _scroll.moveTo(_currentSelect, width);
    }

    /**
     * Example: with 4 children, index 0 hides previous, index 3 hides next because 3 >= 4 - 1, and
     * index 1 shows both. The next button is only updated when the previous button exists.
     */
    private void updateNavigationButtonsVisibility()
    {
        ViewGroup v = (ViewGroup)this.findViewWithTag("##TABHEADER##" + _Name);
        if (v != null) 
        {
            // Visibilidad del boton "Anterior"
            if (btMenuPreviousTab != null)
            {
                if (_currentSelect == 0) 
                    btMenuPreviousTab.setVisibility(View.GONE);
                else 
                    btMenuPreviousTab.setVisibility(View.VISIBLE);

                if (btMenuNextTab != null) 
                { 
                    // Visibilidad del boton "Siguiente"
                    if (_currentSelect >= this.getMenuList().getMenuList().size() - 1) 
                        btMenuNextTab.setVisibility(View.GONE);
                    else 
                        btMenuNextTab.setVisibility(View.VISIBLE);
                }
            }    
        }    
    }

    /**
     * Builds a top-to-bottom gradient from the comma-separated company color string, with a
     * 2-pixel border in the company color and 4-pixel corners. Any failure is printed and the view
     * keeps its old background.
     */
    private static void applyFormatToView(View ly)
    {
        try {
            Vector<Integer> list = new Vector<Integer>();
            String[] sColors = xoneApp.getApplication().getStringCompanyColor().split(",");
            int borderColor = xoneApp.getAndroidFrameworkApplication().getCompanyColor();

            try
            {
                for (String sColor : sColors) 
                {
                    list.add(Color.parseColor(sColor));
                }
            }
            catch(Exception ex)
            {
                // A bad entry stops the loop, and white is added after the colors already parsed.
                // Example: "#FF0000,bad" yields red then white.
                list.add(Color.WHITE);
            }

            if (list.size() == 0)
                list.add(Color.WHITE);

            // A single color is duplicated so the gradient gets two equal stops and draws as a
            // flat fill.
            if (list.size() == 1)
                list.add(list.get(0));

            int[] nColors = new int[list.size()];
            for(int i=0; i < list.size(); i++)
                nColors[i] = list.get(i);

            GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, nColors);
            shape.setCornerRadii (new float[] { 4, 4, 4, 4, 4, 4, 4, 4 });
            shape.setCornerRadius (4);
            shape.setShape (GradientDrawable.RECTANGLE);
            shape.setStroke (2, borderColor);
            ly.setBackgroundDrawable (shape);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a full-width header 48dp high, then the scroll view filling the remaining space. It
     * fills the scroll view with one page per child: list pages when mode is 1, grid pages
     * otherwise. An optional background image is applied, then the view moves to the selected
     * index.
     */
    private void createTopOrientedRelativeLayout(int mode, int width)
    {
        // Obtenemos el root del menu rápido
        MenuParentItem list = getMenuList();
        if (list != null)
        {
            ArrayList<MenuParentItem> childs = list.getMenuList();
            // Must be set before either tag is built, because later lookups rebuild the same tag
            // from it.
            _Name = list.getParentMenu().getName();

            this.setOrientation(LinearLayout.VERTICAL);

            View v = View.inflate(this.getContext(), R.layout.menus_verticaltabitem, null);
            v.setTag("##TABHEADER##" + _Name);
            LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Utils.convertFromDIPtoPixel(this.getContext(), 48));

            this.addView(v, ly);
            verticalWizardView.applyFormatToView(v);

            TextSwitcher txt = (TextSwitcher)v.findViewById(R.id.menustexttab);
            if (txt != null)
            {
                // This view's makeView supplies the TextViews the switcher alternates between.
                txt.setFactory(this);
                Animation in = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in);
                Animation out = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out);
                txt.setInAnimation(in);
                txt.setOutAnimation(out);
            }

            _scroll = new XoneHorizontalScrollView(this.getContext(), handler);
            _scroll.setTag("##TABCONTENT##" + _Name);
            _scroll.setBackgroundResource(R.drawable.menus_defaultbackground);
        
            this.addView(_scroll, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            for (MenuParentItem item : childs)
            {
                if (mode == 1)
                    _scroll.addTabItem(new verticalListView(this.getContext(), item));
                else    
                    _scroll.addTabItem(new MenuGridView(this.getContext(), item, handler, xoneApp.getApplication(), 0));
            }

            String sImgBK = list.getParentMenu().getImagenBKPath();
            if (!TextUtils.isEmpty(sImgBK)) 
            {
                // The default background is replaced only when the file loads to a non-null
                // drawable.
                Drawable dr = xoneApp.getApplication().loadExternalResFile(this.getContext(), sImgBK, 0);
                if (dr != null)
                    _scroll.setBackgroundDrawable(dr);
            }

            // Any non-negative index is passed to moveTo, but the caption is set only when the
            // index is inside the child list, so an index past the end never reaches changeTabText
            // here.
            if (_currentSelect >= 0)
                _scroll.moveTo(_currentSelect, width);

            if (_currentSelect >= 0 && _currentSelect < childs.size())
                changeTabText();
        }    
    }

    /**
     * TextSwitcher factory callback. It returns centered 34sp text in the application's default
     * foreground color with a fixed dark shadow.
     */
    public View makeView() 
    {
        TextView t = new TextView(this.getContext());
        t.setGravity(Gravity.CENTER);
        t.setTextSize(34);
        t.setTextColor(xoneApp.getApplication().getDefaultforecolor());
        t.setShadowLayer(1.4f, 1.4f, 1.2f, Color.parseColor("#FF730000"));

        return t;
    }
    
    /**
     * Each listener first posts a move message so the handler updates the index and header. It
     * then scrolls the content by this view's full width, negative for previous, treating one page
     * step as one view width.
     */
    public void setNavigationButtons()
    {
//      Listeners de botones de paso por pestañas
        if(btMenuPreviousTab != null) 
        {
            btMenuPreviousTab.setClickable(true);
            btMenuPreviousTab.setOnClickListener(
                    new View.OnClickListener() {
                        
                        public void onClick(View v) {
                            android.os.Message newMessage = handler.obtainMessage();
                            newMessage.what = Utils.XONE_GRIDVIEW_MOVE_PREV;
                            handler.sendMessage(newMessage);
                            
                            _scroll.smoothScrollBy(-getWidth(), 0);
                            
                        }
                    }
            );
        }
        
        if(btMenuNextTab != null) 
        {
            btMenuNextTab.setClickable(true);
            btMenuNextTab.setOnClickListener(
                    new View.OnClickListener() {
                
                public void onClick(View v) {
                    android.os.Message newMessage = handler.obtainMessage();
                    newMessage.what = Utils.XONE_GRIDVIEW_MOVE_NEXT;
                    handler.sendMessage(newMessage);
                    
                    _scroll.smoothScrollBy(getWidth(), 0);
                }
            });
        }
    }
}
