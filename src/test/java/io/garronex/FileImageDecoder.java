/*
 * A Robolectric shadow for ImageDecoder, active from SDK 28, adds the file-descriptor nCreate form
 * for SDK 34 and up. It wraps the descriptor in a stream and hands it, with an 8192-byte buffer,
 * to the stream decoder.
 */
package io.garronex;

import android.graphics.ImageDecoder;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Test support (the host's image decoding): Robolectric's legacy ImageDecoder lacks SDK 35's form of
 * nCreate(FileDescriptor, ...), which ImageView.setImageURI reaches for a file; it reads the file as a stream.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class FileImageDecoder extends ShadowImageDecoder {
    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], src);
    }
}
