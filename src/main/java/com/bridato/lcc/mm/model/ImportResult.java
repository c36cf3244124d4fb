/*
 * Records the outcome of one import as a status string, a correlationId, an id and an optional
 * Error. Values come in through setters or addValue and go out through getId, getError or
 * getValue. status and correlationId have setters but no getters, so getValue("status") and
 * getValue("correlationId") are the only way to read them back. Each property holds a single
 * value, so a repeated addValue replaces the earlier one.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

public class ImportResult extends MMObject
{
    private final static String[] propertyNames =
    {
        "status",
        "correlationId",
        "id",
        "error"
    };

    protected String           status;
    protected String           correlationId;
    protected String           id;
    /**
     * A single nested object rather than a list, so each result keeps at most one Error.
     */
    protected Error             error;


    public ImportResult()
    {
        super();
        path = "ImportResult";
        kind = "http://mm.bridato.com/ns/1.0";
    }

    public final void setStatus(String status)
    {
        this.status = status;
    }

    public final void setCorrelationId(String correlationId)
    {
        this.correlationId = correlationId;
    }

    public final String getId()
    {
        return id;
    }

    public final void setId(String id)
    {
        this.id = id;
    }

    public final Error getError()
    {
        return error;
    }

    public final void setError(Error error)
    {
        this.error = error;
    }

    @Override
    public final void addValue(String property, Object value)
    {
        if ("status".equals(property))
        {
            this.status = (String)value;
        }
        else if ("correlationId".equals(property))
        {
            this.correlationId = (String)value;
        }
        else if ("id".equals(property))
        {
            this.id = (String)value;
        }
        else if ("error".equals(property))
        {
            // The value must already be an Error instance of this package; an object of any other
            // class throws ClassCastException.
            this.error = (Error)value;
        }
        else
        {
            super.addValue(property, value);
        }
    }

    @Override
    public final Object getValue(String property)
    {
        if ("status".equals(property))
        {
            return status;
        }
        else if ("correlationId".equals(property))
        {
            return correlationId;
        }
        else if ("id".equals(property))
        {
            return id;
        }
        else if ("error".equals(property))
        {
            return error;
        }
        else
        {
            return super.getValue(property);
        }
    }

    @Override
    public final void putProperty(String prop, PropertyInfo pi)
    {
        pi.label = "com.bridato.lcc.mm.model.ImportResult";
        pi.namespace = "http://mm.bridato.com/ns/1.0";

        if ("status".equals(prop))
        {
            pi.name = "status";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("correlationId".equals(prop))
        {
            pi.name = "correlationId";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("id".equals(prop))
        {
            pi.name = "id";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("error".equals(prop))
        {
            // Unlike the list properties, no typeOverride is set here, because type alone names
            // the nested class.
            pi.name = "error";
            pi.type = "com.bridato.lcc.mm.model.Error";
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
