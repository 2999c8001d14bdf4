/*
 * Named setting with a default value and a KeyUpdater that folds the chosen value into a cache-key
 * digest; two options are told apart only by their key string.
 */
package app.image;

import android.text.TextUtils;


public final class Option {

    public static final KeyUpdater CACHE = (keyBytes, value, messageDigest) -> { };
    public final String key;
    public final Object value;
    public final KeyUpdater updater;
    /**
     * Filled lazily by Options.updateDiskCacheKey with the key encoded in Key.CHARSET; volatile so
     * bytes written by one thread are seen by others.
     */
    public volatile byte[] keyBytes;

    public Option(String str, Object obj, KeyUpdater keyUpdater) {
        // The key is the sole identity for equals and hashCode, so null or empty keys are refused.
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException("Must not be null or empty");
        }
        this.key = str;
        this.value = obj;
        this.updater = keyUpdater;
    }

    public static Option of(Object obj, String str) {
        // The shared CACHE object serves as the KeyUpdater for every option built this way.
        return new Option(str, obj, CACHE);
    }

    @Override
    public final boolean equals(Object obj) {
        // Equal keys mean equal options even when their defaults or updaters differ.
        if (obj instanceof Option) {
            return this.key.equals(((Option) obj).key);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public final String toString() {
        return "Option{key='" + this.key + "'}";
    }
}
