/*
 * Binds each BackGroundBeans entry to an item_all_bgm row. The label shows the file name. The name
 * area and the play area each report clicks and long clicks through the adapter's item child
 * listeners, keyed by view id.
 */
package ai.fenrinia.myzenia.ui.adapter;

import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.BackGroundBeans;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class AllBgmAdapter extends BaseQuickAdapter<BackGroundBeans, BaseViewHolder> {

    public AllBgmAdapter(List<BackGroundBeans> data) {
        super(R.layout.item_all_bgm, data);
    }

    @Override
    public void convert(BaseViewHolder helper, BackGroundBeans item) {
        helper.setText(R.id.tv_name, item.getFileName());
        helper.addOnClickListener(R.id.ll_bgm_name);
        helper.addOnLongClickListener(R.id.ll_bgm_name);
        helper.addOnClickListener(R.id.ll_bgm_play);
        helper.addOnLongClickListener(R.id.ll_bgm_play);
    }
}
