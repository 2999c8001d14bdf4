package com.evmero.epc.remote.ui;

import androidx.fragment.app.DialogFragment;

import app.connection.SendResultCallback;

public final class UploadProgressRunnable implements Runnable {

	public final SendResultCallback target;
	public final int kind;

	public UploadProgressRunnable(SendResultCallback callback, int kind) {
		this.target = callback;
		this.kind = kind;
	}

	@Override
	public final void run() {
		switch (this.kind) {
            case 0: {
                DisplayImageActivity activity = (DisplayImageActivity) target.activity;
                DialogFragment uploadDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UploadProgressDialog");
                // When the lookup yields null, nothing is done, so running this with no dialog
                // attached is harmless.
                if (uploadDialog != null) {
                    uploadDialog.dismiss();
                }
                break;
            }
            default:
                target.execute();
                break;
        }
	}

}
