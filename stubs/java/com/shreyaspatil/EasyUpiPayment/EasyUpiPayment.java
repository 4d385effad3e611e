// Stand-in for the EasyUpiPayment library (not served here): a UPI payment request that takes no
// money; startPayment() always ends as a cancelled transaction unless a test sets paidForTests.
package com.shreyaspatil.EasyUpiPayment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.shreyaspatil.EasyUpiPayment.listener.PaymentStatusListener;
import com.shreyaspatil.EasyUpiPayment.model.TransactionDetails;

public class EasyUpiPayment {

    /**
     * Test switch: when true, startPayment() reports a completed, successful transaction instead of
     * a cancelled one. Only test code (src/test) may set it; app code never does.
     */
    public static boolean paidForTests = false;

    private final String transactionId;
    private final String transactionRefId;
    private PaymentStatusListener listener;

    private EasyUpiPayment(Builder builder) {
        this.transactionId = builder.transactionId;
        this.transactionRefId = builder.transactionRefId;
    }

    public void setPaymentStatusListener(PaymentStatusListener listener) {
        this.listener = listener;
    }

    /** Reports the outcome on the main looper to the listener set by then. */
    public void startPayment() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (paidForTests) {
                    listener.onTransactionCompleted(new TransactionDetails(transactionId, transactionRefId));
                    listener.onTransactionSuccess();
                } else {
                    listener.onTransactionCancelled();
                }
            }
        });
    }

    public static class Builder {
        private String transactionId;
        private String transactionRefId;

        public Builder with(Activity activity) {
            return this;
        }

        public Builder setPayeeVpa(String vpa) {
            return this;
        }

        public Builder setPayeeName(String name) {
            return this;
        }

        public Builder setTransactionId(String id) {
            this.transactionId = id;
            return this;
        }

        public Builder setTransactionRefId(String refId) {
            this.transactionRefId = refId;
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setAmount(String amount) {
            return this;
        }

        public EasyUpiPayment build() {
            return new EasyUpiPayment(this);
        }
    }
}
