/*
 * Holds an error code and message, with typed accessors plus the string-keyed addValue, getValue
 * and putProperty methods. code is a boxed Integer so it can be absent, and message is a string.
 * Within this package the simple name Error means this class rather than java.lang.Error, because
 * a same-package type takes precedence over the implicit java.lang import.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

public class Error extends MMObject
{
    private final static String[] propertyNames =
    {
        "code",
        "message"
    };

    /**
     * Null until set, so getCode returns null rather than zero when no code was supplied.
     */
    protected Integer           code;
    protected String           message;


    public Error()
    {
        super();
        path = "Error";
        kind = "http://mm.bridato.com/ns/1.0";
    }

    public final Integer getCode()
    {
        return this.code;
    }

    public final void setCode(Integer code)
    {
        this.code = code;
    }

    public final String getMessage()
    {
        return message;
    }

    public final void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * code must arrive as an Integer; a Long or String value throws ClassCastException at the
     * cast.
     */
    @Override
    public final void addValue(String property, Object value)
    {
        if ("code".equals(property))
        {
            this.code = (Integer)value;
        }
        else if ("message".equals(property))
        {
            this.message = (String)value;
        }
        else
        {
            super.addValue(property, value);
        }
    }

    @Override
    public final Object getValue(String property)
    {
        if ("code".equals(property))
        {
            return code;
        }
        else if ("message".equals(property))
        {
            return message;
        }
        else
        {
            return super.getValue(property);
        }
    }

    @Override
    public final void putProperty(String prop, PropertyInfo pi)
    {
        pi.label = "com.bridato.lcc.mm.model.Error";
        pi.namespace = "http://mm.bridato.com/ns/1.0";

        if ("code".equals(prop))
        {
            pi.name = "code";
            pi.type = Integer.class.getName();
            pi.flags = 8;
        }
        else if ("message".equals(prop))
        {
            pi.name = "message";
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
