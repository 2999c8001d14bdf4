/*
 * DialogFragment base of the app's dialogs: subclasses inflate their layout in
 * onCreateView(inflater, container) and fill it in setUpViews once the view exists. uiHandler
 * lets other threads post view updates.
 */
package app.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment {
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    public void setUpViews() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpViews();
    }
}
