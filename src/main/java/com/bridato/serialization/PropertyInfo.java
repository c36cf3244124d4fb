/*
 * Carries the namespace, name, type, label and flags for one property; a caller hands it to
 * putProperty to be filled, and it can be compared, hashed and copied.
 */
package com.bridato.serialization;

/**
 * The PropertyInfo class specifies the associated namespace,
 * label and type information associated with a property.
 */
public class PropertyInfo
{
	// a shared empty PropertyInfo instance
	public static final PropertyInfo EMPTY = new PropertyInfo();
   
    public String namespace;
    public String name;
	/**
	 * This default stays in place unless a descriptor changes it.
	 */
	public String type = "java.lang.Object";
	public String typeOverride;
    public boolean required;
    public String label;
    public int flags;

    public PropertyInfo() {}

    @Override
	public boolean equals(Object o)
    {
    	if (o instanceof PropertyInfo)
    	{
        	PropertyInfo oo = (PropertyInfo)o;
        	// Two instances are equal when their name, namespace and label match, with null
        	// counted equal to null; type, typeOverride, flags and required are ignored.
        	return ((this.name == null && oo.name == null) || (this.name != null && oo.name != null && this.name.equals(oo.name))) &&
        			((this.namespace == null && oo.namespace == null) || (this.namespace != null && oo.namespace != null && this.namespace.equals(oo.namespace))) &&
        			((this.label == null && oo.label == null) || (this.label != null && oo.label != null && this.label.equals(oo.label)));
    	}
    	return false;
    }

    @Override
	public int hashCode()
    {
    	// Hashes the text from toString, which uses the same three fields as equals, so equal
    	// instances hash alike.
    	return this.toString().hashCode();
    }

    @Override
	public Object clone()
    {
        // Builds a new instance field by field instead of calling super.clone.
        PropertyInfo pi = new PropertyInfo();
        pi.name = name;
        pi.namespace = namespace;
        pi.flags = flags;
        pi.type  = type;
        pi.required = required;
        pi.typeOverride = typeOverride;
        pi.label = label;
        return pi;
    }

    @Override
	public String toString()
    {
        return namespace + ":" + name + " (" + label + ")";
    }
}
