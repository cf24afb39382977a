/*
 * Defers loading until a page is both created and visible. setUserVisibleHint records visibility
 * and onActivityCreated records creation, and each then calls lazyLoad. lazyLoad runs loadData
 * only when both flags are set, so whichever event comes second triggers it. Subclasses supply the
 * view through createView and then initView.
 */
package app.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

// 懒加载基类：页面创建完成且对用户可见时才加载数据
public abstract class BaseGuideFragment extends Fragment {

    public View rootView;
    public boolean isUserVisible;// 是否对用户可见
    public boolean isCreated;// 是否已经创建好

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createView(inflater);
        initView();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isCreated = true;
        lazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reads the hint back after the super call, so the flag mirrors what the base Fragment
        // stored.
        if (this.getUserVisibleHint()) {
            isUserVisible = true;
            onVisible();
        } else {
            isUserVisible = false;
            onInvisible();
        }
    }

    /**
     * 页面不可见时执行的方法
     * 并非一定是fragment对用户不可见，而是没有显示为选中状态的fragment
     */

    public void onInvisible() {

    }

    public abstract View createView(LayoutInflater inflater);

    public abstract void initView();

    public final void onVisible() {
        lazyLoad();
    }

    // 加载数据
    public final void lazyLoad() {
        // loadData is not limited to one call: it runs again each time the page becomes visible
        // after creation.
        if (isUserVisible && isCreated) {
            loadData();
        }
    }

    public abstract void loadData();

}
