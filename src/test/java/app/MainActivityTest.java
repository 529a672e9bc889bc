/*
 * Starts stubs/ApiServer.java as a separate Java process on a free port, points BASE_URL at it,
 * clears every cached singleton and builds the activity. The test then drives the activity like a
 * user by typing into its fields and clicking buttons. One test runs two users in order: one whose
 * login succeeds at once, and one who needs an OTP step.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.remote.HistoryRequester;
import app.remote.LedgerRequester;
import app.remote.LoginRequester;
import app.remote.ProfileRequester;
import config.AppConstants;
import network.RequestQueueFactory;

/** The app as a user runs it: the Activity's fields and buttons against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Process server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        int port;
        // Opening a socket on port 0 and closing it again yields a free port number to hand to the
        // server process.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        // Reads one line of the server's output before going on, so the first request is not sent
        // before the server has started.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        AppConstants.BASE_URL = "http://127.0.0.1:" + port + "/";
        // Singletons left over from an earlier test would keep their old queue and requesters.
        // Setting them to null makes the next getInstance build new ones.
        RequestQueueFactory.instance = null;
        ProfileRequester.instance = null;
        LoginRequester.instance = null;
        HistoryRequester.instance = null;
        LedgerRequester.instance = null;
        // setup() runs onCreate and the following lifecycle steps, so the views and listeners
        // exist before any click.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.destroy();
    }

    /**
     * Clears the result so that empty text means no answer yet. It then polls up to 500 times at
     * 10 ms, about five seconds, idling the main looper so Volley's callbacks posted there can
     * run. On a timeout it returns "", and the assertion fails.
     */
    String click(int button) throws Exception {
        activity.result.setText("");
        activity.findViewById(button).performClick();
        for (int i = 0; i < 500 && activity.result.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.result.getText().toString();
    }

    @Test
    public void userLogsInAndSeesHistoryAndLedger() throws Exception {
        activity.userName.setText("asha");
        activity.password.setText("asha123");
        // A successful login shows only "SUCCESS: message" because it has no rows. Each following
        // history line is summary, two spaces, balance, for example "Mobile recharge 9876543210
        // 1520.50".
        assertEquals("SUCCESS: Login successful", click(R.id.login));
        assertEquals("HISTORY: History Load\nMobile recharge 9876543210  1520.50\nDTH recharge 30012345  1719.50"
                + "\nElectricity bill 7788990011  2069.50", click(R.id.history));
        assertEquals("PAYMENT: Load\nMobile recharge 9876543210  1520.50\nDTH recharge 30012345  1719.50"
                + "\nBalance added  2069.50", click(R.id.ledger));

        activity.userName.setText("ravi");
        activity.password.setText("ravi456");
        // For this user the first step answers LOGINOTP. The same user name field is then sent
        // together with the OTP.
        assertEquals("LOGINOTP: Enter the OTP to finish the login", click(R.id.login));
        activity.otp.setText("4321");
        assertEquals("SUCCESS: Login successful", click(R.id.verify_otp));
        // Only one row appears after the first user's three, so the history list is replaced
        // between calls, not appended to.
        assertEquals("HISTORY: History Load\nMobile recharge 9123456780  87.25", click(R.id.history));
    }
}
