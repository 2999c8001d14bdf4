/*
 * Holds one key's state in a DiskCache. For each of the cache's valueCount slots it records a
 * size, a committed file named "key.i" and a temporary file named "key.i.tmp" in the cache
 * directory.
 */
package app.diskcache;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.File;

public final class DiskCacheEntry {
    public final String key;

    public final long[] sizes;

    public boolean readable;

    public DiskLruCache.Editor currentEditor;

    /** The cache that this entry belongs to. */
    public final DiskCache cache;
    public final File[] cleanFiles;
    public final File[] dirtyFiles;

    public DiskCacheEntry(DiskCache cache, String key) {
        this.cache = cache;
        this.key = key;
        int valueCount = cache.valueCount;
        File directory = cache.directory;

        sizes = new long[valueCount];
        cleanFiles = new File[valueCount];
        dirtyFiles = new File[valueCount];

        // Reuse one builder for all file names.
        StringBuilder fileBuilder = new StringBuilder(key);
        fileBuilder.append('.');
        // truncateTo marks the end of "key.", so resetting to it after each slot removes both the
        // index and ".tmp". For example, key "abc" with i=2 yields "abc.2" and "abc.2.tmp".
        int truncateTo = fileBuilder.length();
        for (int i = 0; i < valueCount; i++) {
            fileBuilder.append(i);
            cleanFiles[i] = new File(directory, fileBuilder.toString());
            fileBuilder.append(".tmp");
            dirtyFiles[i] = new File(directory, fileBuilder.toString());
            fileBuilder.setLength(truncateTo);
        }
    }

    /**
     * Puts a space before each size, so sizes {10, 0} give " 10 0". When valueCount is 0 the
     * result is empty.
     */
    public final String getLengths() {
        StringBuilder result = new StringBuilder();
        for (long size : sizes) {
            result.append(' ').append(size);
        }
        return result.toString();
    }
}
