/*
 * Supplies the URL and Base64 encoding the platform provides.
 */
package com.bridato.lcc.platform;

/**
 * Text encodings the HTTP helpers need.
 */
public interface Encoder {

    /**
     * Percent-encodes a URL path segment or query value as UTF-8; a space becomes %20.
     */
    String urlEncode(String value);

    String base64Encode(byte[] data);
}
