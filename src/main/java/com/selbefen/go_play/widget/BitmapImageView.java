package com.selbefen.go_play.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Picture of a theme tile; a plain ImageView. */
public class BitmapImageView extends ImageView {
    public BitmapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
