/*
 * Holds a model object's namespace (kind), its class path, and values that have no declared field.
 * Subclasses override addValue, getValue, putProperty and getChildNames for their declared
 * properties and hand any other name to these versions. The raw XML of unknown elements is kept
 * apart from the values.
 */
package com.bridato.lcc;

import com.bridato.serialization.PropertyInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the model objects the serializer reads and writes: the kind is the XML namespace and
 * the path the element's class name. Subclasses keep their declared properties in fields; any other
 * value lands in the free-form table, a repeated name collecting its values in a Vector.
 */
public class LCCObject {

    /**
     * Subclasses set both fields in their constructor; AccessToken, for example, sets its class
     * name and namespace.
     */
    protected String kind;

    protected String path;

    /**
     * Created on the first addValue, so it is null while no free-form value exists.
     */
    private Hashtable values;

    private Vector tags;

    public LCCObject() {
        this.kind = "";
        this.path = "LCCObject";
    }

    public String getKind() {
        return kind;
    }

    public String getPath() {
        return path;
    }

    /**
     * Describes the property under its wire name; the base object declares none.
     */
    public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    }

    /**
     * A repeated name turns into a Vector: adding 1 and then 2 under "a" stores [1, 2], and a
     * third add appends to it.
     */
    public void addValue(String propertyName, Object value) {
        if (values == null) {
            values = new Hashtable();
        }
        Object old = values.get(propertyName);
        if (old == null) {
            values.put(propertyName, value);
        } else if (old instanceof Vector) {
            ((Vector) old).addElement(value);
        } else {
            Vector vector = new Vector();
            vector.addElement(old);
            vector.addElement(value);
            values.put(propertyName, vector);
        }
    }

    /**
     * The result is either the single value or the Vector of repeated values.
     */
    public Object getValue(String propertyName) {
        return values == null ? null : values.get(propertyName);
    }

    /**
     * The base object declares no properties; subclasses return their wire names.
     */
    public String[] getChildNames() {
        return new String[0];
    }

    /**
     * The free-form values, or null while there are none.
     */
    public final Hashtable getValues() {
        return values;
    }

    /**
     * Keeps the raw XML of an element that no property describes.
     */
    public final void addTag(String xml) {
        // Created lazily, like the values table.
        if (tags == null) {
            tags = new Vector();
        }
        tags.addElement(xml);
    }
}
