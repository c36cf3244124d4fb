/*
 * Abstract base for handlers that fetch one item's data. It stores the Item so subclasses such as
 * GetItem can build their request path from it, and passes everything else to
 * CallbackRequestHandler.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.helpers.Encryption;

public abstract class GetItemContent extends CallbackRequestHandler
{

	protected final Item item;

	protected GetItemContent( ILogging pLogging, IConfiguration pConfiguration, IPeer pPeer, 
								    		 String pToken, Encryption pEnckey, int pTimeOut, Item pItem)
	{
		super(pLogging, pConfiguration, pPeer, pToken, pEnckey,pTimeOut);
		this.item = pItem;
	}

	
}
