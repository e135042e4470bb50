/*
 * Both public calls build a parameter map for their op and hand it to post. post adds the app id,
 * device uid, OS and language, and sends the map as a form POST on the shared Volley queue. It
 * also carries the session cookie: each response's Set-Cookie is saved, and the stored cookie goes
 * out with the next request. Failures are only logged, so callers get no signal of them.
 * fetchLockData writes prefs only when the first result entry has code 1, while recordAction
 * ignores the answer.
 */
package com.Lantara;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The lock screen's server calls: fetching its banners and items into the prefs that
 * LockScreenActivity reads, and recording the user's unlock/link actions.
 */
public class LockHelper {
    private static final String LOCK_API = "https://api.appmaker.example/API5.5/app_lockscreen.php";

    // Stores lockjson, lockjson_item, lock_limit, sync_time (hours) and lock_update (epoch seconds).
    public static void fetchLockData(Context context) {
        // The listener runs after the request finishes, so it holds the application context rather
        // than the caller's.
        final Context appContext = context.getApplicationContext();
        Map<String, String> params = new HashMap<>();
        params.put("op", "list");

        post(appContext, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("fetchLockData>>", response);
                try {
                    // The response must have the shape {"result":[{code, banner, items, ...}]}. A
                    // missing array or key throws JSONException, and then nothing is stored.
                    JSONObject result = new JSONObject(response).getJSONArray("result").getJSONObject(0);
                    if (!result.getString("code").equals("1"))
                        return;

                    // banner and items are each wrapped in a new object, so lockjson holds
                    // {"banner":[...]} and lockjson_item holds {"items":[...]}.
                    PrefsStore.putString(appContext, "lockjson", new JSONObject().put("banner", result.getJSONArray("banner")).toString());
                    PrefsStore.putString(appContext, "lockjson_item", new JSONObject().put("items", result.getJSONArray("items")).toString());
                    // A missing lock_limit becomes 0 and a missing sync_time becomes "3".
                    // lock_update is whole epoch seconds, so for example 5999 ms would store "5".
                    PrefsStore.putInt(appContext, "lock_limit", result.optInt("lock_limit", 0));
                    PrefsStore.putString(appContext, "sync_time", result.optString("sync_time", "3"));
                    PrefsStore.putString(appContext, "lock_update", String.valueOf(System.currentTimeMillis() / 1000));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // action is "unlock" or "link"; idx and pt name the page it was done on.
    public static void recordAction(Context context, String action, String idx, String pt) {
        Map<String, String> params = new HashMap<>();
        params.put("op", "action");
        params.put("action", action);
        params.put("idx", idx);
        params.put("pt", pt);

        post(context.getApplicationContext(), params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("recordAction>>", response);
            }
        });
    }

    private static void post(final Context appContext, final Map<String, String> opParams, Response.Listener<String> listener) {
        final String appUid = PrefsStore.getString(appContext, "app_uid", "");
        final String lang = AppUtils.getLanguage(appContext);

        // Method 1 is Volley's POST, so getParams is sent as the form body.
        StringRequest stringRequest = new StringRequest(
                1, LOCK_API, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d("LockHelper>>", "request failed: " + volleyError);
                    }
                }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Each response's Set-Cookie replaces the stored cookie. The value is passed to
                // saveCookie even when the header is absent and the value is null.
                String cookie = response.headers.get("Set-Cookie");
                AppUtils.saveCookie(appContext, "cookie", cookie);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                // The Cookie header is added only after a cookie has been stored, so the first
                // request goes without one.
                if (!AppUtils.getCookie(appContext, "cookie").equals(""))
                    params.put("Cookie", AppUtils.getCookie(appContext, "cookie"));
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                // The op parameters are copied first, so a common field added below overwrites an
                // op key with the same name.
                Map<String, String> params = new HashMap<>(opParams);
                params.put("app_id", "sampleshop");
                params.put("app_uid", appUid);
                params.put("app_os", "android");
                params.put("app_lang", lang);
                return params;
            }
        };

        RequestQueues.getInstance(appContext).getRequestQueue().add(stringRequest);
    }
}
