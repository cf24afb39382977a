/*
 * Shows a help screen with three collapsible sections, and onCreate makes exactly one of them
 * visible based on the device brand and model reported by DeviceInfoUtil. Each section header
 * flips its own expand flag in onClick, which swaps the header's arrow icon and shows or hides the
 * section body. Buttons inside the bodies open the platform battery or general settings screen, or
 * hand off to VendorSettingsUtil. The three thumbnails in one section are chosen by the tag from
 * getLocaleTag, and tapping a thumbnail opens an ImageDialog with the full-size image picked by
 * the same tag rules.
 */
package ai.fenrinia.myzenia.ui.activity;

import app.dialog.ImageDialog;
import app.file.LogUtil;
import app.file.VendorSettingsUtil;
import sdk.audio.usb.util.DeviceInfoUtil;

import ai.fenrinia.myzenia.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class OffenIssueActivity extends BaseActivity implements View.OnClickListener {

    public Context context;
    /**
     * The plain icons are the action buttons inside each section, and the *RightIv icons are the
     * header arrows that onClick swaps between up and right.
     */
    public ImageView backIv, batteryIv, huaweiIv, oppoIv, batteryRightIv, huaweiRightIv, oppoRightIv;
    /**
     * Section headers: each is both the visibility unit chosen in onCreate and the tap target that
     * toggles its body.
     */
    public RelativeLayout batteryRl, huaweiRl, oppoRl;
    public LinearLayout batteryLl, huaweiLl, oppoLl;
    /**
     * One flag per section, each starting false, so the first tap on a header expands that section
     * and the next tap collapses it again.
     */
    public boolean batteryExpand = false, huaweiExpand = false, oppoExpand = false;
    public TextView oppoTitleTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offen_issue);
        // Kept for resource lookups here and for the package manager query in onClick.
        context = OffenIssueActivity.this;
        backIv = (ImageView) findViewById(R.id.iv_back);
        backIv.setOnClickListener(this);
        // Computed once here to pick the thumbnails; each thumbnail tap in onClick recomputes the
        // tag to pick the matching full-size image.
        String lang = getLocaleTag();
        LogUtil.log("OffenIssueActivity", lang);

        batteryRl = (RelativeLayout) findViewById(R.id.rl_battery);
        batteryRl.setOnClickListener(this);
        batteryLl = (LinearLayout) findViewById(R.id.ll_baterry);
        batteryIv = (ImageView) findViewById(R.id.iv_battery);
        batteryIv.setOnClickListener(this);
        batteryRightIv = (ImageView) findViewById(R.id.iv_battery_right);

        huaweiRl = (RelativeLayout) findViewById(R.id.rl_huawei);
        huaweiRl.setOnClickListener(this);
        huaweiLl = (LinearLayout) findViewById(R.id.ll_huawei);
        huaweiIv = (ImageView) findViewById(R.id.iv_huawei);
        huaweiIv.setOnClickListener(this);
        huaweiRightIv = (ImageView) findViewById(R.id.iv_huawei_right);

        ImageView item1Iv = (ImageView) findViewById(R.id.iv_huaweifaq01);
        item1Iv.setOnClickListener(this);
        // Tag matching is exact and case-sensitive: zh-TW and zh-HK share one image set, and en-US
        // and every other tag (for example fr-FR, or a bare en with no country) use the en-US set.
        if ("zh-CN".equals(lang)) {
            item1Iv.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_zh_cn_1_small));
        } else if ("zh-TW".equals(lang) || "zh-HK".equals(lang)) {
            item1Iv.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_zh_tw_1_small));
        } else if ("en-US".equals(lang)) {
            item1Iv.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_en_us_1_small));
        } else {
            item1Iv.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_en_us_1_small));
        }

        ImageView item2Iv = (ImageView) findViewById(R.id.iv_huaweifaq02);
        item2Iv.setOnClickListener(this);
        if ("zh-CN".equals(lang)) {
            item2Iv.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_zh_cn_2_small));
        } else if ("zh-TW".equals(lang) || "zh-HK".equals(lang)) {
            item2Iv.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_zh_tw_2_small));
        } else if ("en-US".equals(lang)) {
            item2Iv.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_en_us_2_small));
        } else {
            item2Iv.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_en_us_2_small));
        }

        ImageView item3Iv = (ImageView) findViewById(R.id.iv_huaweifaq03);
        item3Iv.setOnClickListener(this);
        if ("zh-CN".equals(lang)) {
            item3Iv.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_zh_cn_3_small));
        } else if ("zh-TW".equals(lang) || "zh-HK".equals(lang)) {
            item3Iv.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_zh_tw_3_small));
        } else if ("en-US".equals(lang)) {
            item3Iv.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_en_us_3_small));
        } else {
            item3Iv.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_en_us_3_small));
        }

        oppoRl = (RelativeLayout) findViewById(R.id.rl_oppo);
        oppoRl.setOnClickListener(this);
        oppoTitleTv = (TextView) findViewById(R.id.tv_oppo_title);
        oppoLl = (LinearLayout) findViewById(R.id.ll_oppo);
        oppoIv = (ImageView) findViewById(R.id.iv_oppo);
        oppoIv.setOnClickListener(this);
        oppoRightIv = (ImageView) findViewById(R.id.iv_oppo_right);


        // Brand and model are read once and logged, then used only to decide which single section
        // is shown.
        String phoneBrand = DeviceInfoUtil.getBrand();
        String phoneType = DeviceInfoUtil.getModel();
        LogUtil.log("OffenIssueActivity", "------>" + phoneBrand);
        LogUtil.log("OffenIssueActivity", "------>" + phoneType);
        // Exactly one section becomes visible. Brands are compared case-insensitively, the second
        // branch accepts one brand only when the model also matches, and any other brand,
        // including a null or empty one, falls through to the generic battery section.
        if ("huawei".equalsIgnoreCase(phoneBrand)) {
            huaweiRl.setVisibility(View.VISIBLE);
        } else if ("oppo".equalsIgnoreCase(phoneBrand) || "vivo".equalsIgnoreCase(phoneBrand) || "realme".equalsIgnoreCase(phoneBrand) ||
                ("OnePlus".equalsIgnoreCase(phoneBrand) && "LE2120".equalsIgnoreCase(phoneType))) {
            oppoRl.setVisibility(View.VISIBLE);
            // This title is only set when the second section is the one shown.
            oppoTitleTv.setText(context.getResources().getString(R.string.setting_title_oppo));
        } else {
            batteryRl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // One listener handles every registered view, so each case is keyed by view id and ends in
        // a break.
        switch (view.getId()) {
            case R.id.iv_back: {
                finish();
            }
            break;
            case R.id.iv_battery: {
                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                // resolveActivity returns null when no activity handles the battery-optimization
                // action. The fallback then opens general settings, so startActivity is never
                // handed an intent that nothing can resolve.
                if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                    startActivity(intent);
                } else {
                    intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                }
            }
            break;
            case R.id.iv_huawei: {
                // Delegates to openVendorSettings, which passes this activity on to
                // VendorSettingsUtil.
                openVendorSettings();
            }
            break;
            case R.id.iv_huaweifaq01: {
                // Follows the same three-way tag match as onCreate, choosing the full-size
                // counterpart of the first thumbnail.
                Integer resId = 0;
                String lang = getLocaleTag();
                LogUtil.log("OffenIssueActivity", lang);
                if ("zh-CN".equals(lang)) {
                    resId = R.mipmap.guide_huawei_zh_cn_1;
                } else if ("zh-TW".equals(lang) || "zh-HK".equals(lang)) {
                    resId = R.mipmap.guide_huawei_zh_tw_1;
                } else if ("en-US".equals(lang)) {
                    resId = R.mipmap.guide_huawei_en_us_1;
                } else {
                    resId = R.mipmap.guide_huawei_en_us_1;
                }
                // A new dialog is built on each tap, and touches outside it dismiss it.
                ImageDialog dialog = new ImageDialog(OffenIssueActivity.this);
                dialog.loadImage(resId);
                dialog.show();
                dialog.setCanceledOnTouchOutside(true);
            }
            break;
            case R.id.iv_huaweifaq02: {
                Integer resId = 0;
                String lang = getLocaleTag();
                LogUtil.log("OffenIssueActivity", lang);
                if ("zh-CN".equals(lang)) {
                    resId = R.mipmap.guide_huawei_zh_cn_2;
                } else if ("zh-TW".equals(lang) || "zh-HK".equals(lang)) {
                    resId = R.mipmap.guide_huawei_zh_tw_2;
                } else if ("en-US".equals(lang)) {
                    resId = R.mipmap.guide_huawei_en_us_2;
                } else {
                    resId = R.mipmap.guide_huawei_en_us_2;
                }
                ImageDialog dialog = new ImageDialog(OffenIssueActivity.this);
                dialog.loadImage(resId);
                dialog.show();
                dialog.setCanceledOnTouchOutside(true);
            }
            break;
            case R.id.iv_huaweifaq03: {
                Integer resId = 0;
                String lang = getLocaleTag();
                LogUtil.log("OffenIssueActivity", lang);
                if ("zh-CN".equals(lang)) {
                    resId = R.mipmap.guide_huawei_zh_cn_3;
                } else if ("zh-TW".equals(lang) || "zh-HK".equals(lang)) {
                    resId = R.mipmap.guide_huawei_zh_tw_3;
                } else if ("en-US".equals(lang)) {
                    resId = R.mipmap.guide_huawei_en_us_3;
                } else {
                    resId = R.mipmap.guide_huawei_en_us_3;
                }
                ImageDialog dialog = new ImageDialog(OffenIssueActivity.this);
                dialog.loadImage(resId);
                dialog.show();
                dialog.setCanceledOnTouchOutside(true);
            }
            break;
            case R.id.iv_oppo: {
                // Opens the general settings screen directly, with no resolve check like the
                // battery case has.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
            break;
            case R.id.rl_battery: {
                // Flipping the flag before testing it means the new value decides the state. For
                // example, false becomes true, which shows the up arrow and makes the body
                // visible.
                batteryExpand = !batteryExpand;
                if (batteryExpand) {
                    batteryRightIv.setImageResource(R.mipmap.ic_arrow_up);
                    batteryLl.setVisibility(View.VISIBLE);
                } else {
                    batteryRightIv.setImageResource(R.mipmap.ic_arrow_right);
                    batteryLl.setVisibility(View.GONE);
                }
            }
            break;
            case R.id.rl_huawei: {
                huaweiExpand = !huaweiExpand;
                if (huaweiExpand) {
                    huaweiRightIv.setImageResource(R.mipmap.ic_arrow_up);
                    huaweiLl.setVisibility(View.VISIBLE);
                } else {
                    huaweiRightIv.setImageResource(R.mipmap.ic_arrow_right);
                    huaweiLl.setVisibility(View.GONE);
                }
            }
            break;
            case R.id.rl_oppo: {
                oppoExpand = !oppoExpand;
                if (oppoExpand) {
                    oppoRightIv.setImageResource(R.mipmap.ic_arrow_up);
                    oppoLl.setVisibility(View.VISIBLE);
                } else {
                    oppoRightIv.setImageResource(R.mipmap.ic_arrow_right);
                    oppoLl.setVisibility(View.GONE);
                }
            }
            break;
        }
    }

    /**
     * Builds a language-country tag from the default locale. For example, language zh and country
     * TW give "zh-TW". With an empty country only the language comes back, such as "en", which
     * matches none of the tags checked above and so gets the fallback images.
     */
    public final String getLocaleTag() {
        Locale locale = Locale.getDefault();
        StringBuilder tag = new StringBuilder(locale.getLanguage());
        String country = locale.getCountry();
        if (!TextUtils.isEmpty(country)) {
            tag.append("-").append(country);
        }
        return tag.toString();
    }

    /**
     * The settings screen that opens is decided entirely inside VendorSettingsUtil.
     */
    public final void openVendorSettings() {
        VendorSettingsUtil.openSettings(this);
    }
}
