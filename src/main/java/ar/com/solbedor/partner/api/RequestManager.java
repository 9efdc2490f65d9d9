package ar.com.solbedor.partner.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import c.b.b.n;
import c.b.b.o;
import c.b.b.p;
import c.b.b.w.k;
import c.b.b.w.l;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Process-wide singleton owning the single request queue.
 */
public class RequestManager {
    private static RequestManager instance;
    private static Context appContext;
    private o queue;

    private RequestManager(Context context) {
        // Only the first caller's context is kept. The queue itself is built from its application
        // context.
        appContext = context;
        queue = getQueue();

        k imageLoader =
                new k(queue,
                        new k.a_2() {
                            // LruCache with the default size counts entries, so this keeps at most
                            // 20 bitmaps.
                            private final LruCache<String, Bitmap>
                                    cache = new LruCache<String, Bitmap>(20);
                        }
                        );
    }

    /**
     * Synchronized so concurrent first calls create one instance; later context arguments are
     * ignored.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public <T> void enqueue(n<T> request) {
        getQueue().a(request);
    }

    public l get(String url, HashMap<String, String> headers, p.b_2<JSONObject> listener, p.a_2 errListener) {
        // A null body is passed through unchanged.
        return newRequest(url, null, headers, listener, errListener);
    }

    public l newRequest(String url, JSONObject data, final HashMap<String, String> headers, p.b_2<JSONObject> listener, p.a_2 errListener) {
        return
                new l(
                        url,
                        data,
                        listener,
                        errListener
                ) {
                    @Override
                    public Map<String, String> s() {
                        // Returns the caller's map itself, so later changes to it affect the
                        // request.
                        return headers;
                    }
                };
    }


    public o getQueue() {
        // Created lazily, since getQueue can run before the constructor has assigned queue.
        if (queue == null) {
            queue = c.b.b.w.o.a(appContext.getApplicationContext());
        }
        return queue;
    }

}
