/*
 * Shows selectable effect tiles for the files in the "magic/" asset folder. The constructor reads
 * display names from a string array and the file list from assets, and getView pairs a file with
 * the name at the same index. The tile at selectedIndex gets a blue rounded border and every other
 * tile gets a transparent foreground. Each icon is loaded as a bitmap from its asset path through
 * Glide, with IconTransform applied.
 */
package app.device.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;
import app.util.FileUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.evmero.epc.remote.R;

import java.io.IOException;
import java.util.Arrays;

public final class EffectAdapter extends BaseAdapter {
    public final Context context;
    public String assetDir;
    /**
     * effectNames and effectFiles are matched by index. The names array needs at least as many
     * entries as there are files, or getView throws ArrayIndexOutOfBoundsException.
     */
    public String[] effectNames;
    public String[] effectFiles;
    /**
     * This is read only in getView, so changing it takes effect only when tiles are bound again.
     */
    public int selectedIndex;

    public EffectAdapter(Context context, int selectedIndex) {
        this.context = context;
        this.selectedIndex = selectedIndex;

        // Only the asset listing throws IOException. If it fails, effectFiles stays null and
        // getCount reports 0, so no tiles are shown.
        try {
            this.assetDir = "magic/";

            // 获取特效名称
            String[] allNames = context.getResources().getStringArray(R.array.magic_name_array);
            this.effectNames = allNames;

            // 获取文件列表
            String[] allFiles = context.getAssets().list(assetDir);
            // Sorting with FileUtils.lock fixes which file sits at each index before it is paired
            // with effectNames.
            Arrays.sort(allFiles, FileUtils.lock);
            this.effectFiles = allFiles;

            Log.i("EffectAdapter", "allFiles=" + allFiles.length);
        } catch (IOException e) {
            Log.e("EffectAdapter", "EffectAdapter", e);
        }
    }

    @Override
    public int getCount() {
        return effectFiles == null ? 0 : effectFiles.length;
    }

    @Override
    public Object getItem(int position) {
        // This returns the asset file name, not the display name.
        return effectFiles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EffectViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.dialog_effects_item, parent, false);

            holder = new EffectViewHolder();
            holder.iconView = convertView.findViewById(R.id.iv_effect_icon);
            holder.nameView = convertView.findViewById(R.id.tv_effect_name);
            holder.cardView = convertView.findViewById(R.id.cv_effect_item);
            convertView.setTag(holder);
        } else {
            holder = (EffectViewHolder) convertView.getTag();
        }

        // 设置选中状态
        boolean isSelected = (position == selectedIndex);
        // Unselected tiles get a transparent foreground explicitly, so a recycled view does not
        // keep the blue border from an earlier position.
        Drawable foreground = isSelected ?
                ContextCompat.getDrawable(context, R.drawable.rounded_border_blue) :
                ContextCompat.getDrawable(context, android.R.color.transparent);
        holder.cardView.setForeground(foreground);

        // 加载图标
        String assetPath = "file:///android_asset/" + assetDir + effectFiles[position];
        DownsampleStrategy sampleStrategy = DownsampleStrategy.CENTER_INSIDE;
        Glide.with(context).asBitmap().load(assetPath).downsample(sampleStrategy)
                .transform(new CenterCrop()).into(holder.iconView);

        // 设置名称
        holder.nameView.setText(effectNames[position]);

        return convertView;
    }
}
