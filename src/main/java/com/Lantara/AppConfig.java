package com.Lantara;

/**
 * Build-time switches of the app.
 */
public class AppConfig {
    // Lets the screens follow the device rotation; portrait only when false.
    public static boolean allowRotation = false;
    // Warns and closes on a rooted device.
    public static boolean rootCheckEnabled = false;
    // Default of the bottom menu's show/hide animation until the server sets bottom_menu_ani.
    public static boolean bottomMenuAnimation = false;
    // Default of the home shortcut request until the server sets addshortcut.
    public static boolean addShortcut = true;
    // Asks for a new push token once the stored one is 14 days old.
    public static boolean refreshPushToken = false;
    // Base URL (e.g. "http://127.0.0.1:8080") that the app's API hosts are sent to instead of
    // their own addresses. Empty on a device; a local run or a test points it at the stub server.
    public static String apiServer = "";
}
