/*
 * Paints a shape with a background and a border. When all four side widths are positive, onDraw
 * fills the shape with the background color, or with a bitmap scaled to the shape's size, and then
 * strokes the shape's outline at one width. When any side is zero or less, it fills with the
 * background color and draws a separate straight line for each positive side. The constructors
 * differ only in the widths they store and whether they keep a bitmap.
 */
package com.pelvera.android.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class ShapeDrawableBorder extends ShapeDrawable
{
    private int _forecolor;
    private int _bgcolor;
    /**
     * Stroke width for the full outline. The per-side constructor takes it from the left width,
     * and constructors that don't set it leave it at 0.
     */
    private int _borderWidth;
    private int _leftBorder;
    private int _topBorder;
    private int _rightBorder;
    private int _bottomBorder;
    /**
     * Optional background image; null means the shape is filled with the background color instead.
     */
    private Bitmap _bmp;

    public ShapeDrawableBorder(Shape s, int forecolor, int bgcolor, int borderWidth)
    {
        super(s);
        _forecolor = forecolor;
        _bgcolor = bgcolor;
        _borderWidth = borderWidth;
        _leftBorder = borderWidth;
        _topBorder = borderWidth;
        _rightBorder = borderWidth;
        _bottomBorder = borderWidth;
        _bmp = null;
    }

    public ShapeDrawableBorder(Shape s, Bitmap bmp, int forecolor, int bgcolor, int borderWidth)
    {
        super(s);
        _bmp = bmp;
        _forecolor = forecolor;
        _bgcolor = bgcolor;
        _borderWidth = borderWidth;
        _leftBorder = borderWidth;
        _topBorder = borderWidth;
        _rightBorder = borderWidth;
        _bottomBorder = borderWidth;
    }

    public ShapeDrawableBorder(Shape s, int forecolor, int bgcolor, int leftBorder, int topBorder, int rightBorder, int bottomBorder)
    {
        super(s);
        _forecolor = forecolor;
        _bgcolor = bgcolor;
        _borderWidth = leftBorder;
        _leftBorder = leftBorder;
        _topBorder = topBorder;
        _rightBorder = rightBorder;
        _bottomBorder = bottomBorder;
        _bmp = null;
    }

    /**
     * Every side gets width 1, but the outline width stays 0, which Android draws as a one-pixel
     * hairline stroke.
     */
    public ShapeDrawableBorder(Shape s, int forecolor, int bgcolor)
    {
        super(s);
        _forecolor = forecolor;
        _bgcolor = bgcolor;
        _leftBorder = 1;
        _topBorder = 1;
        _rightBorder = 1;
        _bottomBorder = 1;
    }

    /**
     * Takes no shape, so a shape must be set on the drawable afterwards; the outline width is left
     * at 0.
     */
    public ShapeDrawableBorder(int forecolor, int bgcolor, int leftBorder, int topBorder, int rightBorder, int bottomBorder)
    {
        _forecolor = forecolor;
        _bgcolor = bgcolor;
        _leftBorder = leftBorder;
        _topBorder = topBorder;
        _rightBorder = rightBorder;
        _bottomBorder = bottomBorder;
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint)
    {
        Paint pt = new Paint();
        Rect rpad = new Rect();
        getPadding(rpad);
        float height = shape.getHeight();
        float width = shape.getWidth();
        // The shape's own outline is used only when every side is positive; a single zero side
        // switches to per-side lines.
        if (_leftBorder > 0 && _topBorder > 0 && _rightBorder > 0 && _bottomBorder>0)
        {
            pt.setAntiAlias(true);

            if (_bmp==null)
            {
                pt.setColor(_bgcolor);
                pt.setStyle(Style.FILL);
                pt.setStrokeWidth(_borderWidth);
                shape.draw(canvas, pt);
            }
            else
            {
                // A new scaled bitmap is made on every draw. It is sized to the shape's width and
                // height truncated to ints and placed at the padding's top-left corner.
                Bitmap bmpTmp = Bitmap.createScaledBitmap(_bmp, (int)width, (int)height, true);
                canvas.drawBitmap(bmpTmp, rpad.left, rpad.top, pt);
            }

            pt.setColor(_forecolor);
            pt.setStyle(Style.STROKE);
            pt.setStrokeWidth(_borderWidth);
            // The border stroke is drawn after the fill so it sits on top of the background or
            // image.
            shape.draw(canvas, pt);
        }
        else
        {
            // The background is filled even though some sides are missing. Each positive side is
            // then drawn as its own line with its own width.
            pt.setColor(_bgcolor);
            pt.setStyle(Style.FILL);
            pt.setStrokeWidth(1);
            shape.draw(canvas, pt);
            pt.setColor(_forecolor);
            pt.setStyle(Style.STROKE);

            if (_leftBorder>0)
            {
                pt.setStrokeWidth(_leftBorder);
                canvas.drawLine(0, 0, 0, height, pt);
            }
            if (_topBorder > 0)
            {
                pt.setStrokeWidth(_topBorder);
                canvas.drawLine(0, 0, width, 0, pt);
            }
            if (_rightBorder > 0)
            {
                pt.setStrokeWidth(_rightBorder);
                // The right line is moved in by its own width. Example: width 100 and right width
                // 3 put it at x = 97.
                canvas.drawLine(width-_rightBorder, 0, shape.getWidth()-_rightBorder, height, pt);
            }
            if (_bottomBorder > 0)
            {
                // The bottom line always uses width 2, whatever the bottom width is, and is raised
                // by the bottom padding.
                pt.setStrokeWidth(2);
                canvas.drawLine(0, height-rpad.bottom, width, height-rpad.bottom, pt);
            }

        }
    }
}
