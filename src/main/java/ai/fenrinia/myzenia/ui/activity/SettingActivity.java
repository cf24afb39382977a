package ai.fenrinia.myzenia.ui.activity;

import app.core.common.util.AppInfo;
import app.file.LogUtil;
import app.file.PermissionHelper;
import app.file.ToastUtil;
import app.core.common.util.VersionUtil;

import app.core.security.crypto.CryptoHelper;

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

import d.i.a.g;
import d.i.a.h;
import d.i.a.j.a_2;
import d.i.a.j.c_2;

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
        String appName= AppInfo.getAppName(context);
        String versionName= AppInfo.getVersionName(context);
        versionText.setText(appName+" "+versionName);

        ImageView logoView = findViewById(R.id.iv_logo);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionHelper.openSettings(SettingActivity.this);
            }
        });

    }


    @Override
    public void onClick(View view) {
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

    private void checkUpdateManually() {
        LogUtil.d("SettingActivity","checkVersionAndUpdate manually------------>");
        g.c_2 builder = new  g.c_2();
        builder.a(this);
        builder.a(new OkGoUpdateHttpUtil());//实现网络请求功能
        builder.c("http://203.0.113.10/app/get_new_os_manually");
        builder.a(new a_2() {
            @Override
            public void a(Exception e) {
                e.printStackTrace();
                checkUpdate();//手动更新失败再自动更新
            }
        });
        builder.a(false);
        builder.a(R.mipmap.lib_update_app_top_bg);//设置头部背景图
        builder.a(new c_2() {
            @Override
            public void a(UpdateAppBean updateAppBean) {

            }
        });
        builder.a().a(new h() {
            @Override
            public void a(UpdateAppBean updateAppBean, g g) {
                g.b();
            }

            @Override
            public UpdateAppBean b(String result) {
                String jsonData = result;
                UpdateAppBean updateAppBean = new UpdateAppBean();
                try {
                    JSONObject json = new JSONObject(jsonData);
                    int code = json.getInt("code");
                    String message = json.getString("msg");
                    if (200 == code) {
                        String data = json.getString("data");
                        CryptoHelper cryptoHelper = new CryptoHelper("REPLACE_WITH_KEY", "REPLACE_WITH_KEY");
                        String plain = cryptoHelper.decrypt(data, "REPLACE_WITH_KEY");
                        json = new JSONObject(plain);

                        int nVersionCode = VersionUtil.getVersionCode(context);
                        int nServerVersionCode = 0;
                        String bUpdate;
                        if (json.has("versionCode")) {
                            nServerVersionCode = json.getInt("versionCode");
                        }

                        if (nServerVersionCode >= nVersionCode) {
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
                        checkUpdate();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return updateAppBean;
            }

            @Override
            public void a(String error) {
                LogUtil.d("SettingActivity","error="+error);
                checkUpdate();
            }

            @Override
            public void a() {
            }

            @Override
            public void b() {
            }
        });
    }

    private void checkUpdate() {
        LogUtil.d("SettingActivity","checkVersionAndUpdate------------>");

        g.c_2 builder = new  g.c_2();
        builder.a(this);
        builder.a(new OkGoUpdateHttpUtil());//实现网络请求功能
        builder.c("http://update.example/app/get_new_os");
        builder.a(new a_2() {
            @Override
            public void a(Exception e) {
                e.printStackTrace();
            }
        });
        builder.a(false);
        builder.a(R.mipmap.lib_update_app_top_bg);//设置头部背景图
        builder.a(new c_2() {
            @Override
            public void a(UpdateAppBean updateAppBean) {

            }
        });

        builder.a().a(new h() {
            @Override
            public void a(UpdateAppBean updateAppBean, g g) {
                g.b();
            }

            @Override
            public UpdateAppBean b(String result) {
                //解析json
                String jsonData = result;
                UpdateAppBean updateAppBean = new UpdateAppBean();
                try {
                    JSONObject json = new JSONObject(jsonData);
                    int code = json.getInt("code");
                    String message = json.getString("msg");
                    if (200 == code) {
                        String data = json.getString("data");
                        CryptoHelper cryptoHelper = new CryptoHelper("REPLACE_WITH_KEY", "REPLACE_WITH_KEY");
                        String plain = cryptoHelper.decrypt(data, "REPLACE_WITH_KEY");
                        json = new JSONObject(plain);

                        int nVersionCode = VersionUtil.getVersionCode(context);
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
            public void a(String error) {
                LogUtil.d("SettingActivity","error="+error);
                ToastUtil.showText(context.getResources().getString(R.string.newes_version));
            }

            @Override
            public void a() {
            }

            @Override
            public void b() {
            }
        });
    }
}
