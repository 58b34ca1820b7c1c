// Stand-in for SimpleCropView (com.isseiaoki.simplecropview.SaveRequest): compresses the bitmap to the Uri given.
package com.isseiaoki.simplecropview;

import android.graphics.Bitmap;
import android.net.Uri;

import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.IOException;
import java.io.OutputStream;

public class SaveRequest {
    private final CropImageView view;
    private final Bitmap image;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    private int compressQuality = 100;

    SaveRequest(CropImageView view, Bitmap image) {
        this.view = view;
        this.image = image;
    }

    public SaveRequest compressFormat(Bitmap.CompressFormat format) {
        compressFormat = format;
        return this;
    }

    public SaveRequest compressQuality(int quality) {
        compressQuality = quality;
        return this;
    }

    public void execute(Uri saveUri, SaveCallback callback) {
        CropImageView.postToMain(() -> {
            try (OutputStream out = view.getContext().getContentResolver().openOutputStream(saveUri)) {
                if (out == null || !image.compress(compressFormat, compressQuality, out)) {
                    throw new IOException("Cannot write the image to " + saveUri);
                }
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(saveUri);
        });
    }
}
