/*
 * Hosts the video clip editing screen as a single VideoClipsFragment built from the "videoInfo"
 * and "recordInfo" Serializable extras. onCreate registers the activity with ActivityStack, reads
 * the extras, runs the promotion check and then installs the fragment in R.id.fragment_container.
 * onDestroy removes the activity from the stack, and the back key clears AppConfig.enabled before
 * finishing.
 */
package com.selbefen.go_play.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.selbefen.go_play.R;
import com.selbefen.go_play.bean.VideoDetailsBean;
import com.selbefen.go_play.bean.VideoGridItem;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.clips.VideoClipsFragment;
import com.selbefen.go_play.constants.AppConfig;
import com.selbefen.go_play.util.ActivityStack;
import com.selbefen.go_play.util.PromotionChecker;

/**
 * 作用：视频剪辑界面的父控件
 */

public class VideoClipsActivity extends FragmentActivity {



    /**
     * Null when the launching intent has no extras or lacks the "videoInfo" key.
     */
    private VideoDetailsBean mVideoDetailsBean;
    private VideoGridItem.RecordInfoEntity mRecordInfoBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.addActivity(this);
        setContentView(R.layout.activity_video_clips);
        findViews();
        initGetData();
        setListener();
        PromotionChecker.checkPromotion(this);
        init();
    }

    private void findViews() {

    }

    /**
     * 获取传值
     */
    private void initGetData() {
        // Without extras, both beans stay null and reach the fragment as null.
        if (getIntent().getExtras() != null) {
            mVideoDetailsBean = (VideoDetailsBean) getIntent().getExtras().getSerializable("videoInfo");
            mRecordInfoBean= (VideoGridItem.RecordInfoEntity) getIntent().getExtras().getSerializable("recordInfo");
        }
    }


    private VideoClipsFragment mVideoClipsFragment;

    /**
     * 作用：初始化
     */
    private void init() {
        // The fragment replaces whatever R.id.fragment_container holds on every onCreate(), so a
        // fragment restored after recreation is not stacked under it. newInstance()
        // receives whatever initGetData() read, so initGetData() must run first.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The field starts null in each new instance and init runs only from onCreate, so a new
        // fragment is built on every onCreate.
        if (mVideoClipsFragment == null) {
            mVideoClipsFragment = VideoClipsFragment.newInstance(mVideoDetailsBean,mRecordInfoBean);
        }
        fragmentTransaction.replace(R.id.fragment_container, mVideoClipsFragment);
        fragmentTransaction.commit();
    }

    private void setListener() {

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
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with ActivityStack.addActivity in onCreate.
        ActivityStack.removeActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // AppConfig.enabled is cleared before finishing, and returning false reports the back
            // key as not consumed.
            AppConfig.enabled = false;
            this.finish();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
