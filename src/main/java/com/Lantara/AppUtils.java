/*
 * Stateless static helpers that the screens share. today() and daysSince() use the same yyyyMMdd
 * day string, so dates saved by one can be read by the other. encrypt() and decrypt() work as a
 * pair: both build the key from the same string through keyOf, and decrypt expects the IV-first
 * layout that encrypt writes. The cookie and login helpers read and write PrefsStore.
 * adjustForQuietHours is driven only by the QUIET_START and QUIET_END constants.
 */
package com.Lantara;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the screens: app and device facts, dates, colours, URLs, the saved API
 * cookie, the stored password's encryption and notifications.
 */
public class AppUtils {
    // Night hours (21:00 to 08:00) in which ps_etiquette holds messages back.
    private static final int QUIET_START = 21, QUIET_END = 8;

    /**
     * Returns the manifest versionName of this package, or "" when the package manager can't find
     * it.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getLanguage(Context context) {
        // The context is not read; the answer is the default locale's language code, such as "en".
        return Locale.getDefault().getLanguage();
    }

    // yyyyMMdd, e.g. "20261216"
    public static String today() {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    // Whole days from a today() date until now; a date that can't be read counts as long ago.
    public static int daysSince(String date) {
        try {
            // Both ends are parsed from day strings, so the hours drop out: "20261214" with a
            // today() of "20261216" gives 2. Integer.MAX_VALUE makes any "older than N days" test
            // pass.
            Date then = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(date);
            Date now = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(today());
            return (int) ((now.getTime() - then.getTime()) / (24L * 60 * 60 * 1000));
        } catch (ParseException e) {
            return Integer.MAX_VALUE;
        }
    }

    // True when newValue is later than oldValue: versions ("1.2.10") are compared part by part,
    // dates ("20261201090000") as numbers.
    public static boolean isNewer(String oldValue, String newValue) {
        // Any run of non-digits splits, so "v1.2" gives an empty first part, which counts as 0
        // below.
        String[] oldParts = oldValue.split("[^0-9]+"), newParts = newValue.split("[^0-9]+");
        // A part that is missing or empty counts as 0, so "1.2" and "1.2.0" are equal and give
        // false. The first part that differs decides: old "1.2.9" and new "1.2.10" differ at 9
        // against 10, so the result is true.
        for (int i = 0; i < Math.max(oldParts.length, newParts.length); i++) {
            long o = i < oldParts.length && !oldParts[i].equals("") ? Long.parseLong(oldParts[i]) : 0;
            long n = i < newParts.length && !newParts[i].equals("") ? Long.parseLong(newParts[i]) : 0;
            if (n != o)
                return n > o;
        }
        return false;
    }

    // "#rrggbb" darker than middle grey; a value that is not a colour ("default") counts as light.
    public static boolean isDarkColor(String color) {
        try {
            int c = Color.parseColor(color);
            // Weighted brightness out of 1000: "#808080" gives 128 and counts as light, while
            // "#7f7f7f" gives 127 and counts as dark. parseColor throws on names it doesn't know,
            // and that is caught.
            return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 < 128;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static int dpToPx(Context context, float dp) {
        // Scales by the display density and the cast truncates: 50dp at density 2.625 is 131.25,
        // which becomes 131.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static boolean isTablet(Context context) {
        // Both the large and the xlarge size classes count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // The host of a URL, e.g. "shop.example" for "https://shop.example/a?b=1".
    public static String getDomain(String url) {
        // Uri.getHost gives null for a URL without a host, such as a relative path, and that
        // becomes "".
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    public static String getDefaultHomeUrl(Context context) {
        return context.getString(R.string.home_url);
    }

    public static String getQueryParam(String url, String name) {
        // A missing parameter comes back as "" rather than null, so callers can pass it straight
        // on, as the roulette link does.
        String value = Uri.parse(url).getQueryParameter(name);
        return value == null ? "" : value;
    }

    public static String urlEncode(String text) {
        try {
            // Form encoding, so a space becomes "+". UTF-8 is always supported, so the fallback
            // that returns the text unchanged is not reached in practice.
            return URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    private static SecretKeySpec keyOf(String key) throws Exception {
        // The key is the first 16 bytes of the SHA-256 of the UTF-8 string, which makes it
        // AES-128. The same string always yields the same key, and decrypt relies on this.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    // AES with a key made from the server's login_key; the random IV leads the Base64 text.
    public static String encrypt(String text, String key) throws Exception {
        // A fresh IV on every call makes the same text encrypt differently each time. A 10-byte
        // text pads to 16 bytes, so the output is 32 bytes, or 44 Base64 characters.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyOf(key), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String text, String key) throws Exception {
        // Reverses encrypt: the first 16 bytes are the IV and the rest is the cipher text. Input
        // shorter than 16 bytes throws while the IV is built, and a wrong key may throw in
        // doFinal.
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    // The API cookie (the last Set-Cookie answer), sent back as Cookie by the API requests.
    public static void saveCookie(Context context, String name, String value) {
        // A null value leaves the stored cookie as it was, so an answer without Set-Cookie doesn't
        // erase it.
        if (value != null)
            PrefsStore.putString(context, name, value);
    }

    public static String getCookie(Context context, String name) {
        return PrefsStore.getString(context, name, "");
    }

    // A cookie "expires" date that many seconds from now.
    public static String getCookieExpiry(int seconds) {
        // The cookie date format is fixed to GMT and the US locale, so day and month names are
        // always English.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // seconds * 1000L is computed as a long; an int product would overflow beyond about 24.8
        // days. For example, 3600 gives the time one hour from now.
        return format.format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    // The launcher icon's number, by the badge broadcast that launchers listen for.
    public static void setBadgeCount(Context context, int count) {
        // The extras name this package and MainActivity as the icon's owner. A launcher that
        // doesn't listen for this broadcast simply ignores it.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", MainActivity.class.getName());
        context.sendBroadcast(intent);
    }

    public static void cancelNotification(Context context, int id) {
        // The id must be the one the notification was posted with.
        NotificationManagerCompat.from(context).cancel(id);
    }

    public static boolean isNotificationEnabled(Context context, String channelId) {
        // The app-wide switch is checked first; it alone decides below Android O, which has no
        // channels.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled())
            return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return true;
        NotificationChannel channel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channelId);
        // A channel not yet created counts as enabled; only a channel blocked at IMPORTANCE_NONE
        // counts as off.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    // Moves a time that falls in the night hours to the next QUIET_END o'clock.
    public static long adjustForQuietHours(long millis) {
        // Uses the device's local time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // From 08:00 to 20:59 the time is kept as it is, e.g. 12:30.
        if (hour >= QUIET_END && hour < QUIET_START)
            return millis;
        // From 21:00 to 23:59 the time moves to 08:00 the next day (22:30 becomes 08:00 tomorrow).
        // From 00:00 to 07:59 it moves to 08:00 the same day (03:15 becomes 08:00).
        if (hour >= QUIET_START)
            cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, QUIET_END);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    // Follows the device's auto-rotate setting when rotation is allowed, else portrait.
    public static void refreshRotation(Activity activity) {
        // If the setting can't be read it counts as 0, so the screen stays portrait even when
        // allowRotation is true.
        boolean autoRotate = Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        activity.setRequestedOrientation(AppConfig.allowRotation && autoRotate ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static boolean isAutoLogin(Context context) {
        // Reads the "auto_login" flag, which is false until something stores it.
        return PrefsStore.getBoolean(context, "auto_login", false);
    }
}
