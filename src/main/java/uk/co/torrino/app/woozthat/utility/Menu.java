/*
 * Builds a left sliding drawer over an activity and routes every tap inside it to a single onClick
 * handler. doSlidingMenu creates the drawer, inflates its layout and registers this object as the
 * click listener for each entry, so it must run before toggleMenu or any click. Most entries start
 * another activity, a share chooser or the rating page. The settings row and its arrow instead
 * animate a sub-menu open or closed and swap the arrow icon to match.
 */
package uk.co.torrino.app.woozthat.utility;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import uk.co.torrino.app.woozthat.R;
import uk.co.torrino.app.woozthat.activity.ConfigurationActivity;
import uk.co.torrino.app.woozthat.activity.FaqActivity;
import uk.co.torrino.app.woozthat.activity.ListCallsActivity;
import uk.co.torrino.app.woozthat.activity.MainActivity;
import uk.co.torrino.app.woozthat.activity.ReconfigurationActivity;
import uk.co.torrino.app.woozthat.activity.SettingsActivity;
import uk.co.torrino.app.woozthat.activity.TutorialActivity;

/**
 * The activity passed in serves as the context for every intent, drawable and animation this class
 * starts.
 */
public class Menu implements View.OnClickListener {

    private AppCompatActivity context;
    /**
     * This stays null until doSlidingMenu runs.
     */
    public SlidingMenu menu;
    private LinearLayout layoutSettings, layoutRate, layoutShare, layoutHelp,
            layoutHome, layoutCallsList;
    private ImageButton slider;
    private RelativeLayout subSettingLayout;

    public Menu(AppCompatActivity context) {
        this.context = context;
    }

    public void doSlidingMenu() {
        menu = new SlidingMenu(context);
        menu.setMode(SlidingMenu.LEFT);

        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        // SLIDING_CONTENT attaches the drawer so that the activity's content slides rather than
        // the whole window.
        menu.attachToActivity(context, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.leftmenu);
        menu.setSlidingEnabled(true);

        // Every lookup below runs against the inflated drawer layout, not the activity's own
        // views.
        View menuView = menu.getMenu();

        layoutSettings = menuView.findViewById(R.id.layout_setting);
        layoutRate = menuView.findViewById(R.id.layout_rate);
        layoutShare = menuView.findViewById(R.id.layout_share);
        layoutHelp = menuView.findViewById(R.id.layout_faq);
        layoutHome = menuView.findViewById(R.id.layout_home);
        layoutCallsList = menuView.findViewById(R.id.layout_calls);
        slider = menuView.findViewById(R.id.slide);
        subSettingLayout = menuView.findViewById(R.id.subSettingLayout);

        View close = menuView.findViewById(R.id.close);
        // This is registered outside the try, so a missing close view throws out of this method.
        close.setOnClickListener(this);

        // If any lookup returned null, the first failing call throws and every registration after
        // it is skipped. Those entries are left without a handler, and the exception is only
        // printed.
        try {

            layoutSettings.setOnClickListener(this);
            layoutRate.setOnClickListener(this);
            layoutShare.setOnClickListener(this);
            layoutHelp.setOnClickListener(this);
            layoutHome.setOnClickListener(this);
            layoutCallsList.setOnClickListener(this);
            slider.setOnClickListener(this);
            menuView.findViewById(R.id.submenu_setting_identificazione).setOnClickListener(this);
            menuView.findViewById(R.id.submenu_setting_riconfigurazione).setOnClickListener(this);
            menuView.findViewById(R.id.submenu_setting_verifica_configurazione).setOnClickListener(this);
            menuView.findViewById(R.id.layout_tutorial).setOnClickListener(this);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The argument is unused. doSlidingMenu must have run first, since menu is null before that.
     */
    public void toggleMenu(View v) {
        menu.toggle();
    }

    @Override
    public void onClick(final View v) {

        Log.d("MangoAdv", "Click");
        // Dispatch is by view id. Each branch handles one entry, and the settings row shares a
        // branch with the arrow.
        if (v.getId() == R.id.layout_rate) {

            Utility.rateApp(this.context);

        } else if (v.getId() == R.id.layout_share) {

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.share_subject));
            // The package name is appended directly after the share text with no separator.
            share.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_text) + context.getPackageName());

            context.startActivity(Intent.createChooser(share, null));

        } else if (v.getId() == R.id.layout_faq) {
            context.startActivity(new Intent(context, FaqActivity.class));

        } else if (v.getId() == R.id.layout_calls) {
            context.startActivity(new Intent(context, ListCallsActivity.class));

        } else if (v.getId() == R.id.layout_home) {
            context.startActivity(new Intent(context, MainActivity.class));

        } else if (v.getId() == R.id.layout_tutorial) {

            context.startActivity(new Intent(context, TutorialActivity.class));

        } else if (v.getId() == R.id.close) {

            toggleMenu(v);

        } else if (v.getId() == R.id.slide || v.getId() == R.id.layout_setting) {
            Log.d("MangoAdv", "Clicked");
            if (subSettingLayout.getVisibility() == View.GONE) {
                // When opening, the arrow flips before the animation starts. When closing, it
                // flips only once the animation ends.
                slider.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_arrow_drop_up_white));

                Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_up);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Moving from GONE to INVISIBLE gives the sub-menu its space while the
                        // slide-up plays. It becomes VISIBLE only when the animation ends.
                        subSettingLayout.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        subSettingLayout.setVisibility(View.VISIBLE);
                    }
                });

                subSettingLayout.startAnimation(anim);
            } else {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_down);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // GONE is set only after the slide-down finishes, so the sub-menu stays
                        // drawn for the whole animation.
                        subSettingLayout.setVisibility(View.GONE);
                        slider.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_arrow_drop_down_white));
                    }
                });
                subSettingLayout.startAnimation(anim);
            }
        } else if (v.getId() == R.id.submenu_setting_identificazione) {

            context.startActivity(new Intent(context, SettingsActivity.class));

        } else if (v.getId() == R.id.submenu_setting_verifica_configurazione) {

            context.startActivity(new Intent(context, ConfigurationActivity.class));

        } else if (v.getId() == R.id.submenu_setting_riconfigurazione) {

            context.startActivity(new Intent(context, ReconfigurationActivity.class));
        }
    }
}
