/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry
 * serves. Only the members the app's Menu calls: the menu is shown beside the content and hidden
 * again, with no dragging.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Holds the menu and the activity's content side by side; the menu is GONE while closed.
 */
public class SlidingMenu extends LinearLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout menuFrame;
    private final FrameLayout contentFrame;
    private View menu;
    private boolean slidingEnabled = true;
    private int behindOffset;
    private int mode;
    private int touchModeAbove;
    private int shadowWidth;
    private float fadeDegree;

    public SlidingMenu(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        menuFrame = new FrameLayout(context);
        menuFrame.setVisibility(GONE);
        contentFrame = new FrameLayout(context);
        addView(menuFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    /**
     * The shadow is drawn at the content's edge, beside the menu.
     */
    public void setShadowDrawable(int resId) {
        contentFrame.setForeground(getResources().getDrawable(resId, null));
    }

    /**
     * The open menu leaves this much of the content visible.
     */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        menuFrame.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels - behindOffset;
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    /**
     * Moves the activity's content into this view, and this view into the activity's content.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            contentFrame.addView(child);
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int resId) {
        menuFrame.removeAllViews();
        menu = LayoutInflater.from(getContext()).inflate(resId, menuFrame, false);
        menuFrame.addView(menu);
    }

    public View getMenu() {
        return menu;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    /**
     * Opens the menu when closed and closes it when open; while sliding is off only closing works.
     */
    public void toggle() {
        if (menuFrame.getVisibility() == VISIBLE) {
            menuFrame.setVisibility(GONE);
        } else if (slidingEnabled) {
            menuFrame.setVisibility(VISIBLE);
        }
    }
}
