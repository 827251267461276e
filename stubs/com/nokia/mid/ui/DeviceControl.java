package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (no registry serves that API): there is no device
 * here, so vibration and lights change nothing.
 */
public class DeviceControl {

    /**
     * On a phone, Nokia's DeviceControl vibrates and sets lights; here nothing happens.
     */
    public static void startVibra(int frequency, long duration) {
    }

    public static void setLights(int light, int level) {
    }
}
