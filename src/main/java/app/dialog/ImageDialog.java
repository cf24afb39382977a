/*
 * Shows an image full-screen in a dialog, and a tap on the image dismisses it. The constructor
 * applies a theme, inflates the layout and wires the view, so loadImage can then have Glide load a
 * drawable resource into it.
 */
package app.dialog;

import ai.fenrinia.myzenia.R;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

/**
 * 用处说明：图片预览对话框
 * 点击图片关闭对话框
 */
public class ImageDialog extends Dialog {

    public Context context;
    public PhotoView photoView;

    public ImageDialog(Context context) {
        super(context);
        this.context = context;
        getContext().setTheme(android.R.style.Theme_InputMethod);
        setContentView(R.layout.dialog_check_image);
        // Must follow setContentView, because initView looks up the PhotoView in the inflated
        // layout.
        initView();
    }

    public void initView() {
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        photoView = (PhotoView) findViewById(R.id.iv_photo);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    //加载图片
    public void loadImage(Integer id) {
        Glide.with(context).load(id).into(photoView);
    }
}
