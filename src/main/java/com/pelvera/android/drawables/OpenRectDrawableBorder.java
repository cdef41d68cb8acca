/*
 * Draws a three-sided frame: a path runs down one side, across, and up the other, gets a vertical
 * gradient fill, and is then stroked in the fore color at the border width. The path leaves the
 * top open for orientation 1 and the bottom open otherwise, and the closed flag adds a line there
 * in the closing color. makeTabPath takes the width and height read in onDraw. A CornerPathEffect
 * rounds the corners by the radius.
 */
package com.pelvera.android.drawables;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class OpenRectDrawableBorder extends ShapeDrawable
{
    int _forecolor;
    int[] _bgcolor;
    int _borderWidth;
    int _leftBorder;
    int _topBorder;
    int _rightBorder;
    int _bottomBorder;
    float _topRadius;
    float _bottomRadius;
    float _leftRadius;
    float _rightRadius;
    float _radius;
    private int _forecolorClose;
    private int _orientation;
    private boolean _closed;

    public OpenRectDrawableBorder(Shape s, int orientation, int forecolor, int[] bgcolor, int borderWidth, boolean closed, int forecolorClose, float radius, int correct)
    {
        super(s);
        _orientation = orientation;
        _forecolor = forecolor;
        _forecolorClose = forecolorClose;
        _closed=closed;
        _bgcolor = bgcolor;
        _radius = radius;
        _borderWidth = borderWidth;
        _leftBorder = borderWidth;
        _topBorder = borderWidth;
        _rightBorder = borderWidth;
        _bottomBorder = borderWidth;
    }

    /**
     * For orientation 1 the bottom segment sits at the height plus ten border widths, below the
     * shape's own bottom edge. Example: height 40 and border 2 put it at y = 60, twenty pixels
     * past the shape.
     */
    private Path makeTabPath(float width, float height)
    {
        Path p=new Path();
        try
        {
            if (_orientation==1)
            {
                p.moveTo(0, 0);
                p.lineTo(0, _borderWidth * 10 + height);
                p.lineTo(width, _borderWidth * 10 + height);
                p.lineTo(width, 0);
            }
            else
            {
                // Here the top is drawn and the bottom is left open. The left side starts at the
                // shape's height, while the right side ends ten border widths lower.
                p.moveTo(0, height);
                p.lineTo(0,0);
                p.lineTo(width, 0);
                p.lineTo(width, _borderWidth * 10 + height);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return p;
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint)
    {
        Paint pt = new Paint();
        Rect rpad = new Rect();
        getPadding(rpad);
        float height = shape.getHeight();
        float width = shape.getWidth();
        Path path = makeTabPath(width, height);
        pt.setPathEffect(new CornerPathEffect(_radius));
        // The gradient is vertical, taken along the horizontal middle, from y = 0 to the height
        // plus the border width. Beyond that, CLAMP holds the last color, which covers the
        // extended part of the path.
        LinearGradient gradient = new LinearGradient(width/2, 0, width/2, _borderWidth + height, _bgcolor, null, Shader.TileMode.CLAMP);
        pt.setShader(gradient);
        pt.setAntiAlias(true);
        pt.setStyle(Style.FILL);
        // The open path is closed implicitly for the fill, so the whole frame interior gets the
        // gradient.
        canvas.drawPath(path, pt);
        // Clearing the shader lets the stroke use the plain fore color.
        pt.setShader(null);
        pt.setColor(_forecolor);
        pt.setStyle(Style.STROKE);
        pt.setStrokeWidth(_borderWidth);
        canvas.drawPath(path, pt);

        // Any exception from the closing line is silently dropped.
        try
        {
            if (_closed)
            {
                pt.setColor(_forecolorClose);
                pt.setStyle(Style.STROKE);
                pt.setStrokeWidth(_borderWidth);

                if (_orientation==1)
                    canvas.drawLine(0, 0, width, 0, pt);
                else
                    canvas.drawLine(0, height, width, height, pt);
            }
        }
        catch(Exception e) { }
    }
}
