/*
 * Shows an intro page in a WebView before authorization and lets that page's script choose the
 * next step. The page calls setUpAlexa or skipAlexa on the object exposed as AlexaSplashScreen.
 * setUpAlexa opens AlexaLoginActivity with the authorize URL and closes this screen, and skipAlexa
 * only closes it. setUpDone records whether this screen settled the outcome itself, by reporting a
 * failure or handing off to the login screen; if not, onDestroy tells the request listener the
 * flow was cancelled.
 */
package com.zentalia.lpvr.avslib.avsauthorize.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;

import app.log.Logger;

public class AlexaSplashActivity extends AppCompatActivity {

    private WebView webView;

    private LinearLayout container;

    private ProgressBar progressBar;

    private String authorizeUrl;
    private String splashUrl;

    private AmazonAlexaRequestListener requestListener;
    /**
     * True once a failure was reported or AlexaLoginActivity took over; false means closing this
     * screen still owes the listener a cancel.
     */
    private boolean setUpDone;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alexa_splash_activity);

        setUpDone = false;

        requestListener = LPAVSManager.getInstance().getAccount().getAmazonAlexaRequestListener();

        webView = findViewById(R.id.splash_webView);
        progressBar = findViewById(R.id.alexa_splash_pb);
        container = findViewById(R.id.alexa_splash_ll);

        // Both URLs arrive as intent extras; only the splash URL is loaded here, and the authorize
        // URL is kept for the hand-off.
        splashUrl = getIntent().getStringExtra("alexa_splash_url");
        authorizeUrl = getIntent().getStringExtra("authorize_url");
        Logger.error("AlexaSplashActivety", "mAlexaSplashUrl = " + splashUrl + "\nmAuthorizeUrl = " + authorizeUrl);

        WebSettings settings = webView.getSettings();
        // Script must run for the page to reach the interface added below.
        settings.setJavaScriptEnabled(true);

        // Page script reaches the methods marked @JavascriptInterface through the global name
        // AlexaSplashScreen, e.g. AlexaSplashScreen.setUpAlexa(json).
        webView.addJavascriptInterface(new WebAppInterface(this), "AlexaSplashScreen");

        //记录页面开始加载、加载完成和加载错误
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.info("AlexaSplashActivety", "onPageFinished === " + url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.info("AlexaSplashActivety", "onPageStarted === " + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.info("webview", "onReceivedError === " + errorCode + description + "   failingUrl === " + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Logger.error("AlexaSplashActivety", "newProgress = " + newProgress);

                // Same scheme as LpvrWebChromeClient but with the bar only: 100 hides it, and
                // lower values show it and set its level.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }

                super.onProgressChanged(view, newProgress);
            }
        });


        // With a listener present, an empty splash URL ends setup as a failure: setUpDone is set
        // so onDestroy adds no cancel, and nothing is loaded.
        if (TextUtils.isEmpty(splashUrl)) {
            if (requestListener != null) {
                requestListener.onFailure(new Exception("Alexa Splash Url is Empty..."));
                setUpDone = true;
                return;
            }
        }

        webView.loadUrl(splashUrl);
    }

    @Override
    protected void onDestroy() {
        // Reached with setUpDone false when the user leaves or the page calls skipAlexa, so either
        // one ends the flow as a cancel.
        if (!setUpDone) {
            requestListener.onCancel();
        }

        // Detached from its container before destroy, so the WebView is out of the view tree when
        // its resources are freed.
        if (container != null && webView != null) {
            container.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    public class WebAppInterface {
        WebAppInterface(Activity activity) {
        }

        @JavascriptInterface
        public void setUpAlexa(String jsonString) {
            // Set first, so both the failure below and the hand-off keep onDestroy from sending a
            // cancel; after the hand-off, AlexaLoginActivity reports the result.
            setUpDone = true;

            if (TextUtils.isEmpty(authorizeUrl) && requestListener != null) {
                requestListener.onFailure(new Exception("Alexa Authorize Url is Empty..."));
                finish();
                return;
            }

            // AlexaLoginActivity reads this same "authorize_url" key in pageUrl(), and finishing
            // here takes the splash screen off the back stack.
            Intent intent = new Intent(AlexaSplashActivity.this, AlexaLoginActivity.class);
            intent.putExtra("authorize_url", authorizeUrl);
            startActivity(intent);
            finish();
        }

        @JavascriptInterface
        public void skipAlexa(String jsonString) {
            Logger.info("AlexaSplashActivety", "skipAlexa...");
            // setUpDone stays false here, so finishing leads onDestroy to report onCancel.
            finish();
        }
    }

}
