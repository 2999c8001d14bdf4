/*
 * Stores and reads per-device image files on disk. getDeviceCacheDir resolves a
 * "device_image_cache/<deviceName>" folder under external app files or the internal cache and
 * creates it if needed. saveCacheImage writes raw bytes into that folder, and loadCacheThumbnail
 * decodes a downsampled bitmap from it and turns it upright using its EXIF orientation. Every path
 * built from a caller-supplied name is checked with isInsideDir, so a name that resolves outside
 * the folder is rejected. Writes hold the static fileLock, which DeleteImageCallback also takes
 * before deleting a cached file.
 */
package app.connection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ImageCache {

    /**
     * Process-wide lock shared by writes here and deletes in DeleteImageCallback; each holder
     * unlocks it in a finally block.
     */
    public static final ReentrantLock fileLock = new ReentrantLock();

    /**
     * Returns the per-device folder, creating it if missing. Returns null on a null context, an
     * empty name, a name that escapes the base folder, a failed mkdirs or a SecurityException.
     */
    public static File getDeviceCacheDir(Context context, String deviceName) {
        if (context == null) {
            Log.e("ImageCacheManager", "getDeviceCacheDir: context is null");
            return null;
        }
        if (TextUtils.isEmpty(deviceName)) {
            Log.e("ImageCacheManager", "getDeviceCacheDir: deviceName is empty");
            return null;
        }

        File deviceCacheDir;
        String storageState = Environment.getExternalStorageState();
        // External app storage is used only while it is mounted, so the same device name can map
        // to two different folders depending on storage state at call time.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            deviceCacheDir = new File(context.getExternalFilesDir(null), "device_image_cache");
        } else {
            deviceCacheDir = new File(context.getCacheDir(), "device_image_cache");
            Log.w("ImageCacheManager", "External storage unavailable, use internal cache dir: " + deviceCacheDir.getAbsolutePath());
        }
        File cacheDir = new File(deviceCacheDir, deviceName);
        // A name such as "../x" canonicalizes to a sibling of device_image_cache and is rejected
        // here before any folder is created.
        if (!isInsideDir(deviceCacheDir, cacheDir)) {
            Log.e("ImageCacheManager", "getDeviceCacheDir: invalid deviceName - " + deviceName);
            return null;
        }
        if (!cacheDir.exists()) {
            try {
                if (cacheDir.mkdirs()) {
                    return cacheDir;
                }
                Log.e("ImageCacheManager", "create device cache dir failed: " + cacheDir.getAbsolutePath());
                return null;
            } catch (SecurityException e) {
                Log.e("ImageCacheManager", "create dir permission denied: " + cacheDir.getAbsolutePath(), e);
                return null;
            }
        }
        return cacheDir;
    }

    /**
     * Returns null when either input is missing. Returns originalBitmap itself for normal
     * orientation, for orientations not listed (such as flips) and when EXIF cannot be read;
     * otherwise it returns a rotated copy. A 90 or 270 turn swaps the sides, so a 200x100 bitmap
     * comes back as 100x200.
     */
    public static Bitmap correctImageRotation(String filePath, Bitmap originalBitmap) {
        if (originalBitmap == null || TextUtils.isEmpty(filePath)) {
            return null;
        }

        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                default:
                    return originalBitmap;
            }

            // Passing true as the filter argument smooths the rotated pixels instead of sampling
            // nearest neighbours.
            Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                    originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
            // When a new bitmap was produced, the source is recycled, so callers must not touch
            // originalBitmap after this method returns.
            if (!rotatedBitmap.equals(originalBitmap)) {
                originalBitmap.recycle();
                return rotatedBitmap;
            }
            return rotatedBitmap;
        } catch (IOException e) {
            Log.e("ImageCacheManager", "correctImageRotation: failed - " + filePath, e);
            return originalBitmap;
        }
    }

    /**
     * Overwrites any existing file of the same name. Returns true only after both write and flush
     * succeed.
     */
    public static boolean saveCacheImage(Context context, String deviceName, String fileName, byte[] imageData) {
        if (imageData == null || imageData.length == 0) {
            Log.e("ImageCacheManager", "saveCacheImage: image data is empty");
            return false;
        }

        File cacheDir = getDeviceCacheDir(context, deviceName);
        File imageFile = new File(cacheDir, fileName);
        // Rejects a missing device folder, and file names such as "../../a.jpg" or "sub/../../a"
        // whose canonical path falls outside it.
        if (!isInsideDir(cacheDir, imageFile)) {
            Log.e("ImageCacheManager", "saveCacheImage: invalid file name - " + fileName);
            return false;
        }
        FileOutputStream fos = null;

        // The lock is taken before the stream opens and released in finally after close, so a
        // delete in DeleteImageCallback cannot run in the middle of the write.
        fileLock.lock();
        try {
            fos = new FileOutputStream(imageFile);
            fos.write(imageData);
            fos.flush();
            Log.d("ImageCacheManager", "saveCacheImage: success - " + imageFile.getAbsolutePath());
            return true;
        } catch (SecurityException e) {
            Log.e("ImageCacheManager", "saveCacheImage: permission denied - " + imageFile.getAbsolutePath(), e);
            return false;
        } catch (Exception e) {
            Log.e("ImageCacheManager", "saveCacheImage: failed - " + fileName, e);
            if (imageFile.exists()) {
                boolean deleted = imageFile.delete();
                Log.d("ImageCacheManager", "delete incomplete file: " + deleted);
            }
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("ImageCacheManager", "close output stream error", e);
                }
            }
            fileLock.unlock();
        }
    }

    /**
     * Returns null for an empty file name, an unusable folder, an escaping name, an undecodable
     * file or an out-of-memory error.
     */
    public static Bitmap loadCacheThumbnail(Context context, String deviceName, String fileName) {
        String imagePath;
        if (TextUtils.isEmpty(fileName)) {
            imagePath = null;
            Log.e("ImageCacheManager", "getCacheFilePath: fileName is empty");
        } else {
            File cacheDir = getDeviceCacheDir(context, deviceName);
            File imageFile = cacheDir != null ? new File(cacheDir, fileName) : null;
            imagePath = imageFile != null && isInsideDir(cacheDir, imageFile) ? imageFile.getAbsolutePath() : null;
        }

        if (TextUtils.isEmpty(imagePath)) {
            return null;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // This first pass reads only the header size into outWidth and outHeight without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            int targetThumbSize = 200;

            // sampleSize doubles while both half-dimensions divided by it stay at least 200. For
            // 1600x1200 the halves are 800x600: 1 passes, 2 passes (400x300), and 4 fails on
            // 600/4=150, so 1600x1200 decodes at 400x300. Images no larger than 200 on both sides
            // keep 1.
            int sampleSize = 1;
            if (originalWidth > targetThumbSize || originalHeight > targetThumbSize) {
                int halfWidth = originalWidth / 2;
                int halfHeight = originalHeight / 2;
                while ((halfWidth / sampleSize) >= targetThumbSize &&
                        (halfHeight / sampleSize) >= targetThumbSize) {
                    sampleSize *= 2;
                }
            }
            // If the header could not be read, outWidth and outHeight are -1, so the loop is
            // skipped and the sample size stays 1.
            options.inSampleSize = Math.max(sampleSize, 1);

            options.inJustDecodeBounds = false;
            // RGB_565 stores 2 bytes per pixel instead of 4 and drops the alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;

            Bitmap scaledBitmap = BitmapFactory.decodeFile(imagePath, options);
            // decodeFile returns null for data it cannot decode, and correctImageRotation then
            // returns null as well.
            return correctImageRotation(imagePath, scaledBitmap);
        } catch (OutOfMemoryError e) {
            Log.e("ImageCacheManager", "loadCacheThumbnail: OOM - " + fileName, e);
            System.gc();
            return null;
        } catch (Exception e) {
            Log.e("ImageCacheManager", "loadCacheThumbnail: failed - " + fileName, e);
            return null;
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks, and appends a separator so
     * "/cache/dev" does not match "/cache/device2". A file equal to the directory itself is
     * rejected. A null dir, like any IOException, counts as outside, so a missing folder never
     * resolves to the current working directory. DeleteImageCallback checks deletes with it too.
     */
    static boolean isInsideDir(File dir, File file) {
        if (dir == null) {
            return false;
        }
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
