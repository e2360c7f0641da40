/*
 * Shows the app's version name on an about screen and opens the AdviceXkActivity and
 * AdviceYsActivity pages from the xk and ys rows. onCreate inflates the layout, then init finds
 * the views and fills the version text, and only then setListener wires the clicks, since the
 * listeners need the views that init looked up. Each row click checks isNetworkAvailable first and
 * shows a short toast instead of the page when nothing is connected. onResume and onPause pair
 * BleReceiver.setContext with BleReceiver.clearContext around the time this screen is in the
 * foreground.
 */
package com.selbefen.go_play.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.BaseActivity;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.util.LogUtil;

public class AboutNewActivity extends BaseActivity{
    private RelativeLayout mBack;
    private TextView msoftware_versions;
    private TextView mxk;
    private TextView mys;
    private String version;
    private int versionCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutnew);
        init();
        setListener();
    }

    @Override
    public void init() {
        mBack = findViewById(R.id.back);
        msoftware_versions = findViewById(R.id.software_versions);
        mxk = findViewById(R.id.xk);
        mys = findViewById(R.id.ys);
        // The version code is read only for the log line below; the visible text uses the version
        // name instead.
        versionCode = MyApplication.getInstance().getVersionCode(this);
        LogUtil.error("AppVersion---" + versionCode);
        // The text is the resource label, one space, then the version name; a name of 1.2 shows
        // the label followed by " 1.2".
        msoftware_versions.setText(getResources().getText(R.string.about_software_versions) + " " + MyApplication.getInstance().getVersionName(this));

    }
    /**
     * Returns true at the first entry from getAllNetworkInfo whose state is CONNECTED. A missing
     * manager, a null array or an empty array all give false, and entries that are only connecting
     * or disconnected do not count.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        if (mgr == null) {
            return false;
        }
        NetworkInfo[] info = mgr.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;

    }
    /**
     * Must run after init, because it attaches listeners to the views that init found.
     */
    public void setListener() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mxk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check runs on each click rather than once at start, so a connection made
                // after the screen opened is seen.
                if (isNetworkAvailable(AboutNewActivity.this)){
                    startActivity(new Intent(AboutNewActivity.this,AdviceXkActivity.class));
                }else{
                    Toast.makeText(AboutNewActivity.this, R.string.about_network,Toast.LENGTH_SHORT).show();
                }
            }
        });

        mys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNetworkAvailable(AboutNewActivity.this)){
                    startActivity(new Intent(AboutNewActivity.this,AdviceYsActivity.class));
                }else{
                    Toast.makeText(AboutNewActivity.this, R.string.about_network,Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
