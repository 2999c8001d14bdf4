/*
 * Holds an effect tile's icon, name label and card views, kept as the tile's tag.
 */
package app.device.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

public final class EffectViewHolder {
    public ImageView iconView;
    public TextView nameView;
    public CardView cardView;
}
