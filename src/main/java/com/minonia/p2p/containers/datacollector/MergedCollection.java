/*
 * Pairs a source and a target DataCollection so both sides share one session id and opco and carry
 * origin labels. It then flattens both into lists of string maps, one list per record type. sync
 * should run before toMap so each exported map holds the shared keys. toMap hands out the records'
 * own maps, except for errors, which are built fresh from the counts.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergedCollection implements IDataCollectionConstants
{
	final DataCollection source;
	final DataCollection target;

	public MergedCollection(DataCollection source, DataCollection target)
	{
		this.source = source;
		this.target = target;
	}
	
	/**
	 * The source wins when its id is non-empty; with source "" and target "abc" the result is
	 * "abc".
	 */
	private String pickSessionId()
	{
		return source.getSessionId().length() > 0 ? source.getSessionId() : target.getSessionId(); 
	}

	public final void clear()
	{
		source.clear();
		target.clear();
	}

	public final DataCollection getSource()
	{
		return source;
	}

	public final DataCollection getTarget()
	{
		return target;
	}

	public final void sync()
	{
		String sessionId = pickSessionId();
		source.setSessionId(sessionId);
		// This second call sees the source already updated, so it returns the same id as the first
		// call.
		target.setSessionId(pickSessionId());
		
		// Opco prefers the target, the reverse of the session id rule.
		String opco = target.getOpco().length() > 0 ? target.getOpco() : source.getOpco();
		source.setOpco(opco);
		target.setOpco(opco);
		
		// The origin labels are fixed strings naming each side.
		target.setOrigin("target");
		source.setOrigin("source");
	}

	
	/**
	 * Target pages come first, then source pages, which is the reverse of toMap's order.
	 */
	public final List<Page> getPages()
	{
		List<Page> pages = new ArrayList<Page>();
		
		for(Map.Entry<String, Page> page : target.getPages().getPages().entrySet())
		{
			pages.add(page.getValue());
		}

		for(Map.Entry<String, Page> page : source.getPages().getPages().entrySet())
		{
			pages.add(page.getValue());
		}

		return pages;
	}
	
	public final List<Networking> getNetworkings()
	{
		return Arrays.asList(source.getNetworking(), target.getNetworking());
	}
	
	/**
	 * Account, application, device and networking each appear as a two-element list, [source,
	 * target]. Pages, interactions, content and errors list all source entries before all target
	 * entries.
	 */
	public final Map<String, List<Map<String,String>>> toMap()
	{
		Map<String, List<Map<String, String>>> result = new HashMap<String, List<Map<String, String>>>();
		
		result.put("MCTAccount", pairOf(source.getAccount(), target.getAccount()));
		result.put("MCTApplication", pairOf(source.getApplication(), target.getApplication()));
		result.put("MCTDevice", pairOf(source.getDevice(), target.getDevice()));
		result.put("MCTNetworking", pairOf(source.getNetworking(), target.getNetworking()));
		
		Pages sourcePages = source.getPages();
		Pages targetPages = target.getPages();		

		List<Map<String, String>> pages = new ArrayList<Map<String, String>>();
		List<Map<String, String>> interactions = new ArrayList<Map<String, String>>();
		
		addPages(pages, interactions, sourcePages);
		addPages(pages, interactions, targetPages);
		
		result.put("MCTPages", pages);
		result.put("MCTPageInteractions", interactions);
		
		List<Content> sourceContent = source.getContents().getContents();
		List<Content> targetContent = target.getContents().getContents();
		
		List<Map<String, String>> content = new ArrayList<Map<String, String>>();
		addContents(content, sourceContent);
		addContents(content, targetContent);
		
		result.put("MCTContent", content);
		
		Errors sourceErrors = source.getErrors();
		Errors targetErrors = target.getErrors();
		
		List<Map<String, String>> errors = new ArrayList<Map<String, String>>();
		addErrors(errors, sourceErrors);
		addErrors(errors, targetErrors);
		
		result.put("MCTErrors", errors);
		
		return result;
	}

	private static List<Map<String, String>> pairOf(Base first, Base second)
	{
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		result.add(first.getValues());
		result.add(second.getValues());
		return result;
	}

	private static void addErrors(List<Map<String, String>> output, Errors input)
	{
		// toErrorList builds new Error records from the counts, so these maps are copies rather
		// than live state.
		for(Base error : input.toErrorList()) 
		{
			output.add(error.getValues());
		}
	}
	
	private static void addContents(List<Map<String, String>> output, List<Content> input)
	{
		for(Base content : input)
		{
			output.add(content.getValues());
		}
	}
	
	private static void addPages(List<Map<String, String>> pages, List<Map<String, String>> interactions, Pages pageSource)
	{
		for(Map.Entry<String, Page> page : pageSource.getPages().entrySet())
		{
			pages.add(page.getValue().getValues());
			// Interactions are read from each Page, where DataCollection.fromJson attaches them.
			for(PageInteraction interaction : page.getValue().getInteractions())
			{
				interactions.add(interaction.getValues());
			}
		}
	}
}
