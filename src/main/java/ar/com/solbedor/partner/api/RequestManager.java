/*
 * Holds one process-wide Volley request queue and builds JSON requests that carry caller-supplied
 * headers. Callers get the shared instance through getInstance, build a request with get or
 * newRequest, then pass it to enqueue, which adds it to the lazily created queue.
 */
package ar.com.solbedor.partner.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RequestManager {
    private static RequestManager instance;
    private static Context appContext;
    private RequestQueue queue;

    /**
     * Sets appContext before getQueue because the queue is created from it; the image cache below
     * is an LruCache capped at 20 bitmaps by entry count.
     */
    private RequestManager(Context context) {
        appContext = context;
        queue = getQueue();

        ImageLoader imageLoader =
                new ImageLoader(queue,
                        new ImageLoader.ImageCache() {
                            private final LruCache<String, Bitmap>
                                    cache = new LruCache<String, Bitmap>(20);

                            @Override
                            public Bitmap getBitmap(String url) {
                                return cache.get(url);
                            }

                            @Override
                            public void putBitmap(String url, Bitmap bitmap) {
                                cache.put(url, bitmap);
                            }
                        }
                        );
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context passed on
     * any later call is ignored.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public <T> void enqueue(Request<T> request) {
        getQueue().add(request);
    }

    public JsonObjectRequest get(String url, HashMap<String, String> headers, Response.Listener<JSONObject> listener, Response.ErrorListener errListener) {
        return newRequest(url, null, headers, listener, errListener);
    }

    /**
     * Volley picks GET when data is null and POST otherwise, so get always yields a GET;
     * getHeaders returns the given map as is.
     */
    public JsonObjectRequest newRequest(String url, JSONObject data, final HashMap<String, String> headers, Response.Listener<JSONObject> listener, Response.ErrorListener errListener) {
        return
                new JsonObjectRequest(
                        url,
                        data,
                        listener,
                        errListener
                ) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return headers;
                    }
                };
    }


    /**
     * Builds the queue from the application context on first use and reuses it afterwards.
     */
    public RequestQueue getQueue() {
        if (queue == null) {
            queue = com.android.volley.toolbox.Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return queue;
    }

}
