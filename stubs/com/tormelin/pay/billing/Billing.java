// Stands in for the store's billing service, which is not served here: every pay request is
// recorded and answers unpaid, unless a test's own call to setAnswerPaid(true) makes it pay.
package com.tormelin.pay.billing;

import java.util.ArrayList;
import java.util.List;

public class Billing {

    public static class Request {
        public final String itemId;
        public final String payCode;
        public final String paySource;
        public final String payScene;

        Request(String itemId, String payCode, String paySource, String payScene) {
            this.itemId = itemId;
            this.payCode = payCode;
            this.paySource = paySource;
            this.payScene = payScene;
        }
    }

    private static final List<Request> sRequests = new ArrayList<>();
    private static boolean sAnswerPaid;

    public static void setAnswerPaid(boolean answerPaid) {
        sAnswerPaid = answerPaid;
    }

    public static List<Request> getRequests() {
        return sRequests;
    }

    /**
     * Returns true when the item was paid.
     */
    public static boolean pay(String itemId, String payCode, String paySource, String payScene) {
        sRequests.add(new Request(itemId, payCode, paySource, payScene));
        return sAnswerPaid;
    }
}
