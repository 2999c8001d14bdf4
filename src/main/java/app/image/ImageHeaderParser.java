/*
 * Contract for inspecting an image header, from either an InputStream or a ByteBuffer, to learn
 * the image type, its orientation and whether it has an alpha channel.
 */
package app.image;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public interface ImageHeaderParser {

    ImageType getType(InputStream inputStream) throws IOException;

    ImageType getType(ByteBuffer byteBuffer) throws IOException;

    /**
     * Orientation and alpha queries also take an ArrayPool, which the type queries do not.
     */
    int getOrientation(InputStream inputStream, ArrayPool arrayPool) throws IOException;

    int getOrientation(ByteBuffer byteBuffer, ArrayPool arrayPool) throws IOException;

    boolean hasAlpha(InputStream inputStream, ArrayPool arrayPool) throws IOException;

    boolean hasAlpha(ByteBuffer byteBuffer, ArrayPool arrayPool) throws IOException;

}
