/*
 * Draws the same folded-page shape and white fold triangle, but fills it with a page icon
 * stretched to the view's size. Both setters request a redraw, so changes show at once. Sizes come
 * from onMeasure and fold sizes from layout attributes.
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

public class FoldedPageView extends View {
    private int colorCode, parentWidth, parentHeight, foldStartAt, foldPatchStartAt;
    private Bitmap pageIcon;
    private BitmapShader fillBMPshader;

    public FoldedPageView(Context context) {
        super(context);
    }

    public FoldedPageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomView, 0, 0);
        try {
            colorCode = typedArray.getColor(0, Color.parseColor("#CC0000"));
            // Same styleable indices and defaults as the attribute constructor of CustomView:
            // color at 0, cut size at 2 and fold offset at 1.
            foldStartAt = typedArray.getInt(2, 30);
            foldPatchStartAt = typedArray.getInt(1, 10);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            typedArray.recycle();
        }
    }

    public FoldedPageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        setFocusable(true);
    }

    /**
     * Stores the custom fill color and calls invalidate. Super is not called, so the view's
     * standard background stays as it is.
     */
    @Override
    public void setBackgroundColor(int color) {
        this.colorCode = color;
        invalidate();
    }

    public void setPageIcon(Bitmap pageBitmap) {
        this.pageIcon = pageBitmap;
        invalidate();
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

        // The icon is stretched to exactly the measured width and height without filtering, so its
        // aspect ratio is not kept. A single REPEAT tile then covers the whole view.
        if (this.pageIcon != null) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(this.pageIcon, parentWidth, parentHeight, false);
            fillBMPshader = new BitmapShader(scaledBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            paint.setShader(fillBMPshader);
        }

        drawFoldedRectangle(canvas, paint, 0, 0, parentWidth, parentHeight, foldStartAt);

        Paint foldPaint = new Paint();
        foldPaint.setColor(Color.WHITE);
        foldPaint.setStyle(Paint.Style.FILL);

        // For a 120 px wide view with the defaults 30 and 10, the fold triangle starts at (120 -
        // 30 - 10, 10) = (80, 10).
        drawPageFold(canvas, foldPaint, parentWidth - foldStartAt - foldPatchStartAt,
                foldPatchStartAt, foldStartAt);

    }

    /**
     * Diamond centred on the given point; with size 20, its tips lie 10 px above, below, left and
     * right of the centre.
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
     * For a 120x150 view with fold 30, the outline's corners are (0,0), (90,0), (120,30),
     * (120,150) and (0,150).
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
     * Starting at (80, 10) with fold 30, the corners are (80,10), (110,40) and (80,40); the bottom
     * line uses a fixed 10, not startY.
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
