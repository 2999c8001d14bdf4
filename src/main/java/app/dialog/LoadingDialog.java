/*
 * Loading dialog showing a single message. newInstance stores the message in the arguments,
 * setUpViews reads it into the text view, and onCreateDialog installs BackKeyListener. The binding
 * exists only between onCreateView and onDestroyView.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.connection.ResultDispatcher;
import com.evmero.epc.remote.R;

/**
 * 加载中弹窗
 */
public class LoadingDialog extends BaseDialogFragment {

    public ResultDispatcher binding;

    public static LoadingDialog newInstance(String message) {
        LoadingDialog dialog = new LoadingDialog();
        Bundle args = new Bundle();
        args.putString("arg_message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public final void setUpViews() {
        String message = "";
        // The argument may be a String, shown as is, or an Integer string resource id. A value of
        // 0, any other type or a missing key leaves the text empty.
        if (getArguments() != null && getArguments().containsKey("arg_message")) {
            Object argument = getArguments().get("arg_message");
            if (argument instanceof Integer) {
                int resId = (int) argument;
                if (resId != 0) {
                    message = getString(resId);
                }
            } else if (argument instanceof String) {
                message = (String) argument;
            }
        }
        ((TextView) binding.target).setText(message);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back key events go to BackKeyListener, which consumes them, so pressing Back does not
        // close this dialog.
        dialog.setOnKeyListener(new BackKeyListener());
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_loading, container, false);
        int i = R.id.tv_loading_message;
        TextView messageText = (TextView) view.findViewById(i);
        if (messageText == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(i));
        }
        binding = new ResultDispatcher((LinearLayout) view, messageText);
        return (LinearLayout) view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }
}
