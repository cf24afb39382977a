/*
 * Shows a single tips screen. Its start button stores is_guide as true in ConfigStore, opens
 * InitDataActivity and finishes this activity, so back navigation does not return here.
 */
package ai.fenrinia.myzenia.ui.activity;

import app.file.ConfigStore;

import ai.fenrinia.myzenia.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class GuideTipsActivity extends BaseActivity implements View.OnClickListener{



    public Context context;
    public Button btn_start;

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the start button is wired to this listener, so any other view id does nothing.
        if (viewId == R.id.btn_start) {
            ConfigStore.putBoolean(context, "is_guide", true);
            Intent intent = new Intent(context, InitDataActivity.class);
            startActivity(intent);
            finish();

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide_tips);
        context = GuideTipsActivity.this;

        btn_start = (Button) findViewById(R.id.btn_start);
        btn_start.setOnClickListener(this);


    }
}
