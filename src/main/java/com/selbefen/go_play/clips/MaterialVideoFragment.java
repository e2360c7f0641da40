/*
 * Inflates the material screen and binds its picture entry to MaterialVideoActivity and its audio
 * entry to MaterialAudioActivity, reusing the same view ids that FilmsFragment binds to its own
 * film activities.
 */
package com.selbefen.go_play.clips;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.MaterialAudioActivity;
import com.selbefen.go_play.activity.MaterialVideoActivity;
import com.selbefen.go_play.activity.core.BaseFragment;

/**
 * 素材主界面
 * {@link FilmsFragment}
 */
public class MaterialVideoFragment extends BaseFragment {

    @Override
    public View getRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.materialvideofragment_layout, container, false);
    }

    /**
     * The material layout must define both FilmsFragment_* ids, because each lookup result is used
     * without a null check.
     */
    @Override
    public void init(View rootView) {
        rootView.findViewById(R.id.FilmsFragment_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MaterialVideoActivity.class));
            }
        });
        rootView.findViewById(R.id.FilmsFragment_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MaterialAudioActivity.class));
            }
        });
    }

}
