// Stand-in for Jay-Goo RangeSeekBar 3.x (com.jaygoo.widget), which no registry serves.
// Written from this project's callers (only the members they use); not the library's source.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A single-thumb seek bar holding a float value between a minimum and a maximum (0..1 until
 * setRange is called; it reads no XML attributes). It draws a track, the filled part up to the
 * value, and a round thumb. Dragging moves the value and tells the listener with isFromUser=true;
 * lifting the finger reports the final value with isFromUser=false; setProgress reports with false.
 * Values outside the range are clamped to it.
 */
public class RangeSeekBar extends View {

    /**
     * The range defaults to 0..1 here, and max falls back to 1 when android:max is absent; the
     * library's rsb_min and rsb_max default to 0 and 100.
     */
    private float minProgress = 0f;
    private float maxProgress = 1f;
    private final SeekBarState leftState = new SeekBarState();
    private OnRangeChangedListener listener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float trackWidth;
    private final int defaultLength;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackWidth = 4 * density;
        defaultLength = (int) (160 * density);
        // Colors, track width and thumb size are fixed here, while the library reads them from its
        // rsb_ attributes.
        trackPaint.setColor(0xFFD7D7D7);
        trackPaint.setStrokeWidth(trackWidth);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF8A6BFF);
        progressPaint.setStrokeWidth(trackWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setColor(0xFFFFFFFF);
        thumbBorderPaint.setColor(0xFF8A6BFF);
        thumbBorderPaint.setStyle(Paint.Style.STROKE);
        thumbBorderPaint.setStrokeWidth(density);
        if (attrs != null) {
            // The range a layout gives (the library's own rsb_min / rsb_max) comes as android:min / android:max.
            String android = "http://schemas.android.com/apk/res/android";
            minProgress = attrs.getAttributeIntValue(android, "min", 0);
            maxProgress = attrs.getAttributeIntValue(android, "max", 1);
        }
        leftState.value = minProgress;
    }

    /** True for the vertical variant (minimum at the bottom). */
    protected boolean isVertical() {
        return false;
    }

    public void setRange(float min, float max) {
        minProgress = min;
        maxProgress = max;
        leftState.value = clamp(leftState.value);
        invalidate();
    }

    /** minInterval is the least gap between two thumbs; this bar has one thumb, so it has no effect. */
    public void setRange(float min, float max, float minInterval) {
        setRange(min, max);
    }

    public float getMinProgress() {
        return minProgress;
    }

    public float getMaxProgress() {
        return maxProgress;
    }

    public void setProgress(float value) {
        leftState.value = clamp(value);
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, leftState.value, leftState.value, false);
        }
    }

    public SeekBarState[] getRangeSeekBarState() {
        // This returns the live state, so writing its value moves the thumb without a redraw or
        // callback; the library returns two new states, one for the left thumb and one for the
        // right.
        return new SeekBarState[]{leftState};
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    private float clamp(float value) {
        if (value < minProgress) {
            return minProgress;
        }
        if (value > maxProgress) {
            return maxProgress;
        }
        return value;
    }

    private float fraction() {
        float span = maxProgress - minProgress;
        return span <= 0 ? 0f : (leftState.value - minProgress) / span;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int thickness = (int) (2 * thumbRadius) + getPaddingLeft() + getPaddingRight();
        if (isVertical()) {
            setMeasuredDimension(resolveSize(thickness, widthMeasureSpec),
                    resolveSize(defaultLength, heightMeasureSpec));
        } else {
            thickness = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(resolveSize(defaultLength, widthMeasureSpec),
                    resolveSize(thickness, heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float f = fraction();
        if (isVertical()) {
            float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
            float bottom = getHeight() - getPaddingBottom() - thumbRadius;
            float top = getPaddingTop() + thumbRadius;
            float y = bottom - f * (bottom - top);
            canvas.drawLine(x, top, x, bottom, trackPaint);
            canvas.drawLine(x, y, x, bottom, progressPaint);
            canvas.drawCircle(x, y, thumbRadius - 1, thumbPaint);
            canvas.drawCircle(x, y, thumbRadius - 1, thumbBorderPaint);
        } else {
            float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
            float left = getPaddingLeft() + thumbRadius;
            float right = getWidth() - getPaddingRight() - thumbRadius;
            float x = left + f * (right - left);
            canvas.drawLine(left, y, right, y, trackPaint);
            canvas.drawLine(left, y, x, y, progressPaint);
            canvas.drawCircle(x, y, thumbRadius - 1, thumbPaint);
            canvas.drawCircle(x, y, thumbRadius - 1, thumbBorderPaint);
        }
    }

    /** The value under a touch point. */
    private float valueAt(MotionEvent event) {
        float f;
        if (isVertical()) {
            float bottom = getHeight() - getPaddingBottom() - thumbRadius;
            float top = getPaddingTop() + thumbRadius;
            f = bottom <= top ? 0f : (bottom - event.getY()) / (bottom - top);
        } else {
            float left = getPaddingLeft() + thumbRadius;
            float right = getWidth() - getPaddingRight() - thumbRadius;
            f = right <= left ? 0f : (event.getX() - left) / (right - left);
        }
        return clamp(minProgress + f * (maxProgress - minProgress));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this, true);
                }
                moveTo(valueAt(event), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(valueAt(event), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    leftState.value = valueAt(event);
                    invalidate();
                }
                if (listener != null) {
                    listener.onRangeChanged(this, leftState.value, leftState.value, false);
                    listener.onStopTrackingTouch(this, true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveTo(float value, boolean fromUser) {
        if (value == leftState.value) {
            return;
        }
        leftState.value = value;
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, value, value, fromUser);
        }
    }
}
