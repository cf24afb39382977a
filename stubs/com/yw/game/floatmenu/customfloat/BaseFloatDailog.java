// Stand-in for the FloatMenu library's floating dialog (com.yw.game.floatmenu.customfloat), which no
// registry serves; the app uses a changed version. Written from this project's callers (only the
// members they use); not the library's source.
package com.yw.game.floatmenu.customfloat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * A floating menu in its own window: a logo that can be dragged and snaps to the left or right
 * screen edge, and a left and a right menu view, one of which replaces the logo while the menu is
 * open (the one on the logo's side). The subclass makes the three views; the touch listener handed
 * to them drags the logo, and a tap without drag calls onLogoViewClick(). While the menu is closed,
 * the logo is left alone for SHRINK_DELAY_MS, then shrinkLeft/RightLogoView is called. The side and
 * height are kept in memory only.
 */
public abstract class BaseFloatDailog {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    private static final long SHRINK_DELAY_MS = 2000;
    private static final long SNAP_DURATION_MS = 300;

    /** The side the logo sits on: LEFT or RIGHT. */
    public int mHintLocation = LEFT;

    private final Context mContext;
    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mLayoutParams;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final View leftView;
    private final View rightView;
    private final View logoView;
    /** The view that is or would be in the window: the logo, or the open side view. */
    private View mCurrentView;
    private boolean mShowing;
    private boolean mHidden;
    private boolean mExpanded;

    private final Runnable mShrinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (mExpanded) {
                return;
            }
            if (mHintLocation == LEFT) {
                shrinkLeftLogoView(logoView);
            } else {
                shrinkRightLogoView(logoView);
            }
        }
    };

    public BaseFloatDailog(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        mLayoutParams = new WindowManager.LayoutParams();
        if (context instanceof Activity) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else if (Build.VERSION.SDK_INT >= 26) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.y = screenHeight() / 3;

        LayoutInflater inflater = LayoutInflater.from(context);
        View.OnTouchListener touchListener = new LogoTouchListener();
        leftView = getLeftView(inflater, touchListener);
        rightView = getRightView(inflater, touchListener);
        logoView = getLogoView(inflater, touchListener);
        mCurrentView = logoView;
        mLayoutParams.x = edgeX(logoView);
    }

    protected abstract View getLeftView(LayoutInflater inflater, View.OnTouchListener touchListener);

    protected abstract View getRightView(LayoutInflater inflater, View.OnTouchListener touchListener);

    protected abstract View getLogoView(LayoutInflater inflater, View.OnTouchListener touchListener);

    /** A finger went down on the logo, which sits on side hintLocation. */
    protected abstract void resetLogoViewSize(int hintLocation, View logoView);

    /**
     * While dragging: isDraging true, offset the logo's distance from its side as a share of the
     * screen width. While snapping back: isResetPosition true, offset the share of the way still to go.
     */
    protected abstract void dragingLogoViewOffset(View logoView, boolean isDraging, boolean isResetPosition, float offset);

    protected abstract void leftViewOpened(View leftView);

    protected abstract void rightViewOpened(View rightView);

    protected abstract void leftOrRightViewClosed(View closedView);

    protected abstract void shrinkLeftLogoView(View logoView);

    protected abstract void shrinkRightLogoView(View logoView);

    /** Called at the end of dismiss(). */
    protected abstract void onDestoryed();

    /** A tap on the logo (without a drag). */
    protected abstract void onLogoViewClick();

    private int screenWidth() {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

    private int screenHeight() {
        return mContext.getResources().getDisplayMetrics().heightPixels;
    }

    /** Window x that puts view against the edge of side mHintLocation. */
    private int edgeX(View view) {
        if (mHintLocation == LEFT) {
            return 0;
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return Math.max(0, screenWidth() - view.getMeasuredWidth());
    }

    private boolean inWindow() {
        return mShowing && !mHidden;
    }

    /** Makes view the one in the window (if the dialog is on screen). */
    private void swapTo(View view) {
        boolean swap = inWindow() && mCurrentView != view;
        if (swap) {
            mWindowManager.removeViewImmediate(mCurrentView);
        }
        mCurrentView = view;
        mLayoutParams.x = edgeX(view);
        if (swap) {
            mWindowManager.addView(view, mLayoutParams);
        }
    }

    private void restartShrinkTimer() {
        mHandler.removeCallbacks(mShrinkRunnable);
        if (!mExpanded) {
            mHandler.postDelayed(mShrinkRunnable, SHRINK_DELAY_MS);
        }
    }

    public void show() {
        if (mShowing) {
            return;
        }
        mShowing = true;
        mHidden = false;
        mLayoutParams.x = edgeX(mCurrentView);
        mWindowManager.addView(mCurrentView, mLayoutParams);
        restartShrinkTimer();
    }

    /** Removes the window for good, then calls onDestoryed(). */
    public void dismiss() {
        if (!mShowing) {
            return;
        }
        mHandler.removeCallbacks(mShrinkRunnable);
        if (!mHidden) {
            mWindowManager.removeViewImmediate(mCurrentView);
        }
        mShowing = false;
        mHidden = false;
        onDestoryed();
    }

    /** Opens the menu on the logo's side, or closes it when it is open. */
    public void openMenu() {
        if (mExpanded) {
            closeMenu();
            return;
        }
        mExpanded = true;
        mHandler.removeCallbacks(mShrinkRunnable);
        if (mHintLocation == LEFT) {
            swapTo(leftView);
            leftViewOpened(leftView);
        } else {
            swapTo(rightView);
            rightViewOpened(rightView);
        }
    }

    /** Puts the logo back in place of the open menu view; does nothing while closed. */
    public void closeMenu() {
        if (!mExpanded) {
            return;
        }
        View closed = mCurrentView;
        mExpanded = false;
        swapTo(logoView);
        leftOrRightViewClosed(closed);
        restartShrinkTimer();
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    /** Takes the window off the screen, keeping its state, until unhide(). */
    public void hide() {
        if (!inWindow()) {
            return;
        }
        mHandler.removeCallbacks(mShrinkRunnable);
        mWindowManager.removeViewImmediate(mCurrentView);
        mHidden = true;
    }

    public void unhide() {
        if (!mShowing || !mHidden) {
            return;
        }
        mHidden = false;
        mLayoutParams.x = edgeX(mCurrentView);
        mWindowManager.addView(mCurrentView, mLayoutParams);
        restartShrinkTimer();
    }

    /** True when the dialog belongs to an Activity's window rather than being a system overlay. */
    public boolean isApplictionDialog() {
        return mContext instanceof Activity;
    }

    public Context getContext() {
        return mContext;
    }

    /** Drags the logo window; a tap without drag is a click. */
    private class LogoTouchListener implements View.OnTouchListener {
        private final int touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        private float downRawX;
        private float downRawY;
        private int downX;
        private int downY;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mCurrentView != logoView || !inWindow()) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mHandler.removeCallbacks(mShrinkRunnable);
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    downX = mLayoutParams.x;
                    downY = mLayoutParams.y;
                    dragging = false;
                    resetLogoViewSize(mHintLocation, logoView);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    if (!dragging && Math.hypot(dx, dy) < touchSlop) {
                        return true;
                    }
                    dragging = true;
                    mLayoutParams.x = Math.max(0, (int) (downX + dx));
                    mLayoutParams.y = Math.max(0, (int) (downY + dy));
                    mWindowManager.updateViewLayout(logoView, mLayoutParams);
                    dragingLogoViewOffset(logoView, true, false, edgeShare());
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        snapToSide();
                    } else {
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            onLogoViewClick();
                        }
                        restartShrinkTimer();
                    }
                    return true;
                default:
                    return false;
            }
        }

        /** The logo's distance from the nearer screen edge, as a share of the screen width. */
        private float edgeShare() {
            int width = screenWidth();
            int centre = mLayoutParams.x + logoView.getWidth() / 2;
            return width == 0 ? 0f : Math.min(centre, width - centre) / (float) width;
        }

        private void snapToSide() {
            int centre = mLayoutParams.x + logoView.getWidth() / 2;
            mHintLocation = centre < screenWidth() / 2 ? LEFT : RIGHT;
            final int fromX = mLayoutParams.x;
            final int toX = mHintLocation == LEFT ? 0 : Math.max(0, screenWidth() - logoView.getWidth());
            final float fromShare = edgeShare();
            ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
            animator.setDuration(SNAP_DURATION_MS);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float left = (float) animation.getAnimatedValue();
                    if (mCurrentView == logoView && inWindow()) {
                        mLayoutParams.x = (int) (toX + (fromX - toX) * left);
                        mWindowManager.updateViewLayout(logoView, mLayoutParams);
                    }
                    dragingLogoViewOffset(logoView, false, true, fromShare * left);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    restartShrinkTimer();
                }
            });
            animator.start();
        }
    }
}
