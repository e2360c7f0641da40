// The start command (a runner under Robolectric, not a test): starts the stand-ins and the app's first run.
package com.selbefen.go_play.standin;

import com.selbefen.go_play.R;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.standin.GopDevice;
import com.selbefen.go_play.stubs.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The app's start under its host here, Robolectric: `mvn -B -q test -Dtest=AppStart` (surefire's
 * default name patterns leave this class out of `mvn -B test`). It starts the stand-in server and a
 * stand-in GoP recorder, launches the launcher activity and goes through the first run to the main
 * screen, connects the recorder from the Device tab, and prints each screen and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static void idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" [").append(((TextView) v).getText()).append(']');
        } else if (v instanceof WebView) {
            out.append(" [page ").append(shadowOf((WebView) v).getLastLoadedUrl()).append(']');
        } else if (v instanceof ViewPager) {
            out.append(" [page ").append(((ViewPager) v).getCurrentItem() + 1).append(" of ")
                    .append(((ViewPager) v).getAdapter().getCount()).append(']');
        }
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static void print(String what, View root) {
        StringBuilder out = new StringBuilder(what + ":");
        texts(root, out);
        System.out.println(out);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        print("screen " + type.getSimpleName(), activity.getWindow().getDecorView());
        return activity;
    }

    private static Intent next(Activity from) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void run() throws Exception {
        ApiServer server = ApiServer.start(new File("target/api-server"));
        GopDevice device = new GopDevice("GoP-abc");
        try {
            MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CAMERA);
            // Bluetooth on, and the BLE service bound as the system binds it.
            com.selbefen.go_play.service.BleServiceBinding.bind(app);

            Activity welcome = open(com.selbefen.go_play.activity.WelcomeActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            Animation fade = welcome.findViewById(R.id.id_welcome).getAnimation();
            if (fade != null) { // not yet run to its end while the screen was first drawn
                fade.getTransformation(0, new Transformation());
                fade.getTransformation(fade.getDuration(), new Transformation());
            }

            Activity guide = open(com.selbefen.go_play.activity.SplashActivityOne.class, next(welcome));
            ViewPager pages = guide.findViewById(R.id.viewpager);
            for (int i = 1; i < pages.getAdapter().getCount(); i++) {
                pages.setCurrentItem(i);
                print("  guide page", guide.getWindow().getDecorView());
            }
            guide.findViewById(R.id.button).performClick();

            Activity tutorial = open(com.selbefen.go_play.activity.AdviceWebtutorialActivity.class, next(guide));
            WebView web = tutorial.findViewById(R.id.advice_webView_tutorial);
            String base = shadowOf(web).getLastLoadedUrl().replace("start.html", "");
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "new.html");
            print("  tutorial", web);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "end.html");

            FragmentActivity main = open(com.selbefen.go_play.activity.MainActivity.class, next(tutorial));
            main.findViewById(R.id.MainActivity_Device).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View tab = main.getSupportFragmentManager().findFragmentById(R.id.fl_panent_id).getView();
            print("  Device tab", tab);
            long t = SystemClock.uptimeMillis();
            View connect = tab.findViewById(R.id.but_1);
            connect.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            connect.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Go-Play DeviceList");
            ListView list = picker.getDialog().findViewById(R.id.lv_ble_devices);
            idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 15000);
            print("  device picker", picker.getDialog().getWindow().getDecorView());
            list.performItemClick(list.getChildAt(0), 0, 0);
            idleUntil(() -> "80%".equals(((TextView) tab.findViewById(R.id.tv_num)).getText().toString())
                    && ((TextView) tab.findViewById(R.id.tv_time)).getText().length() > 0, 15000);
            print("  Device tab, connected", tab);
        } finally {
            device.close();
            server.stop();
        }
    }
}
