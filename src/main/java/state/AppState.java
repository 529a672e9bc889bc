/*
 * Process-wide static lists, not tied to any screen. Requests fill them (RequesterTest checks
 * histories and ledgerEntries) and MainActivity reads them when it formats a result.
 */
package state;

import java.util.ArrayList;
import java.util.List;

import model.HistoryItem;
import model.LedgerEntry;
import model.Notice;

public class AppState {
    public static List<HistoryItem> histories = new ArrayList<>();
    public static List<LedgerEntry> ledgerEntries = new ArrayList<>();
    public static List<Notice> notices = new ArrayList<>();
}
