/*
 * Loads an authorization URL in a WebView and reports the outcome to a request listener before
 * closing. onCreate wires AlexaWebViewClient with a wrapper whose onSuccess, onFailure and
 * onCancel each forward to the stored listener, clear pending and finish. If the screen is
 * destroyed while pending is still true, onDestroy reports a cancel instead. pageUrl() and
 * resultListener() are protected, so a subclass can point the same flow at another page and
 * receiver.
 */
package com.zentalia.lpvr.avslib.avsauthorize.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.avsauthorize.action.AlexaWebViewClient;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;

public class AlexaLoginActivity extends AppCompatActivity implements View.OnClickListener {

    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout webContainer;
    private AppCompatImageView backButton, refreshButton;

    private String authorizeUrl;
    private AmazonAlexaRequestListener requestListener;

    // 授权结果尚未回调
    private boolean pending;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            finish();
        } else if (view.getId() == R.id.refresh) {
            webView.loadUrl(authorizeUrl);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alexa_login);

        // Set before anything loads, so closing the screen at any point before a wrapper callback
        // counts as a cancel in onDestroy.
        pending = true;

        webView = findViewById(R.id.id_webView);
        backButton = findViewById(R.id.back);
        refreshButton = findViewById(R.id.refresh);
        backButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        progressBar = findViewById(R.id.wv_pb);
        webContainer = findViewById(R.id.id_fl_wv);

        // Both are read once here; the wrapper below and onDestroy use the stored listener.
        authorizeUrl = pageUrl();
        requestListener = resultListener();

        // Touch and back cannot dismiss the dialog, so during a load it stays up until
        // LpvrWebChromeClient sees progress 100.
        DlgLoadingProgress dlgLoadingProgress = new DlgLoadingProgress(AlexaLoginActivity.this);
        dlgLoadingProgress.setCanceledOnTouchOutside(false);
        dlgLoadingProgress.setCancelable(false);

        // set up webView
        AlexaWebViewClient.setUpWebView(webView, progressBar, dlgLoadingProgress, new AmazonAlexaRequestListener() {
            @Override
            public void onCancel() {
                if (requestListener != null) {
                    requestListener.onCancel();
                }

                // Cleared before finish() so that the onDestroy which follows does not send a
                // second result as a cancel.
                pending = false;

                finish();
            }

            @Override
            public void onFailure(Exception e) {
                if (requestListener != null) {
                    requestListener.onFailure(e);
                }

                pending = false;

                finish();
            }

            @Override
            public void onSuccess(String code) {
                if (requestListener != null) {
                    requestListener.onSuccess(code);
                }

                pending = false;

                finish();
            }
        });

        // Loading starts only after both clients are attached, so the first redirect and progress
        // report already reach them.
        webView.loadUrl(authorizeUrl);


    }

    /**
     * The page shown; the skill-linking screen shows another one.
     */
    protected String pageUrl() {
        // AlexaSplashActivity passes the URL under this key; without the extra this returns null.
        return getIntent().getStringExtra("authorize_url");
    }

    /**
     * Where the single result goes; the skill-linking screen reports to the IoT account.
     */
    protected AmazonAlexaRequestListener resultListener() {
        return LPAVSManager.getInstance().getAccount().getAmazonAlexaRequestListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Covers leaving by the back button, by the system, or by any path that did not go through
        // a wrapper callback.
        if (pending) {
            requestListener.onCancel();
        }

        // The WebView is detached from webContainer first, so it is out of the view tree when
        // destroy frees it.
        if (webContainer != null && webView != null) {
            webContainer.removeView(webView);
            webView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no start URL the WebView is left paused.
        if (TextUtils.isEmpty(authorizeUrl)) {
            return;
        }

        webView.onResume();
    }


}
