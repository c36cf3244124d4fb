/*
 * Makes each HTTP exchange a Runnable that can also be cancelled.
 */
package com.bridato.lcc.platform;

/**
 * One HTTP exchange: run sends the request and reports to its HttpCallback; cancel aborts a
 * request in flight.
 */
public interface HttpOperation extends Runnable {

    void cancel();
}
