/*
 * Shows a four-page swipeable product guide. initViews fills guideFragments with one fragment per
 * page, and a FragmentPagerAdapter serves them to the ViewPager by index. The back icon closes the
 * screen.
 */
package ai.fenrinia.myzenia.ui.activity;

import app.guide.GuideFirstFragment;
import app.guide.GuideFourthFragment;
import app.guide.GuideSecondFragment;
import app.guide.GuideThirdFragment;

import ai.fenrinia.myzenia.R;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProductGuideActivity extends BaseActivity implements View.OnClickListener {

    public ImageView backIv;
    public ViewPager viewPager;
    public List<Fragment> guideFragments = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_guide);

        initViews();
    }

    public final void initViews() {
        backIv = (ImageView) findViewById(R.id.iv_back);
        backIv.setOnClickListener(this);

        // Clearing first keeps the list at exactly four pages even if initViews runs more than
        // once.
        guideFragments.clear();
        guideFragments.add(GuideFirstFragment.newInstance());
        guideFragments.add(GuideSecondFragment.newInstance());
        guideFragments.add(GuideThirdFragment.newInstance());
        guideFragments.add(GuideFourthFragment.newInstance());

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // position runs from 0 to getCount() - 1, here 0 to 3, matching the order of the
                // add calls.
                return guideFragments.get(position);
            }

            @Override
            public int getCount() {
                return guideFragments.size();
            }
        });
        // With four pages and a limit of 3, every other page is within range of any current page,
        // so all four stay loaded while swiping.
        viewPager.setOffscreenPageLimit(3);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
