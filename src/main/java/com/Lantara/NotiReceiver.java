/*
 * onReceive routes by msg_type. app_report and a MAI alarm without a message each post to the app
 * log endpoint through postAppLog and return, while any intent with a non-empty msg is shown.
 * fetchMaiMessage feeds the server's answer back into onReceive as a new MAI intent, so a fetched
 * message takes the same display path as an alarm that carried one. That path checks three cases
 * in order: the popup activity plus the banner service when popup is Y, the message activity when
 * the app is visible, and otherwise a notification whose tap starts MainActivity with the link as
 * openurl.
 */
package com.Lantara;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * MainActivity's alarms: app_report sends the daily app report; MAI asks the app API for the
 * device's message; a message alarm (retarget, popbanner, MAI) becomes the push popup and banner
 * service (popup Y), the message dialog while the app is in front, or else a notification that
 * opens the app on the message's link.
 */
public class NotiReceiver extends BroadcastReceiver {
    // One message notification at a time: a newer message replaces the last.
    private static final int MESSAGE_NOTI_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        String msgType = intent.getStringExtra("msg_type");
        if ("app_report".equals(msgType)) {
            sendAppReport(context);
            return;
        }

        String msg = intent.getStringExtra("msg");
        // The MAI alarm carries no message: the app API gives this device's message, shown as below.
        if ("MAI".equals(msgType) && msg == null) {
            fetchMaiMessage(context);
            return;
        }
        // A MAI answer without a message stops here, since optString gives "" for a missing key.
        if (msg == null || msg.equals("")) {
            Log.d("NotiReceiver", "no message for " + msgType);
            return;
        }
        String title = intent.getStringExtra("title");
        String shortCut = intent.getStringExtra("short_cut");
        String imgUrl = intent.getStringExtra("image_url");
        String textColor = intent.getStringExtra("text_color");
        String msgIdx = intent.getStringExtra("msg_idx");

        // popup must be exactly "Y"; any other or missing value falls through to the visibility
        // check.
        if ("Y".equals(intent.getStringExtra("popup"))) {
            Intent popup = new Intent(context, PushPopupActivity.class);
            popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            popup.putExtra("msg", msg);
            popup.putExtra("openurl", shortCut);
            popup.putExtra("imgurl", imgUrl);
            popup.putExtra("openType", msgType);
            popup.putExtra("textColor", textColor);
            popup.putExtra("pushCheckIdx", msgIdx);
            context.startActivity(popup);

            // putExtras(popup) copies all of the popup intent's extras, so the service gets the
            // same message fields. From Android O on, starting it from the background requires
            // startForegroundService, after which the service has to call startForeground
            // promptly.
            Intent banner = new Intent(context, PushBannerService.class).putExtras(popup);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(banner);
            else
                context.startService(banner);
        } else if (ByappsApplication.appVisible) {
            // The keys here are spelled imgUrl and openUrl, unlike the popup's imgurl and openurl,
            // so the two extra sets are not interchangeable.
            Intent show = new Intent(context, ShowMSGActivity.class);
            show.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            show.putExtra("msg", msg);
            show.putExtra("imgUrl", imgUrl);
            show.putExtra("openUrl", shortCut);
            show.putExtra("openType", msgType);
            show.putExtra("pushCheckIdx", msgIdx);
            context.startActivity(show);
        } else {
            Intent open = new Intent(context, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            open.putExtra("openurl", shortCut);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras. Together with the fixed notification id, this means the tap always opens the
            // newest message's link.
            PendingIntent pending = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.noti_min_style);
            contentView.setTextViewText(R.id.push_title, title);
            contentView.setTextViewText(R.id.push_message, msg);
            // On Android O and later, the "message" channel must already exist or the notification
            // is not shown.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "message")
                    .setSmallIcon(R.drawable.ic_alert)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setCustomContentView(contentView)
                    .setContentIntent(pending)
                    .setAutoCancel(true);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(MESSAGE_NOTI_ID, builder.build());
        }
    }

    // Sends today's app report; reportDate keeps MainActivity from scheduling another today.
    private void sendAppReport(Context context) {
        // reportDate is stored only in the success listener, so a failed send leaves it unchanged.
        final Context appContext = context.getApplicationContext();
        postAppLog(appContext, "app_report", new Response.Listener<String>() {
            @Override
            public void onResponse(String r) {
                Log.d("app_report", r);
                PrefsStore.putString(appContext, "reportDate", AppUtils.today());
            }
        });
    }

    // Asks for this device's MAI message ({"result":[{msg, link, img, popup}]}) and shows it as a
    // message alarm; an empty message shows nothing.
    private void fetchMaiMessage(Context context) {
        final Context appContext = context.getApplicationContext();
        postAppLog(appContext, "mai", new Response.Listener<String>() {
            @Override
            public void onResponse(String r) {
                try {
                    // A missing or empty result array throws JSONException and is only logged. An
                    // entry with missing fields gives empty strings through optString.
                    JSONObject answer = new JSONObject(r).getJSONArray("result").getJSONObject(0);
                    // msg is always non-null here, even if empty, so this call can never route
                    // back into fetchMaiMessage. text_color and msg_idx are not set, so they reach
                    // the display path as null.
                    onReceive(appContext, new Intent(appContext, NotiReceiver.class).putExtra("msg_type", "MAI")
                            .putExtra("title", appContext.getString(R.string.app_name)).putExtra("msg", answer.optString("msg"))
                            .putExtra("short_cut", answer.optString("link")).putExtra("image_url", answer.optString("img"))
                            .putExtra("popup", answer.optString("popup")));
                } catch (JSONException e) {
                    Log.d("NotiReceiver", "bad MAI answer: " + r);
                }
            }
        });
    }

    // Posts op to the app API's app_log with this device's ids; the answer goes to listener.
    private void postAppLog(Context appContext, final String op, Response.Listener<String> listener) {
        final String appUid = PrefsStore.getString(appContext, "app_uid", "");
        final String lang = AppUtils.getLanguage(appContext);
        final String ver = AppUtils.getAppVersion(appContext);

        StringRequest stringRequest = new StringRequest(
                1, "https://api.appmaker.example/API5.5/app_log.php", listener,
                new Response.ErrorListener() {
                    // Errors are dropped silently. For app_report this leaves reportDate
                    // untouched, and for MAI nothing is shown.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Unlike LockHelper's requests, this one sends no cookie and adds app_ver to the
                // common fields.
                params.put("op", op);
                params.put("app_id", "sampleshop");
                params.put("app_uid", appUid);
                params.put("app_os", "android");
                params.put("app_lang", lang);
                params.put("app_ver", ver);
                return params;
            }
        };

        RequestQueues.getInstance(appContext).getRequestQueue().add(stringRequest);
    }
}
