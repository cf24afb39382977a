/*
 * Settings screen that shows the app name and version and offers feedback, an update check, and a
 * logo tap that opens system settings. The update check runs in two stages: checkUpdateManually
 * queries an endpoint on a host taken from ConfigStore, and falls back to checkUpdate's fixed
 * endpoint when that request throws or finds no new app. Both stages parse the reply the same way:
 * a JSON envelope whose data field is decrypted with AesCipher into a second JSON object
 * describing the release. That release's versionCode is compared with the installed one.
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

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vector.update_app.UpdateAppBean;
import com.vector.update_app.UpdateAppManager;
import com.vector.update_app.UpdateCallback;
import com.vector.update_app.listener.ExceptionHandler;
import com.vector.update_app.listener.IUpdateDialogFragmentListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;//返回按钮
    private LinearLayout suggestButton;//意见反馈按钮
    private Context context;//上下文
    private TextView versionText;//版本号

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        context=this;
        bindViews();
    }

    /**
     * 初始化控件
     */
    private void bindViews( )
    {
        //返回按钮
        backButton =findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);

        //检查更新
        LinearLayout updateButton =findViewById(R.id.ll_update);
        updateButton.setOnClickListener(this);

        //用户建议
        suggestButton =findViewById(R.id.ll_user_suggest);
        suggestButton.setOnClickListener(this);

        //版本号
        versionText =findViewById(R.id.tv_app_version);
        // The label reads the app name and version name joined by one space.
        String appName= AppInfo.getAppName(context);
        String versionName= AppInfo.getVersionName(context);
        versionText.setText(appName+" "+versionName);

        ImageView logoView = findViewById(R.id.iv_logo);
        // A tap on the logo hands off to PermissionHelper.openSettings with this activity.
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionHelper.openSettings(SettingActivity.this);
            }
        });

    }


    @Override
    public void onClick(View view) {
        // Dispatches the three clickable rows; the logo has its own listener.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();//返回
                break;
            case R.id.ll_user_suggest://到用户建议页
                startActivity(new Intent(context, UserSuggestActivity.class));
                break;
            case R.id.ll_update:
                checkUpdateManually();
                break;
            }

    }

    /**
     * First stage of the update check; any failure or a no-update answer leads on to checkUpdate.
     */
    private void checkUpdateManually() {
        LogUtil.d("SettingActivity","checkVersionAndUpdate manually------------>");
        UpdateAppManager.Builder builder = new  UpdateAppManager.Builder();
        builder.setActivity(this);
        builder.setHttpManager(new OkGoUpdateHttpUtil());//实现网络请求功能
        // The host comes from ConfigStore key config_server_host, so this stage can target another
        // server without a rebuild.
        builder.setUpdateUrl("http://" + ConfigStore.getString(this, "config_server_host", "203.0.113.10") + "/app/get_new_os_manually");
        builder.handleException(new ExceptionHandler() {
            @Override
            public void onException(Exception e) {
                e.printStackTrace();
                // A failed manual request falls back to the automatic check instead of giving up.
                checkUpdate();//手动更新失败再自动更新
            }
        });
        // Sends the request as GET.
        builder.setPost(false);
        builder.setTopPic(R.mipmap.lib_update_app_top_bg);//设置头部背景图
        builder.setUpdateDialogFragmentListener(new IUpdateDialogFragmentListener() {
            @Override
            public void onUpdateNotifyDialogCancel(UpdateAppBean updateAppBean) {

            }
        });
        builder.build().checkNewApp(new UpdateCallback() {
            @Override
            public void hasNewApp(UpdateAppBean updateAppBean, UpdateAppManager manager) {
                manager.showDialogFragment();
            }

            @Override
            public UpdateAppBean parseJson(String result) {
                // Returns a fresh bean whose fields are filled only when code is 200 and both JSON
                // layers parse; otherwise the bean comes back with its defaults.
                String jsonData = result;
                UpdateAppBean updateAppBean = new UpdateAppBean();
                try {
                    JSONObject json = new JSONObject(jsonData);
                    // getInt and getString throw JSONException when a key is missing, so a reply
                    // without code or msg skips straight to the catch.
                    int code = json.getInt("code");
                    String message = json.getString("msg");
                    if (200 == code) {
                        String data = json.getString("data");
                        AesCipher cipher = new AesCipher("REPLACE_WITH_KEY", "REPLACE_WITH_KEY");
                        // The decrypted text replaces json, so every field read below comes from
                        // the inner release object.
                        String plain = cipher.decrypt(data, "REPLACE_WITH_KEY");
                        json = new JSONObject(plain);

                        int nVersionCode = AppInfo.getVersionCode(context);
                        int nServerVersionCode = 0;
                        String bUpdate;
                        if (json.has("versionCode")) {
                            nServerVersionCode = json.getInt("versionCode");
                        }

                        // "Yes" only when the server's code is strictly higher: one above the
                        // installed code gives Yes, an equal code gives No, and a missing
                        // versionCode stays 0 and gives No.
                        if (nServerVersionCode > nVersionCode) {
                            bUpdate = "Yes";
                        } else {
                            bUpdate = "No";
                        }

                        // Each optional release field defaults to empty or false when the inner
                        // object lacks it.
                        String newVersion = "";
                        String apkFileUrl = "";
                        String updateLog = "";
                        boolean constraint = false;
                        int isForceUpdate = 0;
                        String md5 = "";
                        if (json.has("isForceUpdate")) {
                            isForceUpdate = json.getInt("isForceUpdate");
                        }
                        // Forced update is on only when isForceUpdate is exactly 1; a value of 2
                        // leaves it off.
                        if (isForceUpdate != 0 && 1 == isForceUpdate) {
                            constraint = true;
                        }
                        if (json.has("versionName")) {
                            newVersion = json.getString("versionName");
                        }
                        if (json.has("downUrl")) {
                            apkFileUrl = json.getString("downUrl");
                        }
                        if (json.has("md5")) {
                            md5 = json.getString("md5");
                        }
                        if (json.has("updateLog")) {
                            updateLog = json.getString("updateLog");
                        }

                        // The setters chain, so all six fields are written in one statement on the
                        // same bean.
                        updateAppBean.setUpdate(bUpdate)
                                .setNewVersion(newVersion)
                                .setApkFileUrl(apkFileUrl)
                                .setUpdateLog(updateLog)
                                .setConstraint(constraint)
                                .setNewMd5(md5);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return updateAppBean;
            }

            @Override
            public void noNewApp(String error) {
                LogUtil.d("SettingActivity","error="+error);
                // No new app from the manual stage also falls back to checkUpdate; unlike
                // checkUpdate, a non-200 reply here shows no toast.
                checkUpdate();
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
     * Second stage with a fixed endpoint; errors are only printed, and there is no further
     * fallback.
     */
    private void checkUpdate() {
        LogUtil.d("SettingActivity","checkVersionAndUpdate------------>");

        UpdateAppManager.Builder builder = new  UpdateAppManager.Builder();
        builder.setActivity(this);
        builder.setHttpManager(new OkGoUpdateHttpUtil());//实现网络请求功能
        builder.setUpdateUrl("http://update.example/app/get_new_os");
        builder.handleException(new ExceptionHandler() {
            @Override
            public void onException(Exception e) {
                e.printStackTrace();
            }
        });
        builder.setPost(false);
        builder.setTopPic(R.mipmap.lib_update_app_top_bg);//设置头部背景图
        builder.setUpdateDialogFragmentListener(new IUpdateDialogFragmentListener() {
            @Override
            public void onUpdateNotifyDialogCancel(UpdateAppBean updateAppBean) {

            }
        });

        // Same flow as the manual stage: hasNewApp shows the library's update dialog, and
        // parseJson builds the bean it decides from.
        builder.build().checkNewApp(new UpdateCallback() {
            @Override
            public void hasNewApp(UpdateAppBean updateAppBean, UpdateAppManager manager) {
                manager.showDialogFragment();
            }

            @Override
            public UpdateAppBean parseJson(String result) {
                //解析json
                String jsonData = result;
                UpdateAppBean updateAppBean = new UpdateAppBean();
                try {
                    JSONObject json = new JSONObject(jsonData);
                    int code = json.getInt("code");
                    String message = json.getString("msg");
                    // Same parsing as the manual stage, except that a non-200 reply shows the
                    // server's msg as a toast.
                    if (200 == code) {
                        String data = json.getString("data");
                        AesCipher cipher = new AesCipher("REPLACE_WITH_KEY", "REPLACE_WITH_KEY");
                        String plain = cipher.decrypt(data, "REPLACE_WITH_KEY");
                        json = new JSONObject(plain);

                        int nVersionCode = AppInfo.getVersionCode(context);
                        int nServerVersionCode = 0;
                        String bUpdate;
                        if (json.has("versionCode")) {
                            nServerVersionCode = json.getInt("versionCode");
                        }

                        if (nServerVersionCode > nVersionCode) {
                            bUpdate = "Yes";
                        } else {
                            bUpdate = "No";
                        }

                        String newVersion = "";
                        String apkFileUrl = "";
                        String updateLog = "";
                        boolean constraint = false;
                        int isForceUpdate = 0;
                        String md5 = "";
                        if (json.has("isForceUpdate")) {
                            isForceUpdate = json.getInt("isForceUpdate");
                        }
                        if (isForceUpdate != 0 && 1 == isForceUpdate) {
                            constraint = true;
                        }
                        if (json.has("versionName")) {
                            newVersion = json.getString("versionName");
                        }
                        if (json.has("downUrl")) {
                            apkFileUrl = json.getString("downUrl");
                        }
                        if (json.has("md5")) {
                            md5 = json.getString("md5");
                        }
                        if (json.has("updateLog")) {
                            updateLog = json.getString("updateLog");
                        }

                        updateAppBean.setUpdate(bUpdate)
                                .setNewVersion(newVersion)
                                .setApkFileUrl(apkFileUrl)
                                .setUpdateLog(updateLog)
                                .setConstraint(constraint)
                                .setNewMd5(md5);
                    } else {
                        ToastUtil.show(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return updateAppBean;
            }

            @Override
            public void noNewApp(String error) {
                LogUtil.d("SettingActivity","error="+error);
                // Reaching here tells the user they already have the newest version.
                ToastUtil.showText(context.getResources().getString(R.string.newes_version));
            }

            @Override
            public void onBefore() {
            }

            @Override
            public void onAfter() {
            }
        });
    }
}
