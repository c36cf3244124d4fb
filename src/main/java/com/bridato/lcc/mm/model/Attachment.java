/*
 * Holds one attachment's data and gives two ways to reach it: typed getters and setters, and a
 * string-keyed interface built on PropertyInfo from the serialization package. addValue stores a
 * value under a property name and getValue reads it back. putProperty fills a PropertyInfo with
 * the name, Java type and, for lists, the element class of that property, and getChildNames lists
 * the eight names these methods accept. Scalar properties are replaced on each addValue, while
 * attribute and link append to Vectors, and any name this class does not know is passed up to the
 * superclass.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

public class Attachment extends MMObject
{
    /**
     * Property keys in a fixed order, matched one for one by addValue, getValue and putProperty.
     * The singular keys attribute and link select the plural Vector fields.
     */
    private final static String[] propertyNames =
    {
        "content",
        "contentToken",
        "contentType",
        "filename",
        "size",
        "checksum",
        "attribute",
        "link"
    };

    protected String           content;
    protected String           contentToken;
    protected String           contentType;
    protected String           filename;
    /**
     * Boxed, so a size that was never set stays null rather than zero; putProperty reports it as
     * java.lang.Long.
     */
    protected Long         size;
    protected String           checksum;
    /**
     * Created empty along with the object so addValue can append without a null check; as a raw
     * Vector it has no element type of its own.
     */
    protected Vector           attributes = new Vector();
    protected Vector           links = new Vector();


    public Attachment()
    {
        super();
        // path names this element, and kind repeats the namespace that MMObject's constructor
        // already assigns.
        path = "Attachment";
        kind = "http://mm.bridato.com/ns/1.0";
    }

    public final String getContent()
    {
        return content;
    }

    public final void setContent(String content)
    {
        this.content = content;
    }

    public final String getContentToken()
    {
        return contentToken;
    }

    public final void setContentToken(String contentToken)
    {
        this.contentToken = contentToken;
    }

    public final String getContentType()
    {
        return contentType;
    }

    public final void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public final String getFilename()
    {
        return filename;
    }

    public final void setFilename(String filename)
    {
        this.filename = filename;
    }

    public final Long getSize()
    {
        return size;
    }

    public final void setSize(Long size)
    {
        this.size = size;
    }

    public final String getChecksum()
    {
        return checksum;
    }

    public final void setChecksum(String checksum)
    {
        this.checksum = checksum;
    }

    /**
     * Returns the live Vector, not a copy, so elements a caller adds or removes also change what
     * getValue("attribute") returns.
     */
    public final Vector getAttributes()
    {
        return attributes;
    }

    public final Vector getLinks()
    {
        return links;
    }

    /**
     * Scalar keys overwrite on every call, so if content arrives twice the last value wins. A
     * value of the wrong class throws ClassCastException at the cast, while null is stored as is.
     * A null or unknown key matches no branch and goes to the superclass.
     */
    @Override
    public final void addValue(String property, Object value)
    {
        if ("content".equals(property))
        {
            this.content = (String)value;
        }
        else if ("contentToken".equals(property))
        {
            this.contentToken = (String)value;
        }
        else if ("contentType".equals(property))
        {
            this.contentType = (String)value;
        }
        else if ("filename".equals(property))
        {
            this.filename = (String)value;
        }
        else if ("size".equals(property))
        {
            this.size = (Long)value;
        }
        else if ("checksum".equals(property))
        {
            this.checksum = (String)value;
        }
        else if ("attribute".equals(property))
        {
            // Appended without a cast, so an object of any class is accepted here; only
            // putProperty names Attribute as the element class.
            attributes.addElement(value);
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
        if ("content".equals(property))
        {
            return content;
        }
        else if ("contentToken".equals(property))
        {
            return contentToken;
        }
        else if ("contentType".equals(property))
        {
            return contentType;
        }
        else if ("filename".equals(property))
        {
            return filename;
        }
        else if ("size".equals(property))
        {
            return size;
        }
        else if ("checksum".equals(property))
        {
            return checksum;
        }
        else if ("attribute".equals(property))
        {
            return attributes;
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

    /**
     * Sets label and namespace before checking the name, so they are already filled in when an
     * unknown name is passed on to MMObject, whose branches set only name, type and flags.
     */
    @Override
    public final void putProperty(String prop, PropertyInfo pi)
    {
        pi.label = "com.bridato.lcc.mm.model.Attachment";
        pi.namespace = "http://mm.bridato.com/ns/1.0";

        if ("content".equals(prop))
        {
            pi.name = "content";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("contentToken".equals(prop))
        {
            pi.name = "contentToken";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("contentType".equals(prop))
        {
            pi.name = "contentType";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("filename".equals(prop))
        {
            pi.name = "filename";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("size".equals(prop))
        {
            pi.name = "size";
            pi.type = Long.class.getName();
            pi.flags = 8;
        }
        else if ("checksum".equals(prop))
        {
            pi.name = "checksum";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("attribute".equals(prop))
        {
            pi.name = "attribute";
            // A list property is described as a Vector, with typeOverride naming its element
            // class, here Attribute.
            pi.type = "java.util.Vector";
            pi.typeOverride = "com.bridato.lcc.mm.model.Attribute";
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

    /**
     * Returns the same static array on every call, so a caller that writes into it changes the
     * names for all Attachment instances.
     */
    @Override
    public final String[] getChildNames()
    {
        return propertyNames;
    }
}
