/*
 * Holds one shared, mutable play position that starts at -1.
 */
package com.selbefen.go_play.constants;

public class DeviceState {
    public static int playPosition = -1;
}
