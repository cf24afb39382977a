/*
 * Runs the first-launch guide: four pages in a ViewPager, with a start area that appears only on
 * the last page. Pressing start records is_guide as true in ConfigStore, opens InitDataActivity
 * and finishes this screen, so back does not return to the guide.
 */
package ai.fenrinia.myzenia.ui.activity;

import app.guide.GuideFirstFragment;
import app.guide.GuideSecondFragment;
import app.guide.GuideThirdFragment;
import app.guide.GuideFourthFragment;
import app.file.ConfigStore;

import ai.fenrinia.myzenia.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

    public Context context;

    public FrameLayout startLayout;
    public ImageView startButton;

    public List<Fragment> fragments = new ArrayList<>();
    public ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        context = this;

        startLayout = findViewById(R.id.fl_guide_start);
        startButton = findViewById(R.id.btn_start);
        startButton.setOnClickListener(this);

        // Cleared first so the list holds exactly the four pages; both the adapter and the
        // last-page test read its size.
        fragments.clear();
        fragments.add(GuideFirstFragment.newInstance());
        fragments.add(GuideSecondFragment.newInstance());
        fragments.add(GuideThirdFragment.newInstance());
        fragments.add(GuideFourthFragment.newInstance());

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                // Hands back the fragment built above instead of creating a new one.
                return fragments.get(position);
            }
        });
        // A limit of 3 with four pages keeps every page alive, so none is destroyed while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With four pages, the start area shows only at position 3. The listener is not
                // called for the first page on setup, so the area's initial visibility comes from
                // the layout.
                if (position == (fragments.size() - 1)) {
                    startLayout.setVisibility(View.VISIBLE);
                } else {
                    startLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_start) {
            // Setting is_guide to true marks the guide as seen in ConfigStore.
            ConfigStore.putBoolean(context, "is_guide", true);
            Intent next = new Intent(context, InitDataActivity.class);
            startActivity(next);
            finish();
        }
    }
}
