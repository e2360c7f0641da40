/*
 * Shows the xk page in a WebView, Chinese or English by LanguageUtils.isChinese, with a spinner
 * while it loads. init starts the load and then installs the WebViewClient, the settings and the
 * WebChromeClient. Loading is asynchronous, so all of these, including pdweb, exist before any
 * callback runs. A failed top-level page has its body replaced with a fixed message, and the
 * spinner cannot be cancelled, so it stays from each page start until progress reaches 100.
 * onResume and onPause pair BleReceiver.setContext with clearContext.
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

//许可
public class AdviceXkActivity extends BaseActivity{
    private WebView mAdvice;
    /**
     * Shared by both clients: onPageStarted shows it and onProgressChanged dismisses it.
     */
    private ProgressDialog pdweb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice_xk);
        init();
    }

    @Override
    public void init() {
        mAdvice = findViewById(R.id.advice_webView);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if(LanguageUtils.isChinese(AdviceXkActivity.this)){
            mAdvice.loadUrl("https://app.example/Public/html/xuke.html");
        }else{
            mAdvice.loadUrl("https://app.example/Public/html/en/xuke.html");
        }
        mAdvice.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView; returning true keeps the system from routing
                // them elsewhere.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A certificate error cancels the load rather than continuing it.
                handler.cancel();
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Subresource failures are skipped; only a main-frame failure changes what is
                // shown.
                if (!request.isForMainFrame()) return;
                String errormsg="Page NO FOUND！";
                // Replaces the body text through a javascript: URL, which relies on JavaScript
                // being enabled in the settings below.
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

        WebSettings webSettings = mAdvice.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // No cache is used, so each load goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        pdweb = new ProgressDialog(this);
        pdweb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so only progress reaching 100 removes the spinner.
        pdweb.setCancelable(false);
        pdweb.setMessage(getString(R.string.device_web));
        mAdvice.setWebChromeClient(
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
