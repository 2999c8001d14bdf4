package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import comparator.SizeComparator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** File and toast helpers: reading and writing image files, copying a picked Uri to the cache, short toasts. */
public final class FileUtils {
    /** Orders the effect files so that each index matches its name in magic_name_array. */
    public static final SizeComparator lock = new SizeComparator(0);


    private FileUtils() {}

    public static String bytesToHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public static byte[] readFileBytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    public static boolean saveBitmap(String path, Bitmap bitmap) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            LogUtils.logException("FileUtils", "saveBitmap failed: " + path, e);
            return false;
        }
    }

    /** Copies the content behind uri into the app cache and returns the copy's path. */
    public static String copyUriToCache(Context context, Uri uri) throws IOException {
        File file = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return "";
            }
            Files.copy(in, file.toPath());
        }
        return file.getAbsolutePath();
    }

    public static void showToast(Context context, int resId) {
        showToastText(context, context.getString(resId));
    }

    public static void showToast(Context context, String text) {
        showToastText(context, text);
    }

    public static void showToastText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
