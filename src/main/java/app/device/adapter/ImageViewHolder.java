/*
 * Holds an image grid cell's picture, selection overlay and file-name label. ImageAdapter fills
 * these fields right after constructing it.
 */
package app.device.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ImageViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;
    public View overlayView;
    public TextView nameView;

    public ImageViewHolder(View itemView) {
        super(itemView);
    }
}
