/*
 * Binds each ChangingBeans entry to an item_all_changing row. The label shows the name, and the
 * name, parameter and play areas are registered with the adapter's item child click listeners.
 */
package ai.fenrinia.myzenia.ui.adapter;

import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.ChangingBeans;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class AllChangingAdapter extends BaseQuickAdapter<ChangingBeans, BaseViewHolder> {

    public AllChangingAdapter(List<ChangingBeans> data) {
        super(R.layout.item_all_changing, data);
    }

    @Override
    public void convert(BaseViewHolder helper, ChangingBeans item) {
        helper.setText(R.id.tv_name, item.getName());
        helper.addOnClickListener(R.id.ll_bgm_name);
        helper.addOnLongClickListener(R.id.ll_bgm_name);
        helper.addOnClickListener(R.id.ll_param);
        // The parameter area reports plain clicks only and gets no long click listener, unlike the
        // name and play areas.
        helper.addOnClickListener(R.id.ll_bgm_play);
        helper.addOnLongClickListener(R.id.ll_bgm_play);
    }
}
