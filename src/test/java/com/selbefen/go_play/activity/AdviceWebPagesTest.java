package com.selbefen.go_play.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdviceWebPagesTest {
    private static final Object[][] PAGES = {
            {AdviceXkActivity.class, "https://app.example/Public/html/xuke.html", "https://app.example/Public/html/en/xuke.html"},
            {AdviceYsActivity.class, "https://app.example/Public/html/yinsi.html", "https://app.example/Public/html/en/yinsi.html"},
            {AdviceFunctionActivity.class, "https://app.example/Public/html/gongneng.html", "https://app.example/Public/html/en/gongneng.html"},
            {AdviceContactUsActivity.class, "https://app.example/Public/html/connection.html", "https://app.example/Public/html/en/connection.html"},
            {AdviceWebHelpActivity.class, "https://app.example/Home/Message/messageListAll.html", "https://app.example/En/Message/messageListAll.html"},
    };

    @SuppressWarnings("unchecked")
    private static String loadedUrl(Object page) {
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) page).setup().get();
        return shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl();
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void eachPageLoadsTheChineseOrEnglishUrlByUiLanguage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        for (Object[] page : PAGES) {
            assertEquals(page[2], loadedUrl(page[0]));
        }
        RuntimeEnvironment.setQualifiers("zh");
        for (Object[] page : PAGES) {
            assertEquals(page[1], loadedUrl(page[0]));
        }
    }
}
