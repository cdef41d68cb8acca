/*
 * Draws a tab outline. Its two ends run along one edge of the shape and its middle body drops to
 * the opposite edge, with the corners rounded by the radius. onDraw builds the path with
 * makeTabPath, fills it with a vertical gradient of the background colors, and strokes it in the
 * fore color at the border width. When the closed flag is set, it also draws a line along the
 * tab's open edge. Orientation 1 puts the open edge at the top; any other value mirrors the tab so
 * it opens at the bottom.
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

public class CornersDrawableBorder extends ShapeDrawable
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
    /**
     * Horizontal inset added to the radius to place the tab's inner sides; the constructor takes
     * it as an int and keeps it as a float.
     */
    private float _correct;

    public CornersDrawableBorder(Shape s, int orientation, int forecolor, int[] bgcolor, int borderWidth, boolean closed, int forecolorClose, float radius, int correct)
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
        _correct = correct;
    }

    /**
     * Traces six points and does not close the path, so the stretch between the two inner sides
     * along the open edge has no line; that is why onDraw may draw a separate closing line.
     * Example: width 100, radius 5 and correct 2 put the inner sides at x = 7 and x = 93, with
     * short flaps from 0 to 7 and from 93 to 100.
     */
    private Path makeTabPath(Shape shape) {
        Path p=new Path();
        try
        {
            if (_orientation==1)
            {
                p.moveTo(0, 0);
                p.lineTo(_radius + _correct, 0);
                p.lineTo(_radius + _correct, shape.getHeight());
                p.lineTo(shape.getWidth()- _radius - _correct, shape.getHeight());
                p.lineTo(shape.getWidth()- _radius - _correct, 0);
                p.lineTo(shape.getWidth(), 0);
            }
            else
            {
                // Any orientation other than 1 mirrors the points vertically, so the flaps lie on
                // the bottom edge and the body reaches up to the top.
                p.moveTo(0, shape.getHeight());
                p.lineTo(_radius + _correct, shape.getHeight());
                p.lineTo(_radius + _correct, 0);
                p.lineTo(shape.getWidth()- _radius - _correct, 0);
                p.lineTo(shape.getWidth()- _radius - _correct, shape.getHeight());
                p.lineTo(shape.getWidth(), shape.getHeight());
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
        Path path = makeTabPath(shape);
        float height = shape.getHeight();
        float width = shape.getWidth();
        // CornerPathEffect rounds every joint of the path, for both the fill and the stroke, using
        // the same radius that spaces the inner sides.
        pt.setPathEffect(new CornerPathEffect(_radius));
        // The gradient runs straight down from y = 0 to the height plus the border width. No
        // positions are passed, so the colors are spread evenly, and LinearGradient needs at least
        // two of them. CLAMP holds the end colors beyond that span.
        LinearGradient gradient = new LinearGradient(0, 0, 0, _borderWidth + height, _bgcolor, null, Shader.TileMode.CLAMP);
        pt.setShader(gradient);
        pt.setStyle(Style.FILL);
        // Filling an open path closes it implicitly from the last point back to the first, so the
        // fill covers the body between the inner sides.
        canvas.drawPath(path, pt);
        // The shader must be cleared before the stroke; otherwise the outline would be painted
        // with the gradient instead of the fore color.
        pt.setShader(null);
        pt.setColor(_forecolor);
        pt.setStyle(Style.STROKE);
        pt.setStrokeWidth(_borderWidth);
        canvas.drawPath(path, pt);

        try
        {
            // Exceptions from the closing line are swallowed, so a failure here leaves the tab
            // already drawn and reports nothing.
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
