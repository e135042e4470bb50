/*
 * getInstance builds the queue and image loader together on first use, and rebuilds both when
 * called with a different application context. All callers therefore share one queue. The queue's
 * HurlStack rewrites each URL just before the request is opened, so AppConfig.apiServer is read
 * per request and a change to it applies to later requests. The image loader runs on the same
 * queue with a small in-memory cache.
 */
package com.Lantara;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.Arrays;
import java.util.List;

/**
 * The app's one Volley queue and image loader. When AppConfig.apiServer is set, requests to the
 * app's API hosts go to that server instead, with the same path and query.
 */
public class RequestQueues {
    private static final List<String> API_HOSTS = Arrays.asList("api.appmaker.example", "api.appservice.example", "login2.cafe24ssl.com");
    private static RequestQueues instance;
    private final Context appContext;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private RequestQueues(Context context) {
        appContext = context.getApplicationContext();
        requestQueue = Volley.newRequestQueue(appContext, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                Uri uri = Uri.parse(url);
                if (AppConfig.apiServer.equals("") || !API_HOSTS.contains(uri.getHost()))
                    return url;
                // Example: a request to one of the listed hosts with path /API5.5/app_log.php and
                // query a=1 becomes apiServer followed by /API5.5/app_log.php?a=1. Scheme, host
                // and port are replaced, and any fragment is dropped. URLs for any other host pass
                // through unchanged.
                return AppConfig.apiServer + uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
            }
        }));
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so the cache counts entries rather than bytes: it holds at
            // most 20 bitmaps and evicts the least recently used.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized RequestQueues getInstance(Context context) {
        // Rebuilding replaces both the queue and the image loader, so holders of the old instance
        // keep using the old queue.
        if (instance == null || instance.appContext != context.getApplicationContext())
            instance = new RequestQueues(context);
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
