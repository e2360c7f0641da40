/*
 * Inflates the loading layout, sets its message and wraps it in a dialog styled R.style.Dialog,
 * returned unshown for the caller to show and dismiss.
 */
package com.selbefen.go_play.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selbefen.go_play.R;

/** Modal spinner with a message, shown while a clip is encoded. */
public class LoadingDialog {
    public static Dialog createLoadingDialog(Context context, String message) {
        View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        ((TextView) view.findViewById(R.id.loading_message)).setText(message);
        Dialog dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(view);
        // Back cannot close it; only the caller's dismiss does.
        dialog.setCancelable(false);
        return dialog;
    }
}
