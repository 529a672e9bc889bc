/*
 * Sends login parameters through the shared Volley queue and reads a JSON object reply carrying
 * statuscode and status. On "SUCCESS" it stores the returned apiToken in SessionStore under the
 * "login" state before telling the listener. A "FAILED" reply is passed on as is, empty replies
 * give "ELSE", and parse errors give "ERROR" with the exception text. sendLogin must set the
 * listener before the request completes, because both callbacks read that field.
 */
package app.remote;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import network.ApiStringRequest;
import network.RequestQueueFactory;
import session.SessionStore;
import p6.g_2;
import callback.ResultListener;

import static config.AppConstants.DEBUG;
import static config.AppConstants.MSG_DEFAULT;
import static config.AppConstants.MSG_NOT_FOUND;
import static config.AppConstants.MSG_SERVER_ERROR;
import static config.AppConstants.MSG_TIMEOUT;
import static config.AppConstants.MSG_UNAVAILABLE;

public class LoginRequester implements Response.Listener<String>,
        Response.ErrorListener {

    /**
     * Created on demand by getInstance, which also creates sessionStore. onResponse uses
     * sessionStore, so the instance should come from there.
     */
    public static LoginRequester instance;
    public static SessionStore sessionStore;

    public RequestQueue requestQueue;
    public Context context;

    /**
     * Set by sendLogin and read by both callbacks. A later sendLogin redirects replies to any
     * earlier request.
     */
    public ResultListener listener;

    public static final String TAG = "LoginRequester";

    public String requestDescription = "blank";


    public LoginRequester(Context context) {
        this.context = context;
        requestQueue = RequestQueueFactory.getInstance(context).getRequestQueue();
    }

    public static LoginRequester getInstance(Context context) {
        if (instance == null) {
            instance = new LoginRequester(context);
            sessionStore = new SessionStore(context);
        }
        return instance;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            // HTTP failures are reduced to "ERROR" plus one of five fixed messages, keyed only on
            // the status code.
            if (error.networkResponse != null && error.networkResponse.data != null) {
                switch (error.networkResponse.statusCode){
                    case 404:
                        listener.onResult("ERROR", MSG_NOT_FOUND);
                        break;
                    case 500:
                        listener.onResult("ERROR", MSG_SERVER_ERROR);
                        break;
                    case 503:
                        listener.onResult("ERROR", MSG_UNAVAILABLE);
                        break;
                    case 504:
                        listener.onResult("ERROR", MSG_TIMEOUT);
                        break;
                    default:
                        listener.onResult("ERROR", MSG_DEFAULT);
                        break;
                }
                if(DEBUG) Log.e(TAG, "onErrorResponse  :: " + error.getMessage());
            } else {
                listener.onResult("ERROR", MSG_DEFAULT);
            }
        }catch (Exception e){
            e.printStackTrace();
            listener.onResult("ERROR", MSG_DEFAULT);
        }
        // The report is the URL plus the VolleyError text, sent once per failure after the
        // listener call.
        g_2.a().d(new Exception(requestDescription+" "+error.toString()));
    }

    @Override
    public void onResponse(String response) {
        String statusCode, message;
        try {


            // "null", "" and "[]" are treated as no answer at all. Anything else must parse as a
            // JSON object, or the catch reports "ERROR".
            if (!(response.equals("null") || response.equals("") || response.equals("[]"))) {
                JSONObject jsonObject = new JSONObject(response);

                // Both keys are required. A reply lacking "status" throws even when statuscode is
                // "SUCCESS".
                statusCode = jsonObject.getString("statuscode");
                message = jsonObject.getString("status");
                if(statusCode.equals("SUCCESS")){
                    String apiToken = jsonObject.getString("apiToken");
                    // Keeps the existing session key while replacing the token and marking the
                    // session "login". The listener is called only after the write.
                    sessionStore.saveSession("login", apiToken, sessionStore.getSessionKey());
                    listener.onResult(statusCode,message);
                } else if(statusCode.equals("FAILED")){
                    listener.onResult(statusCode,message);
                }
            }else {
                listener.onResult("ELSE","Server not Responding!");
            }
        } catch (Exception e) {
            g_2.a().d(new Exception(requestDescription +" "+response));
            // The listener receives the exception's toString(), not a fixed message as in the
            // other requesters.
            listener.onResult("ERROR",e.toString());
            if(DEBUG)Log.e(TAG,e.toString());
        }

        // Logged for every reply, including ones that ended in the catch.
        if(DEBUG) Log.e(TAG,"Response  :: "+response);
    }

    public void sendLogin(ResultListener listener, final String url, final Map<String, String> parameters){
        this.listener = listener;
        Request<String> request = new ApiStringRequest(url, parameters, this, this);
        if(DEBUG) Log.e(TAG, url+parameters);
        requestDescription = url;
        // 5 minutes, no retries. The login is submitted once, and a timeout surfaces only through
        // onErrorResponse.
        int socketTimeout = 300000;//5 minutes
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0f);
        request.setRetryPolicy(policy);
        requestQueue.add(request);
    }
}
