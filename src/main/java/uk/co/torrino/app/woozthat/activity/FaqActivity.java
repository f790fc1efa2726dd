/*
 * Shows the FAQ web page inside a WebView with JavaScript and DOM storage enabled, and a progress
 * bar visible between page start and page finish. It offers the shared sliding menu and About
 * dialog. It finishes on every pause, and Back opens MainActivity.
 */
package uk.co.torrino.app.woozthat.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import uk.co.torrino.app.woozthat.R;
import uk.co.torrino.app.woozthat.utility.Menu;

public class FaqActivity extends AppCompatActivity {

    private Menu mymenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_faq);
        WebView web = findViewById(R.id.webview);
        final String faqURL = "https://service.example/faq-android-webview/";

        web.loadUrl(faqURL);
        web.setVerticalScrollBarEnabled(true);
        web.setHorizontalScrollBarEnabled(true);
        mymenu = new Menu(this);
        mymenu.doSlidingMenu();

        final ProgressBar progressBar = findViewById(R.id.ProgressBar);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With a WebViewClient set and no override of shouldOverrideUrlLoading, links open inside
        // this WebView rather than in an external browser.
        web.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void toggleMenu(View view) {
        mymenu.toggleMenu(view);
    }

    public void showInfo(View view) {
        AboutActivity about = new AboutActivity(this);
        about.show();
    }

    /**
     * Finishes on every pause, so leaving discards the page and coming back requires a fresh
     * launch.
     */
    public void onPause() {
        super.onPause();
        Log.d("AppLog", "On pause");
        finish();
    }

    /**
     * Opens MainActivity explicitly instead of returning to the previous activity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(FaqActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
