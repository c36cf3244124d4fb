/*
 * Collects Error objects in one Vector under the single property name error. Each addValue call
 * appends, so the list keeps arrival order and is never replaced. putProperty describes it as a
 * Vector whose element class is Error.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

public class Errors extends MMObject
{
    private final static String[] propertyNames =
    {
        "error"
    };

    protected Vector           errors = new Vector();


    public Errors()
    {
        super();
        path = "Errors";
        kind = "http://mm.bridato.com/ns/1.0";
    }

    /**
     * Returns the live list, so changes made through it are seen by getValue("error") as well.
     */
    public final Vector getErrors()
    {
        return errors;
    }

    @Override
    public final void addValue(String property, Object value)
    {
        if ("error".equals(property))
        {
            // No cast here, so an object of any class is stored; only putProperty states Error as
            // the element type.
            errors.addElement(value);
        }
        else
        {
            super.addValue(property, value);
        }
    }

    @Override
    public final Object getValue(String property)
    {
        if ("error".equals(property))
        {
            return errors;
        }
        else
        {
            return super.getValue(property);
        }
    }

    @Override
    public final void putProperty(String prop, PropertyInfo pi)
    {
        pi.label = "com.bridato.lcc.mm.model.Errors";
        pi.namespace = "http://mm.bridato.com/ns/1.0";

        if ("error".equals(prop))
        {
            pi.name = "error";
            pi.type = "java.util.Vector";
            pi.typeOverride = "com.bridato.lcc.mm.model.Error";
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
