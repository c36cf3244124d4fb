/*
 * Callback contract of an LCCOperation: progress calls come first, and then a single final
 * outcome.
 */
package com.bridato.lcc;

/**
 * Receives the outcome of an LCCOperation: one onResponse or one onFailure, with onDone calls for
 * progress (a transferred part or chunk) before it.
 */
public interface LCCCallback {

    void onResponse(LCCResponse response);

    void onFailure(Throwable throwable);

    void onDone();
}
