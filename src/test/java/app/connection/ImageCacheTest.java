/*
 * Tests ImageCache under Robolectric, using the application context so files go to the app's cache
 * area. One test saves a PNG and reads it back as a thumbnail. The other checks that saving and
 * folder lookup turn down path-escaping names, an empty body and an empty device name.
 */
package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    /**
     * Encodes a blank ARGB_8888 bitmap of the given size as PNG bytes, so the tests control the
     * source width that the thumbnail size is checked against.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void savedImageComesBackAsSampledThumbnail() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(ImageCache.saveCacheImage(context, "EPC-1", "a.png", png(800, 800)));
        Bitmap thumb = ImageCache.loadCacheThumbnail(context, "EPC-1", "a.png");
        assertNotNull(thumb);
        // The test expects the 800 px source to come back 200 px wide, a quarter of its width.
        assertEquals(200, thumb.getWidth());
    }

    @Test
    public void namesThatLeaveTheCacheFolderAreRefused() {
        Context context = RuntimeEnvironment.getApplication();
        // A device name containing ".." must give no folder at all, not a path outside the cache.
        assertNull(ImageCache.getDeviceCacheDir(context, "../x"));
        assertFalse(ImageCache.saveCacheImage(context, "EPC-1", "../../b.png", png(4, 4)));
        // An empty byte array is refused even though the device and file names are valid.
        assertFalse(ImageCache.saveCacheImage(context, "EPC-1", "c.png", new byte[0]));
        assertFalse(ImageCache.saveCacheImage(context, "", "no-folder.png", png(4, 4)));
        // With an empty device name nothing may be written, not even relative to the process
        // working directory, which is where a bare file name would land.
        assertFalse(new File("no-folder.png").exists());
    }
}
