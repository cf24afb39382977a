/*
 * Binds each DrcBeans entry to an item_seek_bar row and sets the bar's range, step and start value
 * from the bean. The minus, plus, name and bar views go to the adapter's child click listeners.
 * Each touch on the bar reads the first thumb's value, passes it with the row name to the
 * DrcValueListener, then refreshes the label.
 */
package ai.fenrinia.myzenia.ui.adapter;

import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.DrcBeans;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jaygoo.widget.RangeSeekBar;

import java.util.List;

/**
 * Same seek bar rows as AutoTuneAdapter, but the name label also reports taps, and the value label
 * shows whole numbers.
 */
public class DrcAdapter extends BaseQuickAdapter<DrcBeans, BaseViewHolder> {

    /**
     * Checked on every touch. While it is null, touches are neither reported nor shown in the
     * label, though the bar still moves.
     */
    public DrcValueListener listener = null;

    public DrcAdapter(List<DrcBeans> data) {
        super(R.layout.item_seek_bar, data);
    }

    @Override
    public void convert(BaseViewHolder helper, final DrcBeans item) {
        helper.setText(R.id.tv_name, item.getName());
        helper.addOnClickListener(R.id.iv_sub);
        helper.addOnLongClickListener(R.id.iv_sub);
        helper.addOnClickListener(R.id.iv_add);
        helper.addOnLongClickListener(R.id.iv_add);
        helper.addOnClickListener(R.id.tv_name);
        helper.addOnClickListener(R.id.sb_seekbar);
        helper.addOnLongClickListener(R.id.sb_seekbar);
        final RangeSeekBar seekBar = helper.getView(R.id.sb_seekbar);
        final TextView textView = helper.getView(R.id.tv_value);
        seekBar.setRange(item.getMin(), item.getMax(), item.getInterval());
        seekBar.setProgress(item.getValue());
        // The cast truncates toward zero before formatting, so a stored 3.7 shows "3" and -2.5
        // shows "-2".
        textView.setText(formatValue((int) item.getValue()));

        helper.setOnTouchListener(R.id.sb_seekbar, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (v.getId()) {
                    case R.id.sb_seekbar:
                        float progress = ((RangeSeekBar) v).getRangeSeekBarState()[0].value;
                        if (listener != null) {
                            // The listener receives the unrounded float; only the label is
                            // truncated.
                            listener.onValueChange(progress, item.getName());
                            textView.setText(formatValue((int) progress));
                        }
                        break;
                }

                // Returning false leaves the event to the bar, which handles it after this
                // listener, so the progress read above reflects earlier events.
                return false;
            }
        });

    }

    public void setListener(DrcValueListener listener) {
        this.listener = listener;
    }

    /**
     * An int input has no fractional part, so last is 0 and the first branch always applies
     * "%.0f"; for example, 7 gives "7".
     */
    public static String formatValue(int value) {
        Float x = Float.valueOf(value);
        String text;
        // first two decimals of the fractional part decide how many digits are shown
        int last = Math.round((x.floatValue() - x.intValue()) * 100.0F);
        if (last % 100 == 0) {
            text = String.format("%.0f", x);
        } else if (last % 10 == 0) {
            text = String.format("%.1f", x);
        } else {
            text = String.format("%.2f", x);
        }
        return text;
    }

    public interface DrcValueListener {
        void onValueChange(float value, String name);
    }
}
