/*
 * Holds a name and value string pair, reachable through typed accessors or through the
 * string-keyed addValue, getValue and putProperty methods. Both properties are plain strings that
 * addValue overwrites, and any other name goes to the superclass.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

public class Attribute extends MMObject
{
    private final static String[] propertyNames =
    {
        "name",
        "value"
    };

    protected String name;
    protected String value;


    public Attribute()
    {
        super();
        path = "Attribute";
        kind = "http://mm.bridato.com/ns/1.0";
    }

    public final String getName()
    {
        return this.name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    /**
     * This no-argument getValue returns the value field, while the getValue(String) overload below
     * looks up a property by its name; the two are easy to confuse when changing either one.
     */
    public final String getValue()
    {
        return value;
    }

    public final void setValue(String value)
    {
        this.value = value;
    }

    /**
     * A non-String value throws ClassCastException at the cast. A null property matches neither
     * branch and is passed up to the superclass.
     */
    @Override
    public final void addValue(String property, Object value)
    {
        if ("name".equals(property))
        {
            this.name = (String)value;
        }
        else if ("value".equals(property))
        {
            this.value = (String)value;
        }
        else
        {
            super.addValue(property, value);
        }
    }

    @Override
    public final Object getValue(String property)
    {
        if ("name".equals(property))
        {
            return name;
        }
        else if ("value".equals(property))
        {
            return value;
        }
        else
        {
            return super.getValue(property);
        }
    }

    @Override
    public final void putProperty(String prop, PropertyInfo pi)
    {
        pi.label = "com.bridato.lcc.mm.model.Attribute";
        pi.namespace = "http://mm.bridato.com/ns/1.0";

        if ("name".equals(prop))
        {
            pi.name = "name";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("value".equals(prop))
        {
            pi.name = "value";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else
        {
            super.putProperty(prop, pi);
        }
    }

    @Override
    public final String[] getChildNames()
    {
        return propertyNames;
    }
}
