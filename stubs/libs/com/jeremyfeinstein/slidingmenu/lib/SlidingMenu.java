/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry
 * serves. Only the members the app's Menu calls: opening slides the content aside to show the menu
 * behind it, and closing slides it back, with no dragging.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the menu behind the activity's content; the menu is GONE while closed. Open, the content
 * keeps its full width and is slid aside so that only the behind offset of it stays in view.
 */
public class SlidingMenu extends FrameLayout {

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
    private Drawable shadow;
    private float fadeDegree;

    public SlidingMenu(Context context) {
        super(context);
        menuFrame = new FrameLayout(context);
        menuFrame.setVisibility(GONE);
        contentFrame = new FrameLayout(context);
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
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
     * The shadow is drawn at the content's edge, beside the open menu, shadowWidth wide.
     */
    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId, null);
    }

    /**
     * The open menu leaves this much of the content visible.
     */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) menuFrame.getLayoutParams()).rightMargin = behindOffset;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        contentFrame.setTranslationX(menuFrame.getVisibility() == VISIBLE ? getWidth() - behindOffset : 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadow != null && menuFrame.getVisibility() == VISIBLE) {
            int edge = (int) contentFrame.getX();
            shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
            shadow.draw(canvas);
        }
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
