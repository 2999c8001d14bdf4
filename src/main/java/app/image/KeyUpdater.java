/*
 * Callback that feeds an option's key bytes and its value into a message digest.
 */
package app.image;

import java.security.MessageDigest;

public interface KeyUpdater {

    void update(byte[] key, Object value, MessageDigest messageDigest);

}
