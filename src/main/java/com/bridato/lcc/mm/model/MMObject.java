/*
 * Base class for the model types: it sets their shared namespace in kind, and its putProperty
 * describes six top-level property names, each mapped to a model class with flags 8. Subclasses
 * call this putProperty for the names they do not handle themselves.
 */
package com.bridato.lcc.mm.model;

import com.bridato.lcc.LCCObject;
import com.bridato.serialization.PropertyInfo;

public class MMObject
    extends LCCObject
{
    public MMObject()
    {
        super();
        kind = "http://mm.bridato.com/ns/1.0";
    }

    /**
     * Unlike the subclasses it sets neither label nor namespace. A name that matches none of the
     * branches leaves pi unchanged and is not passed on to LCCObject.
     */
    @Override
    public void putProperty(String prop, PropertyInfo pi)
    {

        if ("message".equals(prop))
        {
            pi.name = "message";
            pi.type = "com.bridato.lcc.mm.model.Message";
            pi.flags = 8;
        }
        else if ("messages".equals(prop))
        {
            pi.name = "messages";
            pi.type = "com.bridato.lcc.mm.model.Messages";
            pi.flags = 8;
        }
        else if ("importResults".equals(prop))
        {
            pi.name = "importResults";
            pi.type = "com.bridato.lcc.mm.model.ImportResults";
            pi.flags = 8;
        }
        else if ("errors".equals(prop))
        {
            pi.name = "errors";
            pi.type = "com.bridato.lcc.mm.model.Errors";
            pi.flags = 8;
        }
        else if ("messagesCounts".equals(prop))
        {
            pi.name = "messagesCounts";
            pi.type = "com.bridato.lcc.mm.model.MessagesCounts";
            pi.flags = 8;
        }
        else if ("transactions".equals(prop))
        {
            pi.name = "transactions";
            pi.type = "com.bridato.lcc.mm.model.Transactions";
            pi.flags = 8;
        }
    }
}
