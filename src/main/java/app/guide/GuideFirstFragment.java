/*
 * Fills the shared guide layout with the first tutorial image, title and text, and marks the first
 * dot as selected. initView and loadData do nothing, so all content is set in createView.
 */
package app.guide;

import ai.fenrinia.myzenia.R;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class GuideFirstFragment extends BaseGuideFragment {

    public static GuideFirstFragment newInstance() {
        GuideFirstFragment fragmentFirst = new GuideFirstFragment();
        return fragmentFirst;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // With a null parent the root's layout parameters are not applied here; the fragment's
        // container attaches the returned view later.
        rootView = inflater.inflate(R.layout.fragment_product_guide, null);

        ImageView guideDot = (ImageView)rootView.findViewById(R.id.guide_dot1);
        // Only dot1 is changed, so this page highlights just its own position.
        guideDot.setBackgroundResource(R.mipmap.img_guide_dot_select);

        ImageView guideImg = (ImageView)rootView.findViewById(R.id.guide_img);
        guideImg.setBackgroundResource(R.mipmap.img_turtorial_pic_01);

        TextView guideTitle = (TextView)rootView.findViewById(R.id.guide_title);
        guideTitle.setText(getString(R.string.guide_title1));
        TextView guideContent = (TextView)rootView.findViewById(R.id.guide_content);
        guideContent.setText(Html.fromHtml(getString(R.string.guide_text1)));
        return rootView;
    }

    @Override
    public void initView() {

    }

    @Override
    public void loadData() {

    }
}
