/*
 * One image shown in the device's image grid: its file name on the device and the decoded bitmap.
 */
package com.evmero.epc.remote.bean;

import android.graphics.Bitmap;

public class ImageGridItem {
    public final String fileName;
    public final Bitmap bitmap;

    public ImageGridItem(String fileName, Bitmap bitmap) {
        this.fileName = fileName;
        this.bitmap = bitmap;
    }

    public String getFileName() {
        return fileName;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
