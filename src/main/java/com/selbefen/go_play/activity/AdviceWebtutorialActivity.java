/*
 * Runs a full-screen tutorial from HTML files bundled in the app's assets, using the guide folder
 * for Chinese and guide-en otherwise, as chosen by LanguageUtils.isChinese. init clears the
 * WebView cache and opens the start page through loadLocalHtml, which reapplies the settings,
 * installs a fresh WebViewClient and then loads the given page. That client intercepts every
 * navigation. A link to the folder's end page opens MainActivity and finishes, a link to its new
 * page goes back through loadLocalHtml, and any other link is dropped. Pressing back also ends on
 * MainActivity.
 */
package com.selbefen.go_play.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.BaseActivity;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.util.LanguageUtils;

public class AdviceWebtutorialActivity extends BaseActivity{
    private WebView mAdviceTutorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice_tutorial);
        // The fullscreen flag hides the status bar for the whole tutorial.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); //隐藏电池条

        init();

    }

    @Override
    public void init() {
        // Match-parent in both directions so the WebView fills its container.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mAdviceTutorial = findViewById(R.id.advice_webView_tutorial);
        // Passing true clears disk-cached files as well as memory, so the asset pages are read
        // again rather than from an earlier cache.
        mAdviceTutorial.clearCache(true);//清除缓存
        mAdviceTutorial.destroyDrawingCache();//清除之前的图片
        mAdviceTutorial.setLayoutParams(params);
        if(LanguageUtils.isChinese(AdviceWebtutorialActivity.this)){
            loadLocalHtml("file:///android_asset/guide/start.html");
        }else{
            loadLocalHtml("file:///android_asset/guide-en/start.html");
        }

    }
    /**
     * Called from init for the start page and again from the client for the next page. Each call
     * sets the settings and a new client before it loads the url.
     */
    @SuppressLint({"JavascriptInterface","SetJavaScriptEnabled"})
    public void loadLocalHtml(final String url) {
        //允许使用js
        WebSettings webSettings = mAdviceTutorial.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//支持内容重新布局
        // With overview mode the page first opens zoomed out to fit the screen width.
        webSettings.setLoadWithOverviewMode(true);//缩放至屏幕大小
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);//设置内置缩放控件
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mAdviceTutorial.setWebViewClient(
                new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // The language is checked again at each navigation: the Chinese branch
                        // matches only guide targets and the other branch only guide-en targets.
                        if(LanguageUtils.isChinese(AdviceWebtutorialActivity.this)) {
                            //webViewClient会在WebView准备加载这个url时被调用，我们可以拦截这次调用，在这里写Java代码
                            if ("file:///android_asset/guide/end.html".equals(url)) {
                                //按钮关闭
                                Intent intent = new Intent(AdviceWebtutorialActivity.this, MainActivity.class);
                                // For example, in the Chinese branch a tap on a link to the guide
                                // end page starts MainActivity and closes this screen.
                                startActivity(intent);
                                finish();
                            }
                            if ("file:///android_asset/guide/new.html".equals(url)) {
                                //按钮去下一页
                                loadLocalHtml("file:///android_asset/guide/new.html");
                            }
                        }else{
                            if ("file:///android_asset/guide-en/end.html".equals(url)) {
                                //按钮关闭
                                Intent intent = new Intent(AdviceWebtutorialActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            // The next page is loaded through loadLocalHtml rather than
                            // view.loadUrl, so the settings and client are reapplied before it
                            // shows.
                            if ("file:///android_asset/guide-en/new.html".equals(url)) {
                                //按钮去下一页
                                loadLocalHtml("file:///android_asset/guide-en/new.html");
                            }
                        }

                        // Returning true for every URL means the WebView never follows a link on
                        // its own; only the two matched targets lead anywhere.
                        return true;
                    }
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // A certificate error cancels the load.
                        handler.cancel();
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    }
                    @Override
                    public void onPageFinished(WebView view, String url) {
                    }
                }
        );
        mAdviceTutorial.loadUrl(url);//带图片的html页面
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
        super.onBackPressed();
        // The default back handling finishes the activity; MainActivity is started afterwards, so
        // backing out lands where the end link does.
        startActivity(new Intent(AdviceWebtutorialActivity.this,MainActivity.class));
        finish();
    }
}
