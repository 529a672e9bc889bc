/*
 * Single-screen activity that reads a user name, password and OTP, sends the pressed button's form
 * to one of four requesters under BASE_URL, and shows the outcome in one text view. Each requester
 * is given this activity as its ResultListener, so every answer comes back through onResult.
 * History and ledger rows are not passed in the callback; onResult reads them from the static
 * lists in AppState at call time. The API token used for history and ledger calls is read from
 * SessionStore, so a login must have saved one first.
 */
package app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import app.remote.HistoryRequester;
import app.remote.LedgerRequester;
import app.remote.LoginRequester;
import app.remote.ProfileRequester;
import callback.ResultListener;
import model.HistoryItem;
import model.LedgerEntry;
import session.SessionStore;
import state.AppState;

import static config.AppConstants.BASE_URL;

public class MainActivity extends Activity implements ResultListener, View.OnClickListener {

    /**
     * These fields are public, and MainActivityTest writes and reads them directly instead of
     * looking the views up again.
     */
    public EditText userName, password, otp;
    public TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        userName = findViewById(R.id.username);
        password = findViewById(R.id.password);
        otp = findViewById(R.id.otp);
        result = findViewById(R.id.result);
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.verify_otp).setOnClickListener(this);
        findViewById(R.id.history).setOnClickListener(this);
        findViewById(R.id.ledger).setOnClickListener(this);
    }

    /**
     * All four buttons share this handler. The user name is read on every click, even though the
     * history and ledger branches don't send it.
     */
    @Override
    public void onClick(View view) {
        String user = userName.getText().toString();
        Map<String, String> params = new HashMap<>();
        int id = view.getId();
        if (id == R.id.login) {
            String pass = password.getText().toString();
            params.put("username", user);
            params.put("password", pass);
            // The user name and password are passed as arguments and also inside the form
            // parameters.
            ProfileRequester.getInstance(this).fetchProfile(this, user, pass, true, BASE_URL + "profile", params);
        } else if (id == R.id.verify_otp) {
            params.put("username", user);
            params.put("otp", otp.getText().toString());
            LoginRequester.getInstance(this).sendLogin(this, BASE_URL + "login", params);
        } else {
            // Any id other than login or verify_otp reaches this branch. If nothing has been
            // saved, the token sent is SessionStore's fallback value.
            params.put("apiToken", new SessionStore(this).getApiToken());
            // Every id that is not history is treated as ledger. A new button given this listener
            // would therefore be sent as a ledger request unless it has its own branch.
            if (id == R.id.history) {
                HistoryRequester.getInstance(this).fetchHistory(this, BASE_URL + "history", params);
            } else {
                LedgerRequester.getInstance(this).fetchLedger(this, BASE_URL + "ledger", params);
            }
        }
    }

    @Override
    public void onResult(String statusCode, String message) {
        // Text starts as "CODE: message", for example "HISTORY: History Load", with one "summary
        // balance" line per row below it. statusCode must not be null because equals is called on
        // it.
        StringBuilder text = new StringBuilder(statusCode + ": " + message);
        if (statusCode.equals("HISTORY")) {
            for (HistoryItem item : AppState.histories) {
                text.append('\n').append(item.getSummary()).append("  ").append(item.getBalance());
            }
        } else if (statusCode.equals("PAYMENT")) {
            // Ledger results arrive with the code "PAYMENT", not a ledger-named code.
            for (LedgerEntry entry : AppState.ledgerEntries) {
                text.append('\n').append(entry.getSummary()).append("  ").append(entry.getBalance());
            }
        }
        result.setText(text);
    }
}
