/*
 * Inflates the films screen and wires its two entries to separate activities: the picture entry
 * starts FilmsVideoActivity and the audio entry starts FilmsAudioActivity, each with a plain
 * intent that carries no extras.
 */
package com.selbefen.go_play.clips;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.FilmsAudioActivity;
import com.selbefen.go_play.activity.FilmsVideoActivity;
import com.selbefen.go_play.activity.core.BaseFragment;

/**
 * 底层影片主界面
 * {@link MaterialVideoFragment}
 */
public class FilmsFragment extends BaseFragment {
    @Override
    public View getRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.filmsfragment_layout, container, false);
    }

    /**
     * The layout must contain both FilmsFragment_pic and FilmsFragment_audio, because each lookup
     * result is used without a null check.
     */
    @Override
    public void init(View rootView) {
        //视频
        rootView.findViewById(R.id.FilmsFragment_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FilmsVideoActivity.class));
            }
        });
        //声音
        rootView.findViewById(R.id.FilmsFragment_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FilmsAudioActivity.class));
            }
        });
    }

}
