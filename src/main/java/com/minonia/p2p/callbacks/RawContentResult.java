/*
 * Result type returned by IServerCallback.getRawContent; it holds no fields.
 */
package com.minonia.p2p.callbacks;

public class RawContentResult {
}
