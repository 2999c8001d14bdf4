/*
 * Send callback that carries a file name. Kind 0 is used by ImageListManager.requestImage: on
 * error it posts an ActionRunnable with code 11 and the file name, and it ignores success. Any
 * other kind deletes the cached copy of that file from the device folder while holding
 * ImageCache.fileLock and then posts a success toast. Its errors post a failure toast.
 */
package app.connection;

import android.content.Context;
import android.util.Log;

import app.tasks.ActionRunnable;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

public final class DeleteImageCallback implements SendCallback {
    public final int kind;
    public final ImageListManager manager;
    public final String fileName;

    public DeleteImageCallback(ImageListManager manager, String fileName, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.fileName = fileName;
    }

    @Override
    public final void onError(String message) {
        switch (this.kind) {
            case 0:
                final ImageListManager imageListManager = this.manager;
                imageListManager.handler.post(new ActionRunnable(this, 11, this.fileName));
                break;
            default:
                this.manager.handler.post(new DeleteResultToast(this, 1));
        }
    }

    @Override
    public final void onSuccess() {
        switch (this.kind) {
            case 0:
                break;
            default:
                final ImageListManager imageListManager = this.manager;
                final Context appContext = imageListManager.appContext;
                final String deviceName = imageListManager.device.name();
                File deviceCacheDir = ImageCache.getDeviceCacheDir(appContext, deviceName);
                File imageFile = new File(deviceCacheDir, fileName);
                // Without a device folder, names that escape it, missing files and directories are
                // not deleted, yet the success toast below is still posted.
                if (ImageCache.isInsideDir(deviceCacheDir, imageFile) && imageFile.exists() && imageFile.isFile()) {
                    final ReentrantLock fileLock = ImageCache.fileLock;
                    // The lock is shared with saveCacheImage, so this delete cannot run between
                    // the open and close of a write.
                    fileLock.lock();
                    try {
                        boolean deleted = imageFile.delete();
                        Log.d("ImageCacheManager", "deleteCacheImage: " + fileName + ", result: " + deleted);
                    } catch (SecurityException e) {
                        Log.e("ImageCacheManager", "deleteCacheImage: permission denied - " + fileName, e);
                    } finally {

                        fileLock.unlock();
                    }
                } else {
                    Log.d("ImageCacheManager", "deleteCacheImage: file not exist - " + fileName);
                }
                imageListManager.handler.post(new DeleteResultToast(this, 0));
        }
    }
}
