// Stand-in for SimpleCropView (com.isseiaoki.simplecropview.LoadRequest): decodes the Uri into the view.
package com.isseiaoki.simplecropview;

import android.graphics.Bitmap;
import android.net.Uri;

import com.isseiaoki.simplecropview.callback.LoadCallback;

public class LoadRequest {
    private final CropImageView view;
    private final Uri sourceUri;

    LoadRequest(CropImageView view, Uri sourceUri) {
        this.view = view;
        this.sourceUri = sourceUri;
    }

    public void execute(LoadCallback callback) {
        CropImageView.postToMain(() -> {
            Bitmap image;
            try {
                image = CropImageView.decode(view.getContext(), sourceUri);
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            view.setImageBitmap(image);
            callback.onSuccess();
        });
    }
}
