/*
 * Binds each EffectBeans entry to an item_all_effect row. The label shows getFileName. The name
 * and play areas both pass clicks and long clicks to the adapter's item child click and long click
 * listeners, keyed by view id.
 */
package ai.fenrinia.myzenia.ui.adapter;

import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.EffectBeans;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class AllEffectAdapter extends BaseQuickAdapter<EffectBeans, BaseViewHolder> {

    public AllEffectAdapter(List<EffectBeans> data) {
        super(R.layout.item_all_effect, data);
    }

    @Override
    public void convert(BaseViewHolder helper, EffectBeans item) {
        helper.setText(R.id.tv_name, item.getFileName());
        helper.addOnClickListener(R.id.ll_bgm_name);
        helper.addOnLongClickListener(R.id.ll_bgm_name);
        helper.addOnClickListener(R.id.ll_bgm_play);
        helper.addOnLongClickListener(R.id.ll_bgm_play);
    }
}
