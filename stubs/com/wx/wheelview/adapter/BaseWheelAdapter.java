// Stand-in for the WheelView library (com.wx.wheelview), which no registry serves.
// Written from this project's callers (only the members they use); not the library's source.
package com.wx.wheelview.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a WheelView. Subclasses build one row in bindView(position, convertView, parent), where
 * position indexes mList (the wheel's data). The wheel turns its list rows into data positions: in
 * loop mode the data repeats without end; otherwise wheelSize/2 blank rows pad both ends so that the
 * first and last items can reach the middle.
 */
public abstract class BaseWheelAdapter<T> extends BaseAdapter {

    protected List<T> mList = new ArrayList<>();
    protected boolean mLoop;
    protected int mWheelSize = 3;

    protected abstract View bindView(int position, View convertView, ViewGroup parent);

    public void setData(List<T> list) {
        mList = list != null ? list : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public void setLoop(boolean loop) {
        if (loop != mLoop) {
            mLoop = loop;
            notifyDataSetChanged();
        }
    }

    public void setWheelSize(int wheelSize) {
        mWheelSize = wheelSize;
        notifyDataSetChanged();
    }

    /** Data position shown by a list row, or -1 for a padding row. */
    public int getDataPosition(int row) {
        int size = mList.size();
        if (size == 0) {
            return -1;
        }
        if (mLoop) {
            return row % size;
        }
        int position = row - mWheelSize / 2;
        return position >= 0 && position < size ? position : -1;
    }

    /** The list row that shows a data position at the middle of a fresh wheel. */
    public int getRow(int position) {
        int size = mList.size();
        if (mLoop && size > 0) {
            int middle = Integer.MAX_VALUE / 2;
            return middle - middle % size + position;
        }
        return position + mWheelSize / 2;
    }

    @Override
    public int getCount() {
        int size = mList.size();
        if (size == 0) {
            return 0;
        }
        return mLoop ? Integer.MAX_VALUE : size + mWheelSize / 2 * 2;
    }

    /** The data item at a data position (as bindView gets it). */
    @Override
    public T getItem(int position) {
        return mList.isEmpty() ? null : mList.get(position % mList.size());
    }

    @Override
    public long getItemId(int row) {
        return row;
    }

    @Override
    public View getView(int row, View convertView, ViewGroup parent) {
        int position = getDataPosition(row);
        View view = bindView(position < 0 ? 0 : position, convertView, parent);
        view.setVisibility(position < 0 ? View.INVISIBLE : View.VISIBLE);
        return view;
    }
}
