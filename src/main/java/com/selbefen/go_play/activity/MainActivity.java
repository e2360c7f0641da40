/*
 * Hosts the app's four tab screens in one container and opens a shooting dialog from a fifth
 * button. onCreate binds the Bluetooth service, inflates the layout and selects the saved or
 * default tab, while init() wires the views, the tab array, the click listeners and an update
 * check. Each tab listener sets the shared field tab and then calls selectTab, which hides every
 * fragment already created and adds or shows the chosen one. On every start, setData scans the
 * material folders and shows a badge counting items whose local audio file is missing or matches
 * the stored downloading file name. Pressing back twice within two seconds exits.
 */
package com.selbefen.go_play.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.BaseActivity;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.AudioGridItem;
import com.selbefen.go_play.bean.VideoGridItem;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.clips.DeviceFragment;
import com.selbefen.go_play.clips.FilmsFragment;
import com.selbefen.go_play.clips.MaterialVideoFragment;
import com.selbefen.go_play.clips.PersonFragment;
import com.selbefen.go_play.constants.AppConfig;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.util.AppUpdater;
import com.selbefen.go_play.util.BluetoothCommands;
import com.selbefen.go_play.util.FileUtils;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.MaterialScanner;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.PromotionChecker;
import com.selbefen.go_play.widget.ShootDialog;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    private RelativeLayout films, shoot, device, material, personal;
    private TextView tips, tipss;
    private LinearLayout lTips, lTipss;
    /**
     * Index is tab minus one, in the order films, device, material, personal; the shoot button has
     * no slot because it opens a dialog instead of a tab.
     */
    private RelativeLayout[] tabButtons = new RelativeLayout[4];
    /**
     * Rebuilt from scratch by generateCount on each scan; together with pendingAudios its size is
     * the badge count.
     */
    private List<VideoGridItem> pendingVideos = new ArrayList<VideoGridItem>();
    private List<AudioGridItem> pendingAudios = new ArrayList<AudioGridItem>();
    private FilmsFragment filmsFragment;
    private DeviceFragment deviceFragment;
    private MaterialVideoFragment materialFragment;
    private PersonFragment personalFragment;
    /**
     * One-based number of the selected tab; highlightTab reads this field rather than its own
     * argument, and onSaveInstanceState stores it.
     */
    private int tab = 1;
    private AppUpdater appUpdater;
    private MyApplication myApplication;
    private MaterialScanner mScanner;
    /**
     * Starts at 1000 ms after the epoch, so the first back press is always more than 2000 ms later
     * and only shows the exit toast.
     */
    private Long exitTime = 1000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isTemplate = false;
        super.onCreate(savedInstanceState);
        // 绑定蓝牙service
        MyApplication.getInstance().bindBleService();
        setContentView(R.layout.activity_main);
        myApplication = (MyApplication) getApplication();
        if (savedInstanceState != null) {
            // Assigning the restored value to tab before selectTab runs keeps the highlight in
            // step with the shown fragment; a missing key falls back to tab 1.
            selectTab(tab = savedInstanceState.getInt("tab", 1));
        } else {
            selectTab(1);
        }
    }

    @Override
    protected void init() {
        // Same container id that selectTab adds every fragment to.
        mTipInfoLayout = findView(R.id.fl_panent_id);
        films = findViewById(R.id.MainActivity_Films);
        device = findViewById(R.id.MainActivity_Device);
        shoot = findViewById(R.id.MainActivity_Shoot);
        material = findViewById(R.id.MainActivity_Material);
        personal = findViewById(R.id.MainActivity_Personal);
        lTips = findViewById(R.id.MainActivity_tips);
        lTipss = findViewById(R.id.MainActivity_tipss);
        tips = findViewById(R.id.tips);
        tipss = findViewById(R.id.tipss);

        tabButtons[0] = films;
        tabButtons[1] = device;
        tabButtons[2] = material;
        tabButtons[3] = personal;

        // Matches the default tab of 1; a restored tab other than 1 gets the right highlight when
        // selectTab calls highlightTab.
        tabButtons[0].setSelected(true);
        setListener();
        appUpdater = new AppUpdater(this);
        // Runs on every call to init, so the update check repeats whenever the activity is
        // recreated.
        appUpdater.checkUpdate();
    }

    /**
     * Accepts 1 to 4; any other value commits an empty transaction. Each fragment is created once
     * and later only hidden or shown, so it keeps its state between switches. The highlight
     * follows the field tab, not i, so callers set tab first. selectTab also relies on tabButtons[]
     * having been filled by init().
     */
    public void selectTab(int i) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch (i) {
            case 1:
                // Hiding comes before the add, and hideFragments only touches fragments that
                // already exist, so a fragment created in this case is not hidden in the same
                // transaction.
                highlightTab();
                hideFragments(fragmentTransaction);
                if (filmsFragment == null) {
                    filmsFragment = new FilmsFragment();
                    fragmentTransaction.add(R.id.fl_panent_id, filmsFragment);
                } else {
                    fragmentTransaction.show(filmsFragment);
                }
                break;
            case 2:
                highlightTab();
                hideFragments(fragmentTransaction);
                if (deviceFragment == null) {
                    deviceFragment = new DeviceFragment();
                    fragmentTransaction.add(R.id.fl_panent_id, deviceFragment);
                } else {
                    fragmentTransaction.show(deviceFragment);
                }
                break;
            case 3:
                highlightTab();
                hideFragments(fragmentTransaction);
                if (materialFragment == null) {
                    materialFragment = new MaterialVideoFragment();
                    fragmentTransaction.add(R.id.fl_panent_id, materialFragment);
                } else {
                    fragmentTransaction.show(materialFragment);
                }
                break;
            case 4:
                highlightTab();
                hideFragments(fragmentTransaction);
                if (personalFragment == null) {
                    personalFragment = new PersonFragment();
                    fragmentTransaction.add(R.id.fl_panent_id, personalFragment);
                } else {
                    fragmentTransaction.show(personalFragment);
                }
                break;
        }
        // Allowing state loss lets a tab switch commit even after the state has been saved; such a
        // switch may then not survive recreation.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Each fragment is null until its tab is first opened, so only created ones are hidden.
     */
    @SuppressLint("NewApi")
    private void hideFragments(FragmentTransaction fragmentTransaction) {
        if (filmsFragment != null) {
            fragmentTransaction.hide(filmsFragment);
        }

        if (deviceFragment != null) {
            fragmentTransaction.hide(deviceFragment);
        }
        if (materialFragment != null) {
            fragmentTransaction.hide(materialFragment);
        }
        if (personalFragment != null) {
            fragmentTransaction.hide(personalFragment);
        }
    }

    /**
     * Clears all four buttons and then selects the one for tab; a value outside 1 to 4 leaves
     * every button cleared.
     */
    public void highlightTab() {
        tabButtons[0].setSelected(false);
        tabButtons[1].setSelected(false);
        tabButtons[2].setSelected(false);
        tabButtons[3].setSelected(false);

        if (tab == 1) {
            tabButtons[0].setSelected(true);
        } else if (tab == 2) {
            tabButtons[1].setSelected(true);
        } else if (tab == 3) {
            tabButtons[2].setSelected(true);
        } else if (tab == 4) {
            tabButtons[3].setSelected(true);
        }
    }

    /**
     * The "tab" key written here is read back in onCreate with 1 as its default.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Does not call super, so only the tab is saved.
        outState.putInt("tab", tab);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rescanning on each start keeps the badge current after files change while the activity
        // was stopped.
        setData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver holds this activity only between onResume and onPause, where clearContext
        // releases it.
        BleReceiver.setContext(this);
        PromotionChecker.checkPromotion(this);
    }

    public void setListener() {
        films.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // tab must be set before selectTab, because highlightTab reads the field.
                tab = 1;
                selectTab(1);

            }
        });
        device.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                tab = 2;
                selectTab(2);
            }
        });
        shoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is attached through a transaction with an empty tag and leaves tab
                // and the shown fragment unchanged.
                ShootDialog dialog = ShootDialog.newInstance(MainActivity.this);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft=fm.beginTransaction();
                ft.add(dialog,"");
                ft.commit();
            }
        });
        material.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                tab = 3;
                selectTab(3);
            }
        });

        personal.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                tab = 4;
                selectTab(4);
            }
        });
    }

    public void setData() {
        // A new scanner is built on each call, rooted at the current material path.
        mScanner = new MaterialScanner(this, MyApplication.getInstance().getMaterialPath());
        mScanner.scanMaterials(new MaterialScanner.MaterialScanCallback() {
            @Override
            public void scanComplete(List<VideoGridItem> video, List<AudioGridItem> audio) {
                // Badge rule: 0 hides the badge, 42 shows "42", and 150 shows "99+" since any
                // count of 100 or more is capped.
                int count = generateCount(video, audio);
                LogUtil.error("count:" + count);
                if (count == 0) {
                    lTips.setVisibility(View.GONE);
                } else if (count > 0 && count < 100) {
                    lTips.setVisibility(View.VISIBLE);
                    tips.setText(count + "");
                } else if (count >= 100) {
                    lTips.setVisibility(View.VISIBLE);
                    tips.setText(99 + "" + "+");
                }
            }
        });
    }

    /**
     * True only when serialNumber is non-empty and equals the connected device's serial; the
     * device serial is logged first, before any check.
     */
    private boolean isConnectedDevice(String serialNumber) {
        LogUtil.error("getSerialNumber=" + myApplication.getGoPlayDevice().getSerialNumber() + ";" + "audio serialNumber=" + serialNumber);
        if (serialNumber != null && !serialNumber.isEmpty() && myApplication.getGoPlayDevice().getSerialNumber().equals(serialNumber)) {
            return true;
        }
        return false;
    }

    /*
    * Collects the video and audio items whose local audio file is missing
    * or is the last recorded one, and returns how many there are.
    * */
    private int generateCount(List<VideoGridItem> vList, List<AudioGridItem> aList) {

        LogUtil.error("video  vList:" + vList + "video  aList:" + aList);
        // Clearing first means repeated scans do not pile up items, so the count reflects only
        // this scan.
        if (pendingVideos.size() != 0 || pendingAudios.size() != 0) {
            pendingVideos.clear();
            pendingAudios.clear();
        }

        //add video item
        for (int i = 0; i < vList.size(); i++) {
            VideoGridItem videoGridItem = vList.get(i);
            // Videos without record info are skipped; for the rest, only the first audio info
            // entry is used to find the audio file.
            if (videoGridItem.getRecordInfo() != null) {
                String deviceAddress = videoGridItem.getRecordInfo().getAudioInfo().get(0).getDeviceAddress();
                String fileName = videoGridItem.getRecordInfo().getAudioInfo().get(0).getFileName();
                // Path is built as material path, device address, a slash and file name, e.g.
                // "<material>/<address>/<name>"; no separator is added after the material path, so
                // it must already end with one.
                String localAudioFile = MyApplication.getInstance().getMaterialPath()
                        + deviceAddress
                        + "/"
                        + fileName;

                // An item is pending when its file is absent, or when the part after the last
                // slash (the file name, if it has no slash itself) equals the string stored under
                // the downloadingFile preference.
                if (!FileUtils.fileExists(localAudioFile) || PrefUtil.getString2(this, AppConfig.downloadingFile, "")
                        .equals(localAudioFile.substring(localAudioFile.lastIndexOf("/") + 1))) {
                    LogUtil.error("video  localAudioFile:" + localAudioFile);

                    // The pending video takes the audio file name as its name.
                    videoGridItem.setName(fileName);
                    pendingVideos.add(videoGridItem);
                }
            }
        }

        //add audio item
        for (int i = 0; i < aList.size(); i++) {
            AudioGridItem audioGridItem = aList.get(i);
            if (aList != null) {
                String deviceAddress = audioGridItem.getDeviceAddress();
                String fileName = audioGridItem.getFileName();
                // Audio items resolve against the audio material path rather than the video
                // material path, using the same address and name layout.
                String localAudioFile = MyApplication.getInstance().getAudioMaterialPath()
                        + deviceAddress
                        + "/"
                        + fileName;

                if (!FileUtils.fileExists(localAudioFile) || PrefUtil.getString2(this, AppConfig.downloadingFile, "")
                        .equals(localAudioFile.substring(localAudioFile.lastIndexOf("/") + 1))) {
                    LogUtil.error("audio  localAudioFile:" + localAudioFile);
                    audioGridItem.setFileName(fileName);
                    pendingAudios.add(audioGridItem);
                }
            }
        }

        // Sum of both lists, e.g. two pending videos and three pending audios give 5.
        return pendingVideos.size() + pendingAudios.size();
    }

    @Override
    public void onBackPressed() {
        // 两次返回退出程序
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(MainActivity.this, R.string.exit_message, Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            if (MyApplication.getInstance().isGoPlayConnected()) {
                // The command is sent to the device only when it is connected; the log folder is
                // then deleted before the activity finishes.
                BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam119On);
            }
            FileUtils.deleteDir(MyApplication.getInstance().getLogPath());
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //解注册蓝牙广播
        BleReceiver.clearContext(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //解绑蓝牙service
        MyApplication.getInstance().unbindBleService();
    }

}
