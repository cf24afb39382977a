/*
 * Binds each EffectBeans entry to an item_select_effect row that shows its file name. The delete
 * icon is the only child view registered, and its clicks go to the adapter's item child click
 * listener.
 */
package ai.fenrinia.myzenia.ui.adapter;

import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.EffectBeans;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class SelectEffectAdapter extends BaseQuickAdapter<EffectBeans, BaseViewHolder> {

    public SelectEffectAdapter(List<EffectBeans> data) {
        super(R.layout.item_select_effect, data);
    }

    @Override
    public void convert(BaseViewHolder helper, EffectBeans item) {
        helper.setText(R.id.tv_name, item.getFileName());
        helper.addOnClickListener(R.id.iv_delete);
    }
}
