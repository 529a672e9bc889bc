/*
 * Lazily builds one Volley RequestQueue on the first getInstance and hands that same queue to
 * every later caller. Tests set instance back to null to get a fresh queue.
 */
package network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestQueueFactory {

    public static RequestQueueFactory instance;

    public RequestQueue requestQueue;

    public RequestQueueFactory(Context context) {
        // The application context is used so the long-lived queue does not keep hold of whichever
        // activity asked first.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static RequestQueueFactory getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueFactory(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
