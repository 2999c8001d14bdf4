/*
 * Binds ImageGridItem entries to grid cells. onCreateViewHolder inflates item_image and caches its
 * views. onBindViewHolder loads the item's bitmap through Glide, shows the file name, and shows
 * the overlay only when the position is in selectedPositions. Each cell's click goes to a kind-1
 * ItemClickListener, which toggles the position in the activity's set and writes that set back
 * here before asking for a rebind.
 */
package app.device.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.ImageGridItem;
import com.evmero.epc.remote.ui.DisplayImageActivity;
import com.evmero.epc.remote.ui.DisplayImageResultCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final DisplayImageActivity activity;
    public final List items;
    public final DisplayImageResultCallback fragment;
    /**
     * This field is not final because ItemClickListener replaces it with the activity's current
     * set after each toggle.
     */
    public Set selectedPositions;

    public ImageAdapter(DisplayImageActivity activity, ArrayList items, HashSet selectedPositions, DisplayImageResultCallback fragment) {
        this.activity = activity;
        this.items = items;
        this.selectedPositions = selectedPositions;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder always builds an ImageViewHolder, so this cast holds for holders
        // created by this adapter.
        ImageViewHolder viewHolder = (ImageViewHolder) holder;
        ImageGridItem item = (ImageGridItem) this.items.get(position);

        Glide.with(this.activity)
                .load(item.getBitmap())
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(viewHolder.imageView);

        viewHolder.nameView.setText(item.getFileName());

        // 更新选中状态显示
        boolean isSelected = this.selectedPositions.contains(position);
        viewHolder.overlayView.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        // A new listener is created on each bind so that recycled cells toggle their current
        // position.
        viewHolder.itemView.setOnClickListener(new ItemClickListener(position, 1, this));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_image, parent, false);

        ImageViewHolder viewHolder = new ImageViewHolder(view);
        viewHolder.imageView = view.findViewById(R.id.iv_image);
        viewHolder.overlayView = view.findViewById(R.id.iv_selection_overlay);
        viewHolder.nameView = view.findViewById(R.id.tv_filename);

        return viewHolder;
    }
}
