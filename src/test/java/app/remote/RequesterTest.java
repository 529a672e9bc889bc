/*
 * Runs each requester against an in-process HttpServer that answers every path with the status and
 * body set just before the call, and records the request body it received. Each test resets the
 * singletons, starts one call through answer, waits for exactly one listener result, then checks
 * the result text, the form body sent, the preferences file and AppState. tearDown stops the
 * shared Volley queue before the server.
 */
package app.remote;

import static config.AppConstants.HEADER_NAME;
import static config.AppConstants.HEADER_VALUE;
import static config.AppConstants.MSG_DEFAULT;
import static config.AppConstants.MSG_NOT_FOUND;
import static config.AppConstants.MSG_SERVER_ERROR;
import static config.AppConstants.MSG_TIMEOUT;
import static config.AppConstants.MSG_UNAVAILABLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import callback.ResultListener;
import model.HistoryItem;
import model.LedgerEntry;
import network.RequestQueueFactory;
import session.SessionStore;
import state.AppState;

/** Each requester, through RequestQueueFactory and Volley, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RequesterTest {

    /**
     * Lowercase keys a profile answer carries. profile gives each key the value "v-" plus its own
     * name, so a stored value shows which key it came from, for example "v-firstname" saved under
     * "firstName". Several keys are spelled differently from SessionStore's keys, such as
     * aadhaarnumber and aadharNumber.
     */
    static final String PROFILE_KEYS = "balance dmrbalance lastlogin lastactivity email showad addunitid"
            + " enablemobile enabledth enabledatacard enablepostpaid enableelectricity enablegas enableinsurance"
            + " enablemoneytransferimps enabledthconnection enablebusbooking firstname lastname dob role"
            + " allowaddbalance allowreversebalance allowrequestpayment allowupdatepaymentrequests showbackground"
            + " backgroundimagepath enableclareimps separatedmrbalance iconpath enablemembers aadhaarnumber pancard"
            + " gstin isaadharverified ispancardverified isgstinverified aadhaarfilepath pancardfilepath"
            + " validateaadharandpan showcustomermobileinelectricity enabletranservedmr downlinemasterdistpackage"
            + " downlinedistributorpackage downlineretailerpackage enableekoimps allowcreatevendor allowcreatedealer"
            + " allowcreatemdealer allowcreatesdealer enableinstantpaydmr enablepg pgminamt pgmaxamt enablepgmain"
            + " enablepgdmr razorpay_key razorpay_key_dmr enableaeps enableaepssettlement enableupinative"
            + " enablescantopay enablecredit";

    HttpServer server;
    /**
     * request holds the last request body received. body and status are what the server sends in
     * reply to the next request.
     */
    String url, body, request;
    int status;
    Context context;
    SharedPreferences stored;
    /**
     * Collects "code: message" strings in the same format MainActivity puts before its rows.
     */
    List<String> results = new ArrayList<>();
    ResultListener listener = (statusCode, message) -> results.add(statusCode + ": " + message);

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path, so the URL suffix never changes the answer. It reads the
        // whole request body before sending the reply.
        server.createContext("/", exchange -> {
            request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // In this API a length of 0 would mean a chunked reply. The only test that uses an
            // empty body stops the server before any request reaches it.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Port 0 let the system choose a free port; the actual port is read back here.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Each test gets a new queue and new requesters built with this test's context.
        RequestQueueFactory.instance = null;
        ProfileRequester.instance = null;
        LoginRequester.instance = null;
        HistoryRequester.instance = null;
        LedgerRequester.instance = null;
        context = RuntimeEnvironment.getApplication();
        // Opens the same preferences file SessionStore writes, so stored values can be checked
        // directly.
        stored = context.getSharedPreferences(SessionStore.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Stops Volley's worker threads before the server goes away, so no request is still
        // running when the next test starts.
        RequestQueueFactory.getInstance(context).getRequestQueue().stop();
        server.stop(0);
    }

    /** Answers the next request with this status and body, and waits for the one result it gives. */
    String answer(int status, String body, Runnable call) throws Exception {
        this.status = status;
        this.body = body;
        results.clear();
        call.run();
        // Waits up to 500 × 10 ms. idle() runs main-looper tasks, which is where Volley delivers
        // responses.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one result is required: a requester that calls the listener twice, or never,
        // fails here.
        assertEquals(1, results.size());
        return results.get(0);
    }

    /**
     * Builds a full profile answer: every PROFILE_KEYS entry plus statuscode, a status text
     * "message <code>", otpstatus, apiToken "token-1", one notice, and a lastrecharge object whose
     * fields are later stored as providerName, mn, amt, timestamp and status.
     */
    static String profile(String statusCode, String otpStatus) throws Exception {
        JSONObject json = new JSONObject();
        for (String key : PROFILE_KEYS.split(" ")) {
            json.put(key, "v-" + key);
        }
        json.put("statuscode", statusCode).put("status", "message " + statusCode)
                .put("otpstatus", otpStatus).put("apiToken", "token-1")
                .put("notices", new JSONArray().put(new JSONObject().put("message", "pay day").put("type", "info")))
                .put("lastrecharge", new JSONObject().put("providername", "Mobile").put("mn", "987")
                        .put("amt", "10").put("timestamp", "t1").put("status", "SUCCESS"));
        return json.toString();
    }

    /**
     * Reads the arguments two at a time as key then value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    Map<String, String> params(String... pairs) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    @Test
    public void profileLoginStoresTheProfileAndNotices() throws Exception {
        // The user name, password and the true flag are passed as arguments, and the user name and
        // password also go in the form parameters.
        String result = answer(200, profile("SUCCESS", "false"), () -> ProfileRequester.getInstance(context)
                .fetchProfile(listener, "asha", "secret", true, url + "profile",
                        params("username", "asha", "password", "secret")));

        assertEquals("SUCCESS: message SUCCESS", result);
        // The client name/value pair from AppConstants is expected in the form body, alongside the
        // parameters that were passed in.
        assertTrue(request.contains(HEADER_NAME + "=" + HEADER_VALUE));
        assertTrue(request.contains("username=asha"));
        // A direct SUCCESS stores action "login" and the token from the answer, together with the
        // user name and password given to fetchProfile.
        assertEquals("login", stored.getString("action", null));
        assertEquals("token-1", stored.getString("apiToken", null));
        assertEquals("asha", stored.getString("userName", null));
        assertEquals("secret", stored.getString("password", null));
        assertEquals("v-balance", stored.getString("balance", null));
        assertEquals("v-firstname", stored.getString("firstName", null));
        // providerName comes from the nested lastrecharge object, not from a top-level key.
        assertEquals("Mobile", stored.getString("providerName", null));
        assertEquals("v-enablescantopay", stored.getString("enableScanToPay", null));
        // Notices end up both in AppState and, as a JSON string, in the preferences file.
        assertEquals("pay day", AppState.notices.get(0).getMessage());
        assertEquals("info", AppState.notices.get(0).getType());
        assertEquals("[{\"message\":\"pay day\",\"type\":\"info\"}]", stored.getString("notices", null));
    }

    @Test
    public void otpStepCompletesTheSessionThatLoginOtpLeft() throws Exception {
        // LOGINOTP with otpstatus "true" stores action "logout" and token "0" but still saves the
        // user name. The session counts as complete only after the OTP call.
        String result = answer(200, profile("LOGINOTP", "true"), () -> ProfileRequester.getInstance(context)
                .fetchProfile(listener, "ravi", "pw", true, url + "profile", params()));
        assertEquals("LOGINOTP: message LOGINOTP", result);
        assertEquals("logout", stored.getString("action", null));
        assertEquals("0", stored.getString("apiToken", null));
        assertEquals("ravi", stored.getString("userName", null));

        // This answer carries no session key, yet the assertion below expects "hi" to be stored.
        result = answer(200, "{\"statuscode\":\"SUCCESS\",\"status\":\"ok\",\"apiToken\":\"token-2\"}",
                () -> LoginRequester.getInstance(context).sendLogin(listener, url + "login",
                        params("username", "ravi", "otp", "4321")));
        assertEquals("SUCCESS: ok", result);
        assertTrue(request.contains("otp=4321"));
        assertEquals("login", stored.getString("action", null));
        assertEquals("token-2", stored.getString("apiToken", null));
        assertEquals("hi", stored.getString("sessionKey", null));
    }

    @Test
    public void refusedLoginsReachTheListener() throws Exception {
        // A 200 answer with statuscode FAILED reports that code and the status text. Both login
        // requesters are checked with the same body.
        String refused = "{\"statuscode\":\"FAILED\",\"status\":\"Wrong password\"}";
        assertEquals("FAILED: Wrong password", answer(200, refused, () -> ProfileRequester.getInstance(context)
                .fetchProfile(listener, "asha", "bad", true, url + "profile", params())));
        assertEquals("FAILED: Wrong password", answer(200, refused,
                () -> LoginRequester.getInstance(context).sendLogin(listener, url + "login", params())));
    }

    @Test
    public void historyFillsEveryFieldOfEveryRow() throws Exception {
        // Every value carries its row index, so the check on row 1 catches a field read from the
        // wrong key or the wrong row.
        JSONArray rows = new JSONArray();
        for (int i = 0; i < 2; i++) {
            rows.put(new JSONObject().put("summary", "s" + i).put("deduction", "d" + i).put("balance", "b" + i)
                    .put("status", "st" + i).put("timestamp", "t" + i).put("isrefundrequest", "rr" + i)
                    .put("isrefundprocessed", "rp" + i).put("tranid", "id" + i));
        }
        assertEquals("HISTORY: History Load", answer(200, rows.toString(), () -> HistoryRequester
                .getInstance(context).fetchHistory(listener, url + "history", params("apiToken", "token-1"))));
        assertTrue(request.contains("apiToken=token-1"));
        assertEquals(2, AppState.histories.size());
        HistoryItem item = AppState.histories.get(1);
        assertEquals("s1 d1 b1 st1 t1 rr1 rp1 id1", item.getSummary() + " " + item.getDeduction() + " "
                + item.getBalance() + " " + item.getStatus() + " " + item.getTimestamp() + " "
                + item.getRefundRequest() + " " + item.getRefundProcessed() + " " + item.getTranId());

        // An empty array gives the code ELSE with its own message instead of HISTORY.
        assertEquals("ELSE: No record found!", answer(200, "[]", () -> HistoryRequester
                .getInstance(context).fetchHistory(listener, url + "history", params())));
    }

    @Test
    public void ledgerFillsEveryFieldOfEveryRow() throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < 2; i++) {
            rows.put(new JSONObject().put("id", "id" + i).put("credit", "c" + i).put("debit", "d" + i)
                    .put("balance", "b" + i).put("summary", "s" + i).put("timestamp", "t" + i));
        }
        assertEquals("PAYMENT: Load", answer(200, rows.toString(), () -> LedgerRequester
                .getInstance(context).fetchLedger(listener, url + "ledger", params("apiToken", "token-1"))));
        assertEquals(2, AppState.ledgerEntries.size());
        LedgerEntry entry = AppState.ledgerEntries.get(1);
        assertEquals("id1 c1 d1 b1 s1 t1", entry.getId() + " " + entry.getCredit() + " " + entry.getDebit()
                + " " + entry.getBalance() + " " + entry.getSummary() + " " + entry.getTimestamp());

        // An empty ledger answer reports ELSE and empties AppState.ledgerEntries, clearing the two
        // rows loaded just before.
        assertEquals("ELSE: Account fills not found!", answer(200, "[]", () -> LedgerRequester
                .getInstance(context).fetchLedger(listener, url + "ledger", params())));
        assertEquals(0, AppState.ledgerEntries.size());
    }

    @Test
    public void httpErrorsReachTheListenerWithTheirMessages() throws Exception {
        // The two arrays pair up by index. 418 has no specific message, so it gets MSG_DEFAULT.
        int[] statuses = {404, 500, 503, 504, 418};
        String[] messages = {MSG_NOT_FOUND, MSG_SERVER_ERROR, MSG_UNAVAILABLE, MSG_TIMEOUT, MSG_DEFAULT};
        for (int i = 0; i < statuses.length; i++) {
            assertEquals("ERROR: " + messages[i], answer(statuses[i], "error", () -> HistoryRequester
                    .getInstance(context).fetchHistory(listener, url + "history", params())));
        }
    }

    @Test
    public void failuresWithoutAnAnswerReachTheListener() throws Exception {
        // With the server stopped, the connection fails with no HTTP status at all. Every
        // requester then reports MSG_DEFAULT, and the status and body given to answer are never
        // sent.
        server.stop(0);
        assertEquals("ERROR: " + MSG_DEFAULT, answer(0, "", () -> ProfileRequester.getInstance(context)
                .fetchProfile(listener, "a", "b", true, url + "profile", params())));
        assertEquals("ERROR: " + MSG_DEFAULT, answer(0, "", () -> LoginRequester.getInstance(context)
                .sendLogin(listener, url + "login", params())));
        assertEquals("ERROR: " + MSG_DEFAULT, answer(0, "", () -> HistoryRequester.getInstance(context)
                .fetchHistory(listener, url + "history", params())));
        assertEquals("ERROR: " + MSG_DEFAULT, answer(0, "", () -> LedgerRequester.getInstance(context)
                .fetchLedger(listener, url + "ledger", params())));
    }

    @Test
    public void unreadableAnswersGiveErrorAndKeepTheProfileOutOfTheReport() throws Exception {
        // Dropping only "email" already makes the profile unreadable, which shows every key in
        // PROFILE_KEYS is needed.
        JSONObject missingOneField = new JSONObject(profile("SUCCESS", "false"));
        missingOneField.remove("email");
        assertEquals("ERROR: Something wrong happening!!!", answer(200, missingOneField.toString(),
                () -> ProfileRequester.getInstance(context).fetchProfile(listener, "a", "b", true, url, params())));
        // No log line may contain "token-1", so the received profile text must not end up in the
        // log when parsing fails.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("token-1"));
        }
        // A history row missing fields fails too. Its message ends in two exclamation marks, where
        // the profile message ends in three.
        assertEquals("ERROR: Something wrong happening!!", answer(200, "[{\"summary\":\"s\"}]", () -> HistoryRequester
                .getInstance(context).fetchHistory(listener, url + "history", params())));
    }
}
