/*
 * Shows a guide screen that helps the user relax battery limits for the app. The device
 * manufacturer string decides which instruction panel and title appear, and the default locale's
 * language tag decides which illustration images are used. onCreate builds the view, makes one of
 * three panels visible, and wires three thumbnail images and two buttons. Tapping a thumbnail
 * opens a dialog with the larger image for the same locale. The ignore text goes straight to
 * GuideActivity. The setting button stores the is_guide flag, starts GuideActivity and finishes,
 * then opens a settings screen chosen by the same manufacturer test.
 */
package ai.fenrinia.myzenia.ui.activity;

import app.dialog.ImageDialog;
import app.file.ConfigStore;
import app.file.LogUtil;
import app.file.VendorSettingsUtil;

import sdk.audio.usb.util.DeviceInfoUtil;

import ai.fenrinia.myzenia.R;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class GuideSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to this activity in onCreate and read by both click listeners and openBatterySettings,
     * so none of them work before onCreate has run.
     */
    public Context context;
    public TextView tv_ignore;
    /**
     * Its text is replaced in onCreate by the title string that matches the panel made visible.
     */
    public TextView tv_title;
    /**
     * Shows the battery instruction string rendered through Html.fromHtml.
     */
    public TextView tv_battery;

    /**
     * Builds a tag from the default locale: the language, then a hyphen and the country when a
     * country is set. Language zh with country TW gives "zh-TW"; language fr with no country gives
     * just "fr". Callers compare the result to exact strings, so any tag they do not list falls
     * through to the English image set.
     */
    public final String getLanguageTag() {
        Locale locale = Locale.getDefault();
        StringBuilder sb = new StringBuilder(locale.getLanguage());
        String country = locale.getCountry();
        if (!TextUtils.isEmpty(country)) {
            sb.append("-").append(country);
        }
        return sb.toString();
    }

    /**
     * Hands the stored context to VendorSettingsUtil. Only the first manufacturer branch of the
     * setting button calls it, so context must already be set.
     */
    public final void openBatterySettings() {
        VendorSettingsUtil.openSettings(context);
    }


    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The ignore text moves on without opening any settings screen and without writing
        // is_guide, unlike the setting button.
        if (viewId == R.id.tv_ignore) {
            Intent intent = new Intent(context, GuideActivity.class);
            startActivity(intent);
            finish();

        } else {
            switch (viewId) {
                // Each thumbnail case picks the full-size image with the same number. zh-CN gets
                // the simplified set, zh-TW and zh-HK share the traditional set, and every other
                // tag, en-US included, gets the English set.
                case R.id.iv_huaweifaq01:
                     {
                        Integer img = 0;
                        String languageTag = getLanguageTag();
                        LogUtil.debug("GuideSettingActivity", languageTag);
                        if ("zh-CN".equals(languageTag)) {
                            img = R.mipmap.guide_huawei_zh_cn_1;
                        } else if ("zh-TW".equals(languageTag) || "zh-HK".equals(languageTag)) {
                            img = R.mipmap.guide_huawei_zh_tw_1;
                        } else if ("en-US".equals(languageTag)) {
                            img = R.mipmap.guide_huawei_en_us_1;
                        } else {
                            img = R.mipmap.guide_huawei_en_us_1;
                        }
                        // The dialog is built with this activity, which is the same object stored
                        // in context after onCreate.
                        ImageDialog imageDialog = new ImageDialog(this);
                        imageDialog.loadImage(img);
                        imageDialog.show();
                        imageDialog.setCanceledOnTouchOutside(true);
                    }
                    break;
                // Same locale selection as the first thumbnail, using the second numbered image
                // set.
                case R.id.iv_huaweifaq02:
                     {
                        Integer img = 0;
                        String languageTag = getLanguageTag();
                        LogUtil.debug("GuideSettingActivity", languageTag);
                        if ("zh-CN".equals(languageTag)) {
                            img = R.mipmap.guide_huawei_zh_cn_2;
                        } else if ("zh-TW".equals(languageTag) || "zh-HK".equals(languageTag)) {
                            img = R.mipmap.guide_huawei_zh_tw_2;
                        } else if ("en-US".equals(languageTag)) {
                            img = R.mipmap.guide_huawei_en_us_2;
                        } else {
                            img = R.mipmap.guide_huawei_en_us_2;
                        }
                        ImageDialog imageDialog = new ImageDialog(this);
                        imageDialog.loadImage(img);
                        imageDialog.show();
                        imageDialog.setCanceledOnTouchOutside(true);
                    }
                    break;
                // Same locale selection again, using the third numbered image set.
                case R.id.iv_huaweifaq03:
                     {
                        Integer img = 0;
                        String languageTag = getLanguageTag();
                        LogUtil.debug("GuideSettingActivity", languageTag);
                        if ("zh-CN".equals(languageTag)) {
                            img = R.mipmap.guide_huawei_zh_cn_3;
                        } else if ("zh-TW".equals(languageTag) || "zh-HK".equals(languageTag)) {
                            img = R.mipmap.guide_huawei_zh_tw_3;
                        } else if ("en-US".equals(languageTag)) {
                            img = R.mipmap.guide_huawei_en_us_3;
                        } else {
                            img = R.mipmap.guide_huawei_en_us_3;
                        }
                        ImageDialog imageDialog = new ImageDialog(this);
                        imageDialog.loadImage(img);
                        imageDialog.show();
                        imageDialog.setCanceledOnTouchOutside(true);
                    }
                    break;

            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_setting);
        context = GuideSettingActivity.this;


        // The tag is computed once here and reused for all three thumbnail backgrounds below. The
        // click handlers compute it again each time a dialog opens.
        String languageTag = getLanguageTag();
        LogUtil.debug("GuideSettingActivity", languageTag);
        tv_battery = (TextView) findViewById(R.id.tv_battery1);
        // The resource string is passed through Html.fromHtml, so any markup in it shows as styled
        // text instead of literal tags.
        tv_battery.setText(Html.fromHtml(getString(R.string.baterry_content1)));
        tv_title = (TextView) findViewById(R.id.tv_title);

        tv_ignore = (TextView) findViewById(R.id.tv_ignore);
        tv_ignore.setOnClickListener(this);

        // The thumbnails use the _small variants of the same locale sets the dialogs use, applied
        // as the view background rather than the image source.
        ImageView iv_huaweifaq01 = (ImageView) findViewById(R.id.iv_huaweifaq01);
        iv_huaweifaq01.setOnClickListener(this);
        if ("zh-CN".equals(languageTag)) {
            iv_huaweifaq01.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_zh_cn_1_small));
        } else if ("zh-TW".equals(languageTag) || "zh-HK".equals(languageTag)) {
            iv_huaweifaq01.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_zh_tw_1_small));
        } else if ("en-US".equals(languageTag)) {
            iv_huaweifaq01.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_en_us_1_small));
        } else {
            iv_huaweifaq01.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_en_us_1_small));
        }

        ImageView iv_huaweifaq02 = (ImageView) findViewById(R.id.iv_huaweifaq02);
        iv_huaweifaq02.setOnClickListener(this);
        if ("zh-CN".equals(languageTag)) {
            iv_huaweifaq02.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_zh_cn_2_small));
        } else if ("zh-TW".equals(languageTag) || "zh-HK".equals(languageTag)) {
            iv_huaweifaq02.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_zh_tw_2_small));
        } else if ("en-US".equals(languageTag)) {
            iv_huaweifaq02.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_en_us_2_small));
        } else {
            iv_huaweifaq02.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_en_us_2_small));
        }

        ImageView iv_huaweifaq03 = (ImageView) findViewById(R.id.iv_huaweifaq03);
        iv_huaweifaq03.setOnClickListener(this);
        if ("zh-CN".equals(languageTag)) {
            iv_huaweifaq03.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_zh_cn_3_small));
        } else if ("zh-TW".equals(languageTag) || "zh-HK".equals(languageTag)) {
            iv_huaweifaq03.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_zh_tw_3_small));
        } else if ("en-US".equals(languageTag)) {
            iv_huaweifaq03.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_en_us_3_small));
        } else {
            iv_huaweifaq03.setBackground(context.getResources().getDrawable(R.mipmap.guide_huawei_en_us_3_small));
        }
        String manufacturer=DeviceInfoUtil.getManufacturer();
        String model=DeviceInfoUtil.getModel();
        LogUtil.debug("GuideSettingActivity","------>"+manufacturer);
        LogUtil.debug("GuideSettingActivity","------>"+model);
        // Manufacturer names are compared ignoring case. Exactly one of the three panels is made
        // visible, and the title is set to match it.
        if ("huawei".equalsIgnoreCase(manufacturer)) {
            LinearLayout ll_huawei = (LinearLayout) findViewById(R.id.ll_huawei);
            ll_huawei.setVisibility(View.VISIBLE);
            tv_title.setText(context.getResources().getString(R.string.setting_title_huawei));
        } else if ("oppo".equalsIgnoreCase(manufacturer)
                || "vivo".equalsIgnoreCase(manufacturer)
                || "realme".equalsIgnoreCase(manufacturer)
                || ("OnePlus".equalsIgnoreCase(manufacturer) && "LE2120".equalsIgnoreCase(model))
        ) {
            // The second group matches three manufacturers by name. A fourth manufacturer matches
            // only when the model string matches too, so its other models get the fallback panel
            // and fallback settings action.
            LinearLayout ll_oppo = (LinearLayout) findViewById(R.id.ll_oppo);
            ll_oppo.setVisibility(View.VISIBLE);
            tv_title.setText(context.getResources().getString(R.string.setting_title_oppo));
        } else {
            // Fallback for every manufacturer not listed above; it uses the third panel and title.
            LinearLayout ll_content = (LinearLayout) findViewById(R.id.ll_content);
            ll_content.setVisibility(View.VISIBLE);
            tv_title.setText(context.getResources().getString(R.string.setting_title_xiaomi));
        }

        Button settingButton = (Button) findViewById(R.id.tv_setting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the same is_guide key that GuideTipsActivity's start button writes.
                ConfigStore.putBoolean(context, "is_guide", true);
                Intent intent = new Intent(context, GuideActivity.class);
                startActivity(intent);
                finish();

                // finish() does not stop this method. The manufacturer test is repeated here, and
                // the chosen settings screen is started after GuideActivity.
                String manufacturer=DeviceInfoUtil.getManufacturer();
                String model=DeviceInfoUtil.getModel();
                LogUtil.debug("GuideSettingActivity","------>"+manufacturer);
                LogUtil.debug("GuideSettingActivity","------>"+model);
                if ("huawei".equalsIgnoreCase(manufacturer)) {
                    openBatterySettings();
                } else if ("oppo".equalsIgnoreCase(manufacturer)
                        || "vivo".equalsIgnoreCase(manufacturer)
                        || "realme".equalsIgnoreCase(manufacturer)
                        || ("OnePlus".equalsIgnoreCase(manufacturer) && "LE2120".equalsIgnoreCase(model))
                ) {
                    // The second group gets the general settings screen.
                    Intent intent1 = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent1);
                } else {
                    // The fallback group tries the battery optimization list first. A null from
                    // resolveActivity means no activity on the device handles that action, so the
                    // general settings screen is opened instead.
                    Intent intent1 = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    PackageManager packageManager = context.getPackageManager();
                    if (packageManager.resolveActivity(intent1, 0) != null) {
                        startActivity(intent1);
                    } else {
                        Intent intent2 = new Intent();
                        // The general settings fallback is started with FLAG_ACTIVITY_NEW_TASK so
                        // it opens in a new task.
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent2.setAction(Settings.ACTION_SETTINGS);
                        startActivity(intent2);

                    }
                }

            }
        });

    }
}
