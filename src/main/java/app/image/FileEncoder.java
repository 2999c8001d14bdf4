/*
 * Contract for writing an object into a file under given options, reporting success as a boolean.
 */
package app.image;

import java.io.File;

public interface FileEncoder {

    boolean encode(Object obj, File file, Options options);

}
