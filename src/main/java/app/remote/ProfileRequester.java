/*
 * Requests the user's profile through the shared Volley queue and, based on the reply's
 * statuscode, stores the account's balances, feature switches, identity fields, last recharge and
 * notices. fetchProfile records the listener, the credentials and a login or logout action on the
 * shared instance, then queues the request. onResponse reads those fields back when it calls
 * saveProfile, so they must belong to the request in flight. SUCCESS and LOGINOTP replies are
 * parsed the same way but accepted only for opposite otpstatus values. LOGINOTP saves "logout" and
 * "0" where SUCCESS saves the action and apiToken. Every other outcome reaches the listener as
 * FAILED, ELSE or ERROR.
 */
package app.remote;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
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
import state.AppState;
import callback.ResultListener;
import model.Notice;

import static config.AppConstants.DEBUG;
import static config.AppConstants.HEADER_NAME;
import static config.AppConstants.HEADER_VALUE;
import static config.AppConstants.MSG_DEFAULT;
import static config.AppConstants.MSG_NOT_FOUND;
import static config.AppConstants.MSG_SERVER_ERROR;
import static config.AppConstants.MSG_TIMEOUT;
import static config.AppConstants.MSG_UNAVAILABLE;

public class ProfileRequester implements Response.Listener<String>,
        Response.ErrorListener {

    /**
     * One shared requester per process, created by getInstance together with sessionStore.
     * onResponse writes through sessionStore, so the instance must come from getInstance.
     */
    public static ProfileRequester instance;
    public static SessionStore sessionStore;

    public RequestQueue requestQueue;
    public Context context;

    /**
     * Replaced on each fetchProfile. Replies to an older request are delivered to the newest
     * listener.
     */
    public ResultListener listener;

    /**
     * Passed to saveProfile on SUCCESS. fetchProfile sets it to "login" when loginFlag is true and
     * "logout" otherwise.
     */
    public String action = "logout";
    /**
     * Copied from fetchProfile and handed to saveProfile unchanged in both accepted branches.
     */
    public String userName, password;
    /**
     * Rebuilt at the start of every reply, so notices never accumulate across calls.
     */
    public List<Notice> notices;
    /**
     * Set by fetchProfile and used here only to choose action.
     */
    public boolean loginFlag = false;

    public static final String TAG = "ProfileRequester";

    /**
     * URL of the newest request, prefixed to every report passed to g_2.a().d.
     */
    public String requestDescription = "blank";


    /**
     * Shares the app-wide Volley queue from RequestQueueFactory but does not create sessionStore.
     */
    public ProfileRequester(Context context) {
        this.context = context;
        requestQueue = RequestQueueFactory.getInstance(context).getRequestQueue();
    }

    /**
     * Not synchronized. After the first call, the context argument has no effect.
     */
    public static ProfileRequester getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileRequester(context);
            sessionStore = new SessionStore(context);
        }
        return instance;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            // Status codes are only examined when a body came back. A missing response or body
            // always gives MSG_DEFAULT.
            if (error.networkResponse != null && error.networkResponse.data != null) {
                // 404, 500, 503 and 504 each have a fixed message, and every other code shares
                // MSG_DEFAULT.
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
            // Runs again if the listener threw above, so the listener may be called twice for one
            // error.
            listener.onResult("ERROR", MSG_DEFAULT);
        }
        // Sent for every error after the listener has been notified.
        g_2.a().d(new Exception(requestDescription+" "+error.toString()));
    }

    @Override
    public void onResponse(String response) {
        String statusCode, message;
        try {
            // Created before the empty check, so the ELSE and FAILED paths leave it empty.
            notices = new ArrayList<>();

            // Exact-text check. The reply must otherwise be a single JSON object, since an array
            // reply throws at the next line and ends in the catch.
            if (!(response.equals("null") || response.equals("") || response.equals("[]"))) {
                JSONObject jsonObject = new JSONObject(response);
                statusCode = jsonObject.getString("statuscode");
                message = jsonObject.getString("status");

                // Only this branch reads apiToken and may store a live token.
                if(statusCode.equals("SUCCESS")){
                    // Every getString here throws JSONException on a missing key. One absent field
                    // therefore makes the whole reply an "ERROR" and saves nothing. Values come
                    // back as strings, so boolean flags are compared as text later.
                    String balance = jsonObject.getString("balance"),
                            dmrBalance = jsonObject.getString("dmrbalance"),
                            lastLogin = jsonObject.getString("lastlogin"),
                            lastActivity = jsonObject.getString("lastactivity"),
                            email = jsonObject.getString("email"),
                            showAd = jsonObject.getString("showad"),
                            adUnitId = jsonObject.getString("addunitid"),
                            enableMobile = jsonObject.getString("enablemobile"),
                            enableDth = jsonObject.getString("enabledth"),
                            enableDataCard = jsonObject.getString("enabledatacard"),
                            enablePostpaid = jsonObject.getString("enablepostpaid"),
                            enableElectricity = jsonObject.getString("enableelectricity"),
                            enableGas = jsonObject.getString("enablegas"),
                            enableInsurance = jsonObject.getString("enableinsurance"),
                            enableMoneyTransferImps = jsonObject.getString("enablemoneytransferimps"),
                            enableDthConnection = jsonObject.getString("enabledthconnection"),
                            enableBusBooking = jsonObject.getString("enablebusbooking"),
                            firstName = jsonObject.getString("firstname"),
                            lastName = jsonObject.getString("lastname"),
                            dob = jsonObject.getString("dob"),
                            role = jsonObject.getString("role"),
                            allowAddBalance = jsonObject.getString("allowaddbalance"),
                            allowReverseBalance = jsonObject.getString("allowreversebalance"),
                            allowRequestPayment = jsonObject.getString("allowrequestpayment"),
                            allowUpdatePaymentRequests = jsonObject.getString("allowupdatepaymentrequests"),
                            otpStatus = jsonObject.getString("otpstatus"),
                            apiToken = jsonObject.getString("apiToken");

                    // myDmrLimit is never read from the reply and is always saved as the empty
                    // string.
                    final String showBackground = jsonObject.getString("showbackground"),
                            backgroundImagePath = jsonObject.getString("backgroundimagepath"),
                            enableClareImps = jsonObject.getString("enableclareimps"),
                            separateDmrBalance = jsonObject.getString("separatedmrbalance"),
                            iconPath = jsonObject.getString("iconpath"),
                            enableMembers = jsonObject.getString("enablemembers"),
                            aadharNumber = jsonObject.getString("aadhaarnumber"),
                            panCardNumber = jsonObject.getString("pancard"),
                            gstinNumber = jsonObject.getString("gstin"),
                            isAadharVerified = jsonObject.getString("isaadharverified"),
                            isPanCardVerified = jsonObject.getString("ispancardverified"),
                            isGstinVerified = jsonObject.getString("isgstinverified"),
                            aadharFilePath = jsonObject.getString("aadhaarfilepath"),
                            panCardFilePath = jsonObject.getString("pancardfilepath"),
                            validateAadharPan = jsonObject.getString("validateaadharandpan"),
                            myDmrLimit = "",
                            showCustomerMobileInElectricity = jsonObject.getString("showcustomermobileinelectricity"),
                            enableTransservDmr = jsonObject.getString("enabletranservedmr"),
                            downlineMasterDistPackage = jsonObject.getString("downlinemasterdistpackage"),
                            downlineDistributorPackage = jsonObject.getString("downlinedistributorpackage"),
                            downlineRetailerPackage = jsonObject.getString("downlineretailerpackage"),
                            enableEkoDmr = jsonObject.getString("enableekoimps");

                    // Read for their presence as well as their values. A reply without, for
                    // example, "enablecredit" fails the whole profile load.
                    String allowCreateVendor = jsonObject.getString("allowcreatevendor"),
                            allowCreateDealer = jsonObject.getString("allowcreatedealer"),
                            allowCreateMDealer = jsonObject.getString("allowcreatemdealer"),
                            allowCreateSDealer = jsonObject.getString("allowcreatesdealer"),

                            enableInstantPayDmr = jsonObject.getString("enableinstantpaydmr"),
                            enablePg = jsonObject.getString("enablepg"),
                            pgMinAmt = jsonObject.getString("pgminamt"),
                            pgMaxAmt = jsonObject.getString("pgmaxamt"),
                            enablePgMain = jsonObject.getString("enablepgmain"),
                            enablePgDmr = jsonObject.getString("enablepgdmr"),
                            razorpayKey = jsonObject.getString("razorpay_key"),
                            razorpayKeyDmr = jsonObject.getString("razorpay_key_dmr"),
                            enableAeps = jsonObject.getString("enableaeps"),
                            enableAepsSettlement = jsonObject.getString("enableaepssettlement"),
                            enableUpiNative = jsonObject.getString("enableupinative"),
                            enableScanToPay = jsonObject.getString("enablescantopay"),
                            enableCredit = jsonObject.getString("enablecredit")
                            ;
                    JSONObject object = null;
                    // "notices" is required and must be an array. An empty array simply leaves
                    // notices empty.
                    JSONArray array = jsonObject.getJSONArray("notices");
                    for (int i = 0; i < array.length() ; i++) {
                        JSONObject noticeObject = array.getJSONObject(i);
                        Notice notice = new Notice();
                        // Each notice needs both "message" and "type". A single incomplete notice
                        // aborts the load before anything is saved.
                        notice.setMessage(noticeObject.getString("message"));
                        notice.setType(noticeObject.getString("type"));
                        notices.add(notice);
                    }


                    String providerName, mn;
                    String amt, timestamp, status;
                    // getString on a JSON null yields the text "null", which selects the defaults
                    // below. An object value yields its JSON text, which takes the else branch.
                    if (jsonObject.getString("lastrecharge").equals("null")) {
                        providerName = "";
                        mn = "";
                        // With no last recharge, the amount defaults to "0.0" and the timestamp to
                        // the text "null" rather than empty strings.
                        amt = "0.0";
                        timestamp = "null";
                        status = "";
                    } else {
                        // Reached only when lastrecharge is present and not null. All five inner
                        // keys are then required.
                        object = jsonObject.getJSONObject("lastrecharge");
                        providerName = object.getString("providername");
                        mn = object.getString("mn");
                        amt = object.getString("amt");
                        timestamp = object.getString("timestamp");
                        status = object.getString("status");
                    }

                    // SUCCESS is accepted only with otpstatus exactly "false". "true", or any
                    // other text such as "False", reports "ERROR" with the server's message and
                    // saves nothing.
                    if(otpStatus.equals("false")){
                        // The argument order must match saveProfile's parameter list exactly. All
                        // values are strings, so swapping two of them would not be caught by the
                        // compiler.
                        sessionStore.saveProfile(
                                context,
                                action,
                                userName,
                                password, balance, lastLogin, lastActivity, email, showAd, adUnitId,
                                apiToken, "hi", firstName, lastName,
                                enableMobile, enablePostpaid, enableDth, enableDataCard, enableElectricity, enableGas,
                                enableInsurance, enableMoneyTransferImps, enableDthConnection, enableBusBooking, dob, role,
                                providerName, mn, amt, timestamp, status, allowAddBalance, allowReverseBalance, allowRequestPayment, allowUpdatePaymentRequests,
                                showBackground, backgroundImagePath, enableClareImps, separateDmrBalance, dmrBalance, iconPath,
                                enableMembers, aadharNumber, panCardNumber, gstinNumber, isAadharVerified, isPanCardVerified, isGstinVerified, aadharFilePath, panCardFilePath,
                                validateAadharPan, myDmrLimit, showCustomerMobileInElectricity, enableTransservDmr, downlineMasterDistPackage, downlineDistributorPackage, downlineRetailerPackage, allowCreateVendor,
                                allowCreateDealer, allowCreateMDealer, allowCreateSDealer, enableInstantPayDmr, enableCredit,
                                pgMinAmt, pgMaxAmt, enablePg, enableAeps, enableAepsSettlement, enablePgMain, enablePgDmr, razorpayKey, razorpayKeyDmr,
                                enableUpiNative, enableScanToPay);
                        // The profile is saved first, then notices are set in memory and
                        // persisted, and only then is the listener told. A listener that reads
                        // AppState or SessionStore therefore sees the new data.
                        AppState.notices = notices;
                        sessionStore.saveNotices(notices);
                        listener.onResult(statusCode,message);
                    } else {
                        // The reply's statuscode is replaced by "ERROR", while the server's status
                        // text is kept.
                        listener.onResult("ERROR",message);
                    }
                } else if(statusCode.equals("LOGINOTP")){
                    // Same field list as the SUCCESS branch, except apiToken, which is not
                    // required here and is never read.
                    String balance = jsonObject.getString("balance"),
                            dmrBalance = jsonObject.getString("dmrbalance"),
                            lastLogin = jsonObject.getString("lastlogin"),
                            lastActivity = jsonObject.getString("lastactivity"),
                            email = jsonObject.getString("email"),
                            showAd = jsonObject.getString("showad"),
                            adUnitId = jsonObject.getString("addunitid"),
                            enableMobile = jsonObject.getString("enablemobile"),
                            enableDth = jsonObject.getString("enabledth"),
                            enableDataCard = jsonObject.getString("enabledatacard"),
                            enablePostpaid = jsonObject.getString("enablepostpaid"),
                            enableElectricity = jsonObject.getString("enableelectricity"),
                            enableGas = jsonObject.getString("enablegas"),
                            enableInsurance = jsonObject.getString("enableinsurance"),
                            enableMoneyTransferImps = jsonObject.getString("enablemoneytransferimps"),
                            enableDthConnection = jsonObject.getString("enabledthconnection"),
                            enableBusBooking = jsonObject.getString("enablebusbooking"),
                            firstName = jsonObject.getString("firstname"),
                            lastName = jsonObject.getString("lastname"),
                            dob = jsonObject.getString("dob"),
                            role = jsonObject.getString("role"),
                            allowAddBalance = jsonObject.getString("allowaddbalance"),
                            allowReverseBalance = jsonObject.getString("allowreversebalance"),
                            allowRequestPayment = jsonObject.getString("allowrequestpayment"),
                            allowUpdatePaymentRequests = jsonObject.getString("allowupdatepaymentrequests"),
                            otpStatus = jsonObject.getString("otpstatus");


                    // Same set of required keys as the SUCCESS branch. A missing one sends the
                    // reply to the catch.
                    final String showBackground = jsonObject.getString("showbackground"),
                            backgroundImagePath = jsonObject.getString("backgroundimagepath"),
                            enableClareImps = jsonObject.getString("enableclareimps"),
                            separateDmrBalance = jsonObject.getString("separatedmrbalance"),
                            iconPath = jsonObject.getString("iconpath"),
                            enableMembers = jsonObject.getString("enablemembers"),
                            aadharNumber = jsonObject.getString("aadhaarnumber"),
                            panCardNumber = jsonObject.getString("pancard"),
                            gstinNumber = jsonObject.getString("gstin"),
                            isAadharVerified = jsonObject.getString("isaadharverified"),
                            isPanCardVerified = jsonObject.getString("ispancardverified"),
                            isGstinVerified = jsonObject.getString("isgstinverified"),
                            aadharFilePath = jsonObject.getString("aadhaarfilepath"),
                            panCardFilePath = jsonObject.getString("pancardfilepath"),
                            validateAadharPan = jsonObject.getString("validateaadharandpan"),
                            myDmrLimit = "",
                            showCustomerMobileInElectricity = jsonObject.getString("showcustomermobileinelectricity"),
                            enableTransservDmr = jsonObject.getString("enabletranservedmr"),
                            downlineMasterDistPackage = jsonObject.getString("downlinemasterdistpackage"),
                            downlineDistributorPackage = jsonObject.getString("downlinedistributorpackage"),
                            downlineRetailerPackage = jsonObject.getString("downlineretailerpackage"),
                            enableEkoDmr = jsonObject.getString("enableekoimps");

                    // Required exactly as in the SUCCESS branch, even though this branch stores no
                    // token.
                    String allowCreateVendor = jsonObject.getString("allowcreatevendor"),
                            allowCreateDealer = jsonObject.getString("allowcreatedealer"),
                            allowCreateMDealer = jsonObject.getString("allowcreatemdealer"),
                            allowCreateSDealer = jsonObject.getString("allowcreatesdealer"),

                            enableInstantPayDmr = jsonObject.getString("enableinstantpaydmr"),
                            enablePg = jsonObject.getString("enablepg"),
                            pgMinAmt = jsonObject.getString("pgminamt"),
                            pgMaxAmt = jsonObject.getString("pgmaxamt"),
                            enablePgMain = jsonObject.getString("enablepgmain"),
                            enablePgDmr = jsonObject.getString("enablepgdmr"),
                            razorpayKey = jsonObject.getString("razorpay_key"),
                            razorpayKeyDmr = jsonObject.getString("razorpay_key_dmr"),
                            enableAeps = jsonObject.getString("enableaeps"),
                            enableAepsSettlement = jsonObject.getString("enableaepssettlement"),
                            enableUpiNative = jsonObject.getString("enableupinative"),
                            enableScanToPay = jsonObject.getString("enablescantopay"),
                            enableCredit = jsonObject.getString("enablecredit")
                            ;
                    JSONObject object = null;
                    // Notices are parsed the same way, into the same fresh list.
                    JSONArray array = jsonObject.getJSONArray("notices");
                    for (int i = 0; i < array.length() ; i++) {
                        JSONObject noticeObject = array.getJSONObject(i);
                        Notice notice = new Notice();
                        notice.setMessage(noticeObject.getString("message"));
                        notice.setType(noticeObject.getString("type"));
                        notices.add(notice);
                    }


                    String providerName, mn;
                    String amt, timestamp, status;
                    // Same null handling as the SUCCESS branch. The text "null" picks the
                    // defaults, and an object is read field by field.
                    if (jsonObject.getString("lastrecharge").equals("null")) {
                        providerName = "";
                        mn = "";
                        amt = "0.0";
                        timestamp = "null";
                        status = "";
                    } else {
                        object = jsonObject.getJSONObject("lastrecharge");
                        providerName = object.getString("providername");
                        mn = object.getString("mn");
                        amt = object.getString("amt");
                        timestamp = object.getString("timestamp");
                        status = object.getString("status");
                    }

                    // The inverse of the SUCCESS check. A LOGINOTP reply is stored only when
                    // otpstatus is exactly "true".
                    if(otpStatus.equals("true")){
                        // no token is stored until the OTP step completes
                        sessionStore.saveProfile(
                                context,
                                "logout",
                                userName,
                                password, balance, lastLogin, lastActivity, email, showAd, adUnitId,
                                "0", "hi", firstName, lastName,
                                enableMobile, enablePostpaid, enableDth, enableDataCard, enableElectricity, enableGas,
                                enableInsurance, enableMoneyTransferImps, enableDthConnection, enableBusBooking, dob, role,
                                providerName, mn, amt, timestamp, status, allowAddBalance, allowReverseBalance, allowRequestPayment, allowUpdatePaymentRequests,
                                showBackground, backgroundImagePath, enableClareImps, separateDmrBalance, dmrBalance, iconPath,
                                enableMembers, aadharNumber, panCardNumber, gstinNumber, isAadharVerified, isPanCardVerified, isGstinVerified, aadharFilePath, panCardFilePath,
                                validateAadharPan, myDmrLimit, showCustomerMobileInElectricity, enableTransservDmr, downlineMasterDistPackage, downlineDistributorPackage, downlineRetailerPackage, allowCreateVendor,
                                allowCreateDealer, allowCreateMDealer, allowCreateSDealer, enableInstantPayDmr, enableCredit,
                                pgMinAmt, pgMaxAmt, enablePg, enableAeps, enableAepsSettlement, enablePgMain, enablePgDmr, razorpayKey, razorpayKeyDmr,
                                enableUpiNative, enableScanToPay);
                        // Notices are stored and the listener is told "LOGINOTP" with the server's
                        // status text.
                        AppState.notices = notices;
                        sessionStore.saveNotices(notices);
                        listener.onResult(statusCode,message);
                    } else {
                        // Reached when a LOGINOTP reply does not carry otpstatus "true". Nothing
                        // is saved.
                        listener.onResult("ERROR",message);
                    }
                } else if(statusCode.equals("FAILED")){
                    // Passed through with the server's own statuscode and message, and nothing is
                    // stored.
                    listener.onResult(statusCode,message);
                } else {
                    // Any other statuscode is reported as "ERROR" with the server's message.
                    listener.onResult("ERROR",message);
                }
            }else {
                // A reply of "null", "" or "[]" is reported as "ELSE" with a fixed message.
                listener.onResult("ELSE","Server not Responding!");
            }
        } catch (Exception e) {
            listener.onResult("ERROR","Something wrong happening!!!");
            // Only the URL and the exception's class name are reported, not the reply body.
            g_2.a().d(new Exception(requestDescription+" "+e.getClass().getName()));
            if(DEBUG)Log.e(TAG,e.toString());
        }
        if(DEBUG) Log.e(TAG,"Response  :: "+response);
    }

    public void fetchProfile(ResultListener listener, final String uName, final String pass, boolean loginFlag, final String url, Map<String, String> param){
        // Adds HEADER_NAME to the caller's own map before anything else. An unmodifiable map
        // throws here, before the listener is stored, and the exception reaches the caller.
        param.put(HEADER_NAME,HEADER_VALUE);
        this.listener = listener;
        // These fields must be set before the request is queued, because onResponse reads them
        // when it saves the profile.
        this.userName = uName;
        this.password = pass;
        this.loginFlag = loginFlag;
        // For example, loginFlag true makes a SUCCESS reply save the action as "login", and false
        // saves "logout".
        this.action = loginFlag ? "login" : "logout";
        Request<String> request = new ApiStringRequest(url, param, this, this);
        if(DEBUG) Log.e(TAG, url+param);
        requestDescription = url;
        // 5 minutes, a single attempt. No retry means the profile request is sent once, and a
        // timeout comes back through onErrorResponse with MSG_DEFAULT.
        int socketTimeout = 300000;//5 minutes
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0f);
        request.setRetryPolicy(policy);
        requestQueue.add(request);
    }
}
