/*
 * Extends RecyclerView so that one registered listener hears about scrolling. After each scroll
 * step it gets the child at index 0 together with that child's adapter position, and after each
 * scroll-state change it gets the new state. Nothing is reported while no listener is set.
 */
package com.selbefen.go_play.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal strip of video thumbnails. Reports the first visible item on every scroll and each
 * change of the scroll state.
 */
public class VideoThumbnailView extends RecyclerView {
    /**
     * There is room for one listener only: a later call to the setter replaces the earlier one,
     * and passing null turns reporting off.
     */
    private OnItemScrollChangeListener listener;

    public VideoThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemScrollChangeListener(OnItemScrollChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        View first = getChildAt(0);
        if (listener != null && first != null) {
            listener.onChange(first, getChildAdapterPosition(first));
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (listener != null) {
            listener.onChangeState(state);
        }
    }

    public interface OnItemScrollChangeListener {
        void onChange(View view, int position);

        void onChangeState(int recyclerViewState);
    }
}
