/*
 * Shows a screen of four expandable instruction sections with a back button and a
 * device-connection indicator. onCreate inflates the layout, and initViews looks up every view and
 * registers this activity as the click listener for the back button and the four section headers.
 * The indicator is then chosen once from DeviceState.connected; this activity sets it only in
 * onCreate. Each header tap flips that section's boolean and rewrites its background, title color,
 * arrows and detail visibility together, so the flag and the views stay in step.
 */
package ai.fenrinia.myzenia.ui.activity;

import sdk.audio.usb.util.DeviceState;

import ai.fenrinia.myzenia.R;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class UseInstructionsActivity extends AppCompatActivity implements View.OnClickListener {

    public ImageView backButton;
    public ImageView disconnectIcon;
    public ImageView connectIcon;

    /**
     * Tappable header rows, one per section; their ids are the cases handled in onClick.
     */
    public RelativeLayout oneLayout;
    public RelativeLayout twoLayout;
    public RelativeLayout threeLayout;
    public RelativeLayout fourLayout;

    /**
     * The first detail is a LinearLayout and the rest are TextViews; all are shown or hidden only
     * through visibility.
     */
    public LinearLayout oneDetail;
    public TextView twoDetail;
    public TextView threeDetail;
    public TextView fourDetail;

    /**
     * After any tap on a section, exactly one of its two arrows is visible.
     */
    public ImageView oneUpArrow;
    public ImageView oneDownArrow;
    public ImageView twoUpArrow;
    public ImageView twoDownArrow;
    public ImageView threeUpArrow;
    public ImageView threeDownArrow;
    public ImageView fourUpArrow;
    public ImageView fourDownArrow;

    public TextView oneTitle;
    public TextView twoTitle;
    public TextView threeTitle;
    public TextView fourTitle;

    /**
     * All flags start false, so the first tap on any section always applies the collapsed look,
     * whatever look the layout XML starts with.
     */
    public boolean oneCollapsed = false;
    public boolean twoCollapsed = false;
    public boolean threeCollapsed = false;
    public boolean fourCollapsed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must run before initViews, because findViewById searches only the
        // inflated hierarchy. initViews must run before the connection check, which dereferences
        // the icon fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_instructions);
        initViews();
        // The connection flag is read once here; the two icons are kept mutually exclusive, one
        // VISIBLE and the other GONE.
        if (DeviceState.connected) {
            connectIcon.setVisibility(View.VISIBLE);
            disconnectIcon.setVisibility(View.GONE);
        } else {
            connectIcon.setVisibility(View.GONE);
            disconnectIcon.setVisibility(View.VISIBLE);
        }

    }

    /**
     * If an id is missing from the layout, findViewById returns null and the following
     * setOnClickListener call throws.
     */
    public final void initViews() {
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);

        disconnectIcon = findViewById(R.id.iv_device_disconnect);
        connectIcon = findViewById(R.id.iv_device_connect);

        oneLayout = findViewById(R.id.rl_one);
        oneLayout.setOnClickListener(this);
        twoLayout = findViewById(R.id.rl_two);
        twoLayout.setOnClickListener(this);
        threeLayout = findViewById(R.id.rl_three);
        threeLayout.setOnClickListener(this);
        fourLayout = findViewById(R.id.rl_four);
        fourLayout.setOnClickListener(this);

        oneUpArrow = findViewById(R.id.iv_one_up);
        oneDownArrow = findViewById(R.id.iv_one_down);
        twoUpArrow = findViewById(R.id.iv_two_up);
        twoDownArrow = findViewById(R.id.iv_two_down);
        threeUpArrow = findViewById(R.id.iv_three_up);
        threeDownArrow = findViewById(R.id.iv_three_down);
        fourUpArrow = findViewById(R.id.iv_four_up);
        fourDownArrow = findViewById(R.id.iv_four_down);

        // findViewById infers its return type from each field, so the layout's view classes must
        // match these field types or the cast fails at runtime.
        oneDetail = findViewById(R.id.tv_one);
        twoDetail = findViewById(R.id.tv_two);
        threeDetail = findViewById(R.id.tv_three);
        fourDetail = findViewById(R.id.tv_four);
        oneTitle = findViewById(R.id.tv_one1);
        twoTitle = findViewById(R.id.tv_two2);
        threeTitle = findViewById(R.id.tv_three3);
        fourTitle = findViewById(R.id.tv_four4);

    }

    @Override
    public void onClick(View view) {

        // Each section toggles between its pressed look (detail hidden) and its normal look (detail shown).
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;

            // Trace: the first tap sees oneCollapsed false, so the detail is hidden, the title
            // turns white, the down arrow shows and the flag becomes true; the second tap restores
            // the gray title, up arrow and visible detail, and the flag returns to false.
            case R.id.rl_one:
                if (!oneCollapsed) {
                    // getDrawable(int) on Context requires API level 21 or higher.
                    oneLayout.setBackground(getDrawable(R.drawable.shape_btn_use_instructions));
                    oneTitle.setTextColor(Color.WHITE);
                    oneDownArrow.setVisibility(View.VISIBLE);
                    oneUpArrow.setVisibility(View.GONE);
                    oneDetail.setVisibility(View.GONE);
                    oneCollapsed = true;
                } else {
                    // The expanded state uses the press drawable and a gray title.
                    oneLayout.setBackground(getDrawable(R.drawable.shape_btn_press_use_instructions));
                    oneTitle.setTextColor(Color.GRAY);
                    oneDownArrow.setVisibility(View.GONE);
                    oneUpArrow.setVisibility(View.VISIBLE);
                    oneDetail.setVisibility(View.VISIBLE);
                    oneCollapsed = false;
                }
                break;

            // Same toggle as section one, driven by its own flag and views; the sections are
            // independent, so several can be collapsed at once.
            case R.id.rl_two:
                if (!twoCollapsed) {
                    twoLayout.setBackground(getDrawable(R.drawable.shape_btn_use_instructions));
                    twoTitle.setTextColor(Color.WHITE);
                    twoDownArrow.setVisibility(View.VISIBLE);
                    twoUpArrow.setVisibility(View.GONE);
                    twoDetail.setVisibility(View.GONE);
                    twoCollapsed = true;
                } else {
                    twoLayout.setBackground(getDrawable(R.drawable.shape_btn_press_use_instructions));
                    twoTitle.setTextColor(Color.GRAY);
                    twoDownArrow.setVisibility(View.GONE);
                    twoUpArrow.setVisibility(View.VISIBLE);
                    twoDetail.setVisibility(View.VISIBLE);
                    twoCollapsed = false;
                }
                break;

            // Same toggle pattern, using the threeCollapsed flag.
            case R.id.rl_three:
                if (!threeCollapsed) {
                    threeLayout.setBackground(getDrawable(R.drawable.shape_btn_use_instructions));
                    threeTitle.setTextColor(Color.WHITE);
                    threeDownArrow.setVisibility(View.VISIBLE);
                    threeUpArrow.setVisibility(View.GONE);
                    threeDetail.setVisibility(View.GONE);
                    threeCollapsed = true;
                } else {
                    threeLayout.setBackground(getDrawable(R.drawable.shape_btn_press_use_instructions));
                    threeTitle.setTextColor(Color.GRAY);
                    threeDownArrow.setVisibility(View.GONE);
                    threeUpArrow.setVisibility(View.VISIBLE);
                    threeDetail.setVisibility(View.VISIBLE);
                    threeCollapsed = false;
                }
                break;

            // Same toggle pattern, using the fourCollapsed flag.
            case R.id.rl_four:
                if (!fourCollapsed) {
                    fourLayout.setBackground(getDrawable(R.drawable.shape_btn_use_instructions));
                    fourTitle.setTextColor(Color.WHITE);
                    fourDownArrow.setVisibility(View.VISIBLE);
                    fourUpArrow.setVisibility(View.GONE);
                    fourDetail.setVisibility(View.GONE);
                    fourCollapsed = true;
                } else {
                    fourLayout.setBackground(getDrawable(R.drawable.shape_btn_press_use_instructions));
                    fourTitle.setTextColor(Color.GRAY);
                    fourDownArrow.setVisibility(View.GONE);
                    fourUpArrow.setVisibility(View.VISIBLE);
                    fourDetail.setVisibility(View.VISIBLE);
                    fourCollapsed = false;
                }
                break;
        }

    }
}
