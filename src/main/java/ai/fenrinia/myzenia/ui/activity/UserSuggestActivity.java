/*
 * Collects a free-text suggestion and an email address, validates them, and posts them together
 * with device and version details to a contact endpoint. onCreate wires the back and commit clicks
 * and a text watcher that keeps the character counter current. On commit, the text must be
 * non-empty and the email must pass isValidEmail before submitFeedback runs. submitFeedback posts
 * to a host read from ConfigStore; a network error, a non-200 code or an unparseable body calls
 * retryFeedback, which sends the same payload to a fixed second URL and reports the result by
 * toast. Only a first-request success sets RESULT_OK and closes the screen.
 */
package ai.fenrinia.myzenia.ui.activity;

import app.file.LogUtil;
import app.file.ToastUtil;
import app.file.ConfigStore;
import sdk.audio.usb.util.DeviceInfoUtil;
import sdk.audio.usb.util.DeviceState;

import ai.fenrinia.myzenia.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSuggestActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    public ImageView backButton;
    public EditText suggestInput;
    public EditText emailInput;
    public TextView countText;
    public TextView commitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_suggest);
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        suggestInput = findViewById(R.id.et_suggest);
        // Only the suggestion field is watched, so the counter reflects its length alone.
        suggestInput.addTextChangedListener(this);
        emailInput = findViewById(R.id.et_email);
        countText = findViewById(R.id.tv_count);
        commitButton = findViewById(R.id.tv_commit);
        commitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.iv_back:
                finish();
                break;

            case R.id.tv_commit: {

                // Concatenating with "" turns the Editable into a String; an empty field yields ""
                // and hits the early break below without sending anything.
                String suggestStr = suggestInput.getText() + "";
                if (TextUtils.isEmpty(suggestStr)) {
                    ToastUtil.showError("请输入反馈内容");
                    break;
                }

                // The regex rejects an empty string, so an email address is required.
                String emailStr = emailInput.getText() + "";
                if (!isValidEmail(emailStr)) {
                    ToastUtil.showError("请输入正确的邮箱地址");
                    break;
                }
                // Reached only after both checks above have passed.
                if (!TextUtils.isEmpty(suggestStr) && isValidEmail(emailStr)) {
                    submitFeedback();
                }
            }

            default:
                break;
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Example: 12 typed characters give "12/225". This code only reports the length and
        // enforces no limit.
        countText.setText(s.length() + "/225");
    }

    /**
     * Reads both inputs again at send time rather than taking them from onClick.
     */
    public final void submitFeedback() {
        String deviceSn;
        // TextUtils.isEmpty treats null as empty, so a missing serial number falls back to the
        // fake_sn string resource.
        if (!TextUtils.isEmpty(DeviceState.sn)) {
            deviceSn = DeviceState.sn;
        } else {
            deviceSn = getString(R.string.fake_sn);
        }
        String suggestStr = suggestInput.getText() + "";
        String emailStr = emailInput.getText() + "";
        LogUtil.info("UserSuggestActivity", "请求意见反馈");
        String sdkVersionName = DeviceInfoUtil.getSdkVersionName();
        String sdkVersionCode = DeviceInfoUtil.getSdkVersionCode() + "";
        String manufacturer = DeviceInfoUtil.getManufacturer();
        String model = DeviceInfoUtil.getModel();
        // A fixed string sent as the FSVersion entry.
        String fsCommit = "0ab7544";
        String jarVersion = DeviceState.jarVersion;
        String driverGitVersion = DeviceState.driverGitVersion;
        // Concatenation turns numbers into text, and any null String field among these appears as
        // "null" in the report.
        String ncVersion = DeviceState.ncVersion + "";
        String fwVersion = DeviceState.fwVersion;
        // The result looks like "[SDKVersionName=…,SDKVersionCode=…,…,FwVersion=…]" and is
        // appended directly after the suggestion text with no separator.
        String versionInfo = "[" + "SDKVersionName=" + sdkVersionName + ","
                + "SDKVersionCode=" + sdkVersionCode + ",Manufacturer=" + manufacturer
                + ",Model=" + model + ",DeviceSN=" + deviceSn + ",FSVersion=" + fsCommit
                + ",JarVersion=" + jarVersion + ",DriverGitVersion=" +
                driverGitVersion + ",NcVersion=" + ncVersion + ",FwVersion=" + fwVersion + "]";

        // These form fields are sent as the POST body; retryFeedback builds the same keys, so any
        // change here must be mirrored there.
        Map<String, String> params = new HashMap<String, String>();
        params.put("SN", deviceSn);
        params.put("THEME", "用户反馈");
        params.put("TYPE", "Android");
        params.put("EMAIL", emailStr);
        params.put("DETAIL", suggestStr + versionInfo);
        ((PostRequest) OkGo.post("http://" + ConfigStore.getString(this, "config_server_host", "203.0.113.10") + "/api/contact_us").params(params)).execute(new StringCallback() {

            @Override
            public void onError(Response<String> response) {
                // The failure is logged with any response body before the fallback request.
                super.onError(response);
                String body = response.body();
                LogUtil.error("UserSuggestActivity", "异常:" + body);
                // fall back to the alternate server
                retryFeedback();
            }

            @Override
            public void onSuccess(Response<String> response) {
                String body = response.body();
                try {
                    // A missing "code" or "msg" key, or a body that is not JSON, throws
                    // JSONException and leads to the fallback.
                    JSONObject json = new JSONObject(body);
                    int code = json.getInt("code");
                    String message = json.getString("msg");
                    // Only code 200 counts as success; for example, {"code":500,"msg":"x"}
                    // triggers retryFeedback.
                    if (200 == code) {
                        ToastUtil.showSuccess(getString(R.string.feedback_success));
                        suggestInput.setText("");
                        emailInput.setText("");
                        // The caller receives RESULT_OK with an empty Intent, after which the
                        // activity closes.
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        retryFeedback();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    retryFeedback();
                }
            }
        });
    }

    /**
     * Rebuilds the same payload as submitFeedback but posts to a fixed URL. It is called from both
     * of submitFeedback's failure paths and never calls itself, so at most two requests are made
     * per commit.
     */
    public final void retryFeedback() {
        String deviceSn;
        if (!TextUtils.isEmpty(DeviceState.sn)) {
            deviceSn = DeviceState.sn;
        } else {
            deviceSn = getString(R.string.fake_sn);
        }
        String suggestStr = suggestInput.getText() + "";
        String emailStr = emailInput.getText() + "";
        LogUtil.error("UserSuggestActivity", "请求意见反馈");
        String sdkVersionName = DeviceInfoUtil.getSdkVersionName();
        String sdkVersionCode = DeviceInfoUtil.getSdkVersionCode() + "";
        String manufacturer = DeviceInfoUtil.getManufacturer();
        String model = DeviceInfoUtil.getModel();
        String fsCommit = "0ab7544";
        String jarVersion = DeviceState.jarVersion;
        String driverGitVersion = DeviceState.driverGitVersion;
        String ncVersion = DeviceState.ncVersion + "";
        String fwVersion = DeviceState.fwVersion;
        String versionInfo = "[" + "SDKVersionName=" + sdkVersionName + ","
                + "SDKVersionCode=" + sdkVersionCode + ",Manufacturer=" + manufacturer
                + ",Model=" + model + ",DeviceSN=" + deviceSn + ",FSVersion=" + fsCommit
                + ",JarVersion=" + jarVersion + ",DriverGitVersion=" +
                driverGitVersion + ",NcVersion=" + ncVersion + ",FwVersion=" + fwVersion + "]";

        Map<String, String> params = new HashMap<String, String>();
        params.put("SN", deviceSn);
        params.put("THEME", "用户反馈");
        params.put("TYPE", "Android");
        params.put("EMAIL", emailStr);
        params.put("DETAIL", suggestStr + versionInfo);
        ((PostRequest) OkGo.post("http://feedback.example/api/contact_us").params(params)).execute(new StringCallback() {

            // The final failure path shows an error toast and stops.
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                String body = response.body();
                LogUtil.error("UserSuggestActivity", "异常:" + body);

                ToastUtil.showError("服务器或网络连接异常");

            }

            // Success here clears the inputs but neither sets a result nor finishes, so the screen
            // stays open.
            @Override
            public void onSuccess(Response<String> response) {
                String body = response.body();
                try {
                    JSONObject json = new JSONObject(body);
                    int code = json.getInt("code");
                    String message = json.getString("msg");
                    if (200 == code) {
                        ToastUtil.showSuccess(getString(R.string.feedback_success));
                        suggestInput.setText("");
                        emailInput.setText("");
                    } else {
                        // For a non-200 code, the server's msg text is shown as the error.
                        ToastUtil.showError(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.showError("服务器或网络连接异常");
                }
            }
        });
    }

    /**
     * 判断邮箱格式是否正确
     *
     * @param email 邮箱地址
     */
    public static boolean isValidEmail(String email) {
        // Null is rejected before the regex is applied.
        if (null == email) {
            return false;
        } else {
            Pattern p = Pattern.compile("^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");//复杂匹配
            Matcher m = p.matcher(email);
            return m.matches();
        }
    }

}
