/*
 * Supplies the wheel's rows using the view-holder pattern. A new row is inflated from the item
 * layout only when the wheel has no view to recycle; a recycled row gets only its text replaced.
 */
package ai.fenrinia.myzenia.view;

import ai.fenrinia.myzenia.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wx.wheelview.adapter.BaseWheelAdapter;

/**
 * 悬浮菜单滚轮的文本适配器：每项一个 TextView（R.layout.item_wheel）
 */
public class MyWheelAdapter extends BaseWheelAdapter<String> {

    public Context mContext;

    public MyWheelAdapter(Context context) {
        mContext = context;
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // The holder is stored as the view's tag, so a recycled view skips findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflating with a null parent means the layout root's own layout params are not
            // applied.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_wheel, null);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.tv_wheel_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.textView.setText(getItem(position));
        return convertView;
    }

    public static class ViewHolder {
        public TextView textView;
    }
}
