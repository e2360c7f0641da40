/*
 * Shows a feature description page in a WebView, picking the Chinese or English page by
 * LanguageUtils.isChinese. init starts the load and then sets the WebViewClient, the settings and
 * a WebChromeClient. Loading is asynchronous, so the clients and pdweb are ready before the first
 * callback. Links stay inside the view, a certificate error cancels the load, and a spinner that
 * the user cannot cancel shows from each page start until progress hits 100. onResume and onPause
 * pair BleReceiver.setContext with clearContext.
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

//功能介绍
public class AdviceFunctionActivity extends BaseActivity{
    private WebView mAdvice;
    private String errorHtml="";
    /**
     * Shown by onPageStarted and dismissed by onProgressChanged; it is created later in init than
     * the load call, which works because the callbacks come after init returns.
     */
    private ProgressDialog pdweb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice_fun);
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

        if(LanguageUtils.isChinese(AdviceFunctionActivity.this)){
            mAdvice.loadUrl("https://app.example/Public/html/gongneng.html");
        }else{
            mAdvice.loadUrl("https://app.example/Public/html/en/gongneng.html");
        }

        mAdvice.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps navigation in this WebView; returning true stops the link from going to an
                // outside app.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A certificate error stops the load instead of continuing.
                handler.cancel();
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the default handling runs here, so a failed page is left as the WebView
                // itself renders it.
                super.onReceivedError(view, request, error);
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
        webSettings.setDefaultTextEncodingName("UTF-8");
        // Pages are always fetched fresh rather than from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        pdweb = new ProgressDialog(this);
        pdweb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the spinner stays up until onProgressChanged reports 100.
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
