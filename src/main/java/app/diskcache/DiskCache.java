/*
 * The cache directory and the number of files per entry that a DiskCacheEntry names its clean and
 * dirty files from.
 */
package app.diskcache;

import java.io.File;

public final class DiskCache {
    public final File directory;
    public final int valueCount;

    public DiskCache(File directory, int valueCount) {
        this.directory = directory;
        this.valueCount = valueCount;
    }
}
