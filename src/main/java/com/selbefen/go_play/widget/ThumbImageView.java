/*
 * Reports its measured size to an optional listener after each measure pass, so callers can size
 * content such as thumbnails to the view's real dimensions.
 */
package com.selbefen.go_play.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ThumbImageView extends ImageView{
    /**
     * Stays null until a listener is set; while it is null, measuring gives no callback.
     */
    private OnMeasureListener onMeasureListener;
    public void setOnMeasureListener(OnMeasureListener onMeasureListener) {
        this.onMeasureListener = onMeasureListener;
    }

    public ThumbImageView(Context context) {
        super(context);
    }

    public ThumbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measure must run first so that getMeasuredWidth and getMeasuredHeight hold
        // this pass's results. Since onMeasure can run several times per layout, the listener may
        // be called repeatedly.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(onMeasureListener!=null){
            onMeasureListener.onMeasureSize(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    public static  interface OnMeasureListener{
        void onMeasureSize(int width, int height);
    }
}
