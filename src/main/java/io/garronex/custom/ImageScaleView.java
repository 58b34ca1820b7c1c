/*
 * Scales the drawable so it covers the view whenever the view is larger than the image in either
 * dimension. It then centres the image horizontally and pins it to the top or bottom edge, so only
 * that part of an oversize image shows. The matrix is recomputed in setFrame each time the view's
 * bounds are set. A layout attribute chooses which edge the image is pinned to.
 */
package io.garronex.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import io.garronex.R;

/**
 * To show first part of the image in Zoomed View
 */

public class ImageScaleView extends ImageView {

    public ImageScaleView(Context context) {
        this(context, null);
    }

    public ImageScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Field initializers run before the constructor body, so this default holds unless the
     * attribute read below replaces it.
     */
    private MatrixCropType mMatrixType = MatrixCropType.TOP_CENTER;

    public ImageScaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageScaleView, 0, 0);
            try {
                // Index 0 of the ImageScaleView styleable: 0 selects top and 1 selects bottom, and
                // any other value falls back to top through fromValue.
                mMatrixType = MatrixCropType.fromValue(typedArray.getInteger(0, 0));
            } finally {
                typedArray.recycle();
            }
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (getDrawable() != null) {
            float frameWidth = r - l;
            float frameHeight = b - t;

            float drawableWidth = getDrawable().getIntrinsicWidth();
            float drawableHeight = getDrawable().getIntrinsicHeight();

            float scale;

            // The image is only ever enlarged; a drawable at least as big as the frame in both
            // dimensions keeps scale 1. A 300x200 frame with a 100x100 drawable gives scale max(3,
            // 2) = 3, making the image 300x300.
            if (frameWidth > drawableWidth || frameHeight > drawableHeight) {
                scale = Math.max(frameWidth / drawableWidth, frameHeight / drawableHeight);
            } else {
                scale = 1.0f;
            }

            float scaledWidth = drawableWidth * scale;
            float scaledHeight = drawableHeight * scale;

            Matrix matrix = getImageMatrix();
            matrix.setScale(scale, scale, 0, 0);

            switch (mMatrixType) {
                case TOP_CENTER:
                    matrix.postTranslate((frameWidth - scaledWidth) / 2, 0);
                    break;
                case BOTTOM_CENTER:
                    // For that 300x300 image in a 200 px tall frame, the y shift is 200 - 300 =
                    // -100, so the bottom 200 px show; TOP_CENTER keeps y at 0 and shows the top.
                    matrix.postTranslate((frameWidth - scaledWidth) / 2, frameHeight - scaledHeight);
                    break;
            }

            setImageMatrix(matrix);
        }

        // The matrix is already set when the new frame is passed on to ImageView.
        return super.setFrame(l, t, r, b);
    }

    private enum MatrixCropType {
        TOP_CENTER(0),
        BOTTOM_CENTER(1);

        private int mValue;

        MatrixCropType(int value) {
            mValue = value;
        }

        public static MatrixCropType fromValue(int value) {
            for (MatrixCropType type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }

            return TOP_CENTER;
        }
    }
}
