// Stand-in for the LoadingDialog library (com.xiasuhuei321.loadingdialog.view), which no registry here serves.
// Written from this project's callers (BaseActivity.showLoading/dismissLoading): a Dialog with a turning icon and
// the loading text. The success text and show time belong to a success report, which this project never makes.
package com.xiasuhuei321.loadingdialog.view;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoadingDialog {

    public enum Speed {
        /** One turn of the spinner per second. */
        SPEED_ONE(1000);

        final long turnMillis;

        Speed(long turnMillis) {
            this.turnMillis = turnMillis;
        }
    }

    private final Dialog dialog;
    private final ImageView spinner;
    private final TextView text;
    private Speed speed = Speed.SPEED_ONE;
    private int repeatCount = Animation.INFINITE;
    private String successText;
    private long showTime;

    public LoadingDialog(Context context) {
        dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        spinner = new ImageView(context);
        // The spinner is the platform's sync icon turned by a RotateAnimation, while the library
        // draws its own ring view.
        spinner.setImageResource(android.R.drawable.ic_popup_sync);
        text = new TextView(context);
        text.setPadding(pad, 0, 0, 0);
        layout.addView(spinner);
        layout.addView(text);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
    }

    public LoadingDialog setLoadingText(String loadingText) {
        text.setText(loadingText);
        return this;
    }

    public LoadingDialog setSuccessText(String successText) {
        this.successText = successText;
        return this;
    }

    /** true: the back key does not close the dialog. */
    public LoadingDialog setInterceptBack(boolean interceptBack) {
        dialog.setCancelable(!interceptBack);
        return this;
    }

    public LoadingDialog setLoadSpeed(Speed speed) {
        this.speed = speed;
        return this;
    }

    /** How many more turns the spinner makes after the first. */
    public LoadingDialog setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public LoadingDialog setShowTime(long showTime) {
        this.showTime = showTime;
        return this;
    }

    public void show() {
        RotateAnimation turn = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        turn.setDuration(speed.turnMillis);
        turn.setRepeatCount(repeatCount);
        turn.setInterpolator(new LinearInterpolator());
        spinner.startAnimation(turn);
        dialog.show();
    }

    public void close() {
        spinner.clearAnimation();
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
