/*
 * Holds four integer counters under the wire names sms, mms, call and total. It exposes them
 * through typed accessors and through the name-keyed addValue and getValue overrides of MMObject.
 * putProperty fills a PropertyInfo with each name's type, and getChildNames lists the same four
 * names. In all three lookup methods any other name is handed to the superclass, so adding a
 * counter means changing each method and the name array together.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

public class MessagesCounts extends MMObject {

    protected Integer smsCount;
    protected Integer mmsCount;
    protected Integer callCount;
    protected Integer totalCount;

    public MessagesCounts() {
        // Every construction sets the inherited path and kind, so each instance starts with them
        // filled; kind holds the same namespace string that putProperty writes into p.
        this.path = "MessagesCounts";
        this.kind = "http://mm.bridato.com/ns/1.0";
    }


    public final Integer getSmsCount() {
        return smsCount;
    }

    public final void setSmsCount(Integer smsCount) {
        this.smsCount = smsCount;
    }

    public final Integer getMmsCount() {
        return mmsCount;
    }

    public final void setMmsCount(Integer mmsCount) {
        this.mmsCount = mmsCount;
    }

    public final Integer getCallCount() {
        return callCount;
    }

    public final void setCallCount(Integer callCount) {
        this.callCount = callCount;
    }

    /**
     * The total counter has a setter here but is read back only through getValue("total").
     */
    public final void setTotalCount(Integer totalCount)
    {
        this.totalCount = totalCount;
    }

    @Override
    public final void addValue(String name, Object value) {
        if ("sms".equals(name)) {
            smsCount =  (Integer) value;
        } else if ("mms".equals(name)) {
            mmsCount =  (Integer) value;
        } else if ("call".equals(name)) {
            callCount =  (Integer) value;
        } else if("total".equals(name)){
            totalCount = (Integer) value;
        } else {
            super.addValue(name, value);
        }
    }

    @Override
    public final Object getValue(String name) {
        if ("sms".equals(name)) {
            return smsCount;
        } else if ("mms".equals(name)) {
            return mmsCount;
        } else if ("call".equals(name)) {
            return callCount;
        } else if ("total".equals(name)) {
            return totalCount;
        } else {
            return super.getValue(name);
        }
    }

    @Override
    public final void putProperty(String name, PropertyInfo p) {
        // Label and namespace are written before the name check, so p already carries them when an
        // unmatched name is passed on to super.putProperty.
        p.label = "com.bridato.lcc.mm.model.MessagesCounts";
        p.namespace = "http://mm.bridato.com/ns/1.0";
        if ("sms".equals(name)) {
            p.name = "sms";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("mms".equals(name)) {
            p.name = "mms";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("call".equals(name)) {
            p.name = "call";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else if ("total".equals(name)) {
            p.name = "total";
            p.type = "java.lang.Integer";
            p.flags = 8;
        } else {
            super.putProperty(name, p);
        }
    }

    /**
     * getChildNames returns this static array without copying, so a caller that wrote into it
     * would change the names seen by every instance.
     */
    private static final String[] propertyNames = {
            "sms",
            "mms",
            "call",
            "total",
    };

    @Override
    public final String[] getChildNames() {
        return propertyNames;
    }
}
