/*
 * Shows the About screen: the app name and version, rows that open the usage guide, feedback and
 * about-us screens, and a line whose two phrases open the user agreement and privacy texts from
 * assets in a dialog. The update row starts a manual check against a host read from ConfigStore.
 * If that check throws or finds nothing, the default check at a fixed address runs instead. Both
 * checks use the same parser, which reads a JSON envelope, decrypts its data field with AesCipher
 * and fills an UpdateAppBean. The context field is set in onCreate before any span or callback
 * reads it.
 */
package ai.fenrinia.myzenia.ui.activity;

import app.core.common.util.AppInfo;
import app.file.ConfigStore;
import app.file.LogUtil;
import app.file.PermissionHelper;
import app.file.ToastUtil;

import lib.base.device.util.AesCipher;

import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.net.OkGoUpdateHttpUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vector.update_app.UpdateAppBean;
import com.vector.update_app.UpdateAppManager;
import com.vector.update_app.UpdateCallback;
import com.vector.update_app.listener.ExceptionHandler;
import com.vector.update_app.listener.IUpdateDialogFragmentListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to this activity in onCreate; the spans and the update callbacks read it, so it stays
     * null until then.
     */
    public Context context;

    public ImageView backView;

    public TextView versionText;

    public TextView agreementText;
    // 用户使用说明
    public LinearLayout useInstructionsLayout;
    // 使用者建议
    public LinearLayout userSuggestLayout;
    // 关于我们
    public LinearLayout aboutUsLayout;

    /**
     * Holds the agreement line with its clickable and colored ranges; initViews appends to it, so
     * calling initViews twice would duplicate the text.
     */
    public final SpannableStringBuilder agreementBuilder = new SpannableStringBuilder();
    /**
     * Renders the user agreement asset from HTML and shows it in a plain dialog with an empty
     * title.
     */
    public ClickableSpan userAgreementSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            new AlertDialog.Builder(context).setTitle("").setMessage(Html.fromHtml(readAssetFile("user_agreement.html"))).create().show();
        }
    };
    /**
     * Works like the agreement span but shows the privacy asset.
     */
    public ClickableSpan privacySpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            new AlertDialog.Builder(context).setTitle("").setMessage(Html.fromHtml(readAssetFile("privacy.html"))).create().show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Must come before initViews, because the spans and the AppInfo calls read context.
        context = this;
        initViews();
    }

    public final void initViews() {
        backView = (ImageView) findViewById(R.id.iv_back);
        backView.setOnClickListener(this);
        // 检查更新
        LinearLayout lineUpdate = (LinearLayout) findViewById(R.id.ll_update);
        lineUpdate.setOnClickListener(this);
        // 用户使用说明
        useInstructionsLayout = (LinearLayout) findViewById(R.id.ll_use_instructions);
        useInstructionsLayout.setOnClickListener(this);
        // 关于我们
        aboutUsLayout = (LinearLayout) findViewById(R.id.ll_about_us);
        aboutUsLayout.setOnClickListener(this);
        // 使用者建议
        userSuggestLayout = (LinearLayout) findViewById(R.id.ll_user_suggest);
        userSuggestLayout.setOnClickListener(this);
        agreementText = (TextView) findViewById(R.id.privacy_user_agreement);

        versionText = (TextView) findViewById(R.id.tv_app_version);
        // AppInfo is initialised here, before its version name is read.
        AppInfo.init(context);
        String currentVersion = AppInfo.getVersionName(context);
        versionText.setText(getString(R.string.app_name) + " " + currentVersion);

        ImageView logoImage = (ImageView) findViewById(R.id.iv_logo);
        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the logo passes this activity to PermissionHelper to request
                // permissions.
                PermissionHelper.requestPermissions(AboutActivity.this);
            }
        });

        // set privacy agreement text
        int urlTextColor = getResources().getColor(R.color.selected_text_color_violet);
        // Each range needs its own span object, because attaching the same span instance again
        // moves it instead of adding a second copy.
        ForegroundColorSpan agreeTextColor = new ForegroundColorSpan(urlTextColor);
        ForegroundColorSpan privacyTextColor = new ForegroundColorSpan(urlTextColor);
        agreementBuilder.append(getString(R.string.privacy_user_agreement));

        // The clickable range is the first place the index_user_agreement string appears inside
        // privacy_user_agreement, so that substring must be present or indexOf gives -1. For
        // example, with the full text "Read the User Agreement" and the index "User Agreement",
        // start is 9 and end is 23.
        int agreementStart = getResources().getString(R.string.privacy_user_agreement).indexOf(getResources().getString(R.string.index_user_agreement));
        int agreementEnd = agreementStart + getResources().getString(R.string.index_user_agreement).length();
        agreementBuilder.setSpan(userAgreementSpan, agreementStart, agreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementBuilder.setSpan(agreeTextColor, agreementStart, agreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Found the same way from index_privacy; offsets are taken from the resource string, which
        // matches the builder text only because the builder was empty before the append.
        int privacyStart = getResources().getString(R.string.privacy_user_agreement).indexOf(getResources().getString(R.string.index_privacy));
        int privacyEnd = privacyStart + getResources().getString(R.string.index_privacy).length();
        agreementBuilder.setSpan(privacySpan, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementBuilder.setSpan(privacyTextColor, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView ignores taps on ClickableSpan ranges.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setText(agreementBuilder);
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
    }

    /**
     * 检查版本是否需要升级
     */
    public final void checkVersionAndUpdate() {
        // This is the default check. It asks the fixed update address, shows the update dialog
        // when the parsed bean marks an update, and otherwise shows the newest-version toast.
        // Exceptions are only printed.
        LogUtil.log("SettingActivity", "checkVersionAndUpdate------------>");
        UpdateAppManager.Builder builder = new UpdateAppManager.Builder();
        builder.setActivity(this);
        builder.setHttpManager(new OkGoUpdateHttpUtil());
        builder.setUpdateUrl("https://prod.update.example/api/get_new_app_os");
        builder.handleException(new ExceptionHandler() {
            @Override
            public void onException(Exception e) {
                e.printStackTrace();
            }
        });
        // setPost(false) makes the library go through asyncGet of OkGoUpdateHttpUtil.
        builder.setPost(false);
        builder.setTopPic(R.mipmap.lib_update_app_top_bg);
        builder.setUpdateDialogFragmentListener(new IUpdateDialogFragmentListener() {
            @Override
            public void onUpdateNotifyDialogCancel(final UpdateAppBean result) {
            }
        });
        UpdateAppManager updateAppManager = builder.build();
        updateAppManager.checkNewApp(new UpdateCallback() {
            @Override
            public void hasNewApp(UpdateAppBean updateApp, UpdateAppManager manager) {
                // Reached when the parsed bean reports an update; shows the library's update
                // dialog for it.
                manager.showDialogFragment();
            }

            @Override
            public UpdateAppBean parseJson(String json) {
                // The bean stays empty when the code is not 200 or a JSONException is caught, and
                // is returned as is.
                UpdateAppBean updateApp = new UpdateAppBean();
                try {
                    JSONObject rootObj = new JSONObject(json);
                    // The envelope must carry code and msg; getInt and getString throw
                    // JSONException when either is absent, which lands in the catch below.
                    int code = rootObj.getInt("code");
                    String msg = rootObj.getString("msg");
                    if (200 == code) {
                        // 加密后的data数据
                        String encodeData = rootObj.getString("data");
                        // 解密后的json字符串
                        String appData = new AesCipher("AES_KEY_PLACEHOLDER", "AES_KEY_PLACEHOLDER").decrypt(encodeData, "AES_KEY_PLACEHOLDER");
                        // 将解密后的json字符串转换为json对象
                        JSONObject dataObj = new JSONObject(appData);
                        // 当前应用版本号
                        int currentVersionCode = AppInfo.getVersionCode(context);

                        int apkVersionCode = 0;
                        // Each data field is optional and keeps its default when absent. Example:
                        // a server versionCode of 12 against an installed 11 gives "Yes", and 11
                        // against 11 gives "No". A missing versionCode stays 0 and gives "No" for
                        // any installed code of 0 or more.
                        if (dataObj.has("versionCode")) {
                            apkVersionCode = dataObj.getInt("versionCode");
                        }
                        //判断是否需要升级
                        String update = apkVersionCode > currentVersionCode ? "Yes" : "No";
                        //强制更新
                        int apkIsForceUpdate = 0;
                        if (dataObj.has("isForceUpdate")) {
                            apkIsForceUpdate = dataObj.getInt("isForceUpdate");
                        }
                        // Only exactly 1 forces the update; 0, 2 or any other value gives false.
                        boolean isForceUpdate = apkIsForceUpdate != 0 && 1 == apkIsForceUpdate;
                        // 新版名
                        String versionName = "";
                        if (dataObj.has("versionName")) {
                            versionName = dataObj.getString("versionName");
                        }
                        // 更新地址
                        String apkDownUrl = "";
                        if (dataObj.has("downUrl")) {
                            apkDownUrl = dataObj.getString("downUrl");
                        }
                        String newMd5 = "";
                        if (dataObj.has("md5")) {
                            newMd5 = dataObj.getString("md5");
                        }
                        // 更新文本说明
                        String apkDesc = "";
                        if (dataObj.has("updateLog")) {
                            apkDesc = dataObj.getString("updateLog");
                        }
                        // The setters chain on the same bean. setConstraint carries the force flag
                        // and setNewMd5 the checksum sent by the server.
                        updateApp.setUpdate(update)
                                .setNewVersion(versionName)
                                // 安装包地址
                                .setApkFileUrl(apkDownUrl)
                                // 更新文本输入
                                .setUpdateLog(apkDesc)
                                // 强制更新
                                .setConstraint(isForceUpdate)
                                .setNewMd5(newMd5);
                    } else {
                        // A non-200 reply shows the server's msg as an error toast; the manual
                        // check below stays silent instead.
                        ToastUtil.showError(msg);
                    }
                } catch (JSONException e) {
                    // The error is only printed; since the setters run last, the bean returned
                    // below is still empty.
                    e.printStackTrace();
                }

                return updateApp;
            }

            @Override
            public void noNewApp(String error) {
                LogUtil.log("SettingActivity", "error=" + error);
                // The error text is only logged; the user sees the newest-version message.
                ToastUtil.showMessage(context.getResources().getString(R.string.newes_version));
            }

            @Override
            public void onBefore() {
            }

            @Override
            public void onAfter() {
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each id here was bound to this listener in initViews; any other id is ignored.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // The update row runs the manual check, which falls back to checkVersionAndUpdate by
            // itself.
            case R.id.ll_update:
                // 检查版本是否更新
                checkUpdateManually();
                break;
            case R.id.ll_use_instructions:
                Intent instructions = new Intent(context, UseInstructionsActivity.class);
                startActivity(instructions);
                break;
            case R.id.ll_user_suggest:
                Intent suggest = new Intent(context, UserSuggestActivity.class);
                startActivity(suggest);
                break;
            case R.id.ll_about_us:
                Intent about = new Intent(context, AboutUsActivity.class);
                startActivity(about);
                break;
            default:
                break;
        }
    }

    /**
     * The manual check follows the same flow as checkVersionAndUpdate, but it calls the manual
     * path on the host stored under config_server_host, using the built-in default host when none
     * is stored. Failures and no-update results do not reach the user here; both hand over to the
     * default check, which shows its own messages.
     */
    public final void checkUpdateManually() {
        LogUtil.log("SettingActivity", "checkVersionAndUpdate manually------------>");
        UpdateAppManager.Builder builder = new UpdateAppManager.Builder();
        builder.setActivity(this);
        builder.setHttpManager(new OkGoUpdateHttpUtil());
        // 手动升级
        builder.setUpdateUrl("https://" + ConfigStore.getString(this, "config_server_host", "203.0.113.10") + "/api/get_new_app_os_manually");
        builder.handleException(new ExceptionHandler() {
            @Override
            public void onException(Exception e) {
                // An exception here starts the default check, so one tap can send two requests.
                e.printStackTrace();
                // 手动检查失败时改用默认检查
                checkVersionAndUpdate();
            }
        });
        builder.setPost(false);
        builder.setTopPic(R.mipmap.lib_update_app_top_bg);
        builder.setUpdateDialogFragmentListener(new IUpdateDialogFragmentListener() {
            @Override
            public void onUpdateNotifyDialogCancel(final UpdateAppBean result) {
            }
        });
        UpdateAppManager updateAppManager = builder.build();
        updateAppManager.checkNewApp(new UpdateCallback() {
            @Override
            public void hasNewApp(UpdateAppBean updateApp, UpdateAppManager manager) {
                manager.showDialogFragment();
            }

            @Override
            public UpdateAppBean parseJson(String json) {
                UpdateAppBean updateApp = new UpdateAppBean();
                try {
                    JSONObject rootObj = new JSONObject(json);
                    int code = rootObj.getInt("code");
                    String msg = rootObj.getString("msg");
                    // Parses like the default check, but a non-200 code is silent: there is no
                    // toast, and the empty bean is returned.
                    if (200 == code) {
                        // 加密后的data数据
                        String encodeData = rootObj.getString("data");
                        // 解密后的json字符串
                        String appData = new AesCipher("AES_KEY_PLACEHOLDER", "AES_KEY_PLACEHOLDER").decrypt(encodeData, "AES_KEY_PLACEHOLDER");
                        // 将解密后的json字符串转换为json对象
                        JSONObject dataObj = new JSONObject(appData);
                        // 当前应用版本号
                        int currentVersionCode = AppInfo.getVersionCode(context);

                        int apkVersionCode = 0;
                        if (dataObj.has("versionCode")) {
                            apkVersionCode = dataObj.getInt("versionCode");
                        }
                        //判断是否需要升级
                        String update = apkVersionCode > currentVersionCode ? "Yes" : "No";
                        //强制更新
                        int apkIsForceUpdate = 0;
                        if (dataObj.has("isForceUpdate")) {
                            apkIsForceUpdate = dataObj.getInt("isForceUpdate");
                        }
                        boolean isForceUpdate = apkIsForceUpdate != 0 && 1 == apkIsForceUpdate;
                        // 新版名
                        String versionName = "";
                        if (dataObj.has("versionName")) {
                            versionName = dataObj.getString("versionName");
                        }
                        // 更新地址
                        String apkDownUrl = "";
                        if (dataObj.has("downUrl")) {
                            apkDownUrl = dataObj.getString("downUrl");
                        }
                        String newMd5 = "";
                        if (dataObj.has("md5")) {
                            newMd5 = dataObj.getString("md5");
                        }
                        // 更新文本说明
                        String apkDesc = "";
                        if (dataObj.has("updateLog")) {
                            apkDesc = dataObj.getString("updateLog");
                        }
                        updateApp.setUpdate(update)
                                .setNewVersion(versionName)
                                // 安装包地址
                                .setApkFileUrl(apkDownUrl)
                                // 更新文本输入
                                .setUpdateLog(apkDesc)
                                // 强制更新
                                .setConstraint(isForceUpdate)
                                .setNewMd5(newMd5);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return updateApp;
            }

            @Override
            public void noNewApp(String error) {
                LogUtil.log("SettingActivity", "error=" + error);
                // A no-update result here is not final: the default check runs next and reports
                // its own result, including the newest-version toast.
                checkVersionAndUpdate();
            }

            @Override
            public void onBefore() {
            }

            @Override
            public void onAfter() {
            }
        });
    }

    /**
     * Reads an asset as text for the agreement dialogs and returns null on IOException.
     */
    public final String readAssetFile(String file) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(getAssets().open(file)));
            String line;
            // readLine drops line breaks, so lines are joined with nothing between them; a word
            // split across two lines of the file would merge.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
