/*
 * Holds the listener that download failures are reported to.
 */
package com.minonia.p2p.helpers;

public class DownloadHelper
{
	DownloadHelper$ICallback callback;
}
