/*
 * Response subtype for item content; it adds no fields or behavior.
 */
package com.minonia.p2p.handlers.client.responses;

public class GetItemContentResponse extends Response
{
}
