/*
 * Replacement for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no package
 * registry serves. A small working version written from the app's calls: a content view above, a
 * menu view behind it, showMenu/showContent/toggle (the content slides right and uncovers the menu),
 * isMenuShowing, the open/close listeners, sliding by drag on or off, and the setters MainActivity
 * calls (touch mode, behind offset, shadow, behind scroll scale, fade degree).
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Keeps one value, mPercentOpen, from 0 (closed) to 1 (open), and applyPosition turns it into
 * translations. The above frame moves right by that fraction of the menu width, which is the view
 * width less the behind offset, and the behind frame trails it according to the scroll scale.
 * showMenu, showContent and toggle set mMenuShowing first and then go through slideTo. slideTo
 * either jumps or runs a ValueAnimator whose length is scaled by the distance left, and fires
 * onOpened only on reaching 1. Touches are tracked from ACTION_DOWN in onInterceptTouchEvent and
 * taken over once horizontal movement passes the touch slop; onTouchEvent then settles them on
 * release. Only a single menu on the left is handled, unlike the library, which also offers right
 * and two-sided modes through setMode.
 */
public class SlidingMenu extends RelativeLayout {

    /** Drag from the left margin of the content only. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** Drag from anywhere on the content. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** No drag on the content. */
    public static final int TOUCHMODE_NONE = 2;

    private static final int ANIMATION_DURATION = 250;
    private static final int MARGIN_DP = 48;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout mViewBehind;
    private final FrameLayout mViewAbove;
    private View mContent;
    private View mMenu;

    private boolean mMenuShowing = false;
    private float mPercentOpen = 0f;
    private ValueAnimator mAnimator;

    private boolean mSlidingEnabled = true;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindOffset = 0;
    private int mShadowWidth = 0;
    private Drawable mShadowDrawable;
    private float mBehindScrollScale = 0.33f;
    private float mFadeDegree = 0.33f;

    private OnOpenedListener mOpenedListener;
    private OnCloseListener mCloseListener;

    // drag state
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private float mDownPercent;
    private boolean mDragging;
    private boolean mTracking;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mViewBehind = new FrameLayout(context);
        mViewAbove = new FrameLayout(context);
        addView(mViewBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mViewAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
        applyPosition();
    }

    /** The view above (the content that slides). */
    public void setContent(View view) {
        mViewAbove.removeAllViews();
        mContent = view;
        mViewAbove.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public View getContent() {
        return mContent;
    }

    /** The view behind (the menu the content uncovers). */
    public void setMenu(View view) {
        mViewBehind.removeAllViews();
        mMenu = view;
        mViewBehind.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public View getMenu() {
        return mMenu;
    }

    public void setSlidingEnabled(boolean b) {
        mSlidingEnabled = b;
    }

    public boolean isSlidingEnabled() {
        return mSlidingEnabled;
    }

    public void setTouchModeAbove(int i) {
        mTouchModeAbove = i;
    }

    /** Width of the content left visible at the right edge while the menu shows. */
    public void setBehindOffsetRes(int resID) {
        mBehindOffset = getContext().getResources().getDimensionPixelSize(resID);
        requestLayout();
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getContext().getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getContext().getResources().getDrawable(resId);
        invalidate();
    }

    /** How far the menu moves along with the content: 0 stays put, 1 moves with it. */
    public void setBehindScrollScale(float f) {
        mBehindScrollScale = f;
        applyPosition();
    }

    /** How dark the menu is while still covered: 0 not at all, 1 black. */
    public void setFadeDegree(float f) {
        mFadeDegree = f;
        invalidate();
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu(boolean animate) {
        mMenuShowing = true;
        slideTo(1f, animate);
    }

    public void showContent(boolean animate) {
        boolean wasShowing = mMenuShowing || mPercentOpen > 0f;
        mMenuShowing = false;
        if (wasShowing && mCloseListener != null)
            mCloseListener.onClose();
        slideTo(0f, animate);
    }

    public void toggle() {
        if (mMenuShowing)
            showContent(true);
        else
            showMenu(true);
    }

    private void slideTo(final float target, boolean animate) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if (!animate || mPercentOpen == target) {
            setPercentOpen(target);
            onSlideEnd(target);
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mPercentOpen, target);
        mAnimator.setDuration((long) (ANIMATION_DURATION * Math.abs(target - mPercentOpen)));
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPercentOpen((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) {
                    mAnimator = null;
                    setPercentOpen(target);
                    onSlideEnd(target);
                }
            }
        });
        mAnimator.start();
    }

    private void onSlideEnd(float target) {
        if (target == 1f && mOpenedListener != null)
            mOpenedListener.onOpened();
    }

    private void setPercentOpen(float percent) {
        mPercentOpen = percent;
        applyPosition();
    }

    private int getMenuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private void applyPosition() {
        int menuWidth = getMenuWidth();
        mViewAbove.setTranslationX(mPercentOpen * menuWidth);
        mViewBehind.setTranslationX(-(1f - mPercentOpen) * menuWidth * (1f - mBehindScrollScale));
        mViewBehind.setVisibility(mPercentOpen > 0f ? View.VISIBLE : View.INVISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the menu is as wide as the view less the offset the content keeps visible
        mViewBehind.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyPosition();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (child == mViewBehind && mPercentOpen > 0f && mPercentOpen < 1f && mFadeDegree > 0f) {
            // darken the part of the menu that is still being uncovered
            int alpha = (int) (mFadeDegree * 255 * (1f - mPercentOpen));
            canvas.save();
            canvas.clipRect(0, 0, mViewAbove.getLeft() + mViewAbove.getTranslationX(), getHeight());
            canvas.drawColor(Color.argb(alpha, 0, 0, 0));
            canvas.restore();
        }
        if (child == mViewAbove && mPercentOpen > 0f && mShadowDrawable != null && mShadowWidth > 0) {
            int left = (int) (mViewAbove.getLeft() + mViewAbove.getTranslationX());
            mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
            mShadowDrawable.draw(canvas);
        }
        return more;
    }

    private boolean isOnContent(float x) {
        return x >= mViewAbove.getLeft() + mViewAbove.getTranslationX();
    }

    private boolean canStartDrag(float x) {
        if (!mSlidingEnabled)
            return false;
        if (mMenuShowing)
            return isOnContent(x);
        if (mTouchModeAbove == TOUCHMODE_FULLSCREEN)
            return true;
        if (mTouchModeAbove == TOUCHMODE_MARGIN)
            return x <= MARGIN_DP * getResources().getDisplayMetrics().density;
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDownPercent = mPercentOpen;
            mDragging = false;
            mTracking = canStartDrag(mDownX);
            // while the menu shows, a touch on the uncovered content belongs to the menu
            return mTracking && mMenuShowing;
        case MotionEvent.ACTION_MOVE:
            if (mTracking) {
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    mDragging = true;
                    return true;
                }
            }
            return false;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mTracking = false;
            return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTracking)
            return false;
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            return true;
        case MotionEvent.ACTION_MOVE: {
            float dx = ev.getX() - mDownX;
            if (!mDragging && Math.abs(dx) > mTouchSlop)
                mDragging = true;
            if (mDragging && getMenuWidth() > 0) {
                if (mAnimator != null) {
                    mAnimator.cancel();
                    mAnimator = null;
                }
                setPercentOpen(Math.max(0f, Math.min(1f, mDownPercent + dx / getMenuWidth())));
            }
            return true;
        }
        // Release settles by position alone: past half open it opens, otherwise it closes. The
        // library's own view also weighs fling velocity, so a quick short swipe that the library
        // would complete snaps back here.
        case MotionEvent.ACTION_UP:
            mTracking = false;
            if (!mDragging) {
                // a tap on the uncovered content closes the menu
                if (mMenuShowing)
                    showContent(true);
            } else if (mPercentOpen > 0.5f) {
                showMenu(true);
            } else {
                showContent(true);
            }
            mDragging = false;
            return true;
        case MotionEvent.ACTION_CANCEL:
            mTracking = false;
            mDragging = false;
            if (mMenuShowing)
                showMenu(true);
            else
                showContent(true);
            return true;
        }
        return true;
    }
}
