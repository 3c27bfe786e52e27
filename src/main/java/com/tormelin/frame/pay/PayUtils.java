/*
 * Static payment-result broadcaster. Listeners join the list or become the one set listener, and
 * dispatchPayResult passes each result to all of them, list first. Listeners stay until they are
 * removed or replaced, so whatever is added must be removed.
 */
package com.tormelin.frame.pay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each payment's result to the added listeners and to the one set listener.
 */
public class PayUtils {

    public interface PaySuccessListener {
        void onSuccess();

        default void onCancel() {
        }

        /**
         * Listeners that implement only onSuccess still hear every paid result through this
         * default.
         */
        default void onPayResult(PayResult payResult) {
            onSuccess();
        }
    }

    /**
     * A paid payment.
     */
    public static class PayResult {
    }

    /**
     * A copy-on-write list lets a listener add or remove listeners during a dispatch; the loop
     * goes over the list as it was when the loop started.
     */
    private static final List<PaySuccessListener> sListeners = new CopyOnWriteArrayList<>();
    private static PaySuccessListener sPaySuccessListener;

    public static void addPaySuccessListener(PaySuccessListener listener) {
        // The check uses equals, so adding the same listener twice keeps one entry and gives one
        // call per result.
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removePaySuccessListener(PaySuccessListener listener) {
        sListeners.remove(listener);
    }

    public static void setPaySuccessListener(PaySuccessListener listener) {
        sPaySuccessListener = listener;
    }

    /**
     * A paid result goes to onPayResult, an unpaid one (null) to onCancel.
     */
    public static void dispatchPayResult(PayResult payResult) {
        for (PaySuccessListener listener : sListeners) {
            notify(listener, payResult);
        }
        // The set listener comes after the list, and one that is also in the list hears the result
        // twice.
        if (sPaySuccessListener != null) {
            notify(sPaySuccessListener, payResult);
        }
    }

    private static void notify(PaySuccessListener listener, PayResult payResult) {
        if (payResult != null) {
            listener.onPayResult(payResult);
        } else {
            listener.onCancel();
        }
    }
}
