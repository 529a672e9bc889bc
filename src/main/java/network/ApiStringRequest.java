/*
 * Volley request object. It keeps the map it was built with and returns it from getParams, which
 * Volley calls to encode the form body of the POST.
 */
package network;

import java.util.Map;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/** A form POST of the given parameters whose response body reaches the listener as a String. */
public class ApiStringRequest extends StringRequest {

    public Map<String, String> parameters;

    public ApiStringRequest(String url, Map<String, String> parameters,
                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        // The map is stored by reference, not copied, so changes made to it before Volley reads it
        // end up in the body.
        this.parameters = parameters;
    }

    @Override
    protected Map<String, String> getParams() {
        return parameters;
    }
}
