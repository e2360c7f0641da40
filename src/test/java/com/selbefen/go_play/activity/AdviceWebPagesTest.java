/*
 * Robolectric tests for the five web screens. Each screen is built and its WebView is found by a
 * depth-first walk of the window's views. The last URL loaded into that WebView is compared with
 * the expected Chinese or English address, which is then fetched over HTTPS from the local
 * ApiServer; the HTML must carry the expected title. A second test passes failed loads to each
 * screen's WebViewClient and checks that only a main-frame failure replaces the page.
 */
package com.selbefen.go_play.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbefen.go_play.stubs.server.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

/** Each web screen loads its page from the app's server by UI language, and the server answers it. */
@RunWith(RobolectricTestRunner.class)
public class AdviceWebPagesTest {
    /**
     * Gives the server a fresh folder for each test, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // screen, Chinese address and title, English address and title
    private static final Object[][] PAGES = {
            {AdviceXkActivity.class, "https://app.example/Public/html/xuke.html", "许可协议",
                    "https://app.example/Public/html/en/xuke.html", "Licence agreement"},
            {AdviceYsActivity.class, "https://app.example/Public/html/yinsi.html", "隐私政策",
                    "https://app.example/Public/html/en/yinsi.html", "Privacy policy"},
            {AdviceFunctionActivity.class, "https://app.example/Public/html/gongneng.html", "功能介绍",
                    "https://app.example/Public/html/en/gongneng.html", "Functions"},
            {AdviceContactUsActivity.class, "https://app.example/Public/html/connection.html", "联系我们",
                    "https://app.example/Public/html/en/connection.html", "Contact us"},
            {AdviceWebHelpActivity.class, "https://app.example/Home/Message/messageListAll.html", "消息",
                    "https://app.example/En/Message/messageListAll.html", "Messages"},
    };

    /**
     * The table holds screens as Object, so the cast to an Activity class is unchecked; the first
     * column of every row is an Activity subclass.
     */
    @SuppressWarnings("unchecked")
    private static String loadedUrl(Object page) {
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) page).setup().get();
        // getLastLoadedUrl reads what the screen handed to its WebView during setup.
        return shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl();
    }

    /**
     * Returns the first WebView in depth-first order, visiting children by index, or null when the
     * tree holds none.
     */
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

    /** Checks the address the screen loaded and what the server answers there, as a WebView fetches it. */
    private static void assertPage(Object screen, Object url, Object title) throws Exception {
        assertEquals(url, loadedUrl(screen));
        // The cast holds only for https addresses, and every row of the table uses one.
        HttpsURLConnection page = (HttpsURLConnection) new URL((String) url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (Scanner in = new Scanner(page.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // body as one token.
            String html = in.useDelimiter("\\A").next();
            assertTrue(html, html.contains("<title>" + title + "</title>"));
        }
    }

    /** A failed load as the WebView reports it, for the page itself or for one of its parts. */
    private static WebResourceRequest failed(String url, boolean mainFrame) {
        // The URL and the main-frame flag come from the arguments; every other member returns the
        // fixed values of a plain GET.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void aFailedImageKeepsThePageAndAFailedPageShowsNotFound() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        WebResourceError notFound = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; }
        };
        for (Class<?> screen : new Class<?>[]{AdviceXkActivity.class, AdviceYsActivity.class, AdviceContactUsActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            WebView web = findWebView(activity.getWindow().getDecorView());
            String page = shadowOf(web).getLastLoadedUrl();
            // The part's address replaces the last path segment of the page address with logo.png;
            // for example, a/b/page.html becomes a/b/logo.png.
            shadowOf(web).getWebViewClient().onReceivedError(web, failed(page.replaceFirst("[^/]*$", "logo.png"), false), notFound);
            // A failed part must leave the last loaded URL unchanged, which means nothing was
            // reloaded or replaced.
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
            shadowOf(web).getWebViewClient().onReceivedError(web, failed(page, true), notFound);
            // A failed main frame is answered by loading a javascript: URL that rewrites the body,
            // and that URL becomes the last loaded one.
            assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:document.body.innerHTML="));
        }
    }

    @Test
    public void eachPageLoadsTheChineseOrEnglishUrlByUiLanguageAndTheServerServesIt() throws Exception {
        ApiServer server = ApiServer.start(folder.newFolder("server"));
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
            for (Object[] page : PAGES) {
                // The English columns are checked first, under the default qualifiers;
                // setQualifiers then switches the UI language to Chinese for the second pass.
                assertPage(page[0], page[3], page[4]);
            }
            RuntimeEnvironment.setQualifiers("zh");
            for (Object[] page : PAGES) {
                assertPage(page[0], page[1], page[2]);
            }
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running
            // into later tests.
            server.stop();
        }
    }
}
