/*
 * Declares what the serving side supplies on request: contacts, calls, items and their streams,
 * content, device info, item and data collections, and chunked and raw results. It also covers
 * status, availability, error text and cancellation.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.Call;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.containers.Content;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.events.DeviceInfo;
import com.minonia.p2p.handlers.server.ChunkedResponse;

import java.io.InputStream;
import java.util.Map;

public interface IServerCallback {

	public Contact[] getContacts();
	
	public GetContactsInfo getContactsInfo(Map<String, String> categories);
	
	public Call[] getCalls();

	public Item getItem(String id);

	/**
	 * Item lookups are keyed by id, but the other stream getters take no argument, so which stream
	 * they return must come from the implementer's own state.
	 */
	public InputStream getItemStream(String id);

	public InputStream getThumbStream();

    public InputStream getAttachmentStream();

    public InputStream getMessageStream();

	public InputStream getChunkStream();
	
	public Content getContent(String id);

	public DeviceInfo getDeviceInfo();

	public ItemCollection getItemCollection(Map<String, String> param);

    public DataCollection getDataCollection();

    public ChunkedResponse getChunkedResponse();

    public RawContentResult getRawContent();

	public void setStatus(Status status);

	public boolean isAvailable();

	public String getErrorMessage(int code);

	public void cancel();

}
