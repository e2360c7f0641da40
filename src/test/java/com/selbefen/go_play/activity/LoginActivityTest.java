/*
 * Drives the login and registration screen under Robolectric against an ApiServer started in a
 * fresh temporary folder before each test and stopped after it. Each test opens LoginActivity,
 * optionally with a scanned serial in the "result" extra, and fills its fields through the
 * helpers. Registration tests ask for a verification code, read the issued code back from the
 * server and submit it. Results are checked in the preferences the app writes through PrefUtil and
 * in the per-user properties files the server keeps under its root. Other tests cover a wrong
 * code, a server that stops before the final request, the country picker round trip and the skip
 * button.
 */
package com.selbefen.go_play.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.CountryBean;
import com.selbefen.go_play.constants.AppConfig;
import com.selbefen.go_play.service.BleServiceBinding;
import com.selbefen.go_play.standin.GopDevice;
import com.selbefen.go_play.stubs.server.ApiServer;
import com.selbefen.go_play.util.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Each test gets its own empty directory, so no users or codes carry over between tests; the
     * tests rely on this when they expect the first user id to be "1".
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiServer server;
    private MyApplication app;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(folder.newFolder("server"));
        // The cast relies on the test application being MyApplication, whose getBluetoothLeService
        // and getGoPlayDevice the device test needs.
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // The screen reads the SIM operator, and BaseActivity asks for these when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setup() runs the activity through create, start and resume, so its views exist when this
     * returns. Passing null leaves the "result" extra out, which is how the tests open the screen
     * without a scanned serial.
     */
    private LoginActivity open(String scannedSn) {
        Intent intent = new Intent(app, LoginActivity.class);
        if (scannedSn != null) {
            intent.putExtra("result", scannedSn);
        }
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * setText still notifies any TextWatcher on the field, so the screen reacts as it would to
     * typing, without focus or key events.
     */
    private static void type(LoginActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Asks for a code for the phone/e-mail as the server keys it, and returns the code the server issued. */
    private String requestCode(LoginActivity a, int button, String target) {
        // The code is issued asynchronously, so the next line polls the server for up to 5 s. The
        // target must match the server's key exactly, e.g. "86 13800000000" for a phone: country
        // code, a space, then the number.
        a.findViewById(button).performClick();
        assertTrue(GopDevice.await(() -> server.verifyCode(target) != null, 5000));
        // The button must still be disabled once the code has arrived; if the screen re-enabled it
        // during the wait, the test fails here.
        assertFalse(a.findViewById(button).isEnabled());
        return server.verifyCode(target);
    }

    /**
     * The protocol checkbox is ticked on every call, so each failure the tests check comes only
     * from the code or the server. The method does not wait; callers poll for isFinishing, a toast
     * or the progress dialog.
     */
    private void finishRegistration(LoginActivity a, String code, String nickname) {
        type(a, R.id.user_register_goplay_code, code);
        type(a, R.id.user_register_goplay_name, nickname);
        ((android.widget.CheckBox) a.findViewById(R.id.user_register_goplay_app_protocol)).setChecked(true);
        a.findViewById(R.id.login_finish).performClick();
    }

    private Properties user(String uid) throws Exception {
        Properties p = new Properties();
        // The file is read as UTF-8 through a Reader because Properties.load on a plain stream
        // assumes ISO-8859-1, which would garble values such as the country name "中国".
        try (Reader in = new InputStreamReader(new FileInputStream(new File(server.root(), "users/" + uid + ".properties")),
                StandardCharsets.UTF_8)) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void registersByPhoneAndActivatesTheScannedDevice() throws Exception {
        GopDevice device = new GopDevice("GoP-abc");
        try {
            // The BLE service must be bound to the application before getBluetoothLeService can
            // connect to the device.
            BleServiceBinding.bind(app);
            assertTrue(app.getBluetoothLeService().connect(device.address()));
            // Waits up to 15 s until the serial read from the device has 18 characters, so the
            // whole serial is known before the scan result is used.
            assertTrue(GopDevice.await(() -> app.getGoPlayDevice().getSerialNumber().length() == 18, 15000));
            String serial = device.serial();
            // A Chinese operator puts the screen in phone mode.
            TelephonyManager tm = app.getSystemService(TelephonyManager.class);
            // 460 is China's mobile country code. The test sets both the subscriber id and the
            // operator name.
            shadowOf(tm).setSubscriberId("460001234567890");
            shadowOf(tm).setNetworkOperatorName("中国移动");

            // Not logged in, the Device tab's activate button starts the scanner plainly, which
            // then hands the serial it reads to this screen in "result".
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.MainActivity_Device).performClick();
            // Idling the main looper commits the fragment transaction for the Device tab, so
            // bt_activate exists when it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.bt_activate).performClick();
            ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(MipcaActivityCapture.class.getName(), scan.intent.getComponent().getClassName());
            // A negative request code confirms the scanner was launched without asking for a
            // result.
            assertTrue(scan.requestCode < 0);

            // Instead of running the scanner, the test opens this screen with the serial in the
            // extra, just as the scanner would pass it.
            LoginActivity a = open(serial);
            // Opening the screen with a serial activates it at once: the SN_ACTIVATED flag is set
            // and the server records the serial for that device before any registration step.
            assertTrue(GopDevice.await(() -> PrefUtil.getBoolean2(app, AppConfig.SN_ACTIVATED, false), 5000));
            assertEquals(serial, server.deviceOf(serial));

            type(a, R.id.user_register_goplay_phone_number, "13800000000");
            String code = requestCode(a, R.id.user_register_goplay_phone_next_code, "86 13800000000");
            finishRegistration(a, code, "Tester");
            // The screen finishing is the sign that registration succeeded; the stored state is
            // checked below.
            assertTrue(GopDevice.await(a::isFinishing, 5000));

            // What the Me tab and the promotion check read.
            assertTrue(PrefUtil.getBoolean2(app, "islogin", false));
            assertEquals("into", PrefUtil.getString2(app, "into", ""));
            assertEquals("1", PrefUtil.getString2(app, "uploadUserId", ""));
            Properties u = user("1");
            assertEquals(u.getProperty("md5"), PrefUtil.getString2(app, "LoginMd5", ""));
            assertEquals("86 13800000000", u.getProperty("mobile"));
            assertEquals(serial, u.getProperty("sn"));
            assertEquals(serial, u.getProperty("device_id"));
            assertEquals("中国", u.getProperty("country"));
            // No sex was chosen in this test, so the server stores "0"; registersByEmailAsAWoman
            // shows that choosing woman gives "1".
            assertEquals("0", u.getProperty("sex"));
        } finally {
            device.close();
        }
    }

    @Test
    public void registersByEmailAsAWoman() throws Exception {
        LoginActivity a = open(null);
        // No SIM operator is set here, so the phone row is hidden and the e-mail fields are used.
        assertEquals(android.view.View.GONE, a.findViewById(R.id.user_register_goplay_phone_rl).getVisibility());
        a.findViewById(R.id.user_register_goplay_sex_next).performClick();
        // The latest dialog is the sex selection opened by the previous click; tapping woman must
        // also close it.
        ShadowDialog.getLatestDialog().findViewById(R.id.sex_selection_woman_rl).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(a.getString(R.string.login_sex_woman),
                ((TextView) a.findViewById(R.id.user_register_goplay_sex)).getText().toString());

        type(a, R.id.user_register_goplay_email_number, "user@example.com");
        String code = requestCode(a, R.id.user_register_goplay_email_next_code, "user@example.com");
        finishRegistration(a, code, "Anna");
        assertTrue(GopDevice.await(a::isFinishing, 5000));

        assertTrue(PrefUtil.getBoolean2(app, "islogin", false));
        assertEquals("1", PrefUtil.getString2(app, "gender", ""));
        // The user id is read from the preferences rather than assumed, and the server's record is
        // loaded with it.
        Properties u = user(PrefUtil.getString2(app, "uploadUserId", ""));
        assertEquals("user@example.com", u.getProperty("email"));
        assertEquals("1", u.getProperty("sex"));
        assertEquals(u.getProperty("md5"), PrefUtil.getString2(app, "LoginMd5", ""));
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        LoginActivity a = open(null);
        type(a, R.id.user_register_goplay_email_number, "user@example.com");
        String code = requestCode(a, R.id.user_register_goplay_email_next_code, "user@example.com");
        // Picks a code that cannot match the issued one: if the server issued "000000", "111111"
        // is sent, otherwise "000000".
        finishRegistration(a, code.equals("000000") ? "111111" : "000000", "Anna");
        String refused = a.getString(R.string.login_code_false);
        // The refusal comes back asynchronously, so the test polls the latest toast for up to 5 s.
        assertTrue(GopDevice.await(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(a.isFinishing());
        assertFalse(PrefUtil.getBoolean2(app, "islogin", false));
    }

    @Test
    public void noReplyToTheRegistrationClosesItsProgress() throws Exception {
        LoginActivity a = open(null);
        type(a, R.id.user_register_goplay_email_number, "user@example.com");
        String code = requestCode(a, R.id.user_register_goplay_email_next_code, "user@example.com");
        // Stopping the server after the code is issued but before the final request means that
        // request gets no reply.
        server.stop();
        finishRegistration(a, code, "Anna");
        // Taken straight after the click, the latest dialog is the registration progress; it must
        // be showing now and close within 5 s even though no reply arrived.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(GopDevice.await(() -> !progress.isShowing(), 5000));
        assertFalse(a.isFinishing());
        assertFalse(PrefUtil.getBoolean2(app, "islogin", false));
    }

    /** Opens the picker from the country row, picks through it, and hands its result back. */
    private String pick(LoginActivity a, String search, String country) {
        // Robolectric only records the chooser's intent, so the test builds ChooseCountrysActivity
        // from that intent itself.
        a.findViewById(R.id.login_country_next).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        ChooseCountrysActivity chooser = Robolectric.buildActivity(ChooseCountrysActivity.class, started.intent)
                .setup().get();
        ((EditText) chooser.findViewById(R.id.cu_edit_search)).setText(search);
        ListView list = chooser.findViewById(R.id.cu_choose_list);
        int position = -1;
        // Scans the filtered adapter for the country's name; if several rows match, the last one
        // is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CountryBean) list.getAdapter().getItem(i)).getmCountryName().equals(country)) {
                position = i;
            }
        }
        list.performItemClick(null, position, position);
        assertTrue(chooser.isFinishing());
        // Hands the chooser's result code and intent back through receiveResult, which delivers
        // them to LoginActivity's onActivityResult as the system would. The country row then shows
        // a label such as "JP(+81)".
        shadowOf(a).receiveResult(started.intent, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        return ((TextView) a.findViewById(R.id.user_register_goplay_country)).getText().toString();
    }

    @Test
    public void picksACountryBySearchAndByList() {
        LoginActivity a = open(null);
        assertEquals("CN(+86)", ((TextView) a.findViewById(R.id.user_register_goplay_country)).getText().toString());
        // Pinyin search.
        assertEquals("JP(+81)", pick(a, "ri", "日本"));

        a.findViewById(R.id.login_country_next).performClick();
        ChooseCountrysActivity chooser = Robolectric.buildActivity(ChooseCountrysActivity.class,
                shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        ListView list = chooser.findViewById(R.id.cu_choose_list);
        // Without a search the list holds every country, more than 200 entries, sorted so the
        // first starts with "A" and the last with "Z".
        int all = list.getAdapter().getCount();
        assertTrue(all > 200);
        assertEquals("A", ((CountryBean) list.getAdapter().getItem(0)).getFirstLetter());
        assertEquals("Z", ((CountryBean) list.getAdapter().getItem(all - 1)).getFirstLetter());
        ((EditText) chooser.findViewById(R.id.cu_edit_search)).setText("中国");
        // Searching "中国" leaves exactly 4 countries.
        assertEquals(4, list.getAdapter().getCount());
        // A character with no pinyin reading (乄) is kept as it is, so nothing matches.
        ((EditText) chooser.findViewById(R.id.cu_edit_search)).setText("ri乄");
        assertEquals(0, list.getAdapter().getCount());

        // A blank search shows the whole list, and a tap picks from it.
        assertEquals("GB(+44)", pick(a, " ", "英国"));
    }

    @Test
    public void skipOpensTheMainScreen() {
        LoginActivity a = open(null);
        // Skipping must start MainActivity and also finish this screen, so back does not return to
        // login.
        a.findViewById(R.id.bt_jump).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
