// Stand-in for the EasyUpiPayment library (not served here): the details of a finished UPI
// transaction.
package com.shreyaspatil.EasyUpiPayment.model;

public class TransactionDetails {

    private final String transactionId;
    private final String approvalRefNo;

    public TransactionDetails(String transactionId, String approvalRefNo) {
        this.transactionId = transactionId;
        this.approvalRefNo = approvalRefNo;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getApprovalRefNo() {
        return approvalRefNo;
    }
}
