/*
 * Configures a WebView for an authorization page and turns its navigation into listener calls.
 * setUpWebView applies the settings, then attaches LpvrWebViewClient, which watches each URL the
 * page tries to open, and LpvrWebChromeClient, which mirrors load progress onto a progress bar and
 * a loading dialog. A redirect carrying code and scope query parameters becomes onSuccess with the
 * code. A redirect carrying the access-denied error becomes onCancel, and any other URL loads
 * normally.
 */
package com.zentalia.lpvr.avslib.avsauthorize.action;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zentalia.lpvr.avslib.avsauthorize.activity.DlgLoadingProgress;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;

import java.util.Set;

import app.log.Logger;

public class AlexaWebViewClient {

    /**
     * A null WebView is reported through onFailure and nothing else is set up, so the caller hears
     * of it through the same listener that receives redirect results.
     */
    public static void setUpWebView(WebView webView, ProgressBar progressBar, DlgLoadingProgress dlgLoadingProgress, final AmazonAlexaRequestListener listener) {
        if (webView == null) {
            if (listener != null) {
                listener.onFailure(new Exception("WebView is null"));
            }
            return;
        }

        setupWebViewSettings(webView);

        webView.requestFocus();
        // 请求开始、结束、错误
        webView.setWebViewClient(new LpvrWebViewClient(listener));
        // 进度条
        webView.setWebChromeClient(new LpvrWebChromeClient(progressBar, dlgLoadingProgress));
    }

    private static void setupWebViewSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        //启用JavaScript
        webSettings.setJavaScriptEnabled(true);

        //将图片调整到适合webView的大小
        webSettings.setUseWideViewPort(true);

        //缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);

        //设置支持缩放
        webSettings.setSupportZoom(true);

        //设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setBuiltInZoomControls(true);

        //隐藏原生的缩放控件
        webSettings.setDisplayZoomControls(false);

        // 开启DOM存储
        webSettings.setDomStorageEnabled(true);

    }

    /**
     * Shows the dialog and bar while a page loads and hides both once the WebView reports 100, the
     * top of its 0 to 100 progress range.
     */
    public static final class LpvrWebChromeClient extends WebChromeClient {
        private final ProgressBar progressBar;
        private final DlgLoadingProgress dlgLoadingProgress;

        LpvrWebChromeClient(ProgressBar progressBar, DlgLoadingProgress dlgLoadingProgress) {
            this.progressBar = progressBar;
            this.dlgLoadingProgress = dlgLoadingProgress;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Example: reports of 30 then 70 show the dialog once and set the bar to 30 then 70; a
            // report of 100 hides the bar and dismisses the dialog, and the next page load shows
            // them again.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
                if (dlgLoadingProgress.isShowing()) {
                    dlgLoadingProgress.dismiss();
                }
            } else {
                // The isShowing checks stop repeated progress reports from showing or dismissing
                // the dialog more than once.
                if (!dlgLoadingProgress.isShowing()) {
                    dlgLoadingProgress.show();
                }

                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }

            super.onProgressChanged(view, newProgress);
        }
    }

    private static final class LpvrWebViewClient extends WebViewClient {

        /**
         * The same names serve both the substring test and the query lookup in
         * shouldOverrideUrlLoading.
         */
        String codeParam = "code";
        String scopeParam = "scope";

        AmazonAlexaRequestListener listener;

        LpvrWebViewClient(AmazonAlexaRequestListener listener) {
            this.listener = listener;
        }

        /**
         * 页面加载完成
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.info("webview","onPageFinished === " + url );

            super.onPageFinished(view, url);
        }

        /**
         * 页面开始加载
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.info("webview","onPageStarted === " + url );
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Load errors are only logged and the listener is not told, so the screen stays open and
         * can be reloaded from its refresh button.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.info("webview","onReceivedError === " + errorCode + description + "   failingUrl === "  + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.info("webview","shouldOverrideUrlLoading === " + url );

            // The test needs both "code=" and "&scope=", so scope must follow another parameter;
            // e.g. "...?code=abc&scope=x" passes, the query is parsed, and onSuccess gets "abc".
            if (url.contains(codeParam + "=") && url.contains("&" + scopeParam + "=")) {
                Uri parsed = Uri.parse(url);
                Set<String> names = parsed.getQueryParameterNames();
                // The loop confirms that a parameter named exactly code exists; if "code=" only
                // matched inside another name, nothing matches and the URL falls through to normal
                // loading.
                for (String name : names) {
                    if (name.equals(codeParam)) {
                        String code = parsed.getQueryParameter(codeParam);
                        if(null!=listener){
                            listener.onSuccess(code);
                        }
                        // Returning true keeps the WebView from loading the redirect target once
                        // the code has been handed on.
                        return true;
                    }
                }

            } else if (url.contains("error_description=Access+not+permitted." + "&error=" + "access_denied")) {

                if(null!=listener){
                    listener.onCancel();
                }

                return true;
            }

            // Any other URL keeps the default behaviour, so the WebView navigates to it itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }


}
