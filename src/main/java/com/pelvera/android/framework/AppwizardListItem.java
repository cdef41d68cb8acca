/*
 * Builds the row views for a list and the cell views for a grid of menu items, and turns taps on
 * their icons into handler messages. Each getter either creates a layout holding an icon and a
 * caption or reuses the one it is given. It then refreshes the caption, tag and icon for that
 * position. The item stored as the icon's tag is what the shared click listener reads, and the
 * listener sends ITEM_CLICK with the item's collection name to the handler passed in the
 * constructor.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.drawables.ShapeDrawableBorder;
import com.pelvera.android.framework.menus.MenuItemData;
import com.pelvera.android.utils.Utils;

import java.util.List;

public class AppwizardListItem {
    /**
     * Message code placed in what; receivers of the handler's messages compare against this value.
     */
    protected static final int ITEM_CLICK = 3;
    private List<MenuItemData> _list;
    private xoneApp _app;
    private Handler _handler;

    public AppwizardListItem(Context context, List<MenuItemData> list, Handler handler){
        _list=list;
        // The context is cast to xoneApp, so the constructor must receive that application object
        // or the cast throws.
        _app=(xoneApp)context;
        _handler=handler;
    }

    /**
     * Reuse relies on the icon being child 0 and the caption child 1, the order in which they are
     * added when a view is created.
     */
    public View getListView(int position, View convertView, ViewGroup parent)
    {
        LinearLayout ly;
        ImageView i;

        // Caption text and icon tag are set when a view is created and again when it is recycled.
        // The icon is reloaded below.
        if (convertView==null)
        {
            ly = new LinearLayout(parent.getContext());
            ly.setOrientation(LinearLayout.HORIZONTAL);
            i = new ImageView(parent.getContext());
            TextView txt = new TextView(parent.getContext());
            txt.setPadding(Utils.convertFromDIPtoPixel(parent.getContext(), 10), Utils.convertFromDIPtoPixel(parent.getContext(), 10), Utils.convertFromDIPtoPixel(parent.getContext(), 10), Utils.convertFromDIPtoPixel(parent.getContext(), 10));
            txt.setGravity(Gravity.CENTER);
            txt.setText(_list.get(position).getCaption());
            i.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The icon size of 50 by 50 is in raw pixels, while the paddings are converted from
            // dp.
            i.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
            ly.addView(i);
            ly.addView(txt);
            i.setTag(_list.get(position));
            ly.setPadding(Utils.convertFromDIPtoPixel(parent.getContext(), 10), Utils.convertFromDIPtoPixel(parent.getContext(), 10), Utils.convertFromDIPtoPixel(parent.getContext(), 2), Utils.convertFromDIPtoPixel(parent.getContext(), 10));
            // Rounded background with 7-pixel corner radii and a 1-pixel inset ring, drawn with
            // ShapeDrawable's own paint.
            ly.setBackgroundDrawable(new ShapeDrawable(new RoundRectShape(new float[] { 7, 7, 7, 7, 7, 7, 7, 7},
                    new RectF(1, 1, 1, 1), new float[] { 7, 7, 7, 7, 7, 7, 7, 7})));
            // One listener serves every row and tells them apart by the tag.
            i.setOnClickListener(_ClickListener);
        }
        else
        {
            ly = (LinearLayout)convertView;
            i = (ImageView)ly.getChildAt(0);
            ((TextView)ly.getChildAt(1)).setText(_list.get(position).getCaption());
            i.setTag(_list.get(position));
        }

        // The icon path and R.drawable.icon go to loadExternalResFile, whose returned drawable is
        // shown.
        i.setImageDrawable(_app.loadExternalResFile(parent.getContext(), _list.get(position).getIconPath(), R.drawable.icon));

        return ly;
    }

    /**
     * Follows the same recycling rules as getListView, but the icon sits above the caption and the
     * cell gets a bordered background.
     */
    public View getGridView(int position, View convertView, ViewGroup parent)
    {
        LinearLayout ly;
        ImageView i;

        if (convertView == null)
        {
            ly = new LinearLayout(parent.getContext());
            ly.setOrientation(LinearLayout.VERTICAL);
            i = new ImageView(parent.getContext());
            TextView txt = new TextView(parent.getContext());
            txt.setGravity(Gravity.CENTER);
            txt.setText(_list.get(position).getCaption());
            i.setScaleType(ImageView.ScaleType.FIT_CENTER);
            i.setLayoutParams(new AbsListView.LayoutParams(50, 50));
            ly.addView(i);
            ly.addView(txt);
            i.setTag(_list.get(position));
            ly.setGravity(Gravity.CENTER);
            ly.setPadding(Utils.convertFromDIPtoPixel(parent.getContext(), 4), Utils.convertFromDIPtoPixel(parent.getContext(), 8),
                    Utils.convertFromDIPtoPixel(parent.getContext(), 4), Utils.convertFromDIPtoPixel(parent.getContext(), 4));
            // Uses ShapeDrawableBorder's three-argument constructor, which gives a dark gray
            // hairline border over a white fill.
            ly.setBackgroundDrawable(new ShapeDrawableBorder(new RoundRectShape(new float[] { 4, 4, 4, 4, 4, 4, 4, 4},
                    new RectF(2, 2, 2, 2), new float[] { 4, 4, 4, 4, 4, 4, 4, 4}), Color.DKGRAY, Color.WHITE));
            i.setOnClickListener(_ClickListener);
        }
        else
        {
            ly = (LinearLayout)convertView;
            i = (ImageView)ly.getChildAt(0);
            ((TextView)ly.getChildAt(1)).setText(_list.get(position).getCaption());
            i.setTag(_list.get(position));
        }

        i.setImageDrawable(_app.loadExternalResFile(parent.getContext(),  _list.get(position).getIconPath(),R.drawable.icon));

        return ly;
    }

    private View.OnClickListener _ClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The message is obtained before the tag is checked; if the tag is null, nothing is
            // sent.
            Message msg = _handler.obtainMessage();
            Bundle b = new Bundle();
            MenuItemData dt = (MenuItemData)v.getTag();
            if (dt != null)
            {
                msg.what = ITEM_CLICK;
                // Only the collection name travels in the bundle, under the key "collname".
                b.putString("collname", dt.getCollName());
                msg.setData(b);
                _handler.sendMessage(msg);
            }
        }
    };

}
