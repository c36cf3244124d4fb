/*
 * Holds a Vector of Message objects and a Vector of Link objects under the property names message
 * and link. addValue appends to the matching list, and getValue and the two getters return those
 * live lists. putProperty declares each one as a Vector with its element class in typeOverride.
 * Both lists start empty and grow only through addValue or through direct changes to the returned
 * Vectors.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

public class Messages extends MMObject
{
    private final static String[] propertyNames =
    {
        "message",
        "link"
    };

    protected Vector           messages = new Vector();
    /**
     * These links belong to the collection itself and are kept apart from the links stored inside
     * each Message.
     */
    protected Vector           links = new Vector();


    public Messages()
    {
        super();
        path = "Messages";
        kind = "http://mm.bridato.com/ns/1.0";
    }

    public final Vector getMessages()
    {
        return messages;
    }

    public final Vector getLinks()
    {
        return links;
    }

    /**
     * No casts, so an element of any class is appended; a null or unknown name goes to the
     * superclass.
     */
    @Override
    public final void addValue(String property, Object value)
    {
        if ("message".equals(property))
        {
            messages.addElement(value);
        }
        else if ("link".equals(property))
        {
            links.addElement(value);
        }
        else
        {
            super.addValue(property, value);
        }
    }

    @Override
    public final Object getValue(String property)
    {
        if ("message".equals(property))
        {
            return messages;
        }
        else if ("link".equals(property))
        {
            return links;
        }
        else
        {
            return super.getValue(property);
        }
    }

    @Override
    public final void putProperty(String prop, PropertyInfo pi)
    {
        pi.label = "com.bridato.lcc.mm.model.Messages";
        pi.namespace = "http://mm.bridato.com/ns/1.0";

        if ("message".equals(prop))
        {
            pi.name = "message";
            pi.type = "java.util.Vector";
            pi.typeOverride = "com.bridato.lcc.mm.model.Message";
            pi.flags = 8;
        }
        else if ("link".equals(prop))
        {
            pi.name = "link";
            pi.type = "java.util.Vector";
            pi.typeOverride = "com.bridato.lcc.mm.model.Link";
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
