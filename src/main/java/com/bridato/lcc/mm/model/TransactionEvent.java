/*
 * Models one transaction event as a flat record of 24 values keyed by short wire names: an id and
 * error code as Strings, start and end times as Dates, two codes and a set of counters. addValue
 * casts and stores a value by name, getValue returns it, putProperty fills a PropertyInfo with the
 * name's type, and getChildNames lists the names. Each method checks the same 24 names and hands
 * anything else to the MMObject superclass, so the four lists must be kept in step.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;

public class TransactionEvent extends MMObject {

    protected String eventId;
    protected Date startTime;
    protected Date endTime;
    protected Integer startCode;
    protected Integer endCode;
    protected Integer smsIn;
    protected Integer smsOut;
    protected Integer mmsIn;
    protected Integer noAnswerIncoming;
    /**
     * Only the two answered-seconds fields, under soai and soao, are Long; every other counter is
     * Integer. Each name keeps its type across addValue, getValue and putProperty.
     */
    protected Long answeredIncomingSeconds;
    protected Integer noAnswerSmsIncoming;
    protected Integer noAnswerOtherIncoming;
    protected Integer mmsOut;
    protected Integer noAnswerOutgoing;
    protected Long answeredOutgoingSeconds;
    protected Integer noAnswerSmsOutgoing;
    protected Integer noAnswerOtherOutgoing;
    protected Integer callIn;
    protected Integer callOut;
    protected Integer notFound;
    protected Integer smsNotFound;
    protected Integer mmsNotFound;
    protected Integer callNotFound;
    /**
     * A String like the id, stored under the name fec.
     */
    protected String errorCode;

    /**
     * Sets the inherited path and kind; no field of this class is given a value, so every getter
     * result is null until addValue sets it.
     */
    public TransactionEvent() {
        this.path = "TransactionEvent";
        this.kind = "http://mm.bridato.com/ns/1.0";
    }

    @Override
    public final void addValue(String name, Object value) {
        if ("id".equals(name)) {
            eventId =  (String) value;
        } else if ("start".equals(name)) {
            startTime =  (Date) value;
        } else if ("end".equals(name)) {
            endTime =  (Date) value;
        } else if ("st".equals(name)) {
            // Cast example: addValue("st", 404) stores Integer 404, while addValue("st", "404")
            // throws ClassCastException and leaves startCode as it was.
            startCode =  (Integer) value;
        } else if ("ec".equals(name)) {
            endCode =  (Integer) value;
        } else if ("smi".equals(name)) {
            smsIn =  (Integer) value;
        } else if ("smo".equals(name)) {
            smsOut =  (Integer) value;
        } else if ("mi".equals(name)) {
            mmsIn =  (Integer) value;
        } else if ("noai".equals(name)) {
            noAnswerIncoming =  (Integer) value;
        } else if ("soai".equals(name)) {
            // Requires a Long: addValue("soai", 30L) stores 30, but a boxed Integer 30 throws
            // ClassCastException, because Java does not widen on a reference cast.
            answeredIncomingSeconds =  (Long) value;
        } else if ("nosai".equals(name)) {
            noAnswerSmsIncoming =  (Integer) value;
        } else if ("nooai".equals(name)) {
            noAnswerOtherIncoming =  (Integer) value;
        } else if ("mo".equals(name)) {
            mmsOut =  (Integer) value;
        } else if ("noao".equals(name)) {
            noAnswerOutgoing =  (Integer) value;
        } else if ("soao".equals(name)) {
            answeredOutgoingSeconds =  (Long) value;
        } else if ("nosao".equals(name)) {
            noAnswerSmsOutgoing =  (Integer) value;
        } else if ("nooao".equals(name)) {
            noAnswerOtherOutgoing =  (Integer) value;
        } else if ("cli".equals(name)) {
            callIn =  (Integer) value;
        } else if ("clo".equals(name)) {
            callOut =  (Integer) value;
        } else if ("nf".equals(name)) {
            notFound =  (Integer) value;
        } else if ("smnf".equals(name)) {
            smsNotFound =  (Integer) value;
        } else if ("mnf".equals(name)) {
            mmsNotFound =  (Integer) value;
        } else if ("clnf".equals(name)) {
            callNotFound =  (Integer) value;
        } else if ("fec".equals(name)) {
            // The fec value must be a String; a numeric value here throws ClassCastException.
            errorCode =  (String) value;
        } else {
            super.addValue(name, value);
        }
    }

    @Override
    public final Object getValue(String name) {
        if ("id".equals(name)) {
            return eventId;
        } else if ("start".equals(name)) {
            return startTime;
        } else if ("end".equals(name)) {
            return endTime;
        } else if ("st".equals(name)) {
            return startCode;
        } else if ("ec".equals(name)) {
            return endCode;
        } else if ("smi".equals(name)) {
            return smsIn;
        } else if ("smo".equals(name)) {
            return smsOut;
        } else if ("mi".equals(name)) {
            return mmsIn;
        } else if ("noai".equals(name)) {
            return noAnswerIncoming;
        } else if ("soai".equals(name)) {
            return answeredIncomingSeconds;
        } else if ("nosai".equals(name)) {
            return noAnswerSmsIncoming;
        } else if ("nooai".equals(name)) {
            return noAnswerOtherIncoming;
        } else if ("mo".equals(name)) {
            return mmsOut;
        } else if ("noao".equals(name)) {
            return noAnswerOutgoing;
        } else if ("soao".equals(name)) {
            return answeredOutgoingSeconds;
        } else if ("nosao".equals(name)) {
            return noAnswerSmsOutgoing;
        } else if ("nooao".equals(name)) {
            return noAnswerOtherOutgoing;
        } else if ("cli".equals(name)) {
            return callIn;
        } else if ("clo".equals(name)) {
            return callOut;
        } else if ("nf".equals(name)) {
            return notFound;
        } else if ("smnf".equals(name)) {
            return smsNotFound;
        } else if ("mnf".equals(name)) {
            return mmsNotFound;
        } else if ("clnf".equals(name)) {
            return callNotFound;
        } else if ("fec".equals(name)) {
            return errorCode;
        } else {
            return super.getValue(name);
        }
    }

    @Override
    public final void putProperty(String name, PropertyInfo p) {
        p.label = "com.bridato.lcc.mm.model.TransactionEvent";
        p.namespace = "http://mm.bridato.com/ns/1.0";
        // Each branch copies the matched name into p.name, so p.name ends up equal to the
        // requested name for all 24 names.
        if ("id".equals(name)) {
            p.name = "id";
            p.type = "java.lang.String";
            p.flags = 8;
        } else if ("start".equals(name)) {
            p.name = "start";
            p.type = "java.util.Date";
            p.flags = 8;
        } else if ("end".equals(name)) {
            p.name = "end";
            p.type = "java.util.Date";
            p.flags = 8;
        } else if ("st".equals(name)) {
            p.name = "st";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("ec".equals(name)) {
            p.name = "ec";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("smi".equals(name)) {
            p.name = "smi";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("smo".equals(name)) {
            p.name = "smo";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("mi".equals(name)) {
            p.name = "mi";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("noai".equals(name)) {
            p.name = "noai";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("soai".equals(name)) {
            p.name = "soai";
            p.type = "java.lang.Long";
            p.flags = 8;
        } else if ("nosai".equals(name)) {
            p.name = "nosai";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("nooai".equals(name)) {
            p.name = "nooai";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("mo".equals(name)) {
            p.name = "mo";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("noao".equals(name)) {
            p.name = "noao";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("soao".equals(name)) {
            p.name = "soao";
            p.type = "java.lang.Long";
            p.flags = 8;
        } else if ("nosao".equals(name)) {
            p.name = "nosao";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("nooao".equals(name)) {
            p.name = "nooao";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("cli".equals(name)) {
            p.name = "cli";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("clo".equals(name)) {
            p.name = "clo";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("nf".equals(name)) {
            p.name = "nf";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("smnf".equals(name)) {
            p.name = "smnf";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("mnf".equals(name)) {
            p.name = "mnf";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("clnf".equals(name)) {
            p.name = "clnf";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("fec".equals(name)) {
            p.name = "fec";
            p.type = "java.lang.String";
            p.flags = 8;
        } else {
            super.putProperty(name, p);
        }
    }

    /**
     * Holds the 24 names in the same order as the branches above, which is also the order
     * getChildNames reports. A name added to the methods but not here would not be listed by
     * getChildNames.
     */
    private static final String[] propertyNames = {
            "id",
            "start",
            "end",
            "st",
            "ec",
            "smi",
            "smo",
            "mi",
            "noai",
            "soai",
            "nosai",
            "nooai",
            "mo",
            "noao",
            "soao",
            "nosao",
            "nooao",
            "cli",
            "clo",
            "nf",
            "smnf",
            "mnf",
            "clnf",
            "fec",
    };

    @Override
    public final String[] getChildNames() {
        return propertyNames;
    }
}
