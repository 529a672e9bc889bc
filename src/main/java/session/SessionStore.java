/*
 * Reads and writes the app-private "session" preferences file. Every SessionStore object opens the
 * same file, so separate instances see the same values. saveProfile writes the whole profile in
 * one edit, and saveSession overwrites only the action, token and session key. The getters fall
 * back to "" for keys never written. Writes use apply, which updates the in-memory values at once
 * and writes to disk later. Notices are kept as one JSON string.
 */
package session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.Notice;

/** The signed-in user's profile and session, kept in the app's SharedPreferences. */
public class SessionStore {

    /**
     * RequesterTest opens the file by this same name to check what was stored. Renaming it would
     * break those checks and leave earlier values behind in the old file.
     */
    public static final String PREFERENCES_NAME = "session";

    public SharedPreferences preferences;

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    public SessionStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores each argument under a key named almost like the parameter. All of them go into one
     * editor, so they are applied together. With this many String parameters the compiler cannot
     * catch two swapped arguments, so the caller's argument order must match this list exactly. A
     * null argument makes putString remove that key rather than store a value.
     */
    public void saveProfile(Context context,
            String action, String userName, String password, String balance, String lastLogin,
            String lastActivity, String email, String showAd, String adUnitId, String apiToken,
            String sessionKey, String firstName, String lastName, String enableMobile,
            String enablePostpaid, String enableDth, String enableDataCard, String enableElectricity,
            String enableGas, String enableInsurance, String enableMoneyTransferImps,
            String enableDthConnection, String enableBusBooking, String dob, String role,
            String providerName, String mn, String amt, String timestamp, String status,
            String allowAddBalance, String allowReverseBalance, String allowRequestPayment,
            String allowUpdatePaymentRequests, String showBackground, String backgroundImagePath,
            String enableClareImps, String separateDmrBalance, String dmrBalance, String iconPath,
            String enableMembers, String aadharNumber, String panCardNumber, String gstinNumber,
            String isAadharVerified, String isPanCardVerified, String isGstinVerified,
            String aadharFilePath, String panCardFilePath, String validateAadharPan, String myDmrLimit,
            String showCustomerMobileInElectricity, String enableTransservDmr,
            String downlineMasterDistPackage, String downlineDistributorPackage,
            String downlineRetailerPackage, String allowCreateVendor, String allowCreateDealer,
            String allowCreateMDealer, String allowCreateSDealer, String enableInstantPayDmr,
            String enableCredit, String pgMinAmt, String pgMaxAmt, String enablePg, String enableAeps,
            String enableAepsSettlement, String enablePgMain, String enablePgDmr, String razorpayKey,
            String razorpayKeyDmr, String enableUpiNative, String enableScanToPay) {
        // Readers must use these key spellings. For example, RequesterTest reads "firstName",
        // "providerName" and "enableScanToPay", and adUnitId is written under "addUnitId".
        preferences.edit()
                .putString("action", action)
                .putString("userName", userName)
                .putString("password", password)
                .putString("balance", balance)
                .putString("lastLogin", lastLogin)
                .putString("lastActivity", lastActivity)
                .putString("email", email)
                .putString("showAd", showAd)
                .putString("addUnitId", adUnitId)
                .putString("apiToken", apiToken)
                .putString("sessionKey", sessionKey)
                .putString("firstName", firstName)
                .putString("lastName", lastName)
                .putString("enableMobile", enableMobile)
                .putString("enablePostpaid", enablePostpaid)
                .putString("enableDth", enableDth)
                .putString("enableDataCard", enableDataCard)
                .putString("enableElectricity", enableElectricity)
                .putString("enableGas", enableGas)
                .putString("enableInsurance", enableInsurance)
                .putString("enableMoneyTransferImps", enableMoneyTransferImps)
                .putString("enableDthConnection", enableDthConnection)
                .putString("enableBusBooking", enableBusBooking)
                .putString("dob", dob)
                .putString("role", role)
                .putString("providerName", providerName)
                .putString("mn", mn)
                .putString("amt", amt)
                .putString("timestamp", timestamp)
                .putString("status", status)
                .putString("allowAddBalance", allowAddBalance)
                .putString("allowReverseBalance", allowReverseBalance)
                .putString("allowRequestPayment", allowRequestPayment)
                .putString("allowUpdatePaymentRequests", allowUpdatePaymentRequests)
                .putString("showBackground", showBackground)
                .putString("backgroundImagePath", backgroundImagePath)
                .putString("enableClareImps", enableClareImps)
                .putString("separateDmrBalance", separateDmrBalance)
                .putString("dmrBalance", dmrBalance)
                .putString("iconPath", iconPath)
                .putString("enableMembers", enableMembers)
                .putString("aadharNumber", aadharNumber)
                .putString("panCardNumber", panCardNumber)
                .putString("gstinNumber", gstinNumber)
                .putString("isAadharVerified", isAadharVerified)
                .putString("isPanCardVerified", isPanCardVerified)
                .putString("isGstinVerified", isGstinVerified)
                .putString("aadharFilePath", aadharFilePath)
                .putString("panCardFilePath", panCardFilePath)
                .putString("validateAadharPan", validateAadharPan)
                .putString("myDmrLimit", myDmrLimit)
                .putString("showCustomerMobileInElectricity", showCustomerMobileInElectricity)
                .putString("enableTransservDmr", enableTransservDmr)
                .putString("downlineMasterDistPackage", downlineMasterDistPackage)
                .putString("downlineDistributorPackage", downlineDistributorPackage)
                .putString("downlineRetailerPackage", downlineRetailerPackage)
                .putString("allowCreateVendor", allowCreateVendor)
                .putString("allowCreateDealer", allowCreateDealer)
                .putString("allowCreateMDealer", allowCreateMDealer)
                .putString("allowCreateSDealer", allowCreateSDealer)
                .putString("enableInstantPayDmr", enableInstantPayDmr)
                .putString("enableCredit", enableCredit)
                .putString("pgMinAmt", pgMinAmt)
                .putString("pgMaxAmt", pgMaxAmt)
                .putString("enablePg", enablePg)
                .putString("enableAeps", enableAeps)
                .putString("enableAepsSettlement", enableAepsSettlement)
                .putString("enablePgMain", enablePgMain)
                .putString("enablePgDmr", enablePgDmr)
                .putString("razorpayKey", razorpayKey)
                .putString("razorpayKeyDmr", razorpayKeyDmr)
                .putString("enableUpiNative", enableUpiNative)
                .putString("enableScanToPay", enableScanToPay)
                .apply();
    }

    /**
     * Changes only action, apiToken and sessionKey and leaves the profile fields as they were.
     * RequesterTest's OTP case shows it turning action "logout" with token "0" into "login" with a
     * new token.
     */
    public void saveSession(String action, String apiToken, String sessionKey) {
        preferences.edit()
                .putString("action", action)
                .putString("apiToken", apiToken)
                .putString("sessionKey", sessionKey)
                .apply();
    }

    /**
     * Falls back to "" when no session key has been written.
     */
    public String getSessionKey() {
        return preferences.getString("sessionKey", "");
    }

    /**
     * Falls back to "" when no token has been written. MainActivity sends this value as apiToken
     * for history and ledger requests.
     */
    public String getApiToken() {
        return preferences.getString("apiToken", "");
    }

    /**
     * Builds a fresh array on every call and replaces any earlier "notices" value, so the stored
     * list is the whole given list, not an addition to it. For example, one notice with "pay day"
     * and "info" is saved as [{"message":"pay day","type":"info"}]. A null message or type leaves
     * that key out of its object, because JSONObject.put removes the name on null.
     */
    public void saveNotices(List<Notice> notices) throws JSONException {
        JSONArray array = new JSONArray();
        for (Notice notice : notices) {
            JSONObject object = new JSONObject();
            object.put("message", notice.getMessage());
            object.put("type", notice.getType());
            array.put(object);
        }
        // Uses apply like the other writes, so the disk write happens after this method returns.
        preferences.edit().putString("notices", array.toString()).apply();
    }
}
