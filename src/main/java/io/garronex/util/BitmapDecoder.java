/*
 * Decodes an image file at a reduced power-of-two sample size: a bounds-only decode fills
 * outHeight and outWidth, calculateSampleSize turns them into inSampleSize, and a second decode
 * loads only the scaled pixels.
 */
package io.garronex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder
{

    public static Bitmap decodeBitmapFromFile(String path, int reqHeight, int reqWidth) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateSampleSize(options, reqHeight, reqWidth);

        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);

    }

    public static int calculateSampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Doubling stops once either half-dimension would no longer exceed its request. For a
            // 3000x4000 image and a 500x500 request, the halves are 1500x2000, so the factor goes
            // to 2, then 4, and stops because 1500/4=375 is not above 500; the decode comes out
            // 750x1000.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;

    }

}
