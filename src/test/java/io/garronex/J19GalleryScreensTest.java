package io.garronex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J19's photo gallery as a user sees it: the bucket grid, a bucket's photos, the caption panel (no decoder shadow, for real pictures). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class J19GalleryScreensTest {

    @Test
    public void theGalleryShowsBucketsPhotosAndTheCaptionPanel() throws Exception {
        TestBackend.reset();
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/beach.png");
        f.getParentFile().mkdirs();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0xFB8C00));
        g.fillRect(0, 0, 320, 200);
        g.dispose();
        javax.imageio.ImageIO.write(img, "png", f);
        DeviceContent.cameraPhoto(f);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoGalleryActivity.class).putExtra("title", "Bob");
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup().get();
        RecyclerView buckets = gallery.findViewById(R.id.gridGallery);
        for (int i = 0; i < 500 && buckets.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10); // the gallery's loader reads the media on a background thread
            TestBackend.idle();
        }
        View bucket = OnScreen.row(buckets, 0);
        for (int i = 0; i < 300 && ((android.widget.ImageView) bucket.findViewById(R.id.gv_image)).getDrawable() == null; i++) {
            Thread.sleep(10); // the bucket's picture is decoded on a background thread
            OnScreen.frames();
        }
        assertEquals("Camera", ((TextView) bucket.findViewById(R.id.gv_title)).getText().toString());
        Screens.shot(gallery, "photo_gallery_buckets");

        bucket.performClick();
        OnScreen.row(gallery.findViewById(R.id.gridGalleryBucketItems), 0).findViewById(R.id.imgGalleryThumb).performClick();
        assertEquals("1 selected", ((TextView) gallery.findViewById(R.id.labelSelectImages)).getText().toString());
        OnScreen.frames();
        Screens.shot(gallery, "photo_gallery_bucket_photos");

        gallery.findViewById(R.id.btnGoWithSelectedGalleryImages).performClick();
        OnScreen.frames();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.panelImageEditor).getVisibility());
        Screens.shot(gallery, "photo_gallery_editor");

        gallery.findViewById(R.id.btnCropImage).performClick();
        OnScreen.frames();
        Screens.shot(gallery, "photo_gallery_crop");
    }
}
