/*
 * Dialog button handler whose action code picks the outcome. Codes 0 and 1 end the process at once
 * with System.exit(0), without finishing activities first. Code 2 and any other value just dismiss
 * the dialog that was clicked. No activity is held, so the same instance can serve any dialog.
 */
package com.evmero.epc.remote.ui;

import android.content.DialogInterface;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;

    public DialogActionListener(int i) {
        this.action = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (action) {
            case 0:
                System.exit(0);
                return;
            case 1:
                System.exit(0);
                return;
            case 2: {
                dialogInterface.dismiss();
                return;
            }
            default: {
                dialogInterface.dismiss();
                return;
            }
        }
    }
}
