/*
 * Builds a two-button alert dialog whose confirm and cancel clicks are passed to abstract hooks
 * that subclasses implement. A caller first passes the title and message to setDialogOptions, then
 * calls showDialog, which creates and shows the dialog and keeps it so that dismissDialog can
 * close it later.
 */
package com.raltania.meidaplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class NetWorkChangeDialog extends AlertDialog.Builder {

    private AlertDialog dialog;

    public NetWorkChangeDialog(Context context) {
        super(context);
    }

    /**
     * message[0] becomes the title and message[1] the body, so fewer than two strings throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setDialogOptions(String... message) {
        setTitle(message[0]);
        setMessage(message[1]);
        setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doConfirmed();
            }
        });
        setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doCanceled();
                // Cancel dismisses the dialog only after doCanceled returns.
                dialog.dismiss();
            }
        });
    }

    /**
     * override method use your logic in override method in this method
     */
    public abstract void doConfirmed();

    /**
     * override method use your logic in override method in this method
     */
    public abstract void doCanceled();
    
    public void showDialog(){
        // Each call creates a new dialog and replaces the stored one, so dismissDialog closes only
        // the most recent; before any showDialog it does nothing.
        dialog = create();
        dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
