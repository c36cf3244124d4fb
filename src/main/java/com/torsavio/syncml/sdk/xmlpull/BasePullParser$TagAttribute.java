/*
 * Holds one attribute's name and value as split from a start tag's raw text; no method changes
 * them after construction.
 */
package com.torsavio.syncml.sdk.xmlpull;

final class BasePullParser$TagAttribute
{
    private String name;
    private String value;

    public BasePullParser$TagAttribute(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public final String getName()
    {
        return name;
    }

    public final String getValue()
    {
        return value;
    }
}
