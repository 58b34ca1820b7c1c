// Stand-in for SimpleCropView (com.isseiaoki.simplecropview.CropRequest): cuts the frame out of the image the view
// shows (or, with none shown, out of the image at the source Uri).
package com.isseiaoki.simplecropview;

import android.graphics.Bitmap;
import android.net.Uri;

import com.isseiaoki.simplecropview.callback.CropCallback;

public class CropRequest {
    private final CropImageView view;
    private final Uri sourceUri;

    CropRequest(CropImageView view, Uri sourceUri) {
        this.view = view;
        this.sourceUri = sourceUri;
    }

    public void execute(CropCallback callback) {
        CropImageView.postToMain(() -> {
            Bitmap cropped;
            try {
                Bitmap image = view.getBitmap();
                if (image == null) {
                    if (sourceUri == null) {
                        throw new IllegalStateException("No image to crop");
                    }
                    image = CropImageView.decode(view.getContext(), sourceUri);
                }
                cropped = view.cropped(image);
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(cropped);
        });
    }
}
