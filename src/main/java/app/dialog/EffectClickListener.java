/*
 * Item click handler for the effects grid. It records the tapped position as the adapter's
 * selected index, then notifies the adapter so the visible cells rebind against the new index;
 * nothing reaches the dialog's listener here.
 */
package app.dialog;

import android.view.View;
import android.widget.AdapterView;

import app.device.adapter.EffectAdapter;

public final class EffectClickListener implements AdapterView.OnItemClickListener {
    public final EffectsDialog dialog;

    public EffectClickListener(EffectsDialog effectsDialog) {
        this.dialog = effectsDialog;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        EffectAdapter effectAdapter = this.dialog.adapter;
        effectAdapter.selectedIndex = position;
        effectAdapter.notifyDataSetChanged();
    }
}
