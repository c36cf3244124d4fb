/*
 * Holds a rel and href string pair, the class named as the element type of the link lists in
 * Attachment, Message and Messages. Both values are set through setters or addValue and read
 * through getters or getValue, and a later value replaces an earlier one. putProperty describes
 * both as java.lang.String.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

public class Link extends MMObject
{
    private final static String[] propertyNames =
    {
        "rel",
        "href"
    };

    protected String           rel;
    protected String           href;


    public Link()
    {
        super();
        path = "Link";
        kind = "http://mm.bridato.com/ns/1.0";
    }

    public final String getRel()
    {
        return rel;
    }

    public final void setRel(String rel)
    {
        this.rel = rel;
    }

    public final String getHref()
    {
        return href;
    }

    public final void setHref(String href)
    {
        this.href = href;
    }

    /**
     * A null or unknown property name skips both branches and is handled by the superclass; a
     * non-String value throws ClassCastException.
     */
    @Override
    public final void addValue(String property, Object value)
    {
        if ("rel".equals(property))
        {
            this.rel = (String)value;
        }
        else if ("href".equals(property))
        {
            this.href = (String)value;
        }
        else
        {
            super.addValue(property, value);
        }
    }

    @Override
    public final Object getValue(String property)
    {
        if ("rel".equals(property))
        {
            return rel;
        }
        else if ("href".equals(property))
        {
            return href;
        }
        else
        {
            return super.getValue(property);
        }
    }

    @Override
    public final void putProperty(String prop, PropertyInfo pi)
    {
        // Set before the name check, so a PropertyInfo passed up for an unknown name still carries
        // Link's label and namespace.
        pi.label = "com.bridato.lcc.mm.model.Link";
        pi.namespace = "http://mm.bridato.com/ns/1.0";

        if ("rel".equals(prop))
        {
            pi.name = "rel";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("href".equals(prop))
        {
            pi.name = "href";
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
