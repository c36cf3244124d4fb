/*
 * Collects the parts of an HTTP request body or query: an ordered list of name/value HttpElements,
 * a list of plain string values, a priority (0 by default) and a label (empty by default).
 * Subclasses turn element lists into text with toQueryString.
 */
package com.bridato.syncdrive.android.model.transport.http;

import com.bridato.syncdrive.android.model.util.Converter;

import java.util.ArrayList;
import java.util.List;

public abstract class HttpData
{

    private List<HttpElement> elements;
    private int priority;
    private String label;
    private List<String> values;
    private final Converter converter;

    protected HttpData(final Converter converter) {
        this.elements = new ArrayList<HttpElement>();
        this.values = new ArrayList<String>();
        this.priority = 0;
        this.label = "";
        this.converter = converter;
    }

    /**
     * Returns the live list, so changes made by callers alter this object's elements.
     */
    public final List<HttpElement> getElements() {
        return this.elements;
    }

    public final void addElement(final String name, final String value) {
        this.elements.add(new HttpElement(name, value));
    }

    public final void addValue(final String value) {
        this.values.add(value);
    }

    public final List<String> getValues() {
        return this.values;
    }

    /**
     * Skips null elements and those with a null name or value. Each remaining pair is joined with
     * its trailing ampersand and passed to Converter.encode as one string, so the separators go
     * through encoding too. For elements (a,1) and (b,2) the result is encode("a=1&") followed by
     * encode("b=2&"). An empty list gives an empty string.
     */
    protected final String toQueryString(final List<HttpElement> list) {
        final StringBuilder sb = new StringBuilder();
        for (final HttpElement httpElement : list) {
            if (httpElement != null && httpElement.getName() != null && httpElement.getValue() != null) {
                sb.append(Converter.encode(httpElement.getName() + "=" + httpElement.getValue().toString() + "&"));
            }
        }
        return sb.toString();
    }

    public final void setPriority(final int priority) {
        this.priority = priority;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final void setLabel(final String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }
}
