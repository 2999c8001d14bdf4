/*
 * Contract that first reports whether it handles a source under given options, then decodes it
 * into a Resource.
 */
package app.image;

import java.io.IOException;

import com.bumptech.glide.load.engine.Resource;

public interface ResourceDecoder {

    boolean handles(Object obj, Options options) throws IOException;

    Resource decode(Object obj, int i, int i2, Options options) throws IOException;

}
