/*
 * Dialog that sets the layout given at construction in onCreate, which runs on the first show();
 * callers such as SelectPicPopupWindow therefore look up its views only after calling show().
 */
package com.selbefen.go_play.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class ShowDialog extends Dialog {

    Context context;
    int resource;

    public ShowDialog(Context context,int resource) {
        super(context);

        this.context = context;
        this.resource = resource;
    }

    public ShowDialog(Context context, int style, int resource) {
        super(context, style);

        this.context = context;
        this.resource = resource;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(resource);
    }
}
