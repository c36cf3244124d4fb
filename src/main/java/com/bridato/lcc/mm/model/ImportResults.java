/*
 * Collects ImportResult objects under the single property name importResult, appending each value
 * given to addValue to a Vector that starts empty. getImportResults and getValue both return that
 * same live Vector, and putProperty describes it as a Vector of ImportResult.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

public class ImportResults extends MMObject
{
    private final static String[] propertyNames =
    {
        "importResult"
    };

    /**
     * The field name is plural but the property key is the singular importResult, so
     * getValue("importResults") misses this class's branch and goes to the superclass.
     */
    protected Vector           importResults = new Vector();


    public ImportResults()
    {
        super();
        path = "ImportResults";
        kind = "http://mm.bridato.com/ns/1.0";
    }

    public final Vector getImportResults()
    {
        return importResults;
    }

    @Override
    public final void addValue(String property, Object value)
    {
        if ("importResult".equals(property))
        {
            importResults.addElement(value);
        }
        else
        {
            super.addValue(property, value);
        }
    }

    @Override
    public final Object getValue(String property)
    {
        if ("importResult".equals(property))
        {
            return importResults;
        }
        else
        {
            return super.getValue(property);
        }
    }

    @Override
    public final void putProperty(String prop, PropertyInfo pi)
    {
        pi.label = "com.bridato.lcc.mm.model.ImportResults";
        pi.namespace = "http://mm.bridato.com/ns/1.0";

        if ("importResult".equals(prop))
        {
            pi.name = "importResult";
            pi.type = "java.util.Vector";
            pi.typeOverride = "com.bridato.lcc.mm.model.ImportResult";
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
