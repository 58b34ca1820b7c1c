/*
 * Turns rows of a media Cursor into PhotosModel entries, either one per bucket when listing
 * folders or one per row when listing images, and appends them to the photos list that getData
 * returns. It records the chosen mode in the static dir flag, which all instances share. It also
 * keeps bucketIds across calls, so calling getData twice on one instance keeps adding to the same
 * lists and skips buckets already seen.
 */
package io.garronex.model;

import android.content.Context;
import android.database.Cursor;

import io.garronex.adapter.PhotoGalleryBucketListAdapter;

import java.util.ArrayList;
import java.util.List;

public class PhotosData {
    List<PhotosModel> photos = new ArrayList<>();
    public static boolean dir;
    private List<String> bucketIds = new ArrayList<String>();

    public List<PhotosModel> getData(Context context, boolean isDir, Cursor cursor) {
        PhotosData.dir = isDir;
        List<String> imagePaths = new ArrayList<>();
        String[] projection =
                PhotoGalleryBucketListAdapter.projections;
        // Iterates forward from the cursor's current position, so a cursor already moved past its
        // last row adds no entries. The cursor is not closed here.
        while (cursor.moveToNext()) {
            String imageName = cursor.getString(cursor.getColumnIndex(projection[4]));
            String folderName = cursor.getString(cursor.getColumnIndex(projection[2]));
            String bucketId = cursor.getString(cursor.getColumnIndex(projection[3]));
            String path = cursor.getString(cursor.getColumnIndex(projection[1]));
            if (isDir) {
                // one entry per bucket (folder)
                PhotosModel photosModel = new PhotosModel(bucketId, folderName, path, null, 0);
                if (!bucketIds.contains(bucketId)) {
                    photos.add(photosModel);
                    bucketIds.add(bucketId);
                }
            } else {
                PhotosModel photosModel = new PhotosModel(bucketId, folderName, path, imageName, 0);
                if (!imagePaths.contains(path)) {
                    photos.add(photosModel);
                }
            }
        }
        return photos;
    }

    public List<String> getBucketIds() {
        return bucketIds;
    }

    public List<PhotosModel> getPhotos() {
        return photos;
    }
}
