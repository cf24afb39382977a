/*
 * Fills the shared guide layout with the fourth tutorial image, title and text, and highlights the
 * fourth dot. Its initView and loadData hooks are empty, so createView does all the work.
 */
package app.guide;

import ai.fenrinia.myzenia.R;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class GuideFourthFragment extends BaseGuideFragment {

    public static GuideFourthFragment newInstance() {
        GuideFourthFragment fragmentFourth = new GuideFourthFragment();
        return fragmentFourth;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Same layout as the other guide pages; only the chosen dot, image and strings differ.
        rootView = inflater.inflate(R.layout.fragment_product_guide, null);

        ImageView guideDot = (ImageView)rootView.findViewById(R.id.guide_dot4);
        guideDot.setBackgroundResource(R.mipmap.img_guide_dot_select);

        ImageView guideImg = (ImageView)rootView.findViewById(R.id.guide_img);
        guideImg.setBackgroundResource(R.mipmap.img_turtorial_pic_04);

        TextView guideTitle = (TextView)rootView.findViewById(R.id.guide_title);
        guideTitle.setText(getString(R.string.guide_title4));
        TextView guideContent = (TextView)rootView.findViewById(R.id.guide_content);
        // The text resource is parsed as HTML, so markup inside it is shown as styled text.
        guideContent.setText(Html.fromHtml(getString(R.string.guide_text4)));
        return rootView;
    }

    @Override
    public void initView() {

    }

    @Override
    public void loadData() {

    }

}
