/*
 * Names the two promotion states used by EndpointAssoc; toString returns the lower-case text given
 * to each.
 */
package com.torsavio.android.wsgModel.addressBook;

public enum State {
    PROMOTED("promoted"), PROMOTE_PENDING("promote_pending");

    private final String text;
    State(String text) {
        this.text = text;
    }

    @Override
    public final String toString() {
        return text;
    }
}
