/*
 * Presents a two-step privacy consent screen. Step 1 shows first, declining it swaps in step 2,
 * and declining step 2 closes the activity. Both steps' texts carry two clickable, colored ranges
 * that open the user agreement or the privacy policy, read as HTML from assets, in an AlertDialog.
 * Agreeing at either step stores is_privacy as true, and after 100 ms proceedToNext routes to
 * InitDataActivity or GuideSettingActivity when the overlay and required permissions are already
 * held, or to PermissionsActivity otherwise.
 */
package ai.fenrinia.myzenia.ui.activity;

import app.file.ConfigStore;
import app.file.LogUtil;

import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.utils.PermissionUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PrivacyActivity extends BaseActivity implements View.OnClickListener {

    public TextView disagreeView, agreeView, step1Content, step2Content, step1DisagreeView;
    public LinearLayout step1AgreeLayout;
    public FrameLayout step2Layout, step1Layout;
    public Context context;

    /**
     * Each builder is filled once in onCreate and set as the text of its step's TextView.
     */
    public final SpannableStringBuilder step1Builder = new SpannableStringBuilder();
    public final SpannableStringBuilder step2Builder = new SpannableStringBuilder();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.log("SplashActivity", "PrivacyActivity--------------------------->onCreate()");
        // If any activity sits below this one in its task, this instance closes at once without
        // inflating its layout.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_privacy);
        this.context = this;

        disagreeView = (TextView) findViewById(R.id.privacy_disagree);
        // Html.fromHtml renders any markup contained in the string resource.
        disagreeView.setText(Html.fromHtml(getString(R.string.exit_app)));
        disagreeView.setOnClickListener(this);
        agreeView = (TextView) findViewById(R.id.privacy_agree);
        agreeView.setOnClickListener(this);
        step2Content = (TextView) findViewById(R.id.privacy_content_step2);
        step1AgreeLayout = (LinearLayout) findViewById(R.id.ll_privacy_step1_agree);

        step2Layout = (FrameLayout) findViewById(R.id.fl_privacy_step2);
        // Step 2 starts hidden and step 1 visible; only the step-1 decline swaps the two.
        step2Layout.setVisibility(View.GONE);
        step1Layout = (FrameLayout) findViewById(R.id.fl_privacy_step1);
        step1Layout.setVisibility(View.VISIBLE);
        step1Content = (TextView) findViewById(R.id.privacy_step1_content);
        step1AgreeLayout = (LinearLayout) findViewById(R.id.ll_privacy_step1_agree);
        step1AgreeLayout.setOnClickListener(this);

        step1DisagreeView = (TextView) findViewById(R.id.tv_privacy_step1_disagree);
        step1DisagreeView.setOnClickListener(this);
        step1DisagreeView.setText(Html.fromHtml(getString(R.string.disagree_privacy)));

        // Two color spans are needed because setting one span object twice on the same builder
        // moves it rather than adding a second range. The same two objects are reused for both
        // builders, which track their spans separately.
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.selected_text_color_violet));
        ForegroundColorSpan privacyColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.selected_text_color_violet));

        step2Builder.append(getString(R.string.privacy_content_step2));
        // The link range is found by searching the content string for the link text, so this
        // relies on the content resource containing it. For example, content "Read the User
        // Agreement" with link text "User Agreement" gives start 9 and end 9 + 14 = 23.
        int userProtocolStart = getResources().getString(R.string.privacy_content_step2).indexOf(getResources().getString(R.string.index_user_agreement));
        int userProtocolEnd = userProtocolStart + getResources().getString(R.string.index_user_agreement).length();
        step2Builder.setSpan(userAgreementSpan, userProtocolStart, userProtocolEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        step2Builder.setSpan(colorSpan, userProtocolStart, userProtocolEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        int privacyStart = getResources().getString(R.string.privacy_content_step2).indexOf(getResources().getString(R.string.index_privacy));
        int privacyEnd = privacyStart + getResources().getString(R.string.index_privacy).length();
        step2Builder.setSpan(privacyPolicySpan, privacyStart, privacyEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        step2Builder.setSpan(privacyColorSpan, privacyStart, privacyEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod, taps on the text are not delivered to the ClickableSpan
        // objects.
        step2Content.setMovementMethod(LinkMovementMethod.getInstance());
        step2Content.setText(step2Builder);

        step1Builder.append(getString(R.string.privacy_content_step1));
        int userProtocolStart1 = getResources().getString(R.string.privacy_content_step1).indexOf(getResources().getString(R.string.index_user_agreement));
        int userProtocolEnd1 = userProtocolStart1 + getResources().getString(R.string.index_user_agreement).length();
        step1Builder.setSpan(userAgreementSpan, userProtocolStart1, userProtocolEnd1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        step1Builder.setSpan(colorSpan, userProtocolStart1, userProtocolEnd1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        int privacyStart1 = getResources().getString(R.string.privacy_content_step1).indexOf(getResources().getString(R.string.index_privacy));
        int privacyEnd1 = privacyStart1 + getResources().getString(R.string.index_privacy).length();
        step1Builder.setSpan(privacyPolicySpan, privacyStart1, privacyEnd1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        step1Builder.setSpan(privacyColorSpan, privacyStart1, privacyEnd1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        step1Content.setMovementMethod(LinkMovementMethod.getInstance());
        step1Content.setText(step1Builder);
    }

    /**
     * Field initializers run before onCreate, so this span already exists when onCreate attaches
     * it. context is read only at click time, by which point onCreate has set it.
     */
    public ClickableSpan userAgreementSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            new AlertDialog.Builder(context)
                    .setTitle("")
                    .setMessage(Html.fromHtml(getAssetText(PrivacyActivity.this, "user_agreement.html"))).create().show();
        }
    };

    public ClickableSpan privacyPolicySpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            new AlertDialog.Builder(context)
                    .setTitle("")
                    .setMessage(Html.fromHtml(getAssetText(PrivacyActivity.this, "privacy.html"))).create().show();
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.privacy_disagree:
                // Declining at step 2 leaves without storing anything.
                finish();
                break;
            case R.id.tv_privacy_step1_disagree:
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);
                break;
            case R.id.privacy_agree:
                // The consent flag is written before the delayed hop. The Handler is created on
                // the main thread here, so proceedToNext runs there 100 ms later.
                ConfigStore.putBoolean(context, "is_privacy", true);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        proceedToNext();
                    }
                }, 100);
                break;
            case R.id.ll_privacy_step1_agree:
                ConfigStore.putBoolean(context, "is_privacy", true);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        proceedToNext();
                    }
                }, 100);
                break;
        }
    }

    public final void proceedToNext() {
        // Pre-API-23 devices skip the overlay test, because canDrawOverlays only exists from API
        // 23. The required runtime permissions are checked on every version.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) && PermissionUtil.hasRequiredPermissions(context)) {
            if (ConfigStore.getBoolean(context, "is_guide", false)) {
                startActivity(new Intent(getApplicationContext(), InitDataActivity.class));
            } else {
                startActivity(new Intent(getApplicationContext(), GuideSettingActivity.class));
            }
            finish();
        } else {
            startActivity(new Intent(getApplicationContext(), PermissionsActivity.class));
            finish();
        }
    }

    /**
     * Static entry point used by the spans, which forwards to the instance reader.
     */
    public static String getAssetText(PrivacyActivity policyActivity, String path) {
        return policyActivity.readAssetText(path);
    }

    /**
     * Reads the asset line by line and drops the line terminators, so the result contains no
     * newlines. Returns null if the file cannot be opened or read.
     */
    public final String readAssetText(final String path) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(getAssets().open(path)));
            String l;
            while ((l = r.readLine()) != null) {
                sb.append(l);
            }
            r.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return sb.toString();
    }
}
