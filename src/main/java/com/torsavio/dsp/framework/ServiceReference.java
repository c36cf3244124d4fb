package com.torsavio.dsp.framework;

/*
 * Used to locate a service.
 */
public interface ServiceReference {
	
	/**
	 * Returns the name the service was registered under.
	 */
	public String getName();

	/**
	 * The name of the interface or class for which this implementation was registered.
	 * 
	 * @return
	 */
	public String getInterfaceName ();
	
	/**
	 * Return the service object associated with this service reference.  
	 * 
	 * Where the object instances to implement this service act under a context,
	 * a users context can be passed to this method to return the service instance
	 * that the framework has created for that context.
	 * 
	 * It is permitted to return the only single registered service regardless of
	 * context.
	 * 
	 * @param context
	 * 
	 * @return Object providing service or null. 
	 */
	public Object getServiceInstance (String context);
	
	/**
	 * Returns the service object, resolving it on first use if it was registered as a class name.
	 */
	public Object getService ();

	/**
	 * Returns the priority used to match this registration with others having
	 * the same name.
	 * @return
	 */
	public int getPriority ();
	
	/**
	 * Changing the ranking makes the registry reorder this service among those sharing its name.
	 */
	public void setRanking( int ranking );
	/**
	 * Ranking is used with priority to determine a service precedence when there are multiple registrations
	 * with the same name.
	 * @return
	 */
	public int getRanking();

	/**
	 * Returns the bundle that registered the service.
	 * 
	 * @return
	 */
	public Bundle getBundle ();

	/**
	 * Gets a propery of this service.
	 * @param key
	 * @return
	 */
	public Object getProperty (String key);
	
	/**
	 * Sets a property for this service to be saved.
	 * @param key
	 */
	public void setProperty (String key, Object property);
}
