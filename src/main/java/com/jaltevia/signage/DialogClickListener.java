/*
 * Routes a dialog click to a static MainActivity handler and passes the dialog and index on
 * unchanged: kind 0 goes to the unpair confirmation, any other kind to the device menu.
 */
package com.jaltevia.signage;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public DialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                MainActivity.onUnpairConfirmed(activity, dialogInterface, i);
                break;
            default:
                MainActivity.onDeviceMenuItemClicked(activity, dialogInterface, i);
                break;
        }
    }
}
