// Stand-in for the Paytm payment SDK (not served here): only the service lookup the app calls; it
// starts no payment and takes no money.
package com.paytm.pgsdk;

public class PaytmPGService {

    private PaytmPGService() {
    }

    public static PaytmPGService getStagingService(String url) {
        return new PaytmPGService();
    }
}
