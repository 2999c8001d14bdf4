/*
 * Key-bearing transformation that maps a Resource to another Resource within a Context.
 */
package app.image;

import android.content.Context;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;

public interface ResourceTransformer extends Key {
    Resource transform(Context context, Resource resource, int i, int i2);
}
