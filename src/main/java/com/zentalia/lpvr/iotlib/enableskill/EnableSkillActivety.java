package com.zentalia.lpvr.iotlib.enableskill;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.avsauthorize.activity.DlgLoadingProgress;
import com.zentalia.lpvr.avslib.avsauthorize.action.AlexaWebViewClient;
import com.zentalia.lpvr.iotlib.LPAWSIOTManager;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;

/**
 * Shows the skill-linking page from the "enable_skill_url" extra and forwards its single result to
 * the IoT account's Alexa request listener. Leaving the screen without a result counts as a cancel.
 */
public class EnableSkillActivety extends AppCompatActivity implements View.OnClickListener {

    private WebView webView;
    private LinearLayout webContainer;

    private String enableSkillUrl;
    private AmazonAlexaRequestListener requestListener;

    // 结果尚未回调
    private boolean pending;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            finish();
        } else if (view.getId() == R.id.refresh) {
            webView.loadUrl(enableSkillUrl);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alexa_login);

        pending = true;

        webView = findViewById(R.id.id_webView);
        AppCompatImageView backButton = findViewById(R.id.back);
        AppCompatImageView refreshButton = findViewById(R.id.refresh);
        backButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        ProgressBar progressBar = findViewById(R.id.wv_pb);
        webContainer = findViewById(R.id.id_fl_wv);

        enableSkillUrl = getIntent().getStringExtra("enable_skill_url");
        requestListener = LPAWSIOTManager.getInstance(this).getLPAWSIOTAccount().getAmazonAlexaRequestListener();

        DlgLoadingProgress dlgLoadingProgress = new DlgLoadingProgress(EnableSkillActivety.this);
        dlgLoadingProgress.setCanceledOnTouchOutside(false);
        dlgLoadingProgress.setCancelable(false);

        AlexaWebViewClient.setUpWebView(webView, progressBar, dlgLoadingProgress, new AmazonAlexaRequestListener() {
            @Override
            public void onCancel() {
                pending = false;
                requestListener.onCancel();
                finish();
            }

            @Override
            public void onFailure(Exception e) {
                pending = false;
                requestListener.onFailure(e);
                finish();
            }

            @Override
            public void onSuccess(String code) {
                pending = false;
                requestListener.onSuccess(code);
                finish();
            }
        });

        webView.loadUrl(enableSkillUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pending) {
            pending = false;
            requestListener.onCancel();
        }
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
        if (TextUtils.isEmpty(enableSkillUrl)) {
            return;
        }
        webView.onResume();
    }
}
