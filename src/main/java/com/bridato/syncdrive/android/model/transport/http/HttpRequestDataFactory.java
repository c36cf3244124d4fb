/*
 * Creates an HttpRequestData for a given URL.
 */
package com.bridato.syncdrive.android.model.transport.http;

public interface HttpRequestDataFactory {
    HttpRequestData create(String url);
}
