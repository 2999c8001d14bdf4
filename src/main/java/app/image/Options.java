/*
 * Map from Option to chosen value that answers lookups with fallback to each option's default and
 * feeds every stored entry into a disk-cache key digest.
 */
package app.image;

import java.security.MessageDigest;

import androidx.collection.ArrayMap;

import com.bumptech.glide.load.Key;

public final class Options implements Key {
    public final ArrayMap values = new ArrayMap();

    @Override
    public final void updateDiskCacheKey(MessageDigest messageDigest) {
        // Entries are fed in ArrayMap index order, and the digest depends on the order of update
        // calls.
        for (int i = 0; i < this.values.size(); i++) {
            Option option = (Option) this.values.keyAt(i);
            Object valueAt = this.values.valueAt(i);
            KeyUpdater keyUpdater = option.updater;
            // Key bytes are encoded once and cached on the Option itself, so every Options holding
            // that option reuses them.
            if (option.keyBytes == null) {
                option.keyBytes = option.key.getBytes(Key.CHARSET);
            }
            keyUpdater.update(option.keyBytes, valueAt, messageDigest);
        }
    }

    public final Object get(Option option) {
        // containsKey is checked first so an explicitly stored null is returned as null; only an
        // absent option falls back to option.value.
        return this.values.containsKey(option) ? this.values.getOrDefault(option, null) : option.value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Options) {
            return this.values.equals(((Options) obj).values);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.values.hashCode();
    }

    @Override
    public final String toString() {
        return "Options{values=" + this.values + '}';
    }
}
