/*
 * Abstract base type for client response objects; it declares no members.
 */
package com.minonia.p2p.handlers.client.responses;

public abstract class Response
{

}
