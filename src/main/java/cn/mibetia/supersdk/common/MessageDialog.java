/*
 * Builds an AlertDialog once and shows it on demand. Its single button is rewired after showing,
 * so the dialog closes before the caller's listener runs, and that listener receives the button
 * view.
 */
package cn.mibetia.supersdk.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog with a title, a message and one button. The button dismisses the dialog, then runs its
 * listener, if any.
 */
public class MessageDialog {

    private final AlertDialog dialog;

    /**
     * @param cancelable whether Back and a touch outside may close the dialog too (the agreement
     *                   text); the other form must be answered with its button
     */
    public MessageDialog(Context context, String title, String message, boolean cancelable,
            String buttonText, final View.OnClickListener listener) {
        // The builder gets a null button listener on purpose. The real handler is attached in
        // onShow, because getButton returns the button only once the dialog is showing.
        dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setCancelable(cancelable).setPositiveButton(buttonText, null).create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setOnShowListener(new android.content.DialogInterface.OnShowListener() {
            @Override
            public void onShow(android.content.DialogInterface d) {
                // Replacing the button's own click listener skips AlertDialog's automatic dismiss,
                // so the handler below must call dismiss itself.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                if (listener != null) {
                                    listener.onClick(v);
                                }
                            }
                        });
            }
        });
    }

    public MessageDialog(Context context, String title, String message, String buttonText,
            View.OnClickListener listener) {
        // The short form is never cancelable: Back and outside touches do nothing, and only the
        // button closes it.
        this(context, title, message, false, buttonText, listener);
    }

    public void show() {
        dialog.show();
    }
}
