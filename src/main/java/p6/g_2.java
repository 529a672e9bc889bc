/*
 * Lazily created single instance whose d method writes a throwable to the error log under the tag
 * "g_2", with its stack trace.
 */
package p6;

import android.util.Log;

/** Records the failures of requests in the Android log. */
public class g_2 {

    public static g_2 instance;

    public static g_2 a() {
        if (instance == null) {
            instance = new g_2();
        }
        return instance;
    }

    public void d(Throwable throwable) {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        Log.e("g_2", String.valueOf(throwable.getMessage()), throwable);
    }
}
