package io.garronex;

import android.graphics.ImageDecoder;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Test support (the host's image decoding): Robolectric's legacy ImageDecoder lacks SDK 35's form of
 * nCreate(FileDescriptor, ...), which ImageView.setImageURI reaches for a file; it goes to the older form.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class FileImageDecoder extends ShadowImageDecoder {
    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
        return ImageDecoder_nCreateFd(fd, src);
    }
}
