/*
 * Opens the URI through the resolver and decodes it with BitmapFactory, as the platform's
 * getBitmap does.
 */
package stubs.host;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (Robolectric shadow) for the host's part of android.provider.MediaStore.Images.Media.getBitmap: Robolectric's
 * own shadow returns a blank 100x100 bitmap instead of the picture behind the URI. This does what the platform does:
 * it opens the URI through the content resolver and decodes the stream with BitmapFactory (real pixels in NATIVE
 * graphics mode).
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaStoreImagesMedia {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        InputStream input = cr.openInputStream(url);
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        input.close();
        return bitmap;
    }
}
