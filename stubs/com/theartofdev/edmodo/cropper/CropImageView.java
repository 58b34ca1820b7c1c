// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper.CropImageView): a FrameLayout holding an
// ImageView and a crop window (the image less 10% on each side; with a fixed aspect ratio, the largest centred
// window of that ratio inside that area). Loading, rotating and cropping work on the bitmap for real; results
// are posted to the main looper.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends FrameLayout {
    public enum CropShape { RECTANGLE, OVAL }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;
        private final Uri uri;

        CropResult(Bitmap bitmap, Uri uri) {
            this.bitmap = bitmap;
            this.uri = uri;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        // The Uri the crop was saved to; null, as the crop is handed over as a bitmap.
        public Uri getUri() {
            return uri;
        }
    }

    private static final float WINDOW_PADDING = 0.1f;

    private final ImageView imageView;
    private final Paint windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Rect cropRect;
    private CropShape cropShape = CropShape.RECTANGLE;
    private boolean fixAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        windowPaint.setStyle(Paint.Style.STROKE);
        windowPaint.setColor(Color.WHITE);
        windowPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    /**
     * Android-Image-Cropper decodes in the background and reports to a listener; here decoding
     * runs on the main looper, and a failed read is only logged and an undecodable image ignored,
     * keeping the old image.
     */
    public void setImageUriAsync(Uri uri) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                Bitmap image = in == null ? null : BitmapFactory.decodeStream(in);
                if (image != null) {
                    setBitmap(image);
                }
            } catch (Exception e) {
                Log.e("CropImageView", "Failed to load " + uri, e);
            }
        });
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    public CropShape getCropShape() {
        return cropShape;
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        fixAspectRatio = true;
        resetCropRect();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        resetCropRect();
    }

    public void clearAspectRatio() {
        fixAspectRatio = false;
        aspectRatioX = 1;
        aspectRatioY = 1;
        resetCropRect();
    }

    public void resetCropRect() {
        if (bitmap == null) {
            cropRect = null;
        } else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float areaWidth = width * (1 - 2 * WINDOW_PADDING);
            float areaHeight = height * (1 - 2 * WINDOW_PADDING);
            if (fixAspectRatio) {
                float ratio = (float) aspectRatioX / aspectRatioY;
                if (areaWidth / areaHeight > ratio) {
                    areaWidth = areaHeight * ratio;
                } else {
                    areaHeight = areaWidth / ratio;
                }
            }
            int w = Math.max(1, Math.round(areaWidth));
            int h = Math.max(1, Math.round(areaHeight));
            int left = (width - w) / 2;
            int top = (height - h) / 2;
            cropRect = new Rect(left, top, left + w, top + h);
        }
        invalidate();
    }

    public void rotateImage(int degrees) {
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
        }
    }

    /**
     * Unlike the library's background crop, the bitmap is cut at once on the calling thread and
     * only the listener call is posted; with no image, nothing is posted.
     */
    public void getCroppedImageAsync() {
        if (bitmap == null) {
            return;
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (onCropImageCompleteListener != null) {
                onCropImageCompleteListener.onCropImageComplete(this, new CropResult(cropped, null));
            }
        });
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    private void setBitmap(Bitmap image) {
        bitmap = image;
        imageView.setImageBitmap(image);
        resetCropRect();
    }

    /**
     * The window is only drawn: with no touch handling it cannot be dragged or resized as in the
     * library, so every crop uses the rectangle from resetCropRect.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (cropRect != null) {
            RectF window = new RectF(cropRect);
            imageView.getImageMatrix().mapRect(window);
            window.offset(imageView.getLeft() + imageView.getPaddingLeft(), imageView.getTop() + imageView.getPaddingTop());
            if (cropShape == CropShape.OVAL) {
                canvas.drawOval(window, windowPaint);
            } else {
                canvas.drawRect(window, windowPaint);
            }
        }
    }
}
