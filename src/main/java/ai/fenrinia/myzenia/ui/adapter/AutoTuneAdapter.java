/*
 * Shows each AutoTuneBeans entry as a seek bar row whose range, step and start value come from the
 * bean, with a value label beside it. The minus, plus and bar views report clicks and long clicks
 * to the adapter's child listeners. Each touch on the bar reads its first thumb value and hands
 * it, with the row name, to the AutoTuneValueListener. formatValue formats the label both when the
 * row is bound and on every touch.
 */
package ai.fenrinia.myzenia.ui.adapter;

import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.AutoTuneBeans;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jaygoo.widget.RangeSeekBar;

import java.util.List;

public class AutoTuneAdapter extends BaseQuickAdapter<AutoTuneBeans, BaseViewHolder> {

    /**
     * Read at touch time, so it may be set after rows are bound. While it is null, touches neither
     * notify anyone nor update the label.
     */
    public AutoTuneValueListener listener = null;


    public AutoTuneAdapter(List<AutoTuneBeans> data) {
        super(R.layout.item_seek_bar, data);
    }

    @Override
    public void convert(BaseViewHolder helper, final AutoTuneBeans item) {
        helper.setText(R.id.tv_name, item.getName());
        helper.addOnClickListener(R.id.iv_sub);
        helper.addOnLongClickListener(R.id.iv_sub);
        helper.addOnClickListener(R.id.iv_add);
        helper.addOnLongClickListener(R.id.iv_add);
        helper.addOnClickListener(R.id.sb_seekbar);
        helper.addOnLongClickListener(R.id.sb_seekbar);
        final RangeSeekBar seekBar = helper.getView(R.id.sb_seekbar);
        final TextView textView = helper.getView(R.id.tv_value);
        seekBar.setRange(item.getMin(), item.getMax(), item.getInterval());
        seekBar.setProgress(item.getValue());
        textView.setText(formatValue(item.getValue()));

        helper.setOnTouchListener(R.id.sb_seekbar, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (v.getId()) {
                    case R.id.sb_seekbar:
                        float progress = ((RangeSeekBar) v).getRangeSeekBarState()[0].value;
                        if (listener != null) {
                            listener.onValueChange(progress, item.getName());
                            textView.setText(formatValue(progress));
                        }
                        break;
                }

                // Returning false leaves the event to the seek bar, which handles it after this
                // listener, so the bar moves normally. The value read above is therefore the one
                // left by earlier events.
                return false;
            }
        });



    }

    public void setListener(AutoTuneValueListener listener) {
        this.listener = listener;
    }

    public static String formatValue(float value) {
        Float x = value;
        String text;
        // first two decimals of the fractional part decide how many digits are shown
        int last = Math.round((x.floatValue() - x.intValue()) * 100.0F);
        // For 2.5, last is 50, giving "2.5". For 2.25, last is 25, giving "2.25". For 3.0, last is
        // 0, giving "3". For 2.999, last rounds to 100 and prints "3".
        if (last % 100 == 0) {
            text = String.format("%.0f", x);
        } else if (last % 10 == 0) {
            text = String.format("%.1f", x);
        } else {
            text = String.format("%.2f", x);
        }
        return text;
    }

    public interface AutoTuneValueListener {
        public void onValueChange(float value, String name);
    }
}
