/*
 * Draws a filled shape, sized to the space the parent offers, whose top-left corner alone is
 * rounded. It is filled either with a solid color or with a channel icon bitmap. Layout attributes
 * supply the corner radius and the color, and setters can replace them later. onMeasure caches the
 * offered width and height, and onDraw uses those cached values both to fit the bitmap and to
 * build the outline through RoundedRect.
 */
package io.garronex.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import io.garronex.R;

public class ChannelIconView extends View {
    /**
     * round is the corner radius in pixels; parentWidth and parentHeight hold the last sizes taken
     * from the measure specs.
     */
    private int colorCode, parentWidth, parentHeight, round;
    private Bitmap channelIcon;
    private BitmapShader bitmapShader;

    public ChannelIconView(Context context) {
        super(context);
    }

    public ChannelIconView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomView, 0, 0);
        try {
            // Index 1 of the CustomView styleable gives the radius, defaulting to 54; index 0
            // gives the fill color, defaulting to a red.
            round = typedArray.getInt(1, 54);
            colorCode = typedArray.getColor(0, Color.parseColor("#CC0000"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            typedArray.recycle();
        }
    }

    public ChannelIconView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    private void initPaints() {
        setFocusable(true);
    }

    /**
     * Neither this setter nor setChannelIcon triggers a redraw; the new value is used at the next
     * onDraw.
     */
    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }

    public void setChannelIcon(Bitmap channelIcon) {
        this.channelIcon = channelIcon;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizes are taken from the specs whatever their mode, so the cached size is the full
        // space offered by the parent.
        this.parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(parentWidth, parentHeight);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);
        Paint paint = new Paint();
        paint.setColor(colorCode);
        paint.setStyle(Paint.Style.FILL);
        paint.setDither(true);
        paint.setAntiAlias(true);

        if (this.channelIcon != null) {
            // With a shader set, the paint color contributes only its alpha, so opaque black keeps
            // the bitmap fully opaque.
            paint.setColor(Color.BLACK);

            Bitmap scaledBMP = resizeBitmap(this.channelIcon, parentWidth, parentHeight);
            // CLAMP repeats the bitmap's edge pixels past its bounds: if the resized icon is
            // narrower or shorter than the view, its last column or row is stretched over the
            // rest.
            bitmapShader = new BitmapShader(scaledBMP, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            paint.setShader(bitmapShader);
        }
        drawTopLeftRoundedSquare(canvas, paint, parentWidth, parentHeight);
    }

    /**
     * Fits the bitmap inside the wanted box while keeping its aspect ratio. For a 400x200 bitmap
     * in a 100x100 box, wantedHeight becomes 200 / (400 / 100) = 50, giving 100x50. A square
     * bitmap takes the box size unchanged.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // keep the aspect ratio by shrinking the shorter side
        if (width > height) {
            wantedHeight = (int) (height / ((float) width / wantedWidth));
        } else if (height > width) {
            wantedWidth = (int) (width / ((float) height / wantedHeight));
        }
        return Bitmap.createScaledBitmap(bitmap, wantedWidth, wantedHeight, true);
    }

    /**
     * Scales to the box's height when the box is wider than tall, otherwise to its width, keeping
     * the bitmap's ratio. For a 200x100 box and a 300x300 bitmap, ratioMax is 2, so finalWidth =
     * 100 * 1 = 100 and the result is 100x100. For a 100x200 box and a 400x200 bitmap, finalHeight
     * = 100 / 2 = 50. A zero or negative box returns the bitmap unchanged.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > 1) {
                finalWidth = (int) ((float) maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float) maxWidth / ratioBitmap);
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
            return bitmap;
        } else {
            return bitmap;
        }
    }

    private void drawTopLeftRoundedSquare(Canvas canvas, Paint paint, int parentWidth, int parentHeight) {
        int x = 0;
        int y = 0;

        // Only the top-left flag is true, so the other three corners stay square.
        canvas.drawPath(RoundedRect(x, y, parentWidth, parentHeight,
                round, round, true, false, false, false), paint);
    }

    /**
     * Builds a closed rectangle outline in which each corner is either a quadratic curve, with its
     * control point at the square corner, or two straight segments through that corner. Radii are
     * clamped to at least zero and at most half the width or height, so curves never overlap. For
     * example, a 200x100 rectangle with radius 54 keeps rx at 54 but drops ry to 50, leaving
     * widthMinusCorners 92 and heightMinusCorners 0.
     */
    public Path RoundedRect(float left, float top, float right, float bottom, float rx, float ry,
                            boolean _tl, boolean _tr, boolean _br, boolean _bl) {
        Path path = new Path();
        if (rx < 0) {
            rx = 0;
        }
        if (ry < 0) {
            ry = 0;
        }
        float width = right - left;
        float height = bottom - top;
        if (rx > width / 2) {
            rx = width / 2;
        }
        if (ry > height / 2) {
            ry = height / 2;
        }
        float widthMinusCorners = (width - (2 * rx));
        float heightMinusCorners = (height - (2 * ry));

        // Starts on the right edge one radius below the top and runs counterclockwise: top-right
        // corner, top edge, top-left corner, left edge, bottom-left corner, bottom edge,
        // bottom-right corner, then back up the right edge.
        path.moveTo(right, top + ry);
        if (_tr)
            path.rQuadTo(0, -ry, -rx, -ry);//top-right corner
        else {
            path.rLineTo(0, -ry);
            path.rLineTo(-rx, 0);
        }
        path.rLineTo(-widthMinusCorners, 0);

        if (_tl)
            path.rQuadTo(-rx, 0, -rx, ry); //top-left corner
        else {
            path.rLineTo(-rx, 0);
            path.rLineTo(0, ry);
        }


        path.rLineTo(0, heightMinusCorners);

        if (_bl)
            path.rQuadTo(0, ry, rx, ry);//bottom-left corner
        else {
            path.rLineTo(0, ry);
            path.rLineTo(rx, 0);
        }

        path.rLineTo(widthMinusCorners, 0);
        if (_br)
            path.rQuadTo(rx, 0, rx, -ry); //bottom-right corner
        else {
            path.rLineTo(rx, 0);
            path.rLineTo(0, -ry);
        }

        path.rLineTo(0, -heightMinusCorners);

        path.close();

        return path;
    }

}
