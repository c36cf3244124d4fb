/*
 * Models one message with scalar fields for identity, classification, device, timing, direction,
 * status, sender, title, body and language, and with lists for recipients, attachments, attributes
 * and links. Values come in through setters or addValue and go out through getters or getValue,
 * keyed by the eighteen names in propertyNames. Scalars are replaced on each addValue, while the
 * four list properties append to Vectors that exist from construction. putProperty gives each
 * property's Java type and, for lists, the element class through typeOverride.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;
import java.util.Vector;

public class Message extends MMObject
{
    /**
     * Eighteen keys, matching the branches of addValue, getValue and putProperty one for one. The
     * list keys recipient, attachment, attribute and link are singular while their fields are
     * plural.
     */
    private final static String[] propertyNames =
    {
        "id",
        "correlationId",
        "type",
        "subType",
        "deviceId",
        "sent",
        "received",
        "duration",
        "direction",
        "status",
        "sender",
        "recipient",
        "title",
        "body",
        "language",
        "attachment",
        "attribute",
        "link"
    };

    protected String             id;
    protected String             correlationId;
    protected String             type;
    protected String             subType;
    protected String             deviceId;
    /**
     * sent and received are java.util.Date objects; addValue only casts, so any conversion from
     * text must happen before the value arrives.
     */
    protected Date              sent;
    protected Date              received;
    /**
     * A boxed Long, so a duration that was never given stays null; this class does not fix its
     * unit.
     */
    protected Long              duration;
    protected String             direction;
    protected String             status;
    protected String             sender;
    /**
     * Holds recipients in arrival order, and putProperty declares java.lang.String as their
     * element class. There is no setter, so callers add through addValue or through the Vector
     * that getRecipients returns.
     */
    protected Vector             recipients = new Vector();
    protected String             title;
    protected String             body;
    protected String             language;
    /**
     * attachments, attributes and links are created empty with each Message, so their getters
     * return an empty Vector rather than null until something is added.
     */
    protected Vector             attachments = new Vector();
    protected Vector             attributes = new Vector();
    protected Vector             links = new Vector();


    /**
     * Sets path to Message; kind repeats the namespace that MMObject's constructor already
     * assigned.
     */
    public Message()
    {
        super();
        path = "Message";
        kind = "http://mm.bridato.com/ns/1.0";
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getCorrelationId() {
        return correlationId;
    }

    public final void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getSubType() {
        return subType;
    }

    public final void setSubType(String subType) {
        this.subType = subType;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Returns the stored Date object itself, so a caller that changes it also changes this
     * message's sent time.
     */
    public final Date getSent() {
        return sent;
    }

    /**
     * Stores the caller's Date reference, so later changes the caller makes to that Date show up
     * here.
     */
    public final void setSent(Date sent) {
        this.sent = sent;
    }

    public final Date getReceived() {
        return received;
    }

    public final void setReceived(Date received) {
        this.received = received;
    }

    public final Long getDuration()
    {
        return duration;
    }

    public final void setDuration(Long duration)
    {
        this.duration = duration;
    }

    public final String getDirection() {
        return direction;
    }

    public final void setDirection(String direction) {
        this.direction = direction;
    }

    public final String getStatus() {
        return status;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final String getSender() {
        return sender;
    }

    public final void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * Returns the live Vector, so adding to it has the same effect as addValue("recipient",
     * value).
     */
    public final Vector getRecipients() {
        return recipients;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }

    public final String getBody() {
        return body;
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public final String getLanguage() {
        return language;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    public final Vector getAttachments()
    {
        return attachments;
    }

    public final Vector getAttributes()
    {
        return attributes;
    }

    public final Vector getLinks()
    {
        return links;
    }

    /**
     * Checks keys one after another, so an unknown key costs eighteen string comparisons before
     * the superclass is asked. Scalar branches cast and replace, and fail with ClassCastException
     * on a wrong type, for example a String timestamp given for sent. List branches append without
     * a cast.
     */
    @Override
    public final void addValue(String property, Object value)
    {
        if ("id".equals(property))
        {
            this.id = (String)value;
        }
        else if ("correlationId".equals(property))
        {
            this.correlationId = (String)value;
        }
        else if ("type".equals(property))
        {
            this.type = (String)value;
        }
        else if ("subType".equals(property))
        {
            this.subType = (String)value;
        }
        else if ("deviceId".equals(property))
        {
            this.deviceId = (String)value;
        }
        else if ("sent".equals(property))
        {
            // A Date is required here; a Long millisecond count or a formatted string fails this
            // cast.
            this.sent = (Date)value;
        }
        else if ("received".equals(property))
        {
            this.received = (Date)value;
        }
        else if ("duration".equals(property))
        {
            // duration must be a Long; an Integer such as 5 fails the cast even though the number
            // would fit.
            this.duration = (Long)value;
        }
        else if ("direction".equals(property))
        {
            this.direction = (String)value;
        }
        else if ("status".equals(property))
        {
            this.status = (String)value;
        }
        else if ("sender".equals(property))
        {
            this.sender = (String)value;
        }
        else if ("recipient".equals(property))
        {
            // Each recipient call adds one entry, so three calls with a, b and c leave recipients
            // as [a, b, c]; duplicates are kept.
            recipients.addElement(value);
        }
        else if ("title".equals(property))
        {
            this.title = (String)value;
        }
        else if ("body".equals(property))
        {
            this.body = (String)value;
        }
        else if ("language".equals(property))
        {
            this.language = (String)value;
        }
        else if ("attachment".equals(property))
        {
            // Appends without checking the class, although putProperty names Attachment as the
            // element type.
            attachments.addElement(value);
        }
        else if ("attribute".equals(property))
        {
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

    /**
     * For list keys it returns the Vector itself, not one element, so getValue("recipient") yields
     * the whole list; unknown names fall through to the superclass.
     */
    @Override
    public final Object getValue(String property)
    {
        if ("id".equals(property))
        {
            return id;
        }
        else if ("correlationId".equals(property))
        {
            return correlationId;
        }
        else if ("type".equals(property))
        {
            return type;
        }
        else if ("subType".equals(property))
        {
            return subType;
        }
        else if ("deviceId".equals(property))
        {
            return deviceId;
        }
        else if ("sent".equals(property))
        {
            return sent;
        }
        else if ("received".equals(property))
        {
            return received;
        }
        else if ("duration".equals(property))
        {
            return duration;
        }
        else if ("direction".equals(property))
        {
            return direction;
        }
        else if ("status".equals(property))
        {
            return status;
        }
        else if ("sender".equals(property))
        {
            return sender;
        }
        else if ("recipient".equals(property))
        {
            return recipients;
        }
        else if ("title".equals(property))
        {
            return title;
        }
        else if ("body".equals(property))
        {
            return body;
        }
        else if ("language".equals(property))
        {
            return language;
        }
        else if ("attachment".equals(property))
        {
            return attachments;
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
     * label and namespace are set on every call, including for names that end up in MMObject's
     * branches.
     */
    @Override
    public final void putProperty(String prop, PropertyInfo pi)
    {
        pi.label = "com.bridato.lcc.mm.model.Message";
        pi.namespace = "http://mm.bridato.com/ns/1.0";

        if ("id".equals(prop))
        {
            pi.name = "id";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("correlationId".equals(prop))
        {
            pi.name = "correlationId";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("type".equals(prop))
        {
            pi.name = "type";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("subType".equals(prop))
        {
            pi.name = "subType";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("deviceId".equals(prop))
        {
            pi.name = "deviceId";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("sent".equals(prop))
        {
            pi.name = "sent";
            // Reported as java.util.Date, the same class that addValue casts to.
            pi.type = Date.class.getName();
            pi.flags = 8;
        }
        else if ("received".equals(prop))
        {
            pi.name = "received";
            pi.type = Date.class.getName();
            pi.flags = 8;
        }
        else if ("duration".equals(prop))
        {
            pi.name = "duration";
            pi.type = Long.class.getName();
            pi.flags = 8;
        }
        else if ("direction".equals(prop))
        {
            pi.name = "direction";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("status".equals(prop))
        {
            pi.name = "status";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("sender".equals(prop))
        {
            pi.name = "sender";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("recipient".equals(prop))
        {
            // Recipients are the only list here whose element class is a plain string rather than
            // a model class.
            pi.name = "recipient";
            pi.type = "java.util.Vector";
            pi.typeOverride = "java.lang.String";
            pi.flags = 8;
        }
        else if ("title".equals(prop))
        {
            pi.name = "title";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("body".equals(prop))
        {
            pi.name = "body";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("language".equals(prop))
        {
            pi.name = "language";
            pi.type = String.class.getName();
            pi.flags = 8;
        }
        else if ("attachment".equals(prop))
        {
            pi.name = "attachment";
            // Attachment, named here as the element class, declares its own attribute and link
            // lists, so the described data nests two levels below Message.
            pi.type = "java.util.Vector";
            pi.typeOverride = "com.bridato.lcc.mm.model.Attachment";
            pi.flags = 8;
        }
        else if ("attribute".equals(prop))
        {
            pi.name = "attribute";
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
     * Returns the shared static array, so writing into it would change the names seen by every
     * Message.
     */
    @Override
    public final String[] getChildNames()
    {
        return propertyNames;
    }
}
