/*
 * Base fragment that builds its view once and reuses it. onCreateView inflates through getRootView
 * and runs init only the first time; later calls return the cached view after detaching it from
 * its old parent.
 */
package com.selbefen.go_play.activity.core;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment基类
 */

public abstract class BaseFragment extends Fragment {
    private View rootView;

    public abstract View getRootView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState);

    public abstract void init(View view);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = getRootView(inflater, container, savedInstanceState);
            init(rootView);
        } else {
            // Clears every child of the old parent, not only rootView, so the cached view can be
            // attached to the new container.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeAllViewsInLayout();
            }
        }
        return rootView;
    }

}
