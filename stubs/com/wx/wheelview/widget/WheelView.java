// Stand-in for the WheelView library (com.wx.wheelview), which no registry serves.
// Written from this project's callers (only the members they use); not the library's source.
package com.wx.wheelview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.wx.wheelview.adapter.BaseWheelAdapter;

import java.util.List;

/**
 * A vertical list showing wheelSize rows with the selected item in the middle row. setSelection and
 * a scroll that comes to rest change the selected item and tell OnWheelItemSelectedListener. The
 * middle row's TextView gets the style's selected colour and size, the others its plain ones.
 */
public class WheelView<T> extends ListView {

    public enum Skin {Common, Holo, None}

    /** Colours and text sizes (dp) of the wheel; -1 leaves the wheel's default. */
    public static class WheelViewStyle {
        public int backgroundColor = -1;
        public int holoBorderColor = -1;
        public int textColor = -1;
        public int selectedTextColor = -1;
        public int textSize = -1;
        public int selectedTextSize = -1;

        public WheelViewStyle() {
        }
    }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T t);
    }

    public interface OnWheelItemClickListener<T> {
        void onItemClick(int position, T t);
    }

    private static final int DEFAULT_TEXT_COLOR = 0xFF888888;
    private static final int DEFAULT_SELECTED_TEXT_COLOR = Color.BLACK;
    private static final int DEFAULT_TEXT_SIZE = 16;
    private static final int DEFAULT_SELECTED_TEXT_SIZE = 18;

    private BaseWheelAdapter<T> mAdapter;
    private List<T> mData;
    private boolean mLoop;
    private int mWheelSize = 3;
    private int mItemHeight;
    private int mCurrentPosition;
    private Skin mSkin = Skin.None;
    private WheelViewStyle mStyle = new WheelViewStyle();
    private boolean mClickToPosition;
    private boolean mWheelClickable;
    private boolean mSelectionPending;
    private OnWheelItemSelectedListener<T> mSelectedListener;
    private OnWheelItemClickListener<T> mClickListener;
    private final Paint mBorderPaint = new Paint();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setDivider(null);
        setDividerHeight(0);
        setSelector(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        setOverScrollMode(OVER_SCROLL_NEVER);
        mBorderPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    snapToMiddle();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                refreshCurrentPosition(false);
            }
        });
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
                if (!mWheelClickable || mAdapter == null) {
                    return;
                }
                int position = mAdapter.getDataPosition(row);
                if (position < 0) {
                    return;
                }
                if (mClickListener != null) {
                    mClickListener.onItemClick(position, mData.get(position));
                }
                if (mClickToPosition) {
                    setSelection(position);
                }
            }
        });
    }

    public void setWheelAdapter(BaseWheelAdapter<T> adapter) {
        mAdapter = adapter;
        mAdapter.setLoop(mLoop);
        mAdapter.setWheelSize(mWheelSize);
        if (mData != null) {
            mAdapter.setData(mData);
        }
        mItemHeight = 0;
        setAdapter(adapter);
        setSelection(mCurrentPosition);
    }

    public void setWheelData(List<T> data) {
        mData = data;
        if (mAdapter != null) {
            mAdapter.setData(data);
            setSelection(mCurrentPosition);
        }
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
        if (mAdapter != null) {
            mAdapter.setLoop(loop);
            setSelection(mCurrentPosition);
        }
    }

    public void setWheelSize(int wheelSize) {
        // No odd-size check here, while the library throws for an even wheel size; with 4 rows the
        // middle row is row 2 from the top, so the selected item sits below the centre.
        mWheelSize = wheelSize;
        if (mAdapter != null) {
            mAdapter.setWheelSize(wheelSize);
            setSelection(mCurrentPosition);
        }
        requestLayout();
    }

    public void setSkin(Skin skin) {
        mSkin = skin;
        invalidate();
    }

    public void setStyle(WheelViewStyle style) {
        mStyle = style;
        if (style.backgroundColor != -1) {
            setBackgroundColor(style.backgroundColor);
        }
        refreshCurrentPosition(false);
    }

    public void setClickToPosition(boolean clickToPosition) {
        mClickToPosition = clickToPosition;
    }

    public void setWheelClickable(boolean clickable) {
        mWheelClickable = clickable;
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        mSelectedListener = listener;
    }

    public void setOnWheelItemClickListener(OnWheelItemClickListener<T> listener) {
        mClickListener = listener;
    }

    /** Puts the data item at position in the middle row and makes it the selected one. */
    @Override
    public void setSelection(int position) {
        int size = mData == null ? 0 : mData.size();
        mCurrentPosition = size == 0 ? 0 : Math.max(0, Math.min(position, size - 1));
        if (mAdapter == null || size == 0) {
            return;
        }
        mSelectionPending = true;
        setSelectionFromTop(mAdapter.getRow(mCurrentPosition) - mWheelSize / 2, 0);
        refreshCurrentPosition(true);
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /** Replaces the data item at position and redraws the wheel. */
    public void setItemAt(int position, T item) {
        mData.set(position, item);
        mAdapter.notifyDataSetChanged();
        refreshCurrentPosition(false);
    }

    /**
     * Applies the style's colours and sizes to the visible rows (the middle one as selected). With
     * notify true, also tells OnWheelItemSelectedListener the selected item.
     */
    public void refreshCurrentPosition(boolean notify) {
        int middle = getChildCount() > 0 ? middleRow() : -1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            TextView text = findTextView(child);
            if (text == null) {
                continue;
            }
            boolean selected = getFirstVisiblePosition() + i == middle;
            int color = selected ? mStyle.selectedTextColor : mStyle.textColor;
            int size = selected ? mStyle.selectedTextSize : mStyle.textSize;
            text.setTextColor(color != -1 ? color : selected ? DEFAULT_SELECTED_TEXT_COLOR : DEFAULT_TEXT_COLOR);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    size != -1 ? size : selected ? DEFAULT_SELECTED_TEXT_SIZE : DEFAULT_TEXT_SIZE);
        }
        if (notify && mSelectedListener != null && mData != null && mCurrentPosition < mData.size()) {
            mSelectedListener.onItemSelected(mCurrentPosition, mData.get(mCurrentPosition));
        }
    }

    /** The list row now in the middle of the wheel. */
    private int middleRow() {
        View first = getChildAt(0);
        int top = getFirstVisiblePosition();
        if (first != null && mItemHeight > 0 && first.getBottom() < mItemHeight / 2) {
            top++;
        }
        return top + mWheelSize / 2;
    }

    private void snapToMiddle() {
        if (mAdapter == null || getChildCount() == 0) {
            return;
        }
        int position = mAdapter.getDataPosition(middleRow());
        if (position < 0) {
            position = middleRow() < mWheelSize ? 0 : mData.size() - 1;
        }
        setSelection(position);
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView text = findTextView(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mItemHeight == 0 && mAdapter != null && mAdapter.getCount() > 0) {
            View item = mAdapter.getView(mAdapter.getRow(0), null, this);
            item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mItemHeight = item.getMeasuredHeight();
        }
        if (mItemHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight * mWheelSize, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void layoutChildren() {
        // A list rebuilt since setSelection may lay out from its own row 0 (the touch mode can
        // differ by now), so the selected item is put back in the middle row first.
        if (mSelectionPending && mAdapter.getCount() > 0) {
            mSelectionPending = false;
            setSelectionFromTop(mAdapter.getRow(mCurrentPosition) - mWheelSize / 2, 0);
        }
        super.layoutChildren();
        refreshCurrentPosition(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Common and Holo both draw only the two lines around the middle row here, while the
        // library gives Common its own framed, shaded background.
        if (mSkin == Skin.None || mItemHeight == 0) {
            return;
        }
        int color = mStyle.holoBorderColor != -1 ? mStyle.holoBorderColor : 0xFFCCCCCC;
        mBorderPaint.setColor(color);
        float top = mItemHeight * (mWheelSize / 2);
        float bottom = top + mItemHeight;
        canvas.drawLine(0, top, getWidth(), top, mBorderPaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, mBorderPaint);
    }
}
