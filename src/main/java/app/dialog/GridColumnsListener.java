/*
 * Keeps the effects grid's column count in step with the display width each time the dialog root
 * is laid out again.
 */
package app.dialog;

import android.view.View;
import android.widget.GridView;
import app.tasks.MainThreadRunnable;

public final class GridColumnsListener implements View.OnLayoutChangeListener {
    public final EffectsDialog dialog;

    public GridColumnsListener(EffectsDialog effectsDialog) {
        this.dialog = effectsDialog;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        EffectsDialog effectsDialog = this.dialog;
        int calculateColumnCount = EffectsDialog.calculateColumnCount(effectsDialog.getActivity());
        // Acts only when the recomputed count differs, so ordinary layout passes change nothing.
        // On a change it sets the new count, notifies the adapter so cells rebind, and posts the
        // same runnable the dialog posts after its first setup.
        if (((GridView) effectsDialog.binding.gridView).getNumColumns() != calculateColumnCount) {
            ((GridView) effectsDialog.binding.gridView).setNumColumns(calculateColumnCount);
            effectsDialog.adapter.notifyDataSetChanged();
            ((GridView) effectsDialog.binding.gridView).post(new MainThreadRunnable(11, effectsDialog));
        }
    }
}
