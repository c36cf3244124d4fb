/*
 * Package-private base for the client handlers. It reorders its arguments, peer before token, into
 * BaseHandler's full constructor, so peer and timeout are always set.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.p2p.helpers.Encryption;

abstract class CallbackRequestHandler extends BaseHandler
{

	CallbackRequestHandler( ILogging pLogging, IConfiguration pConfiguration,
									       IPeer pPeer, String pToken, Encryption pEnckey, int pTimeOut)
	{
		super(pLogging, pConfiguration, pToken, pEnckey, pPeer, pTimeOut);
	}

}
