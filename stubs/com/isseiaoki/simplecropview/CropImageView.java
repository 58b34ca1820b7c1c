// Stand-in for SimpleCropView (com.isseiaoki.simplecropview.CropImageView): an ImageView with a crop frame centred
// on the image (75% of the largest frame of the crop mode's ratio; the image's own ratio when no mode is set).
// load/crop/save really decode, cut and write the image; their callbacks are posted to the main looper.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {
    public enum CropMode {
        RATIO_16_9(16, 9), SQUARE(1, 1);

        final int ratioX;
        final int ratioY;

        CropMode(int ratioX, int ratioY) {
            this.ratioX = ratioX;
            this.ratioY = ratioY;
        }
    }

    public enum RotateDegrees {
        ROTATE_90D(90);

        final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    private static final float INITIAL_FRAME_SCALE = 0.75f;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CropMode cropMode;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public LoadRequest load(Uri sourceUri) {
        return new LoadRequest(this, sourceUri);
    }

    public CropRequest crop(Uri sourceUri) {
        return new CropRequest(this, sourceUri);
    }

    public SaveRequest save(Bitmap image) {
        return new SaveRequest(this, image);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        invalidate();
    }

    public void rotateImage(RotateDegrees degrees) {
        Bitmap image = getBitmap();
        if (image != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees.degrees);
            setImageBitmap(Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true));
        }
    }

    /**
     * SimpleCropView loads, crops and saves on a background thread; here the decoding, cutting and
     * writing themselves run on the main looper along with the callbacks.
     */
    static void postToMain(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    Bitmap cropped(Bitmap image) {
        Rect frame = frame(image.getWidth(), image.getHeight());
        return Bitmap.createBitmap(image, frame.left, frame.top, frame.width(), frame.height());
    }

    static Bitmap decode(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap image = in == null ? null : BitmapFactory.decodeStream(in);
            if (image == null) {
                throw new IOException("Cannot decode an image from " + uri);
            }
            return image;
        }
    }

    /**
     * The frame stays where this places it: with no touch handling, the user cannot move or resize
     * it as in SimpleCropView, so every crop cuts this centred rectangle.
     */
    private Rect frame(int width, int height) {
        float ratio = cropMode == null ? (float) width / height : (float) cropMode.ratioX / cropMode.ratioY;
        float frameWidth = width;
        float frameHeight = width / ratio;
        if (frameHeight > height) {
            frameHeight = height;
            frameWidth = height * ratio;
        }
        int w = Math.max(1, Math.round(frameWidth * INITIAL_FRAME_SCALE));
        int h = Math.max(1, Math.round(frameHeight * INITIAL_FRAME_SCALE));
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap image = getBitmap();
        if (image != null) {
            RectF frame = new RectF(frame(image.getWidth(), image.getHeight()));
            getImageMatrix().mapRect(frame);
            frame.offset(getPaddingLeft(), getPaddingTop());
            canvas.drawRect(frame, framePaint);
        }
    }
}
