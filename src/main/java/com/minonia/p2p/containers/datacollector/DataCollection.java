/*
 * Gathers one side's full report: device, account, contents, application, networking, pages,
 * errors and additional values, each a Base subclass held by this object. Setting the session id,
 * opco or origin here forwards the value to the parts, which is how the children share those keys.
 * toJson writes each part under its own key, plus one flat list of every page's interactions.
 * fromJson rebuilds each part, uses a fresh empty part where a key is absent, and reattaches each
 * interaction to its page by page id.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCollection extends Base
{
	public static DcColumnInfo[] columns = {
		new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
		new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true),
	};
	
	private Device device;
	private Account account;
	private Contents contents;
	private Application application;
	private Networking networking;
	private Pages pages;
	private Errors errors;
	private NPValues npValues;

	/**
	 * Empties its own map and the parts listed below, but keeps the same part instances, so
	 * references taken through the getters stay valid.
	 */
	@Override
	public final void clear() {
		super.clear();
		device.clear();
		account.clear();
		contents.clear();
		application.clear();
		pages.clear();
		errors.clear();
		npValues.clear();
	}

	public DataCollection()
	{
		this("", "");
	}
	
	/**
	 * The parts must exist before setSessionId and setOpco run, because both forward to every
	 * part.
	 */
	private DataCollection(String opco, String sessionId)
	{
		device = new Device();
		account = new Account();
		contents = new Contents();
		application = new Application();
		networking = new Networking();
		pages = new Pages();
		errors = new Errors();
		npValues = new NPValues();

		setSessionId(sessionId);
		setOpco(opco);
	}

	public DataCollection(JSONObject result) throws JSONException
	{
		super(result);
	}

	public final Device getDevice()
	{
		return device;
	}
	
	public final Application getApplication()
	{
		return application;
	}
	
	public final Networking getNetworking()
	{
		return networking;
	}
	
	public final Contents getContents()
	{
		return contents;
	}
	
	public final Account getAccount() { return account; }
	public final NPValues getNpValues() { return npValues; }

	/**
	 * contents forwards further to each Content it already holds.
	 */
	@Override
	public final void setSessionId(String sessionId)
	{
		super.setSessionId(sessionId);
		
		device.setSessionId(sessionId);
		account.setSessionId(sessionId);
		contents.setSessionId(sessionId);
		application.setSessionId(sessionId);
		networking.setSessionId(sessionId);
		pages.setSessionId(sessionId);
		errors.setSessionId(sessionId);
		npValues.setSessionId(sessionId);
	}
	
	@Override
	public final void setOpco(String optionalPhoneCallsOption) {
		super.setOpco(optionalPhoneCallsOption);
		
		device.setOpco(optionalPhoneCallsOption);
		account.setOpco(optionalPhoneCallsOption);
		contents.setOpco(optionalPhoneCallsOption);
		application.setOpco(optionalPhoneCallsOption);
		networking.setOpco(optionalPhoneCallsOption);
		pages.setOpco(optionalPhoneCallsOption);
		errors.setOpco(optionalPhoneCallsOption);
		npValues.setOpco(optionalPhoneCallsOption);
	}
	
	public final Pages getPages()
	{
		return pages;
	}
	
	/**
	 * Each part's JSON already nests its own key, giving for example {"MCTDevice": {"MCTDevice":
	 * [...]}}. fromJson depends on that double layer when it hands the inner object to each part's
	 * constructor.
	 */
	@Override
	public final JSONObject toJson() throws JSONException
	{
		JSONObject result = new JSONObject();
		
		result.put("MCTDevice", device.toJson());
		result.put("MCTAccount", account.toJson());
		result.put("MCTApplication", application.toJson());
		result.put("MCTNetworking", networking.toJson());
		result.put("MCTPages", pages.toJson());
		result.put("MCTContent", contents.toJson());
		result.put("MCTErrors", errors.toJson());
		result.put("MCTPageInteractions", buildPageInteractions());
		result.put("MCTAdditional", npValues.toJson());
		
		
		return result;
	}

	/**
	 * Gathers the interactions of every page into one array under "MCTPageInteractions", wrapped
	 * in an object with that same key. The order follows the pages map's iteration order.
	 */
	private JSONObject buildPageInteractions() throws JSONException
	{
		JSONObject result = new JSONObject();
		JSONArray array = new JSONArray();
		
		Map<String, Page> pages = this.pages.getPages();
		for(Page page : pages.values())
		{
			for(PageInteraction interaction : page.getInteractions())
			{
				array.put(interaction.toJson());
			}
		}
		
		result.put("MCTPageInteractions", array);
		return result;
	}

	/**
	 * contents and errors are not given the origin, which matches that the Content and Error
	 * column lists have no origin entry.
	 */
	@Override
	public final void setOrigin(String origin)
	{
		super.setOrigin(origin);
		
		application.setOrigin(origin);
		device.setOrigin(origin);
		account.setOrigin(origin);
		pages.setOrigin(origin);
		networking.setOrigin(origin);
		npValues.setOrigin(origin);
	}
	
	@Override
	protected final void fromJson(JSONObject result) throws JSONException
	{
		// Copies every top-level key into this object's own map before the parts are built.
		super.fromJson(result);
		
		JSONObject item = result.optJSONObject("MCTDevice");
		device = item == null ? new Device() : new Device(item);

		item = result.optJSONObject("MCTAccount");
		account = item == null ? new Account() : new Account(item);
		
		item = result.optJSONObject("MCTApplication");
		application = item == null ? new Application() : new Application(item);
		
		item = result.optJSONObject("MCTNetworking");
		networking = item == null ? new Networking() : new Networking(item);
		
		item = result.optJSONObject("MCTContent");
		contents = item == null ? new Contents() : new Contents(item);
		
		pages = new Pages(result.optJSONObject("MCTPages"));
		
		// getJSONObject and getJSONArray throw JSONException when "MCTPageInteractions" is
		// missing, so the input must carry that key.
		if(result != null)
		{
			// Interactions are stored separately and attached to their pages by page id
			JSONArray array = result.getJSONObject("MCTPageInteractions").getJSONArray("MCTPageInteractions");
			for(int i=0; i<array.length(); ++i)
			{
				PageInteraction interaction = new PageInteraction(array.getJSONObject(i));
				// An interaction whose page id has no matching page is skipped; one for page "p9"
				// is dropped when only "p1" exists.
				if(pages.getPages().containsKey(interaction.getPageId()))
				{
					pages.getPages().get(interaction.getPageId()).getInteractions().add(interaction);
				}
			}
		}
		
		item = result.optJSONObject("MCTErrors");
		errors = item == null ? new Errors() : new Errors(item);
		
		item = result.optJSONObject("MCTAdditional");
		npValues = item == null ? new NPValues() : new NPValues(item);
	}

	public final Errors getErrors()
	{
		return errors;
	}
}
