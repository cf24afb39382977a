/*
 * Binds each BackGroundBeans entry to an item_select_bgm row that shows its file name. Only the
 * delete icon reports clicks, through the adapter's item child click listener, so the adapter's
 * owner decides what a tap on it does.
 */
package ai.fenrinia.myzenia.ui.adapter;

import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.BackGroundBeans;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class SelectBgmAdapter extends BaseQuickAdapter<BackGroundBeans, BaseViewHolder> {

    public SelectBgmAdapter(List<BackGroundBeans> data) {
        super(R.layout.item_select_bgm, data);
    }

    @Override
    public void convert(BaseViewHolder helper, BackGroundBeans item) {
        helper.setText(R.id.tv_name, item.getFileName());
        helper.addOnClickListener(R.id.iv_delete);
    }
}
