package com.GarviVex.FastestSms.UserInterface;

import android.app.ActionBar;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * A support-v4 FragmentActivity that holds a SlidingMenu. The view given to setContentView sits
 * above, the one given to setBehindContentView behind it. The menu is put into the window in
 * onPostCreate: around the content only, or, with the sliding action bar enabled, around the
 * action bar too. Until then findViewById also searches the menu, so fragments can be placed in
 * the behind view during onCreate.
 */
public class ASSlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;
    private View mViewAbove;
    private View mViewBehind;
    private boolean mSlidingActionBarEnabled = true;
    private boolean mAttached = false;

    public ASSlidingFragmentActivity() {
        super();
    }

    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null)
            mSlidingMenu = new SlidingMenu(this);
        return mSlidingMenu;
    }

    /**
     * The platform action bar of the window; the themes give the window one.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        mViewAbove = view;
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    public void setBehindContentView(View view) {
        mViewBehind = view;
        getSlidingMenu().setMenu(view);
    }

    /**
     * True (the default) slides the action bar with the content; false keeps it in place.
     * Takes effect when the menu is put into the window, at the end of onCreate.
     */
    public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
        mSlidingActionBarEnabled = slidingActionBarEnabled;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mAttached || mViewAbove == null)
            return;
        mAttached = true;
        SlidingMenu menu = getSlidingMenu();
        TypedArray a = getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
        int background = a.getResourceId(0, 0);
        a.recycle();
        View above;
        ViewGroup parent;
        if (mSlidingActionBarEnabled) {
            parent = (ViewGroup) getWindow().getDecorView();
            above = parent.getChildAt(0);
        } else {
            parent = (ViewGroup) mViewAbove.getParent();
            above = mViewAbove;
        }
        parent.removeView(above);
        parent.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menu.setContent(above);
        // the content hides the menu, so it needs a background of its own
        if (above.getBackground() == null && background != 0)
            above.setBackgroundResource(background);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T findViewById(int id) {
        T v = super.findViewById(id);
        if (v == null && !mAttached && mViewBehind != null)
            v = (T) mViewBehind.findViewById(id);
        return v;
    }
}
