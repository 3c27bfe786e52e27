/*
 * Keeps the pay scene in one static field that any class can set or read.
 */
package com.tormelin.zone.ndaction;

public class RequestPayNdAction {

    /**
     * Where the next payment is made from; sent with each pay request.
     */
    public static String payScene;
}
