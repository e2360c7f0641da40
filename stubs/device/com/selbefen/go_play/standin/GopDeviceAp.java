// STAND-IN for the GoP recorder's Wi-Fi access point and FTP server (part of GopDevice).
package com.selbefen.go_play.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the GoP recorder's own Wi-Fi access point and FTP server, for Robolectric tests
 * (part of {@link GopDevice}; runs on its thread). While open, the AP is in ShadowWifiManager's scan
 * results; when the app enables that network the phone "joins" it and the connected
 * NETWORK_STATE_CHANGED broadcast goes out. An ftpserver-core server on 127.0.0.1 serves the
 * device's folder to any login; 03?313/01?104 take the file uploaded last as the firmware package
 * when it is named as one.
 */
class GopDeviceAp {
    final int port;
    boolean open;
    private final GopDevice dev;
    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    private final ShadowWifiManager shadowWifi = shadowOf(wifi);
    private FtpServer ftp;
    private Pair<Integer, Boolean> seenEnable;
    private String apSsid;
    private boolean joined;
    private volatile String uploaded;

    GopDeviceAp(GopDevice dev) {
        this.dev = dev;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    void open() throws Exception {
        if (open) return;
        startFtp();
        open = true;
        apSsid = dev.ssid;
        seenEnable = shadowWifi.getLastEnabledNetwork();
        ScanResult r = new ScanResult();
        r.SSID = apSsid;
        r.BSSID = dev.address.toLowerCase();
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        r.level = -40;
        r.frequency = 2437;
        List<ScanResult> results = others();
        results.add(r);
        shadowWifi.setScanResults(results);
    }

    void close() {
        if (!open) return;
        open = false;
        ftp.stop();
        shadowWifi.setScanResults(others());
        if (joined) {
            joined = false;
            shadowWifi.setConnectionInfo(ShadowWifiInfo.newInstance());
            broadcast(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        }
    }

    /** Notices the app enabling this AP's network and lets the phone join it. */
    void tick() {
        Pair<Integer, Boolean> last = shadowWifi.getLastEnabledNetwork();
        if (!open || joined || last == null || last == seenEnable) return;
        seenEnable = last;
        WifiConfiguration config = shadowWifi.getWifiConfiguration(last.first);
        if (config == null || !apSsid.equalsIgnoreCase(config.SSID.replace("\"", ""))) return;
        joined = true;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(apSsid);
        shadowOf(info).setBSSID(dev.address.toLowerCase());
        shadowOf(info).setNetworkId(last.first);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowWifi.setConnectionInfo(info);
        broadcast(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
    }

    /** The last upload if it is a firmware package as the update server names it, "<version>.bin". */
    File firmwarePackage() {
        File f = uploaded == null || !uploaded.matches("\\d+\\.\\d+\\.bin") ? null : new File(dev.folder, uploaded);
        return f != null && f.exists() ? f : null;
    }

    private List<ScanResult> others() {
        List<ScanResult> list = new ArrayList<>();
        List<ScanResult> all = wifi.getScanResults();
        for (ScanResult r : all == null ? list : all) {
            if (!dev.address.equalsIgnoreCase(r.BSSID)) list.add(r);
        }
        return list;
    }

    private void broadcast(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
        intent.putExtra(WifiManager.EXTRA_WIFI_INFO, wifi.getConnectionInfo());
        context.sendBroadcast(intent);
    }

    private void startFtp() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        factory.setUserManager(new UserManager() {
            public User getUserByName(String name) {
                BaseUser u = new BaseUser();
                u.setName(name);
                u.setHomeDirectory(dev.folder.getAbsolutePath());
                u.setAuthorities(Arrays.<Authority>asList(new WritePermission(),
                        new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
                return u;
            }

            public User authenticate(Authentication a) {
                return getUserByName(a instanceof UsernamePasswordAuthentication
                        ? ((UsernamePasswordAuthentication) a).getUsername() : "anonymous");
            }

            public String[] getAllUserNames() { return new String[0]; }
            public void delete(String name) { }
            public void save(User user) { }
            public boolean doesExist(String name) { return true; }
            public String getAdminName() { return "admin"; }
            public boolean isAdmin(String name) { return false; }
        });
        Map<String, Ftplet> ftplets = new HashMap<>(); // the server clears it on stop
        ftplets.put("upload", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) {
                uploaded = new File(request.getArgument()).getName();
                return FtpletResult.DEFAULT;
            }
        });
        factory.setFtplets(ftplets);
        ftp = factory.createServer();
        ftp.start();
    }
}
