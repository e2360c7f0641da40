/*
 * Shows a message list page in a WebView with browser-like back navigation. Both the on-screen
 * back control and the hardware back key step back through the WebView's history while canGoBack
 * is true, and close the activity only when there is nothing left to return to. Links load in
 * place, a certificate error cancels the load, and a cancelable spinner shows from each page start
 * until progress reaches 100. The language check picks the Chinese or English list page.
 */
package com.selbefen.go_play.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.BaseActivity;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.util.LanguageUtils;

//详情网页
public class AdviceWebHelpActivity extends BaseActivity{
    private WebView mAdviceHelp;
    /**
     * Created in init before either client is installed, so both can use it: onPageStarted shows
     * it and onProgressChanged dismisses it.
     */
    private ProgressDialog pdweb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice_web_help);


        init();
    }

    @Override
    public void init() {
        mAdviceHelp = findViewById(R.id.advice_webView_help);
        findViewById(R.id.back_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, after opening one message from the list, the first press returns to
                // the list and the second closes the screen.
                if (mAdviceHelp.canGoBack()) {
                    mAdviceHelp.goBack();
                } else {
                    finish();
                }
            }
        });


        if(LanguageUtils.isChinese(AdviceWebHelpActivity.this)){
            mAdviceHelp.loadUrl("https://app.example/Home/Message/messageListAll.html");
        }else{
            mAdviceHelp.loadUrl("https://app.example/En/Message/messageListAll.html");
        }

        WebSettings webSettings = mAdviceHelp.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Each visit fetches from the network, so the list is not served from cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        pdweb = new ProgressDialog(this);
        pdweb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdweb.setCancelable(true);
        pdweb.setMessage(getString(R.string.device_web));
        mAdviceHelp.setWebChromeClient(
                new WebChromeClient(){
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                    if(newProgress == 100){
                        pdweb.dismiss();
                    }
                }
            }
        );

        mAdviceHelp.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps every link inside this WebView so that canGoBack has history to walk back
                // through.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pdweb.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key while history exists; otherwise it is passed to the default
        // handling, which leads to onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mAdviceHelp.canGoBack()) {
            mAdviceHelp.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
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

    @Override
    public void onBackPressed() {
        // Reached when onKeyDown did not consume back, meaning the WebView had no page to go back
        // to.
        super.onBackPressed();
        finish();
    }
}
