/*
 * Shows a title-less dialog built from the about layout, with a version string appended to the app
 * text and an HTML anchor in the company text turned into a tappable link. All setup happens in
 * the constructor, so the content is ready before show() is called. A private helper can make a
 * button pulse by chaining two scale animations that restart each other.
 */
package uk.co.torrino.app.woozthat.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;

import uk.co.torrino.app.woozthat.R;
import uk.co.torrino.app.woozthat.utility.Constants;

public class AboutActivity extends Dialog implements Constants{
    Button ok;
    final String about = "<a href='http://www.appsite.example'>www.appsite.example</a>";
    public AboutActivity(@NonNull Context context) {
        super(context);

        // Set layout and texts
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature is requested first because Android throws if a feature is requested
        // after content has been set.
        setContentView(R.layout.about_layout);
        TextView appText = findViewById(R.id.text_about_app);
        // append keeps the text from the layout and adds a space plus the version after it.
        appText.append(" " + "2.0.2");

        TextView companyText = findViewById(R.id.text_about_company);
        Spanned result;
        // The one-argument fromHtml is deprecated from API 24; FROM_HTML_MODE_LEGACY gives the
        // same rendering on newer devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(about, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(about);
        }
        companyText.setText(result);
        // Without LinkMovementMethod the anchor span is drawn as a link but taps on it do nothing.
        companyText.setMovementMethod(LinkMovementMethod.getInstance());


    }

    /**
     * Pivots are fractions of the button's own size, so 0.5f and 0.5f scale from its centre. The
     * out animation grows from 100% to 115% over 1.5 s, and its end starts the in animation, whose
     * end starts out again. The loop runs until the button's animation is cleared or replaced.
     */
    private void initAnimation(final Button button, float pivotX, float pivotY) {
        final ScaleAnimation out = new ScaleAnimation(1.0f, 1.15f, 1.0f, 1.15f,
                ScaleAnimation.RELATIVE_TO_SELF, pivotX, ScaleAnimation.RELATIVE_TO_SELF, pivotY);
        out.setDuration(1500);

        final ScaleAnimation in = new ScaleAnimation(1.15f, 1.0f, 1.15f, 1.0f,
                ScaleAnimation.RELATIVE_TO_SELF, pivotX, ScaleAnimation.RELATIVE_TO_SELF, pivotY);
        in.setDuration(1500);

        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                button.startAnimation(in);
            }
        });
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                button.startAnimation(out);
            }
        });

        button.startAnimation(out);
    }
}
