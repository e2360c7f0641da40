/*
 * Values are doubles in seconds. Touch x maps linearly onto the track between the thumb radii, and
 * the thumb nearest the press is the one moved until release. The listener hears onProgressBefore
 * on press, onProgressChanged on each move and onProgressAfter on release or cancel.
 */
package com.selbefen.go_play.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Range bar with two thumbs over a duration in seconds. Dragging a thumb reports the new range;
 * the thumbs never cross.
 */
public class SeekBarPressure extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Length of the bar in seconds; low and high stay within 0..duration.
     */
    private double duration;
    private double low;
    private double high;
    /**
     * Chosen on ACTION_DOWN and kept for the rest of the gesture.
     */
    private boolean draggingLow;
    private OnSeekBarChangeListener listener;

    public SeekBarPressure(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the length in seconds and selects all of it. */
    public void setDuration(int seconds) {
        duration = seconds;
        low = 0;
        high = seconds;
        invalidate();
    }

    /** Tells the bar that editing went on elsewhere (the name field); the range stays as it is. */
    public void setIscg(boolean iscg) {
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The thumb radius is half the view height, and the track is inset by one radius at each end
     * so the thumbs stay inside the view.
     */
    private float radius() {
        return getHeight() / 2f;
    }

    private float toX(double value) {
        // With width 220 and height 20, the radius is 10 and the track is 200; value 30 of
        // duration 60 maps to x = 10 + 200 * 0.5 = 110. A zero duration puts every value at the
        // left end.
        return (float) (radius() + (getWidth() - 2 * radius()) * (duration > 0 ? value / duration : 0));
    }

    private double toValue(float x) {
        // Inverse of toX, clamped to 0..duration, so a drag past either end pins the thumb there.
        double value = (x - radius()) / (getWidth() - 2 * radius()) * duration;
        return Math.max(0, Math.min(duration, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(radius() / 2);
        paint.setColor(0xFF888888);
        canvas.drawLine(radius(), y, getWidth() - radius(), y, paint);
        paint.setColor(0xFFFF8800);
        canvas.drawLine(toX(low), y, toX(high), y, paint);
        canvas.drawCircle(toX(low), y, radius(), paint);
        canvas.drawCircle(toX(high), y, radius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double value = toValue(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Ties go to low. With low = high = 10 and a press at 12, both distances are 2, so
                // low is dragged and stays capped at high.
                draggingLow = Math.abs(value - low) <= Math.abs(value - high);
                if (listener != null) {
                    listener.onProgressBefore();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggingLow) {
                    // Clamping against the other thumb keeps low <= high, so the thumbs can meet
                    // but never cross.
                    low = Math.min(value, high);
                } else {
                    high = Math.max(value, low);
                }
                invalidate();
                if (listener != null) {
                    listener.onProgressChanged(this, low, high);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onProgressAfter();
                }
                break;
        }
        // Always consumes the event so that later moves and the release reach this view.
        return true;
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(SeekBarPressure seekBar, double low, double high);

        void onProgressBefore();

        void onProgressAfter();
    }
}
