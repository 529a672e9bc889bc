/*
 * Plain holder for one history row. Every value stays the String it was read as, so a balance such
 * as "1520.50" is text, not a number.
 */
package model;

public class HistoryItem {

    /**
     * RequesterTest fills these from JSON keys of the same names, except refundRequest,
     * refundProcessed and tranId, which come from isrefundrequest, isrefundprocessed and tranid.
     * MainActivity shows only summary and balance.
     */
    public String summary, deduction, balance, status, timestamp, refundRequest, refundProcessed, tranId;

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDeduction() {
        return deduction;
    }

    public void setDeduction(String deduction) {
        this.deduction = deduction;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getRefundRequest() {
        return refundRequest;
    }

    public void setRefundRequest(String refundRequest) {
        this.refundRequest = refundRequest;
    }

    public String getRefundProcessed() {
        return refundProcessed;
    }

    public void setRefundProcessed(String refundProcessed) {
        this.refundProcessed = refundProcessed;
    }

    public String getTranId() {
        return tranId;
    }

    public void setTranId(String tranId) {
        this.tranId = tranId;
    }
}
