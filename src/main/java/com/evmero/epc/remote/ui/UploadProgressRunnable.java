package com.evmero.epc.remote.ui;

import androidx.fragment.app.DialogFragment;

import app.binding.ActivityScanBinding;

public final class UploadProgressRunnable implements Runnable {

	public final ActivityScanBinding target;
	public final int kind;

	public UploadProgressRunnable(ActivityScanBinding activityScanBinding, int kind) {
		this.target = activityScanBinding;
		this.kind = kind;
	}

	@Override
	public final void run() {
		ActivityScanBinding target = this.target;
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
