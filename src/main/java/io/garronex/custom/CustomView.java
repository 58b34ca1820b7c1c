/*
 * Draws a rectangle with its top-right corner cut off diagonally, like a page with a folded
 * corner, plus a white triangle inside that corner for the fold. The fill is a solid color or,
 * when a bitmap is set, that bitmap tiled. Sizes come from onMeasure and fold sizes from layout
 * attributes. colorCode and fillBMP are read afresh at each onDraw.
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
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import io.garronex.R;

public class CustomView extends View {
    /**
     * foldStartAt is the size of the cut corner in pixels; foldPatchStartAt moves the white fold
     * triangle in from the cut.
     */
    private int colorCode, parentWidth, parentHeight, foldStartAt, foldPatchStartAt;
    private boolean hasBitmap = false;
    private Bitmap fillBMP;
    private BitmapShader fillBMPshader;

    public CustomView(Context context) {
        super(context);
    }

    public CustomView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomView, 0, 0);
        try {
            // Indices 0, 2 and 1 of the CustomView styleable give the fill color, the cut size and
            // the fold offset, with defaults of a red, 30 and 10.
            colorCode = typedArray.getColor(0, Color.parseColor("#CC0000"));
            foldStartAt = typedArray.getInt(2, 30);
            foldPatchStartAt = typedArray.getInt(1, 10);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            typedArray.recycle();
        }
    }

    public CustomView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    private void initPaints() {
        setFocusable(true);
    }

    /**
     * Stores the color only for the custom fill and leaves the view's own background unchanged;
     * the color shows at the next onDraw.
     */
    @Override
    public void setBackgroundColor(int color) {
        this.colorCode = color;
    }

    public void setFillBMP(Bitmap fillBitmap) {
        this.fillBMP = fillBitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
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
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        if (this.fillBMP != null) {
            // The bitmap is tiled at its own size starting from the view's origin, not scaled to
            // fit the view.
            fillBMPshader = new BitmapShader(this.fillBMP, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            paint.setShader(fillBMPshader);
        }
        drawFoldedRectangle(canvas, paint, 0, 0, parentWidth, parentHeight, foldStartAt);

        Paint foldPaint = new Paint();
        foldPaint.setColor(Color.WHITE);
        foldPaint.setStyle(Paint.Style.FILL);

        // The fold triangle starts at x = width - cut - offset, y = offset; for a 200 px wide view
        // with the defaults 30 and 10, that is (160, 10).
        drawPageFold(canvas, foldPaint, parentWidth - foldStartAt - foldPatchStartAt, foldPatchStartAt, foldStartAt);
    }

    /**
     * Upward-pointing triangle with base and height of size, centred on the given point; half is
     * rounded down for odd sizes.
     */
    private void drawTriangle(Canvas canvas, Paint paint, int centerX, int centerY, int size) {
        int half = size / 2;
        Path path = new Path();
        Log.d("@PATH", "(" + centerX + "," + (centerY - half) + ")");
        path.moveTo((float) centerX, (float) (centerY - half));
        path.lineTo(centerX - half, (float) (centerY + half));
        path.lineTo(centerX + half, (float) (centerY + half));
        path.lineTo(centerX, (float) (centerY - half));
        path.close();

        canvas.drawPath(path, paint);
    }

    /**
     * Diamond whose two diagonals are both size long, centred on the given point.
     */
    private void drawRhombus(Canvas canvas, Paint paint, int centerX, int centerY, int size) {
        int half = size / 2;
        Path path = new Path();

        path.moveTo((float) centerX, (float) (centerY + half));
        path.lineTo(centerX - half, (float) centerY);
        path.lineTo((float) centerX, centerY - half);
        path.lineTo(centerX + half, (float) centerY);
        path.lineTo((float) centerX, centerY + half);
        path.close();

        canvas.drawPath(path, paint);
    }

    /**
     * Five-sided outline whose parentWidth and parentHeight act as absolute right and bottom
     * edges. For a 200x100 view with fold 30, the corners are (0,0), (170,0), (200,30), (200,100)
     * and (0,100).
     */
    private void drawFoldedRectangle(Canvas canvas, Paint paint, int startX, int startY, int parentWidth, int parentHeight, int foldSize) {
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(parentWidth - foldSize, startY);
        path.lineTo(parentWidth, foldSize);
        path.lineTo(parentWidth, parentHeight);
        path.lineTo(startX, parentHeight);
        path.lineTo(startX, startY);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Right triangle whose vertical leg runs at startX from startY down to y = foldSize + 10, with
     * its hypotenuse ending at x = foldSize + startX on that bottom line. From (160, 10) with fold
     * 30, the corners are (160,10), (190,40) and (160,40).
     */
    private void drawPageFold(Canvas canvas, Paint paint, int startX, int startY, int foldSize) {
        Path path = new Path();
        path.moveTo(startX, startY);

        path.lineTo(foldSize + startX, foldSize + 10);
        path.lineTo(startX, foldSize + 10);
        path.lineTo(startX, startY);
        path.close();
        canvas.drawPath(path, paint);
    }
}
