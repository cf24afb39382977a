/*
 * Builds its layout in code rather than from XML: a vertical, centered LinearLayout with two
 * TextViews filled from AppInfo. The version line shows an empty string when the package info
 * lookup fails.
 */
package ai.fenrinia.myzenia.ui.activity;

import app.core.common.util.AppInfo;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 关于我们 (started from AboutActivity ll_about_us): a plain screen built in code with the app name
 * and its version.
 */
public class AboutUsActivity extends BaseActivity {

    public TextView nameText;
    public TextView versionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);

        nameText = new TextView(this);
        nameText.setText(AppInfo.getAppName(this));
        content.addView(nameText);

        versionText = new TextView(this);
        versionText.setText(AppInfo.getVersionName(this));
        content.addView(versionText);

        setContentView(content);
    }
}
