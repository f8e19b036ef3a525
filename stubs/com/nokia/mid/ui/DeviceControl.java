package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's UI API DeviceControl, which is not served for this host: the phone's
 * lights are not there, so each call is only shown on the console.
 */
public class DeviceControl {
    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }
}
