/*
 * Describes the association of one endpoint by URL, name, address, id and type strings, plus a
 * State for whether it is promoted or its promotion is pending.
 */
package com.torsavio.android.wsgModel.addressBook;

@SuppressWarnings("UnusedDeclaration")
public class EndpointAssoc {

    private String endpointUrl;
    private String endpointName;
    private String endpointAddress;
    /**
     * Null until setState runs, since no default is assigned.
     */
    private State state;
    private String id;
    private String type;

    public final void setId(String id) {
        this.id = id;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    public final void setEndpointAddress(String endpointAddress) {
        this.endpointAddress = endpointAddress;
    }

    public final void setState(State state) {
        this.state = state;
    }

    public final void setEndpointName(String endpointName) {
        this.endpointName = endpointName;
    }

}
