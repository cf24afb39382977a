package ai.fenrinia.myzenia.ui.adapter;

import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.ChangingBeans;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class SelectChangingAdapter extends BaseQuickAdapter<ChangingBeans, BaseViewHolder> {

    public SelectChangingAdapter(List<ChangingBeans> data) {
        super(R.layout.item_select_changing, data);
    }

    @Override
    public void convert(BaseViewHolder helper, ChangingBeans item) {
        helper.setText(R.id.tv_name, item.getName());
        helper.addOnClickListener(R.id.iv_delete);
        // The row whose name equals this fixed string has its delete icon hidden, since false
        // makes it gone; every other row shows it again (rows are recycled). getName must not be null.
        if (item.getName().equals("\u539f\u97f3")) {
            helper.setGone(R.id.iv_delete, false);
        } else {
            helper.setGone(R.id.iv_delete, true);
        }
    }
}
