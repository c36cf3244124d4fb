/*
 * Declares an empty interface; Base and MergedCollection implement it.
 */
package com.minonia.p2p.containers.datacollector;

public interface IDataCollectionConstants
{
}
