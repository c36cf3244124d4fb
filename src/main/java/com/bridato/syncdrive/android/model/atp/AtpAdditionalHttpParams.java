/*
 * Holds extra HTTP headers and a flag for a single ATP operation. performLogin builds one for the
 * ccoe grant type, sets the flag and may add a calling-line header.
 */
package com.bridato.syncdrive.android.model.atp;

import com.bridato.lcc.platform.KeyValuePair;

import java.util.Vector;

public class AtpAdditionalHttpParams {
    private Vector<String> mNames = new Vector();
    private Vector<KeyValuePair> props = new Vector();
    private boolean willUseParams = false;

    public final void addHeader(String name, String value) {
        this.props.add(new KeyValuePair(name, value));
    }

    /**
     * Returns the live vector, so anything a caller adds appears in this object's headers.
     */
    public final Vector<KeyValuePair> getHeaders() {
        return this.props;
    }

    public final Vector<String> getNames() {
        return this.mNames;
    }

    public final boolean getFlag() {
        return this.willUseParams;
    }

    public final void setFlag(boolean stat) {
        this.willUseParams = true;
    }
}
