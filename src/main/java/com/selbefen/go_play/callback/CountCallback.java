/*
 * Callback that hands a single integer count to whoever registered it.
 */
package com.selbefen.go_play.callback;

/**
 * 传递数量的回调
 */
public interface CountCallback {
    void onCount(int count);
}
