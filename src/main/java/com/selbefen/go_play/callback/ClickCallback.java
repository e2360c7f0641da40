/*
 * Callback that reports which item position was clicked, as an int.
 */
package com.selbefen.go_play.callback;

/**
 * 点击对应的item
 */
public interface ClickCallback {
    void click(int position);
}
