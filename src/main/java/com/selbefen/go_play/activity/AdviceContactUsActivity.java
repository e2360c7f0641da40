/*
 * Shows a contact page in a WebView, choosing the Chinese or English page through
 * LanguageUtils.isChinese, with a spinner dialog while pages load. init starts the load first and
 * then installs the WebViewClient, the settings and the WebChromeClient. The load runs
 * asynchronously on the UI thread, so these are all in place before any callback arrives, and
 * pdweb already exists when onPageStarted shows it. Each page start shows the dialog, and the
 * chrome client dismisses it when progress reaches 100. onResume and onPause pair
 * BleReceiver.setContext with clearContext.
 */
package com.selbefen.go_play.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.BaseActivity;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.util.LanguageUtils;

//联系我们
public class AdviceContactUsActivity extends BaseActivity{
    private WebView mAdviceBaoxiu;
    private String errorHtml="";
    /**
     * Built near the end of init and shared by both clients: the view client shows it and the
     * chrome client dismisses it.
     */
    private ProgressDialog pdweb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice_web_baoxiu);
        init();
    }

    @Override
    public void init() {
        mAdviceBaoxiu = findViewById(R.id.advice_webView_baoxiu);
        findViewById(R.id.back_baoxiu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if(LanguageUtils.isChinese(AdviceContactUsActivity.this)){
            mAdviceBaoxiu.loadUrl("https://app.example/Public/html/connection.html");
        }else{
            mAdviceBaoxiu.loadUrl("https://app.example/Public/html/en/connection.html");
        }

        mAdviceBaoxiu.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels that load rather than proceeding.
                handler.cancel();
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of images, scripts or subframes are ignored; only a failed top-level
                // page gets replaced.
                if (!request.isForMainFrame()) return;
                String errormsg="Page NO FOUND！";
                // Overwrites the page body with the fixed message through a javascript: URL, which
                // works only because JavaScript is enabled in the settings below.
                view.loadUrl("javascript:document.body.innerHTML=\""+errormsg+"\"");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pdweb.show();
            }
            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });

        WebSettings webSettings = mAdviceBaoxiu.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        // Every load goes to the network instead of to cached copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        pdweb = new ProgressDialog(this);
        pdweb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelable, so the user can close the spinner with back before loading finishes.
        pdweb.setCancelable(true);
        pdweb.setMessage(getString(R.string.device_web));
        mAdviceBaoxiu.setWebChromeClient(
                new WebChromeClient(){
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                    if(newProgress == 100){
                        pdweb.dismiss();

                    }
                }
            }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        BleReceiver.setContext(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BleReceiver.clearContext(this);
    }
}
