package com.bridato.lcc;

/**
 * A prepared service call; run performs it on the calling thread and reports to its LCCCallback.
 */
public interface LCCOperation extends Runnable {
}
