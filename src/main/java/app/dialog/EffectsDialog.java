/*
 * Dialog that shows a grid of effects to choose from, with the host activity required to implement
 * EffectSelectedListener, held from attach to detach. onCreate reads the preselected position from
 * the arguments and onCreateView builds the binding. setUpViews sizes the grid, installs the
 * adapter and the click handlers. onStart stretches the window and registers GridColumnsListener
 * so the column count follows later layout changes, while EffectClickListener writes the adapter's
 * selectedIndex.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import app.device.adapter.EffectAdapter;
import app.tasks.MainThreadRunnable;
import binding.ActivityScanBinding;
import com.evmero.epc.remote.R;
import com.evmero.epc.remote.ui.DialogClickListener;

/**
 * 特效选择弹窗
 */
public class EffectsDialog extends BaseDialogFragment {

    public EffectSelectedListener listener;

    public EffectAdapter adapter;

    public ActivityScanBinding binding;

    public int selectedPos;

    /** One instance, so the root adds it once however often the dialog starts again. */
    public final GridColumnsListener columnsListener = new GridColumnsListener(this);

    /**
     * The column count uses the full display width minus a 10dp margin on each side, divided by an
     * 86dp cell, and is never below 3. At density 3 on a 1080px-wide display the cell is 258px and
     * the margins 60px, so (1080 - 60) / 258 = 3; at 2400px it gives 2340 / 258 = 9.
     */
    public static int calculateColumnCount(Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics windowMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(windowMetrics);
        int deltaWidth = windowMetrics.widthPixels;
        int itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, context.getResources().getDisplayMetrics());
        int gridMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()) * 2;
        return Math.max((deltaWidth - gridMargin) / itemWidth, 3);
    }

    @Override
    public final void onAttach( Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the callback throws at once.
        if (context instanceof EffectSelectedListener) {
            listener = (EffectSelectedListener) context;
        } else {
            throw new ClassCastException(context + " must implement OnEffectSelectedListener");
        }
    }

    @Override
    public final void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, or without the key, the selected position stays 0.
        if (getArguments() != null) {
            selectedPos = getArguments().getInt("arg_select_pos", 0);
        }
    }

    @Override
    public final void setUpViews() {
        // Relies on the binding created in onCreateView, and applies the same column rule
        // GridColumnsListener uses later.
        final int columnCount = calculateColumnCount(getActivity());
        ((GridView) binding.gridView).setNumColumns(columnCount);
        adapter = new EffectAdapter(getActivity(), selectedPos);
        ((GridView) binding.gridView).setAdapter(adapter);
        ((GridView) binding.gridView).setOnItemClickListener(new EffectClickListener(this));
        ((Button) binding.confirmButton).setOnClickListener(new DialogClickListener(2, this));

        ((GridView) binding.gridView).post(new MainThreadRunnable(11, this));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_effects, container, false);
        int id = R.id.btn_confirm_effect;
        // id is set before each required view is checked, so the exception names whichever one
        // came back null first.
        Button confirmButton = (Button) view.findViewById(R.id.btn_confirm_effect);
        if (confirmButton != null) {
            id = R.id.gv_effects;
            GridView gridView = (GridView) view.findViewById(R.id.gv_effects);
            if (gridView != null) {
                binding = new ActivityScanBinding((LinearLayout) view, confirmButton, gridView, 9);
                return (LinearLayout) view;
            }
        }
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Cleared so the dialog keeps no reference to a host it is no longer attached to.
        listener = null;
    }

    /**
     * Each start makes the window full width with wrap-content height, centred. It then registers
     * GridColumnsListener on the root so later layout changes, such as a new window width,
     * recompute the columns without recreating the dialog.
     */
    @Override
    public final void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);

            // 左右各留 16dp 边距
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            // Converted from dp so the margin has the same physical size on every density; at
            // density 3 it is 48px.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);
            window.getDecorView().setPadding(margin, 0, margin, 0);
        }

        binding.root.addOnLayoutChangeListener(columnsListener);
    }

}
